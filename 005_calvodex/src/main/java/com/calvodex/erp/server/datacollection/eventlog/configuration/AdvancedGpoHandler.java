/*
 * Keeps advanced audit policy rows for a GPO and domain in AUDAdvancedAuditPolicyEntries, loaded
 * from a CSV and compared against the default rows in AUDAdvancedAuditPolicy for the same auditing
 * type. getAdvancedAuditPolicies drives the main path: loadAudAuditPolicyEntries reads the CSV,
 * constructAdvancedPolicyEntries rewrites the stored rows, and then the defaults and the extra
 * configured entries are joined into one CSV text. getAuditPolicy checks the stored rows against
 * advancedSubGpoGuids, a static array filled once at class load from the DC defaults. Most methods
 * print and swallow exceptions, returning whatever they built so far or a false or empty value.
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
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import org.json.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class AdvancedGpoHandler {
	
	private static final String ADVANCEGPOTABLE="AUDAdvancedAuditPolicyEntries";
	/**
	 * Lazily created shared instance; getInstance checks it twice and takes the lock only while it
	 * is still null.
	 */
	private static AdvancedGpoHandler advancedGpoHandler = null;
	public static String[] advancedSubGpoGuids=null;
	
	public static AdvancedGpoHandler getInstance() {
		if(advancedGpoHandler==null) 
		{
		synchronized(AdvancedGpoHandler.class){
			if(advancedGpoHandler==null)
			{
				advancedGpoHandler=new AdvancedGpoHandler();
			}
		}
	   }
	return advancedGpoHandler;
}
	
	/**
	 * Replaces the stored entries for gpoGUID and domainName with one row per newline-separated
	 * line of policyString. An empty policyString leaves the stored rows untouched. Errors are
	 * printed and swallowed; a line that fails to parse leaves the stored rows untouched.
	 */
	public static void constructAdvancedPolicyEntries(String policyString, String gpoGUID, String domainName ,String machineType)
	{
		try
		{
			// Column order a CSV line must follow: field j of a line goes to headers[j], and a
			// line with fewer than seven fields throws, which the catch below turns into writing
			// nothing.
			String[] headers = { "MACHINE_NAME", "POLICY_TARGET", "SUB_CATEGORY", "SUB_CATEGORY_GUID", "INCLUSION_SETTING", "EXCLUSION_SETTING" , "SETTING_VALUE"};
			if(!policyString.equalsIgnoreCase(""))
			{
			String[] policyRow = policyString.split("\n");
			Criteria crit=new Criteria(Column.getColumn(ADVANCEGPOTABLE, "GPO_GUID"), gpoGUID, QueryConstants.EQUAL);
			crit=crit.and(new Criteria(Column.getColumn(ADVANCEGPOTABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			// The new rows are added to this same DataObject, so hasStoredRows has to be taken
			// before the loop, while the object holds only the stored rows.
			DataObject polDO =  CommonUtil.getPersistence().get(ADVANCEGPOTABLE,crit);
			boolean hasStoredRows = !polDO.isEmpty();
			// The default setting for each subcategory GUID of this machine type, used to mark
			// each new row as matching or not.
			HashMap<String, Integer> policySettingsMap = getPolicySettingsValue(machineType);
			for (int i = 0; i < policyRow.length; i++) 
			{
				String rowString = policyRow[i];
				Row row=new Row(ADVANCEGPOTABLE);
				String[] rowStringPolicy = rowString.split(",");
				row.set("AUDITING_TYPE", machineType);
				row.set("GPO_GUID", gpoGUID);
				row.set("DOMAIN_NAME", domainName);
				for (int j = 0; j < headers.length; j++) 
				{
					// Empty fields are stored as "-"; for example the line "M,T,S,G,Success,,1"
					// gets EXCLUSION_SETTING "-".
					row.set( headers[j],rowStringPolicy[j].length() > 0 ? rowStringPolicy[j]:"-");
				}
				boolean policyValue = true;
				// POLICY_SET stays true when the GUID has no default; otherwise it turns false
				// only when the CSV value differs from the default and is not 3. With a default of
				// 1, a CSV value of 1 or 3 gives true and 2 gives false.
				if(policySettingsMap.get((String)row.get("SUB_CATEGORY_GUID"))!= null ) {
					int settingsValue = policySettingsMap.get((String)row.get("SUB_CATEGORY_GUID"));
					int configuredCsvValue = Integer.parseInt((String)row.get("SETTING_VALUE"));
					if(settingsValue != configuredCsvValue && configuredCsvValue != 3) {
						policyValue = false;
					}
				}
				/* Sets policy */
				row.set("POLICY_SET", policyValue);
				// Rows are only added to the fetched DataObject here; nothing is written until the
				// update after the loop.
				polDO.addRow(row);
			}
			if(hasStoredRows)
			{
				// Old entries go once every line parsed, so a reload does not leave stale rows beside the new ones.
				CommonUtil.getPersistenceLite().delete(crit);
			}
				CommonUtil.getPersistence().update(polDO);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static HashMap<String, Integer> getPolicySettingsValue(String machineType)
	{
		// A later row with the same GUID overwrites an earlier one; on an error the map keeps the
		// rows read before the failure.
		HashMap<String , Integer> policySettingsMap = new HashMap<String , Integer>();
		try
		{
			// The asterisks make the LIKE match any AUDITING_TYPE that contains machineType, so
			// "DC" matches any value with DC inside it.
			Criteria criteria = new Criteria(Column.getColumn("AUDAdvancedAuditPolicy","AUDITING_TYPE"),"*"+machineType+"*", QueryConstants.LIKE);
			DataObject polDO =  CommonUtil.getPersistence().get("AUDAdvancedAuditPolicy",criteria);
			if(!polDO.isEmpty())
			{
				Iterator ie = polDO.getRows("AUDAdvancedAuditPolicy");
				while(ie.hasNext())
				{
					Row rw = (Row)ie.next();
					policySettingsMap.put((String)rw.get("SUB_CATEGORY_GUID"), Integer.parseInt((String)rw.get("SETTING_VALUE")));
				}
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return policySettingsMap;
	}
	
	public static boolean getAuditPolicy(String domainName, String gpoGUID,String machineType)
	{
		boolean policyset=false;
		try
		{
				Criteria criteria=new Criteria(Column.getColumn(ADVANCEGPOTABLE,"DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
				criteria=criteria.and(new Criteria(Column.getColumn(ADVANCEGPOTABLE,"GPO_GUID"), gpoGUID, QueryConstants.EQUAL));
				// The GUID set comes from the static array that is filled at class load.
				String guidArray[] = advancedSubGpoGuids;
				criteria=criteria.and(new Criteria(Column.getColumn(ADVANCEGPOTABLE,"SUB_CATEGORY_GUID"), guidArray, QueryConstants.IN));
				criteria=criteria.and(new Criteria(Column.getColumn(ADVANCEGPOTABLE,"POLICY_SET"), true, QueryConstants.EQUAL));    
				DataObject polDO =  CommonUtil.getPersistence().get(ADVANCEGPOTABLE,criteria);
				// True only when the number of POLICY_SET rows among those GUIDs equals the array
				// length, so that every GUID has a matching entry; one missing or false
				// subcategory gives false.
				if(!polDO.isEmpty()  && polDO.size(ADVANCEGPOTABLE) == guidArray.length)
				{
					policyset=true;
				}
		}
		
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return policyset;
	}
	
	public static void loadAudAuditPolicyEntries(String auditingType, String filePath, String domainName, String gpoGuid) {
		try{
			// A read failure is printed here and the stored entries stay as they were.
			String policyString = AuditGPOCsvWriter.readFromCsv(filePath);
			constructAdvancedPolicyEntries(policyString, gpoGuid, domainName, auditingType);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/*Advanced audit policies are fetched from both the default table (AUDAdvancedAuditPolicy) and the configured entries table (AUDAdvancedAuditPolicyEntries)*/
	public String getAdvancedAuditPolicies(String auditingType, String filePath, String domainName, String gpoGuid) 
	{
		String auditPolicyString = "Machine Name,Policy Target,Subcategory,Subcategory GUID,Inclusion Setting,Exclusion Setting,Setting Value";
		Properties configProp = new Properties();
		CalvoDexResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try{
			// Entries are reloaded from the CSV first, so the extra lines appended below reflect
			// the current file.
			loadAudAuditPolicyEntries(auditingType, filePath, domainName, gpoGuid);
			String tableName = "AUDAdvancedAuditPolicy";
			Criteria crit = new Criteria(Column.getColumn(tableName, "AUDITING_TYPE"), "*"+auditingType+"*", QueryConstants.LIKE);
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			Iterator ie = obj.getRows("AUDAdvancedAuditPolicy");
			while(ie.hasNext()){
				Row row = (Row)ie.next();
				// Each default row becomes a line with an empty machine name (the leading comma)
				// and an empty exclusion setting (the double comma); subcategory and inclusion
				// setting are passed through the resource bundle, so their stored values act as
				// bundle keys.
				auditPolicyString=auditPolicyString+"\n,"+(String)row.get("POLICY_TARGET")+","+
						rb.getString((String)row.get("SUB_CATEGORY"))+","+(String)row.get("SUB_CATEGORY_GUID")+","+rb.getString((String)row.get("INCLUSION_SETTING"))+","+
						","+(String)row.get("SETTING_VALUE");
			}
           // Appends the configured entries whose GUIDs have no default row, so a GUID already
           // listed from the defaults is not listed again.
           auditPolicyString = auditPolicyString + getPolicyString("AUDAdvancedAuditPolicyEntries","AUDAdvancedAuditPolicy", auditingType, domainName, gpoGuid);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return auditPolicyString;
	}

	public static List<String> getGpoSubGuids(String machineType) {

		// GUIDs of the default rows whose AUDITING_TYPE contains machineType, in query order; the
		// list is empty or partial on an error.
		List<String> subGuidList=new ArrayList<String>();
		try{
			String tableName = "AUDAdvancedAuditPolicy";
			
			Criteria crit = new Criteria(Column.getColumn(tableName, "AUDITING_TYPE"), "*"+machineType+"*", QueryConstants.LIKE);
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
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
	static {
		// Static initializers run in textual order, so this runs at class load after the null
		// initializer of advancedSubGpoGuids, and getAuditPolicy sees the DC GUIDs; a failed query
		// leaves an empty array.
		advancedSubGpoGuids=getGpoSubGuids("DC").toArray(new String[getGpoSubGuids("DC").size()]);
	}
     /**
      * Returns lines for configured entries of auditingType, domainName and gpoGuid whose GUID has
      * no default row. Lines are keyed by SUB_CATEGORY, so a repeated subcategory keeps only its
      * last line, and the output follows HashMap order rather than query order.
      */
     public static  String getPolicyString(String table1 , String table2, String auditingType, String domainName, String gpoGuid){
    	String auditPolicyString = ""; 
    	auditPolicyString = table1.equalsIgnoreCase("AUDAdvancedAuditpolicy")? auditPolicyString:"";
    	// Escape single quotes so the value stays inside the SQL string literal
    	String safeAuditingType = auditingType == null ? null : auditingType.replace("'", "''");
    	StringBuilder queryBuilder = new StringBuilder();
		// Both LIKE clauses use the same escaped auditingType, so the entries and the excluded
		// defaults are filtered by the same types.
		queryBuilder.append("select * from AUDAdvancedAuditpolicyEntries where sub_category_guid not in (select sub_category_guid from AUDAdvancedAuditpolicy where auditing_type like '%"+safeAuditingType+"%' ) and auditing_type like '%"+safeAuditingType+"%'");
		// Only the entries of this domain and GPO, both bound as parameters
		queryBuilder.append(" and domain_name = '$$domainName$$' and gpo_guid = '$$gpoGuid$$'");
		HashMap<String, String> inputValues = new HashMap<String, String>();
		// The placeholders are described to QueryUtil as JSON under the key parameterizedTable,
		// naming each value and its type.
		inputValues.put("parameterizedTable", new JSONObject().put("domainName", domainName).put("domainName_type", "String").put("gpoGuid", gpoGuid).put("gpoGuid_type", "String").toString());
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			String query = queryBuilder.toString();
			resultSet = QueryUtil.executeQuery("Getting ReportId From CvName", connection, query, inputValues, statement);
			HashMap<String,String> advancedAuditMap = new HashMap<String,String>();
			while (resultSet.next()) {
				auditPolicyString = auditPolicyString+"\n,"+resultSet.getString("POLICY_TARGET")+","+
					resultSet.getString("SUB_CATEGORY")+","+resultSet.getString("SUB_CATEGORY_GUID")+","+resultSet.getString("INCLUSION_SETTING")
					+","+","+resultSet.getString("SETTING_VALUE");
				// Each line is stored alone under its subcategory and the buffer is then reset, so
				// the map values hold single lines that are joined after the loop.
				advancedAuditMap.put(resultSet.getString(("SUB_CATEGORY")), auditPolicyString);
				auditPolicyString="";
			}
			Set keyset = advancedAuditMap.keySet();
			for(Object key:keyset)
			{
				auditPolicyString=auditPolicyString+advancedAuditMap.get((String)key);
			}
		}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		finally {
			// The result set, statement and connection are closed whether or not the query failed.
			DBUtil.safeClose(resultSet, statement, connection);	
		}
			// On a failure this returns whatever was built, which is empty if the query itself
			// failed.
			return auditPolicyString;
    }
}
