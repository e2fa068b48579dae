/*
 * Gathers mailbox permissions through PowerShell. PowerShellUtil.getSystemBitVersion chooses
 * between two routes: running PowerShell64 over the mailbox email and id arrays, or calling
 * PSNativeHandler with the Exchange snap-in and explicit credentials. Before either route, the EMC
 * dependency handler checks isEMSInstalled. Afterwards the outcome is recorded through the
 * POWERSHELL handler's updateStatus: status 0 for success, or status 1 with module, API and error
 * code for a severe failure. Gathered data goes to the PowerShellNativeListener from CALLBACK_OBJ.
 * Every other gathering method returns false, and the provider ID comes from the Providers row
 * named EMS32, although getProviderName reports POWERSHELL.
 */
package com.calvodex.erp.server.providers.providercollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCommand;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.powershell.api.PowerShell64;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class Ems32DataProvider extends Provider implements IDataProvider {
	
	/**
	 * Keys read from the table are SERVER_ID and ORG_ID as Long, plus CLIENT_NAME, DOMAIN_NAME,
	 * USER_NAME, PASSWORD, SERVER_VERSION, TAB_NAME, CALLBACK_OBJ, mailboxIdArray and
	 * mailboxEmailArray. Both Long IDs are dereferenced with toString later, so a null ID ends in
	 * the catch and returns false.
	 */
	@Override
	public boolean getMailboxPermission(Hashtable inputParams) {
		boolean retVal = true;
		try {
			EmpUtil.log(Level.INFO ,"Ems32DataProvider::getMailboxPermission starts..");
			Long serverID =(Long)inputParams.get("SERVER_ID");
			Long orgID = (Long)inputParams.get("ORG_ID");
			HashMap<String,Object> dependencyInput = new HashMap<String,Object>();
			dependencyInput.put("orgId", orgID);
			dependencyInput.put("serverID", serverID);
			dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
			// getProviderID queries the database on every call; a missing EMS32 row makes this
			// value "0".
			dependencyInput.put("providerId", getProviderID().toString());
			// The dependency check runs before any gathering. A DependencyException raised here
			// skips both routes and every status update, and the method returns false.
			DependencyChecker.getInstance().getHandler("EMC").checkActions("isEMSInstalled",dependencyInput);
			
			String emsSnapIn = PowerShellUtil.getEmsSnapIn();
			String serverName = ExchangeServerUtil.getServerName(serverID);
			String domainName = (String) inputParams.get("DOMAIN_NAME");
			String userName = (String) inputParams.get("USER_NAME");
			String password = (String) inputParams.get("PASSWORD");
			String serverVersion = (String)inputParams.get("SERVER_VERSION");
			String tabName = (String)inputParams.get("TAB_NAME");
			
			EmpUtil.log(Level.INFO ,"Ems32DataProvider::getMailboxPermission serverName->"+serverName);

	        PowerShellNativeListener callBackObject = (PowerShellNativeListener) inputParams.get("CALLBACK_OBJ");
	        NativeException ne = new NativeException();
	        String severity = null;
			String[] mailboxIdArray=(String[])(String[])inputParams.get("mailboxIdArray");
			String[] mailboxEmailArray=(String[])(String[])inputParams.get("mailboxEmailArray");
	        // On the PowerShell64 route the NativeException is never consulted. The status is
	        // therefore recorded as 0 unless an exception escapes first.
	        if(PowerShellUtil.getSystemBitVersion())
			{
				EmpUtil.log(Level.INFO ,"Ems32DataProvider::getMailboxPermission we are going to gather data using ExchangeShell.exe file");
				PowerShell64 powerShell=new PowerShell64();
				// The returned name is a suffix shared by two temporary files that are removed
				// afterwards; a null name skips that cleanup.
				String fileName = powerShell.executeCommands(mailboxEmailArray,mailboxIdArray,callBackObject,orgID);
				if(fileName != null)
				{
					// For example, with server.dir set to X and the name 42, the files removed are
					// X/temp/PowerShellLog/command42 and X/temp/PowerShellLog/mailboxID42, joined
					// with the platform separator.
					String path = System.getProperty("server.dir") + File.separator + "temp" + File.separator+"PowerShellLog"+File.separator;
					File tmpFile = new File(path+"command"+ fileName);
					boolean del = tmpFile.delete();
					EmpUtil.log(Level.CONFIG,Thread.currentThread() + " Ems32DataProvider::getMailboxPermission() Method - File Deleted: "+path+"command"+ fileName);

					tmpFile = new File(path+"mailboxID"+ fileName);
					del = tmpFile.delete();
					EmpUtil.log(Level.CONFIG,Thread.currentThread() + " Ems32DataProvider::getMailboxPermission() Method - File Deleted: "+path+"mailboxID"+ fileName);
				}
				
				HashMap<String,String> inputs = new HashMap<String, String>();
				inputs.put("orgId", orgID.toString());
				inputs.put("moduleName", null);
				inputs.put("apiName", null);
				inputs.put("errorCode", null);
				inputs.put("status", "0");
				inputs.put("userName", userName);
				inputs.put("domainName", domainName);
				inputs.put("serverId", serverID.toString());
				// Status 0 with null module, API and error code records success. Unlike the
				// failure update further down, it carries no clientName or providerId.
				DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
			}else
	        {
				Properties credentials = new Properties();
				// Credentials are filled only when a user name is given; otherwise an empty
				// Properties is passed. With a user but a null domain or password, Properties.put
				// throws NullPointerException and the method returns false.
				if(userName != null){
				credentials.put("USER_NAME", userName);
				credentials.put("DOMAIN_NAME", domainName);
				credentials.put("PASSWORD", password);
				}
				// The columns selected from the permission output: the user, the access-rights
				// expression, whether the entry is inherited, and whether it is a deny.
				String[] columnList = {"User","$_.AccessRights","IsInherited","Deny"};

		        // Rows go to callBackObject, and errors are recorded in ne under the POWERSHELL
		        // module, which is read right after.
		        PSNativeHandler.getMailboxPermissions(serverName, null, mailboxEmailArray, mailboxIdArray, credentials, callBackObject, ne,columnList,emsSnapIn,tabName);

		        severity = ne.getSeverityLevel("POWERSHELL");
	        	
	        	// On a severe error, the module, API and error code of the critical error are
	        	// copied into a status-1 update, so the dependency record shows what failed.
	        	if (severity != null && severity.equals("SEVERE")) {
	        		Hashtable hash = ne.getCriticalError();
		        	String moduleName = (String) hash.get("MODULE_NAME");
					String apiName = (String) hash.get("API_NAME");
					String errorCode = (String) hash.get("ERROR_CODE");
					HashMap<String,String> inputs = new HashMap<String, String>();
					inputs.put("orgId", orgID.toString());
					inputs.put("moduleName", moduleName);
					inputs.put("apiName", apiName);
					inputs.put("errorCode", errorCode);
					inputs.put("status", "1");
					inputs.put("userName", userName);
					inputs.put("domainName", domainName);
					inputs.put("serverId", serverID.toString());
					inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
					inputs.put("providerId", getProviderID().toString());
					DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
					// No exception is thrown here, so execution continues to the closing log line
					// before returning false.
					retVal = false;
				} else {
					HashMap<String,String> inputs = new HashMap<String, String>();
					inputs.put("orgId", orgID.toString());
					inputs.put("moduleName", null);
					inputs.put("apiName", null);
					inputs.put("errorCode", null);
					inputs.put("status", "0");
					inputs.put("userName", userName);
					inputs.put("domainName", domainName);
					inputs.put("serverId", serverID.toString());
					DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
				}	
			}
			
			EmpUtil.log(Level.INFO ,"Ems32DataProvider::getMailboxPermission Ends..");
		} catch(DependencyException ex) {
			retVal = false;
			ex.printStackTrace();
		} catch(Exception e) {
			retVal = false;
			e.printStackTrace();
		}
		
		return retVal;
	}

	@Override
	public boolean getMailboxSize(Hashtable inputParams) {
		return false;
	}

	@Override
	public boolean getArchiveMailboxSize(Hashtable inputParams) {
		return false;
	}

	@Override
	public boolean getPublicFolderSize(Hashtable inputParams) {
		return false;
	}

	@Override
	public boolean getOrphanMailboxesData(Hashtable inputParams) {
		return false;
	}

	@Override
	public boolean getCreationTime(Hashtable inputParams) {
		return false;
	}

	/**
	 * Returns 0 when no Providers row is named EMS32 or when the query throws.
	 */
	@Override
	public Long getProviderID() {
		Long retVal = 0L;
		try {
			Criteria c1 = new Criteria(Column.getColumn("Providers", "PROVIDER_NAME"), "EMS32", QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("Providers", c1);
			Row row = dao.getRow("Providers");
			if(row != null) {
				retVal	= (Long)row.get("PROVIDER_ID");
			}		
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

	@Override
	public void formatData(Hashtable data) {
	}

	/**
	 * Reports POWERSHELL rather than the EMS32 name used to look up the ID; EsmDataProvider
	 * returns the same name.
	 */
	@Override
	public String getProviderName() {
		return "POWERSHELL";
	}

	@Override
	public String getDependencyType() {
		return "POWERSHELL";
	}

    /* (non-Javadoc)
     * @see com.calvodex.erp.server.providers.providercollection.IDataProvider#getRoomDetails(java.util.Hashtable, int)
     */
    @Override
    public boolean getRoomDetails(Hashtable inputParams, int type)
    {
        return false;
    }

    @Override
    public boolean getPFAdminPermission(Hashtable inputParams)
    {
        //Nothing to do...
        return false;
    }
    
    @Override
    public boolean getPFClientPermission(Hashtable inputParams)
    {
        //Nothing to do...
        return false;
    }

    /* (non-Javadoc)
     * @see com.calvodex.erp.server.providers.providercollection.IDataProvider#getRoomUsage(java.util.Hashtable)
     */
    @Override
    public boolean getRoomUsage(Hashtable inputParams)
    {
        //Nothing to do...
        return false;
    }

    /* (non-Javadoc)
     * @see com.calvodex.erp.server.providers.providercollection.IDataProvider#getInboxRuleData(java.util.Hashtable)
     */
    @Override
    public boolean getInboxRuleData(Hashtable inputParams)
    {
        return false;
    }

    @Override
	public boolean getUnreadMails(Hashtable inputParams)
	{
		return false;
	}

    @Override
    public boolean getMailboxAutoReply(Hashtable inputParams)
    {
    	return false;
    }

    /* (non-Javadoc)
     * @see com.calvodex.erp.server.providers.providercollection.IDataProvider#getMailboxContent(java.util.Hashtable)
     */
    @Override
    public boolean getMailboxContent(Hashtable inputParams)
    {
        return false;
    }

	/* (non-Javadoc)
	 * @see com.calvodex.erp.server.providers.providercollection.IDataProvider#getMailboxFolder(java.util.Hashtable)
	 */
	@Override
	public boolean getMailboxFolder(Hashtable inputParams)
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.calvodex.erp.server.providers.providercollection.IDataProvider#getPublicFolderContent(java.util.Hashtable)
	 */
	@Override
	public boolean getPublicFolderContent(Hashtable inputParams)
	{
		return false;
	}
	
	public boolean getPublicFolderReplicas(Hashtable inputParams){
		return false;
	}

    @Override
    public boolean getAgeOfMessage(Hashtable inputParams)
    {
    	return false;
    }
    
    @Override
    public boolean getVolume(Hashtable inputParams)
    {
    	return false;
    }
    
    @Override
    public boolean getMailRespTime(Hashtable inputParams)
    {
    	return false;
    }
    
    @Override
    public boolean getMailboxFolderPermission(Hashtable inputParams)
	{
		return false;
	}
    
    /**
     * Takes a PowerShellCommand instead of an input table, and still returns false.
     */
    @Override    
   	public boolean getCpuUsage(PowerShellCommand psCmd)
    {
    	return false;
    }
}
