/*
 * Serves JSON endpoints for a browser client: paged object lists, popup selection tables, folder
 * lists, organizational unit trees and tables, and license details. Each public method reads the
 * "JSONString" request parameter, parses it with org.json, collects data through persistence
 * queries or server utility classes, and writes the result through JsonResponse. The singleton
 * keeps no state of its own, but several methods read or update the shared "RANGE" parameter, so a
 * page size sent by one request becomes the default for later requests that omit it. The paged
 * endpoints echo their input parameters back under "inputParams" with counts added, next to
 * "reportData" and "reportColumnList".
 */
package com.calvodex.erp.client.ember.api.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.popup.FillDataModel;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DirectoryObjectUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.MigrationSchedulerUtil;
import com.calvodex.erp.server.util.OUUtil;
import com.calvodex.erp.server.util.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectHandler
{
    protected static Logger logger = Logger.getLogger("ERPLogger");

    /**
     * Volatile is what makes the double-checked locking in getInstance work, so no thread can see
     * a reference to a partly constructed instance.
     */
    private static volatile ObjectHandler instance = null;
    
    /**
     * The first null check skips the lock once the instance exists, and the second, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static ObjectHandler getInstance()
	{
		if (instance == null)
		{
	    	synchronized (ObjectHandler.class)
			{
				if (instance == null)
				{
					instance = new ObjectHandler();
				}
	    	}
	    }
	    return instance;
	}
    
    /**
     * Private so that callers can only get the shared instance through getInstance.
     */
    private ObjectHandler()
    {
    }
    
    /**
     * Method to get the paged object list for the given object type
     */
	public void getObjects(HttpServletRequest request, HttpServletResponse response)
	{
		// Expects JSONString to hold an "inputParams" object with orgId, objectType, startValue
		// and optionally searchPattern and rangeValue. Any parse, cast or lookup failure goes to
		// the catch, which sets status 500 without writing a body.
		try
		{
            String inputParamsStr = request.getParameter("JSONString");
            JSONObject queryParams = new JSONObject(inputParamsStr);
            JSONObject inputParams = queryParams.getJSONObject("inputParams"); 
			String orgIdStr = inputParams.get("orgId").toString();
			String objectType = (String)inputParams.get("objectType");
			String searchPattern = inputParams.optString("searchPattern", null);
			// startValue and rangeValue are cast straight to Integer, so they must arrive as JSON
			// integers; a quoted number such as "10" throws ClassCastException and ends in the 500
			// reply.
			Integer startValue = (Integer)inputParams.get("startValue");
			Integer range;
			// A supplied rangeValue is saved as the shared RANGE parameter. Otherwise the stored
			// RANGE is used and written back into inputParams, so the client always receives the
			// page size in effect.
			if(inputParams.has("rangeValue") && (inputParams.get("rangeValue") != null))
			{
				range = (Integer)inputParams.get("rangeValue");
				CommonUtil.updateSymParameter("RANGE", range.toString());
			}
			else
			{
				range = Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
				inputParams.put("rangeValue", range);
			}
			// A non-numeric orgId throws NumberFormatException here.
			Long orgId = new Long(orgIdStr);

			Long count = null;
			Long unmanagedCount = 0L;
			Long totalCount = null;
			
			JSONObject mailboxList = new JSONObject();

			// count applies the search pattern and totalCount uses an empty pattern, so the client
			// can show, for example, 5 matches out of 120 objects.
			if(!(objectType.equalsIgnoreCase("Mailboxes")||objectType.equalsIgnoreCase("Users")))
			{
				count = ObjectUtil.getObjectCount(orgId, objectType, searchPattern, inputParams);
				totalCount = ObjectUtil.getObjectCount(orgId, objectType, "", inputParams);
				mailboxList = ObjectUtil.getObjectListEmber(orgId, objectType, startValue, range, searchPattern,inputParams);
				
				//entire list
				if(objectType.equalsIgnoreCase("MailboxEntireListSender")||objectType.equalsIgnoreCase("MailboxEntireListReceiver"))
				{
					// Only the two entire-list types get an unmanaged count; every other type
					// keeps the default of zero.
					unmanagedCount = ObjectUtil.getUnamagedMailboxesCount(orgId, objectType, searchPattern);
				}
			}
			else
			{
				String userName = request.getParameter("userName");
				String domainName = request.getParameter("domainName");
				String rights = request.getParameter("rights");
				String inherit = request.getParameter("inherit");
				String deny = request.getParameter("deny");
				String mailboxId = request.getParameter("mailboxId");
			}
			
			HashMap<String, Object> returnListMap = new HashMap<String, Object>();
			// mailboxList must contain objectList, columnList, disabledCheckboxCount and
			// isRadioBox, because JSONObject.get throws on a missing key. afterKey is optional and
			// is copied only when present.
			returnListMap.put("reportData", mailboxList.get("objectList"));
			returnListMap.put("reportColumnList", mailboxList.get("columnList"));
			inputParams.put("objCount", count);
			// The value must be an Integer, because casting the Object to int unboxes it.
			int disCount = (int) mailboxList.get("disabledCheckboxCount");
			inputParams.put("disabledCheckboxCount", disCount);
			inputParams.put("totalObjCount", totalCount);
			inputParams.put("unmanagedCount",unmanagedCount);
			if(mailboxList.has("afterKey"))
			{
				inputParams.put("afterKey", mailboxList.get("afterKey"));
			}
			inputParams.put("isRadioBox", mailboxList.get("isRadioBox"));
			returnListMap.put("inputParams", inputParams);
			
			// The map is copied into a new HashMap, turned into a JSON string by APIUtil, and
			// written by JsonResponse.
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<String, Object>(returnListMap)));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	
	/**
	 * Returns one page of a popup selection table produced by the FillDataModel class named in
	 * inputParams.className. Failures are only printed, and this method sets no status.
	 */
	public void getPopupData(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			FillDataModel objSelectionClass = null;
			JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
			JSONObject inputParams = queryParams.getJSONObject("inputParams");
			if(inputParams.has("rangeValue") && (inputParams.get("rangeValue") != null))
			{
				// getInt also accepts a numeric string, so here a rangeValue of "25" is stored as
				// RANGE 25.
				CommonUtil.updateSymParameter("RANGE", String.valueOf(inputParams.getInt("rangeValue")));
			}
			else
			{
				inputParams.put("rangeValue", Integer.parseInt(CommonUtil.getSymParameter("RANGE")));
			}
			// className must match a row in ERPObjectType.CLASS_NAME before reflection loads it.
			// An empty result throws INVALID_CLASS_NAME_SPECIFIED, so unregistered names never
			// reach Class.forName.
			Criteria c = new Criteria(Column.getColumn("ERPObjectType", "CLASS_NAME"), inputParams.getString("className"), QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ERPObjectType", c);
			
			if(dataObject.isEmpty())
			{
				throw new Exception("INVALID_CLASS_NAME_SPECIFIED");
			}
			
			// The class needs an accessible no-argument constructor and must implement
			// FillDataModel, or the reflection call or the cast throws.
			objSelectionClass = (FillDataModel)Class.forName(inputParams.getString("className")).getDeclaredConstructor().newInstance();
				
			// getTableData must return tableData and columns arrays and a count. The count is
			// copied into both objCount and count.
			JSONObject data = objSelectionClass.getTableData(inputParams);
			
			HashMap<String, Object> returnListMap = new HashMap<String, Object>();
			returnListMap.put("reportData", data.getJSONArray("tableData"));
			returnListMap.put("reportColumnList", data.getJSONArray("columns"));
			inputParams.put("objCount", data.get("count"));
			inputParams.put("count", data.get("count"));
			// These two flags are fixed for every popup, whatever the client sent.
			inputParams.put("isRadioBox", false);
			inputParams.put("showAddAll", true);
			returnListMap.put("inputParams", inputParams);
			
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<String, Object>(returnListMap)));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Collects the Id and name of every row that getTableData returns for className, for use as a
	 * bulk selection. Failures are only printed.
	 */
	public void getAllObjects(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			HashMap<String, Object> returnListMap = new HashMap<String, Object>();
			FillDataModel objSelectionClass = null;
			JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
			// The top-level request object itself serves as inputParams, with no nested
			// "inputParams" key. The puts below overwrite any search, start and range the client
			// sent.
			JSONObject inputParams = queryParams;
			inputParams.put("searchPattern", "");
			inputParams.put("startValue", 1);
			// This uses the stored RANGE and never updates it, unlike the other paged methods.
			inputParams.put("rangeValue", Integer.parseInt(CommonUtil.getSymParameter("RANGE")));
			
			// only classes registered as object types may be instantiated
			Criteria c = new Criteria(Column.getColumn("ERPObjectType", "CLASS_NAME"), inputParams.getString("className"), QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ERPObjectType", c);
			if(dataObject.isEmpty())
			{
				throw new Exception("INVALID_CLASS_NAME_SPECIFIED");
			}
			
			objSelectionClass = (FillDataModel)Class.forName(inputParams.getString("className")).getDeclaredConstructor().newInstance();
				
			JSONObject data = objSelectionClass.getTableData(inputParams);
			
			JSONArray mailboxList = data.getJSONArray("tableData");
			
			JSONArray selectedIds = new JSONArray();
			JSONArray selectedValues = new JSONArray();
			
			// selectedIds and selectedValues are parallel arrays, so index i in both comes from
			// the same row. Each row must have Id and name, or get throws.
			for (int i = 0; i < mailboxList.length(); i++) 
			{
				JSONObject objectData  = mailboxList.getJSONObject(i);
				selectedIds.put(objectData.get("Id"));
				selectedValues.put(objectData.get("name"));
			}
			
			returnListMap.put("selectedIds", selectedIds);
			returnListMap.put("selectedValues", selectedValues);
			
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<String, Object>(returnListMap)));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
    /**
     * Lists the non-deleted folders as two parallel arrays, client_value and server_value, in the
     * order the rows are read. Despite the "Map" key names, both are arrays.
     */
    public void getAllFolder(HttpServletRequest request,HttpServletResponse response)
    {
        try
        {
        	JSONObject retVal = new JSONObject();
        	JSONArray clientValueArray = new JSONArray();
        	JSONArray serverValueArray = new JSONArray();
            Criteria crit = new Criteria(Column.getColumn("MailboxFoldersList", "deleted"), false, QueryConstants.EQUAL);
            DataObject folderprofile = CommonUtil.getPersistence().get("MailboxFoldersList", crit);
            Row rw = null;
            Iterator<Row> it = folderprofile.getRows("MailboxFoldersList");
            while (it.hasNext())         		
            {
            	rw = it.next();	
            	clientValueArray.put(rw.get("client_value"));
            	serverValueArray.put(rw.get("server_value"));
        	 }
            retVal.put("clientValueMap", clientValueArray);
        	retVal.put("serverValueMap", serverValueArray);
        	JsonResponse.getInstance().sendResponse(response, retVal.toString());
        }
        catch(Exception ex)
        {
           ex.printStackTrace();
        }
    }
    
    /**
     * Adds a folder named by newFolder when no row already has that server_value, then replies
     * with the full folder list. If the folder exists, nothing is written to the response.
     */
    public void saveFolder(HttpServletRequest request,HttpServletResponse response)
    {
        try
        {
        	JSONObject inputParams = new JSONObject(request.getParameter("JSONString"));
        	String foldername = inputParams.optString("newFolder", null);
        	DataObject folderDobj = null;
        	WritableDataObject dobj = new WritableDataObject();
    		SelectQuery query = new SelectQueryImpl(Table.getTable("MailboxFoldersList"));
    		// A null table with "*" selects every column of MailboxFoldersList.
    		query.addSelectColumn(Column.getColumn(null, "*"));
    		Criteria criteria = new Criteria(Column.getColumn("MailboxFoldersList", "server_value"), foldername, QueryConstants.EQUAL);
    		query.setCriteria(criteria);
    		folderDobj = DataAccess.get(query);
    		// A size of zero means the name is new. The same name is stored as both client and
    		// server value, and the folder is marked neither deleted nor default.
    		if(folderDobj.size("MailboxFoldersList")<=0)
    		{
    			Row folderRow = new Row("MailboxFoldersList");
	    		folderRow.set("client_value", foldername);
	    		folderRow.set("server_value", foldername);
	    		folderRow.set("deleted", false);
	    		folderRow.set("is_default", false);
	    		dobj.addRow(folderRow);
	    		CommonUtil.getPersistence().add(dobj);
	    		// This runs after the add, so the returned list already includes the new folder.
	    		getAllFolder(request, response);
    		}
        }
        catch(Exception ex)
        {
         ex.printStackTrace();
        }
    }
    
    /**
     * Returns one level of the OU tree. With PARENT_OU, a GUID, the parent is resolved to its
     * distinguished name and its children are listed. Without it, the domain's non-deleted OUs are
     * reduced to the top-level ones by getParentOUs.
     */
    public void loadOUTree(HttpServletRequest request,HttpServletResponse response)
    {
        try
        {
            String domainName = null;
            String parentOU = null;

            JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
            ArrayList ouList;

            domainName = queryParams.optString("DOMAIN_NAME", null);
            if( queryParams.has("PARENT_OU"))
            {
                parentOU = queryParams.optString("PARENT_OU", null);
                String parentOUDN = OUUtil.getOUDNFromGUID(parentOU);
                ouList = OUUtil.getChildOU(parentOUDN);
            }
            else
            {
                Criteria crit = new Criteria(Column.getColumn("OrganizationalUnits", "DELETED"), 0, QueryConstants.EQUAL);
                ArrayList totalOUs = OUUtil.getOUList(DomainUtil.getDomainId(domainName), crit);
                ouList = DirectoryObjectUtil.getParentOUs(totalOUs);
            }

            // Each Properties entry must supply OU_NAME, DISTINGUISHED_NAME and OBJECT_GUID.
            List ouProps = OUUtil.getOUProps(domainName, ouList);
            JSONArray retVal = new JSONArray();
            for(int i=0;i<ouProps.size();i++)
            {
                JSONObject ou = new JSONObject();
                java.util.Properties p = (Properties)ouProps.get(i);
                // Names are HTML-escaped before they are sent, but the GUID is sent unescaped as
                // Id.
                ou.put("OU_NAME", CommonUtil.htmlEscape(p.getProperty("OU_NAME")));
                ou.put("DISTINGUISHED_NAME", CommonUtil.htmlEscape(p.getProperty("DISTINGUISHED_NAME")));
                ou.put("Id", p.getProperty("OBJECT_GUID"));
                // HAS_CHILD comes from one extra child lookup per OU. This lets the tree mark
                // expandable nodes without sending their children.
                ArrayList childOUs = OUUtil.getChildOU(p.getProperty("DISTINGUISHED_NAME"));
                ou.put("HAS_CHILD", childOUs.size()==0?false:true);
                retVal.put(ou);
            }

            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * Builds a paged, searchable table of the OUs in one domain, defaulting to the organization's
     * first domain, and echoes the settings it used back to the client.
     */
    public void fetchOUList(HttpServletRequest request, HttpServletResponse response)
    {
    	try
    	{
    		JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
    		JSONObject inputParams = queryParams.getJSONObject("inputParams");
    		
    		int count = 0;
    		JSONObject searchpatterJsonObject = new JSONObject();

			Criteria crit = null;

			Integer startIndex = (Integer)inputParams.get("startValue");
			Integer range;
			
			if(inputParams.has("rangeValue") && (inputParams.get("rangeValue") != null))
			{
				CommonUtil.updateSymParameter("RANGE", String.valueOf(inputParams.getInt("rangeValue")));
			}
			else
			{
				inputParams.put("rangeValue", Integer.parseInt(CommonUtil.getSymParameter("RANGE")));
			}
			
			// This is read after the defaulting above, so the stored RANGE is used when the client
			// sends none.
			range = (Integer)inputParams.get("rangeValue");
			
			
			try
			{
				// searchPattern is itself a JSON string, for example {"OU_NAME":"Sales"}. If it
				// fails to parse, the error is printed and the search is left empty.
				String searchPattern = inputParams.optString("searchPattern", null);
				if (searchPattern != null && !searchPattern.equalsIgnoreCase(""))
				{
					searchpatterJsonObject = new JSONObject(searchPattern);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// A domainList longer than two characters is parsed into a real array. The string "[]"
			// has length 2, so it stays as it is.
			if(inputParams.has("domainList") && (inputParams.get("domainList").toString().length() > 2))
			{
				inputParams.put("domainList" , new JSONArray(inputParams.get("domainList").toString()));
			}
			
			String domainName;
			// With no domainName, or an empty one, the organization's domains are loaded, the
			// first becomes the default, and each is sent back as a CLIENT_VALUE/SERVER_VALUE
			// pair. An organization with no domains makes list.get(0) throw, which ends in the 500
			// reply.
			if(inputParams.has("domainName") && (!inputParams.optString("domainName", null).equals("")))
			{
				domainName = inputParams.optString("domainName", null);
			}
			else
			{
				JSONArray domainList = new JSONArray();
				ArrayList list = DomainUtil.getDomains(Long.parseLong(inputParams.get("orgId").toString()));
				domainName = (String) list.get(0);
				
				for(int i = 0; i < list.size(); i++)
				{
					JSONObject domain = new JSONObject();
					domain.put("CLIENT_VALUE", (String) list.get(i));
					domain.put("SERVER_VALUE", (String) list.get(i));
					domainList.put(domain);
				}
				inputParams.put("domainList", domainList);
				inputParams.put("domainName", domainName);
			}
			
			if(searchpatterJsonObject.has("OU_NAME")&&(!searchpatterJsonObject.optString("OU_NAME", null).equalsIgnoreCase("")))
			{
				// A CONTAINS match on the OU name. The same crit is used for the page and for the
				// count, so the two stay consistent.
				crit = new Criteria(Column.getColumn("OrganizationalUnits","NAME"), searchpatterJsonObject.optString("OU_NAME", null),QueryConstants.CONTAINS, false);
			}


            DataObject ouObj = OUUtil.getOUList(domainName,startIndex,range,crit);
			JSONArray ouList = new JSONArray();
			Iterator it = ouObj.getRows("OrganizationalUnits");
			while(it.hasNext())
			{
				JSONObject object = new JSONObject();
				JSONArray columnValues = new JSONArray();
				JSONObject column = new JSONObject();
				Row r = (Row) it.next();
				column.put("columnId", "OUName");
				column.put("columnValue", CommonUtil.htmlEscape((String) r.get("NAME")));
				// The length is measured on the raw value before escaping. A 40-character name
				// gets OVERFLOW and erp-width-200, while a 30-character one gets neither.
				// Distinguished names use a threshold of 43.
				if(r.get("NAME").toString().length() > 33)
				{
					column.put("OVERFLOW", true);
					column.put("class","erp-width-200");
				}
				column.put("isData", true);
				columnValues.put(column);
				column = new JSONObject();
				column.put("columnId", "DistinguishedName");
				column.put("columnValue", CommonUtil.htmlEscape((String) r.get("DISTINGUISHED_NAME")));
				if(r.get("DISTINGUISHED_NAME").toString().length() > 43)
				{
					column.put("OVERFLOW", true);
					column.put("class","erp-width-250");
				}
				column.put("isData", true);
				columnValues.put(column);
				object.put("columnValues", columnValues);
				object.put("name", r.get("NAME"));
				object.put("Id", r.get("OBJECT_GUID"));
				ouList.put(object);
			}

			// The count is the total number of matching OUs, not the size of this page.
			count = OUUtil.getOUCount(domainName, crit);
			
			JSONObject colName = new JSONObject();
			JSONArray colNames = new JSONArray();

			// Only the OU Name column is searchable. SEARCH_VALUE echoes the current filter so the
			// client can show it again.
			colName.put("DISPLAYNAME", "OU Name");
			colName.put("ID", "OUName");
			colName.put("width", "40%");
			colName.put("SEARCH_COLUMN", "OU_NAME");
			colName.put("SEARCH_ENABLED", true);
			colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("OU_NAME", ""));
			colNames.put(colName);
			
			colName = new JSONObject();
			colName.put("DISPLAYNAME", "Distinguished Name");
			colName.put("ID", "DistinguishedName");
			colName.put("width", "55%");
			colNames.put(colName);

			HashMap<String,Object> returnListMap = new HashMap<String,Object>();
			returnListMap.put("reportData", ouList);
			returnListMap.put("reportColumnList", colNames);
			inputParams.put("objCount", count);
			inputParams.put("count", count);
			inputParams.put("isRadioBox", false);
			inputParams.put("showAddAll", true);
			// The domain actually used, including a defaulted one, is sent back so the next page
			// request targets the same domain.
			inputParams.put("domainName", domainName);
			returnListMap.put("inputParams", inputParams);

			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<String, Object>(returnListMap)));
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	}
    }
    
    /**
     * Wraps accountID in a one-element tenant array under SERVER_VALUE and asks
     * MigrationSchedulerUtil for its license details. Failures are only printed.
     */
    public void getLicenseList(HttpServletRequest request, HttpServletResponse response)
	{
		// The resource bundle comes from the request and is passed along so the license details
		// can carry localized text.
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try
    	{
			JSONObject tenants = new JSONObject();
			JSONArray tenantDetails = new JSONArray();
			
			JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
			Long accountId = queryParams.getLong("accountID");
			
			tenants.put("SERVER_VALUE", accountId);
			tenantDetails.put(tenants);
			JSONObject licenseDetails = MigrationSchedulerUtil.getLicenseList(rb, tenantDetails);
			HashMap<String, Object> returnListMap = new HashMap<String, Object>();
			returnListMap.put("licenseDetails", licenseDetails);
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<String, Object>(returnListMap)));
			
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
	}
    
}
