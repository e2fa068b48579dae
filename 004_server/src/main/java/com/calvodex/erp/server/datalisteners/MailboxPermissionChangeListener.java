/*
 * Runs as a thread, started by its own constructor, that gathers mailbox permission changes for
 * one organisation across every configured domain. For each domain, run picks full or incremental
 * sync from the stored sync result. It registers itself with ADSyncImple and calls
 * ADSyncHandler.synchronizeData. addRow receives each changed object's attributes and builds a
 * batch of send-as DNs, public delegate DNs and per-DN change maps. Once the batch grows past 1000
 * rows, addRow hands it to a MailboxPermissionListener and waits for that thread to finish.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncInterface;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.MailboxPermUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailboxPermissionChangeListener extends Thread implements NativeListener{
	private Long orgID = 0L;
	private boolean isCompleted = false;
	private static Logger logger = Logger.getLogger("GatheringLogger");
	public boolean isFullSync = false;
	public NativeException ne = new NativeException();
	public HashMap<String, String> nativeExceptionList = new HashMap<>();
	public Long domainCount;
	/**
	 * Rows received since the last batch was handed off; reset to 0 once the batch is passed on.
	 */
	private int modifiedPermissionsCount = 0;
	Properties error = new Properties();
	private ArrayList<String> sendAsDnList = new ArrayList<>();
	private HashSet<String> pdList = new HashSet<>();
	private HashMap<String,HashMap<String, Object>> permissionChanges = new HashMap<>();
	
	/**
	 * The thread starts before the constructor returns, so orgID is assigned first for run to
	 * read.
	 */
	public MailboxPermissionChangeListener(Long orgID){
		this.orgID = orgID;
		this.start();
	}

	/**
	 * Attribute values arrive as lists. distinguishedName is replaced by its first value trimmed,
	 * or by "" when it is missing or an empty list.
	 */
	public void addRow(Properties properties) {
		try{
			modifiedPermissionsCount++;
			ArrayList rights = new ArrayList();
			String dn = isValuePresent(properties,"distinguishedName") ? (String) ((ArrayList) properties.get("distinguishedName")).get(0) : "";
    		properties.remove("distinguishedName");
    		properties.setProperty("distinguishedName", dn.trim());
			HashMap<String,Object> tempPermissionChanges = new HashMap<>();
			// The full-access value is stored as its toString form; MailboxPermissionListener
			// later strips that text's first and last characters and reads the rest as hex pairs.
			if(properties.containsKey("msExchMailboxSecurityDescriptor")){
				tempPermissionChanges.put("fullAccessChange", properties.get("msExchMailboxSecurityDescriptor").toString());
				rights.add("1");
			}
			if(properties.containsKey("nTSecurityDescriptor")){
				// Only the DN is kept for send-as; its permissions are fetched later by the
				// listener's native call.
				sendAsDnList.add(dn.trim());
				rights.add("6");
			}
			if(properties.containsKey("publicDelegates")){
				ArrayList<String> pDList1 = (ArrayList<String>) properties.get("publicDelegates");
				pdList.addAll(pDList1);
				tempPermissionChanges.put("publicDelChange", pDList1);
				rights.add("8");
			}
			// In incremental mode the stored permissions of this DN are deleted for just the
			// rights codes collected above. In full mode run has already cleared the whole domain.
			if(!isFullSync){
				MailboxPermUtil.deleteMailboxPermissionUsingRights(orgID, dn, rights);
			}
			// A row carrying only nTSecurityDescriptor adds nothing here and appears only in
			// sendAsDnList.
			if(!tempPermissionChanges.isEmpty()){
				permissionChanges.put(dn, tempPermissionChanges);
			}

			// The 1001st row triggers the hand-off. New collections are assigned before join, so
			// the listener keeps the old ones, and addRow blocks until the listener's run ends.
			if(modifiedPermissionsCount > 1000){
				try {
					MailboxPermissionListener permListener = new MailboxPermissionListener(sendAsDnList.toArray(new String[sendAsDnList.size()]), pdList.toArray(new String[pdList.size()]),orgID,isFullSync,permissionChanges);
					sendAsDnList = new ArrayList<>();
					pdList = new HashSet<>();
					permissionChanges = new HashMap<>();
					modifiedPermissionsCount = 0;
					permListener.join();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Keeps the last error properties; an error is recorded only when both its key and message are
	 * present.
	 */
	public void handleError(Properties prop){	
		
		error = prop;
		if (prop.get("ERROR_KEY") != null && prop.get("ERROR_MESSAGE") != null) {
			nativeExceptionList.put((String)prop.get("ERROR_KEY"), (String)prop.get("ERROR_MESSAGE"));
			ne.setErrorList("MailboxPermissionGathering", "SEVERE", prop.get("ERROR_CODE"), "GetMailPermission", "MailboxPermissionChange", prop.get("ERROR_MESSAGE"));
			logger.log(Level.WARNING, " MailboxPermissionChangeListener Exception "+ne.getMessage());
		}
	}
	public void run(){	
		try{
			isCompleted = false;
			EmpUtil.log(2,"MailboxPermissionChangeListener starts...");
			
			// The same ADSyncImple instance serves as the listener holder for updateListener and
			// as the interface for synchronizeData.
			String className="com.calvodex.erp.server.datalisteners.ADSyncImple";
			Class classToInvoke = Class.forName(className.trim());
			ADSyncImple adsyncErp = (ADSyncImple) classToInvoke.newInstance();
			ADSyncInterface imple = adsyncErp;

			DataObject domainList = DomainUtil.getConfiguredDomain(orgID);
			this.domainCount=(long)domainList.size("Domains");
			Iterator iterator = domainList.getRows("Domains");
			while(iterator.hasNext())
			{
				Row r = (Row)iterator.next();
				Properties domainDetails = new Properties();		
				DomainUtil.getDomainDetails((Long)r.get("DOMAIN_ID"), true, domainDetails);
				DataObject SyncDAO = null;
				// Finds the stored sync result for this domain's naming context and this object
				// type.
				Criteria criteria = new Criteria(Column.getColumn("ADSAdSyncResults", "BASE_DN"), domainDetails.get("DEFAULT_NAMING_CONTEXT"), QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSAdSyncResults","OBJECT_TYPE"), "mailboxpermissionchangelistener", QueryConstants.EQUAL));
				SyncDAO = CommonUtil.getPersistence().get("ADSAdSyncResults", criteria);
				Row row = SyncDAO.getRow("ADSAdSyncResults");
				if(row != null)
				{
					// With no stored row the domain has no recorded full refresh, so a full sync
					// is forced.
					long lastTime = (long)row.get("FULL_REFRESHED_TIME");
					isFullSync = CommonUtil.isFullSync(lastTime);
				}
				else
				{
					isFullSync = true;
				}

				// isFullSync is a field shared with addRow, so it is set per domain before that
				// domain's sync starts.
				adsyncErp.updateListener(this, isFullSync);
				if(isFullSync){
					MailboxPermUtil.deleteMailboxPermissionUsingDomain((Long)r.get("DOMAIN_ID"));
				}
				ADSyncHandler.synchronizeData(domainDetails,new String[]{"mailboxpermissionchangelistener"},false, isFullSync, false, imple, 0, null);
			}
			isCompleted = true;
			EmpUtil.log(2,"MailboxPermissionChangeListener ends...");
		}catch(Exception ex){
			// Marked complete on failure too, so callers polling isCompleted stop waiting.
			isCompleted = true;
			ex.printStackTrace();
		}
	}

	/**
	 * The value must be an ArrayList, or the cast throws; null or an empty list counts as absent.
	 */
	private boolean isValuePresent(Properties value,String columnName) {
		if (value.get(columnName) == null) {
			return false;
		} else if (((ArrayList) value.get(columnName)).size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the live collection, which addRow replaces after each hand-off.
	 */
	public ArrayList<String> getSendAsDnList() {
		return this.sendAsDnList;
	}
	public HashSet<String> getChangesPDList() {
		return this.pdList;
	}

	/**
	 * Does nothing; rows arrive through addRow.
	 */
	@Override
	public void updateData(Object data){ }

	@Override
	public boolean isCompleted() {
		return isCompleted;
	}

	@Override
	public String getDependencyType() {
		return null;
	}

	public HashMap<String, HashMap<String, Object>> getPermissionChanges() {
		return permissionChanges;
	}

	public int getModifiedPermissionsCount() {
		return modifiedPermissionsCount;
	}
}
