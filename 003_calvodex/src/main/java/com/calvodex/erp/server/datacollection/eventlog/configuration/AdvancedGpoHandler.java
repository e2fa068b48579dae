/*
 * Stores a GPO's advanced audit policy settings in AUDAdvancedAuditPolicyEntries and checks them
 * against the expected settings in AUDAdvancedAuditPolicy. loadAudAuditPolicyEntries reads a CSV
 * file, and constructAdvancedPolicyEntries replaces the GPO's stored rows, flagging each row whose
 * setting differs from the expected one. getAuditPolicy tells whether every domain controller
 * subcategory is correctly set. getAdvancedAuditPolicies refreshes the stored rows, then builds a
 * CSV report. Each database method catches its own exceptions, prints the stack trace and returns
 * a default or partial result instead of throwing.
 */
package com.calvodex.erp.server.datacollection.eventlog.configuration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.util.AuditGPOCsvWriter;
import com.calvodex.erp.server.i18n.CalvoDexResourceBundle;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class AdvancedGpoHandler
{
  /**
   * Localizes subcategory and inclusion setting names in the getAdvancedAuditPolicies report.
   */
  static private CalvoDexResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle();
  private final static String ADVANCEGPOTABLE = "AUDAdvancedAuditPolicyEntries";
  
  private static AdvancedGpoHandler advancedGpoHandler = null;
  /**
   * Subcategory GUIDs that the policy library lists for auditing type DC, fixed at class load;
   * getAuditPolicy requires every one of them to be set.
   */
  public static String[] advancedSubGpoGuids = null;
  static
  {
    advancedSubGpoGuids = getGpoSubGuids("DC").toArray(new String[getGpoSubGuids("DC").size()]);
  }
  public static AdvancedGpoHandler getInstance()
  {
    //Object from this class not hold any field so shared across VM
    if (advancedGpoHandler == null)
    {
      synchronized (AdvancedGpoHandler.class)
      {
        advancedGpoHandler = new AdvancedGpoHandler();
      }
    }
    return advancedGpoHandler;
  }
   /**
    * Each line of policyString needs at least seven comma-separated fields, which map onto headers
    * in order; an empty field is stored as "-". split drops trailing empty fields, so a line
    * ending in an empty field has too few fields and throws. That exception, like a non-numeric
    * SETTING_VALUE for a listed subcategory, is caught before anything is deleted or written.
    */
   public static void constructAdvancedPolicyEntries(String policyString, String gpoGUID,String domainName, String machineType){
		   	try{
		   	  String[] headers = {"MACHINE_NAME","POLICY_TARGET","SUB_CATEGORY","SUB_CATEGORY_GUID","INCLUSION_SETTING","EXCLUSION_SETTING","SETTING_VALUE"};
		   	  if(!policyString.equalsIgnoreCase("")){
		   	  String [] policyRow = policyString.split("\n");
		   	  Criteria crit = new Criteria(Column.getColumn(ADVANCEGPOTABLE, "GPO_GUID"),gpoGUID,QueryConstants.EQUAL);
		   	  crit = crit.and(new Criteria(Column.getColumn(ADVANCEGPOTABLE, "DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
		   	  DataObject polDO =  CommonUtil.getPersistence().get(ADVANCEGPOTABLE,crit);
		   	    // Taken before any rows are added, because after that the object is never empty.
		   	    boolean hasStoredRows = !polDO.isEmpty();
		   	    HashMap<String, Integer> policySettingsMap = getPolicySettingsValue(machineType);
		   		for(int i=0;i<policyRow.length;i++){
		   			String rowString = policyRow[i];
		   			Row row = new Row(ADVANCEGPOTABLE);
		   			String [] rowStringPolicy = rowString.split(",");
		   			row.set("AUDITING_TYPE",machineType);
		   			row.set("GPO_GUID",gpoGUID);
			   	    row.set("DOMAIN_NAME",domainName);
		   			for(int i1=0;i1<headers.length;i1++){
		   				row.set(headers[i1],rowStringPolicy[i1].length()>0 ? rowStringPolicy[i1] :"-");
		   			}
		   			//compare the configured setting value with the expected one; 3 is always accepted
		   			boolean policyValue = true;
		   			// A subcategory the library does not list counts as set. For example, expected
		   			// 1 and configured 2 gives false, while configured 1 or 3 gives true.
		   			if(policySettingsMap.get((String)row.get("SUB_CATEGORY_GUID")) != null){
		   			  int settingsValue = policySettingsMap.get((String)row.get("SUB_CATEGORY_GUID"));
		   			  int configuredCsvValue = Integer.parseInt((String)row.get("SETTING_VALUE"));
		   			  if(settingsValue != configuredCsvValue && configuredCsvValue!=3 ){
		   			    policyValue = false;
		   			  }
		   			}
		   			row.set("POLICY_SET",policyValue);
		   			polDO.addRow(row);
		   		}
		   	    // Stored rows for this GPO and domain are deleted first, and only when some
		   	    // existed.
		   	    if(hasStoredRows){
		   			CommonUtil.getPersistenceLite().delete(crit);
		   	    }
		   		CommonUtil.getPersistence().update(polDO);
		   		}
		   	}
		   	catch(Exception ex){
		   	  ex.printStackTrace();
		   	}
	}
	
	/**
	 * Maps SUB_CATEGORY_GUID to the expected SETTING_VALUE for library rows whose AUDITING_TYPE
	 * contains machineType. A repeated GUID keeps the last row read, and a failure returns the
	 * entries gathered so far.
	 */
	public static HashMap<String, Integer> getPolicySettingsValue(String machineType){
	  HashMap<String, Integer> policySettingsMap = new HashMap<String, Integer>();
    try{
      Criteria criteria =  new Criteria(Column.getColumn("AUDAdvancedAuditPolicy", "AUDITING_TYPE"), "*"+machineType+"*", QueryConstants.LIKE);
      DataObject polDO =  CommonUtil.getPersistence().get("AUDAdvancedAuditPolicy",criteria);
      if(!polDO.isEmpty()){
        Iterator ie = polDO.getRows("AUDAdvancedAuditPolicy");
        while(ie.hasNext()){
          Row rw = (Row)ie.next();
          policySettingsMap.put((String)rw.get("SUB_CATEGORY_GUID"), Integer.parseInt((String)rw.get("SETTING_VALUE")));
        }
      }
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
    return policySettingsMap;
  }
	 /**
	  * True only when the count of rows for this domain and GPO with POLICY_SET true and a GUID in
	  * advancedSubGpoGuids equals the array's length. For example, with 12 DC subcategories, 11
	  * correctly set rows give false. No match or any exception gives false. Rows are counted, so
	  * the check assumes one row per subcategory.
	  */
	 public static boolean getAuditPolicy(String domainName,String gpoGUID,String machineType){
		   boolean policyset = false;
		   try{
		   Criteria criteria =  new Criteria(Column.getColumn(ADVANCEGPOTABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
		   criteria = criteria.and(new Criteria(Column.getColumn(ADVANCEGPOTABLE, "GPO_GUID"), gpoGUID, QueryConstants.EQUAL));
		   String[] guidArray = advancedSubGpoGuids;
		    criteria = criteria.and(new Criteria(Column.getColumn(ADVANCEGPOTABLE, "SUB_CATEGORY_GUID"), guidArray, QueryConstants.IN));
		    criteria = criteria.and(new Criteria(Column.getColumn(ADVANCEGPOTABLE, "POLICY_SET"), true, QueryConstants.EQUAL));
		   DataObject polDO =  CommonUtil.getPersistence().get(ADVANCEGPOTABLE,criteria);
		   if(polDO.isEmpty() || (polDO.size(ADVANCEGPOTABLE) != guidArray.length)){
		     return policyset;
		   }
		   return true;
			}
		   
		   catch(Exception ex){
		     ex.printStackTrace();
		     return policyset;
		   }
	 }
	 /**
	  * Reads the CSV text at filePath and stores it as this GPO's entries; if the read fails,
	  * nothing is stored.
	  */
	 public static void loadAudAuditPolicyEntries(String auditingType,String filePath,String domainName,String gpoGuid){
	 	    try{
	    	  String policyString = AuditGPOCsvWriter.readFromCsv(filePath);
		      constructAdvancedPolicyEntries(policyString,gpoGuid,domainName,auditingType);
		    }
		    catch(Exception ex){
		      ex.printStackTrace();
		    }
		  }
	 
	  /**
	   * Refreshes the stored entries from filePath, then returns the header line, one line per
	   * library policy for auditingType, and this GPO's entries whose subcategory the library
	   * lacks. Each line starts with a newline and a comma, which leaves Machine Name and
	   * Exclusion Setting empty. Library lines show the expected SETTING_VALUE. On error, the text
	   * built so far is returned.
	   */
	  public String getAdvancedAuditPolicies(String auditingType,String filePath,String domainName,String gpoGuid){
	  	String auditPolicyString = "Machine Name,Policy Target,Subcategory,Subcategory GUID,Inclusion Setting,Exclusion Setting,Setting Value";
	  	Properties csvFile = new Properties();
	  	try{
	  		loadAudAuditPolicyEntries(auditingType,filePath,domainName,gpoGuid);
		  	String tableName = "AUDAdvancedAuditPolicy";
		  	Criteria crit = new Criteria(Column.getColumn(tableName,"AUDITING_TYPE"), "*"+auditingType+"*", QueryConstants.LIKE);
		  	DataObject obj = CommonUtil.getPersistence().get(tableName,crit);
		  	Iterator ie = obj.getRows("AUDAdvancedAuditPolicy");
		  	while(ie.hasNext()){
		  		Row row = (Row)ie.next();
		  		// Subcategory and inclusion setting are used as resource keys; the other fields
		  		// are copied as they are.
		  		auditPolicyString = auditPolicyString+"\n,"+(String)row.get("POLICY_TARGET")+","+rb.getString((String)row.get("SUB_CATEGORY")) +","+(String)row.get("SUB_CATEGORY_GUID")+","+rb.getString((String)row.get("INCLUSION_SETTING"))+",,"+(String)row.get("SETTING_VALUE");
		  	}
		  	//append this GPO's entries whose subcategory is not defined in the policy library
		  	auditPolicyString = auditPolicyString+getPolicyString("AUDAdvancedAuditPolicyEntries","AUDAdvancedAuditPolicy",auditingType,domainName,gpoGuid);
	  	}
	  	catch(Exception ex)
	    {
	      ex.printStackTrace();
	    }
	  	return auditPolicyString;
	  	
	  }
	  
	  /**
	   * Lists, in row order, the SUB_CATEGORY_GUID of each library row whose AUDITING_TYPE
	   * contains machineType; on failure it returns the GUIDs read so far.
	   */
	  public static List<String> getGpoSubGuids(String machineType){
	    List<String> subGuidList = new ArrayList<String>();
	    try{
	    String tableName = "AUDAdvancedAuditPolicy";
      Criteria crit = new Criteria(Column.getColumn(tableName,"AUDITING_TYPE"), "*"+machineType+"*", QueryConstants.LIKE);
      DataObject obj = CommonUtil.getPersistence().get(tableName,crit);
      Iterator ie = obj.getRows("AUDAdvancedAuditPolicy");
      while(ie.hasNext()){
        Row row = (Row)ie.next();
        subGuidList.add((String)row.get("SUB_CATEGORY_GUID"));
      }
	    }
	    catch(Exception ex){
	      ex.printStackTrace();
	    }
      return subGuidList;
	  }
	  
	  public static String getPolicyString(String table1,String table2, String auditingType, String domainName, String gpoGuid){
	  PreparedStatement pst = null;
	  ResultSet resultSet = null;
	  Connection connection = null;
	  Statement statement = null;

	  String auditPolicyString = "";
	  auditPolicyString = (table1.equalsIgnoreCase("AUDAdvancedAuditpolicy")) ? auditPolicyString=auditPolicyString : "";
	  StringBuilder queryBuilder = new StringBuilder();
	  // Picks entries of the given type whose GUID the library does not list for that type; the
	  // string is empty when no entries match.
	  queryBuilder.append("select * from AUDAdvancedAuditpolicyEntries where sub_category_guid not in (select sub_category_guid from AUDAdvancedAuditpolicy where auditing_type like ? ) and auditing_type like ?");
	  // Only the entries of this domain and GPO
	  queryBuilder.append(" and domain_name = ? and gpo_guid = ?");
	  try {
	    connection = RelationalAPI.getInstance().getConnection();
	    String query =  queryBuilder.toString();
	    pst = connection.prepareStatement(query);
	    statement = pst;
	    // Both LIKE parameters wrap the auditing type in SQL "%" wildcards, the counterpart of the
	    // "*" patterns used with Criteria.
	    pst.setString(1, "%"+ auditingType +"%");
	    pst.setString(2, "%"+ auditingType +"%");
	    pst.setString(3, domainName);
	    pst.setString(4, gpoGuid);
	    resultSet =  pst.executeQuery();
	    HashMap<String,String> advancedAuditMap = new HashMap<String,String>();
	      while(resultSet.next()){
	        auditPolicyString=auditPolicyString+"\n,"+resultSet.getString("POLICY_TARGET")+","+resultSet.getString("SUB_CATEGORY") +","+resultSet.getString("SUB_CATEGORY_GUID")+","+resultSet.getString("INCLUSION_SETTING")+",,"+resultSet.getString("SETTING_VALUE");
	        // Lines are keyed by subcategory name, so entries sharing a name keep only the last
	        // line, and the output follows HashMap order, not query order.
	        advancedAuditMap.put(resultSet.getString("SUB_CATEGORY"),auditPolicyString);
	        auditPolicyString ="";
	    }
	    Set keyset = advancedAuditMap.keySet();
	    for(Object string:keyset){
	      auditPolicyString=auditPolicyString+advancedAuditMap.get(string);
	    }
	  } catch (Exception ex) {
	    ex.printStackTrace();
	  }finally {
      // Releases the result set, statement and connection whether or not the query succeeded.
      DBUtil.safeClose(resultSet, statement, connection);
    }
	  return auditPolicyString;
	  }
	  
	  
}
