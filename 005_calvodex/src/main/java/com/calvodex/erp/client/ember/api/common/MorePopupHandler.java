/*
 * Builds the JSON payloads for modal popups from the "JSONString" request parameter and writes
 * each one through JsonResponse. Most handlers produce the same shape: localized column headings
 * from the request's resource bundle, column widths as percent strings, and a tabList whose
 * entries carry a TABID and a LIST of rows. getPermissionData differs and returns a single "html"
 * string instead. Rows come from helper utilities (ACL parsing and comparison, retention settings,
 * message folder data, mailbox objects) or are split from delimited strings in the request. The
 * class keeps no per-request state, so one lazily created instance serves all callers, and each
 * handler catches any exception and only prints its stack trace.
 */
package com.calvodex.erp.client.ember.api.common;

import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.retentionpolicy.RetentionGatheringUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.transformers.PFPermissionTransformer;
import com.calvodex.erp.server.transformers.TransformerUtil;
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
	protected static Logger logger=Logger.getLogger("ERPLogger");
	
	/**
	 * volatile makes a thread that sees a non-null instance also see it fully constructed, which
	 * the unlocked first check in getInstance relies on.
	 */
	private  static volatile MorePopupHandler instance = null;
	
	/**
	 * Double-checked locking. The outer check skips the lock once the instance exists. The inner
	 * check stops two threads that both saw null from each creating an instance.
	 */
	public static MorePopupHandler getInstance(){
		if(instance == null){
			synchronized(MorePopupHandler.class){
				if(instance == null){
					instance = new MorePopupHandler();
				}
			}
		}
		return instance;
	}
	/**
	 * Private, so getInstance is the only way to obtain the shared instance.
	 */
	private MorePopupHandler(){
		
	}
	/**
	 * Expects attrValues (a security descriptor string), domainId (a long written as a string) and
	 * attributeText. DefaultGatheringUtil parses the descriptor into a table, and the SACL and
	 * DACL lists are taken from it to fill a two-tab popup. A missing key or a non-numeric
	 * domainId throws, and the catch below means no response is sent.
	 */
	public void getUserAttributes(HttpServletRequest request,HttpServletResponse response){
		try {
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
			JSONArray columnNameArray;
			JSONArray displayNameArray;
			JSONArray tabList;
			JSONArray colWidth;


			// These empty arrays are replaced by the results of getACLList further down.
			JSONArray mbList = new JSONArray();
			JSONArray dsList = new JSONArray();

			String jsonStr = request.getParameter("JSONString");
			JSONObject json = new JSONObject(jsonStr);
			// The column names, display names and widths are parallel by index, so adding or
			// removing a column means changing all three arrays together. Here the five widths sum
			// to 88 percent.
			String[] columnNameArr = new String[] {"ACE_TYPE","SECURITY_PRINCIPAL", "PERMISSION", "APPLIES_TO", "INHERITED_ACE" };
			String[] displayNameArr = new String[] { RB.getString("erp.report.common.column_heading_text_type"), RB.getString("erp.PermissionChanges.Security_Principal"), RB.getString("erp.PermissionChanges.Permission"), RB.getString("erp.PermissionChanges.Applies_to"), RB.getString("erp.PermissionChanges.Is_Inherited")};
			// The tab loop picks the SACL list only for a label equal to "View SACL" ignoring
			// case, and any other label gets the DACL list. Renaming a label here therefore
			// changes which list it shows.
			String[] tablistArr = new String[] {"View SACL","View DACL"};
			int[] cellWidth = new int[] { 10, 20, 25, 23, 10};
		
			String stringSD = json.getString("attrValues");
			Long domainId = Long.parseLong(json.getString("domainId"));
			String attrText = json.getString("attributeText");
			// Only the attribute msExchMailboxSecurityDescriptor, matched ignoring case, gives
			// "MB". Every other attribute gives "DS", and that type is passed to both getACLList
			// calls.
			String aceType = (attrText.equalsIgnoreCase("msExchMailboxSecurityDescriptor"))?"MB":"DS";
		
			java.util.Hashtable aclTable =  DefaultGatheringUtil.getSecurityDescFromSD(domainId, stringSD);
			mbList = UserAttributeUtil.getACLList(aclTable,aceType,"Sacl");
			dsList  = UserAttributeUtil.getACLList(aclTable,aceType,"Dacl");
			columnNameArray = new JSONArray();
			displayNameArray  = new JSONArray();
			tabList = new JSONArray();
			colWidth = new JSONArray();
			
			for(int i=0;i < columnNameArr.length;i++){
				JSONObject colName = new JSONObject();
				colName.put("COLUMNNAME",columnNameArr[i]);
				columnNameArray.put(colName);
			}
			
			for(int i =0;i< displayNameArr.length;i++){
				JSONObject disName = new JSONObject();
				disName.put("DISPLAYNAME",displayNameArr[i]);
				displayNameArray.put(disName);
			}
			
			for(int i = 0;i < tablistArr.length;i++){
				
				JSONObject tabName = new JSONObject();
				tabName.put("TABNAME",tablistArr[i]);
				// TABID is the array index, so the SACL tab is 0 and the DACL tab is 1.
				tabName.put("TABID",i);
				if(tablistArr[i].equalsIgnoreCase("View SACL")){
				tabName.put("LIST",mbList);
				}else{
					tabName.put("LIST",dsList);
				}
				tabList.put(tabName);
			}
			for(int i =0;i < cellWidth.length;i++){
				JSONObject colWid = new JSONObject();
				// Widths go out as strings such as "10%", built by appending the percent sign to
				// the int.
				colWid.put("COLUMNWIDTH",cellWidth[i] + "%");
				colWidth.put(colWid);
			}
			JSONObject returnVal = new JSONObject();
			returnVal.put("tabList", tabList);
			returnVal.put("colWidth", colWidth);
			returnVal.put("isMultipletabs",true);
			returnVal.put("modalDisplayName", RB.getString("erp.audit.action_name.admin_audit_log.permission_changes"));
			returnVal.put("columnNameArray", columnNameArray);
			returnVal.put("displayNameArray", displayNameArray);
			JsonResponse.getInstance().sendResponse(response,returnVal.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects oldVal, newVal, domainId and attributeText. The old and new values and the domain id
	 * are packed into a Hashtable for compareACLsPopup, which returns the changed permissions, and
	 * these fill a single untitled tab. The ACE type is chosen the same way as in
	 * getUserAttributes.
	 */
	public void getPermissionChanges(HttpServletRequest request,HttpServletResponse response){
		try {
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
			JSONArray columnNameArray;
			JSONArray displayNameArray;
			JSONArray tabList;
			JSONArray colWidth;
			JSONArray changedPerms = new JSONArray();
			
			String jsonStr = request.getParameter("JSONString");
			JSONObject json = new JSONObject(jsonStr);
			// Six parallel columns, led by the modification type. The widths 12+12+18+23+23+10 sum
			// to 98 percent.
			String[] columnNameArr = new String[] {"MODIFICATION_TYPE","ACE_TYPE","SECURITY_PRINCIPAL", "PERMISSION", "APPLIES_TO", "INHERITED_ACE" };
			String[] displayNameArr = new String[] { RB.getString("erp.audit.Change_Type"),RB.getString("erp.report.common.column_heading_text_type"), RB.getString("erp.PermissionChanges.Security_Principal"), RB.getString("erp.PermissionChanges.Permission"), RB.getString("erp.PermissionChanges.Applies_to"), RB.getString("erp.PermissionChanges.Is_Inherited")};
			int[] cellWidth = new int[] {12, 12, 18, 23, 23, 10};

			String oldVal = json.getString("oldVal");
			String newVal = json.getString("newVal");
			Long domainId = Long.parseLong(json.getString("domainId"));
			String attrText = json.getString("attributeText");
			
			// These key names are what compareACLsPopup receives. DOMAIN_ID is stored as a Long,
			// not as the string from the request.
			Hashtable hs = new Hashtable();
			hs.put("ATTRIBUTES_OLD_VALUE",oldVal);
			hs.put("ATTRIBUTES_NEW_VALUE",newVal);
			hs.put("DOMAIN_ID",domainId);
			
			String aceType = ( attrText.equalsIgnoreCase("msExchMailboxSecurityDescriptor") ) ?"MB":"DS";
			
			
			changedPerms = UserAttributeUtil.compareACLsPopup(hs,aceType);
			columnNameArray = new JSONArray();
			displayNameArray  = new JSONArray();
			colWidth = new JSONArray();
			tabList = new JSONArray();
			for(int i=0;i < columnNameArr.length;i++){
				JSONObject colName = new JSONObject();
				colName.put("COLUMNNAME",columnNameArr[i]);
				columnNameArray.put(colName);
			}
			
			for(int i =0;i< displayNameArr.length;i++){
				JSONObject disName = new JSONObject();
				disName.put("DISPLAYNAME",displayNameArr[i]);
				displayNameArray.put(disName);
			}
			
			for(int i =0;i < cellWidth.length;i++){
				JSONObject colWid = new JSONObject();
				colWid.put("COLUMNWIDTH",cellWidth[i] + "%");
				colWidth.put(colWid);
			}
			
			// A single tab with an empty name and TABID 0, matching isMultipletabs false below.
			JSONObject tabName = new JSONObject();
			tabName.put("TABNAME","");
			tabName.put("TABID",0);
			tabName.put("LIST",changedPerms);
			tabList.put(tabName);
			
			JSONObject returnVal = new JSONObject();
			returnVal.put("isMultipletabs",false);
			returnVal.put("tabList", tabList);
			returnVal.put("colWidth", colWidth);
			returnVal.put("modalDisplayName", RB.getString("erp.audit.action_name.admin_audit_log.permission_changes"));
			returnVal.put("columnNameArray", columnNameArray);
			returnVal.put("displayNameArray", displayNameArray);
			JsonResponse.getInstance().sendResponse(response,returnVal.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects folderName, user and comma-delimited rights, deny and isInherited strings. The three
	 * lists are parallel, and each entry in rights becomes one row. The popup title names the user
	 * and the folder. Unlike the ACL popups, this payload carries no columnNameArray and no
	 * isMultipletabs flag.
	 */
	public void getPFPermissionDetails(HttpServletRequest request,HttpServletResponse response){
		JSONObject popUpData  = new JSONObject();
		try
		{
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject json = new JSONObject(request.getParameter("JSONString"));
			String folderName = json.getString("folderName");
			String user = json.getString("user");
			String rights = json.getString("rights");
			String deny = json.getString("deny");  
			String isInherited = json.getString("isInherited"); 

			JSONArray tabList = new JSONArray();
			JSONObject tab = new JSONObject();
			// These widths are already percent strings and sum to 100.
			String[] cellWidth = new String[] {"65%", "15%", "20%"};
			String[] columnNameArray = new String[] {"RIGHTS", "DENY", "IS_INHERITED"};
			String[] displayNameArray = new String[] {RB.getString("erp.report.common.column_heading_text_access_rights"), RB.getString("erp.report.common.column_heading_text_allow"), RB.getString("erp.report.common.column_heading_text_is_inherited")};
			
			JSONArray dNJSONArray = new JSONArray();
			JSONArray colWidthJSONArray = new JSONArray();			
			for(String dN : displayNameArray)
			{
				JSONObject temp = new JSONObject();
				temp.put("DISPLAYNAME", dN);
				dNJSONArray.put(temp);
			}
			popUpData.put("displayNameArray", dNJSONArray);
			for(String cW : cellWidth)
			{
				JSONObject temp = new JSONObject();
				temp.put("COLUMNWIDTH", cW);
				colWidthJSONArray.put(temp);
			}
			popUpData.put("colWidth", colWidthJSONArray);
			
			ArrayList<String> rightsAL = PFPermissionTransformer.splitDelimitedString(rights, ",");
			ArrayList<String> denyAL = PFPermissionTransformer.splitDelimitedString(deny, ",");
			ArrayList<String> isInheritedAL = PFPermissionTransformer.splitDelimitedString(isInherited, ",");
			// line is the current row index. It picks the matching entries from denyAL and
			// isInheritedAL, so each of those lists needs at least as many entries as rightsAL, or
			// get throws and the catch below drops the response.
			int line = 0;
			JSONArray rowValues = new JSONArray();
			for(String eachRight : rightsAL)
			{	
				JSONArray tempJSONArray = new JSONArray();
				// Cells are filled in columnNameArray order. Example: rights "Read,Write", deny
				// "0,1" and isInherited "1,0" give the rows ["Read","True","True"] and
				// ["Write","False","False"].
				for(int j = 0; j < columnNameArray.length; j++)
				{
					String rowValue = null;
					if(columnNameArray[j].equals("RIGHTS"))
					{
						rowValue = eachRight;
					}
					else if(columnNameArray[j].equals("DENY"))
					{
						// the DENY column is displayed as "allow", so a deny flag of 0 shows as True
						rowValue = denyAL.get(line);
						if(rowValue.equals("0"))
						{
							rowValue = "True";
						}
						else
						{
							rowValue = "False";
						}
					}
					else if(columnNameArray[j].equals("IS_INHERITED"))
					{
						rowValue = isInheritedAL.get(line);
						// Only the exact string "1" counts as inherited; any other value, such as
						// "true" or " 1", shows False. Likewise only an exact "0" makes the allow
						// column True.
						if(rowValue.equals("1"))
						{
							rowValue = "True";
						}
						else
						{
							rowValue = "False";
						}
					}
					tempJSONArray.put(rowValue);
				}
				rowValues.put(tempJSONArray);
				line++;
			}
			tab.put("LIST", rowValues);
			tab.put("TABID",0);
			tabList.put(tab);
			popUpData.put("tabList",tabList);
			// The title joins two localized fragments with the user and folder names, separated by
			// single spaces.
			popUpData.put("modalDisplayName", RB.getString("erp.report.popup.text_permissions_for") + " " + user + " " + RB.getString("erp.report.popup.text_on") + " " + folderName);
			JsonResponse.getInstance().sendResponse(response,popUpData.toString());
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Expects paramName and paramValue and turns them into name/value rows in one untitled tab.
	 * Each row is a plain two-element array rather than an object, and no columnNameArray is sent.
	 */
	public void getModifiedAttributes(HttpServletRequest request,HttpServletResponse response){
		try {
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
			JSONArray displayNameArray;
			JSONArray colWidth;
			JSONArray dataList = new JSONArray();
			
			String jsonStr = request.getParameter("JSONString");
			JSONObject json = new JSONObject(jsonStr);
			String paramName = json.getString("paramName");   
			String paramValue = json.getString("paramValue");
			
			String[] displayNameArr = new String[] { RB.getString("erp.audit.admin_audit_log.attribute_name"), RB.getString("erp.audit.admin_audit_log.attribute_new_value")};
			// Two equal columns at 49 percent each.
			int[] cellWidth = new int[] {49, 49};
			
			displayNameArray  = new JSONArray();
			colWidth = new JSONArray();
			
			for(int i =0;i< displayNameArr.length;i++){
				JSONObject disName = new JSONObject();
				disName.put("DISPLAYNAME",displayNameArr[i]);
				displayNameArray.put(disName);
			}
			
			for(int i =0;i < cellWidth.length;i++){
				JSONObject colWid = new JSONObject();
				colWid.put("COLUMNWIDTH",cellWidth[i] + "%");
				colWidth.put(colWid);
			}
			
			// Splits on the two-character pattern " ," (space then comma), so "cn ,mail" gives
			// ["cn","mail"], but "cn,mail" stays one entry. Names and values pair by index. Extra
			// values are dropped, and fewer values than names throws
			// ArrayIndexOutOfBoundsException. Trailing empty entries are kept, so "x ,y ," yields
			// three values.
			String[] nameList=paramName.split(" ,", -1);
			String[] valueList=paramValue.split(" ,", -1);
			for(int i = 0; i < nameList.length; i++){
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(nameList[i]);
				jsonArray.put(valueList[i]);
				dataList.put(jsonArray);
			}
			
			JSONArray tabList = new JSONArray();
			JSONObject tabName = new JSONObject();
			tabName.put("TABNAME","");
			tabName.put("TABID",0);
			tabName.put("LIST",dataList);
			tabList.put(tabName);
			
			JSONObject returnVal = new JSONObject();
			returnVal.put("isMultipletabs",false);
			returnVal.put("tabList", tabList);
			returnVal.put("colWidth", colWidth);
			returnVal.put("modalDisplayName", RB.getString("erp.report.common.column_heading_text_attributes_modified"));
			returnVal.put("displayNameArray", displayNameArray);
			JsonResponse.getInstance().sendResponse(response,returnVal.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects objectId, cvId, startTime and endTime. cvId selects a table name through
	 * AuditCategoryHandler, and ContentUtil reads the folder rows for the object and time range
	 * from that table. The times are passed on as the strings received.
	 */
	public void getMsgCountPopup(HttpServletRequest request,HttpServletResponse response){
		try {
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
			JSONArray displayNameArray;
			JSONArray colWidth; 
			JSONArray dataList;
			
			String jsonStr = request.getParameter("JSONString");
			JSONObject json = new JSONObject(jsonStr);
			String objectId = json.getString("objectId");   
			String cvId = json.getString("cvId");
			String startTime = json.getString("startTime"); 
			String endTime = json.getString("endTime"); 
			
			String[] displayNameArr = new String[] { RB.getString("erp.report.common.column_heading_folder_name"), RB.getString("erp.report.common.column_heading_text_message_count"), RB.getString("erp.report.common.column_heading_text_message_size_MB")};
			// Folder name, message count and size in MB, at 49, 24 and 25 percent.
			int[] cellWidth = new int[] {49, 24, 25};
			
			displayNameArray  = new JSONArray();
			// This empty array is replaced by the ContentUtil result further down.
			dataList = new JSONArray();
			colWidth = new JSONArray();
			
			for(int i =0;i< displayNameArr.length;i++){
				JSONObject disName = new JSONObject();
				disName.put("DISPLAYNAME",displayNameArr[i]);
				displayNameArray.put(disName);
			}
			
			for(int i =0;i < cellWidth.length;i++){
				JSONObject colWid = new JSONObject();
				colWid.put("COLUMNWIDTH",cellWidth[i] + "%");
				colWidth.put(colWid);
			}
			
			// A non-numeric cvId makes Long.parseLong throw NumberFormatException, which the catch
			// below only prints.
			String tableName = AuditCategoryHandler.getTableNameFromCvId(Long.parseLong(cvId));
			dataList = ContentUtil.getAgeOfMessageFolderData(tableName, objectId, startTime, endTime);
			
			JSONArray tabList = new JSONArray();
			JSONObject tabName = new JSONObject();
			tabName.put("TABNAME","");
			tabName.put("TABID",0);
			tabName.put("LIST",dataList);
			tabList.put(tabName);
			
			JSONObject returnVal = new JSONObject();
			returnVal.put("isMultipletabs",false);
			returnVal.put("tabList", tabList);
			returnVal.put("colWidth", colWidth);
			returnVal.put("modalDisplayName", RB.getString("erp.popup.common.header.folders"));
			returnVal.put("displayNameArray", displayNameArray);
			JsonResponse.getInstance().sendResponse(response,returnVal.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects policyId, read with org.json getLong, which accepts a JSON number or a numeric
	 * string. The four column names go to RetentionGatheringUtil together with the policy id, and
	 * the headings and widths below follow the same four-column order.
	 */
	public void getRetentionFolderSettings(HttpServletRequest request,HttpServletResponse response)
	{
		JSONObject popUpData  = new JSONObject();
		try
		{
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject json = new JSONObject(request.getParameter("JSONString"));
			Long policyId = json.getLong("policyId");
			String[] columnNameArray = new String[] {"IS_ENABLED", "FOLDER_NAME", "AGE", "SIZE_LIMIT"};
			JSONArray folderSettings = RetentionGatheringUtil.getRetentionFolderSettings(policyId, columnNameArray);			
			JSONArray tabList = new JSONArray();
			JSONObject tab = new JSONObject();
			// Widths 15+30+25+25 sum to 95 percent.
			String[] cellWidth = new String[] {"15%","30%" , "25%","25%"};
			String[] displayNameArray = new String[] {RB.getString("erp.report.common.column_heading_is_enabled"), RB.getString("erp.report.common.column_heading_folder_name"), RB.getString("erp.report.common.column_heading_text_expiry_age"), RB.getString("erp.PermissionChanges.Security_size_limit")};
			
			JSONArray dNJSONArray = new JSONArray();
			JSONArray colWidthJSONArray = new JSONArray();			
			for(String dN : displayNameArray)
			{
				JSONObject temp = new JSONObject();
				temp.put("DISPLAYNAME", dN);
				dNJSONArray.put(temp);
			}
			popUpData.put("displayNameArray", dNJSONArray);
			for(String cW : cellWidth)
			{
				JSONObject temp = new JSONObject();
				temp.put("COLUMNWIDTH", cW);
				colWidthJSONArray.put(temp);
			}
			popUpData.put("colWidth", colWidthJSONArray);
			// The rows from RetentionGatheringUtil go into a single tab with TABID 0 and no
			// TABNAME.
			tab.put("LIST", folderSettings);
			tab.put("TABID",0);
			tabList.put(tab);
			popUpData.put("tabList", tabList);
			popUpData.put("modalDisplayName", RB.getString("erp.report.common.column_heading_text_retention_policies_folder_settings"));
			
			JsonResponse.getInstance().sendResponse(response,popUpData.toString());
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects orgId, type, userName, domainName, rights, inherit, mailboxId and deny. ObjectUtil
	 * returns the matching mailbox objects, and TransformerUtil renders them as an HTML table sent
	 * under "html". No tab or column arrays are built. A non-numeric orgId makes the Long
	 * constructor throw NumberFormatException.
	 */
	public void getPermissionData(HttpServletRequest request,HttpServletResponse response){
		JSONObject returnVal = new JSONObject();
		try {
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
			List<Map<String,Object>> objectList = new ArrayList<Map<String,Object>>();
			new JSONArray();
			
			String jsonStr = request.getParameter("JSONString");
			JSONObject json = new JSONObject(jsonStr);
			String orgIdStr = json.getString("orgId");
			String objectType = json.getString("type");
			Long orgId = new Long(orgIdStr);
			String userName = json.getString("userName");
			String domainName = json.getString("domainName");
			String rights = json.getString("rights");
			String inherit = json.getString("inherit");
			String mailboxId = json.getString("mailboxId");
			String deny = json.getString("deny");
			objectList = ObjectUtil.getMailboxObjectList(orgId,mailboxId,userName, domainName, rights, objectType, inherit, deny);
			String columnName;
			// Only the type "Mailboxes", matched ignoring case, gets the alias-name heading. Every
			// other type gets the users heading.
			if(objectType.equalsIgnoreCase("Mailboxes"))
				columnName = RB.getString("erp.report.common.pop_up_column_heading_alias_name");
			else
				columnName = RB.getString("erp.report.common.pop_up_objectType_text_Users");
			String html = TransformerUtil.getTableHTML(objectList, columnName);
			returnVal.put("html", html);
			JsonResponse.getInstance().sendResponse(response,returnVal.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Expects paramName and paramValue and lists attendee names beside their responses in one
	 * untitled tab. The two columns are 49 percent each, and the pairing follows the same index
	 * rule as getModifiedAttributes.
	 */
	public void getAttendeesResponse(HttpServletRequest request,HttpServletResponse response)
	{
		try
		{
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
			JSONArray displayNameArray;
			JSONArray colWidth;
			JSONArray dataList;
			
			String jsonStr = request.getParameter("JSONString");
			JSONObject json = new JSONObject(jsonStr);
			String paramName = json.getString("paramName");
			String paramValue = json.getString("paramValue");
			
			String[] displayNameArr = new String[] { RB.getString("erp.report.appointment_attendee_name"), RB.getString("erp.report.appointment_response")};
			int[] cellWidth = new int[] {49, 49};
			
			displayNameArray  = new JSONArray();
			dataList = new JSONArray();
			colWidth = new JSONArray();
			
			for(int i =0;i< displayNameArr.length;i++){
				JSONObject disName = new JSONObject();
				disName.put("DISPLAYNAME",displayNameArr[i]);
				displayNameArray.put(disName);
			}
			
			for(int i =0;i < cellWidth.length;i++){
				JSONObject colWid = new JSONObject();
				colWid.put("COLUMNWIDTH",cellWidth[i] + "%");
				colWidth.put(colWid);
			}
			
			// Names and values pair by index, as in getModifiedAttributes, but split on ";". So
			// "a;b" with "Accepted;Declined" gives two rows. A values string with fewer entries
			// than names throws; trailing empty entries are kept.
			String[] nameList=paramName.split(";", -1);
			String[] valueList=paramValue.split(";", -1);
			for(int i = 0; i < nameList.length; i++){
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(nameList[i]);
				jsonArray.put(valueList[i]);
				dataList.put(jsonArray);
			}
			
			JSONArray tabList = new JSONArray();
			JSONObject tabName = new JSONObject();
			tabName.put("TABNAME","");
			tabName.put("TABID",0);
			tabName.put("LIST",dataList);
			tabList.put(tabName);
			
			JSONObject returnVal = new JSONObject();
			returnVal.put("isMultipletabs",false);
			returnVal.put("tabList", tabList);
			returnVal.put("colWidth", colWidth);
			// The popup title comes from the resource bundle. An absent key makes getString throw,
			// so the catch drops the whole response.
			returnVal.put("modalDisplayName", RB.getString("erp.report.appointment_column_heading_text_attendees_response"));
			returnVal.put("displayNameArray", displayNameArray);
			JsonResponse.getInstance().sendResponse(response,returnVal.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
