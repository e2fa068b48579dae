/*
 * Gathers mailbox permissions from a global catalog by mailbox distinguished names instead of
 * through PowerShell. It first asks the EMC handler for checkSystemBitVersion; a true answer
 * records a BIT_VERSION failure through the POWERSHELL handler and stops. Otherwise it runs the
 * CheckESM dependency check and loads the MAILBOX_DN column for the server's mailboxes. It escapes
 * each DN and passes them, with the mailbox id array and domain credentials, to
 * DefaultGatheringUtil.getMailBoxRights, which reports to the callback. Every other gathering
 * method returns false, and the provider ID comes from the Providers row named ESM.
 */
package com.calvodex.erp.server.providers.providercollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCommand;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.MailboxPermUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class EsmDataProvider extends Provider implements IDataProvider {
	
	/**
	 * Returns false on the bit-version stop, on a null mailbox DataObject, or on any exception.
	 * Otherwise it returns true, even when the gathering records errors, because the
	 * NativeException is never read here.
	 */
	@Override
	public boolean getMailboxPermission(Hashtable inputParams) {
		boolean retVal = true;
		try {
			EmpUtil.log(Level.INFO ,"EsmDataProvider::getMailboxPermission Method Starts..");
			// A true answer here is what rules this provider out. The update below records status
			// 1 with error code -1 and returns before any dependency check or gathering.
			boolean systemversion = DependencyChecker.getInstance().getHandler("EMC").checkActions("checkSystemBitVersion",null);
			Long orgID = (Long) inputParams.get("ORG_ID");
			Long serverID = (Long) inputParams.get("SERVER_ID");
			String domainName = (String) inputParams.get("DOMAIN_NAME");
			String userName = (String) inputParams.get("USER_NAME");
			if(systemversion){
				HashMap<String,String> dbInputs = new HashMap<String, String>();
				dbInputs.put("orgId", orgID.toString());
				dbInputs.put("moduleName", "BIT_VERSION");
				dbInputs.put("apiName", "BIT_VERISION_API");
				dbInputs.put("errorCode", "-1");
				dbInputs.put("status", "1");
				dbInputs.put("userName", userName);
				dbInputs.put("domainName", domainName);
				dbInputs.put("serverId",serverID.toString());
				DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(dbInputs);
				// This return happens inside the try, so neither catch runs, and no trace is
				// printed for this case.
				return false;
			}
			HashMap<String,Object> dependencyInput = new HashMap<String, Object>();
			dependencyInput.put("orgId", orgID);
			dependencyInput.put("serverID", serverID);
			// A DependencyException from CheckESM is caught below, and the method returns false
			// before any credentials or mailbox rows are loaded.
			DependencyChecker.getInstance().getHandler("EMC").checkActions("CheckESM",dependencyInput);
			String password = (String) inputParams.get("PASSWORD");
			String globalCatalogServer = MailboxPermUtil.getGlobalCatalogServer(orgID);
			Properties domainCredentials = new Properties();
			// User name and password are added only as a pair. DOMAIN_NAME is always added, so a
			// null domain makes Properties.put throw NullPointerException and the method returns
			// false.
			if(userName!=null && password!=null){
			domainCredentials.put("USER_NAME", userName);
			domainCredentials.put("PASSWORD", password);
			}
			domainCredentials.put("DOMAIN_NAME", domainName);
			ArrayList columnList = new ArrayList();
			columnList .add("MAILBOX_DN");
			DataObject dnDataObject = MailboxPermUtil.getMailboxProperties(columnList, serverID);
			String mbx_dn = null;
			if (dnDataObject != null && dnDataObject.size("Mailbox") > 0) 
			{
	         Row dnRow = dnDataObject.getFirstRow("Mailbox");
			 if (dnRow != null) 
			  {
			    mbx_dn = (String) dnRow.get("MAILBOX_DN");
			  }
			}
			// The size check above is itself guarded against null, so a null DataObject reaches
			// this point and returns false.
			if (dnDataObject == null) {
				return false;
			}
			Iterator<Row> dnitr = dnDataObject.getRows("Mailbox");
			int doSize = dnDataObject.size("Mailbox");
			// The array is sized from the Mailbox row count. Three rows, for example, fill indices
			// 0 to 2 in iteration order; an empty result gives a zero-length array, and the
			// gathering still runs.
			String[] mailboxDNArray = new String[doSize];
			int i = 0;
			while (dnitr.hasNext()) 
			{
			Row row = dnitr.next();
			// Each DN is passed through MailboxPermUtil.escapeDN before being handed to the
			// gathering call.
			mailboxDNArray[i] = MailboxPermUtil.escapeDN((String)row.get("MAILBOX_DN"));
			i++;
			}

			String[] mailboxIdArray=(String[])(String[])inputParams.get("mailboxIdArray");
			PowerShellNativeListener callBackObject = (PowerShellNativeListener)inputParams.get("CALLBACK_OBJ");
			NativeException ne = new NativeException();
			// Results go to callBackObject, and errors go to ne. Since ne is not checked
			// afterwards, the result stays true whatever it records.
			DefaultGatheringUtil.getMailBoxRights(mailboxDNArray, mailboxIdArray, globalCatalogServer, domainCredentials, callBackObject, ne);
			EmpUtil.log(Level.INFO ,"EsmDataProvider::getMailboxPermission Method Ends..");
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
	 * Returns 0 when no Providers row is named ESM or when the query throws.
	 */
	@Override
	public Long getProviderID() {
		Long retVal = 0L;
		try {
			Criteria c1 = new Criteria(Column.getColumn("Providers", "PROVIDER_NAME"), "ESM", QueryConstants.EQUAL);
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
	public boolean getPublicFolderReplicas(Hashtable inputParams){
		return false;
	}
    
    @Override    
   	public boolean getCpuUsage(PowerShellCommand psCmd)
    {
    	return false;
    }}
