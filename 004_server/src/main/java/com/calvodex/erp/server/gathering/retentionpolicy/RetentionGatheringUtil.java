/*
 * Gathers retention policies, retention tags and their content settings from a directory query
 * result and saves them as rows for one organization. gatherRetentionPolicies drives each run. It
 * resets the instance state, passes each attribute list to the set methods in a fixed order,
 * writes the two accumulated DataObjects, then deletes rows scoped to the org and the guids
 * gathered in the run. The set methods share a guid-to-id map, a DN-to-id map and two parallel
 * link lists, so later steps resolve ids that earlier steps generated. getPropValue turns
 * directory attribute strings into column values, and a static helper reads folder settings back
 * as JSON rows.
 */
package com.calvodex.erp.server.gathering.retentionpolicy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONArray;

public class RetentionGatheringUtil {
	/**
	 * Lazily created shared instance; every caller works on the same per-run fields below, which
	 * each gathering run resets.
	 */
	private static RetentionGatheringUtil retObj;
	private static Logger erplogger = Logger.getLogger("ERPLogger");
	private Long orgId;
	/**
	 * Maps each gathered policy or tag objectGUID to the id read from its row after generated
	 * values are filled.
	 */
	private Hashtable guidToIdMap = new Hashtable();
	/**
	 * Maps policy and tag distinguished names to their ids in one table, so content settings and
	 * link DNs can resolve either kind.
	 */
	private Hashtable dnToIdMap = new Hashtable();
	/**
	 * Parallel with msLinkValue: index i pairs a policy or tag id with one DN from its
	 * msExchELCFolderLink list.
	 */
	private ArrayList<Long> msLinkKey = new ArrayList<Long>();
	private ArrayList<String>  msLinkValue = new ArrayList<String>();
	private ArrayList<String> guidPolicy  = new ArrayList<String>();
	/**
	 * Holds folder-tag guids and, once content settings are processed, content-settings guids too.
	 */
	private ArrayList<String> guidTags  = new ArrayList<String>();
	/**
	 * Accumulates RetentionPolicies and RetentionPoliciesTags rows across set calls until
	 * gatherRetentionPolicies writes them.
	 */
	private DataObject parentMainDaObj = null;
	/**
	 * Accumulates folder settings, content settings and mapping rows, which carry ids taken from
	 * the parent rows.
	 */
	private DataObject childMainDaObj = null;

	public static RetentionGatheringUtil getInstance() {
		if (retObj == null) {
			synchronized (RetentionGatheringUtil.class) {
				if (retObj == null) {
					retObj = new RetentionGatheringUtil();
				}
			}
		}
		return retObj;
	}
	
	/**
	 * orgId is not reset here. The maps and lists are replaced, not cleared, so a map handed out
	 * earlier by a getter keeps the previous run's entries.
	 */
	public void reinitialize() {
		guidToIdMap = new Hashtable();
		dnToIdMap = new Hashtable();
		msLinkKey = new ArrayList<Long>();
		msLinkValue = new ArrayList<String>();
		guidPolicy = new ArrayList<String>();
		guidTags = new ArrayList<String>();
		parentMainDaObj = null;
		childMainDaObj = null;
		
	}

	
	public void gatherRetentionPolicies(Long orgId, String gc,Properties domainCredentials) {
		try {
			this.orgId = orgId;
			this.reinitialize();
			Hashtable retPolicy = DefaultGatheringUtil.getRetentionPolicies(gc,domainCredentials,null);
			ArrayList propList;
			if (retPolicy != null){
			// 7 10
				propList = (ArrayList)retPolicy.get("msExchMailboxRecipientTemplate");
				// Recipient templates are stored with VERSION 0, and recipient policies with
				// VERSION 3 in setPolicy_2003.
				this.setPolicy_7_10(propList,0);
			//2003
				propList = (ArrayList)retPolicy.get("msExchRecipientPolicy");
				// Must run after the templates are added, because setPolicy_2003 looks up its
				// policy rows in parentMainDaObj.
				this.setPolicy_2003(propList);
			//folders tags
				propList = (ArrayList)retPolicy.get("msExchELCFolder");
				// Tags must be processed before content settings and the mapping table, since both
				// resolve tag DNs through dnToIdMap.
				this.setPolicyFoldersTags_7_10(propList);
			//content settings
				propList = (ArrayList)retPolicy.get("msExchELCContentSettings");
				this.setPolicyContentSettings_7_10(propList);
				this.setPolicyTagMappingTable(orgId);
			
				// Parent tables are written before the child tables whose rows hold the parent
				// ids.
				if(parentMainDaObj != null) CommonUtil.getPersistence().update(parentMainDaObj);
				if(childMainDaObj != null) CommonUtil.getPersistence().update(childMainDaObj);
			}
			
			// These deletes run only when the directory query returned data, so the guid lists
			// hold what was gathered in this run.
			if (retPolicy == null) return;
			// Each delete is scoped to this org and to the guid list gathered for its table;
			// guidTags serves both the tag delete and the content-settings delete.
			Criteria c1 = new Criteria(Column.getColumn("RetentionPolicies","ORG_ID"),orgId,0);
			Criteria c2 = new Criteria(Column.getColumn("RetentionPolicies","POLICY_GUID"),guidPolicy.toArray(new String[guidPolicy.size()]),9);
			Criteria c = c1.and(c2);
			CommonUtil.getPersistenceLite().delete(c);
			
			c1 = new Criteria(Column.getColumn("RetentionPoliciesTags","ORG_ID"),orgId,0);
			c2 = new Criteria(Column.getColumn("RetentionPoliciesTags","RETENTION_TAGS_GUID"),guidTags.toArray(new String[guidTags.size()]),9);
			c = c1.and(c2);
			CommonUtil.getPersistenceLite().delete(c);

			c1 = new Criteria(Column.getColumn("RetentionPolicyConSettings","ORG_ID"),orgId,0);
			c2 = new Criteria(Column.getColumn("RetentionPolicyConSettings","CON_SETTINGS_GUID"),guidTags.toArray(new String[guidTags.size()]),9);
			c = c1.and(c2);
			CommonUtil.getPersistenceLite().delete(c);

			
			
			
		}
		catch(Exception ex){
			// A missing attribute list or an unparsable value throws inside a set method and skips
			// the rest of the run.
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Upserts one row per property set, keyed by objectGUID, records ids and links, and merges the
	 * result into parentMainDaObj. version is passed to getPropValue only for the VERSION column.
	 */
	public void setPoliciesAndTags(ArrayList propList,String tableName,String guidColName,int version) throws DataAccessException{

		// Loads every row of the table with no org filter, so a guid match can find a row stored
		// for any org.
		DataObject daObj = CommonUtil.getPersistence().get(tableName, (Criteria)null);
		Row rowValues;
		ArrayList<String> colList;
		Properties prop;
		int flag = 0;
		String idColName = "";
		String dnColName = "";

		for (int i = 0; i < propList.size(); i++) {
			prop = (Properties) propList.get(i);
			prop.keys();
			String guid = prop.getProperty("objectGUID");
			rowValues = daObj.getRow(tableName,new Criteria(Column.getColumn(tableName,guidColName),guid,0));
			flag = 0;
			if (rowValues == null) {
				rowValues = new Row(tableName);
				flag = 1;
			}
			
			if(tableName.equals("RetentionPolicies")){
				guidPolicy.add(guid);
				idColName = "POLICY_ID";
				dnColName = "POLICY_DN";
			}else {
				guidTags.add(guid);
				idColName = "RETENTION_TAGS_ID";
				dnColName = "RETENTION_TAGS_DN";
			}

			colList = (ArrayList<String>) rowValues.getColumns();
			Object val = null;
			// Starts at index 1, so the first column returned by getColumns is never set from the
			// properties.
			for (int colIndex = 1; colIndex < colList.size(); colIndex++) {
				val = getPropValue(colList.get(colIndex), prop,version);
				rowValues.set(colList.get(colIndex), val);

			}
			
			// Generated values are filled before the id is read, so a new row also gets an id to
			// record.
			DBUtil.fillGeneratedValues(rowValues);
			Long d = (Long) rowValues.get(idColName);
			if (d != null) {
				guidToIdMap.put(guid, d);
				dnToIdMap.put(rowValues.get(dnColName), d);
				// Example: a policy with id 5 linking "CN=A" and "CN=B" adds 5 twice to msLinkKey
				// and both DNs to msLinkValue at matching indexes.
				ArrayList<String> listLink = (ArrayList<String>)prop.get("msExchELCFolderLink"); 
				if(listLink != null)
				{
					Long policyId = (Long)rowValues.get(idColName);
					for(int j=0;j<listLink.size();j++){
						msLinkKey.add(policyId);
						msLinkValue.add(listLink.get(j));
					}
				}
			}
			if (flag == 1) {
				daObj.addRow(rowValues);
			} else {
				daObj.updateRow(rowValues);
			}
		}
		// The first call keeps its DataObject; later calls merge into it, so policies and tags
		// share one object.
		if(parentMainDaObj == null){
			parentMainDaObj = daObj;
		}else{
			parentMainDaObj.merge(daObj);
		}
		
		
	}
	
	public void setPolicy_7_10(ArrayList propList,int version) throws DataAccessException {
		setPoliciesAndTags(propList, "RetentionPolicies", "POLICY_GUID",version);

	}
	/**
	 * After storing the policies as version 3, builds one RetenPolicyFolderSettings row per
	 * policy, with optional folder-mapping rows.
	 */
	public void setPolicy_2003(ArrayList propList) throws DataAccessException {
		int version = 3;
		setPoliciesAndTags(propList, "RetentionPolicies", "POLICY_GUID",version);

		String tableName = "RetenPolicyFolderSettings";
		String parentTableName = "RetentionPolicies";
		String guidColName = "POLICY_GUID";
		String idColName = "POLICY_ID";
		DataObject daObj = CommonUtil.getPersistence().get(tableName, (Criteria)null);
		Row rowValues;
		ArrayList<String> colList;
		Properties prop;
		int flag = 0;
		
		// parentMainDaObj already holds the rows setPoliciesAndTags just stored for these same
		// property sets, so each guid lookup finds a policy id.
		DataObject parentDaObj = parentMainDaObj;
		Row parentRowValues;
		for (int i = 0; i < propList.size(); i++) {
			prop = (Properties) propList.get(i);
			prop.keys();
			String guid = prop.getProperty("objectGUID");
			Criteria crit = new Criteria(Column.getColumn(parentTableName,guidColName),guid,0);
			parentRowValues = parentDaObj.getRow(parentTableName,crit);
			Long policyId = (Long)parentRowValues.get(idColName);

			rowValues = new Row(tableName);
			colList = (ArrayList<String>) rowValues.getColumns();
			Object val = null;
			// Starts at index 0, so every column is filled from the properties, unlike the parent
			// upsert; POLICY_ID is then overwritten below.
			for (int colIndex = 0; colIndex < colList.size(); colIndex++) {
				val = getPropValue(colList.get(colIndex), prop,0);
				rowValues.set(colList.get(colIndex), val);

			}
			
			rowValues.set(idColName, policyId);
			
			ArrayList<String> arr = (ArrayList<String>) prop.get("msExchMailboxManagerFolderSettings");
			// FOLDERS_SETTINGS is 1 only when the list has entries, and only then are mapping rows
			// built and merged.
			if(arr != null && arr.size() > 0){
				rowValues.set("FOLDERS_SETTINGS", 1);				
				DataObject settingDaObj = this.getManagerFolderSettings(arr,policyId);
				daObj.merge(settingDaObj);
			}else{
				rowValues.set("FOLDERS_SETTINGS", 0);
			}
			
			
			DBUtil.fillGeneratedValues(rowValues);
			if( daObj.findRow(rowValues) == null)
				daObj.addRow(rowValues);
			else
				daObj.updateRow(rowValues);
		}
		
		if(childMainDaObj == null){
			childMainDaObj = daObj;
		}else{
			childMainDaObj.merge(daObj);
		}
	}
	
	/**
	 * Stores content settings under their parent tag, taking the parent id from dnToIdMap by
	 * msExchParentDN.
	 */
	public void setPolicyContentSettings_7_10(ArrayList propList)throws DataAccessException {
		String tableName = "RetentionPolicyConSettings";
		String parentTableName = "RetentionPoliciesTags";
		String parentDnColName = "RETENTION_TAGS_DN";
		String parentIdColName = "RETENTION_TAGS_ID";
		String guidColName = "CON_SETTINGS_GUID";
		String idColName = "CON_SETTINGS_ID";
		

		Row rowValues;
		ArrayList<String> colList;
		Properties prop;
		int flag = 0;
		DataObject daObj = CommonUtil.getPersistence().get(tableName, (Criteria)null);
		
		DataObject parentDaObj = parentMainDaObj;
		
		for (int i = 0; i < propList.size(); i++) {
			prop = (Properties) propList.get(i);
			prop.keys();
			String parentDn = prop.getProperty("msExchParentDN");
			String guid = prop.getProperty("objectGUID");
			
			Long t = (Long)dnToIdMap.get(parentDn);
			// Entries whose parent DN was not gathered in this run get no row and add no guid.
			if(t != null){
				rowValues = daObj.getRow(tableName,new Criteria(Column.getColumn(tableName,guidColName),guid,0));
				flag = 0;
				if (rowValues == null) {
					rowValues = new Row(tableName);
					flag = 1;
				}

			
				Long parentPolicyId = t;
				guidTags.add(guid);
				colList = (ArrayList<String>) rowValues.getColumns();
				Object val = null;
				for (int colIndex = 1; colIndex < colList.size(); colIndex++) {
					val = getPropValue(colList.get(colIndex), prop,0);
					rowValues.set(colList.get(colIndex), val);

				}
				
				// Set after the column loop so the resolved parent id replaces any value filled
				// from the properties.
				rowValues.set(parentIdColName,parentPolicyId);
				DBUtil.fillGeneratedValues(rowValues);
				
				if (flag == 1) {
					daObj.addRow(rowValues);
				} else {
					daObj.updateRow(rowValues);
				}
			}

		}
		
		if(childMainDaObj == null){
			childMainDaObj = daObj;
		}else{
			childMainDaObj.merge(daObj);
		}
	}
	public void setPolicyFoldersTags_7_10(ArrayList propList) throws DataAccessException {
		setPoliciesAndTags(propList, "RetentionPoliciesTags", "RETENTION_TAGS_GUID",0);
	}
	/**
	 * Treats the value as 100 ns ticks since 1601 (Windows FILETIME). Dividing by 10000 gives ms;
	 * adding the epoch gives Java time. Hour 24 on Dec 31, 1600 rolls over to Jan 1, 1601 00:00 in
	 * UTC. Example: 10000 becomes 1 ms after that instant.
	 */
	public static Long getSystemTimeFromLong(Long fileTime) {
		// Integer division truncates, for example 25000 ticks becomes 2 ms.
		Long systemTime = fileTime / (10000);
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.set(1600, Calendar.DECEMBER, 31, 24, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Long millis = calendar.getTimeInMillis();
		systemTime = systemTime + millis;
		return systemTime;
	}
	/**
	 * Maps a column name to its directory attribute and converts the value; a column not listed
	 * returns null. Numeric attributes are trimmed and parsed, and a missing or non-numeric value
	 * throws.
	 */
	public Object getPropValue(String colName,Properties prop,int version) {
		Object retVal = null;
		if (colName.equals("POLICY_GUID") || colName.equals("RETENTION_TAGS_GUID") || colName.equals("CON_SETTINGS_GUID")) {
			retVal = (Object) prop.getProperty("objectGUID");
		} else if (colName.equals("POLICY_DN") || colName.equals("RETENTION_TAGS_DN") || colName.equals("DISTINGUISHED_NAME")) {
			retVal = (Object) prop.getProperty("distinguishedName");
		} else if (colName.equals("DISPLAY_NAME") || colName.equals("SETTINGS_DISPLAY_NAME")){
			retVal = (Object) prop.getProperty("name");
		} else if (colName.equals("CANONICAL_NAME")){
			retVal = (Object) prop.getProperty("canonicalName");
		}else if (colName.equals("CREATION_TIME")) {
			String strTime = (String) prop.get("createTimeStamp");
			// Only the creation time is checked for null; an absent value leaves the column null.
			if(strTime != null){
				Long fileTime = Long.parseLong(strTime.trim());
				Long val = getSystemTimeFromLong(fileTime);
	
				Timestamp conTime = new Timestamp(val);
				retVal = conTime;
			}
		}else if (colName.equals("MODIFICATION_TIME")) {
			String strTime = (String) prop.getProperty("modifyTimeStamp");
			Long fileTime = Long.parseLong(strTime.trim());
			Long val = getSystemTimeFromLong(fileTime);
			Timestamp conTime = new Timestamp(val);
			retVal = conTime;
		}else if (colName.equals("EXCH_VERSION")) {
			String str = (String) prop.getProperty("msExchVersion");
			Long ver = Long.parseLong(str.trim());
			retVal = ver;
		}else if (colName.equals("ORG_ID")) {
			retVal = orgId;
		}else if (colName.equals("EXPIRY_ACTION")) {
			String str = (String) prop.getProperty("msExchELCExpiryAction");
			Long action = Long.parseLong(str.trim());
			retVal = action;
		}else if (colName.equals("EXPIRY_AGE_LIMIT")) {
			String str = (String) prop.getProperty("msExchELCExpiryAgeLimit");
			Long age = Long.parseLong(str.trim());
			// -1 is kept as is; other values are divided and truncated, so 2592000 becomes 30 and
			// 100000 becomes 1.
			if(age != -1) age = age / (86400);
			retVal = age;
		}else if (colName.equals("ELC_FLAGS")) {
			String str = (String) prop.getProperty("msExchELCFlags");
			Integer flag = Integer.parseInt(str.trim());
			// -1 is stored as 0.
			if(flag.compareTo(-1)  == 0) flag = 0;
			retVal = flag;
		}else if (colName.equals("ELC_MSG_CLASS")) {
			retVal =  (Object)prop.getProperty("msExchELCMessageClass");
		}else if (colName.equals("PURPORTED_SEARCH")) {
			retVal = (Object)prop.getProperty("purportedSearch");
			// A search value of "-1" is stored as "-".
			if(retVal != null && retVal.equals("-1")) retVal = "-";
		}else if (colName.equals("POLICY_OPTION_LIST")) {
			ArrayList<String> arrVal = (ArrayList<String>) prop.get("msExchPolicyOptionList");
			String val = "";
			// Joins the list with ";" and then drops the final separator, so ["a","b"] becomes
			// "a;b" and an empty list gives "".
			for(int i=0;i<arrVal.size();i++){
				val = val + arrVal.get(i) + ";";
			}
			if(val.equals("") == false && val.length() > 1){
				int l = val.length();
				val = val.substring(0,l-1);
			}
			retVal = val;
		}else if (colName.equals("POLICY_ORDER")) {
			String str = (String) prop.getProperty("msExchPolicyOrder");
			Integer order = Integer.parseInt(str.trim());
			retVal = order;
		}else if (colName.equals("SEND_USER_NOTIFICATION")) {
			String str = (String) prop.getProperty("msExchMailboxManagerSendUserNotificationMail");
			str = str.trim();
			Boolean b = false;
			// true only when the trimmed value is "1"; any other value gives false.
			if(str.equalsIgnoreCase("1")) b = true;
			else b = false;
			retVal = b;
		}else if (colName.equals("VERSION")) {
			retVal = version;
		}else if (colName.equals("MANAGER_MODE")) {
			String str = (String) prop.getProperty("msExchMailboxManagerMode");
			Integer mode = Integer.parseInt(str.trim());
			retVal = mode;
		}else if (colName.equals("FOLDER_TYPE")) {
			String str = (String) prop.getProperty("msExchELCFolderType");
			Integer folderType = Integer.parseInt(str.trim());
			retVal = folderType;
		}
		return retVal;
	}
	/**
	 * Turns each folder-settings string into a RetenPolicyFolderMapping row for the policy,
	 * merging with that policy's stored rows.
	 */
	public DataObject getManagerFolderSettings(ArrayList folderName,Long policyId) throws DataAccessException
	{
		String splitStr = "\u00a7"; 
		String tempSetMapTable = "RetenPolicyFolderMapping";
		Criteria c = new Criteria(Column.getColumn(tempSetMapTable, "POLICY_ID"), policyId,0);
		DataObject daObj = CommonUtil.getPersistence().get(tempSetMapTable, c);
		Row settingMapRowValue;

		String name = "";
		for (int i = 0; i < folderName.size(); i++) {
			settingMapRowValue = new Row(tempSetMapTable);
			String strTemp = (String) folderName.get(i);
			// Fields are split on the section sign: enabled flag, folder name, age, size limit.
			// Example: "1§Inbox§30§1024" gives true, Inbox, 30, 1024.
			String[] temp = strTemp.split(splitStr);
			temp[0] = temp[0].trim();
			name =  "POLICY_ID";
			settingMapRowValue.set(name, policyId);
			name =  "IS_ENABLED";
			boolean isenabled = false;
			if(temp[0].equals("1")){
				isenabled = true;
			}
			settingMapRowValue.set(name, isenabled);
			name = "FOLDER_NAME";
			temp[1] = temp[1].trim();
			settingMapRowValue.set(name, temp[1]);
			name = "AGE";
			temp[2] = temp[2].trim();
			long iVal = Long.parseLong(temp[2]);
			settingMapRowValue.set(name,iVal);
			name = "SIZE_LIMIT";
			temp[3] = temp[3].trim();
			iVal = Long.parseLong(temp[3]);
			settingMapRowValue.set(name,iVal);

			// findRow matches the new row against the loaded rows to choose add or update.
			Row tempRow = daObj.findRow(settingMapRowValue);
			if (tempRow == null) {
				daObj.addRow(settingMapRowValue);
			} else {
				daObj.updateRow(settingMapRowValue);
			}
		}
		return daObj;
	}
	/**
	 * Rebuilds the policy-to-tag mapping for an org from the link lists filled by
	 * setPoliciesAndTags.
	 */
	public void setPolicyTagMappingTable(Long orgID) throws DataAccessException {
		if(msLinkKey == null) return;
		String tableName = "RetentionPoliciesMappingTable";
		String[] cols = { "POLICY_ID", "RETENTION_TAGS_ID", "ORG_ID" };
		DataObject daObj = CommonUtil.getPersistence().get(tableName, (Criteria)null);
		// Removes this org's rows from the loaded DataObject so that only links gathered in this
		// run are added back.
		daObj.deleteRows(tableName, new Criteria(Column.getColumn(tableName, "ORG_ID"),orgID,0));
		for (int i = 0; i < msLinkKey.size(); i++) {
			Row row = new Row(tableName);
			row.set(cols[0], msLinkKey.get(i));
			// A link DN not gathered in this run resolves to null, so the row gets a null tag id.
			Long tagId = (Long)dnToIdMap.get(msLinkValue.get(i));
			row.set(cols[1], tagId);
			row.set(cols[2], orgID);

			if (null == daObj.findRow(row)) {
				daObj.addRow(row);
			} else {
				daObj.updateRow(row);
			}

		}
		// Merged into childMainDaObj so it is written with the other child tables.
		if(childMainDaObj == null){
			childMainDaObj = daObj;
		}else{
			childMainDaObj.merge(daObj);
		}


	}
	/**
	 * Returns the live map, not a copy; the next run's reinitialize replaces it, so it is not
	 * cleared in place.
	 */
	public Hashtable getDnToPid()
	{
		return dnToIdMap;
	}
	public Hashtable getGuidToPid()
	{
		return guidToIdMap;
	}
	
	/**
	 * Returns one JSON array per stored folder-mapping row for the policy, holding values in the
	 * order of columnNameArray. With no rows it returns ten default folders.
	 */
	public static JSONArray getRetentionFolderSettings(Long policyId, String[] columnNameArray)
	{
		JSONArray folderSettings = new JSONArray();
		try {
			String tableName = "RetenPolicyFolderMapping";
			Criteria c = new Criteria(Column.getColumn(tableName, "POLICY_ID"),policyId,0);
			DataObject daObj = CommonUtil.getPersistence().get(tableName,c);
			if (daObj != null && daObj.size(tableName) > 0) {
				Iterator iter = daObj.getRows(tableName);
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					JSONArray colVals = new JSONArray();
					String val = null;
					for(int colIndex=0;colIndex<columnNameArray.length;colIndex++)
					{
						// A null column value throws here; the catch below returns whatever rows
						// were built up to that point.
						val = row.get(columnNameArray[colIndex]).toString();
						if("IS_ENABLED".equals(columnNameArray[colIndex]))
						{
							// IS_ENABLED keeps its text but is prefixed with an icon tag chosen by
							// whether it reads "true".
							val =  (val.equalsIgnoreCase("true"))?"<i class=\"erp-icon icn-square-add\"></i>"+val:"<i class=\"erp-icon icn-minus-trans\"></i>"+val;
						}
						colVals.put(val);
					}
					folderSettings.put(colVals);
				}
			}
			else{
				// Defaults are added in the order enabled, name, age, size, so they line up with
				// stored rows only when the caller asks for the columns in that order.
				String[] defaultFolderNames = {"Inbox","SentItems","Calendar","Tasks","Journal","Contacts","Notes","DeletedItems","SystemCleanup","Other"};
				JSONArray colVals;
				String defaultIsEnabled = "<i class=\"erp-icon icn-square-add\"></i>true";
				String defaultSizeLimit = "1024";
				String defaultAge = "30";
				for(int i=0;i<defaultFolderNames.length;i++)
				{
					colVals = new JSONArray();
					colVals.put(defaultIsEnabled);
					colVals.put(defaultFolderNames[i]);
					colVals.put(defaultAge);
					colVals.put(defaultSizeLimit);
					folderSettings.put(colVals);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return folderSettings;
	}
}
