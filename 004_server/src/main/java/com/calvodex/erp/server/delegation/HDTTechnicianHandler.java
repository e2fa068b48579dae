/*
 * Lists technician logins with their role, status, delegated scopes and permission flags, and
 * replaces or removes those delegations. getTechnicianDetails first fills five lookup maps from
 * the getAssociated methods, then walks one page of AAALogin rows and merges each login's map
 * entries into a JSON record. Organization and forest maps are keyed by login id, while tenant,
 * export and edit-password maps are keyed by user id. Each addDelegated writer deletes the
 * existing rows for its key, collects new rows, passes the id prefixes to DashboardUtil, and then
 * saves the batch with one update. Most read paths print exceptions and return partial, empty or
 * default results instead of throwing.
 */
package com.calvodex.erp.server.delegation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.popup.FillDataModel;
import com.calvodex.erp.server.popup.PopupSelection;
import com.calvodex.erp.server.popup.PopupSingleton;
import com.calvodex.erp.server.transformers.TransformerUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.DomainUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state: every member is static, and each call runs its own queries, so calls can be made
 * in any order.
 */
public class HDTTechnicianHandler {
	/**
	 * fromIndex and range go straight into the query Range, so they select which slice of the
	 * sorted logins is read. The result has a "technicians" array and a "techniciansCount" total.
	 * The total counts every login except "log360" and ignores the domain filter applied to the
	 * array, so it can exceed the array length.
	 */
	public static JSONObject getTechnicianDetails(int fromIndex, int range) throws Exception{
        int count=0;
        JSONObject technicianDetails = new JSONObject();
		JSONArray technicians = new JSONArray();
		HashMap<String, ArrayList> loginVsOrganizations = new HashMap<String, ArrayList>();
		HashMap<String, ArrayList> loginVsTenants = new HashMap<String, ArrayList>();
    	HashMap<String, ArrayList> loginVsForests = new HashMap<String, ArrayList>();
		HashMap<String, String> loginVsExport = new HashMap<String, String>();
		HashMap<String, String> loginVsEditPassword = new HashMap<String, String>();
		// The maps are filled before the try block. Each filler catches its own exceptions, so a
		// failed lookup leaves its map empty or partial and never stops the listing.
		getAssociatedOrganizations(loginVsOrganizations);
		getAssociatedTenants(loginVsTenants);
    	getAssociatedForests(loginVsForests);
		getAssociatedExportPermission(loginVsExport);
		getAssociatedEditPasswordPermission(loginVsEditPassword);
		
       try {
           SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AAALogin"));
           // The login named "log360" is excluded here and again in the count below, so it never
           // appears in the page or the total.
           selectQuery.setCriteria(new Criteria(Column.getColumn("AAALogin", "NAME"), "log360", QueryConstants.NOT_EQUAL));
           selectQuery.addSelectColumn(Column.getColumn(null, "*"));
           // Sorting by LOGIN_ID gives a fixed row order, so successive fromIndex values step
           // through the same sequence.
           SortColumn sortColumn = new SortColumn(Column.getColumn("AAALogin", "LOGIN_ID"), true);
           selectQuery.addSortColumn(sortColumn);
           selectQuery.setRange(new Range(fromIndex,range));
           DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
           Iterator iterator = dataObject.getRows("AAALogin");
           JSONObject details = null;
           while (iterator.hasNext()) {
               Row ds = (Row)iterator.next();
               details = new JSONObject();
               String objectValue = "No Organizations";
               String export = "true";
               String editPassword = "true";
               // The ids are turned into strings so they match the String.valueOf keys used by the
               // map fillers.
               String loginId = ds.get("LOGIN_ID").toString();
               String userId = ds.get("USER_ID").toString();
               String domainName = ds.get("DOMAINNAME").toString();

               //adsUserId,loginId,domain name,role name,locked user.
               Criteria c = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, QueryConstants.EQUAL);
               DataObject delegatedRolesDataObject = CommonUtil.getPersistence().get("ADSTechnicianDelegatedRoles", c);
               // Only the first delegated-role row is read. addDelegatedTenants can write one role
               // row per tenant, and all of them carry the same ROLE_ID.
               String adsRoleId = delegatedRolesDataObject.getFirstRow("ADSTechnicianDelegatedRoles").get("ROLE_ID").toString();

               c = new Criteria(Column.getColumn("AAAUserStatus", "USER_ID"), userId, QueryConstants.EQUAL);
               DataObject userStatusRolesDataObject = CommonUtil.getPersistence().get("AAAUserStatus", c);
               String status = userStatusRolesDataObject.getFirstRow("AAAUserStatus").get("STATUS").toString();
               
               c = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), adsRoleId, QueryConstants.EQUAL);
               DataObject adsRolesDataObject = CommonUtil.getPersistence().get("ADSRoles", c);
               String roleName = adsRolesDataObject.getFirstRow("ADSRoles").get("ROLE_NAME").toString();
               
               details.put("LOGIN_ID",loginId);
               details.put("TECHNICIAN_NAME",ds.get("NAME"));
               details.put("DELEGATED_ROLES",roleName);
               details.put("AUTHENTICATION_TYPE",domainName);
               details.put("ROLE_ID",adsRoleId);
               details.put("STATUS",status);
               
               
               // A list's toString gives text such as "[Sales, HR]". Stripping the brackets below
               // leaves "Sales, HR". When the login has no entry, the text stays "No
               // Organizations".
               if (loginVsOrganizations.containsKey(loginId)) {
                   objectValue = loginVsOrganizations.get(loginId).toString();
               }
               details.put("ORGANIZATION_EDITING",objectValue.toString().replace("[","").replace("]", "").trim());
               // These are parallel lists: entry i of delegatedOrganisations is shown under
               // heading i by renderCell, so each add must be paired with a heading add.
               ArrayList<String> delegatedOrganisations=new ArrayList<String>();
               ArrayList<String> headings=new ArrayList<String>();
               if (loginVsOrganizations.containsKey(loginId)) {
            	   delegatedOrganisations.add(loginVsOrganizations.get(loginId).toString().replace("[","").replace("]", ""));
            	   headings.add("Organizations");
           	   }
               // The tenant map is checked with userId, not loginId, because getAssociatedTenants
               // keys it by USER_ID.
               if (loginVsTenants.containsKey(userId)) {
            	   delegatedOrganisations.add(loginVsTenants.get(userId).toString().replace("[","").replace("]", ""));
            	   headings.add("Tenants");
           	   }
               if (loginVsForests.containsKey(loginId)) {
            	   delegatedOrganisations.add(loginVsForests.get(loginId).toString().replace("[","").replace("]", ""));
            	   headings.add("Forests");
           	   }
               // objectValue is reused here to hold the dropdown HTML; the plain-text defaults are
               // reassigned below before each further use.
               objectValue = renderCell(delegatedOrganisations,headings);
               // When a user has no property row, the flags stay "true"; otherwise the stored
               // PROP_VALUE text is passed through unchanged.
               if (loginVsExport.containsKey(userId)) {
                   export = loginVsExport.get(userId);
               }
               if (loginVsEditPassword.containsKey(userId)) {
                   editPassword = loginVsEditPassword.get(userId);
               }
               details.put("DELEGATED_ORGANIZATIONS",objectValue);
               objectValue = "No Tenants";
               if (loginVsTenants.containsKey(userId)) {
                   objectValue = loginVsTenants.get(userId).toString();
               }
               details.put("TENANT_EDITING",objectValue.toString().replace("[","").replace("]", "").trim());
               objectValue = "No Forests";
               if (loginVsForests.containsKey(loginId)) {
                   objectValue = loginVsForests.get(loginId).toString();
               }
               details.put("FOREST_EDITING",objectValue.toString().replace("[","").replace("]", "").trim());
               details.put("EXPORT_ENABLED",export);
               details.put("EDIT_PASSWORD",editPassword);
               // Only logins from an AD technician domain or the local "ERP Authentication" are
               // added. Other rows still use up slots of the requested range, so a page can hold
               // fewer entries than range.
               if(UserHandler.isADTechnician(domainName.toLowerCase()) || domainName.equalsIgnoreCase("ERP Authentication")) {
            	   technicians.put(details);
               }
           }
           technicianDetails.put("technicians",technicians);
           // The total is a separate count query with the same name filter. It is not derived from
           // the rows read above.
           count=CommonUtil.getCount("AAALogin",new Criteria(Column.getColumn("AAALogin","NAME"),"log360",QueryConstants.NOT_EQUAL));
           technicianDetails.put("techniciansCount",count);
       }
       catch (Exception e) {
           // The exception is only printed, and whatever was built so far is returned.
           e.printStackTrace();
       }
       return technicianDetails;
   }
	
	/**
	 * Builds the dropdown list for each group i, numbered from 1: a header, then one list item per
	 * comma-separated value, then a divider tagged "idiv". For example, values ["A, B"] with
	 * headings ["Organizations"] give items "A" and " B" in group 1; the space is kept because
	 * only the comma is replaced. The heading text and the whole joined value string are both
	 * passed through the resource bundle. headings must have at least as many entries as
	 * columnValues. Empty lists give a dropdown with no items.
	 */
	public static String renderCell(ArrayList columnValues,ArrayList headings) {
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		StringBuilder columnBuilder = new StringBuilder();
        int length = columnValues.size();
        for (int i = 0 ; i<length ; i++) {
        	String heading = getHeading(resourceBundle.getString(headings.get(i).toString()),i+1);
        	columnBuilder.append(heading);
        	columnBuilder.append("<li data-optgroup=\""+(i+1)+"\">" + resourceBundle.getString(columnValues.get(i).toString()).replaceAll(",", "</li><li data-optgroup=\""+(i+1)+"\">") + "</li>");
        	columnBuilder.append("<li class=\"divider\" data-optgroup=\""+(i+1)+"div\"></li>");
        }
        return TransformerUtil.getDropdownHTML("Delegated Domains", columnBuilder.toString(),"and more");
    }

	/**
	 * group is the same 1-based number used for the items, so the header is tagged with the group
	 * it heads.
	 */
	private static String getHeading(String value,int group) {
        return "<li class=\"dropdown-header data-optgroup=\""+group+"\" \"><span class=\"text\">"+value+"</span></li>";
    }
	

	  /**
	   * Fills users with login id → list of organization names. A login with several delegation
	   * rows gets one name per row, in query order.
	   */
	  public static void getAssociatedOrganizations(HashMap<String, ArrayList> users) {
		    Connection connection = null;
		    DataSet dataSet = null;
		    try {
		      RelationalAPI relationalAPI = RelationalAPI.getInstance();
		      // This method reads through RelationalAPI on its own connection, unlike the other
		      // fillers. The finally block closes both the connection and the data set.
		      connection = relationalAPI.getConnection();
		      

		      boolean[] persistenceFlags = new boolean[0];
		      com.calvodex.ads.fw.util.CommonUtil.getPersistence(persistenceFlags);
		      
		      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ERPDelegatedVsOrganizations"));
		      selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		      // The left join keeps delegation rows whose DELEGATED_ORGANIZATION matches no
		      // ORG_GUID. For those rows ORG_NAME is null, and they are shown as "All
		      // Organizations" below.
		      selectQuery.addJoin(new Join(new Table("ERPDelegatedVsOrganizations"),
		        new Table("Organizations"),
		        new String[] { "DELEGATED_ORGANIZATION" }, new String[] { "ORG_GUID" }, Join.LEFT_JOIN));

		      dataSet = relationalAPI.executeQuery(selectQuery, connection);
		      while (dataSet.next()) {
		        String loginId = String.valueOf(dataSet.getValue("LOGIN_ID"));
		        String name = (String)dataSet.getValue("ORG_NAME");
		        if (name == null) {
		          name = "All Organizations";
		        }
		        // An existing list is fetched and appended to in place. The put below only matters
		        // for a new key; for an existing key it stores the same list again.
		        ArrayList organization = new ArrayList();
		        if (users.containsKey(loginId)) {
		          organization = (ArrayList)users.get(loginId);
		          organization.add(name);
		        }
		        else {
		          organization.add(name);
		        }
		        users.put(loginId, organization);
		      }
		    }
		    catch (Exception exception) {
		      exception.printStackTrace();
		    }
		    finally {
		      try {
		        if (connection != null) {
		          connection.close();
		        }
		        if (dataSet != null) {
		          dataSet.close();
		        }
		      }
		      catch (Exception exception) {
		        exception.printStackTrace();
		      }
		    }
		  }
	  /**
	   * Fills users with user id → list of tenant names. A null DELEGATED_TENANT is shown as "All
	   * Tenants", and each row adds one entry.
	   */
	  public static void getAssociatedTenants(HashMap<String, ArrayList> users) {
		    try {
		      
		        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
		        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            Iterator iterator = dataObject.getRows("O365DelegatedVTenants");
            while (iterator.hasNext()) {
                Row row = (Row)iterator.next();
                String userId = String.valueOf(row.get("USER_ID"));
                String name = (String) row.get("DELEGATED_TENANT");
                if (name == null) {
                    name = "All Tenants";
                }
                ArrayList tenants = new ArrayList();
                if (users.containsKey(userId)) {
                    tenants = users.get(userId);
                    tenants.add(name);
                } else {
                    tenants.add(name);
                }
                users.put(userId, tenants);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	  /**
	   * Fills users with login id → list of forest names from DELEGATED_FORESTS. A null value is
	   * shown as "All Forests".
	   */
	  public static void getAssociatedForests(HashMap<String, ArrayList> users) {
	        try {
	            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ERPDelegatedVsForests"));
	            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
	            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

	            Iterator iterator = dataObject.getRows("ERPDelegatedVsForests");
	            while (iterator.hasNext()) {
	                Row row = (Row)iterator.next();
	                String loginId = String.valueOf(row.get("LOGIN_ID"));
	                String name = (String) row.get("DELEGATED_FORESTS");
	                if (name == null) {
	                    name = "All Forests";
	                }
	                ArrayList forests = new ArrayList();
	                if (users.containsKey(loginId)) {
	                    forests = users.get(loginId);
	                    forests.add(name);
	                } else {
	                    forests.add(name);
	                }
	                users.put(loginId, forests);
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	  /**
	   * Maps user id to the raw "Export" PROP_VALUE text. If a user has several such rows, the
	   * last one read wins. Users with no row are absent, and the listing then shows "true".
	   */
	  public static void getAssociatedExportPermission(HashMap<String, String> exports){
	        try{
	        	Criteria c = new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "Export", QueryConstants.EQUAL);
	        	DataObject propprofile = CommonUtil.getPersistence().get("AaaUserProperty", c); 
	        	Iterator iterator=propprofile.getRows("AaaUserProperty");
	        	while (iterator.hasNext()) {
	                Row row = (Row)iterator.next();
	                String permission = (String) row.get("PROP_VALUE");
	                String userId = row.get("USER_ID").toString();
	                exports.put(userId, permission);
	            	}
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	  }
	  /**
	   * Returns true only when a row exists with PROP_NAME "Export", this user and PROP_VALUE
	   * true. Unlike the listing default, a user with no Export row gets false here, and any query
	   * error also gives false.
	   */
	  public static boolean isExportPermissionAllowed(Long userId){
	        try{
	        	Criteria c = new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "Export", QueryConstants.EQUAL);
	        	c = c.and(new Criteria(Column.getColumn("AaaUserProperty", "USER_ID"), userId, QueryConstants.EQUAL));
	        	c = c.and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_VALUE"), true, QueryConstants.EQUAL));
	        	DataObject propprofile = CommonUtil.getPersistence().get("AaaUserProperty", c); 
	        	return !propprofile.isEmpty();
	        } catch (Exception e) {
	            e.printStackTrace();
	            return false;
	        }
	  }
	  /**
	   * Same as the export filler but for "EditPassword": user id → raw PROP_VALUE text, with the
	   * last row read winning.
	   */
	  public static void getAssociatedEditPasswordPermission(HashMap<String, String> editPassword){
	        try{
	        	Criteria c = new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "EditPassword", QueryConstants.EQUAL);
	        	DataObject propprofile = CommonUtil.getPersistence().get("AaaUserProperty", c); 
	        	Iterator iterator=propprofile.getRows("AaaUserProperty");
	        	while (iterator.hasNext()) {
	                Row row = (Row)iterator.next();
	                String permission = (String) row.get("PROP_VALUE");
	                String userId = row.get("USER_ID").toString();
	                editPassword.put(userId, permission);
	            	}
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	  }
	  /**
	   * Builds the model for a selection popup: the popup's tabs, each with a localized name and
	   * its own input parameters, plus table data from a loader class chosen by object type. Any
	   * failure is printed, and whatever dataModel holds at that point is returned.
	   */
	  public static JSONObject getADUsersAndGroups(JSONObject queryParams) throws Exception {
		    JSONObject dataModel = new JSONObject();
		    try {
		        boolean refresh = queryParams.getBoolean("refresh");
		        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		        PopupSelection popupSelection = PopupSingleton.getInstance().getPopupSelection(queryParams.getLong("popupId"));
		        JSONObject popupData = popupSelection.toJSONObject();
		        long tabId = 0L;
		        long objectId = 0L;
		        JSONArray tabJsonArray = new JSONArray();

		        // orgId is written into queryParams before the per-tab copies are made, so every
		        // tab's innerInputParams also carries it.
		        if(queryParams.has("domainName")){		        	 
		        	queryParams.put("orgId", DomainUtil.getDomainDetails(queryParams.get("domainName").toString()).get("ORG_ID").toString());
		        }
		        for (int i = 0; i < popupData.getJSONArray("popupTabs").length(); i++) {
		            JSONObject tab = popupData.getJSONArray("popupTabs").getJSONObject(i);
		            tab.put("displayName", rb.getString(popupSelection.getPopupTab(Long.valueOf(tab.getLong("tabId"))).getTabName()));
		            // Copying through toString gives each tab its own parameter object, so setting
		            // tabId or objectTypeId on one tab does not change the others or queryParams.
		            JSONObject innerInputParams = new JSONObject(queryParams.toString());
		            innerInputParams.put("selectedObjectIdList", new JSONArray());
		            innerInputParams.put("selectedObjectNameList", new JSONArray());
		            innerInputParams.put("tabId", tab.getLong("tabId"));
		            innerInputParams.put("objectTypeId", tab.getLong("objectTypeId"));
		            tab.put("innerInputParams", innerInputParams);
		            tab.put("backupInnerinputParams", new JSONObject());
		            tabJsonArray.put(tab);
		        }
		        // On refresh the first tab is selected and the tab array is returned. If the popup
		        // has no tabs, get(0) throws and the model comes back empty. Without refresh, the
		        // caller's tabId and objectTypeId are used and no tabArray is sent.
		        if (refresh) {
		          dataModel.put("tabArray", tabJsonArray);
		          tabId = ((JSONObject)tabJsonArray.get(0)).getLong("tabId");
		          objectId = ((JSONObject)tabJsonArray.get(0)).getLong("objectTypeId");
		        } else {
		          tabId = queryParams.getLong("tabId");
		          objectId = queryParams.getLong("objectTypeId");
		        } 
		        Criteria c = new Criteria(Column.getColumn("ERPObjectType", "OBJECT_TYPE_ID"), Long.valueOf(objectId), QueryConstants.EQUAL);
		        DataObject dataObject = CommonUtil.getPersistence().get("ERPObjectType", c);
		        Row r = dataObject.getFirstRow("ERPObjectType");
		        String className = (String)r.get("CLASS_NAME");
		        // CLASS_NAME from the object-type row is loaded by reflection through its
		        // no-argument constructor, and the new instance must implement FillDataModel. It
		        // receives the outer queryParams, not a per-tab copy.
		        FillDataModel objSelectionClass = (FillDataModel)Class.forName(className).getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
		        JSONObject data = objSelectionClass.getTableData(queryParams);
		        dataModel.put("data", data);
		        dataModel.put("tabId", tabId);
		        dataModel.put("objectTypeId", objectId);
		       
		    }
		    catch (Exception exception) {
		    	  exception.printStackTrace();
		    }
		    return dataModel;
		  }
	  	/**
	  	 * A null or empty domainName means the local "ERP Authentication" domain. The login is
	  	 * found by name and domain, its LOGIN_ID and USER_ID are returned, and the delegation is
	  	 * written by the overload below. If no login matches, the exception raised while reading
	  	 * the row reaches the caller.
	  	 */
	  	public static JSONObject addDelegatedOrganizations(JSONObject delegatedOrganizations, String loginName, String domainName) throws Exception {
        JSONObject jsonObject = new JSONObject();
        if (domainName == null || domainName.equals("")) {
            domainName = "ERP Authentication";
        }
        Criteria c = new Criteria(Column.getColumn("AAALogin","NAME"),loginName,QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("AAALogin","DOMAINNAME"),domainName,QueryConstants.EQUAL));
        DataObject dao = CommonUtil.getPersistence().get("AAALogin", c);
        dao.getRows("AAALogin");
        Row row = dao.getFirstRow("AAALogin");
        Long loginId = (Long) row.get("LOGIN_ID");
        Long userId = (Long) row.get("USER_ID");
        jsonObject.put("LOGIN_ID", loginId);
        jsonObject.put("USER_ID", userId);
        addDelegatedOrganizations(delegatedOrganizations, loginId);
        return jsonObject;
    }

    /**
     * Replaces all of a login's organization delegations: existing rows are deleted first, then
     * one row is added per key of delegatedOrganizations. An empty object therefore removes every
     * delegation and sends an empty list to the dashboard update.
     */
    public static void addDelegatedOrganizations(JSONObject delegatedOrganizations, Long loginId) throws Exception {
        WritableDataObject writableDo = new WritableDataObject();
        Criteria crit = new Criteria(Column.getColumn("ERPDelegatedVsOrganizations", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(crit);
        Iterator it = delegatedOrganizations.keys();
        JSONArray delegatedOrgArray = new JSONArray();
        while (it.hasNext()) {
            String key = it.next().toString();
            // Keys are expected to look like "<id>_<rest>". Only the text before the first
            // underscore goes to the dashboard list; for example, "12_Sales" contributes "12". The
            // key's value is what gets stored.
            String orgId = key.split("_")[0];
            delegatedOrgArray.put(orgId);
            Row delegatedVsOrganizations = new Row("ERPDelegatedVsOrganizations");
            // The stored value is what getAssociatedOrganizations joins to Organizations.ORG_GUID,
            // and what deleteDelegatedOrganization matches by GUID.
            delegatedVsOrganizations.set("DELEGATED_ORGANIZATION", delegatedOrganizations.get(key));
            delegatedVsOrganizations.set("LOGIN_ID", loginId);
            writableDo.addRow(delegatedVsOrganizations);
        }
        // The dashboard is updated before the new rows are saved. The delete above has already
        // been run by this point.
        DashboardUtil.updateDashboardContainers("EXCHANGE_SERVER", delegatedOrgArray, loginId);
        CommonUtil.getPersistence().update(writableDo);
        
    }
    /**
     * Replaces a login's forest delegations in the same way as the organizations writer. The key
     * prefix before "_" is stored as FOREST_ID and sent to the dashboard, and the key's value, or
     * null if it is missing, becomes DELEGATED_FORESTS.
     */
    public static void addDelegatedForests(JSONObject delegatedForests, Long loginId) throws Exception {
        WritableDataObject writableDo = new WritableDataObject();
        Criteria crit = new Criteria(Column.getColumn("ERPDelegatedVsForests", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(crit);
        Iterator it = delegatedForests.keys();
        JSONArray delegatedForestArray = new JSONArray();
        while (it.hasNext()) {
            String key = it.next().toString();
            String forestId = key.split("_")[0];
            delegatedForestArray.put(forestId);
            Row delegatedVsForests = new Row("ERPDelegatedVsForests");
            delegatedVsForests.set("FOREST_ID", forestId);
            delegatedVsForests.set("DELEGATED_FORESTS", delegatedForests.optString(key, null));
            delegatedVsForests.set("LOGIN_ID", loginId);
            writableDo.addRow(delegatedVsForests);
        }
        DashboardUtil.updateDashboardContainers("SKYPE_SERVER", delegatedForestArray, loginId);
        CommonUtil.getPersistence().update(writableDo);
    }
    /**
     * Returns the AAALogin rows for this login id, or null if the query throws.
     */
    public static DataObject getUserDo(Long loginId) {
        DataObject dataObject = null;
        try {
            dataObject = CommonUtil.getPersistence().get("AAALogin",
                    new Criteria(Column.getColumn("AAALogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObject;
    }
    /**
     * Replaces a user's tenant delegations, keyed by userId, while the dashboard update uses
     * loginId. Each key's prefix before "_" goes to the dashboard list, and its value becomes
     * DELEGATED_TENANT.
     */
    public static void addDelegatedTenants(JSONObject delegatedTenants, Long userId,String roleId,Long loginId) throws Exception {
        WritableDataObject writableDo = new WritableDataObject();
        Criteria crit = new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(crit);
        // The default is 1 unless a virtual tenant row with the default name is found; if several
        // match, the last one read is used.
        Long virtualTenantId = 1L;
        Criteria crit1 = new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_NAME"),
                "o365.delegation.vtenant.default_name", QueryConstants.EQUAL, false);
        DataObject adsRole = CommonUtil.getPersistence().get("O365VirtualTenantDetails", crit1);
        Iterator<Row> iterator = adsRole.getRows("O365VirtualTenantDetails");
        while (iterator.hasNext()) {
            Row actionRow = iterator.next();
            virtualTenantId = (Long) actionRow.get("VIRTUAL_TENANT_ID");
        }
        Iterator it = delegatedTenants.keys();
        JSONArray delegatedTenantArray = new JSONArray();
        // The Office 365 module reads a technician's tenants from its role rows: one per tenant, DOMAIN_NAME the tenant
        boolean tenantRoles = delegatedTenants.length() > 0 && roleId != null && !roleId.isEmpty();
        // Clearing every delegated-role row for the user means the per-tenant rows added below
        // fully replace any earlier role. An empty tenant set or a missing roleId leaves the role
        // rows untouched.
        if (tenantRoles) {
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, QueryConstants.EQUAL));
        }
        while (it.hasNext()) {
            String key = it.next().toString();
            String tenantId = key.split("_")[0];
            delegatedTenantArray.put(tenantId);
            Row delegatedVsForests = new Row("O365DelegatedVTenants");
            delegatedVsForests.set("USER_ID", userId);
            delegatedVsForests.set("DELEGATED_TENANT", delegatedTenants.optString(key, null));
            // The tenant row stores roleId as given, while the role row below parses it with
            // Long.valueOf. So whenever tenantRoles holds, roleId must be numeric text.
            delegatedVsForests.set("ROLE_ID", roleId);
            delegatedVsForests.set("VIRTUAL_TENANT_ID",virtualTenantId);
            writableDo.addRow(delegatedVsForests);
            if (tenantRoles) {
                Row roleRow = new Row("ADSTechnicianDelegatedRoles");
                roleRow.set("USER_ID", userId);
                roleRow.set("ROLE_ID", Long.valueOf(roleId));
                roleRow.set("DOMAIN_NAME", delegatedTenants.optString(key, null));
                writableDo.addRow(roleRow);
            }
        }
        DashboardUtil.updateDashboardContainers("EXCHANGE_ONLINE", delegatedTenantArray, loginId);
        CommonUtil.getPersistence().update(writableDo);
    }
    
    /**
     * Marks every dashboard row of the login with STATUS "reset". Errors are printed, and no
     * status is reported back to the caller.
     */
    public static void resetDashboard(Long loginId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ERPDashboard", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            UpdateQuery updateQuery = new UpdateQueryImpl("ERPDashboard");
            updateQuery.setUpdateColumn("STATUS", "reset");
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns false only when the user behind this login has an EditPassword property set to
     * "false". A missing property, any other value, or a query error leaves it true, which matches
     * the listing's "true" default.
     */
    public static boolean canShowEditPassword  (Long loginId) {
    	   boolean showEditPassword = true;
    	    DataObject propertyDobj  = null;
    	    try {
	    	        SelectQuery query = new SelectQueryImpl(Table.getTable("Aaauserproperty"));
	    	        String[] selectcolumn = { "USER_ID", "PROP_NAME", "PROP_VALUE" };
	    	        query.addSelectColumns(DBUtil.getSelectColumnList("Aaauserproperty", selectcolumn));
	    	        // The join through AaaLogin lets the property rows, which are keyed by
	    	        // USER_ID, be filtered by LOGIN_ID.
	    	        query.addJoin(new Join("Aaauserproperty", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
	    	        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
	    	        criteria = criteria.and(new Criteria(Column.getColumn("Aaauserproperty", "PROP_NAME"), "EditPassword", QueryConstants.EQUAL));
	    	        criteria = criteria.and(new Criteria(Column.getColumn("Aaauserproperty", "PROP_VALUE"), "false", QueryConstants.EQUAL));
	    	        query.setCriteria(criteria);
	    	        propertyDobj = DataAccess.get(query);
	    	        if (propertyDobj.size("Aaauserproperty") > 0) {
	    	          showEditPassword = false;
	    	        }
	    	      } catch (Exception e) {
	    	        e.printStackTrace();
	    	      } 
    	    
    	    return showEditPassword;
    }

	  /**
	   * Delegation rows store the organization GUID, so the ORG_ID is first converted to ORG_GUID.
	   * Then that organization's rows are removed for every login. If the organization is not
	   * found, the failure is printed and nothing is deleted.
	   */
	  public static void deleteDelegatedOrganization(Long orgId)  {
	       try {
		  String orgGuid = CommonUtil.getPersistence().get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, QueryConstants.EQUAL)).getFirstRow("Organizations")
				  		.get("ORG_GUID").toString();
		  Criteria criteria = new Criteria(Column.getColumn("ERPDelegatedVsOrganizations","DELEGATED_ORGANIZATION"), orgGuid, QueryConstants.EQUAL);
	    	  DataAccess.delete("ERPDelegatedVsOrganizations", criteria);
	     } catch (Exception e) {
	  		e.printStackTrace();
	       }
	    }
	  /**
	   * Deletes AaaUser rows whose login domain's DOMAIN_NETBIOS_NAME belongs to the given
	   * organization, never touching "ERP Authentication" logins.
	   */
	  public static void deleteADHDT(Long orgId) {
		  try {
			  DeleteQuery dq = new DeleteQueryImpl("AaaUser");
		        dq.addJoin(new Join("AaaUser","AaaLogin",
		            new Criteria(Column.getColumn("AaaUser", "USER_ID"), Column.getColumn("AaaLogin", "USER_ID"), QueryConstants.EQUAL)
		            , Join.INNER_JOIN));
		        dq.addJoin(new Join("AaaLogin","Domains",
		                new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), QueryConstants.EQUAL), Join.INNER_JOIN));
		        dq.setCriteria(new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), "ERP Authentication", QueryConstants.NOT_EQUAL)));
		        CommonUtil.getPersistence().delete(dq);
		        // The sync runs only after the delete succeeds, because an exception from the
		        // delete skips straight to the catch.
		        UserHandler.synchronizeNow("Delete Technician Sync", false);
		  	}catch(Exception e){
		  		e.printStackTrace();
		  	}
	  }

}
