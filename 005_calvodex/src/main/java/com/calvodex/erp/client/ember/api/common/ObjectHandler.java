/*
 * Serves JSON list data for selection popups and OU browsing. Each public method parses the
 * request's JSONString parameter and queries the server-side utilities for objects, popup rows or
 * organizational units. It then writes a map of reportData, reportColumnList and the echoed
 * inputParams object through JsonResponse. The handler is a lazily created singleton with no
 * per-request fields, so all request data lives in locals and in the inputParams object taken from
 * the request, which is annotated with counts and display flags before being sent back. Failures
 * are caught per method and printed, and three of the four methods also set status 500.
 */
package com.calvodex.erp.client.ember.api.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.popup.FillDataModel;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.DirectoryObjectUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OUUtil;
import com.calvodex.erp.server.util.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectHandler {

    protected static Logger logger = Logger.getLogger("ERPLogger");

    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile ObjectHandler instance = null;

    public static ObjectHandler getInstance() {
        // The first check avoids locking once the instance exists. The second check inside the
        // lock stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (ObjectHandler.class) {
                if (instance == null) {
                    instance = new ObjectHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the handler.
     */
    private ObjectHandler() {
    }

    /**
     * Returns one page of directory objects of the requested type for an org. inputParams must
     * carry orgId as a string of digits, objectType, and startValue and rangeValue as JSON
     * integers. A missing key, a wrong JSON type or a non-numeric orgId throws, which ends in
     * status 500.
     */
    public void getObjects(HttpServletRequest request, HttpServletResponse response) {
    	try {
    		String inputParamsStr = request.getParameter("JSONString");
        	JSONObject queryParams = new JSONObject(inputParamsStr);
        	JSONObject inputParams = queryParams.getJSONObject("inputParams");
    		
        	String orgIdStr = (String) inputParams.get("orgId");
    		String objectType = (String) inputParams.get("objectType");
        	// searchPattern is optional here. When it is absent, null is passed to the count and
        	// list queries.
        	String searchPattern = inputParams.has("searchPattern") ? inputParams.getString("searchPattern") : null;
    		Integer startValue = (Integer) inputParams.get("startValue");
    		Integer rangeValue = (Integer) inputParams.get("rangeValue");
    		Long orgId = new Long(orgIdStr);
    		
    		// objCount stays null and unmanagedCount stays 0 unless the branches below set them,
    		// and those defaults are what the client receives.
    		Long objCount = null;
    		Long unmanagedCount = 0L;
    		JSONObject objectList = new JSONObject();
    			
    		// Type names are compared case-insensitively.
    		if (objectType.equalsIgnoreCase("Mailboxes") || objectType.equalsIgnoreCase("Users")){
    			request.getParameter("userName");
        		request.getParameter("domainName");
        		request.getParameter("rights");
        		request.getParameter("inherit");
        		request.getParameter("deny");
        		request.getParameter("mailboxId");
        	}
        		
    		else{
    			// The total comes from a separate count query with the same search pattern, while
    			// the list call fetches only the window given by startValue and rangeValue, so the
    			// client can page.
    			objCount = ObjectUtil.getObjectCount(orgId, objectType, searchPattern);
        		objectList = ObjectUtil.getObjectListEmber(orgId, objectType, startValue, rangeValue, searchPattern);
        		// Only the two whole-list mailbox types also report an unmanaged count. Every
        		// other type keeps 0.
        		if (objectType.equalsIgnoreCase("MailboxEntireListSender") || objectType.equalsIgnoreCase("MailboxEntireListReceiver")){
        			unmanagedCount = ObjectUtil.getUnamagedMailboxesCount(orgId, objectType, searchPattern);
        		}
    		}
    		
    		HashMap<String, Object> returnListMap = new HashMap<String, Object>();
    		// The list result is unpacked by key: objectList supplies the rows, columnList the
    		// column definitions, and isRadioBox a flag echoed back inside inputParams.
    		returnListMap.put("reportData", objectList.get("objectList"));
    		returnListMap.put("reportColumnList", objectList.get("columnList"));
    		// Totals are written into the request's own inputParams, so the client gets its paging
    		// parameters back together with the counts.
    		inputParams.put("objCount", objCount);
    		inputParams.put("unmanagedCount", unmanagedCount);
    		inputParams.put("isRadioBox", objectList.get("isRadioBox"));
    		returnListMap.put("inputParams", inputParams);
    		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<Object, Object>(returnListMap)));
    		
    	}
        catch(Exception ex){
        	ex.printStackTrace();
        	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }    	
    }
    
    /**
     * Fills a generic popup table by reflection. inputParams.className names a FillDataModel
     * implementation, which receives the whole inputParams to build its rows. The result must
     * contain tableData and columns arrays and a count, and the count is echoed under both
     * objCount and count.
     */
    public void getPopupData(HttpServletRequest request, HttpServletResponse response) {
    	try {
    		JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
    		JSONObject inputParams = queryParams.getJSONObject("inputParams");    
    		// Load without initializing; only FillDataModel implementations may be instantiated
    		Class<?> fillDataHandler = Class.forName(inputParams.getString("className"), false, ObjectHandler.class.getClassLoader());
    		// The named class also needs an accessible no-argument constructor, because
    		// newInstance calls it. Otherwise an exception is thrown and only printed.
    		FillDataModel objSelectionClass = fillDataHandler.asSubclass(FillDataModel.class).newInstance();
    		JSONObject data = objSelectionClass.getTableData(inputParams);
    		HashMap<String, Object> returnListMap = new HashMap<String, Object>();
    		returnListMap.put("reportData", data.getJSONArray("tableData"));
    		returnListMap.put("reportColumnList", data.getJSONArray("columns"));
    		inputParams.put("objCount", data.get("count"));
    		inputParams.put("count", data.get("count"));
    		// isRadioBox and showAddAll are fixed to false and true, overriding any values the
    		// request sent.
    		inputParams.put("isRadioBox", false);
    		inputParams.put("showAddAll", true);
    		returnListMap.put("inputParams", inputParams);
    		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<Object, Object>(returnListMap)));
    	}
        catch(Exception ex){
        	ex.printStackTrace();
        }
    }
    
    /**
     * Returns one level of the OU tree for a domain as a JSON array, reading keys from the top
     * level of JSONString rather than from inputParams. With PARENT_OU, a GUID, it resolves the
     * GUID to a DN and lists that OU's direct children. Without it, it lists the parent OUs found
     * among all OUs of the domain. DOMAIN_NAME is required in both cases because properties are
     * looked up by domain.
     */
    public void loadOUTree(HttpServletRequest request, HttpServletResponse response){
    	try{
    		String parentOU = null;
    		JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
    		String domainName = queryParams.getString("DOMAIN_NAME");
    		ArrayList ouList;
    		if(queryParams.has("PARENT_OU")){
    			parentOU = queryParams.getString("PARENT_OU");
    			String parentOUDN = OUUtil.getOUDNFromGUID(parentOU);
    			ouList = OUUtil.getChildOU(parentOUDN);
    		}
    		else{
    			Long domainID = DomainUtil.getDomainId(domainName);
    			ArrayList totalOUs = OUUtil.getOUList(domainID, null);
    			ouList = DirectoryObjectUtil.getParentOUs(totalOUs);
    		}
    		List ouProps = OUUtil.getOUProps(domainName, ouList);
    		JSONArray retVal = new JSONArray();
    		for(int i=0; i<ouProps.size(); i++){
    			JSONObject ou = new JSONObject();
    			Properties p = (Properties)ouProps.get(i);
    			ou.put("OU_NAME", p.getProperty("OU_NAME"));
    			ou.put("DISTINGUISHED_NAME", p.getProperty("DISTINGUISHED_NAME"));
    			// The GUID is sent as Id, matching the value this method accepts back as
    			// PARENT_OU.
    			ou.put("Id", p.getProperty("OBJECT_GUID"));
    			// Each node makes one extra getChildOU call so that HAS_CHILD can be set without
    			// returning the next level.
    			ArrayList childOUs = OUUtil.getChildOU(p.getProperty("DISTINGUISHED_NAME"));
    			ou.put("HAS_CHILD", childOUs.size() != 0); 
    			retVal.put(ou);
    		}
    		JsonResponse.getInstance().sendResponse(response, retVal.toString());
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	}
    }
    
    /**
     * Returns one page of a domain's OUs as table rows for a selection popup. When domainName is
     * missing or empty, the org's domains are attached to inputParams as CLIENT_VALUE/SERVER_VALUE
     * pairs and the first domain is queried.
     */
    public void fetchOUList(HttpServletRequest request, HttpServletResponse response){
    	try{
    		JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
    		JSONObject inputParams = queryParams.getJSONObject("inputParams");
    		Integer startIndex = (Integer) inputParams.get("startValue");
    		Integer range = (Integer) inputParams.get("rangeValue");
    		String domainName;
    		if(!inputParams.has("domainName") || inputParams.getString("domainName").equals("")){
    			JSONArray domainList = new JSONArray();
    			ArrayList list = DomainUtil.getDomains(Long.parseLong((String)inputParams.get("orgId")));
    			// When the org has no domains, list.get(0) throws and the request ends with status
    			// 500.
    			domainName = (String) list.get(0);
    			for(int i=0; i<list.size(); i++){
	    			JSONObject domain = new JSONObject();
	    			domain.put("CLIENT_VALUE", (String) list.get(i));
	    			domain.put("SERVER_VALUE", (String) list.get(i));
	    			domainList.put(domain);
    			}
    			inputParams.put("domainList", domainList);
    			inputParams.put("domainName", domainName);
    		}
    		else
    			domainName = inputParams.getString("domainName");
    		Criteria crit = null;
    		// Unlike in getObjects, searchPattern is required here: getString throws when the key
    		// is missing.
    		String searchPattern = inputParams.getString("searchPattern");
    		if(searchPattern != null && !searchPattern.equals("")) {
    			// The same criteria filters both the page query and the count below, so the total
    			// matches the filtered rows. A null criteria means no filter.
    			crit = new Criteria(Column.getColumn("OrganizationalUnits", "NAME"), searchPattern, 12, false);
    		}
   			DataObject ouObj = OUUtil.getOUList(domainName, startIndex, range, crit);
   			JSONArray ouList = new JSONArray();
   			Iterator it = ouObj.getRows("OrganizationalUnits");
   			while(it.hasNext()){
   				JSONObject object = new JSONObject();
   				JSONArray columnValues = new JSONArray();
   				JSONObject column = new JSONObject();
   				Row r = (Row) it.next();
   				column.put("columnId", "OUName");
   				column.put("columnValue", r.get("NAME"));
   				// Names longer than 33 characters get OVERFLOW and a fixed-width class. For
   				// example, a 40-character name gets erp-width-200, while a 33-character name gets
   				// neither key.
   				if(r.get("NAME").toString().length() > 33) {
   					column.put("OVERFLOW", true);
   					column.put("class", "erp-width-200");
   				}
   				column.put("isData", true);
   				columnValues.put(column);
   				// A fresh object is needed here. Reusing the first one would overwrite its keys
   				// and add the same object to columnValues twice.
   				column = new JSONObject();
   				column.put("columnId", "DistinguishedName");
   				column.put("columnValue", r.get("DISTINGUISHED_NAME"));
   				// Distinguished names use a higher threshold of 43 characters and the wider
   				// erp-width-290 class.
   				if(r.get("DISTINGUISHED_NAME").toString().length() > 43) {
   					column.put("OVERFLOW", true);
   					column.put("class", "erp-width-290");
   				}
   				column.put("isData", true);
   				columnValues.put(column);
   				object.put("columnValues", columnValues);
   				// name and Id sit outside columnValues, so the selected row carries its GUID
   				// directly.
   				object.put("name", r.get("NAME"));
   				object.put("Id", r.get("OBJECT_GUID"));
   				ouList.put(object);
   			}
   			int count = OUUtil.getOUCount(domainName, crit);
   			JSONObject colName = new JSONObject();
   			JSONArray colNames = new JSONArray();
   			colName.put("DISPLAYNAME", "OU Name");
   			// This ID must match the columnId set on each row cell above, and likewise
   			// DistinguishedName for the second column.
   			colName.put("ID", "OUName");
   			colName.put("width", "40%");
   			colNames.put(colName);
   			colName = new JSONObject();
   			colName.put("DISPLAYNAME", "Distinguished Name");
   			colName.put("ID", "DistinguishedName");
   			colName.put("width", "55%");
   			colNames.put(colName);
   			HashMap<String, Object> returnListMap = new HashMap<String, Object>();
   			returnListMap.put("reportData", ouList);
   			returnListMap.put("reportColumnList", colNames);
   			inputParams.put("objCount", count);
   			inputParams.put("count", count);
   			inputParams.put("isRadioBox", false);
   			inputParams.put("showAddAll", true);
   			// Written again so the response always names the domain that was actually queried,
   			// including one taken from the request.
   			inputParams.put("domainName", domainName);
   			returnListMap.put("inputParams", inputParams);
   			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<Object, Object>(returnListMap)));
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	}
    }

}
