/*
 * Caches audit category metadata in a lazily built singleton and offers static lookups that query
 * the persistence layer for categories, reports, dashboards and monitor configuration.
 * Construction reads AUDCategories (sorted by PRIORITY_ID), ReportsSubCategory, CategoryInputMap,
 * AUDParentCategories and the server tables into in-memory maps. Most static helpers run a fresh
 * or cached query on every call and then filter the rows in memory with Criteria. Whether a
 * category or report is visible is decided by the checkCanShow* helpers, which turn a
 * SUPPORTED_VERSION tag into an OrgSettingsUtil check. Helpers that read the CacheManager field cm
 * only work after getInstance has run once, and nearly every method prints its exceptions and
 * returns an empty map, null, 0, 1 or "-" instead of throwing.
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
import com.calvodex.erp.server.audit.archive.ArchiveUtil;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.inputdata.InputClientHandler;
import com.calvodex.erp.server.log.MsgLogAggregator;
import com.calvodex.erp.server.monitor.eventlog.configuration.Rule;
import com.calvodex.erp.server.popup.datasource.DAGDataSource;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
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

/**
 * Holds instance caches filled once in the private constructor, plus a few maps that can be
 * refreshed later (objMapTable, catParamMap, the cmdlet map and the macro map). The getters return
 * the live maps, so a caller that changes one changes the shared state every other caller sees.
 */
public class AuditCategoryHandler {

	/**
	 * volatile so that the double-checked locking in getInstance publishes a fully built handler:
	 * a thread that reads a non-null reference also sees the maps written before the assignment.
	 */
	private static volatile AuditCategoryHandler categoryHandler = null;

	/**
	 * Maps CATEGORY_ID to Category. The LinkedHashMap keeps insertion order, and that order is
	 * PRIORITY_ID ascending because getAuditCategories sorts the query that fills it.
	 */
	private LinkedHashMap categories = null;
	/**
	 * Maps PARENT_CATEGORY_ID to PARENT_CATEGORY_NAME from AUDParentCategories.
	 */
	private HashMap parentCategories = null;
	/**
	 * Maps PARENT_CATEGORY_ID to the SUB_CATEGORY_ID values of its categories, one entry per
	 * category row, so a sub category shared by two categories appears twice in the list.
	 */
	private HashMap parentCatSubCatMap = null;
	/**
	 * Maps CATEGORY_TYPE, stored as Integer keys, to the CATEGORY_IDs of that type in priority
	 * order. Lookups must pass an Integer, which is why getCategoryIds converts its Long with
	 * intValue.
	 */
	private HashMap categoryTypeMap = null;
	/**
	 * Maps SUB_CATEGORY_ID to SUB_CATEGORY_NAME, only for sub categories that some category
	 * references and that exist in ReportsSubCategory.
	 */
	private HashMap subCategoryMap = null;
	/**
	 * Keyed by the strings "Servers" and "Database". Each value maps a SERVER_ID or
	 * PRIVATE_STORE_ID to the DAG_ID of its server, and loadObjIdMap fills it.
	 */
	private HashMap objMapTable = null;
	/**
	 * Maps CATEGORY_ID to the INPUT_COMPONENT_IDs from CategoryInputMap; a category with no input
	 * rows has no key.
	 */
	private HashMap catInputDetails = null;
	/**
	 * Maps CATEGORY_ID to the SCHEMA_TABLE column of its AUDCategories row.
	 */
	private HashMap schemaTable = null;
	/**
	 * Built lazily by setMonitorParamMap. It maps REPORT_CONFIG_ID to a list of parameter detail
	 * maps and also holds the String key "noOfReports", the AudReportConfig row count seen when
	 * the map was built.
	 */
	private HashMap catParamMap = null;
	/**
	 * Static map keyed by two-element ArrayLists [EVENT_ID, CATEGORY_ID], with values that map
	 * COLUMN_NAME to HASH_COLUMN. List keys work because ArrayList equality compares elements, so
	 * a freshly built list holding equal Long elements finds the entry.
	 */
	private static HashMap eventVarMapping = null;


	/**
	 * Added CacheManager Object as global used in Static Method
	 */
	private static CacheManager cm;

	//Admin Audit Log static maps
	private Map<String, String> cmdletNameSkipCheckMap = new HashMap<String, String> ();
	/**
	 * Maps CATEGORY_ID to a map of MACRO_NAME to MACRO_VALUE. setAlertMarcoMap replaces it as a
	 * whole rather than updating it in place.
	 */
	private Map<Long, Map<String, String>> alertMacroMap = new HashMap<Long, Map<String, String>> ();

	//Custom Report Listener Status Map
	public static ArrayList<Long> listenerStatusMap = new ArrayList<Long>();
	
	//AUD - Supported Reports Grouped by Reports ID
	public static JSONObject supportedAUDReports = null;

	/**
	 * Lazily builds the single shared handler. The constructor loads the category maps; after it,
	 * the cmdlet map, the macro map and the static supportedAUDReports are filled, cm is set, and
	 * the handler is published last. The static helpers that read cm (getinputid, getinputdataid, getAUDCategoryName) fall
	 * into their catch and return their default until this has run once.
	 */
	public static AuditCategoryHandler getInstance() {
		if(categoryHandler == null) {
			synchronized(AuditCategoryHandler.class) {
				// Second check inside the lock: a thread that waited on the lock while another
				// thread built the handler must not build a second one.
				if(categoryHandler == null) {
					// Built in a local variable and published only at the end, so the volatile
					// field never exposes a handler whose cmdlet and macro maps are still empty.
					AuditCategoryHandler handler = new AuditCategoryHandler();

					//Admin Audit Log maps
					handler.setAdminAuditCmdletMaps();

					//Alert macro mapping
					handler.setAlertMarcoMap();
					
					//Update Supported AUD Reports for the current setup
					updateSupportedAUDReports();
					cm = CacheManager.getInstance();
					categoryHandler = handler;
				}
			}
		}
		return categoryHandler;
	}

	//Custom Report Listener Status Map
		
	public synchronized static boolean checkCustomListenerStatus(Long reportId){
		
		// Test-and-set under the class lock. The first caller for a report id gets false and marks
		// the id as running; every later caller gets true until updateListenerCompletedStatus
		// removes the id. Example: with the list [], a call for 7 returns false and leaves [7]; a
		// second call for 7 returns true; after completion for 7 the list is [] again. Because the
		// check and the add run under one lock, two threads cannot both get false.
		if(listenerStatusMap.contains(reportId)){
			return true;
		}else{
			listenerStatusMap.add(reportId);
			return false;
		}
		
	}
	
	public synchronized static void updateListenerCompletedStatus(Long reportId){
		
		// remove receives a Long, so ArrayList.remove(Object) removes by equality, not by index.
		// An id that is not present leaves the list unchanged.
		listenerStatusMap.remove(reportId);
		
	}
	
	
	/**
	 * Builds every instance map in one pass over the category rows. If any step throws, the catch
	 * keeps whatever the maps hold so far and the constructor still completes, so a handler can
	 * exist with partial data.
	 */
	private AuditCategoryHandler() {
		try {
			categories = new LinkedHashMap();
			categoryTypeMap = new HashMap();
			schemaTable = new HashMap();
			parentCategories = new HashMap();
			parentCatSubCatMap = new HashMap();
			objMapTable = new HashMap();
			subCategoryMap = new HashMap();
			catInputDetails = new HashMap();
			// Refills the static eventVarMapping each time a handler is constructed.
			getEventVarMapping();
			// Both tables are read whole once here, so the per-category lookups in the loop below
			// filter these DataObjects in memory instead of issuing one query per category.
			DataObject subCatDO = CommonUtil.getPersistence().get("ReportsSubCategory", (Criteria) null);
			DataObject catInputDO = CommonUtil.getPersistence().get("CategoryInputMap", (Criteria)null);
			// Rows come back sorted by PRIORITY_ID, which fixes the order of the categories map
			// and of each categoryTypeMap list. A null result from a failed query makes getRows
			// throw, and construction ends in the catch.
			DataObject dataObject = getAuditCategories();
			for(Iterator iterator = dataObject.getRows("AUDCategories"); iterator.hasNext();) {
				Row row = (Row) iterator.next();
				Long categoryId = (Long) row.get("CATEGORY_ID");
				Long parentCatId = (Long) row.get("PARENT_CATEGORY_ID");
                Long subCatId = (Long) row.get("SUB_CATEGORY_ID");
				
				schemaTable.put(categoryId, row.get("SCHEMA_TABLE"));
				categories.put(categoryId, new Category(categoryId, row));
				Integer categoryType = (Integer) row.get("CATEGORY_TYPE");
				// Get-or-create: a type seen for the first time starts a new list and the put
				// stores it. For later rows the put just stores the same list reference again.
				ArrayList categoryList = (ArrayList) categoryTypeMap.get(categoryType);
				if(categoryList == null)
					categoryList = new ArrayList();
				categoryList.add(categoryId);
				categoryTypeMap.put(categoryType, categoryList);
				
                Criteria c = new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"),
                                          subCatId,QueryConstants.EQUAL);
                // No matching ReportsSubCategory row means no subCategoryMap entry for this id; a
                // repeated sub category id writes the same name again.
                Row subRow = subCatDO.getRow("ReportsSubCategory", c);
                if(subRow != null) {
                    subCategoryMap.put(subCatId, (String) subRow.get("SUB_CATEGORY_NAME"));
                }
                
                Criteria crit = new Criteria(Column.getColumn("CategoryInputMap", "CATEGORY_ID"),
                                             categoryId, QueryConstants.EQUAL);
                // Each CategoryInputMap row for this category appends its INPUT_COMPONENT_ID.
                // getInputList therefore returns null, not an empty list, for a category with no
                // rows.
                for(Iterator itr = catInputDO.getRows("CategoryInputMap",crit); itr.hasNext(); ) {
                    ArrayList inputDetails = (ArrayList) catInputDetails.get(categoryId);
                    if(inputDetails == null) {
                        inputDetails = new ArrayList();
                    }
                    Row inpRow = (Row) itr.next();
                    inputDetails.add((Long) inpRow.get("INPUT_COMPONENT_ID"));
                    catInputDetails.put(categoryId,inputDetails);
                }
                
                
                // Appended once per category row with no duplicate check. A null
                // PARENT_CATEGORY_ID becomes a null key, which HashMap accepts.
                ArrayList subCatIdList = (ArrayList) parentCatSubCatMap.get(parentCatId);
					if(subCatIdList == null) {
						subCatIdList = new ArrayList();
					}
					subCatIdList.add(subCatId);
					parentCatSubCatMap.put(parentCatId, subCatIdList);
				}
                // Parent names are loaded after the category loop and independently of it, so a
                // parent with no categories still gets a name entry.
                DataObject parentDataObject = getAuditParentCategories();
                for(Iterator iterator1 = parentDataObject.getRows("AUDParentCategories"); iterator1.hasNext();) {
                    Row row = (Row) iterator1.next();
                    Long parentCatId = (Long) row.get("PARENT_CATEGORY_ID");
                    String parentCatName = (String) row.get("PARENT_CATEGORY_NAME");
                    parentCategories.put(parentCatId, parentCatName);
                }
				// Runs last, after all category maps are filled. Because it is synchronized, it
				// also takes this object's monitor.
				loadObjIdMap();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Update Supported AUD Reports
	 */
	
	public static void updateSupportedAUDReports(){
	    // Rebuilds the static supportedAUDReports from every AUDReportConfig row with DELETED
	    // false. Each entry is keyed by the REPORT_ID as a string and holds IS_SUPPORTED and
	    // ORG_ID, where support is checkCanShowCategory(orgId, SUPPORTED_VERSION of the report's
	    // category). Example: report 42 of org 3 whose category tag matches none of the listed
	    // tags gives {"42":{"IS_SUPPORTED":true,"ORG_ID":3}}. One extra category query runs per
	    // report row.
	    try{
            supportedAUDReports = new JSONObject();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDReportConfig"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            
            Criteria crit1 = new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL);
            sq.setCriteria(crit1);

            DataObject dataObject = CommonUtil.getPersistence().get(sq);            
            
            for(Iterator<Row> iterator = dataObject.getRows("AUDReportConfig");iterator.hasNext();) {
                Row row = iterator.next();               
                Long reportId = (Long) row.get("REPORT_ID");
                Long categoryId = (Long) row.get("CATEGORY_ID");
                Long orgId = (Long) row.get("ORG_ID");
                
                Criteria c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"),
                        categoryId,QueryConstants.EQUAL);
                DataObject dataipDO = CommonUtil.getPersistence().get("AUDCategories",c);
                // A report whose category row is missing gets a null row here. The resulting
                // exception lands in the outer catch, and the remaining reports get no entry.
                Row row1 = dataipDO.getFirstRow("AUDCategories");
                Boolean reportSupport = checkCanShowCategory(orgId, (String) row1.get("SUPPORTED_VERSION"));
                
                // Both branches store the same shape; only the IS_SUPPORTED flag differs.
                if(reportSupport){
                    JSONObject obj = new JSONObject();
                    obj.put("IS_SUPPORTED", true);
                    obj.put("ORG_ID", orgId);
                    supportedAUDReports.put(reportId.toString(), obj);
                }else{
                    JSONObject obj = new JSONObject();
                    obj.put("IS_SUPPORTED", false);
                    obj.put("ORG_ID", orgId);
                    supportedAUDReports.put(reportId.toString(), obj);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
	}

	/**
	 * For every server that is not deleted, is admin-enabled and has a DAG_ID, records the
	 * server's DAG_ID and the DAG_ID of each of its non-deleted private stores. Servers without a
	 * DAG_ID are skipped entirely, stores included. Existing entries are not cleared first, so a
	 * repeat call only adds or overwrites. The method is synchronized on the instance so that two
	 * refreshes do not interleave their get-or-create steps on the shared maps.
	 */
	public synchronized void loadObjIdMap() {
		try {
			Criteria c = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
			DataObject serverDO = CommonUtil.getPersistence().get("Servers", c);
			for(Iterator itr = serverDO.getRows("Servers"); itr.hasNext(); ) {
				Row serverRow = (Row) itr.next();
                Long serverId = (Long) serverRow.get("SERVER_ID");
				Long dagId = (Long) serverRow.get("DAG_ID");
				if (dagId != null) {
					// Get-or-create for the inner map; the put that follows is what stores a newly
					// created map into objMapTable.
					HashMap serverDagMap = objMapTable.get("Servers") == null ? new HashMap(): (HashMap) objMapTable.get("Servers");
					serverDagMap.put(serverId, dagId);
					objMapTable.put("Servers", serverDagMap);

					Criteria criteria = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), serverId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, QueryConstants.EQUAL));
					DataObject dbObj = CommonUtil.getPersistence().get("PrivateStores", criteria);
					for (Iterator itrerator = dbObj.getRows("PrivateStores"); itrerator.hasNext();) {
						Row dbRow = (Row) itrerator.next();
						Long dbId = (Long) dbRow.get("PRIVATE_STORE_ID");
						HashMap dbDagMap = objMapTable.get("Database") == null ? new HashMap() : (HashMap) objMapTable.get("Database");
						// The first server processed wins for a store id, because later servers
						// never overwrite a store already mapped. Example: store 9 seen first
						// under a server with DAG 2 and then under one with DAG 5 stays mapped to
						// 2.
						if (!dbDagMap.containsKey(dbId)) {
							dbDagMap.put(dbId, dagId);
							objMapTable.put("Database", dbDagMap);
						}
					}
				}
			} 

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live map, so callers see later loadObjIdMap updates, and any change a caller
	 * makes affects every other user.
	 */
	public HashMap getObjTableMap() {
		return objMapTable;
	}
	
	/**
	 * Turns a SUPPORTED_VERSION tag into an OrgSettingsUtil check with a null org id. Any tag not
	 * listed, such as "NOT_APPLICABLE" or "BOTH", yields true. The tags
	 * "APPLICABLE_ONLY_IF_2010SP1" and "2007_MIXED_AND_ABOVE" are both checked as
	 * "2010SP1_AND_ABOVE" through checkSupportedVersion, not through checkNewServers.
	 * displayVersion must not be null, since equals is called on it.
	 */
	public static boolean checkCanShowCategory(String displayVersion) {
		if(displayVersion.equals("2010SP1_AND_ABOVE"))
			return OrgSettingsUtil.checkNewServers(null);
		else if(displayVersion.equals("2010SP3_AND_BELOW"))
			return OrgSettingsUtil.checkOldServers(null);
        else if(displayVersion.equals("2010SP1_TO_2010SP3"))
			return OrgSettingsUtil.checkSupportedVersion(null, displayVersion);
        else if(displayVersion.equals("2013_AND_ABOVE"))
            return OrgSettingsUtil.checkSupportedVersion(null, displayVersion);            
        else if(displayVersion.equals("APPLICABLE_ONLY_IF_2010SP1") || displayVersion.equals("2007_MIXED_AND_ABOVE"))
            return OrgSettingsUtil.checkSupportedVersion(null, "2010SP1_AND_ABOVE");
		else
			return true;
	}

	/**
	 * Same tag mapping as the one-argument form, but every OrgSettingsUtil check is made for the
	 * given orgId. Callers pass null when no organisation applies.
	 */
	public static boolean checkCanShowCategory(Long orgId, String displayVersion) {

		if(displayVersion.equals("2010SP1_AND_ABOVE"))
			return OrgSettingsUtil.checkNewServers(orgId);
		else if(displayVersion.equals("2010SP3_AND_BELOW"))
			return OrgSettingsUtil.checkOldServers(orgId);
        else if(displayVersion.equals("2010SP1_TO_2010SP3"))
			return OrgSettingsUtil.checkSupportedVersion(orgId, displayVersion);
        else if(displayVersion.equals("2013_AND_ABOVE"))
            return OrgSettingsUtil.checkSupportedVersion(orgId, displayVersion);
        else if(displayVersion.equals("APPLICABLE_ONLY_IF_2010SP1") || displayVersion.equals("2007_MIXED_AND_ABOVE"))
            return OrgSettingsUtil.checkSupportedVersion(orgId, "2010SP1_AND_ABOVE");
		else
			return true;
	}

	/**
	 * Its decision table matches checkCanShowCategory(Long, String) line for line. Callers use
	 * this name for per-organisation report and category visibility, so changing one of the two
	 * methods without the other makes them diverge.
	 */
	public static boolean checkCanShowReport(Long orgId, String displayVersion) {
		if(displayVersion.equals("2010SP1_AND_ABOVE"))
			return OrgSettingsUtil.checkNewServers(orgId);
		else if(displayVersion.equals("2010SP3_AND_BELOW"))
			return OrgSettingsUtil.checkOldServers(orgId);
        else if(displayVersion.equals("2010SP1_TO_2010SP3"))
            return OrgSettingsUtil.checkSupportedVersion(orgId, displayVersion);
        else if(displayVersion.equals("2013_AND_ABOVE"))
            return OrgSettingsUtil.checkSupportedVersion(orgId, displayVersion);
        else if(displayVersion.equals("APPLICABLE_ONLY_IF_2010SP1") || displayVersion.equals("2007_MIXED_AND_ABOVE"))
            return OrgSettingsUtil.checkSupportedVersion(orgId, "2010SP1_AND_ABOVE");
		else
			return true;
	}

	/**
	 * Loads AUDEvtVarMapping rows into the static eventVarMapping. The field gets a new map only
	 * when at least one row exists, so with no rows it keeps its earlier value (null on the first
	 * load) and getColumnListMap has nothing to read. Hashtable rejects null keys and values, so a
	 * row with a null COLUMN_NAME or HASH_COLUMN throws and stops the load at that row.
	 */
	private static void getEventVarMapping() {
		try {
			// null with NOT_EQUAL selects rows whose EVENT_ID is not null
			Criteria criteria = new Criteria(Column.getColumn("AUDEvtVarMapping", "EVENT_ID"), null, QueryConstants.NOT_EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("AUDEvtVarMapping", criteria);
			if(dataObject.size("AUDEvtVarMapping") > 0) {
				eventVarMapping = new HashMap();
				for(Iterator iterator = dataObject.getRows("AUDEvtVarMapping"); iterator.hasNext();) {
					Row row = (Row) iterator.next();

					// The key holds EVENT_ID and then CATEGORY_ID, both as Long. getColumnListMap
					// must build the same order and element types to find the entry.
					ArrayList idCatList = new ArrayList();
					idCatList.add((Long) row.get("EVENT_ID"));
					idCatList.add((Long) row.get("CATEGORY_ID"));

					// Rows that share an event and a category merge into one column map; a
					// repeated COLUMN_NAME keeps the last HASH_COLUMN.
					Hashtable columnValueMap = (Hashtable) eventVarMapping.get(idCatList);
					if(columnValueMap == null)
						columnValueMap = new Hashtable();

					columnValueMap.put((String) row.get("COLUMN_NAME"), (String) row.get("HASH_COLUMN"));
					eventVarMapping.put(idCatList, columnValueMap);
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Queries AlertsMacroMap on each call and lists the MACRO_NAME values for the category in row
	 * order. Unlike alertMacroMap, it does not depend on the singleton having been built. Returns
	 * an empty array when there are no rows or the query fails.
	 */
	public static JSONArray getMacrocsForCategory(Long categoryId) {
	    JSONArray variablesList = new JSONArray();
	    try {
	        Criteria selectQuery = new Criteria(Column.getColumn("AlertsMacroMap", "CATEGORY_ID")
	        		,categoryId, QueryConstants.EQUAL);
	        
	        DataObject dataObject = CommonUtil.getPersistence().get("AlertsMacroMap", selectQuery);
	        for(Iterator iterator = dataObject.getRows("AlertsMacroMap"); iterator.hasNext();) {
	            Row row = (Row) iterator.next();
	            variablesList.put(row.get("MACRO_NAME"));
	             
	        }
	    }
	    catch(Exception e){
            e.printStackTrace();
        }
	    return variablesList;
	}
	
	/**
	 * Groups the VALUE column of VariableValueMap by the localized label of VARIABLE, so two rows
	 * whose keys localize to the same text share one array. Example: rows (v1,"A") and (v1,"B"),
	 * with v1 localizing to "Server", give {"Server":["A","B"]}. A VARIABLE with no bundle entry
	 * throws MissingResourceException, and the map built so far is returned.
	 */
	public static JSONObject getContentVariableValueMap(Long categoryId) {
	    ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject variableValueMap = new JSONObject();
        // sameVariable is reset for each row and is then either fetched from the map or started
        // new before the append.
        JSONArray sameVariable = null; 
        try {
            Criteria selectQuery = new Criteria(Column.getColumn("VariableValueMap", "CATEGORY_ID")
            		,categoryId, QueryConstants.EQUAL);
            
            DataObject dataObject = CommonUtil.getPersistence().get("VariableValueMap", selectQuery);
          
            for(Iterator iterator = dataObject.getRows("VariableValueMap"); iterator.hasNext();) {                
                Row row = (Row) iterator.next();
                sameVariable = null;
                if(variableValueMap.has(rb.getString((String)row.get("VARIABLE"))))
                    sameVariable = (JSONArray)variableValueMap.get(rb.getString((String)row.get("VARIABLE")));
                
                if(sameVariable == null)
                    sameVariable = new JSONArray();              
                sameVariable.put((String)row.get("VALUE"));
                variableValueMap.put(rb.getString((String)row.get("VARIABLE")), sameVariable);
            }
        }
	    catch(Exception e){
            e.printStackTrace();
        }
	    return variableValueMap;
	}	
	
    /**
     * Uses the same grouping as getContentVariableValueMap, except that rows whose label is the
     * localized Server, Database or DatabaseName label take their values from live tables instead
     * of the VALUE column. The category's input type is the NAME of the first
     * ClientInputComponents row joined through CategoryInputMap. When the category has no such
     * row, that lookup throws and an empty map is returned.
     */
    public static JSONObject getvariableValueMap(Long categoryId) {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject variableValueMap = new JSONObject();
        JSONArray sameVariable = null;
        try {
        	List joinCIMAndCIC = new ArrayList();
        	joinCIMAndCIC.add("CategoryInputMap");
        	joinCIMAndCIC.add("ClientInputComponents");
        	Criteria servertype = new Criteria(Column.getColumn("CategoryInputMap","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
        	DataObject categoryTypeDAO = CommonUtil.getPersistence().get(joinCIMAndCIC, servertype);
        	String categoryType = (String)categoryTypeDAO.getFirstRow("ClientInputComponents").get("NAME");
            Criteria selectQuery = new Criteria(Column.getColumn("VariableValueMap", "CATEGORY_ID")
                    ,categoryId, QueryConstants.EQUAL);
            
            DataObject dataObject = CommonUtil.getPersistence().get("VariableValueMap", selectQuery);
            for(Iterator iterator = dataObject.getRows("VariableValueMap"); iterator.hasNext();) {   
                Row row = (Row) iterator.next();
                sameVariable = null;
                if(variableValueMap.has(rb.getString((String)row.get("VARIABLE"))))
                    sameVariable = (JSONArray)variableValueMap.get(rb.getString((String)row.get("VARIABLE")));
                
                if(sameVariable == null)
                    sameVariable = new JSONArray();    
                // Server label: lists the servers returned by
                // OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE"), dropping any server that
                // lacks the role named by the input type.
                if(rb.getString((String)row.get("VARIABLE")).equalsIgnoreCase(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Server"))){
					List<Long> serverIds = OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE");
                	Criteria crt = new Criteria(Column.getColumn("Servers","SERVER_ID"),serverIds.toArray((Long[])(new Long[serverIds.size()])),QueryConstants.IN);
					DataObject serverDObj = CommonUtil.getPersistence().get("Servers",crt);
					for(Iterator iterator1 = serverDObj.getRows("Servers"); iterator1.hasNext();) {
						Row row1 = (Row) iterator1.next();
						// Input type names are compared as they stand. A server is skipped when
						// the type is "TargerMailboxServer" and the server lacks the Mailbox role,
						// or the type is "TargetClientAccessServer" and it lacks the CAS role. Any
						// other input type keeps every server.
						if((categoryType.equalsIgnoreCase("TargerMailboxServer") && !ExchangeServerUtil.isServerRoleInstalled((Long)row1.get("SERVER_ID"), ExchangeServerUtil.ServerRoles.Mailbox))
						|| (categoryType.equalsIgnoreCase("TargetClientAccessServer") && !ExchangeServerUtil.isServerRoleInstalled((Long)row1.get("SERVER_ID"), ExchangeServerUtil.ServerRoles.CAS)))
							continue;
						sameVariable.put((String)row1.get("SERVER_NAME"));
					}
                } else if(rb.getString((String)row.get("VARIABLE")).equalsIgnoreCase(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Database")) || rb.getString((String)row.get("VARIABLE")).equalsIgnoreCase(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.DatabaseName"))){
					List<Long> serverIds = OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE");
                	Criteria crt = new Criteria(Column.getColumn("PrivateStores","SERVER_ID"),serverIds.toArray((Long[])(new Long[serverIds.size()])),QueryConstants.IN);
					DataObject databaseObj = CommonUtil.getPersistence().get("PrivateStores",crt);
					for(Iterator iterator1 = databaseObj.getRows("PrivateStores"); iterator1.hasNext();) {
						Row row1 = (Row) iterator1.next();
						sameVariable.put((String)row1.get("PRIVATE_STORE_NAME"));
					}
                }
                else
                    sameVariable.put((String)row.get("VALUE"));    
                variableValueMap.put(rb.getString((String)row.get("VARIABLE")), sameVariable);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return variableValueMap;
    }
	
	/**
	 * Category id 0 is answered without a lookup. Any other id must belong to a loaded category,
	 * otherwise the null Category throws NullPointerException.
	 */
	public String getCollectionMethod(Long categoryId) {
		if(categoryId.intValue() == 0) {
			return "EVENTLOG";
		}
		return ((Category) categories.get(categoryId)).getCollectionMethod();
	}
	
	/**
	 * Returns the live list, or null for a category without CategoryInputMap rows.
	 */
	public ArrayList getInputList(Long categoryId) { 
		return (ArrayList) catInputDetails.get(categoryId);
	}
	
	/**
	 * Like getCollectionMethod, this requires a loaded category id, but it has no special case for
	 * 0.
	 */
	public String getSupportedVerison(Long categoryId) {
		return ((Category) categories.get(categoryId)).getSupportedVerison();
	}

	/**
	 * An id missing from categories throws NullPointerException here.
	 */
	public String getGatheringType(Long categoryId) {
		return ((Category) categories.get(categoryId)).getGatheringType();
	}

	/**
	 * Rebuilds the [EVENT_ID, CATEGORY_ID] key. The Integer event id is converted to Long because
	 * ArrayList equality compares elements with equals, and Integer 5 does not equal Long 5, so
	 * without the conversion no entry would ever match. Returns null for an unknown pair, and
	 * throws NullPointerException if eventVarMapping was never assigned.
	 */
	public Hashtable getColumnListMap(Integer eventId, Long categoryId) {
		ArrayList idCatList = new ArrayList();
		idCatList.add(Long.parseLong(eventId.toString()));
		idCatList.add(categoryId);
		return (Hashtable) eventVarMapping.get(idCatList);
	}

	/**
	 * Fetches all AUDCategories rows ordered by PRIORITY_ID ascending. Returns null on failure,
	 * which then makes the constructor throw inside its own catch.
	 */
	private DataObject getAuditCategories() {
		DataObject categoryDataObject = null;
		try {
			Table table = Table.getTable("AUDCategories");
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn("AUDCategories", "*"));
			SortColumn sortColumn = new SortColumn(Column.getColumn("AUDCategories", "PRIORITY_ID"), true);
			query.addSortColumn(sortColumn);
			categoryDataObject = CommonUtil.getPersistence().get(query);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return categoryDataObject;
	}
	
	/**
	 * Same as getAuditCategories, but for AUDParentCategories ordered by PRIORITY.
	 */
	private DataObject getAuditParentCategories() {
        DataObject parentCatDataObject = null;
        try {
            Table table = Table.getTable("AUDParentCategories");
            SelectQuery query = new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn("AUDParentCategories", "*"));
            SortColumn sortColumn = new SortColumn(Column.getColumn("AUDParentCategories", "PRIORITY"), true);
            query.addSortColumn(sortColumn);
            parentCatDataObject = CommonUtil.getPersistence().get(query);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return parentCatDataObject;
    }

	/**
	 * Lists the category's non-dummy actions as Hashtables holding the action id, the localized
	 * name and description, and IS_DEFAULT, sorted by ACTION_ID ascending in memory after the
	 * fetch. Hashtable rejects null values, so a null column value makes the put throw and the
	 * list built so far is returned.
	 */
	public ArrayList getActionsForCategory(Long categoryId) {
		ArrayList actionsList = new ArrayList();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			Criteria categoryCriteria = new Criteria(Column.getColumn("AUDAction", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			categoryCriteria = categoryCriteria.and(new Criteria(Column.getColumn("AUDAction", "IS_DUMMY"), false, QueryConstants.EQUAL)); // dont show dummy action to UI Team
			ArrayList tablesList = new ArrayList();
			tablesList.add("AUDCategories");
			tablesList.add("AUDAction");
			DataObject actionDataObject = CommonUtil.getPersistence().get(tablesList, categoryCriteria);
			SortColumn sort = new SortColumn(Column.getColumn("AUDAction", "ACTION_ID"), true);
			actionDataObject.sortRows("AUDAction", new SortColumn[]{sort});
			for(Iterator actionIterator = actionDataObject.getRows("AUDAction"); actionIterator.hasNext();) {
				Row actionRow = (Row) actionIterator.next();
				Hashtable actionTable = new Hashtable();
				Long actionId = (Long) actionRow.get("ACTION_ID");
				actionTable.put("ACTION_ID", actionId);
				actionTable.put("ACTION_NAME", rb.getString((String) actionRow.get("ACTION_NAME")));
				actionTable.put("ACTION_DESCRIPTION", rb.getString((String) actionRow.get("ACTION_DESCRIPTION")));
				actionTable.put("IS_DEFAULT", actionRow.get("IS_DEFAULT"));
				actionsList.add(actionTable);
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
		return actionsList;
	}

	/**
	 * Returns the category's rule variables keyed by VARIABLE_ID, reading the joined
	 * AUDRuleVariables rows and localizing the name and display name. The query sorts by
	 * PRIORITY_ID, but the result is a HashMap, so its iteration order, and that of
	 * getVariablesForCategory, is not that priority order.
	 */
	public static HashMap<Long, Hashtable> getVariableIdVsListForCategory(Long categoryId) {
		HashMap<Long, Hashtable> variablesList = new HashMap<Long, Hashtable>();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDCategoryVariables"));
			Join join = new Join("AUDCategoryVariables", "AUDRuleVariables", new String[]{"VARIABLE_ID"}, new String[]{"VARIABLE_ID"}, Join.INNER_JOIN);
			selectQuery.addJoin(join);
			selectQuery.addSelectColumn(Column.getColumn("AUDCategoryVariables", "*"));
			selectQuery.addSelectColumn(Column.getColumn("AUDRuleVariables", "*"));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("AUDCategoryVariables", "PRIORITY_ID"), true));
			Criteria criteria = new Criteria(Column.getColumn("AUDCategoryVariables", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			for(Iterator iterator = dataObject.getRows("AUDRuleVariables"); iterator.hasNext();) {
				Row row = (Row) iterator.next();
				Hashtable hashtable = new Hashtable();
				hashtable.put("VARIABLE_ID", row.get("VARIABLE_ID"));
				hashtable.put("VARIABLE_DATATYPE", row.get("VARIABLE_DATATYPE"));
				hashtable.put("VARIABLE_NAME", rb.getString((String)row.get("VARIABLE_NAME")));
				hashtable.put("VARIABLE_DISPLAY_NAME", rb.getString((String)row.get("VARIABLE_DISPLAY_NAME")));
				hashtable.put("INPUT_TYPE", row.get("INPUT_TYPE"));
				variablesList.put((Long) row.get("VARIABLE_ID"), hashtable);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return variablesList;
	}

	/**
	 * Returns the values view of a map built fresh by this call, so it reflects only this call's
	 * query.
	 */
	public static Collection getVariablesForCategory(Long categoryId) {
		return getVariableIdVsListForCategory(categoryId).values();
	}

	/**
	 * Returns the category's SCHEMA_ID_GUID values in PRIORITY_ID order. The result is an empty
	 * array when there are no rows, but null when the query fails.
	 */
	public static String[] getSchemaClasses(Object categoryId) {
		String[] categorySchemaClasses = null;
		try {
			String tableName = "AUDCategorySchemaClasses";
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, "PRIORITY_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			ArrayList<String> categorySchemaClassList = new ArrayList<String>();
			for(Iterator iterator = dataObject.getRows(tableName); iterator.hasNext();) {
				Row objRow = (Row) iterator.next();
				String schemaIdGuid = (String) objRow.get("SCHEMA_ID_GUID");
				categorySchemaClassList.add(schemaIdGuid);
			}
			categorySchemaClasses = new String[categorySchemaClassList.size()];
			categorySchemaClasses = categorySchemaClassList.toArray(categorySchemaClasses);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return categorySchemaClasses;
	}

	/**
	 * Accepts any key type, but only a Long equal to a loaded CATEGORY_ID finds a Category; an
	 * Integer with the same value gives null.
	 */
	public Category getCategoryObject(Object categoryId) {
		return (Category) categories.get(categoryId);
	}

	/**
	 * Returns the live map, in priority order.
	 */
	public LinkedHashMap getCategories() {
		return categories;
	}
        
    public HashMap getSubCategories() {
        return subCategoryMap;
    }

	public String getSchemaTable(Long categoryId) {
		return (String) schemaTable.get(categoryId);
	}

	/**
	 * Builds a new ordered map for one category type from categoryTypeMap. A type with no
	 * categories gives a null list, and the loop then throws NullPointerException.
	 */
	public LinkedHashMap getCategories(Integer categoryType) {
		LinkedHashMap categoryMap = new LinkedHashMap();
		ArrayList categoryList = (ArrayList) categoryTypeMap.get(categoryType);
		for (Object object : categoryList) {
			categoryMap.put(object, getCategoryObject(object));
		}
		return categoryMap;
	}
        
    public HashMap getParentCategories() {
        return parentCategories;
    }
	
	/**
	 * Returns the SUB_CATEGORY_ID of the category with this CATEGORY_ID, or 0 when no row exists
	 * or the query fails.
	 */
	public static Long getSubCategoryId(Long categoryId) {
		Long parentCatId = (long) 0;
		try {
			Criteria crit = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"),
					                      categoryId,QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("AUDCategories",crit);
			if(dao != null && !dao.isEmpty()) {
				Row row = dao.getRow("AUDCategories");
				parentCatId = (Long) row.get("SUB_CATEGORY_ID");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return parentCatId;
	}
	
	/**
	 * Returns the live list, or null for an unknown parent id.
	 */
	public ArrayList getSubCategoryIds(Long parentCatId) {
		return (ArrayList) parentCatSubCatMap.get(parentCatId);
	}
	
    /**
     * Builds the monitor dashboard tree as JSON. It takes the top-level DashboardReports rows that
     * are not sub reports, are shown in the left tree and are in delegatedDashboard, then runs a
     * separate sub-report query for each, filtered the same way plus PARENT_ID. Rows named
     * "erp.home.layout.header.heading_dag" are dropped when getDAGCount reports none for the org.
     * A parent with sub-report rows gets a LIST and no ROUTE; a parent without any gets ROUTE and
     * MODEL_ID directly.
     */
    public static JSONArray getMonitorDashboard(Long orgId,ArrayList delegatedDashboard) {
        JSONArray retVal = new JSONArray();
        try{
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            SelectQuery sq=new SelectQueryImpl(Table.getTable("DashboardReports"));
            sq.addSelectColumn(Column.getColumn(null,"*"));
            sq.addSortColumn(new SortColumn(Column.getColumn("DashboardReports", "PRIORITY"), true));
            DAGDataSource dagDataSource     =   new DAGDataSource();
			Boolean isDagAvailable = dagDataSource.getDAGCount(orgId, null)>0;
            Criteria crit = new Criteria(Column.getColumn("DashboardReports", "IS_SUB_REPORT"),false,QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("DashboardReports", "SHOW_IN_LEFT_TREE"), true, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("DashboardReports", "REPORT_ID"), delegatedDashboard.toArray() , QueryConstants.IN));
            sq.setCriteria(crit);
            DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
            for(Iterator<Row> iterator = dataObject.getRows("DashboardReports"); iterator.hasNext();) {
                Row row = (Row) iterator.next();
				if(!isDagAvailable && row.get("REPORT_NAME").toString().equalsIgnoreCase("erp.home.layout.header.heading_dag"))
					continue;
                Long reportId = (Long) row.get("REPORT_ID");
                JSONObject reportsMap = new JSONObject();
                reportsMap.put("REPORT_ID", reportId);
                reportsMap.put("MENU_ID", reportId);
                reportsMap.put("REPORT_NAME", rb.getString((String) row.get("REPORT_NAME")));
                reportsMap.put("NAME", rb.getString((String) row.get("REPORT_NAME")));
                reportsMap.put("LAYOUT_NAME", (String) row.get("LAYOUT_NAME"));
                reportsMap.put("IS_SUB_REPORT", (Boolean) row.get("IS_SUB_REPORT"));
                SelectQuery subReportQuery=new SelectQueryImpl(Table.getTable("DashboardReports"));
                subReportQuery.addSelectColumn(Column.getColumn(null, "*"));
                subReportQuery.addSortColumn(new SortColumn(Column.getColumn("DashboardReports", "PRIORITY"), true));
                Criteria subReportCrit = new Criteria(Column.getColumn("DashboardReports", "IS_SUB_REPORT"),true,QueryConstants.EQUAL);
                subReportCrit = subReportCrit.and( new Criteria(Column.getColumn("DashboardReports", "SHOW_IN_LEFT_TREE"), true, QueryConstants.EQUAL));
				subReportCrit = subReportCrit.and( new Criteria(Column.getColumn("DashboardReports", "PARENT_ID"), reportId, QueryConstants.EQUAL));
                subReportCrit = subReportCrit.and(new Criteria(Column.getColumn("DashboardReports", "REPORT_ID"), delegatedDashboard.toArray() , QueryConstants.IN));
				subReportQuery.setCriteria(subReportCrit);                
                DataObject subReportDO = CommonUtil.getPersistence().get(subReportQuery);
                Boolean hasDropdown = false;
                JSONArray list = new JSONArray();
                for(Iterator<Row> subReportIterator = subReportDO.getRows("DashboardReports"); subReportIterator.hasNext();) {
                    // hasDropdown is set before the skip test, so a parent whose sub reports are
                    // all skipped still counts as having a dropdown.
                    hasDropdown = true;
                    Row subReportRow = (Row) subReportIterator.next();
					if(!isDagAvailable && subReportRow.get("REPORT_NAME").toString().equalsIgnoreCase("erp.home.layout.header.heading_dag"))
						continue;
                    Long subReportId = (Long) subReportRow.get("REPORT_ID");
                    JSONObject subReportJson = new JSONObject();
                    subReportJson.put("REPORT_ID", subReportId);
                    subReportJson.put("MENU_ID", subReportId);
                    subReportJson.put("REPORT_NAME", rb.getString((String) subReportRow.get("REPORT_NAME")));
					subReportJson.put("NAME", rb.getString((String) subReportRow.get("REPORT_NAME")));
					subReportJson.put("LAYOUT_NAME",(String)subReportRow.get("LAYOUT_NAME"));
					subReportJson.put("IS_SUB_REPORT",(Boolean)subReportRow.get("IS_SUB_REPORT"));
                    subReportJson.put("ROUTE","monitoring.dashboard");
                    subReportJson.put("MODEL_ID",subReportId);
                    list.put(subReportJson);
                }
                // Example: a parent whose sub reports were all skipped has hasDropdown true and an
                // empty list, so it is left out entirely. A parent with no sub-report rows is kept
                // as a leaf with its own route.
                if(hasDropdown){
                    if(list.length()>0)
                        reportsMap.put("LIST",list);
                    else
                        continue;
                } else {
                    reportsMap.put("ROUTE","monitoring.dashboard");
                    reportsMap.put("MODEL_ID",reportId);
				}
                retVal.put(reportsMap);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}	
                return retVal;
		}
		
    /**
     * Resolves each INPUT_COMPONENT_ID of the category through InputClientHandler and returns the
     * details in row order. On failure it returns the entries collected so far.
     */
    public static ArrayList getInputObjectClasses(Object categoryId){
        ArrayList categoryInputList = new ArrayList();
        try{
            Criteria criteria = new Criteria(Column.getColumn("CategoryInputMap", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("CategoryInputMap", criteria);
            InputClientHandler inputHandler = InputClientHandler.getInstance();
            for(Iterator iterator = dataObject.getRows("CategoryInputMap"); iterator.hasNext();) {
                Row inputObjRow = (Row) iterator.next();
                Long inputClientId = (Long) inputObjRow.get("INPUT_COMPONENT_ID");
                categoryInputList.add(inputHandler.getClientComponentsDetails(inputClientId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return categoryInputList;
    }
        
    /**
     * Returns the REPORT_ID of the dashboard whose LAYOUT_NAME is
     * "admp.home.layout.name.organisation_layout", falling back to 1 when no such row exists or
     * the lookup fails.
     */
    public static Long getOrgDashboardId() {
		Long retVal = 1L;
		try {
			Criteria crit = new Criteria(Column.getColumn("DashboardReports", "LAYOUT_NAME"),"admp.home.layout.name.organisation_layout", QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getCachedPersistence().get("DashboardReports", crit);
			Row orgRow = dataObject.getFirstRow("DashboardReports");
			if (orgRow != null) {
				retVal = (Long)orgRow.get("REPORT_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Joins ReportCategories to Reports and returns the fields of the report's category. The map
	 * is empty when the report is unknown.
	 */
	public static Map<String,Object> getReportCategoryDetails(Long reportID) {
		Map<String,Object> retVal = new HashMap<String,Object>();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportCategories"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			Criteria c = new Criteria(Column.getColumn("ReportCategories","REPORT_CATEGORY_ID"), Column.getColumn("Reports","REPORT_CATEGORY_ID"), QueryConstants.EQUAL);
			Join join1 = new Join("ReportCategories","Reports",c,Join.INNER_JOIN);
			Criteria c1 =  new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportID, QueryConstants.EQUAL);
			sq.addJoin(join1);
			sq.setCriteria(c1);
			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq); 
			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("ReportCategories");
				retVal.put("REPORT_CATEGORY_ID", (Long)row.get("REPORT_CATEGORY_ID"));
				retVal.put("NAME", row.get("NAME"));
				retVal.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
				retVal.put("DESCRIPTION", row.get("DESCRIPTION"));
				retVal.put("ICON_NAME", row.get("ICON_NAME"));
				retVal.put("MENU_STYLE", row.get("MENU_STYLE"));
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	

    
    /**
     * Finds the report's REPORT_CATEGORY_ID, then takes every AUDParentCategories row with that id
     * and the given CAT_TYPE whose tag is "NOT_APPLICABLE" or passes checkCanShowCategory without
     * an org. getCategoriesAndItsReports is attached to each kept row, and keys keep row order. An
     * unknown report leaves reportRow null, so the method returns an empty map from the catch.
     */
    public static Map<Long,Map<String,Object>> getParentCategoriesAndItsReports(Long categoryType, Long reportId) {
        Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
        try {
            Criteria reportCri = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            DataObject reportDao = CommonUtil.getPersistence().get("Reports", reportCri);
            Row reportRow = reportDao.getFirstRow("Reports");
            Criteria cri =  new Criteria(Column.getColumn("AUDParentCategories", "REPORT_CATEGORY_ID"), (Long)reportRow.get("REPORT_CATEGORY_ID"), QueryConstants.EQUAL);
            Criteria criteria = new Criteria(Column.getColumn("AUDParentCategories" , "CAT_TYPE"), categoryType, QueryConstants.EQUAL);
            cri = cri.and(criteria);
            DataObject dao = CommonUtil.getPersistence().get("AUDParentCategories",cri);
            Iterator<Row> iterator = dao.getRows("AUDParentCategories");
            while(iterator.hasNext()){
                Row row = iterator.next();
                Long parentCatId = (Long) row.get("PARENT_CATEGORY_ID");
                String displayVersion = (String) row.get("SUPPORTED_VERSION");
                if(displayVersion.equals("NOT_APPLICABLE") || checkCanShowCategory(displayVersion))
                {
                    Map<String,Object> tempParentMap = new LinkedHashMap<String,Object>();
					// Categories are collected only for parents that were kept; hidden parents
					// skip this query.
					Map categoriesMap = getCategoriesAndItsReports( parentCatId, categoryType);
					tempParentMap.put("PARENT_CATEGORY_NAME", row.get("PARENT_CATEGORY_NAME"));
					tempParentMap.put("PRIORITY", row.get("PRIORITY"));
					tempParentMap.put("PARENT_CATEGORY_ID", row.get("PARENT_CATEGORY_ID"));
					tempParentMap.put("CATEGORIES", categoriesMap);
					retVal.put(parentCatId, tempParentMap);
                }                
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Looks only at the first AUDCategories row of the parent, so the result holds at most one
     * category. Its reports come from getReports for that row's sub category with no org or
     * category filter. A parent with no categories makes row null and yields an empty map.
     */
    public static Map<Long,Map<String,Object>> getCategoriesAndItsReports(Long parentCatId, Long categoryType) {
        Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
        try {    
            Criteria c = new Criteria(Column.getColumn("AUDCategories", "PARENT_CATEGORY_ID"), parentCatId, QueryConstants.EQUAL);        
            DataObject dao = CommonUtil.getPersistence().get("AUDCategories", c);
            Row row = dao.getFirstRow("AUDCategories");             
             String displayVersion = (String) row.get("SUPPORTED_VERSION");
             Long categoryId = (Long) row.get("CATEGORY_ID");
            if(displayVersion.equals("NOT_APPLICABLE") || checkCanShowCategory(displayVersion))
            {
                    Map<String,Object> categoriesMap = new HashMap<String, Object>();		
					categoriesMap.put("CATEGORY_ID", categoryId);
					categoriesMap.put("CATEGORY_NAME", row.get("CATEGORY_NAME"));
					categoriesMap.put("REPORTS",getReports("Audit", (Long)row.get("SUB_CATEGORY_ID"), displayVersion, null,null));
					retVal.put(categoryId, categoriesMap);
            }            
        }          
        catch (Exception ex) {
        ex.printStackTrace();
    }
        return retVal;
    }
    
	/**
	 * Rebuilds the sub-category hierarchy of the report's REPORT_CATEGORY_ID from a cached join of
	 * ReportsSubCategory and Reports, sorted by sub-category priority and then report priority.
	 * The empty delegation list means no category filter in getFromSubCategories, and the null org
	 * id is passed to the org-specific version checks. An unknown report returns an empty map.
	 */
	public static Map<Long,Map<String,Object>> getRelatedReports(Long reportID){
		ArrayList<Long> delgatedCategories = new ArrayList<Long>(); 
		Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
		try{  
		Criteria c2 = new Criteria(Column.getColumn("Reports", "REPORT_ID"),reportID,QueryConstants.EQUAL);
	    DataObject reportDO = CommonUtil.getCachedPersistence().get("Reports",c2); 
	    Row reportRow = null;
	    // Only the first Reports row is used. If there is none, reportRow stays null and the
	    // hierarchy build is skipped.
	    Iterator<Row> iterator = reportDO.getRows("Reports");
	    if(iterator.hasNext())
	    {
	    reportRow = (Row) iterator.next(); 
	    }
	    
	    SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportsSubCategory"));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory","SUB_CATEGORY_ID"), Column.getColumn("Reports","SUB_CATEGORY_ID"), QueryConstants.EQUAL);
		Join join1 = new Join("ReportsSubCategory", "Reports", c1, Join.INNER_JOIN);
		sq.addJoin(join1);
		sq.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory", "PRIORITY"), true));
		sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "PRIORITY"), true));
		DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
	    if(reportRow != null)
                {     retVal = getSubCategoriesAndItsReports("Audit", (Long)reportRow.get("REPORT_CATEGORY_ID"), dataObject, null, delgatedCategories);
            }
                
        } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    return retVal;
	}
    
    /**
     * Reads all AUDCategories rows and keeps those of the given type whose tag is "NOT_APPLICABLE"
     * or passes checkCanShowCategory without an org, attaching each category's reports from
     * getReports("Audit", ...). Keys follow the row order of the unsorted fetch.
     */
    public static Map<Long,Map<String,Object>> getCategoriesAndItsReports(Integer categoryType) {
        Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
        try {
            CommonUtil.getPersistence().get("AUDParentCategories", (Criteria)null);
            DataObject dataObject = CommonUtil.getPersistence().get("AUDCategories", (Criteria)null);
            Criteria c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"), categoryType, QueryConstants.EQUAL);                        
            for(Iterator<Row> iterator = dataObject.getRows("AUDCategories",c); iterator.hasNext();) {
                Row row = iterator.next();                
				String displayVersion = (String) row.get("SUPPORTED_VERSION");
                Long categoryId = (Long) row.get("CATEGORY_ID");
                if(displayVersion.equals("NOT_APPLICABLE") || checkCanShowCategory(displayVersion))
                {
                    Map<String,Object> categoriesMap = new HashMap<String, Object>();		
                    categoriesMap.put("CATEGORY_ID", categoryId);
                    categoriesMap.put("CATEGORY_NAME", row.get("CATEGORY_NAME"));
                   categoriesMap.put("REPORTS",getReports("Audit", (Long)row.get("SUB_CATEGORY_ID"), displayVersion, null,null));
                   retVal.put(categoryId, categoriesMap);
                } 
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Lists the visible parent categories of a CAT_TYPE for one org, each with its visible
     * categories from getCategoriesToDisplay. Category rows are fetched once and reused for every
     * parent, filtered in memory by PARENT_CATEGORY_ID.
     */
    public static Map<Long,Map<String,Object>> getParentCategoriesToDisplay(Long categoryType, Long orgId) {
        Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>> ();
        try {
            DataObject dao = CommonUtil.getPersistence().get("AUDParentCategories",(Criteria)null);
            Criteria cc = new Criteria(Column.getColumn("AUDParentCategories", "CAT_TYPE"), categoryType, QueryConstants.EQUAL);
            Criteria c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"), categoryType, QueryConstants.EQUAL);
			DataObject subCatDao = CommonUtil.getPersistence().get("AUDCategories",c);
            for(Iterator<Row> iterator = dao.getRows("AUDParentCategories",cc); iterator.hasNext();){
                Row row = iterator.next();
                String catName = (String)row.get("PARENT_CATEGORY_NAME");
                Long parentCatId = (Long)row.get("PARENT_CATEGORY_ID");
                String displayVersion = (String)row.get("SUPPORTED_VERSION");
                if(displayVersion.equals("NOT_APPLICABLE") || checkCanShowReport(orgId, displayVersion))
                {
                    Object subCategories = getCategoriesToDisplay(subCatDao, parentCatId, orgId);
					Map<String,Object> tempMap = new LinkedHashMap<String,Object>();
					tempMap.put("CATEGORY_NAME", catName);
					tempMap.put("CATEGORY_ID",parentCatId);
					tempMap.put("SUB_CATEGORY",subCategories);
					retVal.put(parentCatId, tempMap);
                }
            }            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

	// code for getting aud category details with reports
	
	public static JSONArray getParentCategoriesToDisplayEmber(Long categoryType, Long orgId,ArrayList delegatedCategoires) {
		JSONArray retVal = new JSONArray();
		try {
			DataObject dao = CommonUtil.getPersistence().get("AUDParentCategories",(Criteria)null);
			Criteria cc = new Criteria(Column.getColumn("AUDParentCategories", "CAT_TYPE"), categoryType, QueryConstants.EQUAL);
			Criteria c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"), categoryType, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("AUDCategories","CATEGORY_ID"),delegatedCategoires.toArray(),QueryConstants.IN));
			DataObject subCatDao = CommonUtil.getPersistence().get("AUDCategories",c);
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			for(Iterator<Row> iterator = dao.getRows("AUDParentCategories",cc); iterator.hasNext();){
				JSONObject reportList = new JSONObject();
				Row row = iterator.next();
				String catName = (String)row.get("PARENT_CATEGORY_NAME");
				if(catName.equalsIgnoreCase("erp.reports.title.content_search_reports"))
					continue;
				reportList.put("group", rb.getString(catName));
				Long parentCatId = (Long)row.get("PARENT_CATEGORY_ID");
				String displayVersion = (String)row.get("SUPPORTED_VERSION");
				JSONArray cat = new JSONArray();
				if(displayVersion.equals("NOT_APPLICABLE") || checkCanShowReport(orgId, displayVersion))
				{
					// c is reused here for the per-parent filter. The category DataObject was
					// already fetched with the earlier criteria, so reassigning c does not change
					// what was loaded.
					c = new Criteria(Column.getColumn("AUDCategories", "PARENT_CATEGORY_ID"), parentCatId, QueryConstants.EQUAL);        
					Iterator<Row> iter = subCatDao.getRows("AUDCategories",c);                
					while(iter.hasNext()) {
					Row r = iter.next();                
						String displayVer = (String) r.get("SUPPORTED_VERSION");
						Long categoryId = (Long) r.get("CATEGORY_ID");
						if(!displayVer.equals("NOT_APPLICABLE") && !checkCanShowReport(orgId, displayVer))
							continue;
						JSONObject catObj = new JSONObject();
						catObj.put("value", categoryId);
						catObj.put("name", rb.getString((String)r.get("CATEGORY_NAME")));
						cat.put(catObj);
					}
				}                  
				reportList.put("option", cat);
				retVal.put(reportList);
			}       
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
    
    /**
     * Filters the supplied AUDCategories rows to one parent and keeps those whose tag is
     * "NOT_APPLICABLE" or passes checkCanShowReport for the org. It returns the id and raw name of
     * each category in row order. No query runs here; the caller supplies the rows.
     */
    public static Map<Long,Map<String,Object>> getCategoriesToDisplay(DataObject dataObject, Long parentCatId, Long orgId) {
        Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();        
        try{            
            Criteria c = new Criteria(Column.getColumn("AUDCategories", "PARENT_CATEGORY_ID"), parentCatId, QueryConstants.EQUAL);
            
            for(Iterator<Row> iterator = dataObject.getRows("AUDCategories", c); iterator.hasNext();) {                
                Row row = iterator.next();                
				String displayVersion = (String) row.get("SUPPORTED_VERSION");
                Long categoryId = (Long) row.get("CATEGORY_ID");
                if(!displayVersion.equals("NOT_APPLICABLE") && !checkCanShowReport(orgId, displayVersion))
					continue;
				Map<String,Object> categoriesMap = new HashMap<String, Object>();		
				categoriesMap.put("CATEGORY_ID", categoryId);
				categoriesMap.put("CATEGORY_NAME", row.get("CATEGORY_NAME"));
				retVal.put(categoryId, categoriesMap);
            }            
        }          
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
    /**
     * Same filter as the DataObject overload, but it fetches every AUDCategories row itself and
     * selects by CATEGORY_TYPE instead of by parent.
     */
    public static Map<Long,Map<String,Object>> getCategoriesToDisplay(Long categoryType, Long orgId) {
		Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();		
		try{
			DataObject dataObject = CommonUtil.getPersistence().get("AUDCategories", (Criteria)null);
			Criteria c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"), categoryType, QueryConstants.EQUAL);
			
			for(Iterator<Row> iterator = dataObject.getRows("AUDCategories", c); iterator.hasNext();) {                
                Row row = iterator.next();                
				String displayVersion = (String) row.get("SUPPORTED_VERSION");
                Long categoryId = (Long) row.get("CATEGORY_ID");
                if(!displayVersion.equals("NOT_APPLICABLE") && !checkCanShowReport(orgId, displayVersion))
					continue;
				Map<String,Object> categoriesMap = new HashMap<String, Object>();		
				categoriesMap.put("CATEGORY_ID", categoryId);
				categoriesMap.put("CATEGORY_NAME", row.get("CATEGORY_NAME"));
				retVal.put(categoryId, categoriesMap);
			}
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
		return retVal;
	}

    /**
     * Collects the reports of one sub category that have a non-deleted AUDReportConfig row,
     * optionally narrowed to one category and one org. A report passes when displayVersion is
     * "BOTH" or when checkCanShowReport accepts it for the report's own org from getReportOrgId,
     * which costs one extra query per report. Result keys are REPORT_IDs in priority order:
     * descending for "ContentSearch", ascending otherwise.
     */
    private static Map<Long,Map<String,Object>> getReports(String categoryType, Long subCategoryId, String displayVersion, Long organizationId,Long categoryId) {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Map<Long, Map<String,Object>> retVal = new LinkedHashMap<Long, Map<String,Object>>();
        try{          
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Reports"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            if(categoryType.equalsIgnoreCase("ContentSearch"))
                sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "PRIORITY"), false));
            else
                sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "PRIORITY"), true));
            Join join = new Join("Reports", "AUDReportConfig",
                                new String[] {"REPORT_ID"},new String[] {"REPORT_ID"}, Join.INNER_JOIN);
            sq.addJoin(join);            
			Criteria crit1= new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL);
			if(categoryId != null)
			crit1 = crit1.and( new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
            if(organizationId != null)
			crit1 = crit1.and( new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), organizationId, QueryConstants.EQUAL));
			sq.setCriteria(crit1);

            DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
            Criteria c = new Criteria(Column.getColumn("Reports", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL);
            boolean isServerLicense = false;
            // The sub-category filter runs in memory over the joined rows; it does not narrow the
            // query itself.
            for(Iterator<Row> iterator = dataObject.getRows("Reports", c); iterator.hasNext();) {
                Row row = iterator.next();                
                Long reportId = (Long) row.get("REPORT_ID");
				Long orgId = getReportOrgId(reportId);
				if(displayVersion.equals("BOTH") || checkCanShowReport(orgId, displayVersion))
				{
					Map<String,Object> reportsMap = new HashMap<String,Object>();
					reportsMap.put("REPORT_ID", reportId);
					reportsMap.put("TITLE", ScheduledDetails.getString(rb,(String)row.get("TITLE")) );
					reportsMap.put("PRIORITY", row.get("PRIORITY"));
					reportsMap.put("DESCRIPTION", row.get("DESCRIPTION"));
					// getReporLink adds a link prefix only for the "Audit" and "Monitor" types.
					reportsMap.put("REPORTLINK",getReporLink(categoryType,reportId,row.get("DEFAULT_FILTER"))); 
					// IS_DEFAULT comes from the first config row of this report in the fetched
					// set; when there is no such row, the key is absent.
					Iterator iterator2 = dataObject.getRows("AUDReportConfig",new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"),reportId,QueryConstants.EQUAL));
					if(iterator2.hasNext())
					reportsMap.put("IS_DEFAULT",((Row)iterator2.next()).get("IS_DEFAULT"));
					retVal.put(reportId,reportsMap);
				}                	
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
	
	/**
	 * Returns the org of the first non-deleted config row for the report, or 0 when none exists,
	 * because the null row throws inside the try.
	 */
	public static Long getReportOrgId(Long reportId)
    {
        try
        {
            Criteria reportCrit =   new Criteria(Column.getColumn("AUDReportConfig","DELETED"), false, QueryConstants.EQUAL);
            reportCrit          =   reportCrit.and(new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            DataObject reportDO =   CommonUtil.getPersistence().get("AUDReportConfig",reportCrit);
            Row reportRow       =   reportDO.getRow("AUDReportConfig");
            return (Long)reportRow.get("ORG_ID");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return 0L;
    }
	
    /**
     * Creates a report table shaped like an existing schema table. Columns copy name, description,
     * type, max length and nullability. The primary key keeps the schema's key columns in column
     * order, each foreign key is recreated one-way under a new name, and each column of each
     * source index gets its own single-column index. When UNIQUE_ID is part of the key, that
     * column is then rebuilt as an auto-increment primary key with raw DDL. Exceptions before the
     * DDL step propagate to the caller.
     */
    public static String createReportTable(String schemaTable, String reportTable) throws Exception {
        TableDefinition schemaTableDef = MetaDataUtil.getTableDefinitionByName(schemaTable);
        PrimaryKeyDefinition primaryKeyDef = schemaTableDef.getPrimaryKey();
        List<String> primaryColumns = (List<String>) primaryKeyDef.getColumnList();
        Collection fkCollections = schemaTableDef.FKDefs();
        List<IndexDefinition> indexDefList = schemaTableDef.getIndexes();
        
        PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
        pkDef.setName(reportTable + "_pkey");
       
        TableDefinition newTableDef = new TableDefinition();
        newTableDef.setTableName(reportTable);
        List columnList = schemaTableDef.getColumnList();        
		for(int i = 0; i < columnList.size(); i++) {
			ColumnDefinition colDef = (ColumnDefinition)columnList.get(i);
			ColumnDefinition tempColDef = new ColumnDefinition();
			tempColDef.setColumnName(colDef.getColumnName());
			tempColDef.setDescription(colDef.getDescription());
			tempColDef.setDataType(colDef.getDataType());
			tempColDef.setMaxLength(colDef.getMaxLength());
            tempColDef.setNullable(colDef.isNullable());
			newTableDef.addColumnDefinition(tempColDef);
            String columnName = colDef.getColumnName();
            if(primaryColumns.contains(columnName)) {
                pkDef.addColumnName(columnName);
            }
        }
        pkDef.setTableName(reportTable);
        newTableDef.setPrimaryKey(pkDef);
        for(Object fkCollection : fkCollections) {
			ForeignKeyDefinition fkDef = (ForeignKeyDefinition)fkCollection;
			// The name combines the report table, the current time in milliseconds and a random
			// integer, so foreign keys created in the same loop or in repeated runs get different
			// names.
			String fkName = reportTable + "_FK" + System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger();
			ForeignKeyDefinition tempfkDef = new ForeignKeyDefinition();
			tempfkDef.setName(fkName);
			tempfkDef.setMasterTableName(fkDef.getMasterTableName());
			tempfkDef.setSlaveTableName(reportTable);
			tempfkDef.setBidirectional(false);
			tempfkDef.setForeignKeyColumns(fkDef.getForeignKeyColumns());
			newTableDef.addForeignKey(tempfkDef);
		}
        if(indexDefList != null) {
            for(int i = 0; i < indexDefList.size(); i++) {
                IndexDefinition indexDef = (IndexDefinition) indexDefList.get(i);
                List<String> indexColList = (List<String>) indexDef.getColumns();
                for(int j = 0; j < indexColList.size(); j++) {
                    // Example: report table "R" with index 0 on (A, B) and index 1 on (C) yields
                    // "R_idx01" on A, "R_idx02" on B and "R_idx11" on C. A composite source index
                    // thus becomes separate single-column indexes.
                    String indexName = reportTable + "_idx" + i + (j+1);
                    IndexDefinition tempIndexDef = new IndexDefinition();
                    tempIndexDef.setName(indexName);
                    tempIndexDef.addColumn(indexColList.get(j));
                    newTableDef.addIndex(tempIndexDef);
                }
            }
        }
        // The table is created under the "erp" module name.
        CommonUtil.getPersistence().createTable("erp", newTableDef);
        if(primaryColumns.contains("UNIQUE_ID")) {
            String query = "alter table "+reportTable+" drop CONSTRAINT" +reportTable+"_pkey";
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            // On mssql the primary-key constraint is dropped first, because a column cannot be
            // dropped while a constraint references it. UNIQUE_ID is then added back as a BIGINT
            // IDENTITY(1,1), and the constraint is recreated under the same name.
            if(dbServerName.equalsIgnoreCase("mssql"))
            {
                query ="alter table "+reportTable+" drop CONSTRAINT " +reportTable+"_pkey";
                // RunUpdateQuery prints and swallows errors, so a failed step does not stop the
                // statements after it.
                RunUpdateQuery(query);
                query ="alter table "+reportTable+" drop column UNIQUE_ID";
                RunUpdateQuery(query);
                query ="alter table "+reportTable+" add UNIQUE_ID BIGINT IDENTITY(1,1)"; 
                RunUpdateQuery(query);
                query ="alter table "+reportTable+" add CONSTRAINT "+reportTable+"_pkey PRIMARY KEY (UNIQUE_ID)";
                RunUpdateQuery(query);                
            }else
            {
                // Other databases drop the column directly, then add it back in one statement with
                // the generator's auto-increment type and the primary key.
                query ="alter table "+reportTable+" drop column UNIQUE_ID";
                RunUpdateQuery(query);
                QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
                query ="alter table "+reportTable+" add UNIQUE_ID "+qr.getAutoIncrementString()+",ADD PRIMARY KEY (UNIQUE_ID)"; 
                RunUpdateQuery(query);
            }
        }
        return reportTable;
           
    }
    /**
     * Returns, as a string, the first REPORT_ID of the first category of the type (in fetch order)
     * that has any visible report, or null when no category has one. The casts rely on
     * getCategoriesAndItsReports storing HashMaps and on getReports returning a LinkedHashMap.
     */
    public static String getDefaultReport(Integer categoryType) {
        for (Iterator iterator = getCategoriesAndItsReports(categoryType).values().iterator(); iterator.hasNext();) {
            HashMap catDetails = (HashMap) iterator.next();
            LinkedHashMap repDetails = (LinkedHashMap) catDetails.get("REPORTS");
            if(!repDetails.isEmpty()) {
                HashMap reportDetails = (HashMap) repDetails.values().iterator().next();
                return reportDetails.get("REPORT_ID").toString();
            }
        }
        return null;
    }
    
    /**
     * Runs one DDL or DML string on its own connection. Failures are printed, never thrown, and
     * the statement and connection are closed in every case.
     */
    public static void RunUpdateQuery(String query)
    {
        RelationalAPI rapi  = RelationalAPI.getInstance();   
        Connection con      = null;
        Statement stmt      = null; 
        try
        {
            con                             = rapi.getConnection();
            stmt                            = con.createStatement();
            stmt.executeUpdate(query);
        }
        catch(Exception exp)
        {
        	exp.printStackTrace();
        }
        finally
        {
            DBUtil.safeClose(stmt,con);
        }
    }
	
	/**
	 * The argument is matched against CATEGORY_ID, and that row's PARENT_CATEGORY_ID is returned;
	 * 0 when no row exists or the query fails.
	 */
	public static Long getParentCategoryId(Long subCategoryId) {
		Long parentCatId = (long) 0;
		try {
			Criteria crit = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"),
					                      subCategoryId,QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("AUDCategories",crit);
			if(dao != null && !dao.isEmpty()) {
				Row row = dao.getRow("AUDCategories");
				parentCatId = (Long) row.get("PARENT_CATEGORY_ID");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return parentCatId;
	}
    
  
     /**
      * Walks getReportsHierarchy and returns the AUD_CAT_ID of the first entry in the first
      * AUD_CAT_LIST, under the first sub category of the first report category; each break ends
      * its loop after one pass. Returns 0 when any of those first levels is empty. Sub-category
      * maps without AUD_CAT_LIST, such as those built for report category id 1, leave audList null
      * and end in the catch with 0.
      */
     public static Long getFirstCategoryId(String categoryType, Long orgId)
     {
        Long retVal = 0L;
        try
        {
            Map<Long, Map<String,Object>> rootCategories = getReportsHierarchy(categoryType, orgId);
            for(Iterator categoriesIterator = rootCategories.values().iterator(); categoriesIterator.hasNext();)
            {
                Map<String,Object> categoryDetails = (Map<String,Object>) categoriesIterator.next();
                Map<Long,Map<String,Object>> subCategories = (Map<Long,Map<String,Object>>) categoryDetails.get("SUBCATEGORIES");
                for(Iterator subCategoryiterator = subCategories.values().iterator(); subCategoryiterator.hasNext();)
                {
                    Map<String,Object> subcategoryDetails = (Map<String,Object>) subCategoryiterator.next();
                    ArrayList audList = (ArrayList) subcategoryDetails.get("AUD_CAT_LIST");
                    for(Iterator catIterator = audList.iterator(); catIterator.hasNext();)
                    {
                        HashMap AUDCategoryDetails = (HashMap) catIterator.next();
                        retVal = (Long) AUDCategoryDetails.get("AUD_CAT_ID");
                        break;
                    }
                    break;
                }
                break;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return retVal;
    }
	
	/**
	 * Returns the id of the first AUDCategories row with the given SUB_CATEGORY_ID. When there is
	 * none, the null row throws inside the try and the result is null.
	 */
	public static Long getFirstCategoryId(Long subCatId) {
		Long catId = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"),
					                      subCatId,QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("AUDCategories",crit);
			Row row = dao.getRow("AUDCategories");
			catId = (Long) row.get("CATEGORY_ID");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return catId;
	}

  /**
   * Builds one getReportsHierarchy result per organisation, keyed by the "OrgId" of each entry
   * from OrgSettingsUtil.getOrgDetails, in list order.
   */
  public static LinkedHashMap getOrgBasedReportsHierarchy(String categoryType)
  {
    LinkedHashMap retVal = new LinkedHashMap();
    try
    {
     List orgList = OrgSettingsUtil.getOrgDetails();
     for(int i=0;i<orgList.size();i++)
     {
       Map orgMap = (Map)orgList.get(i);
       Long orgId = (Long)orgMap.get("OrgId");
       retVal.put(orgId,getReportsHierarchy(categoryType,orgId));
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    return retVal;
  }

    /**
     * Passing null as the delegation list means the helpers apply no category filter.
     */
    public static LinkedHashMap getReportsHierarchy(String categoryType, Long orgId){
    	return getReportsHierarchy(categoryType,orgId,null);
    }
    
    /**
     * Builds the report tree keyed by REPORT_CATEGORY_ID. With categoryType "Reports" the query
     * joins ReportCategories to AUDParentCategories and AUDCategories; any other type joins
     * ReportsSubCategory and Reports; a null type selects both the "audit" and "monitor"
     * categories. The same fetched DataObject then feeds canShowSubCategories and
     * getSubCategoriesAndItsReports, which read whichever tables this query joined.
     */
    public static LinkedHashMap getReportsHierarchy(String categoryType, Long orgId,ArrayList delegatedCategories)
    {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        LinkedHashMap retVal = new LinkedHashMap();
        
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportCategories"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c = null;
            if(categoryType != null)
            	c = new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), categoryType, QueryConstants.EQUAL);
            else{
            	c = new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), "audit", QueryConstants.EQUAL);
            	c = c.or(new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), "monitor", QueryConstants.EQUAL));
            }
                            
            if(categoryType != null && categoryType.equals("Reports"))
            {
                if(c!= null)
                {
                    c = c.and( new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), Column.getColumn("AUDParentCategories", "REPORT_CATEGORY_ID"), QueryConstants.EQUAL));
                }
                else
                {
                    c = new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), Column.getColumn("AUDParentCategories", "REPORT_CATEGORY_ID"), QueryConstants.EQUAL);
                } 
                
                Criteria c1 = new Criteria(Column.getColumn("AUDParentCategories", "PARENT_CATEGORY_ID"), Column.getColumn("AUDCategories", "PARENT_CATEGORY_ID"), QueryConstants.EQUAL);
                Join join1    = new Join("ReportCategories", "AUDParentCategories", c, Join.INNER_JOIN);
                Join join2 = new Join("AUDParentCategories", "AUDCategories", c1, Join.INNER_JOIN);
                sq.addJoin(join1);
                sq.addJoin(join2);
                sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories", "PRIORITY"), true));
                sq.addSortColumn(new SortColumn(Column.getColumn("AUDParentCategories", "PRIORITY"), true));
                sq.addSortColumn(new SortColumn(Column.getColumn("AUDCategories", "PRIORITY_ID"), true));
            }
            else
            {
                Join join1     = new Join("ReportCategories", "ReportsSubCategory", c, Join.INNER_JOIN);
                Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"), Column.getColumn("Reports", "SUB_CATEGORY_ID"), QueryConstants.EQUAL);
                Join join2 = new Join("ReportsSubCategory", "Reports", c1, Join.INNER_JOIN);
                sq.addJoin(join1);
                sq.addJoin(join2);
                sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories", "PRIORITY"), true));
                sq.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory", "PRIORITY"), true));
                sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "PRIORITY"), true));
            }
            DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
            for(Iterator<Row> iterator = dataObject.getRows("ReportCategories"); iterator.hasNext();)
            {
                Map<String, Object> reportCategoriesMap = new HashMap<String, Object>();
                Row row = (Row) iterator.next();
                Long reportCategoryId = (Long) row.get("REPORT_CATEGORY_ID");
                reportCategoriesMap.put("REPORT_CATEGORY_ID", reportCategoryId);
                // The report category names "Audit" and "Advanced Audit" get localized titles;
                // every other name is used raw.
                if(row.get("NAME").toString().equalsIgnoreCase("Audit"))
                {
                	reportCategoriesMap.put("NAME",rb.getString("erp.audit.left_tree.title_audit"));
                }
                else if(row.get("NAME").toString().equalsIgnoreCase("Advanced Audit"))
                {
                	reportCategoriesMap.put("NAME",rb.getString("erp.audit.left_tree.title_advance_audit"));
                }
                else
                	reportCategoriesMap.put("NAME", row.get("NAME"));
                reportCategoriesMap.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
                reportCategoriesMap.put("DESCRIPTION", row.get("DESCRIPTION"));
                reportCategoriesMap.put("ICON_NAME", row.get("ICON_NAME"));
                reportCategoriesMap.put("MENU_STYLE", row.get("MENU_STYLE"));
                reportCategoriesMap.put("CAN_SHOW_SUBCATEGORIES",canShowSubCategories(reportCategoryId, dataObject,delegatedCategories) );
                reportCategoriesMap.put("SUBCATEGORIES", getSubCategoriesAndItsReports(categoryType, reportCategoryId, dataObject, orgId,delegatedCategories) );
                retVal.put(reportCategoryId, reportCategoriesMap);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return retVal;
    }
	
	/**
	 * Runs the same query as getReportsHierarchy, but NAME is always the localized DISPLAY_NAME. A
	 * report category is kept only when it has at least one sub category and
	 * CAN_SHOW_SUBCATEGORIES is true. The delegated category list filters the AUDCategories rows
	 * that both helpers consider.
	 */
	public static LinkedHashMap getDelegatedReportsHierarchy(String categoryType, Long orgId,ArrayList<Long> delgatedCategories)
    {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        LinkedHashMap retVal = new LinkedHashMap();
        
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportCategories"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c = null;
            if(categoryType != null)
            	c = new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), categoryType, QueryConstants.EQUAL);
            else{
            	c = new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), "audit", QueryConstants.EQUAL);
            	c = c.or(new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), "monitor", QueryConstants.EQUAL));
            }
                            
            if(categoryType != null && categoryType.equals("Reports"))
            {
                if(c!= null)
                {
                    c = c.and( new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), Column.getColumn("AUDParentCategories", "REPORT_CATEGORY_ID"), QueryConstants.EQUAL));
                }
                else
                {
                    c = new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), Column.getColumn("AUDParentCategories", "REPORT_CATEGORY_ID"), QueryConstants.EQUAL);
                } 
                
                Criteria c1 = new Criteria(Column.getColumn("AUDParentCategories", "PARENT_CATEGORY_ID"), Column.getColumn("AUDCategories", "PARENT_CATEGORY_ID"), QueryConstants.EQUAL);
                Join join1    = new Join("ReportCategories", "AUDParentCategories", c, Join.INNER_JOIN);
                Join join2 = new Join("AUDParentCategories", "AUDCategories", c1, Join.INNER_JOIN);
                sq.addJoin(join1);
                sq.addJoin(join2);
                sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories", "PRIORITY"), true));
                sq.addSortColumn(new SortColumn(Column.getColumn("AUDParentCategories", "PRIORITY"), true));
                sq.addSortColumn(new SortColumn(Column.getColumn("AUDCategories", "PRIORITY_ID"), true));
            }
            else
            {
                Join join1     = new Join("ReportCategories", "ReportsSubCategory", c, Join.INNER_JOIN);
                Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"), Column.getColumn("Reports", "SUB_CATEGORY_ID"), QueryConstants.EQUAL);
                Join join2 = new Join("ReportsSubCategory", "Reports", c1, Join.INNER_JOIN);
                sq.addJoin(join1);
                sq.addJoin(join2);
                sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories", "PRIORITY"), true));
                sq.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory", "PRIORITY"), true));
                sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "PRIORITY"), true));
            }
            DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
            for(Iterator<Row> iterator = dataObject.getRows("ReportCategories"); iterator.hasNext();)
            {
                Map<String, Object> reportCategoriesMap = new HashMap<String, Object>();
                Row row = (Row) iterator.next();
                Long reportCategoryId = (Long) row.get("REPORT_CATEGORY_ID");
                reportCategoriesMap.put("REPORT_CATEGORY_ID", reportCategoryId);
                reportCategoriesMap.put("NAME", rb.getString((String) row.get("DISPLAY_NAME")));
                reportCategoriesMap.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
                reportCategoriesMap.put("DESCRIPTION", row.get("DESCRIPTION"));
                reportCategoriesMap.put("ICON_NAME", row.get("ICON_NAME"));
                reportCategoriesMap.put("MENU_STYLE", row.get("MENU_STYLE"));
                reportCategoriesMap.put("CAN_SHOW_SUBCATEGORIES",canShowSubCategories(reportCategoryId, dataObject,delgatedCategories) );
                Map subCategories = getSubCategoriesAndItsReports(categoryType, reportCategoryId, dataObject, orgId,delgatedCategories);
                reportCategoriesMap.put("SUBCATEGORIES", subCategories );
                // Both conditions must hold: a category whose sub-category map is empty is dropped
                // even when the show flag is true.
                if(subCategories.size()>0 && (Boolean)reportCategoriesMap.get("CAN_SHOW_SUBCATEGORIES"))
                	retVal.put(reportCategoryId, reportCategoriesMap);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return retVal;
    }
	
	/**
	 * Appends one JSON menu entry to bottomTreeRowList for each ERPLHSPanelMenu row of the named
	 * tab, limited to delgatedMenus, excluding "Action Configuration" and sorted by PRIORITY.
	 * Unlike most methods here, failures propagate to the caller.
	 */
	public static void getBottomTreeRowList(String tab,JSONArray bottomTreeRowList,ArrayList<Long> delgatedMenus) throws Exception{
		
			JSONObject menu = new JSONObject();
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String alertName = rb.getString("erp.home.layout.tab.alerts"); 
			int tabId = -1;
		    DataObject dataObject = null;
            dataObject = dataObject = CommonUtil.getPersistence().get("ERPTabs", new Criteria(Column.getColumn("ERPTabs", "TAB_NAME"), tab, QueryConstants.EQUAL));
			// tabId stays -1 when the tab name is unknown, and the menu query is then filtered on
			// that value.
			if(dataObject.size("ERPTabs")>0)
			{
				Row row = dataObject.getFirstRow("ERPTabs");
				tabId = Integer.parseInt(row.get("TAB_ID").toString());
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ERPLHSPanelMenu"));
            Criteria c = new Criteria(Column.getColumn("ERPLHSPanelMenu", "TAB_ID"), tabId, QueryConstants.EQUAL);
            c = c.and( new Criteria(Column.getColumn("ERPLHSPanelMenu", "MENU_ID") , delgatedMenus.toArray() , QueryConstants.IN)); 
			c = c.and(new Criteria(Column.getColumn("ERPLHSPanelMenu", "MENU_NAME"), "Action Configuration", QueryConstants.NOT_EQUAL));
			SortColumn sortColumn = new SortColumn(Column.getColumn("ERPLHSPanelMenu", "PRIORITY"), true);
            selectQuery.addSelectColumn(Column.getColumn(null , "*"));
            selectQuery.setCriteria(c);
            selectQuery.addSortColumn(sortColumn);
            DataObject configurationDataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator it = configurationDataObject.getRows("ERPLHSPanelMenu",(Criteria)null);
            while(it.hasNext()) {
                Row row = (Row)it.next();          
                String name = rb.getString(row.get("MENU_DISPLAY_NAME").toString());
				menu = new JSONObject();
                menu.put("IS_SUB_REPORT",false);
                menu.put("LAYOUT_NAME",row.get("MENU_NAME"));
                menu.put("NAME",name);
                menu.put("MENU_ID",row.get("MENU_ID"));
                menu.put("ROUTE",row.get("ROUTE_NAME"));
				// The localized display name is compared with the localized alerts tab label. On a
				// match, REPORT_ID, MENU_ID and MODEL_ID all become the id of the "Alerts Viewer"
				// report, replacing the menu's own MENU_ID.
				if(name.equalsIgnoreCase(alertName)){
					Criteria c2 = new Criteria(Column.getColumn("Reports","REPORT_NAME"),"Alerts Viewer",QueryConstants.EQUAL);
					DataObject reportDO = CommonUtil.getCachedPersistence().get("Reports" , c2);
					Row reportRow = reportDO.getFirstRow("Reports");
					menu.put("REPORT_ID",reportRow.get("REPORT_ID"));
					menu.put("MENU_ID",reportRow.get("REPORT_ID"));
					menu.put("MODEL_ID",reportRow.get("REPORT_ID"));
				}
				bottomTreeRowList.put(menu);
			}
		
	}

    /**
     * Report category id 1 is decided from its AUDParentCategories rows. Any other id is true when
     * any AUDCategories row under any of its ReportsSubCategory rows passes checkCanShowCategory
     * without an org. A non-null delegation list limits those category rows both in the query and
     * in the in-memory filter. The loops do not stop at the first match, but the result is the
     * same.
     */
    private static boolean canShowSubCategories(Long rootCategoryID, DataObject dataObject,ArrayList<Long> delegatedCategories) throws Exception{
        boolean canShow = false;
        
        if(rootCategoryID.compareTo(1L) == 0)
            canShow = canShowParentCategories(rootCategoryID, dataObject);
            else
            {
                Criteria c = new Criteria(Column.getColumn("ReportsSubCategory", "REPORT_CATEGORY_ID"), rootCategoryID, QueryConstants.EQUAL);
                SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDCategories"));
                sq.addSelectColumn(Column.getColumn(null, "*"));
                sq.addSortColumn(new SortColumn(Column.getColumn("AUDCategories", "PRIORITY_ID"), true));
                if(delegatedCategories!=null)
                	sq.setCriteria(new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), delegatedCategories.toArray(),QueryConstants.IN));
                DataObject catDO = CommonUtil.getCachedPersistence().get(sq);
                for(Iterator<Row> iterator = dataObject.getRows("ReportsSubCategory", c); iterator.hasNext();)
                {
                    Row row = (Row) iterator.next();
                    Long reportSubCategoryId = (Long) row.get("SUB_CATEGORY_ID");
                    Criteria audCatCri = new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), reportSubCategoryId, QueryConstants.EQUAL);
                    if(delegatedCategories!=null)
                    	audCatCri = audCatCri.and( new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), delegatedCategories.toArray(), QueryConstants.IN));
                    for(Iterator<Row> audCatIter = catDO.getRows("AUDCategories", audCatCri); audCatIter.hasNext();)
                    {
                        Row catRow = (Row) audCatIter.next();
                        String supportedVersion = (String) catRow.get("SUPPORTED_VERSION");
                        if(checkCanShowCategory(supportedVersion))
                            canShow = true;
                    }
                }
            }
            return canShow;
    }
    
    /**
     * Returns true as soon as one parent category of the report category passes
     * checkCanShowCategory, and false when none pass or there are no such rows.
     */
    private static boolean canShowParentCategories(Long rootCategoryID, DataObject dataObject) throws Exception
    {
        boolean canShow = false;
        Criteria c = new Criteria(Column.getColumn("AUDParentCategories", "REPORT_CATEGORY_ID"), rootCategoryID, QueryConstants.EQUAL);
        for(Iterator<Row> iterator = dataObject.getRows("AUDParentCategories", c);iterator.hasNext();)
        {
            Row row = (Row) iterator.next();
            Long parentCatId = (Long) row.get("PARENT_CATEGORY_ID");
            String supportedVersion = (String) row.get("SUPPORTED_VERSION");
            if(checkCanShowCategory(supportedVersion))
            {
                canShow = true;
                break;
            }
        }
        return canShow;
    }
    
    /**
     * Report category id 1 is built from parent categories and ignores categoryType and the
     * delegation list; every other id is built from sub categories.
     */
    private static Map<Long,Map<String,Object>> getSubCategoriesAndItsReports(String categoryType, Long rootCategoryID, DataObject dataObject, Long orgId,ArrayList<Long> delegatedCategories)
    {
        Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
        try
        {
            if(rootCategoryID.compareTo(1L) == 0)
                retVal = getFromParentCategories(rootCategoryID, dataObject, orgId);
                else
                    retVal = getFromSubCategories(categoryType, rootCategoryID, dataObject, orgId,delegatedCategories);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * For each parent category of the report category that passes checkCanShowCategory, records
     * its name and description, an AUD_CAT_MAP from its categories' ids to their names, and the
     * merged reports of all those categories for the org. Reports are keyed by REPORT_ID, so a
     * report reached through two categories appears once, with the later map winning.
     */
    private static Map<Long,Map<String,Object>> getFromParentCategories(Long rootCategoryID, DataObject dataObject, Long orgId)
    {
        Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
        try
        {
            Criteria c = new Criteria(Column.getColumn("AUDParentCategories", "REPORT_CATEGORY_ID"), rootCategoryID, QueryConstants.EQUAL);
            for(Iterator<Row> iterator = dataObject.getRows("AUDParentCategories", c); iterator.hasNext();)
            {
                Map<String,Object> reportSubCategoriesMap = new HashMap<String,Object>();
                Row row = (Row)iterator.next();
                Long parentCatId = (Long) row.get("PARENT_CATEGORY_ID");
                String supportedVersion = (String) row.get("SUPPORTED_VERSION");
                if(checkCanShowCategory(supportedVersion))
                {
                    reportSubCategoriesMap.put("PARENT_CATEGORY_ID", parentCatId);
					reportSubCategoriesMap.put("DESCRIPTION", row.get("DESCRIPTION"));
                    reportSubCategoriesMap.put("PARENT_CATEGORY_NAME", row.get("PARENT_CATEGORY_NAME"));
                    reportSubCategoriesMap.put("DESCRIPTION", row.get("DESCRIPTION"));
                    Criteria childCatCri = new Criteria(Column.getColumn("AUDCategories", "PARENT_CATEGORY_ID"), parentCatId, QueryConstants.EQUAL);
                    LinkedHashMap subCatIdNameMap = new LinkedHashMap();
                    Map<Long,Map<String,Object>> tempReportMap = new LinkedHashMap<Long,Map<String,Object>>();					
                    for(Iterator<Row>  childCatIter = dataObject.getRows("AUDCategories", childCatCri); childCatIter.hasNext();)
                    {
                        Row childCatRow = childCatIter.next();
                        String displayVersion = (String) childCatRow.get("SUPPORTED_VERSION");
                        subCatIdNameMap.put((Long)childCatRow.get("CATEGORY_ID"), (String)childCatRow.get("CATEGORY_NAME")); 
                        // The child category's own SUPPORTED_VERSION is the displayVersion that
                        // getReports checks each of its reports against.
                        tempReportMap.putAll(getReports("Audit", (Long)childCatRow.get("SUB_CATEGORY_ID"), displayVersion, orgId, null));
                    }                    
                    reportSubCategoriesMap.put("AUD_CAT_MAP", subCatIdNameMap);
                    reportSubCategoriesMap.put("REPORTS", tempReportMap);
                    retVal.put(parentCatId, reportSubCategoriesMap);
                }
            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * For each sub category of the report category, walks the matching AUDCategories rows that
     * pass checkCanShowCategory for the org; delegation applies only when the list is non-empty.
     * The first passing category creates the sub-category entry with its reports, and each later
     * one merges its reports into the same map and appends to AUD_CAT_LIST. Example: sub category
     * 7 with passing categories 12 and 15 gives one entry whose AUD_CAT_LIST holds 12 then 15 and
     * whose REPORTS is the union. A sub category with no passing category gets no entry.
     */
    private static Map<Long,Map<String,Object>> getFromSubCategories(String categoryType, Long rootCategoryID, DataObject dataObject, Long orgId,ArrayList<Long> delegatedCategories)
    {   
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Map<Long,Map<String,Object>> retVal = new LinkedHashMap<Long,Map<String,Object>>();
        try
        {
            Criteria c = new Criteria(Column.getColumn("ReportsSubCategory", "REPORT_CATEGORY_ID"), rootCategoryID, QueryConstants.EQUAL);
            Criteria cr = null;
            DataObject catDO = CommonUtil.getCachedPersistence().get("AUDCategories", cr);       
            SortColumn sortColumn = new SortColumn(Column.getColumn("ReportsSubCategory", "PRIORITY"), true);
            // The sort happens in place on the caller's DataObject, so the caller sees the
            // reordered rows afterwards.
            dataObject.sortRows("ReportsSubCategory", new SortColumn[]{sortColumn});
            for(Iterator<Row> iterator = dataObject.getRows("ReportsSubCategory", c); iterator.hasNext();)
            {
                Map<String,Object> reportSubCategoriesMap = null;
                ArrayList audList = null;
                Row row = (Row) iterator.next();             
                Long reportSubCategoryId = (Long) row.get("SUB_CATEGORY_ID");                
               Criteria audCatCri = new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), reportSubCategoryId, QueryConstants.EQUAL);
                // An empty delegation list applies no filter here; only a list with elements
                // narrows the categories.
                if(delegatedCategories!=null && !delegatedCategories.isEmpty())
                	audCatCri = audCatCri.and( new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), delegatedCategories.toArray(), QueryConstants.IN));
                for(Iterator<Row> audCatIter = catDO.getRows("AUDCategories", audCatCri); audCatIter.hasNext();)
                {
                    Row catRow = (Row) audCatIter.next();
                    String supportedVersion = (String) catRow.get("SUPPORTED_VERSION");                    
                    
					if((checkCanShowCategory(orgId, supportedVersion)))
                    {
                    reportSubCategoriesMap = (Map<String,Object>)retVal.get(reportSubCategoryId);
                    
                    if(reportSubCategoriesMap == null)
                    {
                        reportSubCategoriesMap = new HashMap<String,Object>();
                        reportSubCategoriesMap.put("SUB_CATEGORY_ID", reportSubCategoryId);
                        reportSubCategoriesMap.put("SUB_CATEGORY_NAME", row.get("SUB_CATEGORY_NAME"));
						reportSubCategoriesMap.put("DESCRIPTION", row.get("DESCRIPTION"));
						reportSubCategoriesMap.put("ICON_NAME", row.get("ICON_NAME"));
                        // Reports are narrowed to this category's config rows, so each category
                        // contributes only its own reports.
                        reportSubCategoriesMap.put("REPORTS", getReports(categoryType, reportSubCategoryId, supportedVersion, orgId,(Long)catRow.get("CATEGORY_ID")));
                    }
                    else
                    {
                        Map<Long, Map<String,Object>> tempReportMap = (Map<Long,Map<String,Object>>) reportSubCategoriesMap.get("REPORTS");
                        Map<Long, Map<String,Object>> newReportMap = getReports(categoryType, reportSubCategoryId, supportedVersion, orgId,(Long)catRow.get("CATEGORY_ID"));
                        tempReportMap.putAll(newReportMap);
                        reportSubCategoriesMap.put("REPORTS", tempReportMap);
                    }
                    HashMap audCatDetails = new HashMap();
                    audCatDetails.put("AUD_CAT_ID", (Long)catRow.get("CATEGORY_ID"));
                    audCatDetails.put("AUD_CAT_NAME", (String)catRow.get("CATEGORY_NAME"));
                    audCatDetails.put("AUD_CAT_DISPLAY_NAME", rb.getString((String)catRow.get("CATEGORY_NAME")));
                    audList = (ArrayList)reportSubCategoriesMap.get("AUD_CAT_LIST");
                    if(audList == null)
                        audList = new ArrayList();
                    audList.add(audCatDetails);
                    reportSubCategoriesMap.put("AUD_CAT_LIST", audList);
                    retVal.put(reportSubCategoryId, reportSubCategoriesMap);
                    }
                } 
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return retVal;
    }
	
	/**
	 * Example: ("Audit", 42, "?f=1") gives "#/audit/42?f=1", and ("Monitor", 42, null) gives
	 * "#/monitoring/42". Any other or null categoryType with a null filter gives null.
	 */
	public static String getReporLink(String categoryType,Object reportID, Object defaultFilter)
	{
        try{
			String reportLink = null;
			if (categoryType != null && categoryType.equals("Audit"))
				reportLink = "#/audit/"+reportID;
			else if (categoryType != null && categoryType.equals("Monitor"))
					 reportLink = "#/monitoring/"+ reportID;
			reportLink = (defaultFilter != null ? (reportLink + defaultFilter) : reportLink);
			return reportLink;
        }catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
    }

        /**
         * Reads every AdminAuditLogCmdLets row into a fresh map of CMDLETS to SKIP_CHECK and then
         * swaps the field, so readers see either the old map or the complete new one. A repeated
         * cmdlet keeps its last SKIP_CHECK, and on failure the previous map stays.
         */
        public void setAdminAuditCmdletMaps() {
        try{
                DataObject dao = CommonUtil.getPersistence().get("AdminAuditLogCmdLets",
                                                                 (Criteria)null);

                // AdminAuditLogCmdlets - Hash Map
                HashMap tempCmdletNameSkipCheckMap = new HashMap();
                Iterator iter = dao.getRows("AdminAuditLogCmdLets");

                while(iter.hasNext()) {
                        Row row = (Row)iter.next();
                        tempCmdletNameSkipCheckMap.put((String)row.get("CMDLETS"),
                                                       (String)row.get("SKIP_CHECK"));
                }
                cmdletNameSkipCheckMap = (Map<String, String>)tempCmdletNameSkipCheckMap;
        } catch(Exception ex) {
                ex.printStackTrace();
        }
    }

    /**
     * Groups every AlertsMacroMap row by CATEGORY_ID into maps of MACRO_NAME to MACRO_VALUE, then
     * swaps the field in one assignment. For each row the inner scan collects all rows of that
     * row's category again, so a category with n rows is rebuilt n times with the same result. A
     * repeated macro name keeps the last value, and on failure the old map stays.
     */
    public void setAlertMarcoMap() {

        try{

                DataObject dao = CommonUtil.getPersistence().get("AlertsMacroMap",
                                                                 (Criteria)null);

                // AlertsMacroMap - Hash Map
                HashMap alertCategoryMacroMap = new HashMap();
                Criteria c = null;
                Iterator iter = dao.getRows("AlertsMacroMap");

                while(iter.hasNext()) {
                        Row row = (Row)iter.next();
                        Long categoryId = (Long)row.get("CATEGORY_ID");

                        c = new Criteria(Column.getColumn("AlertsMacroMap", "CATEGORY_ID"),
                                         categoryId,
                                         QueryConstants.EQUAL);

                        HashMap tempAlertMacroMap = new HashMap();
                        Iterator macroIter = dao.getRows("AlertsMacroMap", c);

                        while(macroIter.hasNext()) {
                                Row macroRow = (Row)macroIter.next();
                                tempAlertMacroMap.put((String)macroRow.get("MACRO_NAME"),
                                                      (String)macroRow.get("MACRO_VALUE"));
                        }
                        alertCategoryMacroMap.put(categoryId, tempAlertMacroMap);
                }

                alertMacroMap = (Map<Long, Map<String, String>>)alertCategoryMacroMap;
        } catch(Exception ex) {
                ex.printStackTrace();
        }
    }

    /**
     * Returns the current map reference. A later setAdminAuditCmdletMaps replaces the field, not
     * this map, so a reference held by a caller goes stale.
     */
    public Map<String, String> getCmdletNameSkipCheckMap() {

        return cmdletNameSkipCheckMap;
    }

    public Map<Long, Map<String, String>> getAlertMacroMap() {

        return alertMacroMap;
    }

    /**
     * Returns null for a category without macro rows.
     */
    public Map<String, String> getAlertMacroMapFromCategory(Long categoryId) {

        return alertMacroMap.get(categoryId);
    }
    /**
     * intValue followed by autoboxing produces the Integer key the constructor stored; looking up
     * the Long itself would never match. Returns null for an unknown type.
     */
    public ArrayList getCategoryIds(Long categoryType)
    {
        return (ArrayList) categoryTypeMap.get(categoryType.intValue());
    }
    
    /**
     * Returns the first category in PRIORITY_ID order that passes checkCanShowCategory without an
     * org, or null when none passes.
     */
    public static Long getFirstCategoryId() {
        Long catId = null;
        try{
            SelectQuery sql = new SelectQueryImpl(Table.getTable("AUDCategories"));
			sql.addSelectColumn(Column.getColumn(null, "*"));
			sql.addSortColumn(new SortColumn(Column.getColumn("AUDCategories", "PRIORITY_ID"), true));

            DataObject dao = CommonUtil.getPersistence().get(sql);
             
                if(dao != null)
                {
                    for(Iterator iter = dao.getRows("AUDCategories"); iter.hasNext();)
                    {
                        Row row = (Row)iter.next();
                        String displayVersion = (String)row.get("SUPPORTED_VERSION");
                        if(checkCanShowCategory(displayVersion))
                        {
                            catId = (Long)row.get("CATEGORY_ID");                            
                            break;
                        }
                    }
                } 
            }
         catch (Exception ex) {
                    ex.printStackTrace();
            }
        return catId;
    }
    /**
     * Returns the distinct CATEGORY_IDs of the given reports' config rows, in row order. The
     * contains check is linear, so the cost grows with the square of the number of distinct ids.
     */
    public static ArrayList getCategoryIdListFromReportIds(ArrayList reportIds) {
		ArrayList catIdList = new ArrayList();
        try{
            Criteria cri = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"),
			                            reportIds.toArray(), QueryConstants.IN);

            DataObject dao = CommonUtil.getPersistence().get("AUDReportConfig", cri);
            if(dao != null) {
                for(Iterator iter = dao.getRows("AUDReportConfig"); iter.hasNext();) {
                    Row row = (Row)iter.next();
                    if(!catIdList.contains((Long)row.get("CATEGORY_ID")))
                        catIdList.add((Long)row.get("CATEGORY_ID"));
                }
            } 
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
		return catIdList;
	}
    
     /**
      * The return sits in finally, so it runs after the catch and discards any throwable from the
      * try. The result is the first config row's CATEGORY_ID, or null.
      */
     public static Long getCategoryId(Long reportId) {
    	 Long catId = null;
      try{
            Criteria cri = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"),
			                            reportId, QueryConstants.EQUAL);
            DataObject dao = CommonUtil.getPersistence().get("AUDReportConfig", cri);
                if(dao.size("AUDReportConfig") > 0) {
                    Row row = dao.getFirstRow("AUDReportConfig");
                    catId = (Long) row.get("CATEGORY_ID");
                }                
             }
         catch (Exception ex) {
                    ex.printStackTrace();
            }
        finally {
            return catId;
         }
      
       }
     
     /**
      * Loads every AUDParentCategories row and filters in memory. The last matching row's CAT_TYPE
      * wins, and 1 is returned when no row matches.
      */
     public static Long getCattype(Long catid){
    	 Long cattype = 1L ;
 	    try{
        DataObject dataObject = CommonUtil.getPersistence().get("AUDParentCategories", (Criteria)null);
 			Criteria c = new Criteria(Column.getColumn("AUDParentCategories", "PARENT_CATEGORY_ID"), catid, QueryConstants.EQUAL);
 			for(Iterator<Row> iterator = dataObject.getRows("AUDParentCategories", c); iterator.hasNext();)
            {
                Row row = iterator.next();
               String ctype = row.get("CAT_TYPE").toString();
               cattype = Long.valueOf(ctype);
            }
 	    }
 		catch (Exception ex) {
 			ex.printStackTrace();
 		}
 		return cattype;
    	 
     }
     
     /**
      * Goes from the category to its parent with getParentCategoryId, then returns that parent's
      * REPORT_CATEGORY_ID. An unknown category yields parent 0, and when no parent row has id 0
      * the default 1 is returned.
      */
     public static Long getrepcatid(Long categoryid){
    	 Long repcatid = 1L;
    	 try{
    	 Long parcatid = getParentCategoryId(categoryid);
         DataObject dataObject = CommonUtil.getPersistence().get("AUDParentCategories", (Criteria)null);
 			Criteria c = new Criteria(Column.getColumn("AUDParentCategories", "PARENT_CATEGORY_ID"), parcatid, QueryConstants.EQUAL);
 			for(Iterator<Row> iterator = dataObject.getRows("AUDParentCategories", c); iterator.hasNext();)
             {
                 Row row = iterator.next();
                String catstring = row.get("REPORT_CATEGORY_ID").toString();
                repcatid = Long.valueOf(catstring);
             }
    	 }catch (Exception ex) {
  			ex.printStackTrace();
  		}
    	 return repcatid;
     }

     /**
      * Reads INPUT_ID from "AUDReportCache", keyed by the report config id as a string, and
      * returns 0 when it is absent. Before getInstance has set cm, the call throws inside the try
      * and 0 is returned.
      */
     public static Long getinputid(Long repconid){
         Long inpid = 0L;
    	 try{
        Object inputId = cm.getCacheValue("AUDReportCache",String.valueOf(repconid), "INPUT_ID");
        if(inputId == null)
        	return inpid;
        else
        	inpid = ((Long)inputId).longValue();
       } catch (Exception ex) {
    	   ex.printStackTrace();
    		}
    	 return inpid;
     }
     
     public static Long getinputdataid(Long inpid,Long componentId){
         Long inpdataid = null;
    	 try{
		// The composite cache key is the input id, the separator "|**|" and then the component id,
		// e.g. "17|**|4".
		Object inputdataId = cm.getCacheValue("InputComponentCache",String.valueOf(inpid)+"|**|"+String.valueOf(componentId), "INPUT_DATA_ID");
        if(inputdataId != null)
        	inpdataid = ((Long)inputdataId).longValue();
    	 }
    	 catch (Exception ex) {
      			ex.printStackTrace();
      	 }
    	 return inpdataid;
     }

    /**
     * Returns the org of the first config row whose TASK_SCHEDULE equals the schedule id, or null
     * when none matches.
     */
    public static Long getorgID(Long scheduleid) {
        Long orgid = null;
        Table.getTable("AUDReportConfig");
        try {
            Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "TASK_SCHEDULE"),
										scheduleid, QueryConstants.EQUAL);
			DataObject dataipDO = CommonUtil.getPersistence().get("AUDReportConfig",c);
            Row row = dataipDO.getFirstRow("AUDReportConfig");
		    orgid = (Long)row.get("ORG_ID");            
        } 
         catch (Exception ex) {
            ex.printStackTrace();
        }
        return orgid;
    }
    
    /**
     * Selects the categories whose CATEGORY_NAME equals the given key and returns the last one's
     * id, or null.
     */
    public static Long getcategoryid(String report) {
        Long catid = null;
        try {
			Table AUDCategories = Table.getTable("AUDCategories");
			SelectQuery sqdata = new SelectQueryImpl(AUDCategories);
            sqdata.addSelectColumn(Column.getColumn("AUDCategories","CATEGORY_ID"));
			sqdata.addSelectColumn(Column.getColumn("AUDCategories","CATEGORY_NAME"));
			Criteria c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_NAME"),
									  report,QueryConstants.EQUAL);
			sqdata.setCriteria(c);
			DataObject dataipDO = CommonUtil.getPersistence().get(sqdata);
            Iterator<Row> configItr = dataipDO.getRows("AUDCategories");
            while (configItr.hasNext()) {
                 Row configRow = (Row) configItr.next();
                 catid = (Long)configRow.get("CATEGORY_ID");  
                 }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return catid;

    }
	
	/**
	 * Same lookup as getorgID but by REPORT_ID. Errors, including an unknown report, are silent
	 * and yield null.
	 */
	public static Long getcustomorgID(Long reportid)
	{
        Long orgid = null;
        Table.getTable("AUDReportConfig");
        try
        {
            Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"),
										reportid, QueryConstants.EQUAL);
			DataObject dataipDO = CommonUtil.getPersistence().get("AUDReportConfig",c);
            Row row = dataipDO.getFirstRow("AUDReportConfig");
		    orgid = (Long)row.get("ORG_ID");            
        } 
        catch (Exception ex)
        {
            orgid = null;
        }
        return orgid;
    }
	
	/**
	 * Returns the REPORT_CONFIG_ID of the first non-deleted config row of the report, or 0 when
	 * none exists.
	 */
	public static Long getMonitorId(Long reportId)
    {
        try
        {
            Criteria reportCrit =   new Criteria(Column.getColumn("AUDReportConfig","DELETED"), false, QueryConstants.EQUAL);
            reportCrit          =   reportCrit.and(new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            DataObject reportDO =   CommonUtil.getPersistence().get("AUDReportConfig",reportCrit);
            Row reportRow       =   reportDO.getRow("AUDReportConfig");
            return (Long)reportRow.get("REPORT_CONFIG_ID");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return 0L;
    }
	
	/**
	 * Fetches INPUT_DATA_ID and VALUE for every PeriodInputs row and filters in memory. The last
	 * match wins, and a single space is returned when nothing matches.
	 */
	public static String getPeriodInput(Long inpdataid) {
        Table periodinput = Table.getTable("PeriodInputs");
            String givenperiod = " ";
        try {
			SelectQuery sqdata = new SelectQueryImpl(periodinput);
			sqdata.addSelectColumn(Column.getColumn("PeriodInputs","INPUT_DATA_ID"));
			sqdata.addSelectColumn(Column.getColumn("PeriodInputs","VALUE"));
			DataObject mbxDO = CommonUtil.getPersistence().get(sqdata);
			Criteria c = new Criteria(Column.getColumn("PeriodInputs", "INPUT_DATA_ID"),
									  inpdataid, QueryConstants.EQUAL);
            Iterator<Row> configItr = mbxDO.getRows("PeriodInputs",c);
            while (configItr.hasNext()) {
                 Row configRow = (Row) configItr.next();
                 givenperiod = configRow.get("VALUE").toString();  
                 }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return givenperiod;
    }
	
	   /**
	    * Reads two columns of all categories from the cached persistence and filters in memory. An
	    * unknown category gives "-", but a row whose SEARCH_TAG is null returns null.
	    */
	   public static String getSearchTag(Long categoryid) {
     
        String searchTag = "-";
        Table AUDCategories = Table.getTable("AUDCategories");
        try
        {
            SelectQuery sqdata = new SelectQueryImpl(AUDCategories);
            sqdata.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_ID"));
            sqdata.addSelectColumn(Column.getColumn("AUDCategories", "SEARCH_TAG"));
            DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);           
                Criteria c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"),
                                          categoryid, QueryConstants.EQUAL);                
               Iterator<Row> configItr = dataipDO.getRows("AUDCategories", c);
              while(configItr.hasNext()) {
                    Row configRow = (Row) configItr.next();
                    searchTag = (String) configRow.get("SEARCH_TAG");
              }              
               
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return searchTag;

    }
	
    /**
     * Same pattern as getSearchTag for the HANDLER column, with "-" as the not-found value.
     */
    public static String getReportHandler(Long categoryid) {
          
        String reportHandler = "-";
         Table AUDCategories = Table.getTable("AUDCategories");
        try {
            SelectQuery sqdata = new SelectQueryImpl(AUDCategories);
            sqdata.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_ID"));
            sqdata.addSelectColumn(Column.getColumn("AUDCategories", "HANDLER"));
            DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);           
                Criteria c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"),
                                          categoryid, QueryConstants.EQUAL);                
               Iterator<Row> configItr = dataipDO.getRows("AUDCategories", c);
              while(configItr.hasNext()) {
                    Row configRow = (Row) configItr.next();
                    reportHandler = (String) configRow.get("HANDLER");
              }              
               
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return reportHandler;
    }
    
    /**
     * Same pattern for the DESCRIPTION column, with "" as the not-found value.
     */
    public static String getDescription(Long categoryID) {
		String desc = "";
		Table AUDCategories = Table.getTable("AUDCategories");
		try {
			SelectQuery sqData = new SelectQueryImpl(AUDCategories);
			sqData.addSelectColumn(Column.getColumn("AUDCategories","CATEGORY_ID"));
			sqData.addSelectColumn(Column.getColumn("AUDCategories","DESCRIPTION"));
			DataObject dataObj = CommonUtil.getCachedPersistence().get(sqData);
			Criteria c = new Criteria(Column.getColumn("AUDCategories","CATEGORY_ID"), categoryID, QueryConstants.EQUAL);
			Iterator<Row> configItr = dataObj.getRows("AUDCategories",c);
			while(configItr.hasNext()) {
				Row configRow = (Row)configItr.next();
				desc = (String)configRow.get("DESCRIPTION");
             }
		} catch(Exception ex) {
			ex.printStackTrace();
       }
       return desc;
    }
	
	   /**
	    * Parses DEFAULT_SCHEDULE as fields split on ";". Example: "Daily;9;30" gives SCHEDULE_TYPE
	    * "Daily", DAILY_HOURS "9" and DAILY_MINUTES "30", while "Run Immediately" gives only
	    * SCHEDULE_TYPE. Other types, an unknown category ("-") or a null column leave the table
	    * empty. A "Daily" value with missing fields keeps SCHEDULE_TYPE and stops at the missing
	    * index inside the catch.
	    */
	   public static Hashtable<String, String> getDefaultScheduledetails(Long categoryid) {
        Hashtable<String, String> defaultScheduleDetails = new Hashtable<String, String>();
        Table AUDCategories = Table.getTable("AUDCategories");
        String schedule = "-";
        try {
            SelectQuery sqdata = new SelectQueryImpl(AUDCategories);
            sqdata.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_ID"));
            sqdata.addSelectColumn(Column.getColumn("AUDCategories", "DEFAULT_SCHEDULE"));
            DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);
            Criteria c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), categoryid, QueryConstants.EQUAL);
            Iterator<Row> configItr = dataipDO.getRows("AUDCategories", c);
            while (configItr.hasNext()) {
                Row configRow = (Row) configItr.next();
                schedule = (String) configRow.get("DEFAULT_SCHEDULE");
            }
            if (!schedule.equalsIgnoreCase("-")) {
                String[] temp = schedule.split(";");
                String scheduleType = temp[0];
                if (scheduleType.equalsIgnoreCase("Run Immediately")) {
                    defaultScheduleDetails.put("SCHEDULE_TYPE", "Run Immediately");
                }
                if (scheduleType.equalsIgnoreCase("Daily")) {
                    defaultScheduleDetails.put("SCHEDULE_TYPE", "Daily");
                    defaultScheduleDetails.put("DAILY_HOURS", temp[1]);
                    defaultScheduleDetails.put("DAILY_MINUTES", temp[2]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return defaultScheduleDetails;
    }
       
        /**
         * Reads CATEGORY_NAME from "AUDCategoriesCache". Returns "-" when the value is absent, or
         * when getInstance has not yet set cm.
         */
        public static String getAUDCategoryName(Long categoryid) {
        String categoryName = "-";
        try {
            Object AUDCategoryName = cm.getCacheValue("AUDCategoriesCache", String.valueOf(categoryid), "CATEGORY_NAME");
            if (AUDCategoryName == null)
                return categoryName;
            else
                return AUDCategoryName.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return categoryName;

    }
        
    /**
     * Reads the report TITLE from a cached two-column fetch of all reports; "-" when the report is
     * unknown.
     */
    public static String getreportTitle (Long reportId) {
        String reportTitle = "-";
         Table Reports = Table.getTable("Reports");
        try {
            SelectQuery sqdata = new SelectQueryImpl(Reports);
            sqdata.addSelectColumn(Column.getColumn("Reports","REPORT_ID"));
			sqdata.addSelectColumn(Column.getColumn("Reports","TITLE"));
            DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);           
			Criteria c = new Criteria(Column.getColumn("Reports", "REPORT_ID"),
										reportId, QueryConstants.EQUAL);                
			Iterator<Row> configItr = dataipDO.getRows("Reports", c);
            while(configItr.hasNext()) {
				Row configRow = (Row) configItr.next();
				reportTitle = (String) configRow.get("TITLE");
			}              
        } catch (Exception ex) {
			ex.printStackTrace();
		}
		return reportTitle;
	}
	
	/**
	 * Returns IS_DEFAULT of the first config row of the report, deleted or not, and false when
	 * none exists.
	 */
	public static Boolean getIsDefault(Long reportID)
    {
        try
        {          
            Criteria reportCri =   new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"), reportID, QueryConstants.EQUAL);            
            DataObject reportDO =   CommonUtil.getPersistence().get("AUDReportConfig",reportCri);
            Row reportRow       =   reportDO.getRow("AUDReportConfig");
            return (Boolean)reportRow.get("IS_DEFAULT");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
		return false;
	}
	
	/**
	 * Loads all categories and returns the matching row's CATEGORY_TYPE as a Long via its string
	 * form, or 1 when the category is unknown.
	 */
	public static Long getCategoryType(Long categoryID) {
		Long categoryType = 1L ;
		try {
		    DataObject dataObject = CommonUtil.getPersistence().get("AUDCategories", (Criteria)null);
		    Criteria c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), categoryID, QueryConstants.EQUAL);
		    for(Iterator<Row> iterator = dataObject.getRows("AUDCategories", c); iterator.hasNext();)
		    {
		        Row row = iterator.next();
		        String cType = row.get("CATEGORY_TYPE").toString();
		        categoryType = Long.valueOf(cType);
		    }
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return categoryType;
	}
	
	/**
	 * Returns TASK_SCHEDULE of the config row for this report and org, or 0 when none exists.
	 */
	public static Long getTaskSchedule(Long reportID,Long orgID)
    {
        Long taskSchedule = 0L;
        try
        {
            Criteria reportCrit =   new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"), reportID, QueryConstants.EQUAL);
            reportCrit          =   reportCrit.and( new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), orgID, QueryConstants.EQUAL));
            DataObject reportDO =   CommonUtil.getPersistence().get("AUDReportConfig",reportCrit);
            Row reportRow       =   reportDO.getRow("AUDReportConfig");
            return (Long)reportRow.get("TASK_SCHEDULE");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return taskSchedule;
    }
	/**
	 * Returns the config row's org id as a string, or null when no row exists.
	 */
	public static String getOrgIdFromConfId(Long reportConfID)
    {
        String orgID=null;
        try
        {
            Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"),
										reportConfID, QueryConstants.EQUAL);
			DataObject dataipDO = CommonUtil.getPersistence().get("AUDReportConfig",c);
            Row row = dataipDO.getFirstRow("AUDReportConfig");
            orgID = row.get("ORG_ID").toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return orgID;
    }
    
    /**
     * Counts the Reports rows in the given report categories. The result is false only when the
     * count is below 1; it is true when the count fails too.
     */
    public static boolean hasReports(Long[] reportCategoryIds){
        boolean hasReport = true;
    	try{
    		Criteria cri =   new Criteria(Column.getColumn("Reports","REPORT_CATEGORY_ID"), reportCategoryIds,QueryConstants.IN);
    		int count = CommonUtil.getCount("Reports",cri);
    		if(count <1){
    			hasReport = false;
    		}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return hasReport;
    }

    /**
     * Works only on the caller's DataObject, which must hold both ReportCVMapping and
     * AUDReportConfig rows. The view's REPORT_ID picks the config row whose ORG_ID is returned;
     * the result is null when either row is missing.
     */
    public static Long getOrgIdFromCvId(Long cvId, DataObject dao) {
        Long orgId = null;
        try{            
            if(dao != null && !dao.isEmpty()) {
                Criteria cvCri = new Criteria(Column.getColumn("ReportCVMapping", "CV_ID"), cvId, QueryConstants.EQUAL);
                Row cvRow = dao.getRow("ReportCVMapping",cvCri);
                if(cvRow != null) {
                    Criteria rowCri = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), (Long)cvRow.get("REPORT_ID"), QueryConstants.EQUAL);
                    Row row = dao.getRow("AUDReportConfig",rowCri);
                    if(row != null)                    
                        orgId = (Long) row.get("ORG_ID");                    
                }               
                
            }  
           
        }
        catch(Exception ex){
            ex.printStackTrace();   
            }
        return orgId;
        }
    
   	/**
   	 * Returns the CATEGORY_ID of the config row with this REPORT_CONFIG_ID, or null when none
   	 * exists.
   	 */
   	public static Long getCategoryIdFromMonitorId(Long monitorId){
   		Long catId = null;
   		try{
			Criteria cri =   new Criteria(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"), monitorId ,QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("AUDReportConfig", cri);
			if(dao != null){
				Row row = dao.getFirstRow("AUDReportConfig");
				if(row != null)
					catId = (Long)row.get("CATEGORY_ID");
			}
   		}catch(Exception ex){
   			ex.printStackTrace();
   		}
   		return catId;
   	}
   	
   /**
    * Looks up a category id by exact CATEGORY_NAME in the cached persistence; null when there is
    * none.
    */
   public static Long getCategoryIdFromName (String categoryName) {
   	Long catId = null;
   	try{
   		Criteria cri =   new Criteria(Column.getColumn("AUDCategories","CATEGORY_NAME"), categoryName ,QueryConstants.EQUAL);
   		DataObject dao = CommonUtil.getCachedPersistence().get("AUDCategories",cri);
   		if(dao != null){
   			Row row = dao.getFirstRow("AUDCategories");
   			if(row != null)
   				catId = (Long)row.get("CATEGORY_ID");
   		}
   	}catch(Exception ex){
   		ex.printStackTrace();
   	}
   	return catId;
   }
   
   /**
    * Every config row of the category contributes its REPORT_ID, deleted rows included, in row
    * order.
    */
   public static ArrayList<Long> getReportIds(Long categoryId){
       ArrayList<Long> reportIds = new ArrayList<Long>();
       try {
           Table AUDReportConfig = Table.getTable("AUDReportConfig");
           SelectQuery sqdata = new SelectQueryImpl(AUDReportConfig);
           sqdata.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"));
           sqdata.addSelectColumn(Column.getColumn("AUDReportConfig","CATEGORY_ID"));
           sqdata.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_ID"));
           Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"),
                                     categoryId,QueryConstants.EQUAL);
           sqdata.setCriteria(c);
           DataObject dataipDO = CommonUtil.getPersistence().get(sqdata);
           Iterator<Row> configItr = dataipDO.getRows("AUDReportConfig");
           while(configItr.hasNext()) {
               Row configRow = (Row) configItr.next();
               Long reportId = (Long) configRow.get("REPORT_ID");
               reportIds.add(reportId);
           }
       } catch (Exception ex) {
           ex.printStackTrace();
       }
       return reportIds;
   }
	
   /**
    * arr holds category ids. The method returns the REPORT_CONFIG_IDs of the org's default configs
    * in those categories.
    */
   public static ArrayList<Long> getDefaultMonitorIds(Object[] arr,Long orgId) {
	    ArrayList<Long> retVal = new ArrayList<Long>();
	    try{
	    	Criteria crit = new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), arr , QueryConstants.IN);
	    	crit = crit.and ( new Criteria(Column.getColumn("AUDReportConfig", "IS_DEFAULT"), true , QueryConstants.EQUAL));
	    	crit = crit.and ( new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), orgId , QueryConstants.EQUAL));
	    	DataObject dataObj = CommonUtil.getPersistence().get("AUDReportConfig", crit);
	    	Iterator itr = dataObj.getRows("AUDReportConfig");
	    	while(itr.hasNext()) {
	    		Row repRow = (Row) itr.next();
	    		retVal.add((Long)repRow.get("REPORT_CONFIG_ID"));
	    	}
	    	} catch(Exception ex) {
	    	ex.printStackTrace();
	    }
		return retVal;
	}
   
   /**
    * True for the two storage category name keys. An unknown id leaves catObj null, and the catch
    * then returns false.
    */
   public boolean isStorageMonitoringCat(Long catId){
	   try{
		   Category catObj = getCategoryObject(catId);
		   String catName = catObj.getName();
		   if(catName.equalsIgnoreCase("erp.monitor.categories.category_name.server_volume") || catName.equalsIgnoreCase("erp.monitor.categories.category_name.drive_volume"))
			   return true;
	   }catch(Exception ex){
		   ex.printStackTrace();
	   }
	   return false;
   }
	   
   /**
    * Same check for the three size category name keys.
    */
   public boolean isSizeStorageMonitoringCat(Long catId){
	   try{
		   Category catObj = getCategoryObject(catId);
		   String catName = catObj.getName();
		   if(catName.equalsIgnoreCase("erp.monitor.categories.category_name.mailbox_size") || catName.equalsIgnoreCase("erp.monitor.categories.category_name.mailbox_database_size")
				    || catName.equalsIgnoreCase("erp.monitor.categories.category_name.pf_database_size"))
			   return true;
	   }catch(Exception ex){
		   ex.printStackTrace();
	   }
	   return false;
   }
   
   /**
    * Same check for the CPU and memory utilization name keys.
    */
   public boolean isInvokeCmdMonitoringCat(Long catId){
	   try{
		   Category catObj = getCategoryObject(catId);
		   String catName = catObj.getName();
		   if(catName.equalsIgnoreCase("erp.monitor.categories.category_name.cpu_utilization") || catName.equalsIgnoreCase("erp.monitor.categories.category_name.memory_utilization"))
			   return true;
	   }catch(Exception ex){
		   ex.printStackTrace();
	   }
	   return false;
   }
   
   /**
    * Writes each store type's largest database size, as a string such as "12.5GB" built by Double
    * concatenation, as the alert threshold of the matching size category.
    */
   public static void updateThresholdValue(){
	   Double maxMbxDBSize = AuditActionHandler.getMaxDatabaseSize("PrivateStoresDaily");
	   Double maxPfDBSize = AuditActionHandler.getMaxDatabaseSize("PublicStoresDaily");
	   AuditActionHandler.setThresholdForAlert(maxMbxDBSize+"GB", getcategoryid("erp.monitor.categories.category_name.mailbox_database_size"));
	   AuditActionHandler.setThresholdForAlert(maxPfDBSize+"GB", getcategoryid("erp.monitor.categories.category_name.pf_database_size"));
   }
   
   /**
    * Finds objects present in today's rows but not in yesterday's across four daily tables and
    * turns each non-empty result into the matching category ids. It then maps those ids to the
    * org's default monitor configs and registers the monitors. Nothing is registered when no table
    * has new objects. The list named reportIds first holds category ids and is later replaced by
    * monitor config ids.
    */
   public static void updateMonitoringInputs(Long orgId){
	   Connection conn = null;
	   Statement stmt = null;
	   ResultSet rs = null;
	   try{
		   
		   conn = RelationalAPI.getInstance().getConnection(); 
		   stmt = conn.createStatement(); 
		   CommonUtil.getPersistence().get("ArchivePolicy", (Criteria)null);
		   ArrayList<Long> reportIds = new ArrayList<Long>();
		   DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		   Calendar cal = Calendar.getInstance();
		   Date d = cal.getTime();
		   // Zeroing the hours, minutes and seconds makes the formatted string that day's midnight
		   // in local time, in the form yyyy-MM-dd 00:00:00.
		   d.setHours(0);
		   d.setMinutes(0);
		   d.setSeconds(0);
		   String today = dateFormat.format(d);
		   // getTime already returned a new Date, so moving the calendar back one day leaves d
		   // unchanged.
		   cal.add(Calendar.DATE, -1);
		   Date yestrdayDate = cal.getTime();
		   yestrdayDate.setHours(0);
		   yestrdayDate.setMinutes(0);
		   yestrdayDate.setSeconds(0);
		   String prevDay = dateFormat.format(yestrdayDate);
		   
		   String query = getQuery("PRIVATESTORESDAILY", "PRIVATE_STORE_ID", today, prevDay);
		   // Re-executing the same Statement closes its previous ResultSet under JDBC rules, so
		   // only the last one needs closing in finally.
		   rs = stmt.executeQuery(query);
		   // Only the existence of at least one row matters; the ids themselves are not read.
		   if(rs.next()){
			   Long catId = getcategoryid("erp.monitor.categories.category_name.mailbox_database_size");
			   reportIds.add(catId);
		   }
		   
		   query = getQuery("PUBLICSTORESDAILY", "PUBLIC_STORE_ID", today, prevDay);
		   rs = stmt.executeQuery(query);
		   if(rs.next()){
			   Long catId = getcategoryid("erp.monitor.categories.category_name.pf_database_size");
			   reportIds.add(catId);
		   }
		   
		   query = getQuery("SERVERSDAILY", "SERVER_ID", today, prevDay);
		   rs = stmt.executeQuery(query);
		   if(rs.next()){
			   Long catId = getcategoryid("erp.monitor.categories.category_name.server_volume");
			   reportIds.add(catId);
			   catId = getcategoryid("erp.monitor.categories.category_name.drive_volume");
			   reportIds.add(catId);
		   }
		   
		   query = getQuery("MAILBOXDAILY", "MAILBOX_ID", today, prevDay);
		   rs = stmt.executeQuery(query);
		   if(rs.next()){
			   Long catId = getcategoryid("erp.monitor.categories.category_name.mailbox_size");
			   reportIds.add(catId);
		   }

		   if(!reportIds.isEmpty()){
			   reportIds = getDefaultMonitorIds (reportIds.toArray() , orgId);
			   Criteria monitorCriteria = new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"),orgId, QueryConstants.EQUAL);
			   Criteria reportIdCri = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"),reportIds.toArray(), QueryConstants.IN);
			   monitorCriteria = monitorCriteria.and(reportIdCri);
			   AuditMonitorProcessor.registerMonitors(orgId, AuditReportConfigView.getMonitorDO(monitorCriteria));
		   }
	   } catch(Exception ex) {
		   ex.printStackTrace();
	   } finally {
		  DBUtil.safeClose(rs,stmt,conn);
	   }
   }
   
   /**
    * Builds a query listing the ids present on one day but absent the day before; whereClause is
    * the id column name. Example: ("SERVERSDAILY","SERVER_ID",t,p) gives SELECT SERVER_ID FROM
    * SERVERSDAILY WHERE DATE='T' AND SERVER_ID NOT IN (SELECT SERVER_ID FROM SERVERSDAILY WHERE
    * DATE='P'), where T and P are the generator's getTime forms of the two strings.
    */
   private static String getQuery (String tableName, String whereClause, String today, String previousDay){
	   QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
	   return "SELECT " + whereClause + " FROM " + tableName + " WHERE DATE='" + queryGenerator.getTime(today, null) +
		   "' AND " + whereClause + " NOT IN (SELECT " + whereClause + " FROM " +
		   tableName + " WHERE DATE='" + queryGenerator.getTime(previousDay, null) + "')";
   }
   
   /**
    * Returns the archive table name linked to the report's config row through ArchivePolicy. The
    * first row wins, and the result is null when the join returns nothing.
    */
   public static String getTableName(Long reportId){
	   String tableName = null;
	   try{
		   SelectQuery sql = new SelectQueryImpl(Table.getTable("AUDReportConfig"));
		   sql.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
		   sql.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
		   sql.addSelectColumn(Column.getColumn("AUDReportConfig", "ARCHIVE_POLICY_ID"));
		   sql.addSelectColumn(Column.getColumn("ArchivePolicy","ARCHIVE_POLICY_ID"));
			sql.addSelectColumn(Column.getColumn("ArchivePolicy","TABLENAME"));

			Join join = new Join("AUDReportConfig", "ArchivePolicy", new String[]{"ARCHIVE_POLICY_ID"}, new String[]{"ARCHIVE_POLICY_ID"}, Join.INNER_JOIN);
			sql.addJoin(join);
			
			Criteria cri = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"),
                                        reportId, QueryConstants.EQUAL);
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
     * Same as getTableName, but the config row is reached through ReportCVMapping by view id.
     */
    public static String getTableNameFromCvId(Long cvId){
       String tableName = null;
       try{
           SelectQuery sql = new SelectQueryImpl(Table.getTable("AUDReportConfig"));
           sql.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
           sql.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
           sql.addSelectColumn(Column.getColumn("AUDReportConfig", "ARCHIVE_POLICY_ID"));
           sql.addSelectColumn(Column.getColumn("ArchivePolicy","ARCHIVE_POLICY_ID"));
           sql.addSelectColumn(Column.getColumn("ArchivePolicy","TABLENAME"));
           sql.addSelectColumn(Column.getColumn("ReportCVMapping","REPORT_ID"));
           sql.addSelectColumn(Column.getColumn("ReportCVMapping","CV_ID"));
           Join join1 = new Join("AUDReportConfig", "ArchivePolicy", new String[]{"ARCHIVE_POLICY_ID"}, new String[]{"ARCHIVE_POLICY_ID"}, Join.INNER_JOIN);
           Join join2 = new Join("AUDReportConfig", "ReportCVMapping", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
           sql.addJoin(join1);
           sql.addJoin(join2);
           Criteria cri = new Criteria(Column.getColumn("ReportCVMapping", "CV_ID"),cvId, QueryConstants.EQUAL);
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
     * Returns CV_SELECTOR of the category from the cached persistence. An unknown category gives
     * an empty DataObject whose null first row throws, and the result is null.
     */
    public static String getCvselector(Long categoryId) {
    	  
        String reportHandler = null;
        Table audCategories = Table.getTable("AUDCategories");
       try {
    	   SelectQuery sqdata = new SelectQueryImpl(audCategories);
    	   sqdata.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_ID"));
    	   sqdata.addSelectColumn(Column.getColumn("AUDCategories", "CV_SELECTOR"));
    	   Criteria c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"),
    			   					categoryId, QueryConstants.EQUAL);  
    	   sqdata.setCriteria(c);
    	   DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);           
    	   if(dataipDO != null) {
    		   Row configRow = dataipDO.getFirstRow("AUDCategories");
    		   reportHandler = (String) configRow.get("CV_SELECTOR");
    	   }     
    	   
       } catch (Exception ex) {
           ex.printStackTrace();
       }
       return reportHandler;
    }
    
    /**
     * Rebuilds the cached parameter map when it is absent, empty or was built for a different
     * AudReportConfig row count, so adding or removing a config triggers a rebuild. A count query
     * runs on every call. Returns null for a monitor without cmdlet parameters.
     */
    public synchronized ArrayList getMonitorParams(Long monitorId) {
        if(catParamMap == null || catParamMap.isEmpty() || ((Integer)catParamMap.get("noOfReports")).intValue() != CommonUtil.getCount("AudReportConfig", null))
                setMonitorParamMap();
        return (ArrayList)catParamMap.get(monitorId);
    }

    /**
     * For each AUDMonitorCmdletMap row, appends to that REPORT_CONFIG_ID's list a details map with
     * the parameter's type, name, version, id and value. The new map replaces catParamMap only at
     * the end, so if any step throws, the old map stays. A row whose PARAM_ID has no
     * AUDCmdletParams row throws on cmdRow and aborts the whole rebuild.
     */
    public synchronized void setMonitorParamMap() {
        try { 
            HashMap paramsMap = new HashMap();
            ArrayList paramList = null;
            DataObject valueDao = CommonUtil.getPersistence().get("AUDCmdletParamValue", (Criteria)null);
            DataObject monitorDao = CommonUtil.getPersistence().get("AUDMonitorCmdletMap", (Criteria)null);
            DataObject paramDao = CommonUtil.getPersistence().get("AUDCmdletParams",(Criteria)null);
            if(monitorDao != null) {
                for(Iterator<Row> monitorIter = monitorDao.getRows("AUDMonitorCmdletMap") ; monitorIter.hasNext();) {
                    Row monitorRow = monitorIter.next();
                    Long monitorId = (Long)monitorRow.get("REPORT_CONFIG_ID");
                    Long paramId = (Long)monitorRow.get("PARAM_ID");
                    Object value = monitorRow.get("VALUE");
                    // Get-or-create for the monitor's list; the put below stores it.
                    if(paramsMap.containsKey(monitorId))
                        paramList = (ArrayList)paramsMap.get(monitorId);
                    else
                        paramList = new ArrayList();                    
                    
                    Criteria paramCri = new Criteria(Column.getColumn("AUDCmdletParams", "PARAM_ID"), paramId, QueryConstants.EQUAL);
                    Row cmdRow = paramDao.getRow("AUDCmdletParams", paramCri);
                    
                    HashMap details = new HashMap();
					Integer type = (Integer)cmdRow.get("TYPE");
                    details.put("type", type);
                    details.put("name", cmdRow.get("PARAM_NAME"));
                    details.put("version", cmdRow.get("VERSION"));
					details.put("paramId", paramId);
                    // type 1: value picked from a list of allowed values
                    if(type.intValue() == 1 && valueDao != null && !valueDao.isEmpty() ) {
						ArrayList valueList = new ArrayList();						
						Criteria valueCri = new Criteria(Column.getColumn("AUDCmdletParamValue", "PARAM_ID"), paramId, QueryConstants.EQUAL);
                        valueCri = valueCri.and(new Criteria(Column.getColumn("AUDCmdletParamValue", "VALUE"), value, QueryConstants.EQUAL) );
                        Row valueRow = valueDao.getRow("AUDCmdletParamValue", valueCri);
                        // When the stored value has no matching allowed-value row, no "value" key
                        // is set at all.
                        if(valueRow != null)
                        {
							String tempValue = (String)valueRow.get("VALUE");
							// Example: allowed values "A", "B" and "ALL" with a stored "ALL" give
							// ["A", "B"], since remove drops the first element equal to the stored
							// value. A stored "A" gives ["A"].
							if(tempValue.equalsIgnoreCase("BOTH") || tempValue.equalsIgnoreCase("ALL")) {
                                Iterator<Row> iter = valueDao.getRows("AUDCmdletParamValue", new Criteria(Column.getColumn("AUDCmdletParamValue", "PARAM_ID"), paramId, QueryConstants.EQUAL));
                                while(iter.hasNext()){
                                   Row row = (Row)iter.next();
                                   valueList.add(row.get("VALUE"));
                                }
								valueList.remove(value);
                           } else
								valueList.add(value);
                            
						   
                            details.put("value", valueList);
                        }
                     }
                     else
								details.put("value", value);
                    paramList.add(details);
                    paramsMap.put(monitorId, paramList);
                }
            }
            // getMonitorParams compares against the row count stored here to detect a change.
            paramsMap.put("noOfReports", CommonUtil.getCount("AudReportConfig", null));
            catParamMap = paramsMap;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
          
        }
    }
        
    /**
     * Returns LISTENER of the category from the cached persistence, or "-" when the category is
     * unknown.
     */
    public static String getListener(Long categoryid) {
        String listener = "-";
       Table AUDCategories = Table.getTable("AUDCategories");
       try {
           SelectQuery sqdata = new SelectQueryImpl(AUDCategories);
           sqdata.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_ID"));
           sqdata.addSelectColumn(Column.getColumn("AUDCategories", "LISTENER"));
           DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);           
                   Criteria c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"),
                                                       categoryid, QueryConstants.EQUAL);                
              Iterator<Row> configItr = dataipDO.getRows("AUDCategories", c);
             while(configItr.hasNext()) {
                    Row configRow = (Row) configItr.next();
                   listener = (String) configRow.get("LISTENER");
              }              
          
       } catch (Exception ex) {
           ex.printStackTrace();
       }
       return listener;
   }
   
   	/**
	 * Creates the report table from the schema table's create query
	 * and sets up its primary key column.
	 * @param schemaTable
	 * @param reportTable
	 * @param reportCatId
	 * @return reportTable
	 */
	public static String createTrafficOwaTable(String schemaTable,String reportTable,Long reportCatId){
		Connection con = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		try{
			RelationalAPI rapi = RelationalAPI.getInstance();
			con = (Connection)rapi.getConnection();
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();

			String tableCreateQuery = "";
			// Report category 3 uses the generator's traffic create query, and every other
			// category uses its generic create query. A null reportCatId fails on unboxing and
			// ends in the catch.
			if(reportCatId == 3L)
				tableCreateQuery =  queryGenerator.getCreateTrafTable((String)schemaTable);
			else
				tableCreateQuery =  queryGenerator.getCreateTableQuery(schemaTable);

			// The column name contains the schema table name, so a plain table-name replace would
			// rewrite the column too. Example: for DistGroupTraf, USER_DISTGROUPTRAF is first
			// changed to USER_DISTRIBUTIONGROUPTRAF, which no longer contains the table name. The
			// table name is then replaced, and finally the column name is restored. The same three
			// steps protect USER_CUSTOMRECPTRAF.
			if(schemaTable.equalsIgnoreCase("DistGroupTraf")){
				String actualColumnName = "USER_DISTGROUPTRAF";
				String renamedColumnName = "USER_DISTRIBUTIONGROUPTRAF";
				tableCreateQuery = tableCreateQuery.replaceAll("(?i)"+actualColumnName, renamedColumnName);
				tableCreateQuery = tableCreateQuery.replaceAll("(?i)"+schemaTable, reportTable);
				tableCreateQuery = tableCreateQuery.replaceAll("(?i)"+renamedColumnName, actualColumnName);
			}else if(schemaTable.equalsIgnoreCase("CustomRecpTraf")){
				String actualColumnName = "USER_CUSTOMRECPTRAF";
				String renamedColumnName = "USER_CUSTOMRECIPIENTTRAF";
				tableCreateQuery = tableCreateQuery.replaceAll("(?i)"+actualColumnName, renamedColumnName);
				tableCreateQuery = tableCreateQuery.replaceAll("(?i)"+schemaTable, reportTable);
				tableCreateQuery = tableCreateQuery.replaceAll("(?i)"+renamedColumnName, actualColumnName);
			}else{
				// replaceAll treats schemaTable as a case-insensitive regular expression and
				// replaces every occurrence in the statement, not only the table name.
				tableCreateQuery = tableCreateQuery.replaceAll("(?i)"+schemaTable, reportTable);
			}
			preparedStatement = con.prepareStatement(tableCreateQuery);
			preparedStatement.executeUpdate();

			String primaryKeyColumn = "";

			DatabaseMetaData meta = con.getMetaData();
			// Only the first primary-key column of the schema table, looked up under its
			// lower-case name, is used. An empty string is passed on when none is found.
			resultSet = meta.getPrimaryKeys(null, null, schemaTable.toLowerCase());
			if(resultSet.next()) primaryKeyColumn = resultSet.getString("COLUMN_NAME");

			// Failed_OWA_Data keeps the primary key as created.
			if(!schemaTable.equalsIgnoreCase("Failed_OWA_Data"))
				queryGenerator.dropAndAddPrimaryColumn(reportTable,primaryKeyColumn);

			// For daily tables, one past the largest existing id is passed to
			// getAlterSequenceQuery; for example, a maximum of 120 passes 121.
			if(ArchiveUtil.checkifDailyTable(schemaTable))
			{
				Long maxId = MsgLogAggregator.getMaxID(reportTable);
				maxId = maxId +1;
				queryGenerator.getAlterSequenceQuery(reportTable,primaryKeyColumn,maxId);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			DBUtil.safeClose(resultSet,preparedStatement,con);
		}
		return reportTable;
	}
    
   /**
    * The submitted name is first resolved through the resource bundle, so it must be a bundle key,
    * and a missing key throws to the caller. Returns true when an AUDAlertProfile row has the
    * resolved name.
    */
   public static boolean isDuplicateAlertProfileName(JSONObject json)throws Exception{
       ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String alertProfileName=rb.getString(json.get("ALERT_PROFILE_NAME").toString());
       SelectQuery sq=new SelectQueryImpl(Table.getTable("AUDAlertProfile"));
		sq.addSelectColumn(Column.getColumn("AUDAlertProfile", "*"));
		Criteria cri=new Criteria(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_NAME"),alertProfileName, QueryConstants.EQUAL,false);
		sq.setCriteria(cri);
		DataObject alertProfileDAO=CommonUtil.getPersistence().get(sq);
		if(alertProfileDAO.size("AUDAlertProfile")>0)
            return true;
        return false;
    }
   
   /**
    * Adds the columnName value of every tablename row that is linked, through
    * InputDataComponentMap and INPUT_ID, to the report's non-deleted config. Returns true when
    * objectNames is empty afterwards, so a list that was non-empty on entry gives false even if
    * nothing was added. It also returns true on failure.
    */
   public static Boolean getManagedObjectNames(String tablename, String columnName, Long reportId, ArrayList<String> objectNames) {
	   try{
		   SelectQuery sq = new SelectQueryImpl(Table.getTable("AudReportConfig"));
		   sq.addSelectColumn(Column.getColumn("AudReportConfig","*"));

		   Join join = new Join(new Table("AudReportConfig"), new Table("InputDataComponentMap"),
				new String[] { "INPUT_ID" }, new String[] { "INPUT_ID" }, Join.INNER_JOIN);
		sq.addJoin(join);

		sq.addSelectColumn(Column.getColumn("InputDataComponentMap","*"));

		Join join2 = new Join(new Table("InputDataComponentMap"), new Table(tablename),
		   new String[] { "INPUT_DATA_ID" }, new String[] { "INPUT_DATA_ID" }, Join.INNER_JOIN);
			sq.addJoin(join2);

		sq.addSelectColumn(Column.getColumn(tablename,"*"));

		Criteria criteria = new Criteria(Column.getColumn("AudReportConfig", "REPORT_ID"),reportId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("AudReportConfig", "DELETED"),false, QueryConstants.EQUAL));
		sq.setCriteria(criteria);
		
		DataObject dob2 = CommonUtil.getPersistence().get(sq);
		
		if (dob2 != null) {
		   for (Iterator<Row> iterator = dob2.getRows(tablename); iterator.hasNext();) {
			   Row row = iterator.next();
			   objectNames.add(row.get(columnName).toString());
		   }
		}		
		if (objectNames.size() == 0) {
		   return true;
		}
		return false;
	   }
	   catch(Exception e){
		   e.printStackTrace();
	   }
	   return true;
   }
   
   /**
    * Fills a five-slot array with the CATEGORY_IDs of the five named connectivity categories in
    * row order. Fewer matches leave trailing nulls, and more than five rows overflow the array so
    * the catch returns null.
    */
   public static String[] getClientConnectivityCategoryId(){
	   try{
		   String[] clientConnectivity = new String[5];
		   SelectQuery sq = new SelectQueryImpl(Table.getTable("AudCategories"));
		   sq.addSelectColumn(Column.getColumn("AudCategories","*"));
		   Criteria criteria = new Criteria(Column.getColumn("AudCategories", "CATEGORY_NAME"), 
				   new String[]{"erp.monitor.categories.category_name.test_ecp_connectivity_10","erp.monitor.categories.category_name.test_web_connectivity_10",
				   "erp.monitor.categories.category_name.test_imap_connectivity_10","erp.monitor.categories.category_name.test_pop_connectivity_10",
				   "erp.monitor.categories.category_name.test_activesync_connectivity_10"}, QueryConstants.IN);
		   sq.setCriteria(criteria);
		   DataObject dob2 = CommonUtil.getPersistence().get(sq);
		   if (dob2 != null) {
			   int i=0;   
			   for (Iterator<Row> iterator = dob2.getRows("AudCategories"); iterator.hasNext();) {
				   Row row = iterator.next();
				   clientConnectivity[i++] = row.get("CATEGORY_ID").toString();
			   }
		   }
		   return clientConnectivity;
	   }
	   catch(Exception e) { 
		   e.printStackTrace();
	   }
	   return null;
   }
   
   /**
   * Set Admin Audit Log hide parameter.
   * @param actions actions list
   * @return actions list
   */
	public List setAdminAuditLogActions(List actions) {

        Map cmdletSkipMap = getCmdletNameSkipCheckMap();
        ArrayList list = new ArrayList();

        // HIDE_PARAM starts empty, and for each cmdlet of the action the cmdlet's non-empty
        // SKIP_CHECK is appended. The first cmdlet with a missing or empty SKIP_CHECK sets
        // HIDE_PARAM to "false" and ends the loop. Example: cmdlets X ("a") and Y ("b") give "ab";
        // X and an unmapped Z give "false"; an action with no cmdlets keeps "". The action maps
        // are changed in place, and the same objects go into the returned list.
        for(Iterator actionIterator = actions.iterator(); actionIterator.hasNext();){
                Map actionMap = (Map) actionIterator.next();
                actionMap.put("HIDE_PARAM", "");

                List cmdletList = getActionCmdletList((Long)actionMap.get("ACTION_ID"));

                for(Iterator cmdletListItr = cmdletList.iterator(); cmdletListItr.hasNext() && !actionMap.get("HIDE_PARAM").equals("false");){
                        String cmdlet = (String)cmdletListItr.next();

                        Object skipCmdlet = cmdletSkipMap.get(cmdlet);

                        if( skipCmdlet != null && (!skipCmdlet.toString().equals(""))) {
                                actionMap.put("HIDE_PARAM", actionMap.get("HIDE_PARAM").toString() + skipCmdlet);
                        } else {
                                actionMap.put("HIDE_PARAM", "false");
                        }
                }
                list.add(actionMap);
        }
        return list;
    }

  /**
   * Get Admin Audit Action cmdlets.
   * @param actionId
   * @return cmdletList
   */
   private static ArrayList<String> getActionCmdletList(Long actionId) {

        ArrayList<String> cmdletList = new ArrayList<String>();

        try{
                // Groups are filtered in memory by ACTION_ID after the fetch.
                DataObject groupDO = CommonUtil.getPersistence().get("AUDGroup",(Row)null);
                Criteria actionCriteria = new Criteria(Column.getColumn("AUDGroup","ACTION_ID"), actionId , QueryConstants.EQUAL);
                Iterator<Row> groupIter = groupDO.getRows("AUDGroup",actionCriteria);
                while(groupIter.hasNext()){
                        Row groupRow = (Row)groupIter.next();
                        Long groupId = (Long)groupRow.get("GROUP_ID");

                        ArrayList<Rule> ruleList = Rule.getRuleList(groupId);
                        for(Rule rule : ruleList){
                                String ruleVariable = rule.getRuleVariable();
                                // Only rules on the "CmdletName" variable contribute, and each
                                // value is kept once, in first-seen order.
                                if(ruleVariable.equals("CmdletName")){
                                        String ruleValue = rule.getConditionValue().toString();
                                        if(!cmdletList.contains(ruleValue))
                                                cmdletList.add(ruleValue);
                                }
                        }
                }
        }catch(Exception e){
                e.printStackTrace();
        }
        return cmdletList;
    }

        

  /**
   * Lists every DashboardReports row by PRIORITY with no delegation filter, no sub-report nesting
   * and no localization, so REPORT_NAME stays the raw key.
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
}
