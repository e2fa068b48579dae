/*
 * Keeps, for each domain, a record of the audit ACEs that should sit on its default naming
 * context, applies or removes them, and records whether each one took effect. SACLSettings rows
 * are the ACE templates. SACLStatus holds one row per template per domain, created when first
 * needed by getSACLStatusAndSettings through addSACLStatus with the Everyone SID as principal.
 * setSACL turns those rows into Properties, passes them to DefaultGatheringUtil.manageSystemACL
 * with the operation "add" or "delete", and writes a STATUS for each ACL_ID back from the result
 * codes. The instance updateSACLStatus reads the SACL now on the domain and matches each expected
 * ACE against it. isSACLConfigured reports whether any status row is true.
 */
package com.calvodex.erp.server.datacollection.eventlog.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class SACLConfigurator
{

  /**
   * Columns copied from a SACLSettings row into the per-row maps. It has no trustee column, so it
   * is one entry shorter than the arrays below.
   */
  private static String[] saclSettingsColumns = { "ACCESS_MASK", "ACE_TYPE", "ACE_FLAGS", "FLAGS", "OBJECT_TYPE", "INHERITED_OBJECT_TYPE" };

  /**
   * Keys in the domain's ACE tables. Index i lines up with saclStatusProps[i] and saclDataType[i],
   * so these three arrays must keep the same length and order.
   */
  private static String[] saclSettingsProps = { "AccessMask", "AceType", "AceFlags", "Flags", "Trustee", "ObjectType", "InheritedObjectType" };

  private static String[] saclStatusProps = { "ACCESS_MASK", "ACE_TYPE", "ACE_FLAGS", "FLAGS", "SECURITY_PRINCIPAL_NAME", "OBJECT_TYPE", "INHERITED_OBJECT_TYPE" };
  
  /**
   * Chooses, per index, whether checkStatus compares with a bit mask or by case-insensitive
   * string.
   */
  private static String[] saclDataType = { "INTEGER", "INTEGER", "INTEGER", "INTEGER", "STRING", "STRING", "STRING" };

  public SACLConfigurator()
  {
	  
  }
  
  
  /**
   * Each JSON key is a domain ID written as a number. One try wraps the whole loop, so the first
   * failing domain stops the rest.
   */
  public static void setSACL(JSONObject domains)
  {
    try
    {
      Iterator domainIterator = domains.keys();
      while(domainIterator.hasNext())
      {
        setSACL(Long.parseLong((String)domainIterator.next()), "add");
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public static void unconfigureSACL(String domainID)
  {
	    try
	    {
	      setSACL(Long.parseLong(domainID), "delete");
	    }
	    catch(Exception ex)
	    {
	      ex.printStackTrace();
	    }
  }
  
  
  /**
   * Status rows are read, and created if missing, before the empty-SACL check, so a domain whose
   * SACL cannot be read still gets its rows.
   */
  public void updateSACLStatus(Long domainID)
  {
    try
    {
      Properties domainDetails = new Properties();
      DomainUtil.getDomainDetails(domainID, true, domainDetails);
      String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
      ArrayList domainSACList = DefaultGatheringUtil.getSACL(domainDetails, defaultNamingContext);
      ArrayList delegSacList = getSACLStatusAndSettings(domainID, defaultNamingContext, "add");
      if(domainSACList == null || domainSACList.isEmpty())
      {
        EmpUtil.log( Level.WARNING, "Not able to get SACL for Domain");
        return;
      }
      boolean status = false;
      for(Object object : delegSacList)
      { 
        Properties sacMap = (Properties)object;
        EmpUtil.log( Level.INFO, "Started SACL check for  " + sacMap);
        // On failure the ACE is checked again as a generic entry: object types are cleared and
        // ACE_TYPE, ACE_FLAGS and FLAGS are set to the fixed values below. Because cleared strings
        // match only null, the domain ACE must also lack object types.
        status = checkStatus(new HashMap(sacMap), domainSACList);
        if(!status)
        {
          // fall back to a generic ACE without object types
          HashMap genericSacMap = new HashMap(sacMap);
          genericSacMap.put("INHERITED_OBJECT_TYPE", null);
          genericSacMap.put("OBJECT_TYPE", null);
          genericSacMap.put("ACE_TYPE", new Integer(2));
          genericSacMap.put("ACE_FLAGS", new Integer(66));
          genericSacMap.put("FLAGS", new Integer(0));
          EmpUtil.log( Level.INFO, "Started Alternate Generic SACL check for" + genericSacMap);
          status = checkStatus(genericSacMap, domainSACList);
        }
        // STATUS is set on the same map kept in delegSacList, so the call below sees every result.
        sacMap.put("STATUS", status);
        EmpUtil.log( Level.INFO, "SACL check Status is :" + status);
      }
      updateSACLStatus(domainID, delegSacList);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Returns true once any domain ACE matches all seven properties. Integers match when every
   * expected bit is set: expected 0x20 against an actual 0x30 passes, since 0x20 & 0x30 = 0x20,
   * while an actual 0x10 fails. Strings match when both are null or they are equal ignoring case;
   * one null and one not fails. Any exception, such as a missing integer, ends the search and logs
   * the trace.
   */
  private boolean checkStatus(HashMap sacMap, ArrayList domainSACList)
  {
    boolean flag = false;
    try
    {
      for(Object object : domainSACList)
      {
        Hashtable aceTable = (Hashtable)object;
        for(int i = 0; i < saclSettingsProps.length; i++)
        {
          Object propertyValue = aceTable.get(saclSettingsProps[i]);
          if(saclDataType[i].equalsIgnoreCase("INTEGER")) 
          {
            int value = ((Integer)propertyValue).intValue();
            int valueFromDB = ((Integer)sacMap.get(saclStatusProps[i])).intValue();
            
            // every bit expected from the DB must be set in the domain ACE
            if((valueFromDB & value) == valueFromDB)
            {
              flag = true;
            }
            else
            {
              flag = false;
              break;
            }
          }
          else
          {
            String value = (String)propertyValue;
            String valueFromDB = (String)sacMap.get(saclStatusProps[i]);
            if(valueFromDB == null && value == null)
            {
              flag = true;
            }
            else if(valueFromDB == null && value != null || (valueFromDB != null && value == null))
            {
              flag = false;
              break;
            }
            else if(!valueFromDB.equalsIgnoreCase(value))
            {
              flag = false;
              break;
            }
            else
            {
              flag = true;
            }
          }
        }
        if(flag)
        {
          return flag;
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return flag;
  }
  
  /**
   * Status rows are looked up, and inserted if missing, before the null check on the naming
   * context, so a failed call can still leave new rows behind.
   */
  public static void setSACL(Long domainID, String operation) throws Exception
  {
    Properties domainDetails = new Properties();
    DomainUtil.getDomainDetails(domainID, true, domainDetails);
    String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
    ArrayList aceList = getSACLStatusAndSettings(domainID, defaultNamingContext, operation);
    if(defaultNamingContext == null)
    {
      EmpUtil.log( Level.INFO, "Error while applying SystemACL - defaultNamingContext is null");
      throw new Exception("Error while applying SystemACL for OU & GPO auditing");
    }
    ArrayList trusteeList = new ArrayList();
    // well-known SID of Everyone
    trusteeList.add("S-1-1-0");
    NativeException ne = new NativeException();
    ArrayList resultList = DefaultGatheringUtil.manageSystemACL(domainDetails, aceList, trusteeList, defaultNamingContext, ne);
    // A null or empty result means nothing was applied and is reported as an exception.
    if(resultList == null || resultList.size() == 0 || resultList.isEmpty())
    {
      EmpUtil.log( Level.INFO, "Error while applying SystemACL");
      throw new Exception("Error while applying SystemACL for OU & GPO auditing");
    }
    // Each trustee takes the first result table that has an entry for its SID. That table is then
    // removed, so later trustees cannot match it again.
    for(int i = 0; i < trusteeList.size(); i++)
    {
      String trusteeSid = (String)trusteeList.get(i);
      Properties resultProp = null;
      for(int j = 0; j < resultList.size(); j++)
      {
        Hashtable resultHashtable = (Hashtable)resultList.get(j);
        resultProp = (Properties)resultHashtable.get(trusteeSid);
        if(resultProp != null)
        {
          resultList.remove(j);
          break;
        }
      }
      if(resultProp == null)
      {
        EmpUtil.log( Level.INFO, "resultProp is null. so properties is found for trustee" + trusteeSid);
        throw new Exception("Error while applying SystemACL for OU & GPO auditing");
      }
      for(int k = 0; k < aceList.size(); k++)
      {
        Properties aceProp = (Properties)aceList.get(k);
        Long aceId = (Long)aceProp.get("ACL_ID");
        // Results are keyed by the Long ACL_ID and hold string codes. A missing code also counts
        // as not applied.
        String resultValue = (String)resultProp.get(aceId);
        EmpUtil.log( Level.INFO, "ACE_ID is" + aceId);
        EmpUtil.log( Level.INFO, "Value of AceID is" + resultValue);
        if(resultValue != null)
        {
          // result codes 3, 4 and 5 count as not applied
          if(!resultValue.equals("4") && !resultValue.equals("3") && !resultValue.equals("5"))
          {
            aceProp.put("STATUS", true);
          }
          else
          {
            aceProp.put("STATUS", false);
          }
        }
        else
        {
          aceProp.put("STATUS", false);
        }
      }
      EmpUtil.log( Level.INFO, "aceList value is:" + aceList);
      // Status is saved once for each trustee, inside the loop.
      updateSACLStatus(domainID, aceList);
      EmpUtil.log( Level.INFO, "finished trustee");
    }
  }
  
  /**
   * Builds one Properties per SACLStatus row of the domain, merged with its SACLSettings template
   * and tagged with the operation. The second read is needed so rows just inserted, with their
   * SACLSTATUS_ID values, are included.
   */
  private static ArrayList getSACLStatusAndSettings(Long domainID, String defaultNamingContext, String operation) throws Exception
  {
    ArrayList retVal = new ArrayList();
    DataObject saclStatusDO = getSACLStatusDO(domainID);
    if(saclStatusDO.isEmpty())
    {
      addSACLStatus(domainID, defaultNamingContext);
    }
    saclStatusDO = getSACLStatusDO(domainID);

    Iterator iterator = saclStatusDO.getRows("SACLStatus");
    while(iterator.hasNext())
    {
      Row delegationRow = (Row)iterator.next();
      Long aclId = (Long)delegationRow.get("ACL_ID");
      Criteria criteria2 = new Criteria(Column.getColumn("SACLSettings", "ACL_ID"), aclId, 0);
      Row aclRow = saclStatusDO.getRow("SACLSettings", criteria2);
      Properties sacMap = new Properties();
      sacMap.put("ACL_ID", aclId);
      for(String string : saclSettingsColumns)
      {
        // Null columns are skipped because Properties, a Hashtable, rejects null values.
        if(aclRow.get(string) != null)
        {
          sacMap.put(string, aclRow.get(string));
        }
      }
      sacMap.put("SACLSTATUS_ID", delegationRow.get("SACLSTATUS_ID"));
      sacMap.put("PATH", delegationRow.get("PATH"));
      sacMap.put("SECURITY_PRINCIPAL", delegationRow.get("SECURITY_PRINCIPAL"));
      sacMap.put("SECURITY_PRINCIPAL_NAME", delegationRow.get("SECURITY_PRINCIPAL_NAME"));
      sacMap.put("STATUS", delegationRow.get("STATUS"));
      sacMap.put("OPERATION", operation);
      retVal.add(sacMap);
    }
    return retVal;
  }
  
  /**
   * Fetches the domain's SACLStatus rows together with the SACLSettings table, so
   * getSACLStatusAndSettings can look up each template by ACL_ID without another query.
   */
  private static DataObject getSACLStatusDO(Long domainID) throws Exception
  {
    Criteria criteria = new Criteria(Column.getColumn("SACLStatus", "DOMAIN_ID"), domainID, 0);
    ArrayList tableList = new ArrayList();
    tableList.add("SACLStatus");
    tableList.add("SACLSettings");
    return (DataObject)CommonUtil.getPersistence().get(tableList, criteria);
  }
  
  /**
   * Adds one status row per template, all in a single add, with no STATUS set yet. Errors are
   * printed and rethrown, so the caller does not carry on without rows.
   */
  private static void addSACLStatus(Long domainID, String defaultNamingContext) throws Exception
  {
    try
    {
      ArrayList saclSettings = getSACLSettings();
      DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
      for(Object object : saclSettings)
      {
        HashMap saclMap = (HashMap)object;
        Long aceId = (Long)saclMap.get("ACL_ID");
        Row row = new Row("SACLStatus");
        row.set("ACL_ID", aceId);
        row.set("DOMAIN_ID", domainID);
        row.set("PATH", defaultNamingContext);
        row.set("SECURITY_PRINCIPAL", "S-1-1-0");
        row.set("SECURITY_PRINCIPAL_NAME", "Everyone");
        dataObject.addRow(row);
      }
      CommonUtil.getPersistence().add(dataObject);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw e;
    }
  }
  
  /**
   * Uses HashMap, so null column values are kept here, unlike the Properties built elsewhere;
   * addSACLStatus reads only ACL_ID.
   */
  private static ArrayList getSACLSettings() throws Exception
  {
    ArrayList sacList = new ArrayList();
    DataObject dataObject = CommonUtil.getPersistence().get("SACLSettings", (Row)null);
    Iterator iterator = dataObject.getRows("SACLSettings");
    while(iterator.hasNext())
    {
      HashMap sacMap = new HashMap();
      Row row = (Row)iterator.next();
      Long aclId = (Long)row.get("ACL_ID");
      sacMap.put("ACL_ID", aclId);
      for(String string : saclSettingsColumns)
      {
        sacMap.put(string, row.get(string));
      }
      sacList.add(sacMap);
    }
    return sacList;
  }
  
  /**
   * Rows are matched by SACLSTATUS_ID; entries with no matching row are skipped, and all changes
   * are written in one update at the end.
   */
  private static void updateSACLStatus(Long domainID, ArrayList saclList) throws Exception
  {
    DataObject dataObject = getSACLStatusDO(domainID);
    for(Object object : saclList)
    {
      Properties sacMap = (Properties)object;
      EmpUtil.log( Level.FINE, "sacMap :" + sacMap);
      Long statusId = (Long)sacMap.get("SACLSTATUS_ID");
      EmpUtil.log( Level.FINE, "SACLSTATUS_ID :" + statusId);
      Criteria criteria = new Criteria(Column.getColumn("SACLStatus", "SACLSTATUS_ID"), statusId, 0);
      Row row = dataObject.getRow("SACLStatus", criteria);
      if(row != null)
      {
        // STATUS must be a Boolean; both callers set one on every entry before calling.
        row.set("STATUS", (Boolean)sacMap.get("STATUS"));
        dataObject.updateRow(row);
      }
    }
    CommonUtil.getPersistence().update(dataObject);
  }

  
  /**
   * True as soon as any listed domain has a configured ACE; an empty object gives false.
   */
  public static boolean isSACLConfigured(JSONObject domains) throws Exception
  {
	  Iterator domainIterator = domains.keys();
      while(domainIterator.hasNext())
      {
		  if(isSACLConfigured(Long.parseLong((String) domainIterator.next())))
		  {
		    return true;
		  }
      }
	  return false;
  }
  /**
   * True when at least one SACLStatus row for the domain has STATUS true, not only when all of
   * them do.
   */
  public static boolean isSACLConfigured(Long domainID) throws Exception 
  {
	boolean retVal = false;
	Criteria audPolicyCriteria = new Criteria(new Column("SACLStatus", "DOMAIN_ID"), domainID, 0);
	Criteria statusCriteria = new Criteria(new Column("SACLStatus", "STATUS"), true, 0);
	DataObject polDO = CommonUtil.getPersistence().get("SACLStatus", audPolicyCriteria.and(statusCriteria));
	Iterator ie = polDO.getRows("SACLStatus");
	if (ie.hasNext()) 
	{
	  retVal = true;
	}
	return retVal;
  }
}
