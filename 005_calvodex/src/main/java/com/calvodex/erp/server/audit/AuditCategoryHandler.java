/*
 * Serves audit and monitor category metadata to the rest of the server, partly from in-memory
 * caches and partly from fresh queries. getInstance builds one shared instance whose constructor
 * reads AUDCategories, AUDParentCategories, ReportsSubCategory, CategoryInputMap and the server
 * tables into lookup maps, then fills the cmdlet skip-check and alert macro maps before publishing
 * it. Most static methods query on each call, directly or through the cached persistence, and
 * assemble nested maps or JSON of report categories, sub-categories, categories and reports,
 * filtering each level through version checks that delegate to OrgSettingsUtil. Other statics read
 * single columns by id, clone a schema table into a new report table, and register monitors for
 * newly seen objects. Most methods print a caught exception and return a default such as null, 0,
 * "-" or an empty collection.
 */
package com.calvodex.erp.server.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.inputdata.InputClientHandler;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditCategoryHandler{
  /**
   * Read without locking on the fast path of getInstance, so it must stay volatile for other
   * threads to see the fully built object rather than a partly constructed one.
   */
  private static volatile AuditCategoryHandler categoryHandler = null;
  /**
   * Keyed by CATEGORY_ID with Category values; insertion order follows ascending PRIORITY_ID
   * because the constructor reads rows from the sorted query in getAuditCategories, and
   * getCategories hands out this same ordered map.
   */
  private LinkedHashMap categories = null;
  /**
   * PARENT_CATEGORY_ID to PARENT_CATEGORY_NAME, filled once from AUDParentCategories in the
   * constructor and returned live by getParentCategories.
   */
  private HashMap parentCategories = null;
  /**
   * PARENT_CATEGORY_ID to the list of SUB_CATEGORY_IDs of the categories under it; one entry is
   * appended per category row, so two categories sharing a sub-category put that id in the list
   * twice.
   */
  private HashMap parentCatSubCatMap = null;
  /**
   * CATEGORY_TYPE (an Integer, not a Long) to the list of category ids of that type, in the same
   * priority order as categories; getCategories(Integer) and getCategoryIds read it.
   */
  private HashMap categoryTypeMap = null;
  /**
   * SUB_CATEGORY_ID to SUB_CATEGORY_NAME, holding only ids that have a matching ReportsSubCategory
   * row.
   */
  private HashMap subCategoryMap = null;
  /**
   * Holds at most two entries, keyed "Servers" and "Database"; each value is a HashMap from a
   * server id or private store id to the DAG_ID of its server, built by loadObjIdMap.
   */
  private HashMap objMapTable = null;
  /**
   * CATEGORY_ID to the INPUT_COMPONENT_ID list from CategoryInputMap; categories without input
   * rows have no key at all, so getInputList returns null for them rather than an empty list.
   */
  private HashMap catInputDetails = null;
  /**
   * CATEGORY_ID to the SCHEMA_TABLE column of its AUDCategories row, read back by getSchemaTable.
   */
  private HashMap schemaTable = null;
  /**
   * Filled lazily by setMonitorParamMap the first time getMonitorParams finds it null or empty;
   * maps REPORT_CONFIG_ID to a list of parameter detail maps.
   */
  private HashMap catParamMap = null;
  /**
   * Static and keyed by a two-element ArrayList [EVENT_ID, CATEGORY_ID]; List equality compares
   * elements, so a fresh list holding equal Longs finds the entry. Stays null until
   * getEventVarMapping finds at least one row.
   */
  private static HashMap eventVarMapping = null;
  /**
   * CMDLETS to SKIP_CHECK; setAdminAuditCmdletMaps replaces the whole map in one assignment, so
   * readers see either the old or the new map, never a half-filled one.
   */
  private Map<String, String> cmdletNameSkipCheckMap = new HashMap<String, String>();
  /**
   * CATEGORY_ID to a map of MACRO_NAME to MACRO_VALUE, replaced wholesale by setAlertMarcoMap.
   */
  private Map<Long, Map<String, String>> alertMacroMap = new HashMap<Long, Map<String, String>>();
  /**
   * Report ids whose listener is currently marked as running; all access in this class goes
   * through the two synchronized static methods below, which lock on the class.
   */
  public static ArrayList<Long> listenerStatusMap = new ArrayList<Long>();
  /**
   * Double-checked creation under the class lock. The instance field is assigned only after the cmdlet
   * and macro maps are filled, and both setters replace their map in one assignment.
   */
  public static AuditCategoryHandler getInstance(){
    if(categoryHandler == null){
      synchronized(AuditCategoryHandler.class){
        if(categoryHandler==null){
          AuditCategoryHandler handler = new AuditCategoryHandler();
          handler.setAdminAuditCmdletMaps();
          handler.setAlertMarcoMap();
          categoryHandler = handler;
        }
      }
    }
    return categoryHandler;
  }

 //   To update the Listeners status map
   public static synchronized boolean checkCustomListenerStatus(Long reportId){
        // Works as a test-and-set: an id already present returns true and changes nothing,
        // otherwise the id is added and false returned. Every call that returned false must be
        // matched by updateListenerCompletedStatus, or later calls for that report keep returning
        // true.
        if(listenerStatusMap.contains(reportId)){
            return true;
        }
        listenerStatusMap.add(reportId);
        return false;
    }

    public static synchronized void updateListenerCompletedStatus(Long reportId){
        // Because reportId is a Long, Java picks remove(Object) and removes the matching id; a
        // primitive int argument would instead select remove(int) and remove by position. Removing
        // an absent id is a no-op.
        listenerStatusMap.remove(reportId);
    }

  /**
   * Runs once through getInstance and loads every cache in order; an exception anywhere stops the
   * load at that point and is only printed, so later maps stay empty and the instance is still
   * published.
   */
  private AuditCategoryHandler(){
    try{
      categories = new LinkedHashMap();
      categoryTypeMap = new HashMap();
      schemaTable = new HashMap();
      parentCategories = new HashMap();
      parentCatSubCatMap = new HashMap();
      objMapTable = new HashMap();
      subCategoryMap = new HashMap();
      catInputDetails = new HashMap();
      // Also refreshes the static eventVarMapping, which getColumnListMap reads; since
      // construction happens once, the mapping is loaded once per process.
      getEventVarMapping();
      // Both tables are read whole once and filtered in memory inside the loop, instead of issuing
      // two queries per category row.
      DataObject subCatDO = CommonUtil.getPersistence().get("ReportsSubCategory", (Criteria)null);
      DataObject catInputDO=CommonUtil.getPersistence().get("CategoryInputMap",(Criteria)null);
      // Rows arrive sorted by PRIORITY_ID, which fixes the iteration order of categories and of
      // every list in categoryTypeMap.
      DataObject dataObject = getAuditCategories();
      Iterator iterator = dataObject.getRows("AUDCategories");
      while(iterator.hasNext()){
        Row row = (Row)iterator.next();
        Long categoryId = (Long)row.get("CATEGORY_ID");
        Long parentCatId = (Long)row.get("PARENT_CATEGORY_ID");
        Long subCatId = (Long)row.get("SUB_CATEGORY_ID");
        schemaTable.put(categoryId,row.get("SCHEMA_TABLE"));
        categories.put(categoryId,new Category(categoryId,row));
        Integer categoryType = (Integer)row.get("CATEGORY_TYPE");
        // Get-or-create of the per-type list; the put afterwards is needed only for the first id
        // of a type, since later ids add to the list already stored.
        ArrayList categoryList = (ArrayList)categoryTypeMap.get(categoryType);
        if(categoryList == null){
          categoryList = new ArrayList();
        }
        categoryList.add(categoryId);
        categoryTypeMap.put(categoryType,categoryList);
        // Looks up the sub-category name in the preloaded ReportsSubCategory rows; a category
        // whose SUB_CATEGORY_ID has no row simply gets no name entry.
        Criteria c = new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"),subCatId,QueryConstants.EQUAL) ;
        Row subRow=subCatDO.getRow("ReportsSubCategory",c);
        if(subRow!=null){
          subCategoryMap.put(subCatId,(String)subRow.get("SUB_CATEGORY_NAME"));
        }
        // Collects every input component mapped to this category; a category with no mapping rows
        // never enters the loop and so gets no catInputDetails key.
        Criteria crit=new Criteria(Column.getColumn("CategoryInputMap","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
        Iterator itr =catInputDO.getRows("CategoryInputMap",crit);
        while(itr.hasNext()){
          ArrayList inputDetails = (ArrayList)catInputDetails.get(categoryId);
          if(inputDetails == null){
            inputDetails = new ArrayList();
          }
          Row inpRow = (Row)itr.next();
          inputDetails.add((Long)inpRow.get("INPUT_COMPONENT_ID"));
          catInputDetails.put(categoryId,inputDetails);
        }
        // The SUB_CATEGORY_ID is appended even when it is null or already present for this parent,
        // so the list mirrors the category rows one to one.
        ArrayList subCatIdList = (ArrayList)parentCatSubCatMap.get(parentCatId);
        if(subCatIdList == null){
          subCatIdList = new ArrayList();
        }
        subCatIdList.add(subCatId);
        parentCatSubCatMap.put(parentCatId,subCatIdList);
      }
      // Parents come back sorted by PRIORITY, but parentCategories is a plain HashMap, so that
      // order is not kept.
      DataObject parentDataObject = getAuditParentCategories();
      Iterator iterator1 = parentDataObject.getRows("AUDParentCategories");
      while(iterator1.hasNext()){
        Row row = (Row)iterator1.next();
        Long parentCatId = (Long)row.get("PARENT_CATEGORY_ID");
        String parentCatName = (String)row.get("PARENT_CATEGORY_NAME");
        parentCategories.put(parentCatId,parentCatName);
      }
      // Runs last and is public and synchronized so the server and database DAG map can also be
      // rebuilt after startup.
      loadObjIdMap();
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Only servers that are not deleted, are admin-enabled and have a DAG_ID contribute. Example:
   * server 5 with DAG_ID 9 and non-deleted stores 11 and 12 yields Servers {5=9} and Database
   * {11=9, 12=9}. Entries are added or overwritten but never removed, so ids that later drop out
   * of the query stay in the maps.
   */
  public synchronized void loadObjIdMap(){
    try{
      Criteria c = new Criteria(Column.getColumn("Servers", "DELETED"),false,QueryConstants.EQUAL);
      c = c.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"),true,QueryConstants.EQUAL));
      DataObject serverDO = CommonUtil.getPersistence().get("Servers",c);
      Iterator itr = serverDO.getRows("Servers");
      while(itr.hasNext()){
        Row serverRow = (Row)itr.next();
        Long serverId = (Long)serverRow.get("SERVER_ID");
        Long dagId = (Long)serverRow.get("DAG_ID");
        if(dagId != null){
          // The inner map is created on first use and put back each time, which is harmless
          // because the same instance is stored.
          HashMap serverDagMap = objMapTable.get("Servers")==null ? new HashMap():(HashMap)objMapTable.get("Servers");
          serverDagMap.put(serverId,dagId);
          objMapTable.put("Servers",serverDagMap);
          Criteria criteria = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"),serverId,QueryConstants.EQUAL);
          criteria = criteria.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"),false,QueryConstants.EQUAL));
          DataObject dbObj = CommonUtil.getPersistence().get("PrivateStores",criteria);
          Iterator itrerator = dbObj.getRows("PrivateStores");
          while(itrerator.hasNext()){
            Row dbRow = (Row)itrerator.next();
            Long dbId = (Long)dbRow.get("PRIVATE_STORE_ID");
            HashMap dbDagMap = objMapTable.get("Database")==null ? new HashMap():(HashMap)objMapTable.get("Database");
            // The first DAG_ID recorded for a store is kept; a second server listing the same
            // store does not overwrite it.
            if(!dbDagMap.containsKey(dbId)){
              dbDagMap.put(dbId,dagId);
              objMapTable.put("Database",dbDagMap);
            }
          }
        }
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Returns the live map, so callers see later loadObjIdMap changes and must not modify it.
   */
  public HashMap getObjTableMap(){
    return objMapTable;
  }

  /**
   * Maps a SUPPORTED_VERSION tag to an OrgSettingsUtil check with a null org. Two tags,
   * APPLICABLE_ONLY_IF_2010SP1 and 2007_MIXED_AND_ABOVE, share the 2010SP1_AND_ABOVE check; any
   * other tag, NOT_APPLICABLE included, returns true. displayVersion must not be null, since
   * equals is called on it.
   */
  public static boolean checkCanShowCategory(String displayVersion){
    if(displayVersion.equals("2010SP1_AND_ABOVE")){
      return OrgSettingsUtil.checkNewServers(null);
    }
    else if(displayVersion.equals("2010SP3_AND_BELOW")){
      return OrgSettingsUtil.checkOldServers(null);
    }
    else if(displayVersion.equals("2010SP1_TO_2010SP3")){
      return OrgSettingsUtil.checkSupportedVersion(null,displayVersion);
    }
    else if(displayVersion.equals("APPLICABLE_ONLY_IF_2010SP1") || displayVersion.equals("2007_MIXED_AND_ABOVE")){
      return OrgSettingsUtil.checkSupportedVersion(null,"2010SP1_AND_ABOVE");
    }
    return true;
  }


  /**
   * Same dispatch as the single-argument form, but passes the given orgId through to
   * OrgSettingsUtil instead of null.
   */
  public static boolean checkCanShowCategory(Long orgId,String displayVersion){
    if(displayVersion.equals("2010SP1_AND_ABOVE")){
      return OrgSettingsUtil.checkNewServers(orgId);
    }
    else if(displayVersion.equals("2010SP3_AND_BELOW")){
      return OrgSettingsUtil.checkOldServers(orgId);
    }
    else if(displayVersion.equals("2010SP1_TO_2010SP3")){
      return OrgSettingsUtil.checkSupportedVersion(orgId,displayVersion);
    }
    else if(displayVersion.equals("APPLICABLE_ONLY_IF_2010SP1") || displayVersion.equals("2007_MIXED_AND_ABOVE")){
      return OrgSettingsUtil.checkSupportedVersion(orgId,"2010SP1_AND_ABOVE");
    }
    return true;
  }

  /**
   * Branches are identical to checkCanShowCategory(Long,String); report-level callers such as
   * getReports and the display builders use this name.
   */
  public static boolean checkCanShowReport(Long orgId,String displayVersion){
    if(displayVersion.equals("2010SP1_AND_ABOVE")){
      return OrgSettingsUtil.checkNewServers(orgId);
    }
    else if(displayVersion.equals("2010SP3_AND_BELOW")){
      return OrgSettingsUtil.checkOldServers(orgId);
    }
    else if(displayVersion.equals("2010SP1_TO_2010SP3")){
      return OrgSettingsUtil.checkSupportedVersion(orgId,displayVersion);
    }
    else if(displayVersion.equals("APPLICABLE_ONLY_IF_2010SP1") || displayVersion.equals("2007_MIXED_AND_ABOVE")){
      return OrgSettingsUtil.checkSupportedVersion(orgId,"2010SP1_AND_ABOVE");
    }
    return true;
  }

  /**
   * Groups AUDEvtVarMapping rows by [EVENT_ID, CATEGORY_ID] into Hashtables of COLUMN_NAME to
   * HASH_COLUMN. Example: rows (10, 3, USER, H1) and (10, 3, HOST, H2) give key [10, 3] mapped to
   * {USER=H1, HOST=H2}. Hashtable rejects null keys and values, so a null column stops the load at
   * that row.
   */
  private static void getEventVarMapping(){
    try{
      Criteria criteria = new Criteria(Column.getColumn("AUDEvtVarMapping","EVENT_ID"),null,QueryConstants.NOT_EQUAL);
      DataObject dataObject = CommonUtil.getPersistence().get("AUDEvtVarMapping",criteria);
      // With no rows the static map is left as it was, which is null on first load;
      // getColumnListMap relies on at least one row having been loaded.
      if(dataObject.size("AUDEvtVarMapping") > 0){
        eventVarMapping = new HashMap();
        Iterator iterator = dataObject.getRows("AUDEvtVarMapping");
        while(iterator.hasNext()){
          Row row = (Row)iterator.next();
          ArrayList idCatList = new ArrayList();
          idCatList.add((Long)row.get("EVENT_ID"));
          idCatList.add((Long)row.get("CATEGORY_ID"));
          Hashtable columnValueMap = (Hashtable)eventVarMapping.get(idCatList);
          if(columnValueMap == null){
            columnValueMap = new Hashtable();
          }
          columnValueMap.put((String)row.get("COLUMN_NAME"),(String)row.get("HASH_COLUMN"));
          eventVarMapping.put(idCatList,columnValueMap);
        }
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }
    //Gets the available macros for a particular category.
  public static JSONArray getMacrocsForCategory(Long categoryId){
      JSONArray variablesList = new JSONArray();
        try{
            Criteria selectQuery = new Criteria(Column.getColumn("AlertsMacroMap","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("AlertsMacroMap",selectQuery);
            Iterator iterator = dataObject.getRows("AlertsMacroMap");
            while(iterator.hasNext()){
                Row row = (Row)iterator.next();
                variablesList.put(row.get("MACRO_NAME"));
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
      return variablesList;
  }

    //Gets the available values of each variable for the input used in the category
    public static JSONObject getvariableValueMap(Long categoryId){
     JSONObject variableValueMap = new JSONObject();
     JSONArray  sameVariable = null;
        try{
            List joinCIMAndCIC = new ArrayList();
            joinCIMAndCIC.add("CategoryInputMap");
            joinCIMAndCIC.add("ClientInputComponents");
            Criteria servertype = new Criteria(Column.getColumn("CategoryInputMap","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
            DataObject categoryTypeDAO = CommonUtil.getPersistence().get(joinCIMAndCIC, servertype);
            // Reads the NAME of the first input component mapped to the category; if there is none
            // the call fails and the catch returns the object built so far, which is empty at this
            // point.
            String categoryType = (String)categoryTypeDAO.getFirstRow("ClientInputComponents").get("NAME");
            Criteria selectQuery = new Criteria(Column.getColumn("VariableValueMap","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("VariableValueMap",selectQuery);
            Iterator iterator = dataObject.getRows("VariableValueMap");
            while(iterator.hasNext()){
              Row row = (Row)iterator.next();
              sameVariable =null;
              // org.json's get throws when a key is missing, so has() is checked first to reuse an
              // existing array for a variable seen in an earlier row.
              if( variableValueMap.has((String)row.get("VARIABLE"))){
                sameVariable  = (JSONArray)variableValueMap.get((String)row.get("VARIABLE"));
              }
              if(sameVariable == null){
              sameVariable  = new JSONArray();
              }
              if(((String)row.get("VARIABLE")).equalsIgnoreCase("Server")){
                List<Long> serverIds = OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE");
                // An IN criteria over the ids of servers that pass the 2010SP1_AND_ABOVE
                // selection.
                Criteria crt = new Criteria(Column.getColumn("Servers","SERVER_ID"),serverIds.toArray(new Long[serverIds.size()]),QueryConstants.IN);
                DataObject serverDObj = CommonUtil.getPersistence().get("Servers",crt);
                Iterator iterator1 = serverDObj.getRows("Servers");
                while(iterator1.hasNext()){
                  Row row1 = (Row)iterator1.next();
                  // The if body is empty, so a server is skipped when the component is
                  // TargerMailboxServer and the Mailbox role is absent, or
                  // TargetClientAccessServer and the CAS role is absent; every other server
                  // reaches the else and is added.
                  if((categoryType.equalsIgnoreCase("TargerMailboxServer")&& !ExchangeServerUtil.isServerRoleInstalled((Long)row1.get("SERVER_ID"),ExchangeServerUtil.ServerRoles.Mailbox))||(categoryType.equalsIgnoreCase("TargetClientAccessServer") && !ExchangeServerUtil.isServerRoleInstalled((Long)row1.get("SERVER_ID"),ExchangeServerUtil.ServerRoles.CAS)  ));
                  else{
                    sameVariable.put((String)row1.get("SERVER_NAME"));
                  }
                }
              }else if(((String)row.get("VARIABLE")).equalsIgnoreCase("Database") || ((String)row.get("VARIABLE")).equalsIgnoreCase("Database Name")){
                List<Long> serverIds = OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE");
                Criteria crt = new Criteria(Column.getColumn("PrivateStores","SERVER_ID"),serverIds.toArray(new Long[serverIds.size()]),QueryConstants.IN);
                DataObject databaseObj = CommonUtil.getPersistence().get("PrivateStores",crt);
                Iterator iterator1 = databaseObj.getRows("PrivateStores");
                while(iterator1.hasNext()){
                  Row row1 = (Row)iterator1.next();
                  sameVariable.put((String)row1.get("PRIVATE_STORE_NAME"));
                }
              }
              else{
                  sameVariable.put((String)row.get("VALUE"));
              }
              // Stores the array under its variable again; each later row with the same VARIABLE
              // appends to this same array.
              variableValueMap.put((String)row.get("VARIABLE"),sameVariable);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return variableValueMap;
    }

    /**
     * Id 0 short-circuits to EVENTLOG without touching the cache; any other id must exist in
     * categories, or get returns null and the call throws NullPointerException.
     */
    public String getCollectionMethod(Long categoryId){
        if(categoryId.intValue() == 0){
            return "EVENTLOG";
        }else{
            return ((Category)categories.get(categoryId)).getCollectionMethod();
        }
    }

    /**
     * Returns the cached list itself, or null for a category with no input components.
     */
    public ArrayList getInputList(Long categoryId){
      return (ArrayList)catInputDetails.get(categoryId);
    }

      /**
       * Reads from the cached Category; an unknown id throws NullPointerException.
       */
      public String getSupportedVerison(Long categoryId){
      return ((Category)categories.get(categoryId)).getSupportedVerison();
    }

       public String getGatheringType(Long categoryId){
      return ((Category)categories.get(categoryId)).getGatheringType();
    }

  /**
   * eventId is turned into a Long through its string form so the lookup key [Long, Long] equals
   * the stored key; an Integer 10 in the list would not equal the stored Long 10. Returns null
   * when no mapping exists for the pair.
   */
  public Hashtable getColumnListMap(Integer eventId,Long categoryId){
      ArrayList idCatList = new ArrayList();
      idCatList.add(Long.parseLong(eventId.toString()));
      idCatList.add(categoryId);
      return (Hashtable)eventVarMapping.get(idCatList);
  }

  /**
   * Returns every AUDCategories row sorted by ascending PRIORITY_ID, or null if the query fails,
   * in which case the constructor's getRows call throws and its catch ends the load.
   */
  private DataObject getAuditCategories(){
    DataObject categoryDataObject = null;
    try{
      Table table = Table.getTable("AUDCategories");
      SelectQuery query = new SelectQueryImpl(table);
      query.addSelectColumn(Column.getColumn("AUDCategories","*"));
      SortColumn sortColumn = new SortColumn(Column.getColumn("AUDCategories","PRIORITY_ID"),true);
      query.addSortColumn(sortColumn);
      categoryDataObject = CommonUtil.getPersistence().get(query);
    }catch(Exception e){
      e.printStackTrace();
    }
    return categoryDataObject;
  }

  /**
   * Same shape as getAuditCategories but sorts by PRIORITY; returns null on failure.
   */
  private DataObject getAuditParentCategories(){
    DataObject parentCatDataObject = null;
    try{
      Table table = Table.getTable("AUDParentCategories");
      SelectQuery query = new SelectQueryImpl(table);
      query.addSelectColumn(Column.getColumn("AUDParentCategories","*"));
      SortColumn sortColumn = new SortColumn(Column.getColumn("AUDParentCategories","PRIORITY"),true);
      query.addSortColumn(sortColumn);
      parentCatDataObject = CommonUtil.getPersistence().get(query);
    }catch(Exception e){
      e.printStackTrace();
    }
    return parentCatDataObject;
  }

  /**
   * Joins AUDCategories and AUDAction, keeps non-dummy actions of the category, and sorts them by
   * ACTION_ID in memory. Name and description are stored as localized text, so a missing bundle
   * key throws, ending the loop with the actions gathered so far.
   */
  public ArrayList getActionsForCategory(Long categoryId){
    ArrayList actionsList = new ArrayList();
    try{
      ResourceBundle rb  = ResourceBundleMgr.getInstance().getBundle();
      Criteria categoryCriteria = new Criteria(Column.getColumn("AUDAction","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
      categoryCriteria = categoryCriteria.and(new Criteria(Column.getColumn("AUDAction","IS_DUMMY"),false,QueryConstants.EQUAL));
      ArrayList tablesList = new ArrayList();
      tablesList.add("AUDCategories");
      tablesList.add("AUDAction");
      DataObject actionDataObject = CommonUtil.getPersistence().get(tablesList,categoryCriteria);
      SortColumn sort = new SortColumn(Column.getColumn("AUDAction", "ACTION_ID"), true);
      actionDataObject.sortRows("AUDAction",new SortColumn[]{sort});
      Iterator actionIterator = actionDataObject.getRows("AUDAction");
      while(actionIterator.hasNext()){
        Row actionRow = (Row)actionIterator.next();
        Hashtable actionTable = new Hashtable();
        Long actionId = (Long)actionRow.get("ACTION_ID");
        actionTable.put("ACTION_ID",actionId);
        actionTable.put("ACTION_NAME",rb.getString((String)actionRow.get("ACTION_NAME")));
        actionTable.put("ACTION_DESCRIPTION",rb.getString((String)actionRow.get("ACTION_DESCRIPTION")));
        actionsList.add(actionTable);
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return actionsList;
  }

  /**
   * Inner-joins category variables with rule variables on VARIABLE_ID and reads each
   * AUDRuleVariables row into a Hashtable, with name and display name resolved through the
   * resource bundle. Because Hashtable rejects nulls, a null column or missing bundle key stops
   * the loop and the partial list is returned.
   */
  public static ArrayList getVariablesForCategory(Long categoryId){
    ArrayList variablesList = new ArrayList();
    try{
      ResourceBundle rb  = ResourceBundleMgr.getInstance().getBundle();
      SelectQuery selectQuery  = new SelectQueryImpl(Table.getTable("AUDCategoryVariables"));
      Join join = new Join("AUDCategoryVariables","AUDRuleVariables",new String[]{"VARIABLE_ID"},new String[]{"VARIABLE_ID"},Join.INNER_JOIN);
      selectQuery.addJoin(join);
      selectQuery.addSelectColumn(Column.getColumn("AUDCategoryVariables","*"));
      selectQuery.addSelectColumn(Column.getColumn("AUDRuleVariables","*"));
      selectQuery.addSortColumn(new SortColumn(Column.getColumn("AUDCategoryVariables","PRIORITY_ID"),true));
      Criteria criteria  = new Criteria(Column.getColumn("AUDCategoryVariables","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
      selectQuery.setCriteria(criteria);
      DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
      Iterator iterator = dataObject.getRows("AUDRuleVariables");
      while(iterator.hasNext()){
        Row row  = (Row)iterator.next();
        Hashtable hashtable = new Hashtable();
        hashtable.put("VARIABLE_ID",row.get("VARIABLE_ID"));
        hashtable.put("VARIABLE_DATATYPE",row.get("VARIABLE_DATATYPE"));
        hashtable.put("VARIABLE_NAME",rb.getString((String)row.get("VARIABLE_NAME")));
        hashtable.put("VARIABLE_DISPLAY_NAME",rb.getString((String)row.get("VARIABLE_DISPLAY_NAME")));
        hashtable.put("INPUT_TYPE",row.get("INPUT_TYPE"));
        variablesList.add(hashtable);
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return variablesList;
  }

  /**
   * Returns SCHEMA_ID_GUIDs of the category in ascending PRIORITY_ID order, an empty array when
   * there are none, and null when the query fails.
   */
  public static String[] getSchemaClasses(Object categoryId){
    String[] categorySchemaClasses = null;
    try{
      String tableName = "AUDCategorySchemaClasses";
      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
      Criteria criteria = new Criteria(Column.getColumn(tableName,"CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
      selectQuery.setCriteria(criteria);
      selectQuery.addSelectColumn(Column.getColumn(tableName,"*"));
      selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName,"PRIORITY_ID"),true));
      DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
      ArrayList<String> categorySchemaClassList = new ArrayList<String>();
      Iterator iterator  = dataObject.getRows(tableName);
      while(iterator.hasNext()){
        Row objRow = (Row)iterator.next();
        String schemaIdGuid = (String)objRow.get("SCHEMA_ID_GUID");
        categorySchemaClassList.add(schemaIdGuid);
      }
      categorySchemaClasses = new String[categorySchemaClassList.size()];
      categorySchemaClasses = categorySchemaClassList.toArray(categorySchemaClasses);
    }catch(Exception e){
      e.printStackTrace();
    }
    return categorySchemaClasses;
  }

  /**
   * Takes Object, so the argument must be a Long to match the keys; an Integer with the same value
   * finds nothing and returns null.
   */
  public Category getCategoryObject(Object categoryId){
      return (Category)categories.get(categoryId);
  }

  /**
   * Returns the live cache in priority order; callers must not change it.
   */
  public LinkedHashMap getCategories(){
    return categories;
  }

  public HashMap getSubCategories(){
    return subCategoryMap;
  }

  public String getSchemaTable(Long categoryId){
    return (String)schemaTable.get(categoryId);
  }

  /**
   * Copies the ids of one type into a new ordered map of id to Category. A type with no categories
   * makes categoryList null and the for loop throws NullPointerException, which is not caught
   * here.
   */
  public LinkedHashMap getCategories(Integer categoryType){
    LinkedHashMap categoryMap = new LinkedHashMap();
    ArrayList categoryList = (ArrayList)categoryTypeMap.get(categoryType);
    for(Object object:categoryList){
      categoryMap.put(object,getCategoryObject(object));
    }
    return categoryMap;
  }

  public HashMap getParentCategories(){
    return parentCategories;
  }

   /**
    * Returns the SUB_CATEGORY_ID of the given category's row, or 0 when no row matches or the
    * query fails.
    */
   public static Long getSubCategoryId(Long categoryId){
    Long parentCatId = 0L;
    try{
      Criteria crit = new Criteria(Column.getColumn("AUDCategories","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
      DataObject dao = CommonUtil.getPersistence().get("AUDCategories",crit);
      if(dao != null && !dao.isEmpty()){
        Row row = dao.getRow("AUDCategories");
        parentCatId = (Long)row.get("SUB_CATEGORY_ID");
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return parentCatId;
  }

  /**
   * Live list from the cache, or null for an unknown parent.
   */
  public ArrayList getSubCategoryIds(Long parentCatId){
    return (ArrayList)parentCatSubCatMap.get(parentCatId);
  }

  /**
   * Reads all DashboardReports through the cached persistence, ordered by PRIORITY, and returns
   * one map per row with REPORT_ID, REPORT_NAME, LAYOUT_NAME and IS_SUB_REPORT.
   */
  public static ArrayList getMonitorDashboard(){
    ArrayList retVal = new ArrayList();
    try{
      SelectQuery sq = new SelectQueryImpl(Table.getTable("DashboardReports"));
      sq.addSelectColumn(Column.getColumn(null,"*"));
      sq.addSortColumn(new SortColumn(Column.getColumn("DashboardReports","PRIORITY"),true));
      DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
      Iterator<Row> iterator = dataObject.getRows("DashboardReports",(Criteria)null);
      while(iterator.hasNext()){
        Row row = iterator.next();
        Long reportId = (Long)row.get("REPORT_ID");
        Map<String,Object> reportsMap = new HashMap<String,Object>();
        reportsMap.put("REPORT_ID", reportId);
        reportsMap.put("REPORT_NAME", (String)row.get("REPORT_NAME"));reportsMap.put("LAYOUT_NAME",(String)row.get("LAYOUT_NAME"));
        reportsMap.put("IS_SUB_REPORT",(Boolean)row.get("IS_SUB_REPORT"));
        retVal.add(reportsMap);

      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return retVal;
  }

  /**
   * Queries CategoryInputMap on each call and asks the InputClientHandler singleton for the
   * details of every mapped component, keeping row order.
   */
  public static ArrayList getInputObjectClasses(Object categoryId){
    ArrayList categoryInputList = new ArrayList();
    try{
      Criteria criteria = new Criteria(Column.getColumn("CategoryInputMap","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getPersistence().get("CategoryInputMap",criteria);
      InputClientHandler inputHandler = InputClientHandler.getInstance();
      Iterator iterator = dataObject.getRows("CategoryInputMap");
      while(iterator.hasNext()){
        Row inputObjRow  = (Row)iterator.next();
        Long inputClientId  = (Long)inputObjRow.get("INPUT_COMPONENT_ID");
        categoryInputList.add(inputHandler.getClientComponentsDetails(inputClientId));
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return categoryInputList;
  }

  /**
   * Falls back to report id 1 when no dashboard row has the organisation layout name or the lookup
   * fails.
   */
  public static Long getOrgDashboardId(){
    Long retVal = new Long(1);
    try{
      Criteria crit = new Criteria(Column.getColumn("DashboardReports","LAYOUT_NAME"),"admp.home.layout.name.organisation_layout",QueryConstants.EQUAL);
      DataObject dataObject = CommonUtil.getCachedPersistence().get("DashboardReports",crit);
      Row orgRow = dataObject.getFirstRow("DashboardReports");
      if(orgRow != null){
        retVal = (Long)orgRow.get("REPORT_ID");
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return retVal;
  }

  /**
   * Inner-joins ReportCategories to Reports on REPORT_CATEGORY_ID for one report and copies six
   * columns of the first matching category; the map is empty when the report is unknown.
   */
  public static Map<String,Object> getReportCategoryDetails(Long reportID){
    Map<String,Object> retVal = new HashMap<String,Object>();
    try{
      SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportCategories"));
      sq.addSelectColumn(Column.getColumn(null, "*"));
      Criteria c = new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"),Column.getColumn("Reports", "REPORT_CATEGORY_ID"),QueryConstants.EQUAL);
      Join join1 = new Join("ReportCategories", "Reports", c, Join.INNER_JOIN);
      Criteria c1 = new Criteria(Column.getColumn("Reports", "REPORT_ID"),reportID,QueryConstants.EQUAL);
      sq.addJoin(join1);
      sq.setCriteria(c1);
      DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
      if(!dataObject.isEmpty()){
        Row row = dataObject.getFirstRow("ReportCategories");
        retVal.put("REPORT_CATEGORY_ID", (Long)row.get("REPORT_CATEGORY_ID"));
        retVal.put("NAME", row.get("NAME"));
        retVal.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
        retVal.put("DESCRIPTION", row.get("DESCRIPTION"));
        retVal.put("ICON_NAME", row.get("ICON_NAME"));
        retVal.put("MENU_STYLE", row.get("MENU_STYLE"));
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return retVal;
  }

  /**
   * Finds the report's REPORT_CATEGORY_ID, then the parent categories of that report category with
   * the given CAT_TYPE. Parents marked NOT_APPLICABLE or passing checkCanShowCategory get a map
   * with name, priority, id and the result of getCategoriesAndItsReports. An unknown report makes
   * reportRow null and the catch returns an empty map.
   */
  public static Map<Long,Map<String,Object>> getParentCategoriesAndItsReports(Long categoryType,Long reportId){
    Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
    try{
      Criteria reportCri = new Criteria(Column.getColumn("Reports", "REPORT_ID"),reportId,QueryConstants.EQUAL);
      DataObject reportDao = CommonUtil.getPersistence().get("Reports", reportCri);
      Row reportRow = reportDao.getFirstRow("Reports");

      Criteria cri = new Criteria(Column.getColumn("AUDParentCategories","REPORT_CATEGORY_ID"),(Long)reportRow.get("REPORT_CATEGORY_ID"),QueryConstants.EQUAL);
      Criteria criteria = new Criteria(Column.getColumn("AUDParentCategories","CAT_TYPE"),categoryType,QueryConstants.EQUAL);
      cri = cri.and(criteria);
      DataObject dao = CommonUtil.getPersistence().get("AUDParentCategories",cri);

      Iterator<Row> iterator = dao.getRows("AUDParentCategories");
      while(iterator.hasNext()){
        Row row = iterator.next();
        Long parentCatId = (Long)row.get("PARENT_CATEGORY_ID");
        String displayVersion = (String)row.get("SUPPORTED_VERSION");
        if(displayVersion.equals("NOT_APPLICABLE")||checkCanShowCategory(displayVersion)){
          Map<String,Object> tempParentMap = new LinkedHashMap<String,Object>();
          // Each call issues its own AUDCategories query and, through getReports, one query per
          // report.
          Map categoriesMap = getCategoriesAndItsReports(parentCatId,categoryType);
          tempParentMap.put("PARENT_CATEGORY_NAME", row.get("PARENT_CATEGORY_NAME"));
          tempParentMap.put("PRIORITY", row.get("PRIORITY"));
          tempParentMap.put("PARENT_CATEGORY_ID", row.get("PARENT_CATEGORY_ID"));
          tempParentMap.put("CATEGORIES", categoriesMap);
          retVal.put(parentCatId,tempParentMap);
        }
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return retVal;
  }

  /**
   * Yields at most one entry, built from the first AUDCategories row under the parent; that
   * category's reports come from getReports with the Audit link type and no org or category
   * filter. A parent with no categories leaves row null and the catch returns an empty map.
   */
  public static Map<Long,Map<String,Object>> getCategoriesAndItsReports(Long parentCatId,Long categoryType){
    Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
    try{
      Criteria c = new Criteria(Column.getColumn("AUDCategories", "PARENT_CATEGORY_ID"),parentCatId,QueryConstants.EQUAL);
      DataObject dao = CommonUtil.getPersistence().get("AUDCategories",c);
      Row row = dao.getFirstRow("AUDCategories");
      String displayVersion = (String)row.get("SUPPORTED_VERSION");
      Long categoryId = (Long)row.get("CATEGORY_ID");
      if(displayVersion.equals("NOT_APPLICABLE")||checkCanShowCategory(displayVersion)){
        Map<String,Object> categoriesMap = new HashMap<String,Object>();
        categoriesMap.put("CATEGORY_ID", categoryId);
        categoriesMap.put("CATEGORY_NAME", row.get("CATEGORY_NAME"));
        categoriesMap.put("REPORTS",getReports("Audit",(Long)row.get("SUB_CATEGORY_ID"),displayVersion,null,null));
        retVal.put(categoryId,categoriesMap);
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return retVal;
  }

  /**
   * Looks up the report's REPORT_CATEGORY_ID, loads sub-categories joined to their reports sorted
   * by sub-category then report PRIORITY, and hands both to getSubCategoriesAndItsReports with the
   * Audit type and a null org. An unknown report returns an empty map.
   */
  public static Map<Long,Map<String,Object>> getRelatedReports(Long reportID){
    Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
    try{
      Criteria c2 = new Criteria(Column.getColumn("Reports","REPORT_ID"),reportID,QueryConstants.EQUAL);
      DataObject reportDO = CommonUtil.getCachedPersistence().get("Reports",c2);
      Row reportRow = null;
      Iterator<Row> iterator=reportDO.getRows("Reports");
      if(iterator.hasNext()){
        reportRow = iterator.next();
      }

      SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportsSubCategory"));
      sq.addSelectColumn(Column.getColumn(null, "*"));
      Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"),Column.getColumn("Reports", "SUB_CATEGORY_ID"),QueryConstants.EQUAL);
      Join join1 = new Join("ReportsSubCategory", "Reports", c1, Join.INNER_JOIN);
      sq.addJoin(join1);
      sq.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory", "PRIORITY"),true));
      sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "PRIORITY"),true));
      DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
      if(reportRow != null){
        retVal = getSubCategoriesAndItsReports("Audit",(Long)reportRow.get("REPORT_CATEGORY_ID"),dataObject,null);
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return retVal;
  }

  /**
   * Loads all AUDCategories and filters by CATEGORY_TYPE in memory; each visible category maps to
   * its id, name and reports. Only NOT_APPLICABLE categories or those passing the null-org version
   * check are kept, in the row order of the DataObject.
   */
  public static Map<Long,Map<String,Object>> getCategoriesAndItsReports(Integer categoryType){
    Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
    try{
      CommonUtil.getPersistence().get("AUDParentCategories",(Criteria)null);
      DataObject dataObject = CommonUtil.getPersistence().get("AUDCategories",(Criteria)null);
      Criteria c = new Criteria(Column.getColumn("AUDCategories","CATEGORY_TYPE"),categoryType,QueryConstants.EQUAL);
      Iterator<Row> iterator = dataObject.getRows("AUDCategories",c);
      while(iterator.hasNext()){
        Row row  = iterator.next();
        String displayVersion = (String)row.get("SUPPORTED_VERSION");
        Long categoryId = (Long)row.get("CATEGORY_ID");
        if(displayVersion.equals("NOT_APPLICABLE")||checkCanShowCategory(displayVersion)){
          Map<String,Object> categoriesMap = new HashMap<String,Object>();
          categoriesMap.put("CATEGORY_ID", categoryId);
          categoriesMap.put("CATEGORY_NAME", row.get("CATEGORY_NAME"));
          categoriesMap.put("REPORTS",getReports("Audit",(Long)row.get("SUB_CATEGORY_ID"),displayVersion,null,null));
          retVal.put(categoryId,categoriesMap);
        }
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return retVal;
  }

  /**
   * For one CAT_TYPE, returns each visible parent with its visible child categories under
   * SUB_CATEGORY. The child categories are fetched once up front and filtered per parent in memory
   * through getCategoriesToDisplay.
   */
  public static Map<Long,Map<String,Object>> getParentCategoriesToDisplay(Long categoryType,Long orgId){
    Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
    try{
      DataObject dao = CommonUtil.getPersistence().get("AUDParentCategories",(Criteria)null);
      Criteria cc=new Criteria(Column.getColumn("AUDParentCategories","CAT_TYPE"),categoryType,QueryConstants.EQUAL);
      Criteria c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"),categoryType,QueryConstants.EQUAL);
      DataObject subCatDao=CommonUtil.getPersistence().get("AUDCategories", c);
      Iterator<Row> iterator = dao.getRows("AUDParentCategories",cc);
      while(iterator.hasNext()){
        Row row  = iterator.next();
        String catName = (String)row.get("PARENT_CATEGORY_NAME");
        Long parentCatId = (Long)row.get("PARENT_CATEGORY_ID");
        String displayVersion = (String)row.get("SUPPORTED_VERSION");
        // Unlike the category builders above, visibility here uses the org-specific check, so the
        // same tag can give different results per org.
        if(displayVersion.equals("NOT_APPLICABLE")||checkCanShowReport(orgId,displayVersion)){
          Object subCategories = getCategoriesToDisplay(subCatDao,(Long)parentCatId,orgId);
          Map<String,Object> tempMap  = new LinkedHashMap<String,Object>();
          tempMap.put("CATEGORY_NAME", catName);
          tempMap.put("CATEGORY_ID", (Long)parentCatId);
          tempMap.put("SUB_CATEGORY", subCategories);
          retVal.put(parentCatId,tempMap);
        }
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return retVal;
  }

  /**
   * JSON variant of getParentCategoriesToDisplay: each parent becomes {group: localized parent
   * name, option: [{value: category id, name: localized category name}]}. A parent that fails the
   * version check still appears, with an empty option array. A missing bundle key throws and
   * returns the array built so far.
   */
  public static JSONArray getParentCategoriesToDisplayEmber(Long categoryType,Long orgId){
    JSONArray retVal = new JSONArray() ;
    try{
      DataObject dao = CommonUtil.getPersistence().get("AUDParentCategories",(Criteria)null);
      Criteria cc=new Criteria(Column.getColumn("AUDParentCategories","CAT_TYPE"),categoryType,QueryConstants.EQUAL);
      Criteria c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"),categoryType,QueryConstants.EQUAL);
      DataObject subCatDao=CommonUtil.getPersistence().get("AUDCategories", c);
      ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
      Iterator<Row> iterator = dao.getRows("AUDParentCategories",cc);
      while(iterator.hasNext()){
          JSONObject reportList=new JSONObject();
        Row row  = iterator.next();
        String catName = (String)row.get("PARENT_CATEGORY_NAME");
        reportList.put("group",rb.getString(catName));
        Long parentCatId = (Long)row.get("PARENT_CATEGORY_ID");
        String displayVersion = (String)row.get("SUPPORTED_VERSION");
          JSONArray cat = new JSONArray();
        if(displayVersion.equals("NOT_APPLICABLE")||checkCanShowReport(orgId,displayVersion)){
          // Reuses c for the per-parent filter; subCatDao was already fetched with the type
          // criteria, so only the parent id is needed here.
          c = new Criteria(Column.getColumn("AUDCategories", "PARENT_CATEGORY_ID"),parentCatId,QueryConstants.EQUAL);
           Iterator<Row> iter=subCatDao.getRows("AUDCategories", c);
           while(iter.hasNext()){
               Row r=iter.next();
                String displayVer = (String)r.get("SUPPORTED_VERSION");
                Long categoryId = (Long)r.get("CATEGORY_ID");
                if(displayVer.equals("NOT_APPLICABLE") || checkCanShowReport(orgId,displayVer)){
              JSONObject catObj = new JSONObject();
              catObj.put("value", categoryId);
              catObj.put("name", rb.getString((String)r.get("CATEGORY_NAME")));
              cat.put(catObj);
            }
           }
        }
          reportList.put("option",cat);
          retVal.put(reportList);
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return retVal;
  }

  /**
   * Filters a caller-supplied DataObject in memory by parent id, keeping NOT_APPLICABLE categories
   * and those passing the org-specific check; names are raw CATEGORY_NAME values, not localized.
   */
  public static Map<Long,Map<String,Object>> getCategoriesToDisplay(DataObject dataObject,Long parentCatId,Long orgId){
    Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
    try{
      Criteria c = new Criteria(Column.getColumn("AUDCategories", "PARENT_CATEGORY_ID"),parentCatId,QueryConstants.EQUAL);
      Iterator<Row> iterator = dataObject.getRows("AUDCategories",c);
      while(iterator.hasNext()){
        Row row  = iterator.next();
        String displayVersion = (String)row.get("SUPPORTED_VERSION");
        Long categoryId = (Long)row.get("CATEGORY_ID");
        if(displayVersion.equals("NOT_APPLICABLE")||checkCanShowReport(orgId,displayVersion)){
          Map<String,Object> categoriesMap = new HashMap<String,Object>();
          categoriesMap.put("CATEGORY_ID", categoryId);
          categoriesMap.put("CATEGORY_NAME", row.get("CATEGORY_NAME"));
          retVal.put(categoryId,categoriesMap);
        }
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return retVal;
  }

  /**
   * Loads all AUDCategories on each call and keeps visible ones of the given type, with id and raw
   * name only.
   */
  public static Map<Long,Map<String,Object>> getCategoriesToDisplay(Long categoryType,Long orgId){
    Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
    try{
      DataObject dataObject = CommonUtil.getPersistence().get("AUDCategories",(Criteria)null);
      Criteria c = new Criteria(Column.getColumn("AUDCategories","CATEGORY_TYPE"),categoryType,QueryConstants.EQUAL);
      Iterator<Row> iterator = dataObject.getRows("AUDCategories",c);
      while(iterator.hasNext()){
        Row row  = iterator.next();
        String displayVersion = (String)row.get("SUPPORTED_VERSION");
        Long categoryId = (Long)row.get("CATEGORY_ID");
        if(displayVersion.equals("NOT_APPLICABLE")||checkCanShowReport(orgId,displayVersion)){
          Map<String,Object> categoriesMap = new HashMap<String,Object>();
          categoriesMap.put("CATEGORY_ID", categoryId);
          categoriesMap.put("CATEGORY_NAME",row.get("CATEGORY_NAME"));
          retVal.put(categoryId,categoriesMap);
        }
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return retVal;
  }

  /**
   * Joins Reports to AUDReportConfig on REPORT_ID, keeps non-deleted configs, optionally narrowed
   * by category and org, and orders by PRIORITY. Rows are then filtered in memory by
   * SUB_CATEGORY_ID. Each report's org is looked up separately for the version check, and a tag of
   * BOTH skips that check.
   */
  private static Map<Long,Map<String,Object>> getReports(String categoryType,Long subCategoryId,String displayVersion,Long organizationId,Long categoryId){
    // Obtained outside the try, so a failure getting the bundle propagates to the caller instead
    // of yielding an empty map.
    ResourceBundle rb  = ResourceBundleMgr.getInstance().getBundle();
    Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
    try{
      SelectQuery sq = new SelectQueryImpl(Table.getTable("Reports"));
      sq.addSelectColumn(Column.getColumn(null, "*"));
      sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "PRIORITY"),true));
      Join join = new Join("Reports","AUDReportConfig",new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},Join.INNER_JOIN);
      sq.addJoin(join);
      Criteria crit1 = new Criteria(Column.getColumn("AUDReportConfig", "DELETED"),false,QueryConstants.EQUAL);
      if(categoryId != null){
          crit1 = crit1.and(new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"),categoryId,QueryConstants.EQUAL));
      }
      if(organizationId != null){
        crit1 = crit1.and(new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"),organizationId,QueryConstants.EQUAL));
      }
      sq.setCriteria(crit1);
      DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
      Criteria c = new Criteria(Column.getColumn("Reports", "SUB_CATEGORY_ID"),subCategoryId,QueryConstants.EQUAL);
      Iterator<Row> iterator = dataObject.getRows("Reports",c);
      while(iterator.hasNext()){
        Row row  = iterator.next();
        Long reportId = (Long)row.get("REPORT_ID");
        // One AUDReportConfig query per report; the org found here, not the organizationId
        // argument, drives the version check.
        Long orgId = getReportOrgId(reportId);
        // A NOT_APPLICABLE tag is not matched here, but checkCanShowReport returns true for it
        // because it falls through every branch.
        if(displayVersion.equals("BOTH")||checkCanShowReport(orgId,displayVersion)){
          Map<String,Object> reportsMap = new HashMap<String,Object>();
          reportsMap.put("REPORT_ID", reportId);
          // Localized through ScheduledDetails.getString with the TITLE value as the key.
          reportsMap.put("TITLE", ScheduledDetails.getString(rb,(String)row.get("TITLE")));
          reportsMap.put("PRIORITY",row.get("PRIORITY"));
          reportsMap.put("DESCRIPTION", row.get("DESCRIPTION"));
          reportsMap.put("REPORTLINK", getReporLink(categoryType,reportId,row.get("DEFAULT_FILTER")));
          retVal.put(reportId,reportsMap);
        }
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return retVal;
  }

  /**
   * Returns the ORG_ID of the report's non-deleted config row; 0 is returned when the lookup
   * fails, which includes having no such row.
   */
  public static Long getReportOrgId(Long reportId){
    try{
      Criteria reportCrit = new Criteria(Column.getColumn("AUDReportConfig","DELETED"),false,QueryConstants.EQUAL);
      reportCrit = reportCrit.and(new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"), reportId, QueryConstants.EQUAL));
      DataObject reportDO = CommonUtil.getPersistence().get("AUDReportConfig", reportCrit);
      Row reportRow = reportDO.getRow("AUDReportConfig");
      return (Long)reportRow.get("ORG_ID");
    }catch(Exception e){
      e.printStackTrace();
    }
    return 0L;
  }

  /**
   * Builds a new table definition named reportTable that copies each column's name, description,
   * type, max length and nullability from schemaTable. The primary key keeps the same columns
   * under the name reportTable_pkey, and foreign keys point at the same master tables. The table
   * is created, then its key is moved onto a UNIQUE_ID auto-increment column by raw ALTER
   * statements. Metadata and creation errors propagate, while ALTER failures are only printed.
   */
  public static String createReportTable(String schemaTable,String reportTable) throws Exception{
    TableDefinition schemaTableDef = MetaDataUtil.getTableDefinitionByName(schemaTable);
    PrimaryKeyDefinition primaryKeyDef = schemaTableDef.getPrimaryKey();
    List<String> primaryColumns = primaryKeyDef.getColumnList();
    Collection fkCollections = schemaTableDef.FKDefs();
    List<IndexDefinition> indexDefList = schemaTableDef.getIndexes();
    PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
    pkDef.setName(reportTable+"_pkey");
    TableDefinition newTableDef = new TableDefinition();
    newTableDef.setTableName(reportTable);
    List columnList = schemaTableDef.getColumnList();
    for(int i=0;i<columnList.size();i++){
      ColumnDefinition colDef = (ColumnDefinition)columnList.get(i);
      ColumnDefinition tempColDef = new ColumnDefinition();
      tempColDef.setColumnName(colDef.getColumnName());
      tempColDef.setDescription(colDef.getDescription());
      tempColDef.setDataType(colDef.getDataType());
      tempColDef.setMaxLength(colDef.getMaxLength());
      tempColDef.setNullable(colDef.isNullable());
      newTableDef.addColumnDefinition(tempColDef);
      String columnName = colDef.getColumnName();
      if(primaryColumns.contains(columnName)){
        pkDef.addColumnName(columnName);
      }
    }
    pkDef.setTableName(reportTable);
    newTableDef.setPrimaryKey(pkDef);
    for(Object fkCollection : fkCollections){
      ForeignKeyDefinition fkDef = (ForeignKeyDefinition)fkCollection;
      // Millisecond time plus a random integer gives each copied foreign key its own name, since
      // two keys copied in one loop could share a millisecond.
      String fkName = reportTable+"_FK"+System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger();
      ForeignKeyDefinition tempfkDef = new ForeignKeyDefinition();
      tempfkDef.setName(fkName);
      tempfkDef.setMasterTableName(fkDef.getMasterTableName());
      tempfkDef.setSlaveTableName(reportTable);
      // Copied keys are made one-directional toward the master table, whatever the source key's
      // setting.
      tempfkDef.setBidirectional(false);
      tempfkDef.setForeignKeyColumns(fkDef.getForeignKeyColumns());
      newTableDef.addForeignKey(tempfkDef);
    }
    // Every column of every source index becomes its own single-column index named by index
    // position then column position. Example: source index 0 on columns A and B gives
    // reportTable_idx01 on A and reportTable_idx02 on B.
    if(indexDefList != null){
      for(int i=0;i<indexDefList.size();i++){
        IndexDefinition indexDef = indexDefList.get(i);
        List<String> indexColList = indexDef.getColumns();
        for(int j=0;j<indexColList.size();j++){
          String indexName = reportTable+"_idx"+i+(j+1);
          IndexDefinition tempIndexDef = new IndexDefinition();
          tempIndexDef.setName(indexName);
          tempIndexDef.addColumn(indexColList.get(j));
          newTableDef.addIndex(tempIndexDef);
        }
      }
    }
    // Creates the table in the erp module from the definition assembled above, before any ALTER
    // runs against it.
    CommonUtil.getPersistence().createTable("erp",newTableDef);

        String query = "alter table "+reportTable+" drop CONSTRAINT" + reportTable + "_pkey";
        // The DBName configuration value picks which SQL dialect reshapes the key.
        String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
        // On mssql the key constraint is dropped before the UNIQUE_ID column, and the column is
        // re-added as BIGINT IDENTITY(1,1) before the constraint that names it is recreated, so
        // each statement only touches objects that exist at that point.
        if(dbServerName.equalsIgnoreCase("mssql")){
            query = "alter table "+reportTable+" drop CONSTRAINT " + reportTable + "_pkey";
            RunUpdateQuery(query);
            query = "alter table "+reportTable+" drop column UNIQUE_ID";
            RunUpdateQuery(query);
      query="alter table "+reportTable+" add UNIQUE_ID BIGINT IDENTITY(1,1)";
            RunUpdateQuery(query);
      query="alter table "+reportTable+" add CONSTRAINT " + reportTable + "_pkey PRIMARY KEY (UNIQUE_ID)";
            RunUpdateQuery(query);
        }
        else{
             query = "alter table "+reportTable+" drop column UNIQUE_ID";
             RunUpdateQuery(query);
            QueryGenerator qr =QueryGeneratorFactory.getInstance().getQueryGenerator();
      query="alter table "+reportTable+" add UNIQUE_ID "+ qr.getAutoIncrementString()+",ADD PRIMARY KEY (UNIQUE_ID)" ;
            RunUpdateQuery(query);
        }
    return reportTable;
  }

  /**
   * Returns the first report id of the first type-1 category that has any visible report, as a
   * string, or null when none has. Exceptions are not caught here.
   */
  public static String getDefaultReport(){
    Iterator iterator = getCategoriesAndItsReports(1).values().iterator();
    while(iterator.hasNext()){
      // The casts match what getCategoriesAndItsReports and getReports build: a HashMap per
      // category and a LinkedHashMap of reports in PRIORITY order, so the first value is the
      // top-priority report.
      HashMap catDetails = (HashMap)iterator.next();
      LinkedHashMap repDetails = (LinkedHashMap)catDetails.get("REPORTS");
      if(!repDetails.isEmpty()){
        HashMap reportDetails = (HashMap)repDetails.values().iterator().next();
        return reportDetails.get("REPORT_ID").toString();
      }
    }
    return null;
  }

/**
 * Same walk as getDefaultReport() with a caller-chosen category type.
 */
public static String getDefaultReport(Integer categoryType){
    Iterator iterator = getCategoriesAndItsReports(categoryType).values().iterator();
    while(iterator.hasNext()){
      HashMap catDetails = (HashMap)iterator.next();
      LinkedHashMap repDetails = (LinkedHashMap)catDetails.get("REPORTS");
      if(!repDetails.isEmpty()){
        HashMap reportDetails = (HashMap)repDetails.values().iterator().next();
        return reportDetails.get("REPORT_ID").toString();
      }
    }
    return null;
  }

  /**
   * Opens a fresh connection for each statement; failures are printed rather than thrown, and the
   * statement and connection are closed in the finally block in every case.
   */
  private static void RunUpdateQuery(String query){
    RelationalAPI rapi = RelationalAPI.getInstance();
    Connection con = null;
    Statement stmt = null;
    try{
      con =  rapi.getConnection();
      stmt = con.createStatement();
      stmt.executeUpdate(query);
    }
    catch(Exception exp){
      exp.printStackTrace();
    }
    finally{
      DBUtil.safeClose(stmt,con);
    }
  }

  /**
   * Returns the PARENT_CATEGORY_ID of the category row with this CATEGORY_ID, or 0 when no row
   * matches or the query fails.
   */
  public static Long getParentCategoryId(Long subCategoryId){
    Long parentCatId = 0L;
    try{
      Criteria crit = new Criteria(Column.getColumn("AUDCategories","CATEGORY_ID"),subCategoryId,QueryConstants.EQUAL);
      DataObject dao = CommonUtil.getPersistence().get("AUDCategories",crit);
      if(dao != null && !dao.isEmpty()){
        Row row = dao.getRow("AUDCategories");
        parentCatId = (Long)row.get("PARENT_CATEGORY_ID");
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return parentCatId;
  }

  /**
   * Walks the hierarchy from getReportsHierarchy: first report category, its first SUBCATEGORIES
   * entry, then the first AUD_CAT_LIST entry's AUD_CAT_ID. Only sub-category entries built by
   * getFromSubCategories carry AUD_CAT_LIST; when it is missing the walk throws and 0 is returned.
   */
  public static Long getFirstCategoryId(String categoryType,Long orgId){
    Long retVal = 0L;
    try{
      Map<Long,Map<String,Object>> rootCategories = getReportsHierarchy(categoryType,orgId);
      Iterator categoriesIterator = rootCategories.values().iterator();
      if(categoriesIterator.hasNext()){
        Map<String,Object> categoryDetails = (Map<String,Object>)categoriesIterator.next();
        Map<Long,Map<String,Object>> subCategories = (Map<Long,Map<String,Object>>)categoryDetails.get("SUBCATEGORIES");
        Iterator subCategoryiterator = subCategories.values().iterator();
        if(subCategoryiterator.hasNext()){
          Map<String, Object> subcategoryDetails = (Map<String, Object>)subCategoryiterator.next();
          ArrayList audList =(ArrayList)subcategoryDetails.get("AUD_CAT_LIST");
          Iterator catIterator = audList.iterator();
          if(catIterator.hasNext()){
            HashMap AUDCategoryDetails = (HashMap)catIterator.next();
            retVal = (Long)AUDCategoryDetails.get("AUD_CAT_ID");
          }
        }
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return retVal;
  }

  /**
   * Returns the CATEGORY_ID of the first category with this SUB_CATEGORY_ID; null when none
   * matches, since the failed lookup is caught.
   */
  public static Long getFirstCategoryId(Long subCatId){
    Long catId = null;
    try{
      Criteria crit = new Criteria(Column.getColumn("AUDCategories","SUB_CATEGORY_ID"),subCatId,QueryConstants.EQUAL);
      DataObject dao = CommonUtil.getPersistence().get("AUDCategories",crit);
      Row row = dao.getRow("AUDCategories");
      catId = (Long)row.get("CATEGORY_ID");
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return catId;
  }

  /**
   * Builds one getReportsHierarchy result per org from OrgSettingsUtil.getOrgDetails, keyed by
   * each map's OrgId entry in list order.
   */
  public static LinkedHashMap getOrgBasedReportsHierarchy(String categoryType){
    LinkedHashMap retVal = new LinkedHashMap();
    try
    {
      List orgList = OrgSettingsUtil.getOrgDetails();
      for(int i=0;i<orgList.size();i++){
        Map orgMap = (Map)orgList.get(i);
        Long orgId = (Long)orgMap.get("OrgId");
        retVal.put(orgId,getReportsHierarchy(categoryType,orgId));
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return retVal;
  }

  /**
   * Runs one sorted query and reuses its DataObject for every level below. For Reports it joins
   * report categories to parent categories and their categories; for any other type it joins
   * report categories to sub-categories and their reports. The CATEGORY_TYPE filter sits inside
   * the first join condition, so it also limits which report categories are read.
   */
  public static LinkedHashMap getReportsHierarchy(String categoryType,Long orgId){
    LinkedHashMap retVal = new LinkedHashMap();
    try{
      SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportCategories"));
      sq.addSelectColumn(Column.getColumn(null, "*"));
      Criteria c = new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"),categoryType,QueryConstants.EQUAL);
      if(categoryType.equals("Reports")){
        c = c.and(new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"),Column.getColumn("AUDParentCategories", "REPORT_CATEGORY_ID"),QueryConstants.EQUAL));
        Criteria c1 = new Criteria(Column.getColumn("AUDParentCategories", "PARENT_CATEGORY_ID"),Column.getColumn("AUDCategories", "PARENT_CATEGORY_ID"),QueryConstants.EQUAL);
        Join join1 = new Join("ReportCategories", "AUDParentCategories", c, Join.INNER_JOIN);
        Join join2 = new Join("AUDParentCategories", "AUDCategories", c1, Join.INNER_JOIN);
        sq.addJoin(join1);
        sq.addJoin(join2);
        sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories", "PRIORITY"),true));
        sq.addSortColumn(new SortColumn(Column.getColumn("AUDParentCategories", "PRIORITY"),true));
        sq.addSortColumn(new SortColumn(Column.getColumn("AUDCategories", "PRIORITY_ID"),true));
      }
      else{
        Join join1 = new Join("ReportCategories", "ReportsSubCategory", c, Join.INNER_JOIN);
        Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"),Column.getColumn("Reports", "SUB_CATEGORY_ID"),QueryConstants.EQUAL);
        Join join2 = new Join("ReportsSubCategory", "Reports", c1, Join.INNER_JOIN);
        sq.addJoin(join1);
        sq.addJoin(join2);
        sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories", "PRIORITY"),true));
        sq.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory", "PRIORITY"),true));
        sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "PRIORITY"),true));
      }
      // Read through the cached persistence, so repeated calls with the same query may be served
      // without a database round trip.
      DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
      Iterator<Row> iterator = dataObject.getRows("ReportCategories");
      while(iterator.hasNext()){
        Map<String,Object> reportCategoriesMap = new HashMap<String,Object>();
        Row row  = iterator.next();
        Long reportCategoryId = (Long)row.get("REPORT_CATEGORY_ID");
        reportCategoriesMap.put("REPORT_CATEGORY_ID", reportCategoryId);
        reportCategoriesMap.put("NAME", row.get("NAME"));
        reportCategoriesMap.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
        reportCategoriesMap.put("DESCRIPTION", row.get("DESCRIPTION"));
        reportCategoriesMap.put("ICON_NAME", row.get("ICON_NAME"));
        reportCategoriesMap.put("MENU_STYLE", row.get("MENU_STYLE"));
        // Computed from the same DataObject as the sub-category map on the next line, so both
        // reflect one query.
        reportCategoriesMap.put("CAN_SHOW_SUBCATEGORIES",canShowSubCategories(reportCategoryId,dataObject));
        reportCategoriesMap.put("SUBCATEGORIES",getSubCategoriesAndItsReports(categoryType,reportCategoryId,dataObject,orgId));
        retVal.put(reportCategoryId,reportCategoriesMap);
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return retVal;
  }

  /**
   * Report category 1 is treated as the parent-category root and checked through its parent rows.
   * Any other root is visible if at least one category under any of its sub-categories passes the
   * null-org version check.
   */
  private static boolean canShowSubCategories(Long rootCategoryID,DataObject dataObject) throws Exception{
    boolean canShow = false;
    if(rootCategoryID.compareTo(new Long(1)) == 0){
      canShow = canShowParentCategories(rootCategoryID,dataObject);
    }else{

      Criteria c = new Criteria(Column.getColumn("ReportsSubCategory", "REPORT_CATEGORY_ID"),rootCategoryID,QueryConstants.EQUAL);
      SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDCategories"));
      sq.addSelectColumn(Column.getColumn(null, "*"));
      sq.addSortColumn(new SortColumn(Column.getColumn("AUDCategories", "PRIORITY_ID"),true));
      // All categories are loaded once, sorted, and filtered per sub-category in memory below.
      DataObject catDO = CommonUtil.getCachedPersistence().get(sq);
      Iterator<Row> iterator = dataObject.getRows("ReportsSubCategory",c);
      while(iterator.hasNext()){
        Row row  = iterator.next();
        Long reportSubCategoryId = (Long)row.get("SUB_CATEGORY_ID");
        Criteria audCatCri = new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"),reportSubCategoryId,QueryConstants.EQUAL);
        Iterator<Row> audCatIter = catDO.getRows("AUDCategories",audCatCri);
        while(audCatIter.hasNext()){
          Row catRow = audCatIter.next();
          String supportedVersion = (String)catRow.get("SUPPORTED_VERSION");
          if(checkCanShowCategory(supportedVersion)){
            canShow = true;
          }
        }
      }
    }
    return canShow;
  }

  /**
   * Returns true at the first parent row of the root that passes the version check; a
   * NOT_APPLICABLE parent passes because the check returns true for unknown tags.
   */
  private static boolean canShowParentCategories(Long rootCategoryID,DataObject dataObject) throws Exception{
    boolean canShow = false;
    Criteria c = new Criteria(Column.getColumn("AUDParentCategories", "REPORT_CATEGORY_ID"),rootCategoryID,QueryConstants.EQUAL);
    Iterator<Row> iterator = dataObject.getRows("AUDParentCategories",c);
    while(iterator.hasNext()){
      Row row  = iterator.next();
      Long parentCatId = (Long)row.get("PARENT_CATEGORY_ID");
      String supportedVersion = (String)row.get("SUPPORTED_VERSION");
      if(checkCanShowCategory(supportedVersion)){
        canShow = true;
        break;
      }
    }
    return canShow;
  }

  /**
   * Report category 1 is built from parent categories, every other root from sub-categories; the
   * two result shapes differ, with AUD_CAT_MAP in the first and AUD_CAT_LIST in the second.
   */
  private static Map<Long,Map<String,Object>> getSubCategoriesAndItsReports(String categoryType,Long rootCategoryID,DataObject dataObject,Long orgId){
    Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
    try{
      if(rootCategoryID.compareTo(new Long(1)) == 0){
        retVal = getFromParentCategories(rootCategoryID,dataObject,orgId);
      }else{
        retVal = getFromSubCategories(categoryType,rootCategoryID,dataObject,orgId);
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return retVal;
  }

  /**
   * For each visible parent under the root, AUD_CAT_MAP maps each child category id to its name
   * and REPORTS merges the reports of every child's sub-category. Reports are looked up with the
   * Audit type and the given org; a report id seen twice keeps the later child's entry.
   */
  private static Map<Long,Map<String,Object>> getFromParentCategories(Long rootCategoryID,DataObject dataObject,Long orgId){
    Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
    try{
      Criteria c = new Criteria(Column.getColumn("AUDParentCategories", "REPORT_CATEGORY_ID"),rootCategoryID,QueryConstants.EQUAL);
      Iterator<Row> iterator = dataObject.getRows("AUDParentCategories",c);
      while(iterator.hasNext()){
        Map<String,Object> reportSubCategoriesMap = new HashMap<String,Object>();
        Row row  = iterator.next();
        Long parentCatId = (Long)row.get("PARENT_CATEGORY_ID");
        String supportedVersion = (String)row.get("SUPPORTED_VERSION");
        if(checkCanShowCategory(supportedVersion)){
          reportSubCategoriesMap.put("PARENT_CATEGORY_ID", parentCatId);
          reportSubCategoriesMap.put("DESCRIPTION", row.get("DESCRIPTION"));
          reportSubCategoriesMap.put("PARENT_CATEGORY_NAME", row.get("PARENT_CATEGORY_NAME"));
          reportSubCategoriesMap.put("DESCRIPTION", row.get("DESCRIPTION"));

          Criteria childCatCri = new Criteria(Column.getColumn("AUDCategories", "PARENT_CATEGORY_ID"),parentCatId,QueryConstants.EQUAL);
          LinkedHashMap subCatIdNameMap = new LinkedHashMap();
          Map<Long,Map<String,Object>> tempReportMap = new LinkedHashMap<Long,Map<String,Object>>();
          Iterator<Row> childCatIter = dataObject.getRows("AUDCategories",childCatCri);
          while(childCatIter.hasNext()){
            Row childCatRow = childCatIter.next();
            String displayVersion = (String)childCatRow.get("SUPPORTED_VERSION");
            subCatIdNameMap.put((Long)childCatRow.get("CATEGORY_ID"), (String)childCatRow.get("CATEGORY_NAME"));
            tempReportMap.putAll(getReports("Audit",(Long)childCatRow.get("SUB_CATEGORY_ID"),displayVersion,orgId,null));
          }
          reportSubCategoriesMap.put("AUD_CAT_MAP", subCatIdNameMap);
          reportSubCategoriesMap.put("REPORTS", tempReportMap);
          retVal.put(parentCatId,reportSubCategoriesMap);
        }
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return retVal;
  }

  /**
   * Groups visible categories by their sub-category. Example: sub-category 7 with visible
   * categories 20 and 21 yields one entry 7 whose REPORTS merges both categories' reports and
   * whose AUD_CAT_LIST holds 20 then 21. A sub-category with no visible category gets no entry.
   */
  private static Map<Long,Map<String,Object>> getFromSubCategories(String categoryType,Long rootCategoryID,DataObject dataObject,Long orgId){
    Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
    try{
      Criteria c = new Criteria(Column.getColumn("ReportsSubCategory", "REPORT_CATEGORY_ID"),rootCategoryID,QueryConstants.EQUAL);
      DataObject catDO = CommonUtil.getCachedPersistence().get("AUDCategories",(Criteria)null);

      Iterator<Row> iterator = dataObject.getRows("ReportsSubCategory",c);
      while(iterator.hasNext()){
        Map<String,Object> reportSubCategoriesMap = null;
        ArrayList audList = null;
        Row row  = iterator.next();
        Long reportSubCategoryId = (Long)row.get("SUB_CATEGORY_ID");
        Criteria audCatCri = new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"),reportSubCategoryId,QueryConstants.EQUAL);
        Iterator<Row> audCatIter = catDO.getRows("AUDCategories",audCatCri);
        while(audCatIter.hasNext()){
          Row catRow = audCatIter.next();
          String supportedVersion = (String)catRow.get("SUPPORTED_VERSION");
          // Uses the org-specific check; with a null orgId, as from getRelatedReports, null is
          // passed through to OrgSettingsUtil.
          if(checkCanShowCategory(orgId,supportedVersion)){
            reportSubCategoriesMap = retVal.get(reportSubCategoryId);
            // The first visible category creates the entry; later ones reach the else branch and
            // merge their reports into the existing map.
            if(reportSubCategoriesMap == null){
              reportSubCategoriesMap = new HashMap<String,Object>();
              reportSubCategoriesMap.put("SUB_CATEGORY_ID", reportSubCategoryId);
              reportSubCategoriesMap.put("SUB_CATEGORY_NAME", row.get("SUB_CATEGORY_NAME"));
              reportSubCategoriesMap.put("DESCRIPTION", row.get("DESCRIPTION"));
              reportSubCategoriesMap.put("ICON_NAME", row.get("ICON_NAME"));
              reportSubCategoriesMap.put("REPORTS",getReports(categoryType,reportSubCategoryId,supportedVersion,orgId,(Long)catRow.get("CATEGORY_ID")));
            }else{
              Map<Long,Map<String,Object>> tempReportMap = (Map<Long,Map<String,Object>>)reportSubCategoriesMap.get("REPORTS");
              Map<Long,Map<String,Object>> newReportMap = getReports(categoryType,reportSubCategoryId,supportedVersion,orgId,(Long)catRow.get("CATEGORY_ID"));
              tempReportMap.putAll(newReportMap);
              reportSubCategoriesMap.put("REPORTS", tempReportMap);
            }
            HashMap audCatDetails = new HashMap();
            audCatDetails.put("AUD_CAT_ID",(Long)catRow.get("CATEGORY_ID"));
            audCatDetails.put("AUD_CAT_NAME",(String)catRow.get("CATEGORY_NAME"));
            audList = (ArrayList)reportSubCategoriesMap.get("AUD_CAT_LIST");
            if(audList == null){
              audList = new ArrayList();
            }
            audList.add(audCatDetails);
            reportSubCategoriesMap.put("AUD_CAT_LIST",audList);
            retVal.put(reportSubCategoryId,reportSubCategoriesMap);
          }
        }
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return retVal;
  }

  /**
   * Only the Audit and Monitor types have link templates. The default filter is appended after the
   * fragment. Example: Audit, 42, "&f=1" gives
   * Audit.do?methodToCall=getReportHeader&selectedTab=audit&reportId=42&url=emberapp#/audit/42&f=1.
   */
  public static String getReporLink(String categoryType, Object reportID, Object defaultFilter){
    try{
      String reportLink = null;
      if(categoryType.equals("Audit")){
        reportLink = "Audit.do?methodToCall=getReportHeader&selectedTab=audit&reportId="+reportID+"&url=emberapp#/audit/"+reportID;
      }else if(categoryType.equals("Monitor")){
        reportLink = "Monitor.do?methodToCall=getReportHeader&selectedTab=monitoring&reportId="+reportID+"&init=true&url=emberapp#/monitoring/"+reportID;
      }
      reportLink = (defaultFilter != null)?reportLink+defaultFilter:reportLink;
      return reportLink;
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Builds the new map completely before the single assignment, so a failed load keeps the
   * previous map and readers never see a partial one.
   */
  public void setAdminAuditCmdletMaps(){
    try{
      DataObject dao = CommonUtil.getPersistence().get("AdminAuditLogCmdLets",(Criteria)null);
      HashMap tempCmdletNameSkipCheckMap = new HashMap();
      Iterator iter = dao.getRows("AdminAuditLogCmdLets");
      while(iter.hasNext()){
        Row row = (Row)iter.next();
        tempCmdletNameSkipCheckMap.put((String)row.get("CMDLETS"),(String)row.get("SKIP_CHECK"));
      }
      cmdletNameSkipCheckMap = tempCmdletNameSkipCheckMap;
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

    /**
     * Groups AlertsMacroMap rows by CATEGORY_ID into maps of MACRO_NAME to MACRO_VALUE. Example:
     * rows (3, A, x) and (3, B, y) give {3={A=x, B=y}}. The inner map is rebuilt for every row of
     * a category with identical content, and the last put wins.
     */
    public void setAlertMarcoMap(){
    try{
        DataObject dao = CommonUtil.getPersistence().get("AlertsMacroMap",(Criteria)null);
        HashMap alertCategoryMacroMap = new HashMap();
        Criteria c = null;
        Iterator iter = dao.getRows("AlertsMacroMap");
        while(iter.hasNext()){
            Row row = (Row)iter.next();
            Long categoryId = (Long)row.get("CATEGORY_ID");
            c = new Criteria(Column.getColumn("AlertsMacroMap","CATEGORY_ID"),categoryId, QueryConstants.EQUAL);
            HashMap tempAlertMacroMap = new HashMap();
            Iterator macroIter = dao.getRows("AlertsMacroMap",c);
            while(macroIter.hasNext()){
                Row macroRow = (Row)macroIter.next();
                tempAlertMacroMap.put((String)macroRow.get("MACRO_NAME"),(String)macroRow.get("MACRO_VALUE"));
            }
            alertCategoryMacroMap.put(categoryId,tempAlertMacroMap);
        }
        // Swapped in only after every category is built; a failure leaves the previous map in
        // place.
        alertMacroMap = alertCategoryMacroMap;
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

  /**
   * Live map, shared by all callers.
   */
  public Map<String, String> getCmdletNameSkipCheckMap(){
    return cmdletNameSkipCheckMap;
  }

  public Map<Long, Map<String, String>> getAlertMacroMap(){
    return alertMacroMap;
  }

  /**
   * Returns null for a category without macros.
   */
  public Map<String, String> getAlertMacroMapFromCategory(Long categoryId){
    return alertMacroMap.get(categoryId);
  }

  /**
   * Live list from the cache, or null for a type with no categories.
   */
  public ArrayList getCategoryIds(Integer categoryType){
    return (ArrayList)categoryTypeMap.get(categoryType);
  }

  /**
   * Returns the lowest-PRIORITY_ID category whose SUPPORTED_VERSION passes the null-org check, or
   * null when none passes.
   */
  public static Long getFirstCategoryId(){
    Long catId = null;
    try{
      SelectQuery sql = new SelectQueryImpl(Table.getTable("AUDCategories"));
      sql.addSelectColumn(Column.getColumn(null,"*"));
      sql.addSortColumn(new SortColumn(Column.getColumn("AUDCategories","PRIORITY_ID"),true));
      DataObject dao = CommonUtil.getPersistence().get(sql);
      if(dao != null){

        Iterator iter = dao.getRows("AUDCategories");
        while(iter.hasNext()){
          Row row = (Row)iter.next();
          if(checkCanShowCategory((String)row.get("SUPPORTED_VERSION"))){
            catId = (Long)row.get("CATEGORY_ID");
            break;
          }
        }
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return catId;
  }

  /**
   * Returns the distinct CATEGORY_IDs of the given reports' configs in row order; the contains
   * check keeps duplicates out.
   */
  public static ArrayList getCategoryIdListFromReportIds(ArrayList reportIds){
    ArrayList catIdList = new ArrayList();
    try{
      Criteria cri = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"),reportIds.toArray(),QueryConstants.IN);
      DataObject dao = CommonUtil.getPersistence().get("AUDReportConfig",cri);
      if(dao != null){
        Iterator iter = dao.getRows("AUDReportConfig");
        while(iter.hasNext()){
          Row row = (Row)iter.next();
          if(!catIdList.contains((Long)row.get("CATEGORY_ID"))){
            catIdList.add((Long)row.get("CATEGORY_ID"));
          }
        }
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return catIdList;
  }

  /**
   * Returns the category of the report's first config row, or null. Because the return sits in
   * finally, catId is returned even if something escapes the inner catch.
   */
  public static Long getCategoryId(Long reportId){
    Long catId = null;
    try
    {
      try
      {
        Criteria cri = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"),reportId,QueryConstants.EQUAL);
        DataObject dao = CommonUtil.getPersistence().get("AUDReportConfig",cri);
        if(dao.size("AUDReportConfig") > 0){
          Row row = dao.getFirstRow("AUDReportConfig");
          catId = (Long)row.get("CATEGORY_ID");
        }
      }
      catch(Exception ex){
        ex.printStackTrace();
      }
    }
    finally
    {
      return catId;
    }
  }
    /**
     * Returns CAT_TYPE of the parent category with this id, converted through its string form; 1
     * when no row matches, and the last matching row wins otherwise.
     */
    public static Long getCattype(Long catid){
  Long cattype=1L;
      try{
           DataObject dataObject = CommonUtil.getPersistence().get("AUDParentCategories", (Criteria)null);
           Criteria c = new Criteria(Column.getColumn("AUDParentCategories","PARENT_CATEGORY_ID"),catid,QueryConstants.EQUAL);
          Iterator<Row> iterator = dataObject.getRows("AUDParentCategories",c);
          while(iterator.hasNext()){
              Row row  = iterator.next();
              String ctype = row.get("CAT_TYPE").toString();
               cattype = Long.valueOf(ctype);
          }
      }catch(Exception ex){
          ex.printStackTrace();
      }
    return cattype;
  }
    /**
     * Two-step lookup: the category's parent id from getParentCategoryId, then that parent's
     * REPORT_CATEGORY_ID. It defaults to 1 when the parent has no row, including when the first
     * step returned 0.
     */
    public static Long getrepcatid(Long categoryid){
        Long repcatid=1L;
        try{
             Long parcatid=getParentCategoryId(categoryid);
             DataObject dataObject = CommonUtil.getPersistence().get("AUDParentCategories", (Criteria)null);
           Criteria c = new Criteria(Column.getColumn("AUDParentCategories","PARENT_CATEGORY_ID"),parcatid,QueryConstants.EQUAL);
          Iterator<Row> iterator = dataObject.getRows("AUDParentCategories",c);
          while(iterator.hasNext()){
              Row row  = iterator.next();
              String catstring = row.get("REPORT_CATEGORY_ID").toString();
               repcatid = Long.valueOf(catstring);
          }
        }catch(Exception ex){
          ex.printStackTrace();
        }
        return repcatid;
    }
    /**
     * Reads INPUT_ID for one config id through the cached persistence; 0 when no config row
     * exists.
     */
    public static Long getinputid(Long repconid){
        Long inpid = 0L;
        try
        {
           Table audrepconfig = Table.getTable("AUDReportConfig");
           SelectQuery sqconfig = new SelectQueryImpl(audrepconfig);
           sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"));
           sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_ID"));
           sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig","INPUT_ID"));
           Criteria c = new Criteria(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"),repconid,QueryConstants.EQUAL);
           sqconfig.setCriteria(c);
           DataObject configDO = CommonUtil.getCachedPersistence().get(sqconfig);
           Row configRow = configDO.getFirstRow("AUDReportConfig");
           if(configRow != null)
            {
              inpid =(Long)configRow.get("INPUT_ID");
            }
        }catch(Exception ex){
          ex.printStackTrace();
        }
       return inpid;
    }
    /**
     * Returns the INPUT_DATA_ID mapping this input to this component; if several rows match, the
     * last one read wins, and null means none.
     */
    public static Long getinputdataid(Long inpid,Long componentId){
       Long inpdataid =null;
        try
        {
            Table InputDataComponentMap = Table.getTable("InputDataComponentMap");
            SelectQuery sqdata = new SelectQueryImpl(InputDataComponentMap);
            sqdata.addSelectColumn(Column.getColumn("InputDataComponentMap","INPUT_DATA_ID"));
            sqdata.addSelectColumn(Column.getColumn("InputDataComponentMap","INPUT_ID"));
            sqdata.addSelectColumn(Column.getColumn("InputDataComponentMap","INPUT_COMPONENT_ID"));
            Criteria c=new Criteria(Column.getColumn("InputDataComponentMap","INPUT_ID"),inpid,QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("InputDataComponentMap","INPUT_COMPONENT_ID"),componentId,QueryConstants.EQUAL));
            sqdata.setCriteria(c);
            DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);
            Iterator<Row> configItr = dataipDO.getRows("InputDataComponentMap");
            while(configItr.hasNext())
            {
                Row configRow = configItr.next();
                inpdataid  = (Long)configRow.get("INPUT_DATA_ID");
            }
        }catch(Exception ex){
          ex.printStackTrace();
        }
        return inpdataid;
    }
    /**
     * Returns ORG_ID of the first config using this task schedule; any failure, including no
     * match, yields null.
     */
    public static Long getorgID(Long scheduleid){
    Long orgid=null;
    Table.getTable("AUDReportConfig");
        try
        {
           Criteria c=new Criteria(Column.getColumn("AUDReportConfig","TASK_SCHEDULE"),scheduleid,QueryConstants.EQUAL);
           DataObject dataipDO = CommonUtil.getPersistence().get("AUDReportConfig",c);
           Row row = dataipDO.getFirstRow("AUDReportConfig");
           orgid = (Long)row.get("ORG_ID");
        }
        catch(Exception ex){
          ex.printStackTrace();
        }
        return orgid;
    }
    /**
     * Matches CATEGORY_NAME exactly, so callers pass the stored name, such as the resource keys
     * used in updateThresholdValue; the last matching row wins and null means none.
     */
    public static Long getcategoryid(String report){
        Long catid=null;
        try{
            Table AUDCategories = Table.getTable("AUDCategories");
            SelectQuery sqdata = new SelectQueryImpl(AUDCategories);
            sqdata.addSelectColumn(Column.getColumn("AUDCategories","CATEGORY_ID"));
            sqdata.addSelectColumn(Column.getColumn("AUDCategories","CATEGORY_NAME"));
            Criteria c=new Criteria(Column.getColumn("AUDCategories","CATEGORY_NAME"),report,QueryConstants.EQUAL);
            sqdata.setCriteria(c);
            DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);
            Iterator<Row> configItr = dataipDO.getRows("AUDCategories");
            while(configItr.hasNext())
            {
                Row configRow = configItr.next();
                catid = (Long)configRow.get("CATEGORY_ID");
            }

        }catch(Exception ex){
          ex.printStackTrace();
        }
        return catid;
    }
    /**
     * Like getorgID but keyed by report id, and it returns null without printing on any failure.
     */
    public static Long getcustomorgID(Long reportid){

     Long orgid=null;
    Table.getTable("AUDReportConfig");
        try
        {
           Criteria c=new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"),reportid,QueryConstants.EQUAL);
           DataObject dataipDO = CommonUtil.getPersistence().get("AUDReportConfig",c);
           Row row = dataipDO.getFirstRow("AUDReportConfig");
           orgid = (Long)row.get("ORG_ID");
            }
        catch(Exception ex){
            orgid=null;
        }
        return orgid;
    }

    /**
     * Returns the REPORT_CONFIG_ID of the report's non-deleted config, or 0 when the lookup fails.
     */
    public static Long getMonitorId(Long reportId) {
         try{
            Criteria reportCrit = new Criteria(Column.getColumn("AUDReportConfig","DELETED"),false,QueryConstants.EQUAL);
            reportCrit = reportCrit.and(new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"), reportId, QueryConstants.EQUAL));
            DataObject reportDO = CommonUtil.getPersistence().get("AUDReportConfig", reportCrit);
            Row reportRow = reportDO.getRow("AUDReportConfig");
            return (Long)reportRow.get("REPORT_CONFIG_ID");
        }catch(Exception e){
            e.printStackTrace();
        }
    return 0L;

    }

     /**
      * Loads every PeriodInputs row and filters in memory; the default is a single space, returned
      * when no row matches, and the last match wins.
      */
     public static String getPeriodInput(Long inpdataid){
        Table periodinput = Table.getTable("PeriodInputs");
        String givenperiod =" ";
        try{
            SelectQuery sqdata = new SelectQueryImpl(periodinput);
            sqdata.addSelectColumn(Column.getColumn("PeriodInputs","INPUT_DATA_ID"));
            sqdata.addSelectColumn(Column.getColumn("PeriodInputs","VALUE"));
            DataObject mbxDO   = CommonUtil.getPersistence().get(sqdata);
            Criteria c=new Criteria(Column.getColumn("PeriodInputs","INPUT_DATA_ID"),inpdataid,QueryConstants.EQUAL);
            Iterator<Row> configItr = mbxDO.getRows("PeriodInputs",c);
                while(configItr.hasNext())
                {
                  Row configRow = configItr.next();
                  givenperiod = configRow.get("VALUE").toString();
                }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return givenperiod;
    }
       /**
        * Returns "-" when no category matches, but a matching row with a null SEARCH_TAG yields
        * null instead.
        */
       public static String getSearchTag(Long categoryid){
         String searchTag = "-";
         Table AUDCategories = Table.getTable("AUDCategories");
         try{
                SelectQuery sqdata = new SelectQueryImpl(AUDCategories);
                sqdata.addSelectColumn(Column.getColumn("AUDCategories","CATEGORY_ID"));
                sqdata.addSelectColumn(Column.getColumn("AUDCategories","SEARCH_TAG"));
                DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);
                Criteria c=new Criteria(Column.getColumn("AUDCategories","CATEGORY_ID"),categoryid,QueryConstants.EQUAL);
                Iterator<Row> configItr = dataipDO.getRows("AUDCategories",c);
                while(configItr.hasNext())
                    {
                        Row configRow = configItr.next();
                        searchTag=(String)configRow.get("SEARCH_TAG");
                    }
              }catch(Exception ex){
                ex.printStackTrace();
              }
          return  searchTag;
    }
    /**
     * Same lookup pattern as getSearchTag for the HANDLER column, with "-" when no row matches.
     */
    public static String getReportHandler(Long categoryid){
      String reportHandler = "-";
      Table AUDCategories = Table.getTable("AUDCategories");
      try{
        SelectQuery sqdata = new SelectQueryImpl(AUDCategories);
        sqdata.addSelectColumn(Column.getColumn("AUDCategories","CATEGORY_ID"));
        sqdata.addSelectColumn(Column.getColumn("AUDCategories","HANDLER"));
        DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);
        Criteria c=new Criteria(Column.getColumn("AUDCategories","CATEGORY_ID"),categoryid,QueryConstants.EQUAL);
        Iterator<Row> configItr = dataipDO.getRows("AUDCategories",c);
        while(configItr.hasNext())
        {
          Row configRow = configItr.next();
          reportHandler=(String)configRow.get("HANDLER");
        }
      }catch(Exception ex){
        ex.printStackTrace();
      }
      return  reportHandler;
    }
    /**
     * Returns an empty string when no category matches.
     */
    public static String getDescription(Long categoryID){
        String desc="";
        Table AUDCategories = Table.getTable("AUDCategories");
        try
        {
          SelectQuery sqData = new SelectQueryImpl(AUDCategories);
          sqData.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_ID"));
          sqData.addSelectColumn(Column.getColumn("AUDCategories", "DESCRIPTION"));
          DataObject dataObj = CommonUtil.getCachedPersistence().get(sqData);
          Criteria c=new Criteria(Column.getColumn("AUDCategories","CATEGORY_ID"),categoryID,QueryConstants.EQUAL);
          Iterator<Row> configItr = dataObj.getRows("AUDCategories",c);
          while(configItr.hasNext())
          {
            Row configRow = configItr.next();
            desc=(String)configRow.get("DESCRIPTION");
          }
        }catch(Exception ex){
          ex.printStackTrace();
        }
        return desc;
      }
      /**
       * Parses DEFAULT_SCHEDULE as fields separated by semicolons. Example: "Daily;6;30" gives
       * {SCHEDULE_TYPE=Daily, DAILY_HOURS=6, DAILY_MINUTES=30}, "Run Immediately" gives only the
       * type, and "-" or any other type gives an empty table. A bare "Daily" stores the type, then
       * fails on the missing hour and returns just that key.
       */
      public static Hashtable<String,String> getDefaultScheduledetails(Long categoryid)
    {
      Hashtable<String,String> defaultScheduleDetails= new Hashtable<String,String>();
      Table AUDCategories = Table.getTable("AUDCategories");
      String schedule = "-";
      try
      {
        SelectQuery sqdata = new SelectQueryImpl(AUDCategories);
        sqdata.addSelectColumn(Column.getColumn("AUDCategories","CATEGORY_ID"));
        sqdata.addSelectColumn(Column.getColumn("AUDCategories","DEFAULT_SCHEDULE"));
        DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);
        Criteria c=new Criteria(Column.getColumn("AUDCategories","CATEGORY_ID"),categoryid,QueryConstants.EQUAL);
        Iterator<Row> configItr = dataipDO.getRows("AUDCategories",c);
        while(configItr.hasNext())
          {
            Row configRow = configItr.next();
            schedule = (String)configRow.get("DEFAULT_SCHEDULE");
          }
          if(!schedule.equalsIgnoreCase("-"))
          {
            String temp[] = schedule.split(";");
            String scheduleType = temp[0];
            if(scheduleType.equalsIgnoreCase("Run Immediately"))
            {
              defaultScheduleDetails.put("SCHEDULE_TYPE","Run Immediately");
            }
            if(scheduleType.equalsIgnoreCase("Daily"))
            {
                defaultScheduleDetails.put("SCHEDULE_TYPE","Daily");
                defaultScheduleDetails.put("DAILY_HOURS",temp[1]);
                defaultScheduleDetails.put("DAILY_MINUTES",temp[2]);
            }
          }
      }catch(Exception ex){
          ex.printStackTrace();
      }
      return defaultScheduleDetails;
    }

      /**
       * Returns "-" when no category has this id.
       */
      public static String getAUDCategoryName(Long categoryid){
          String categoryName = "-";
          try{
          Table AUDCategories = Table.getTable("AUDCategories");
          SelectQuery sqdata = new SelectQueryImpl(AUDCategories);
          sqdata.addSelectColumn(Column.getColumn("AUDCategories","CATEGORY_ID"));
          sqdata.addSelectColumn(Column.getColumn("AUDCategories","CATEGORY_NAME"));
          Criteria c=new Criteria(Column.getColumn("AUDCategories","CATEGORY_ID"),categoryid,QueryConstants.EQUAL);
          sqdata.setCriteria(c);
          DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);
          Iterator<Row> configItr = dataipDO.getRows("AUDCategories");
          while(configItr.hasNext())
          {
              Row configRow = configItr.next();
              categoryName = (String)configRow.get("CATEGORY_NAME");
          }

        }catch(Exception ex){
        ex.printStackTrace();
      }
        return categoryName;
    }
      /**
       * Reads REPORT_ID and TITLE of every report and filters in memory; "-" when the report is
       * unknown.
       */
      public static String getreportTitle(Long reportId){
          String reportTitle ="-";
          Table Reports = Table.getTable("Reports");
          try{
                SelectQuery sqdata = new SelectQueryImpl(Reports);
                sqdata.addSelectColumn(Column.getColumn("Reports","REPORT_ID"));
                sqdata.addSelectColumn(Column.getColumn("Reports","TITLE"));
                DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);
                Criteria c=new Criteria(Column.getColumn("Reports","REPORT_ID"),reportId,QueryConstants.EQUAL);
                Iterator<Row> configItr = dataipDO.getRows("Reports",c);
                while(configItr.hasNext())
                {
                  Row configRow = configItr.next();
                  reportTitle=(String)configRow.get("TITLE");
                }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                return  reportTitle;
      }
       /**
        * Returns IS_DEFAULT of the report's first config row, or false when the lookup fails.
        */
       public static Boolean getIsDefault(Long reportID){
        try{
            Criteria reportCrit =new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"), reportID, QueryConstants.EQUAL);
            DataObject reportDO = CommonUtil.getPersistence().get("AUDReportConfig", reportCrit);
            Row reportRow = reportDO.getRow("AUDReportConfig");
            return (Boolean)reportRow.get("IS_DEFAULT");

        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
       /**
        * Returns CATEGORY_TYPE as a Long via its string form; 1 when the category is unknown.
        */
       public static Long getCategoryType(Long categoryID){
        Long categoryType = 1L;
        try{
              DataObject dataObject = CommonUtil.getPersistence().get("AUDCategories", (Criteria)null);
              Criteria c = new Criteria(Column.getColumn("AUDCategories","CATEGORY_ID"),categoryID,QueryConstants.EQUAL);
              Iterator<Row> iterator = dataObject.getRows("AUDCategories",c);
              while(iterator.hasNext()){
              Row row  = iterator.next();
              String cType = row.get("CATEGORY_TYPE").toString();
                   categoryType = Long.valueOf(cType);
             }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return categoryType;
    }

        /**
         * Returns the TASK_SCHEDULE of the report's config for this org, or 0 when the lookup
         * fails.
         */
        public static Long getTaskSchedule(Long reportID,Long orgID){
        Long taskSchedule = 0L;
        try{
        Criteria reportCrit =new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"), reportID, QueryConstants.EQUAL);
             reportCrit = reportCrit.and(new Criteria(Column.getColumn("AUDReportConfig","ORG_ID"), orgID, QueryConstants.EQUAL));
            DataObject reportDO = CommonUtil.getPersistence().get("AUDReportConfig", reportCrit);
            Row reportRow = reportDO.getRow("AUDReportConfig");
            return (Long)reportRow.get("TASK_SCHEDULE");

        }catch(Exception e){
        e.printStackTrace();
        }
        return taskSchedule;
    }

         /**
          * Returns ORG_ID as a string, or null when the config is missing or its ORG_ID is null.
          */
         public static String getOrgIdFromConfId(Long reportConfID){
        String orgID =null;
        try
        {
         Criteria c=new Criteria(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"),reportConfID,QueryConstants.EQUAL);
          DataObject dataipDO = CommonUtil.getPersistence().get("AUDReportConfig",c);
           Row row = dataipDO.getFirstRow("AUDReportConfig");
           orgID = row.get("ORG_ID").toString();
      }catch(Exception ex){
          ex.printStackTrace();
      }
        return orgID;
    }

    /**
     * Defaults to true, so a failed count also reports that reports exist; only a successful count
     * below 1 gives false.
     */
    public static boolean hasReports(Long[] reportCategoryIds){
        boolean hasReport = true;
        try{
            Criteria cri = new Criteria(Column.getColumn("Reports","REPORT_CATEGORY_ID"),reportCategoryIds,QueryConstants.IN);
            int count = CommonUtil.getCount("Reports",cri);
            if(count < 1){
                hasReport = false;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return hasReport;
    }

    /**
     * Works only on the caller's DataObject, which must hold both ReportCVMapping and
     * AUDReportConfig rows; no database call is made, and null is returned when either link is
     * missing.
     */
    public static Long getOrgIdFromCvId(Long cvId,DataObject dao){
        Long orgId = null;
        try{
            if(dao != null && !dao.isEmpty()){
                Criteria cvCri = new Criteria(Column.getColumn("ReportCVMapping","CV_ID"),cvId,QueryConstants.EQUAL);
                Row cvRow = dao.getRow("ReportCVMapping",cvCri);
                if(cvRow != null){
                    Criteria rowCri = new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"),(Long)cvRow.get("REPORT_ID"),QueryConstants.EQUAL);
                    Row row = dao.getRow("AUDReportConfig",rowCri);
                    if(row != null){
                        orgId = (Long)row.get("ORG_ID");
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return orgId;
    }

    /**
     * Returns the CATEGORY_ID of the config with this REPORT_CONFIG_ID, or null when it does not
     * exist.
     */
    public static Long getCategoryIdFromMonitorId(Long monitorId){
        Long catId = null;
        try{
            Criteria cri = new Criteria(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"),monitorId,QueryConstants.EQUAL);
            DataObject dao = CommonUtil.getPersistence().get("AUDReportConfig",cri);
            if(dao != null){
                Row row = dao.getFirstRow("AUDReportConfig");
                if(row != null){
                    catId = (Long)row.get("CATEGORY_ID");
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return catId;
    }

//  get report ids under the current category
  public static ArrayList<Long> getReportIds(Long categoryId){
      ArrayList<Long> reportIds = new ArrayList<Long>();
        try
        {
           Table AUDReportConfig = Table.getTable("AUDReportConfig");
           SelectQuery sqdata = new SelectQueryImpl(AUDReportConfig);
           sqdata.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"));
           sqdata.addSelectColumn(Column.getColumn("AUDReportConfig","CATEGORY_ID"));
           sqdata.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_ID"));
           Criteria c=new Criteria(Column.getColumn("AUDReportConfig","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
           sqdata.setCriteria(c);
           DataObject dataipDO = CommonUtil.getPersistence().get(sqdata);
           Iterator<Row> configItr = dataipDO.getRows("AUDReportConfig");
           while(configItr.hasNext()){
            Row configRow = configItr.next();
            Long reportId = (Long)configRow.get("REPORT_ID");
            reportIds.add(reportId);
           }
        }catch(Exception ex){
          ex.printStackTrace();
        }
       return reportIds;
  }

  /**
   * Returns REPORT_CONFIG_IDs of the org's default configs whose category is in arr.
   */
  public static ArrayList<Long> getDefaultMonitorIds(Object[] arr,Long orgId){
    ArrayList<Long> retVal = new ArrayList<Long>();
    try{
        Criteria crit = new Criteria(Column.getColumn("AUDReportConfig","CATEGORY_ID"),arr,QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("AUDReportConfig","IS_DEFAULT"),true,QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("AUDReportConfig","ORG_ID"),orgId,QueryConstants.EQUAL));
        DataObject dataObj = CommonUtil.getPersistence().get("AUDReportConfig",crit);
        Iterator itr = dataObj.getRows("AUDReportConfig");
        while(itr.hasNext()){
            Row repRow = (Row)itr.next();
            retVal.add((Long)repRow.get("REPORT_CONFIG_ID"));
        }
    }catch(Exception ex){
        ex.printStackTrace();
    }
    return retVal;
  }

  /**
   * Looks the name up in the category cache; an unknown id throws inside the try and the method
   * returns false.
   */
  public boolean isStorageMonitoringCat(Long catId){
    try{
      Category catObj = getCategoryObject(catId);
      String catName = catObj.getName();
      if(catName.equalsIgnoreCase("erp.monitor.categories.category_name.mailbox_size")|| catName.equalsIgnoreCase("erp.monitor.categories.category_name.mailbox_database_size")|| catName.equalsIgnoreCase("erp.monitor.categories.category_name.pf_database_size")|| catName.equalsIgnoreCase("erp.monitor.categories.category_name.server_volume")|| catName.equalsIgnoreCase("erp.monitor.categories.category_name.drive_volume")){
        return true;
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return false;
  }

  /**
   * Same pattern as isStorageMonitoringCat with its own two category names.
   */
  public boolean isInvokeCmdMonitoringCat(Long catId){
    try{
      Category catObj = getCategoryObject(catId);
      String catName = catObj.getName();
      if(catName.equalsIgnoreCase("erp.monitor.categories.category_name.cpu_utilization") || catName.equalsIgnoreCase("erp.monitor.categories.category_name.memory_utilization")){
        return true;
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return false;
  }

  /**
   * Formats each largest size as a number followed by GB, for example 12.5 becomes 12.5GB, and
   * applies it to the category whose stored name matches the resource key. Exceptions are not
   * caught here.
   */
  public static void updateThresholdValue(){
      Double maxMbxDBSize = AuditActionHandler.getMaxDatabaseSize("PrivateStoresDaily");
      Double maxPfDBSize = AuditActionHandler.getMaxDatabaseSize("PublicStoresDaily");
      AuditActionHandler.setThresholdForAlert(maxMbxDBSize+"GB",getcategoryid("erp.monitor.categories.category_name.mailbox_database_size"));
      AuditActionHandler.setThresholdForAlert(maxPfDBSize+"GB",getcategoryid("erp.monitor.categories.category_name.pf_database_size"));
  }

  /**
   * Finds which of four daily tables has an id dated today that was absent yesterday, collects the
   * matching category ids, turns them into the org's default monitor config ids, and registers
   * those monitors. All four queries share one statement and connection, which are closed in
   * finally.
   */
  public static void updateMonitoringInputs(Long orgId){
      Connection conn = null;
      Statement stmt = null;
      ResultSet rs = null;
      try{
          conn =  RelationalAPI.getInstance().getConnection();
          stmt = conn.createStatement();
          CommonUtil.getPersistence().get("ArchivePolicy",(Criteria)null);
          ArrayList<Long> reportIds = new ArrayList<Long>();
          DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          Calendar cal = Calendar.getInstance();
          // getTime returns a new Date, so zeroing its fields leaves cal untouched for the one-day
          // step back below; the formatter drops milliseconds, giving a local-time value ending in
          // 00:00:00.
          Date d = cal.getTime();
          d.setHours(0);
          d.setMinutes(0);
          d.setSeconds(0);
          String today = dateFormat.format(d);
          cal.add(Calendar.DATE,-1);
          Date yestrdayDate = cal.getTime();
          yestrdayDate.setHours(0);
          yestrdayDate.setMinutes(0);
          yestrdayDate.setSeconds(0);
          String prevDay = dateFormat.format(yestrdayDate);

          String query = getQuery("PRIVATESTORESDAILY","PRIVATE_STORE_ID",today,prevDay);
          // Executing the statement again closes its previous ResultSet, so each check reads only
          // its own query's result.
          rs = stmt.executeQuery(query);
          if(rs.next()){
              Long catId = getcategoryid("erp.monitor.categories.category_name.mailbox_database_size");
              reportIds.add(catId);
          }
          query = getQuery("PUBLICSTORESDAILY","PUBLIC_STORE_ID",today,prevDay);
          rs = stmt.executeQuery(query);
          if(rs.next()){
              Long catId = getcategoryid("erp.monitor.categories.category_name.pf_database_size");
              reportIds.add(catId);
          }
          query = getQuery("SERVERSDAILY","SERVER_ID",today,prevDay);
          rs = stmt.executeQuery(query);
          if(rs.next()){
              // New server rows make both the server volume and the drive volume categories
              // eligible.
              Long catId = getcategoryid("erp.monitor.categories.category_name.server_volume");
              reportIds.add(catId);
              catId = getcategoryid("erp.monitor.categories.category_name.drive_volume");
              reportIds.add(catId);
          }
          query = getQuery("MAILBOXDAILY","MAILBOX_ID",today,prevDay);
          rs = stmt.executeQuery(query);
          if(rs.next()){
              Long catId = getcategoryid("erp.monitor.categories.category_name.mailbox_size");
              reportIds.add(catId);
          }
          if(!reportIds.isEmpty()){
              // reportIds now changes from category ids to the org's default REPORT_CONFIG_IDs for
              // those categories.
              reportIds =getDefaultMonitorIds(reportIds.toArray(),orgId);
              Criteria monitorCriteria = new Criteria(Column.getColumn("AUDReportConfig","ORG_ID"),orgId, QueryConstants.EQUAL);
              Criteria reportIdCri = new Criteria(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"),reportIds.toArray(),QueryConstants.IN);
              monitorCriteria = monitorCriteria.and(reportIdCri);
              AuditMonitorProcessor.registerMonitors(orgId,AuditReportConfigView.getMonitorDO(monitorCriteria));
          }
      }catch(Exception ex){
          ex.printStackTrace();
      }finally{
          DBUtil.safeClose(rs,stmt,conn);
      }
  }
  /**
   * The second argument is used as the id column. Example: MAILBOXDAILY and MAILBOX_ID give SELECT
   * MAILBOX_ID FROM MAILBOXDAILY WHERE DATE='t' AND MAILBOX_ID NOT IN (SELECT MAILBOX_ID FROM
   * MAILBOXDAILY WHERE DATE='p'), where t and p are the two timestamps rendered by the generator's
   * getTime.
   */
  private static String getQuery(String tableName,String whereClause,String today,String previousDay){
      QueryGenerator queryGenerator=QueryGeneratorFactory.getInstance().getQueryGenerator();
      return "SELECT "+whereClause+" FROM "+tableName+" WHERE DATE='"+queryGenerator.getTime(today,null)+"' AND "+whereClause+" NOT IN (SELECT "+whereClause+" FROM "+ tableName +" WHERE DATE='"+queryGenerator.getTime(previousDay, null)+"')";
  }

  /**
   * Joins the report's config to its ArchivePolicy and returns the TABLENAME of the first row;
   * null when the report has no config with a policy.
   */
  public static String getTableName(Long reportId){
      String tableName = null;
      try{
          SelectQuery sql = new SelectQueryImpl(Table.getTable("AUDReportConfig"));
          sql.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"));
          sql.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_ID"));
          sql.addSelectColumn(Column.getColumn("AUDReportConfig","ARCHIVE_POLICY_ID"));
          sql.addSelectColumn(Column.getColumn("ArchivePolicy","ARCHIVE_POLICY_ID"));
          sql.addSelectColumn(Column.getColumn("ArchivePolicy","TABLENAME"));

          Join join = new Join("AUDReportConfig", "ArchivePolicy", new String[]{"ARCHIVE_POLICY_ID"},new String[]{"ARCHIVE_POLICY_ID" }, Join.INNER_JOIN);
          sql.addJoin(join);

          Criteria cri = new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"),reportId,QueryConstants.EQUAL);
          sql.setCriteria(cri);
          DataObject dao = CommonUtil.getPersistence().get(sql);
          if(!dao.isEmpty()){
              Row row = dao.getFirstRow("ArchivePolicy");
              tableName = (String)row.get("TABLENAME");
          }
      }catch(Exception ex){
          ex.printStackTrace();
      }
      return tableName;
  }

  /**
   * Same as getTableName but reaches the config through ReportCVMapping, matching on CV_ID.
   */
  public static String getTableNameFromCvId(Long cvId){
      String tableName = null;
      try{
          SelectQuery sql = new SelectQueryImpl(Table.getTable("AUDReportConfig"));
          sql.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"));
          sql.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_ID"));
          sql.addSelectColumn(Column.getColumn("AUDReportConfig","ARCHIVE_POLICY_ID"));
          sql.addSelectColumn(Column.getColumn("ArchivePolicy","ARCHIVE_POLICY_ID"));
          sql.addSelectColumn(Column.getColumn("ArchivePolicy","TABLENAME"));
          sql.addSelectColumn(Column.getColumn("ReportCVMapping","REPORT_ID"));
          sql.addSelectColumn(Column.getColumn("ReportCVMapping","CV_ID"));


          Join join1 = new Join("AUDReportConfig", "ArchivePolicy", new String[]{"ARCHIVE_POLICY_ID"},new String[]{"ARCHIVE_POLICY_ID" }, Join.INNER_JOIN);
          Join join2 = new Join("AUDReportConfig", "ReportCVMapping", new String[]{"REPORT_ID"},new String[]{"REPORT_ID" }, Join.INNER_JOIN);

          sql.addJoin(join1);
          sql.addJoin(join2);

          Criteria cri = new Criteria(Column.getColumn("ReportCVMapping","CV_ID"),cvId,QueryConstants.EQUAL);
          sql.setCriteria(cri);
          DataObject dao = CommonUtil.getPersistence().get(sql);
          if(!dao.isEmpty()){
              Row row = dao.getFirstRow("ArchivePolicy");
              tableName = (String)row.get("TABLENAME");
          }
      }catch(Exception ex){
          ex.printStackTrace();
      }
      return tableName;
  }
  /**
   * Returns CV_SELECTOR of the category; an unknown id makes the first-row lookup fail and null is
   * returned.
   */
  public static String getCvselector(Long categoryId){
      String reportHandler = null;
      Table audCategories = Table.getTable("AUDCategories");
      try{
        SelectQuery sqdata = new SelectQueryImpl(audCategories);
        sqdata.addSelectColumn(Column.getColumn("AUDCategories","CATEGORY_ID"));
        sqdata.addSelectColumn(Column.getColumn("AUDCategories","CV_SELECTOR"));
        Criteria c=new Criteria(Column.getColumn("AUDCategories","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
        sqdata.setCriteria(c);
        DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);
        if(dataipDO != null){
            Row configRow = dataipDO.getFirstRow("AUDCategories");
            reportHandler=(String)configRow.get("CV_SELECTOR");
        }
      }catch(Exception ex){
        ex.printStackTrace();
      }
      return  reportHandler;
    }

    /**
     * An empty map also triggers a reload, so when the table has no rows every call queries again.
     * Both methods are synchronized on the instance, so a reload cannot interleave with a read.
     */
    public synchronized ArrayList getMonitorParams(Long monitorId){
        if(catParamMap == null || catParamMap.isEmpty()){
          setMonitorParamMap();
        }
      return (ArrayList)catParamMap.get(monitorId);
    }

    /**
     * For each AUDMonitorCmdletMap row, adds a details map with the parameter's type, name,
     * version and id to its monitor's list. A type-1 parameter whose stored value is BOTH or ALL
     * gets every listed value except that one. Example: values A, B and ALL with stored ALL give
     * [A, B]. Other type-1 values become a one-element list, and other types keep the raw value.
     */
    public synchronized void setMonitorParamMap(){
    try{
      HashMap paramsMap = new HashMap();
      ArrayList paramList = null;
      DataObject valueDao = CommonUtil.getPersistence().get("AUDCmdletParamValue",(Criteria)null);
      DataObject monitorDao = CommonUtil.getPersistence().get("AUDMonitorCmdletMap",(Criteria)null);
      DataObject paramDao = CommonUtil.getPersistence().get("AUDCmdletParams",(Criteria)null);
      if(monitorDao != null){
        Iterator<Row> monitorIter = monitorDao.getRows("AUDMonitorCmdletMap");
        while(monitorIter.hasNext()){
          Row monitorRow = monitorIter.next();
          Long monitorId = (Long)monitorRow.get("REPORT_CONFIG_ID");
          Long paramId = (Long)monitorRow.get("PARAM_ID");
          Object value = monitorRow.get("VALUE");
          if(paramsMap.containsKey(monitorId)){
            paramList = (ArrayList)paramsMap.get(monitorId);
          }else{
            paramList = new ArrayList();
          }
          Criteria paramCri = new Criteria(Column.getColumn("AUDCmdletParams","PARAM_ID"),paramId,QueryConstants.EQUAL);
          // A PARAM_ID without an AUDCmdletParams row leaves cmdRow null; the exception aborts the
          // whole load and the previous catParamMap stays.
          Row cmdRow = paramDao.getRow("AUDCmdletParams",paramCri);
          HashMap details = new HashMap();
          Integer type = (Integer)cmdRow.get("TYPE");
          details.put("type",type);
          details.put("name",cmdRow.get("PARAM_NAME"));
          details.put("version",cmdRow.get("VERSION"));
          details.put("paramId",paramId);
          // TYPE is unboxed here, so a null TYPE also aborts the load.
          if(type == 1 && valueDao != null && !valueDao.isEmpty()){
              ArrayList valueList = new ArrayList();
              Criteria valueCri = new Criteria(Column.getColumn("AUDCmdletParamValue","PARAM_ID"),paramId,QueryConstants.EQUAL);
              valueCri = valueCri.and(new Criteria(Column.getColumn("AUDCmdletParamValue","VALUE"),value,QueryConstants.EQUAL));
              Row valueRow = valueDao.getRow("AUDCmdletParamValue",valueCri);


              // When the stored value has no matching AUDCmdletParamValue row, the details map
              // gets no value key at all.
              if(valueRow != null){
                  String tempValue = (String)valueRow.get("VALUE");
                 if(tempValue.equalsIgnoreCase("BOTH")||tempValue.equalsIgnoreCase("ALL")){

                    Iterator<Row> iter = valueDao.getRows("AUDCmdletParamValue",new Criteria(Column.getColumn("AUDCmdletParamValue","PARAM_ID"),paramId,QueryConstants.EQUAL));
                    while(iter.hasNext()){
                        Row row = iter.next();
                        valueList.add(row.get("VALUE"));
                    }
                    // value is an Object, so this removes the matching entry rather than an index.
                    valueList.remove(value);
                 }else{
                 valueList.add(value);
                 }
                 details.put("value",valueList);
              }

          }else{
            details.put("value",value);
          }
          paramList.add(details);
          paramsMap.put(monitorId,paramList);
        }
      }
      // The new map replaces the old one only after every row succeeded.
      catParamMap = paramsMap;
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }
    /* Gets the value of Listener from AUDCategories */
      public static String getListener(Long categoryid){
         // "-" is returned when no category has this id; a matching row with a null LISTENER
         // returns null.
         String listener = "-";
         Table AUDCategories = Table.getTable("AUDCategories");
         try{
                SelectQuery sqdata = new SelectQueryImpl(AUDCategories);
                sqdata.addSelectColumn(Column.getColumn("AUDCategories","CATEGORY_ID"));
                sqdata.addSelectColumn(Column.getColumn("AUDCategories","LISTENER"));
                DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);
                Criteria c=new Criteria(Column.getColumn("AUDCategories","CATEGORY_ID"),categoryid,QueryConstants.EQUAL);
                Iterator<Row> configItr = dataipDO.getRows("AUDCategories",c);
                while(configItr.hasNext())
                    {
                        Row configRow = configItr.next();
                        listener=(String)configRow.get("LISTENER");
                    }
              }catch(Exception ex){
                ex.printStackTrace();
              }
          return  listener;
    }

}
