/*
 * Turns audit logging on or off for an organisation's servers by sending a Set-AdminAuditLogConfig
 * command, and keeps the server's earlier settings in the AdminAuditLogPolicy table so they can be
 * put back later. Configuring reads the live policy from the first server in the "audit" server
 * map that returns one. It stores that snapshot with saveAddedParams, reads it back with
 * getAdminAuditLogPolicyConfig, then sends a command that enables logging, widens cmdlets to "*"
 * and adds the missing default parameters. Unconfiguring reads the stored row and builds the
 * reverse command, removing the added parameters with removeAllOccurrence. Both flows try servers
 * in map order until one answers "true", and only then change the organisation's configured flag.
 */
package com.calvodex.erp.server.datacollection.powershell.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Every member is static and the class has no fields, so the database row keyed by ORG_ID is the
 * only state that passes from a configure call to a later unconfigure call.
 */
public class AdminAuditLogConfigurator {
	
	/**
	 * Asks each audit server in turn for its current policy and returns the first non-empty
	 * answer, keyed by the property names in columns; saveAddedParams later reads exactly those
	 * four keys.
	 */
	public static Hashtable getAdminAuditLogPolicyPS(Long orgId)
	{
		Hashtable policiesHash = new Hashtable();
		try
		{
			EmpUtil.log(Level.INFO,"AdminAuditLogConfigurator.getAdminAuditLogPolicyPS() starts...");
			Properties credentials = new Properties();
			credentials.put("ORG_ID", orgId.toString());
			CredentialUtil.getOrganisationCredential(orgId, credentials);
			NativeException ne = new NativeException();
			String cmdLet="Get-AdminAuditLogConfig";
			String columns[]={"AdminAuditLogEnabled","AdminAuditLogCmdlets","AdminAuditLogAgeLimit","AdminAuditLogParameters"};
			HashMap<String, String> serverUriMap = PowerShellOrgDBHandler.getServerUriMap(orgId, "audit");
			Iterator mapIterator = serverUriMap.keySet().iterator();
			while(mapIterator.hasNext())
			{
				String serName = (String) mapIterator.next();
				String connectionUri = serverUriMap.get(serName);
				Object obj = PSNativeHandler.getAdminAuditLogPolicyPS(serName,connectionUri,credentials,cmdLet,columns,ne);
				// A server that gives no answer is skipped; an empty table replaces the previous
				// result and the loop goes on, so if every server answers with an empty table the
				// last empty one is returned.
				if (obj == null)
				{
					continue;
				}
				policiesHash=(Hashtable)obj;
				// The first server whose table has entries ends the search, so any servers after
				// it are never contacted.
				if(policiesHash != null && policiesHash.size() > 0)
				{
					break;
				}
			}
			EmpUtil.log(Level.INFO,"AdminAuditLogConfigurator.getAdminAuditLogPolicyPS() ends...");
		}
		catch(Exception ex)
		{
			// The exception is swallowed; callers see an empty table, or the last one collected,
			// and treat an empty table as failure.
			ex.printStackTrace();
		}
		return policiesHash;
	}
	
	/**
	 * Brings the server's audit policy to fully on, first recording what must later be undone, and
	 * returns true when the policy already covered everything or a server accepted the change.
	 */
	public static Boolean configureAdminAuditLogPolicy(Long orgId)
	{
		Boolean retVal = true;
		String isSuccess = "";
		try
		{
			EmpUtil.log(Level.INFO,"AdminAuditLogConfigurator.configureAdminAuditLogPolicy() starts...");
			// The cmdlet path needs PowerShell 2.0 or newer and .NET; without them the method
			// returns false and sends nothing.
			if (PowerShellUtil.getPowerShellVersion().floatValue() >= 2.0 && Configurator.isDotNetInstalled())
			{
			    Hashtable policyHash = getAdminAuditLogPolicyPS(orgId);
				// No policy from any server means nothing is saved to the database and the
				// configured flag is left as it was.
				if(policyHash == null || policyHash.size() == 0)		//TODO: Error Message Server should be Down or Server is Not Up
				{
					return false;
				}
				// Saving must happen before the read below so the values used to build the command
				// are the snapshot taken in this call.
				saveAddedParams(policyHash,orgId);
				Hashtable oldConfigHash = getAdminAuditLogPolicyConfig(orgId);
				String cmdletStr = (String)oldConfigHash.get("CMDLETS_ADDED");
				String cmdletparametersStr = (String)oldConfigHash.get("CMDLETS_PARAMETER_ADDED");
				Boolean isEnabled = (Boolean)oldConfigHash.get("IS_ENABLED");
				StringBuilder command = new StringBuilder();
				command.append("Set-AdminAuditLogConfig");
				// A command is sent only when something differs from full auditing; if logging is
				// on, the cmdlet list is "*" and no parameter is missing, retVal stays true and
				// the org is marked configured without contacting a server.
				if(!isEnabled || !cmdletStr.equals("") || !cmdletparametersStr.equals("")){
					retVal = false;
					if(!isEnabled){
						command.append("  -AdminAuditLogEnabled 1");
					}
					if(!cmdletStr.equals("")){
						String defaultCmdlets = (String)policyHash.get("AdminAuditLogCmdlets");
						command.append(" -AdminAuditLogCmdlets ");
						// Cmdlets are widened to all; the server's earlier list stays in
						// CMDLETS_ADDED so unconfiguring can restore it.
						command.append("*");
					}
					if(!cmdletparametersStr.equals("")){
						String defaultCmdletParams = (String) policyHash.get("AdminAuditLogParameters");
						command.append(" -AdminAuditLogParameters ");
						// Spaces in the server's list become commas and the missing parameters are
						// added, e.g. "Identity Name" plus "Server" gives
						// "-AdminAuditLogParameters Identity,Name,Server".
						command.append(defaultCmdletParams.trim().replaceAll(" ", ","));
						command.append(",");
						command.append(cmdletparametersStr);
					}
					Properties credentials = new Properties();
					credentials.put("ORG_ID", orgId.toString());
					CredentialUtil.getOrganisationCredential(orgId, credentials);
					NativeException ne = new NativeException();
					HashMap<String, String> serverUriMap = PowerShellOrgDBHandler.getServerUriMap(orgId, "audit");
					Iterator mapIterator = serverUriMap.keySet().iterator();
					while(mapIterator.hasNext()){
						String serName = (String) mapIterator.next();
						String connectionUri = serverUriMap.get(serName);
						isSuccess = PSNativeHandler.configureUnconfigureAdminAuditLogPolicyPS(serName,connectionUri,credentials,command.toString(),ne);
						// Only a reply that reads "true" after trimming, in any case, counts;
						// other replies move on to the next server, and if none succeeds retVal
						// stays false.
						if(isSuccess != null && !isSuccess.equals("")){
							if(isSuccess.trim().equalsIgnoreCase("true")){
								retVal = true;
								break;
							}
						}
					}
				}
				if(retVal){
					PowerShellOrgDBHandler.setIsConfigured(orgId, true);
				}
				EmpUtil.log(Level.INFO,"AdminAuditLogConfigurator.configureAdminAuditLogPolicy() ends...");
			}
			else
			{
				retVal = false;
				EmpUtil.log(Level.INFO,"AdminAuditLogConfigurator.configureAdminAuditLogPolicy() Powershell & .NET Version issue...");
			}
		}
		catch(Exception ex)
		{
			retVal = false;
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Reverses configureAdminAuditLogPolicy using the stored row, returning true only when a
	 * server accepts the restore command.
	 */
	public static Boolean unConfigureAdminAuditLogPolicy(Long orgId)
	{
		Boolean retVal = false;
		String isSuccess = "";
		try
		{
			EmpUtil.log(Level.INFO,"AdminAuditLogConfigurator.unConfigureAdminAuditLogPolicy() starts...");
			if (PowerShellUtil.getPowerShellVersion().floatValue() >= 2.0 && Configurator.isDotNetInstalled())
			{
				Criteria c = new Criteria(Column.getColumn("AdminAuditLogPolicy", "ORG_ID"), orgId,QueryConstants.EQUAL);
				DataObject dao = CommonUtil.getPersistence().get("AdminAuditLogPolicy", c);
				// No stored row means there is nothing to restore: retVal stays false and the flag
				// is untouched.
				Row row = dao.getFirstRow("AdminAuditLogPolicy");
				if(row != null)
				{
					retVal = false;
					Hashtable policyHash = getAdminAuditLogPolicyPS(orgId);
					if(policyHash == null || policyHash.size() == 0)		//TODO: Error Message Server should be Down or Server is Not Up
					{
						return false;
					}
					StringBuilder command = new StringBuilder();
					command.append("Set-AdminAuditLogConfig");
					Boolean isEnabled = (Boolean) row.get("IS_ENABLED");
					// IS_ENABLED records whether logging was on when the snapshot was saved;
					// logging is switched off only if it was off then.
					if(!isEnabled)
					{
						command.append(" -AdminAuditLogEnabled 0"); 
					}
					String cmdlets = (String) row.get("CMDLETS_ADDED");
					String defaultCmdlets = (String)policyHash.get("AdminAuditLogCmdlets");
					defaultCmdlets = defaultCmdlets.trim();
					if(cmdlets != null && !cmdlets.equals(""))
					{
						command.append(" -AdminAuditLogCmdlets ");
						cmdlets = cmdlets.trim();
						// The saved cmdlet list is sent back comma-separated, e.g. "New-Mailbox
						// Set-Mailbox" becomes "New-Mailbox,Set-Mailbox".
						cmdlets = cmdlets.replace(" ", ",");
						command.append(cmdlets.replace(" ", ","));
					}
					String cmdletparams = (String) row.get("CMDLETS_PARAMETER_ADDED");
					String defaultCmdletParams = (String) policyHash.get("AdminAuditLogParameters");
					defaultCmdletParams  = defaultCmdletParams.trim();
					// When the server already lists "*" there are no separate parameter names to
					// remove, so the parameter switch is left out.
					if(cmdletparams != null && !cmdletparams.equals("") && !defaultCmdletParams.equals("*"))
					{	
						// Removes each added parameter from the server's current list, e.g.
						// "Identity Name Server" without "Server" becomes "Identity Name", then
						// "Identity,Name" after the whitespace runs turn into commas.
						defaultCmdletParams = removeAllOccurrence(defaultCmdletParams,cmdletparams.split(","));
						defaultCmdletParams = defaultCmdletParams.replaceAll("\\s+", ",");
						command.append(" -AdminAuditLogParameters ");
						command.append(defaultCmdletParams);
					}
					Properties credentials = new Properties();
					credentials.put("ORG_ID", orgId.toString());
					CredentialUtil.getOrganisationCredential(orgId, credentials);
					NativeException ne = new NativeException();
					HashMap<String, String> serverUriMap = PowerShellOrgDBHandler.getServerUriMap(orgId, "audit");
					Iterator mapIterator = serverUriMap.keySet().iterator();
					while(mapIterator.hasNext())
					{
						String serName = (String) mapIterator.next();
						String connectionUri = serverUriMap.get(serName);
						isSuccess = PSNativeHandler.configureUnconfigureAdminAuditLogPolicyPS(serName,connectionUri,credentials,command.toString(),ne);
						if(isSuccess != null && !isSuccess.equals("") && isSuccess.trim().equalsIgnoreCase("true"))
						{
							retVal = true;
							break;
						}
					}
				}
				// Only a successful restore clears the configured flag.
				if(retVal)
				{
					PowerShellOrgDBHandler.setIsConfigured(orgId, false);
				}
				EmpUtil.log(Level.INFO,"AdminAuditLogConfigurator.unConfigureAdminAuditLogPolicy() ends...");
			}
			else{
				EmpUtil.log(Level.INFO,"AdminAuditLogConfigurator.unConfigureAdminAuditLogPolicy() Powershell & .NET Version issue...");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}
	
    /**
     * Returns true when audit logging already covers everything or a server accepted the change.
     * It returns false when the PowerShell/.NET check fails.
     */
    public static Boolean configureAdminAuditLogPolicy(Long orgId, String gatheringType) {
        // Same flow as configureAdminAuditLogPolicy(Long), except that gatheringType is passed to
        // the start log and to the PowerShell and .NET checks.
        Boolean retVal = true;
        String isSuccess = "";
        try {
            EmpUtil.logging(Level.INFO, "AdminAuditLogConfigurator.configureAdminAuditLogPolicy() starts...", gatheringType);
            if (PowerShellUtil.getPowerShellVersion(gatheringType).floatValue() >= 2.0 && Configurator.isDotNetInstalled(gatheringType)) {
                Hashtable policyHash = getAdminAuditLogPolicyPS(orgId);

                if (policyHash == null || policyHash.size() == 0) {
                    return false;
                }
                saveAddedParams(policyHash, orgId);
                Hashtable oldConfigHash = getAdminAuditLogPolicyConfig(orgId);
                String cmdletStr = (String) oldConfigHash.get("CMDLETS_ADDED");
                String cmdletparametersStr = (String) oldConfigHash.get("CMDLETS_PARAMETER_ADDED");
                Boolean isEnabled = (Boolean) oldConfigHash.get("IS_ENABLED");

                StringBuilder command = new StringBuilder("Set-AdminAuditLogConfig");
                // Same rule as the single-argument version: with nothing to change, no command is
                // sent and the method still marks the org configured.
                if (!isEnabled || !cmdletStr.equals("") || !cmdletparametersStr.equals("")) {
                    retVal = false;
                    if (!isEnabled) {
                        command.append("  -AdminAuditLogEnabled 1");
                    }
                    if (!cmdletStr.equals("")) {
                        String defaultCmdlets = (String) policyHash.get("AdminAuditLogCmdlets");
                        command.append(" -AdminAuditLogCmdlets ");
                        command.append("*");
                    }
                    if (!cmdletparametersStr.equals("")) {
                        String defaultCmdletParams = (String) policyHash.get("AdminAuditLogParameters");
                        command.append(" -AdminAuditLogParameters ");
                        command.append(defaultCmdletParams.trim().replaceAll(" ", ","));
                        command.append(",");
                        command.append(cmdletparametersStr);
                    }
                    Properties credentials = new Properties();
                    credentials.put("ORG_ID", orgId.toString());
                    CredentialUtil.getOrganisationCredential(orgId, credentials);
                    NativeException ne = new NativeException();
                    HashMap<String, String> serverUriMap = PowerShellOrgDBHandler.getServerUriMap(orgId, "audit");
                    Iterator mapIterator = serverUriMap.keySet().iterator();
                    while (mapIterator.hasNext()) {
                        String serName = (String) mapIterator.next();
                        String connectionUri = serverUriMap.get(serName);
                        isSuccess = PSNativeHandler.configureUnconfigureAdminAuditLogPolicyPS(serName, connectionUri, credentials, command.toString(), ne);
                        // Stops at the first server whose trimmed reply equals "true" in any case.
                        if (isSuccess != null && !isSuccess.equals("") && isSuccess.trim().equalsIgnoreCase("true")) {
                            retVal = true;
                            break;
                        }
                    }
                }
                if (retVal == true) {
                    PowerShellOrgDBHandler.setIsConfigured(orgId, true);
                }
                EmpUtil.log(Level.INFO, "AdminAuditLogConfigurator.configureAdminAuditLogPolicy() ends...");
            } else {
                retVal = false;
                EmpUtil.log(Level.INFO, "AdminAuditLogConfigurator.configureAdminAuditLogPolicy() Powershell & .NET Version issue...");
            }
        } catch (Exception ex) {
            retVal = false;
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Restores the saved policy as unConfigureAdminAuditLogPolicy(Long) does, with gatheringType
     * passed to the .NET check.
     */
    public static Boolean unConfigureAdminAuditLogPolicy(Long orgId, String gatheringType) {
        Boolean retVal = false;
        String isSuccess = "";
        try {
            EmpUtil.log(Level.INFO, "AdminAuditLogConfigurator.unConfigureAdminAuditLogPolicy() starts...");
            if (PowerShellUtil.getPowerShellVersion(null).floatValue() >= 2.0 && Configurator.isDotNetInstalled(gatheringType)) {
                Criteria c = new Criteria(Column.getColumn("AdminAuditLogPolicy", "ORG_ID"), orgId, QueryConstants.EQUAL);
                DataObject dao = CommonUtil.getPersistence().get("AdminAuditLogPolicy", c);
                Row row = dao.getFirstRow("AdminAuditLogPolicy");
                // Without a stored snapshot the method returns false and sends nothing.
                if (row != null) {
                    retVal = false;
                    Hashtable policyHash = getAdminAuditLogPolicyPS(orgId);
                    if (policyHash == null || policyHash.size() == 0) {
                        return false;
                    }
                    StringBuilder command = new StringBuilder("Set-AdminAuditLogConfig");
                    Boolean isEnabled = (Boolean) row.get("IS_ENABLED");
                    if (!isEnabled) {
                        command.append(" -AdminAuditLogEnabled 0");
                    }
                    String cmdlets = (String) row.get("CMDLETS_ADDED");
                    String defaultCmdlets = (String) policyHash.get("AdminAuditLogCmdlets");
                    defaultCmdlets = defaultCmdlets.trim();
                    if (cmdlets != null && !cmdlets.equals("")) {
                        command.append(" -AdminAuditLogCmdlets ");
                        cmdlets = cmdlets.trim();
                        cmdlets = cmdlets.replace(" ", ",");
                        command.append(cmdlets.replace(" ", ","));
                    }
                    String cmdletparams = (String) row.get("CMDLETS_PARAMETER_ADDED");
                    String defaultCmdletParams = (String) policyHash.get("AdminAuditLogParameters");
                    defaultCmdletParams = defaultCmdletParams.trim();
                    // The nested checks match the single-argument version: stripping runs only
                    // when parameters were added and the server does not list "*".
                    if (cmdletparams != null && !cmdletparams.equals("")) {
                        if (!defaultCmdletParams.equals("*")) {
                            defaultCmdletParams = removeAllOccurrence(defaultCmdletParams, cmdletparams.split(","));
                            defaultCmdletParams = defaultCmdletParams.replaceAll("\\s+", ",");
                            command.append(" -AdminAuditLogParameters ");
                            command.append(defaultCmdletParams);
                        }
                    }

                    Properties credentials = new Properties();
                    credentials.put("ORG_ID", orgId.toString());
                    CredentialUtil.getOrganisationCredential(orgId, credentials);
                    NativeException ne = new NativeException();
                    HashMap<String, String> serverUriMap = PowerShellOrgDBHandler.getServerUriMap(orgId, null);
                    Iterator mapIterator = serverUriMap.keySet().iterator();
                    while (mapIterator.hasNext()) {
                        String serName = (String) mapIterator.next();
                        String connectionUri = serverUriMap.get(serName);
                        isSuccess = PSNativeHandler.configureUnconfigureAdminAuditLogPolicyPS(serName, connectionUri, credentials, command.toString(), ne);
                        if (isSuccess != null && !isSuccess.equals("") && isSuccess.trim().equalsIgnoreCase("true")) {
                            retVal = true;
                            break;
                        }
                    }
                }
                // The configured flag is cleared only after a server accepts the command.
                if (retVal == true) {
                    PowerShellOrgDBHandler.setIsConfigured(orgId, false);
                }
                EmpUtil.log(Level.INFO, "AdminAuditLogConfigurator.unConfigureAdminAuditLogPolicy() ends...");
            } else {
                EmpUtil.log(Level.INFO, "AdminAuditLogConfigurator.unConfigureAdminAuditLogPolicy() Powershell & .NET Version issue...");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

	/**
	 * Writes a snapshot of the server policy to the org's AdminAuditLogPolicy row: whether logging
	 * was on, the age limit, any explicit cmdlet list, and the default parameters the server was
	 * not auditing.
	 */
	public static void saveAddedParams(Hashtable policyHash,Long orgId)
	{
		try
		{
			EmpUtil.log(Level.INFO,"AdminAuditLogConfigurator.saveAddedParams() starts...");
			if(policyHash == null || policyHash.size() == 0){
				EmpUtil.log(Level.INFO,"AdminAuditLogConfigurator.saveAddedParams() ends...");
				return;
			}
			boolean isExist = false;
			Criteria c = new Criteria(Column.getColumn("AdminAuditLogPolicy", "ORG_ID"), orgId,QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("AdminAuditLogPolicy", c);
			// An existing row is updated only if there is exactly one; with none or several, a new
			// row is built and inserted.
			if(dao == null || dao.isEmpty() || dao.size("AdminAuditLogPolicy") != 1){
				dao = new WritableDataObject();
				isExist = false;
			}else{
				isExist = true;
			}
			Row row = null;
			if (!isExist){
				row = new Row("AdminAuditLogPolicy");
			}else{
				row = dao.getFirstRow("AdminAuditLogPolicy");
			}
			row.set("ORG_ID",orgId);
			// parseBoolean gives true only for "true" in any case; a missing or other value is
			// stored as false.
			row.set("IS_ENABLED",Boolean.parseBoolean((String)policyHash.get("AdminAuditLogEnabled")));
			row.set("AGELIMIT",(String)policyHash.get("AdminAuditLogAgeLimit"));
			String addCmdlets= "";				//Allowing Other Configured Cmdlets
			String addCmdletParams= "";			//Allowing Other Configured Cmdlet Parameters

			//CMDLET CONFIG
			String defaultCmdlets = (String)policyHash.get("AdminAuditLogCmdlets");		//Original Cmdlet List Before Config
			// An empty or "*" cmdlet list means every cmdlet is already audited, so CMDLETS_ADDED
			// is not set: a new row gets none and an existing row keeps its old value.
			if(defaultCmdlets == null || defaultCmdlets.equals("") || defaultCmdlets.trim().equals("*")){
			}
			else{
				addCmdlets = defaultCmdlets;
				row.set("CMDLETS_ADDED",addCmdlets);
			}
			
			//CMDLETSPARAMETER CONFIG
			String defaultCmdletParams = (String) policyHash.get("AdminAuditLogParameters");	//Original Cmdlet Parameter List Before Config
			if(defaultCmdletParams == null || defaultCmdletParams.equals("") || defaultCmdletParams.trim().equals("*")){}
			else{
				// Only default parameters missing from the server's list are recorded, because
				// configuring adds them and unconfiguring removes them again.
				ArrayList cmdletParamsList = getParamsForConfig(defaultCmdletParams,"CMDLETS_PARAMETER");
				if(cmdletParamsList != null && cmdletParamsList.size() > 0){
					// Joins the missing names with commas, e.g. [Server, Database] becomes
					// "Server,Database".
					for(int i=0 ; i<cmdletParamsList.size();i++){
						if(i != 0){
							addCmdletParams += ",";
						}
						addCmdletParams += cmdletParamsList.get(i);
					}
				}
				row.set("CMDLETS_PARAMETER_ADDED",addCmdletParams);
			}
			
			// Inserts the new row or updates the single existing one, matching the choice made
			// above.
			if (!isExist){
				dao.addRow(row);
				CommonUtil.getPersistence().add(dao);
			}else{
				dao.updateRow(row);
				CommonUtil.getPersistence().update(dao);
			}
			EmpUtil.log(Level.INFO,"AdminAuditLogConfigurator.saveAddedParams() ends...");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the default values under targetColName that do not appear in dataStr. The test is a
	 * substring match, so with dataStr "Identity Name" and defaults [Identity, Server] the result
	 * is [Server].
	 */
	public static ArrayList getParamsForConfig(String dataStr, String targetColName) throws Exception{
		EmpUtil.log(Level.INFO,"AdminAuditLogConfigurator.getParamsForConfig() starts...");
		ArrayList unconfiguredParams = new ArrayList();
		Hashtable defaultParams=  PowerShellOrgDBHandler.getAdminAuditLogCmdParams();
		// If the defaults table has no list under targetColName, the iterator call throws; the
		// exception reaches saveAddedParams, which catches it, so no row is saved.
		ArrayList dpList = (ArrayList) defaultParams.get(targetColName);
		Iterator iter = dpList.iterator();
		while(iter.hasNext()){
			String dpVal = (String) iter.next();
			if(!dataStr.contains(dpVal)){
				unconfiguredParams.add(dpVal);
			}
		}
		EmpUtil.log(Level.INFO,"AdminAuditLogConfigurator.getParamsForConfig() ends...");
		return unconfiguredParams;
	}

	/**
	 * Copies every column of the org's first AdminAuditLogPolicy row into a table, using "" for
	 * null columns; with no row the table is empty.
	 */
	public static Hashtable getAdminAuditLogPolicyConfig(Long orgId)
	{
		Hashtable retVal = new Hashtable();
		try
		{
			EmpUtil.log(Level.INFO,"AdminAuditLogConfigurator.getAdminAuditLogPolicyConfig() starts...");
			Criteria cri = new Criteria(Column.getColumn("AdminAuditLogPolicy", "ORG_ID"), orgId,QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("AdminAuditLogPolicy", cri);
			Row row = dao.getFirstRow("AdminAuditLogPolicy");
			if(row != null)
			{
				List colList = row.getColumns();
				for(int i=0;i<colList.size();i++)
				{
					String colName = (String)colList.get(i);
					if(row.get(colName) != null)
					{
						retVal.put(colName, row.get(colName));
					}
					else
					{
						retVal.put(colName, "");
					}
				}
			}
			EmpUtil.log(Level.INFO,"AdminAuditLogConfigurator.getAdminAuditLogPolicyConfig() ends...");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Removes every match of each entry in remStrList from baseStr and trims the result; a null or
	 * empty list returns baseStr unchanged and untrimmed.
	 */
	public static String removeAllOccurrence(String baseStr,String remStrList[]) throws Exception{
		EmpUtil.log(Level.FINE,"AdminAuditLogConfigurator.removeAllOccurrence() starts...");
		if(remStrList == null || remStrList.length == 0){
			return baseStr;
		}
		String retStr = baseStr;
		for(String tempStr : remStrList){
			if(tempStr.equals("*")){
				// A bare "*" is not a valid regular expression, so it is escaped to match the
				// literal star.
				tempStr = "\\"+tempStr;
			}
			// Each entry is used as a regular expression and removed wherever it matches, even
			// inside a longer name, and the spaces around it are left for the caller to collapse.
			retStr = retStr.replaceAll(tempStr, "");
		}
		EmpUtil.log(Level.FINE,"AdminAuditLogConfigurator.removeAllOccurrence() ends...");
		return retStr.trim();
	}
}
