package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.providers.providercollection.MAPICDODataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Thread that collects the unread mail counts of the folders of the selected mailboxes for one
 * report configuration into the table "UnreadMails"+catId+reportConfigId, server by server, like
 * MailboxFolderListener does for folders. Rows go through the MailboxFolder queue, whose
 * "UnreadMails" listener writes them (mailbox id, folder name, total and unread count). The
 * constructor starts it, and isCompleted turns true when run() ends, even after a failure.
 */
public class UnreadMailsListener extends Thread implements NativeListener
{
	private QueueFactory qf = null;
	private Long mailboxRegID;
	private String userName, password, domainName;
	private boolean isCompleted;
	private Long serverID;
	private String serverVersion;
	private String serverDN;
	private Long orgId;
	private Long reportConfigId;
	private Long catId;
	private Long inputID;
	private IDataProvider iDataProvider;
	private ProviderInfo providerInfo;
	private Map<String, Long> emailIdMap;
	private boolean isGatheringStarted;

	public UnreadMailsListener(Properties props)
	{
		qf = QueueFactory.getInstance();
		userName = (String) props.get("USERNAME");
		password = (String) props.get("PASSWORD");
		domainName = (String) props.get("DOMAINNAME");
		isCompleted = false;
		reportConfigId = (Long) props.get("REPORTCONFIGID");
		catId = (Long) props.get("CATID");
		inputID = (Long) props.get("INPUTID");
		orgId = OrgSettingsUtil.getOrgId(domainName);
		emailIdMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxEmailMailboxIdMap();
		isGatheringStarted = false;
		start();
	}

	public String getDependencyType()
	{
		return DataProviderManager.getInstance().getUsedDependencyType(providerInfo, ProviderType.SERVER);
	}

	public void run()
	{
		try
		{
			mailboxRegID = qf.registerForUpdation("MailboxFolder");
			setName(this.getClass().getSimpleName() + "_" + this.orgId);
			qf.queuePreInvoke(getUnreadMailsPreInvokeDetails(), mailboxRegID);

			Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
			inputParams.put("DOMAIN_NAME", domainName);
			if (userName != null)
			{
				inputParams.put("USER_NAME", userName);
				inputParams.put("PASSWORD", password);
			}
			inputParams.put("ORG_ID", orgId);
			inputParams.put("CALLBACK_OBJ", this);
			inputParams.put("CATEGORY_ID", catId);
			inputParams.put("REPORT_CONFIG_ID", reportConfigId);

			Long inputDataId = AuditCategoryHandler.getinputdataid(inputID, 9L);
			ArrayList<String> mailboxIDs = CustomReport.getmailboxids(inputDataId);
			String dataSources = StringUtil.getString(mailboxIDs);
			String folderString = CustomReport.getTextInputs(inputDataId);
			if ((folderString != null) && (!folderString.equals("")) && (!folderString.equalsIgnoreCase("All Folders Selected")))
			{
				if (folderString.startsWith(",")) {
					folderString = folderString.substring(1);
				}
				inputParams.put("FOLDER_ARRAY", folderString.split(","));
			}

			HashMap<Long, ArrayList<Long>> serverSourcesMap = ContentUtil.getContentUtilInstance().getServerSourceMap(mailboxIDs, dataSources, orgId);
			Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator();
			while (serverIDsIterator.hasNext())
			{
				serverID = serverIDsIterator.next();
				serverVersion = ExchangeServerUtil.getServerVersion(serverID);
				serverDN = ExchangeServerUtil.getServerDN(serverID);
				inputParams.put("SERVER_ID", serverID);
				inputParams.put("SERVER_VERSION", serverVersion);
				inputParams.put("SERVER_DN", serverDN);
				inputParams.put("dataSources", StringUtil.getString(serverSourcesMap.get(serverID)));
				providerInfo = new ProviderInfo("Mailbox_Mapi_Ews", serverVersion, serverID, ProviderType.SERVER);
				List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo);
				if (providerList.isEmpty())
				{
					EmpUtil.log(2, "UnreadMailsListener - providerList is null");
					MAPICDODataProvider mapiDataProvider = new MAPICDODataProvider();
					DependencyDBHandler.updateStatus("MailboxMAPI", orgId, 1, "MAPI", "2003_64_BIT", "-1", userName, domainName);
					DataProviderManager.getInstance().updateProvider(providerInfo, mapiDataProvider.getProviderID(), true);
					DependencyDBHandler.updateDataCollectedOnce("MailboxMAPI", orgId, true);
					continue;
				}
				for (IDataProvider provider : providerList)
				{
					iDataProvider = provider;
					boolean dataCollected = iDataProvider.getUnreadMails(inputParams);
					DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected);
					if (dataCollected) {
						break;
					}
				}
			}
			if (providerInfo == null) {
				providerInfo = new ProviderInfo("Mailbox_Mapi_Ews", ProviderType.SERVER);
			}
			while (!qf.isCompleted(mailboxRegID))
			{
				Thread.sleep(100);
			}
			qf.queuePostInvoke(mailboxRegID);
			qf.deRegister(mailboxRegID);
			EmpUtil.log(2, "UnreadMailsListener::run() ends");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			isCompleted = true;
		}
	}

	/**
	 * One folder of one mailbox: mailboxname, folderdisplayname, TotalItemCount, UnreadItemCount.
	 * The rows of the previous run are deleted when the first row of this run arrives.
	 */
	public void updateData(Object data)
	{
		try
		{
			if (!isGatheringStarted)
			{
				isGatheringStarted = true;
				DBUtil.executeQuery("delete from UnreadMails" + catId + reportConfigId, true);
			}
			Hashtable prop = (Hashtable) data;
			String mbxAddress = (String) prop.get("mailboxname");
			Long mId = mbxAddress != null ? emailIdMap.get(mbxAddress.toUpperCase()) : null;
			prop.put("mailboxID", mId != null ? mId.toString() : "");
			prop.put("REGISTRATION_ID", mailboxRegID);
			prop.put("ORG_ID", orgId);
			qf.updateData(mailboxRegID, prop);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Rows are written straight into the report table (a "FileDump" entry has no temp table).
	 */
	private Hashtable getUnreadMailsPreInvokeDetails()
	{
		Hashtable retVal = new Hashtable();
		Hashtable unreadMailsProp = new Hashtable();
		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "UnreadMails" + catId + reportConfigId);
		unreadMailsProp.put("TargetTableDetails", targetTableDetails);
		unreadMailsProp.put("Listener", "UnreadMails");
		retVal.put("FileDump", unreadMailsProp);
		return retVal;
	}

	public boolean isCompleted()
	{
		return this.isCompleted;
	}
}
