/*
 * Gathers mailbox creation times through the organization's global catalog, using the
 * organization's stored domain credentials; every other gathering method returns false without
 * doing any work. getCreationTime reads ORG_ID, SERVER_ID and CALLBACK_OBJ from the input table
 * and passes the credentials to DefaultGatheringUtil, which hands the gathered rows to the
 * callback object rather than returning them. formatData then turns the raw
 * msExchWhenMailboxCreated number into a GMT date string when the table's formatData flag is true.
 * getProviderID finds this provider's row in the Providers table by the name ADSERVICE, the same
 * name getProviderName returns.
 */
package com.calvodex.erp.server.providers.providercollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCommand;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.SimpleTimeZone;

public class ADServiceProvider extends Provider implements IDataProvider
{

	/**
	 * Returns true unless an exception occurs or the gathering reports SEVERE for the
	 * MbxCreatTimeGathering module. In both failure cases the stack trace is printed and the
	 * result becomes false, so the caller sees only the boolean.
	 */
	@Override
	public boolean getCreationTime(Hashtable inputParams) 
	{
		boolean retVal = true;
		Long orgId = (Long) inputParams.get("ORG_ID");
		try
		{
			EmpUtil.log(2,"ADServiceDataProvider::getCreationTime starts for serverId:"+inputParams.get("SERVER_ID"));
	        // The gathering call below fills this NativeException instead of throwing it, so its
	        // severity has to be checked after the call returns.
	        NativeException ne = new NativeException();
	        NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
	        // The map's userName, password and domainName entries are copied into Properties keys.
	        // Properties is a Hashtable, so a missing entry (a null value) makes put throw
	        // NullPointerException, and the method returns false.
	        Hashtable<String, String> credentialMap = CredentialUtil.getOrgCredentialsMap(orgId);
	        Properties domainCredentials = new Properties();
	        domainCredentials.put("USER_NAME", credentialMap.get("userName"));
	        domainCredentials.put("PASSWORD", credentialMap.get("password"));
	        domainCredentials.put("DOMAIN_NAME", credentialMap.get("domainName"));
	        DefaultGatheringUtil.gatherMailboxCreationTime(OrgSettingsUtil.getGlobalCatalog(orgId), domainCredentials, callBackObject, ne);
	        String severity = ne.getSeverityLevel("MbxCreatTimeGathering");
			// Only SEVERE counts as failure; any other severity, or none recorded, leaves the
			// result true.
			if (severity != null && severity.equals("SEVERE")) 
			{
	            // The throw is caught by the catch below, so a severe gathering error ends the
	            // same way as any other exception: a printed trace and false.
	            throw ne;
	        }
			EmpUtil.log(2,"ADServiceDataProvider::getCreationTime ends for serverId:"+inputParams.get("SERVER_ID"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			retVal = false;
		}
		
		return retVal;
	}

	/**
	 * When msExchWhenMailboxCreated is present, the table must also hold a formatData entry,
	 * because its toString is called. The comparison ignores case, so "TRUE" also enables the
	 * conversion.
	 */
	@Override
	public void formatData(Hashtable data) 
	{
		
		if(data.containsKey("msExchWhenMailboxCreated") && data.get("formatData").toString().equalsIgnoreCase("true"))
		{
			// The stored value must be a decimal string that parseLong accepts.
			// TimeUtil.getSystemTimeFromLong converts it, and the result is used as epoch
			// milliseconds by Date.
			Long creationTime = Long.parseLong((String) data.get("msExchWhenMailboxCreated"));
		    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    // A zero-offset zone makes the output GMT whatever the server's default zone is; epoch
		    // millisecond 0, for example, formats as 1970-01-01 00:00:00.
		    simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		    Date crD = new Date(TimeUtil.getSystemTimeFromLong(creationTime));
		    // The number is replaced in place by the formatted string. Running formatData again on
		    // the same table with the flag still true would pass that string to parseLong, which
		    // throws NumberFormatException.
		    data.put("msExchWhenMailboxCreated", simpleDateFormat.format(crD) );	
		}	
	} 

	/**
	 * Returns 0 both when no Providers row is named ADSERVICE and when the lookup throws, so
	 * callers cannot tell those two cases apart.
	 */
	@Override
	public Long getProviderID() 
	{
		Long retVal = 0L;
		try
		{
			Criteria c1 = new Criteria(Column.getColumn("Providers", "PROVIDER_NAME"), "ADSERVICE", QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("Providers", c1);
			Row row = dao.getRow("Providers");
			if(row != null)
			{
				retVal	= (Long)row.get("PROVIDER_ID");
			}		
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	@Override
	public String getDependencyType() 
	{
		// A null dependency type, unlike the PowerShell-based providers, which return POWERSHELL.
		return null;
	}

	@Override
	public String getProviderName() 
	{
		// Must stay equal to the PROVIDER_NAME value queried in getProviderID.
		return "ADSERVICE";
	}

    /* (non-Javadoc)
     * @see com.calvodex.erp.server.providers.providercollection.IDataProvider#getMailboxSize(java.util.Hashtable)
     */
    @Override
    public boolean getMailboxSize(Hashtable inputParams)
    {
        // False means this provider does not gather the data; each remaining gathering method
        // follows the same pattern.
        return false;
    }

    /* (non-Javadoc)
     * @see com.calvodex.erp.server.providers.providercollection.IDataProvider#getArchiveMailboxSize(java.util.Hashtable)
     */
    @Override
    public boolean getArchiveMailboxSize(Hashtable data)
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.calvodex.erp.server.providers.providercollection.IDataProvider#getPublicFolderSize(java.util.Hashtable)
     */
    @Override
    public boolean getPublicFolderSize(Hashtable inputParams)
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.calvodex.erp.server.providers.providercollection.IDataProvider#getOrphanMailboxesData(java.util.Hashtable)
     */
    @Override
    public boolean getOrphanMailboxesData(Hashtable inputParams)
    {
        return false;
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
    
    @Override
    public boolean getMailboxPermission(Hashtable inputParams) 
    {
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
     * The only contract method that takes a PowerShellCommand instead of an input table; this
     * provider still reports false.
     */
    @Override    
   	public boolean getCpuUsage(PowerShellCommand psCmd)
    {
    	return false;
    }
}
