/*
 * Gathers retention policies, retention tags, content settings and per-policy folder settings from
 * a directory query for one organisation and mirrors them into database tables.
 * gatherRetentionPolicies runs a fixed sequence. Policy and tag rows are built first into a shared
 * parent data object, which also records GUID-to-ID and DN-to-ID maps and policy-to-tag links.
 * Content settings, folder settings and the policy-tag mapping are then built into a child data
 * object from those IDs. Both objects are persisted, and this organisation's rows whose GUIDs were
 * not seen are deleted. A static helper reads folder settings back as JSON rows carrying icon
 * markup.
 */
package com.calvodex.erp.server.gathering.retentionpolicy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;

public class RetentionGatheringUtil 
{

  
  /**
   * Single shared instance; every gathering run resets and refills the instance fields below, so
   * overlapping runs would reset and mix each other's state.
   */
  private static RetentionGatheringUtil retObj;
  private static Logger erplogger = Logger.getLogger("ERPLogger");
  /**
   * Organisation of the current run, written into every ORG_ID column by getPropValue.
   */
  private Long orgId;
  /**
   * Maps each gathered policy or tag GUID to its row ID; rebuilt on each run and exposed through
   * getGuidToPid.
   */
  private Hashtable guidToIdMap = new Hashtable();
  /**
   * Maps each policy or tag DN to its row ID; content settings find their parent tag here and
   * mapping rows resolve tag DNs here.
   */
  private Hashtable dnToIdMap = new Hashtable();
  /**
   * Parallel to msLinkValue: the entry at index i is the policy ID whose folder link at the same
   * index names a tag DN.
   */
  private ArrayList<Long> msLinkKey = new ArrayList<Long>();
  private ArrayList<String> msLinkValue = new ArrayList<String>();
  /**
   * GUIDs seen this run, used afterwards to delete rows that were not gathered; guidTags holds
   * both tag and content-setting GUIDs.
   */
  private ArrayList<String> guidPolicy = new ArrayList<String>();
  private ArrayList<String> guidTags = new ArrayList<String>();
  /**
   * Accumulates policy and tag rows across calls; the first call stores its data object and later
   * calls merge into it.
   */
  private DataObject parentMainDaObj = null;
  /**
   * Accumulates folder-settings, content-settings and mapping rows, which carry IDs taken from the
   * parent rows.
   */
  private DataObject childMainDaObj = null;
  
  
  public static RetentionGatheringUtil getInstance() 
  {
    // Double-checked creation: the outer check skips locking once the instance exists, and the
    // inner check stops two threads from both creating it.
    if(retObj == null) 
    {
      synchronized (RetentionGatheringUtil.class) 
      {
        if(retObj == null) 
        {
          retObj = new RetentionGatheringUtil();
        }
      }
    }
    return retObj;
  }
  
  /**
   * Gives the next run fresh collections and clears both pending data objects, so GUIDs, links and
   * rows from an earlier run are never reused.
   */
  public void reinitialize() 
  {
    guidToIdMap = new Hashtable();
    dnToIdMap = new Hashtable();
    msLinkKey = new ArrayList<Long>();
    msLinkValue = new ArrayList<String>();
    guidPolicy = new ArrayList<String>();
    guidTags = new ArrayList<String>();
    parentMainDaObj = null;
    childMainDaObj = null;
  }
  
  public  void gatherRetentionPolicies(Long orgId, String gc, Properties domainCredentials)
  {
    try
    {
      // orgId must be set before any row is built, because getPropValue reads it for ORG_ID.
      this.orgId  = orgId;
      reinitialize();
     
      Hashtable retPolicy = DefaultGatheringUtil.getRetentionPolicies(gc, domainCredentials, null);
      if(retPolicy != null)
      {
        // Each of the four keys must map to a list, possibly empty; a missing key gives a null
        // list, whose size() call throws and aborts the run.
        ArrayList propList = (ArrayList) retPolicy.get("msExchMailboxRecipientTemplate");
        // Policies are processed before tags and content settings, and the 2003 policies reuse the
        // parent object these calls build.
        setPolicy_7_10(propList, 0);
        propList = (ArrayList) retPolicy.get("msExchRecipientPolicy");
        setPolicy_2003(propList);                       //Exchange 2003 Version
        propList = (ArrayList) retPolicy.get("msExchELCFolder");
        // Tags must come before content settings and the mapping table, since both look up tag IDs
        // in dnToIdMap.
        setPolicyFoldersTags_7_10(propList);               //Tags list gathering
        
        propList = (ArrayList) retPolicy.get("msExchELCContentSettings");
        setPolicyContentSettings_7_10(propList);
        
        // Runs last among the builders because it needs policy IDs from msLinkKey and tag IDs from
        // dnToIdMap.
        setPolicyTagMappingTable(orgId);
        
        
        // The parent rows are written before the child rows that carry their IDs.
        if(parentMainDaObj != null)
        {
          CommonUtil.getPersistence().update(parentMainDaObj);
        }
        if(childMainDaObj != null)
        {
          CommonUtil.getPersistence().update(childMainDaObj);
        }
      }
      // Removes this organisation's rows whose GUID was not gathered in this run. This cleanup
      // runs only when the directory query returned data.
      if(retPolicy == null) return;
      // The NOT IN list is the GUIDs gathered this run, so only this organisation's rows that were
      // not seen are removed.
      Criteria c1 = new Criteria(new Column ("RetentionPolicies","ORG_ID"),orgId,QueryConstants.EQUAL);
      Criteria c2 = new Criteria(new Column("RetentionPolicies", "POLICY_GUID"),guidPolicy.toArray(new String[guidPolicy.size()]),QueryConstants.NOT_IN);
      Criteria c = c1.and(c2);
      CommonUtil.getPersistenceLite().delete(c);
      
      c1 = new Criteria(new Column ("RetentionPoliciesTags","ORG_ID"),orgId,QueryConstants.EQUAL);
      c2 = new Criteria(new Column("RetentionPoliciesTags", "RETENTION_TAGS_GUID"),guidTags.toArray(new String[guidTags.size()]),QueryConstants.NOT_IN);
      c = c1.and(c2);
      CommonUtil.getPersistenceLite().delete(c);
      
      c1 = new Criteria(new Column ("RetentionPolicyConSettings","ORG_ID"),orgId,QueryConstants.EQUAL);
      // Content settings are filtered against guidTags, the list that gathers both tag and
      // content-setting GUIDs.
      c2 = new Criteria(new Column("RetentionPolicyConSettings", "CON_SETTINGS_GUID"),guidTags.toArray(new String[guidTags.size()]),QueryConstants.NOT_IN);
      c = c1.and(c2);
      CommonUtil.getPersistenceLite().delete(c);
    
    }
    catch(Exception ex)
    {
      // Any exception, including a parse failure in getPropValue, ends the run here; if it occurs
      // before the updates, nothing is persisted or deleted.
      ex.printStackTrace();
    }
  }
  
  /**
   * Upserts one row per directory entry into the policies or tags table, matched by GUID. It
   * records each row's GUID, DN and ID and collects folder links for the mapping table. The
   * table's rows are merged into parentMainDaObj.
   */
  public void setPoliciesAndTags(ArrayList propList, String tableName, String guidColName, int version) throws DataAccessException
  {
    // The table is loaded without criteria, so the GUID lookup spans every organisation's rows.
    DataObject daObj = CommonUtil.getPersistence().get(tableName, (Criteria)null);
    int flag = 0;       //1 - add row , 0 - update row
    String idColName="",dnColName = "";
    for(int i = 0; i < propList.size(); i++)
    {
      Properties prop = (Properties) propList.get(i);
      prop.keys();
      String guid = prop.getProperty("objectGUID");
      Row rowValues = daObj.getRow(tableName, new Criteria(new Column(tableName, guidColName), guid, QueryConstants.EQUAL));
      flag = 0 ;
      if(rowValues == null)
      {
        rowValues = new Row(tableName);    //new row to be added 
        flag = 1;
      }
      //else rowValues contains the corresponding row to be updated
      
      if(tableName.equals("RetentionPolicies"))
      {
        guidPolicy.add(guid);
        idColName = "POLICY_ID";
        dnColName = "POLICY_DN";
      }
      else
      {
        guidTags.add(guid);
        idColName = "RETENTION_TAGS_ID";
        dnColName = "RETENTION_TAGS_DN";
      }
      ArrayList<String> colList = (ArrayList)rowValues.getColumns();
      // The loop starts at index 1, so the first column is never set from the properties; an
      // existing row keeps its stored value there.
      for(int colIndex = 1 ; colIndex < colList.size(); colIndex++)
      {
        Object val = getPropValue(colList.get(colIndex), prop, version);
        rowValues.set(colList.get(colIndex), val);
      }
      // The ID is read after fillGeneratedValues; a row without an ID is not recorded in the maps
      // and contributes no links.
      DBUtil.fillGeneratedValues(rowValues);
      Long rowId = (Long) rowValues.get(idColName);
      if(rowId != null)
      {
        guidToIdMap.put(guid, rowId);
        dnToIdMap.put(rowValues.get(dnColName), rowId);
        // Each link adds one pair at matching indexes of msLinkKey and msLinkValue. For example, a
        // policy with ID 7 and two linked DNs adds 7 twice, paired with each DN.
        ArrayList<String> listLink = (ArrayList) prop.get("msExchELCFolderLink");
        if(listLink != null)
        {
          Long policyId = (Long) rowValues.get(idColName);
          for(int j = 0; j < listLink.size(); j ++)
          {
            msLinkKey.add(policyId);
            msLinkValue.add(listLink.get(j));
          }
        }
      }
      if(flag == 1)
        daObj.addRow(rowValues);
      else
        daObj.updateRow(rowValues);
    }
    if(parentMainDaObj == null)
    {
      parentMainDaObj = daObj;
    }
    else
    {
      parentMainDaObj.merge(daObj);
    }
  }
  
  public void setPolicy_7_10(ArrayList propList, int version) throws DataAccessException
  {
    setPoliciesAndTags(propList, "RetentionPolicies", "POLICY_GUID", version);
  }
  
  /**
   * Stores the entries as policies with VERSION 3, then builds one folder-settings row per policy.
   * The policy ID comes from the policy row just placed in parentMainDaObj, so that first step
   * must come first.
   */
  public void setPolicy_2003(ArrayList propList) throws DataAccessException
  {
    int version = 3;
    setPoliciesAndTags(propList, "RetentionPolicies", "POLICY_GUID", version);
    
    String tableName = "RetenPolicyFolderSettings";
    String parentTableName = "RetentionPolicies";
    String parentGuidColName = "POLICY_GUID";
    String idColName= "POLICY_ID";
    
    DataObject daObj = CommonUtil.getPersistence().get(tableName, (Criteria)null);
    int flag = 0;
    DataObject parentDaObj = this.parentMainDaObj;
    
    for(int i = 0; i < propList.size(); i++)
    {
      Properties prop = (Properties) propList.get(i);
      prop.keys();
      String guid = prop.getProperty("objectGUID");
      Criteria crit = new Criteria(new Column(parentTableName, parentGuidColName), guid, QueryConstants.EQUAL);
      // The policy row exists because setPoliciesAndTags has just added or updated the row for
      // this GUID and merged it into parentMainDaObj.
      Row parentRowValues = parentDaObj.getRow(parentTableName, crit);
      Long policyId = (Long) parentRowValues.get(idColName);
      
      Row rowValues = new Row(tableName);    //new row to be added 
      ArrayList<String> colList = (ArrayList)rowValues.getColumns();
      // Unlike the upsert loop, every column is filled from the properties, starting at index 0,
      // on a fresh row.
      for(int colIndex = 0 ; colIndex < colList.size(); colIndex++)
      {
        Object val = getPropValue(colList.get(colIndex), prop, 0);
        rowValues.set(colList.get(colIndex), val);
      }
      rowValues.set(idColName, policyId);
      ArrayList<String> arr = (ArrayList)prop.get("msExchMailboxManagerFolderSettings");
      // FOLDERS_SETTINGS is 1 only when the entry lists folder settings; those mapping rows are
      // merged into this data object and persisted with the child rows.
      if(arr !=null && arr.size() >0)
      {
        rowValues.set("FOLDERS_SETTINGS",1);
        DataObject settingDaObj = getManagerFolderSettings(arr , policyId);
        daObj.merge(settingDaObj);
      }
      else
      {
        rowValues.set("FOLDERS_SETTINGS",0);
      }
      
      DBUtil.fillGeneratedValues(rowValues);
      // A matching row is updated in place; otherwise the new row is added.
      if( daObj.findRow(rowValues) == null)
        daObj.addRow(rowValues);
      else
        daObj.updateRow(rowValues);
    }
    if(childMainDaObj == null)
    {
      childMainDaObj = daObj;
    }
    else
    {
      childMainDaObj.merge(daObj);
    }
  }
  
  /**
   * Upserts content-setting rows matched by GUID and links each one to its parent tag through the
   * tag's DN. Entries whose parent DN was not gathered as a tag are skipped, and their GUIDs stay
   * out of guidTags, so the cleanup deletes their stored rows.
   */
  public void setPolicyContentSettings_7_10(ArrayList propList) throws DataAccessException
  {
    String tableName = "RetentionPolicyConSettings" ;
    String parentTableName = "RetentionPoliciesTags";
    String parentDnColName = "RETENTION_TAGS_DN";
    String parentIdColName = "RETENTION_TAGS_ID";
    String guidColName = "CON_SETTINGS_GUID";
    String idColName = "CON_SETTINGS_ID";
    int flag = 0;
    DataObject daObj = CommonUtil.getPersistence().get(tableName,(Criteria) null);
    DataObject parentDaObj = this.parentMainDaObj;
    
    for(int i = 0;i<propList.size();i++)
    {
      Properties prop = (Properties) propList.get(i);
      prop.keys();
      String parentDn = prop.getProperty("msExchParentDN");
      String guid = prop.getProperty("objectGUID");
      
      Long parentId = (Long)dnToIdMap.get(parentDn);
       if(parentId!=null)
       {
        Row rowValues = daObj.getRow(tableName, new Criteria(new Column(tableName, guidColName), guid, QueryConstants.EQUAL));
        flag = 0 ;
        if(rowValues == null)                                           //row not present in policy
        {
          rowValues = new Row(tableName);    //new row to be added 
          flag = 1;
        }
         Long parentPolicyId = parentId;
         guidTags.add(guid);
         ArrayList<String> colList = (ArrayList)rowValues.getColumns();
         for(int colIndex = 1 ; colIndex < colList.size(); colIndex++)
         {
           Object val = getPropValue(colList.get(colIndex), prop, 0);
           rowValues.set(colList.get(colIndex), val);
         }
         // Set after the property loop so the parent tag ID wins over whatever getPropValue
         // returned for that column.
         rowValues.set(parentIdColName,parentPolicyId);
         DBUtil.fillGeneratedValues(rowValues);
         if(flag ==1)
           daObj.addRow(rowValues);
         else
           daObj.updateRow(rowValues);
       }
     
    }
    if(childMainDaObj == null)
    {
      childMainDaObj = daObj;
    }
    else
    {
      childMainDaObj.merge(daObj);
    }
      
  }
  
  public void setPolicyFoldersTags_7_10(ArrayList propList) throws DataAccessException
  {
    setPoliciesAndTags(propList, "RetentionPoliciesTags", "RETENTION_TAGS_GUID",0);
  }

  
  /**
   * Maps a table column name to its value from the directory entry's properties, converting text
   * to numbers, timestamps or booleans. Unknown column names yield null. Numeric and text
   * attributes other than createTimeStamp are trimmed without a null check, so a missing attribute
   * throws.
   */
  public Object getPropValue(String colName, Properties prop, int version)
  {
    Object retVal = null;
    if(colName.equals("POLICY_GUID") || colName.equals("RETENTION_TAGS_GUID") || colName.equals("CON_SETTINGS_GUID"))
    {
      retVal = prop.getProperty("objectGUID");
    }
    else if(colName.equals("POLICY_DN") || colName.equals("RETENTION_TAGS_DN") || colName.equals("DISTINGUISHED_NAME"))
    {
      retVal = prop.getProperty("distinguishedName");
    }
    else if(colName.equals("DISPLAY_NAME") || colName.equals("SETTINGS_DISPLAY_NAME"))
    {
      retVal = prop.getProperty("name");
    }
    else if(colName.equals("CANONICAL_NAME"))
    {
      retVal = prop.getProperty("canonicalName");
    }
    else if(colName.equals("CREATION_TIME"))
    {
      // Only the creation time tolerates a missing attribute; the column is then left null.
      String strTime = (String)prop.get("createTimeStamp");
      if(strTime !=null)
      {
      Long fileTime = Long.parseLong(strTime.trim());
      // The stored number is converted by TimeUtil and the result is used as epoch milliseconds
      // for the Timestamp.
      Long val = TimeUtil.getSystemTimeFromLong(fileTime).longValue();
      Timestamp conTime = new Timestamp(val);
      retVal = conTime;
      }
    }
    else if(colName.equals("MODIFICATION_TIME"))
    {
      String strTime =  prop.getProperty("modifyTimeStamp");
      Long fileTime = Long.parseLong(strTime.trim());
      Long val = TimeUtil.getSystemTimeFromLong(fileTime).longValue();
      Timestamp conTime = new Timestamp(val);
      retVal = conTime;
    }
    else if(colName.equals("EXCH_VERSION"))
    {
      String str =  prop.getProperty("msExchVersion");
      Long ver = Long.parseLong(str.trim());
      retVal = ver;
    }
    else if(colName.equals("ORG_ID"))
    {
      retVal = orgId;
    }
    else if(colName.equals("EXPIRY_ACTION"))
    {
      String str =  prop.getProperty("msExchELCExpiryAction");
      Long action = Long.parseLong(str.trim());
      retVal = action;
    }
    else if(colName.equals("EXPIRY_AGE_LIMIT"))
    {
      String str =  prop.getProperty("msExchELCExpiryAgeLimit");
      Long age = Long.parseLong(str.trim());
      // -1 is kept as is; other values are divided by 86400 with integer division. For example,
      // 2592000 becomes 30, and 100000 becomes 1.
      if( age != -1)                                             //conversion from seconds to days
      {
        age/=86400;
      }
      retVal = age;
    }
    else if(colName.equals("ELC_FLAGS"))
    {
      String str =  prop.getProperty("msExchELCFlags");
      Integer flag = Integer.parseInt(str.trim());
      // A flags value of -1 is stored as 0.
      if(flag.compareTo(-1) ==0)
      {
        flag = 0;
      }
      retVal = flag;
    }
    else if(colName.equals("ELC_MSG_CLASS"))
    {
      retVal = prop.getProperty("msExchELCMessageClass");
    }
    else if(colName.equals("PURPORTED_SEARCH"))
    {
      retVal = prop.getProperty("purportedSearch");
      // A search value of "-1" is stored as "-".
      if(retVal != null && ((String)retVal).equals("-1"))
      {
        retVal = "-";
      }
    }
    else if(colName.equals("POLICY_OPTION_LIST"))
    {
      ArrayList<String> arrVal = (ArrayList<String>)prop.get("msExchPolicyOptionList");
      String val = "";
      // Joins the values with ";" and drops the trailing separator. For example, ["a","b"] gives
      // "a;b;" and then "a;b", and an empty list gives "". A null list throws.
      for(int i = 0; i < arrVal.size();i++)
      {
        val+=arrVal.get(i)+";" ;
      }
      if(!val.equals("") && val.length() > 1)
      {
        int length = val.length();
        val = val.substring(0, length - 1);
      }
      retVal = val;
    }
    else if(colName.equals("POLICY_ORDER"))
    {
      String str =  prop.getProperty("msExchPolicyOrder");
      Integer order = Integer.parseInt(str.trim());
      retVal = order;
    }
    else if(colName.equals("SEND_USER_NOTIFICATION"))
    {
      String str = prop.getProperty("msExchMailboxManagerSendUserNotificationMail");
      str = str.trim();
      Boolean sendNotification = false;
      // Only the trimmed text "1" gives true; any other text gives false.
      if( str.equalsIgnoreCase("1") )
      {
        sendNotification = true;
      }
      else
      {
        sendNotification= false;
      }
      retVal = sendNotification;
    }
    else if(colName.equals("VERSION"))
    {
       // Stores the version passed in by the caller: 0 for the policy and tag builders and 3 for
       // the 2003 policy pass.
       retVal = version;
    }
    else if(colName.equals("MANAGER_MODE"))
    {
      String str = prop.getProperty("msExchMailboxManagerMode");
      Integer mode = Integer.parseInt(str.trim());
      retVal = mode;
    }
    else if (colName.equals("FOLDER_TYPE"))
    {
      String str = prop.getProperty("msExchELCFolderType");
      Integer folderType = Integer.parseInt(str.trim());
      retVal = folderType;
    }
     return retVal;
  }
  
  /**
   * Converts each folder-setting string into a mapping row for the given policy and upserts it
   * into the rows already stored for that policy. The returned data object is merged into the
   * caller's folder-settings object.
   */
  public DataObject getManagerFolderSettings(ArrayList folderName , Long policyId) throws DataAccessException
  {
    String splitStr= "\u00a7";
    String tempSetMapTable = "RetenPolicyFolderMapping";
    Criteria c = new Criteria(new Column(tempSetMapTable, "POLICY_ID"), policyId, QueryConstants.EQUAL);
    DataObject daObj = CommonUtil.getPersistence().get(tempSetMapTable, c);
    String name = "";
    String[] temp ;
    String strTemp;
    for(int i = 0; i< folderName.size();i++)
    {
      Row settingMapRowValue = new Row(tempSetMapTable);
      strTemp = (String)folderName.get(i);
      // Each entry splits on the section-sign character into enabled flag, folder name, age and
      // size limit. For example, "1§Inbox§30§1024" gives true, Inbox, 30 and 1024. An entry with
      // fewer than four parts throws, and non-numeric age or size throws.
      temp = strTemp.split(splitStr);
      temp[0] = temp[0].trim();
      name = "POLICY_ID";
      settingMapRowValue.set(name, policyId);
      name = "IS_ENABLED";
      boolean isenabled = false;
      if(temp[0].equals("1"))
      {
        isenabled = true;
      }
      settingMapRowValue.set(name,isenabled);
      name = "FOLDER_NAME";
      temp[1] = temp[1].trim();
      settingMapRowValue.set(name, temp[1]);
      name = "AGE";
      temp[2] = temp[2].trim();
      long iVal = Long.parseLong(temp[2]);
      settingMapRowValue.set(name, iVal);
      name = "SIZE_LIMIT";
      temp[3] = temp[3].trim();
      iVal = Long.parseLong(temp[3]);
      settingMapRowValue.set(name, iVal);
      Row tempRow = daObj.findRow(settingMapRowValue);
      if(tempRow == null)
        daObj.addRow(settingMapRowValue);
      else
        daObj.updateRow(settingMapRowValue);
    }
    return daObj;
  }
  
  /**
   * Rebuilds this organisation's policy-to-tag links from the pairs collected in msLinkKey and
   * msLinkValue.
   */
  public void setPolicyTagMappingTable(Long orgID) throws DataAccessException
  {
    if(msLinkKey == null)
    {
      return;
    }
    String tableName = "RetentionPoliciesMappingTable";
    String[] cols = new String[]{"POLICY_ID", "RETENTION_TAGS_ID", "ORG_ID"};
    DataObject daObj = CommonUtil.getPersistence().get(tableName, (Criteria)null);
    // This organisation's existing mapping rows are marked for deletion first, so links that
    // disappeared from the directory are dropped.
    daObj.deleteRows(tableName, new Criteria(new Column(tableName,"ORG_ID"),orgID,QueryConstants.EQUAL));
    for(int i = 0; i < msLinkKey.size(); i++)
    {
      Row row = new Row(tableName);
      row.set(cols[0], msLinkKey.get(i));
      // A linked DN that was not gathered as a tag gives a null tag ID in the row.
      Long tagId = (Long)dnToIdMap.get(msLinkValue.get(i));
      row.set(cols[1], tagId);
      row.set(cols[2], orgID);
      if(null == daObj.findRow(row))
        daObj.addRow(row);
      else
        daObj.updateRow(row);
    }
    if(childMainDaObj == null)
    {
      childMainDaObj = daObj;
    }
    else
    {
      childMainDaObj.merge(daObj);
    }
  }
  
  /**
   * Returns the live map from the latest run; the next reinitialize replaces it rather than
   * clearing it.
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
   * Returns one JSON array per folder-setting row of the policy, with values in columnNameArray
   * order and an icon prefix on IS_ENABLED. It never returns null: on an exception the rows built
   * so far are returned.
   */
  public static JSONArray getRetentionFolderSettings(Long policyId, String[] columnNameArray)
  {
    JSONArray folderSettings = new JSONArray();
    try
    {
      String tableName = "RetenPolicyFolderMapping";
      Criteria c = new Criteria(new Column(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
      DataObject daObj = CommonUtil.getPersistence().get(tableName, c);
      // With no stored rows, ten default folders are returned as enabled, age 30 and size 1024, in
      // the fixed order enabled, name, age, size; this order ignores columnNameArray.
      if(daObj == null || daObj.size(tableName) <= 0)
      {
        String[] defaultFolderNames = {"Inbox", "SentItems", "Calendar", "Tasks", "Journal", "Contacts", "Notes", "DeletedItems", "SystemCleanup", "Other"};
        String defaultIsEnabled = "<i class=\"erp-icon icn-square-add\"></i>"+"true";
        String defaultSizeLimit = "1024";
        String defaultAge = "30";
       
        for(int i=0; i<defaultFolderNames.length; i++)
        {
          JSONArray colVals = new JSONArray();
          colVals.put(defaultIsEnabled);
          colVals.put(defaultFolderNames[i]);
          colVals.put(defaultAge);
          colVals.put(defaultSizeLimit);
          folderSettings.put(colVals);
        }
      }
      else
      {
        Iterator iter = daObj.getRows(tableName);
        while(iter.hasNext())
        {
          Row row = (Row) iter.next();
          JSONArray colVals = new JSONArray();
          for(int colIndex = 0; colIndex< columnNameArray.length; colIndex++)
          {
            // A null column value throws here, and the exception handler then returns the rows
            // completed so far.
            String val =  row.get(columnNameArray[colIndex]).toString();
            if("IS_ENABLED".equals(columnNameArray[colIndex]))
            {
              if(val.equalsIgnoreCase("true"))
              {
                val = "<i class=\"erp-icon icn-square-add\"></i>" + val;
              }
              else
              {
                val = "<i class=\"erp-icon icn-minus-trans\"></i>" + val;
              }
            }
            colVals.put(val);
          }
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
