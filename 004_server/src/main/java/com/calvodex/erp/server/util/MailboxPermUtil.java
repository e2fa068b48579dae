package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MailboxPermUtil{
	
        public static HashMap<String, Long> mailboxRightsMap = null;
	
	/**
	 * Calls to these native methods resolve only after loadManagedDLL has loaded one of the
	 * libraries.
	 */
	public static native String executeShellCommand(String scriptText, String command, String separator, String domain,
			String userName, String password, boolean useWin8Dll,
			String gatheringType);

	public static native String executeShellCommands(String[] commands, String[] scriptTexts, PowerShellNativeListener nativeListener, String domain, String username, String password, String separator, String gatherType, boolean useWin8Dll);
	
	public static native String[] convertSidToName(String sid, String gcServer, String userName, String password, String gatheringType);
	
        public static void loadManagedDLL(String gatheringType){
            try {
                    // The os.version string is read as a float, so "6.2" or "10.0" loads the Win8
                    // library. A value that does not parse throws and is caught below, and then no
                    // library is loaded. A missing library throws UnsatisfiedLinkError, which is
                    // an Error and is not caught here.
                    Float isWin8orLater = new Float ((String)System.getProperties().get("os.version"));
                    EmpUtil.logging(2, "MailboxPermUtil System Version: " + isWin8orLater, gatheringType);
                    if (isWin8orLater >= 6.2f) {
                            EmpUtil.logging(2,"Loading ManagedWin8 dll",gatheringType);
                            System.loadLibrary("MailboxPermWin8");
                            
                    } else {
                            EmpUtil.logging(2,"Loading Managed dll",gatheringType);
                            System.loadLibrary("MailboxPermUtil");
                    }
                    EmpUtil.logging(2,"Managed dll loaded",gatheringType);
            } catch (Exception e) {
                    e.printStackTrace();
            }
                
        }

/**
 * method for getting mailbox properties
 * @param columnList - holds column details
 * @param gatheringServerID - Long value of server ID
 * @return - DataObject having  mailbox details
 */
	public static DataObject getMailboxProperties(ArrayList columnList, Long gatheringServerID) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
		// Only managed, non-deleted mailboxes of this server are read. MAILBOX_ID is always
		// selected, and columnList holds further column names as strings.
		Criteria crit=new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), gatheringServerID, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), 0, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));
		sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
		for (int i = 0; i < columnList.size(); i++) {
			sq.addSelectColumn(Column.getColumn("Mailbox", (String) columnList.get(i)));
		}
		sq.setCriteria(crit);
		DataObject mailboxObj = CommonUtil.getPersistence().get(sq);
		return mailboxObj;
	}
/**
 * getDistributionGroupProperties() method is used for get Distribution Group Properties and return DataObject
 * @param orgId
 * @return
 * @throws Exception
 */
	public static DataObject getDistributionGroupProperties(Long orgId) throws Exception 
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("DistributionGroups"));
		Criteria crit=new Criteria(Column.getColumn("DistributionGroups", "ORG_ID"), orgId, QueryConstants.EQUAL);
		// GROUP_TYPE holds a message key, and comparator 1 excludes the groups whose type is that
		// key. Groups whose MAIL_NICK_NAME is "-1" are also excluded.
		crit=crit.and(Column.getColumn("DistributionGroups", "GROUP_TYPE"),"erp.report.distributionLists.distList.type_dynamicdistribution", QueryConstants.NOT_EQUAL);
		crit=crit.and(Column.getColumn("DistributionGroups", "DELETED"), false, QueryConstants.EQUAL);
		crit = crit.and(Column.getColumn("DistributionGroups", "MAIL_NICK_NAME"), "-1", QueryConstants.NOT_EQUAL);
		sq.addSelectColumn(Column.getColumn("DistributionGroups", "DIST_GUID"));
		sq.addSelectColumn(Column.getColumn("DistributionGroups", "DISTINGUISHED_NAME"));
		sq.setCriteria(crit);
		DataObject distributionObj = DataAccess.get(sq);
		return distributionObj;
	}
	
	/**
	 * getGlobalCatalogServer() method is used for get Global Catalog Server from Organizations
	 * @param orgID
	 * @return
	 */
	public static String getGlobalCatalogServer(Long orgID) throws Exception 
	{
		// The result is an empty string when the organization row is missing, and null when its
		// GLOBAL_CATALOG is null.
		String globalCatalogServer = "";
		DataObject orgDataObject = CommonUtil.getPersistence().get("Organizations",  new Criteria(Column.getColumn("Organizations", "ORG_ID"),orgID, QueryConstants.EQUAL));
		if(orgDataObject!= null && orgDataObject.size("Organizations") > 0)
		{
			Row orgRow = orgDataObject.getFirstRow("Organizations");
			if(orgRow != null)
			{
				globalCatalogServer= (String) orgRow.get("GLOBAL_CATALOG");
			}
		}
		return globalCatalogServer;
	}

/**
 * This method check for existence of given key and returns primary id
 * @param tableName
 * @param primaryColumnName
 * @param keyColumnName
 * @param key
 * @return Long value of primary ID
 * @throws Exception
 */
	public static Long getPrimaryID(String tableName, String primaryColumnName, String keyColumnName, String key) throws Exception {
		// The result is 0 when the key is absent. If several rows match, the last one iterated
		// wins.
		Long primaryID = 0L;
		DataObject dataObject = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, keyColumnName), key, QueryConstants.EQUAL));
		Iterator it1 = dataObject.getRows(tableName);
		while(it1.hasNext())
		{
			Row r = (Row)it1.next();
			primaryID = (Long)r.get(primaryColumnName);
		}
		return primaryID;
	}
	
/**
 * for getting Boolean value
 * if input is True or Deny the output will be 1 else 0
 * @param bool
 * @return - value either 1 or 0
 */
	public static Long getBooleanID(String bool) {
		Long booleanID = 0L;
		// The comparison ignores case, so "true" or "DENY" gives 1 and any other text gives 0.
		// Null input throws.
		if (bool.equalsIgnoreCase("True") || bool.equalsIgnoreCase("Deny")) {
			booleanID = 1L;
		} else {
			booleanID = 0L;
		}
		return booleanID;
	}
	
	/**
	 * escapeDN() method is used for escape the Special characters
	 * @param string
	 * @return string
	 */
	public static String escapeDN(String string)
	{
		// Only "/" is escaped.
		final String[] ESCAPE_CHARACTERS = {"/"};
		return CommonUtil.escapeString( string, ESCAPE_CHARACTERS );
	}

	 /**
	 * getRightsId() method is used for get the RIGHTS_ID from the MailboxRights table
	 * @param rights
	 * @return RIGHTS_ID, or 0 if the rights are unknown
	 */
	public static long getRightsId(String rights){
		try{
			
			// The map is filled once, on the first successful call, and keyed by lower-cased
			// RIGHTS. If loading fails, the map stays null, lookups return 0, and the next call
			// tries to load it again.
			if( mailboxRightsMap  == null ){
				HashMap<String,Long> rightsMap = new HashMap<String,Long>();
			
				DataObject Rightsdo = DataAccess.get("MailboxRights", (Criteria)null);
				Iterator itr = Rightsdo.getRows("MailboxRights");
				Row row = null;
				while(itr.hasNext())
				{
		  
					row = (Row)itr.next();
					rightsMap.put(((String)row.get("RIGHTS")).toLowerCase(), ((Long)row.get("RIGHTS_ID")).longValue());
		
				}
				mailboxRightsMap = rightsMap;
				EmpUtil.log(1, "MailboxRights = "+mailboxRightsMap.size());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
			
		// Keys are lower case, so callers must lower-case the rights first. A null or unknown name
		// gives 0, which callers treat as "skip".
		Long rightsId = mailboxRightsMap != null ? mailboxRightsMap.get(rights) : null;
		return rightsId != null ? rightsId : 0L;
	}
	
	/**
	 * Builds one MailboxPermission row per access right and returns its values as comma separated strings.
	 * @param accessRights
	 * @param mailboxId
	 * @param domain
	 * @param user
	 * @param isInheritId - isInherit will be converted in Ids(like for 1 for Yes, 0 for No)
	 * @param denyId - deny will be converted in Ids(like for 1 for Yes, 0 for No)
	 * @return
	 */
	public static ArrayList getPermissionStringList(String[] accessRights, Long mailboxId, String domain, String user, Long isInheritId, Long denyId,Long serverId,Long orgId) throws Exception{
		ArrayList dbStringList=new ArrayList();
		for(int k=0;k<accessRights.length;k++){
			// Each right gets its own DataObject, so each row gets its own generated PERM_ID.
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			// The right is trimmed and lower-cased to match the map keys. Unknown rights are
			// skipped, so the list can be shorter than accessRights.
			Long rightsId = getRightsId(accessRights[k].trim().toLowerCase());
			if(rightsId != 0L){ //Create Row if rightsId is not 0
				Row r = new Row("MailboxPermission");
				r.set("MAILBOX_ID", mailboxId);
				r.set("DOMAIN_NAME", domain);
				r.set("USER_MAILBOXPERMISSION", user);
				r.set("RIGHTS_ID", rightsId);
				r.set("IS_INHERITED", isInheritId);
				r.set("DENY", denyId);
				r.set("SERVER_ID", serverId);
                                r.set("ORG_ID", orgId);
				obj.addRow(r);
				// This fills the generated PERM_ID into the row so that it can lead the string
				// below.
				DataAccess.fillGeneratedValues(obj);				
				// Field order is PERM_ID, mailbox, domain, user, rights, inherit, deny, org,
				// server, so org comes before server here although the row sets them the other way
				// round. For example, PERM_ID 1001, mailbox 5, rights 3, inherit 0, deny 1, org 7
				// and server 2 give "1001,5,dom,usr,3,0,1,7,2". A comma inside the domain or user
				// shifts every later field.
				String dbString = r.get("PERM_ID")+","+mailboxId+","+domain+","+user+","+rightsId+","+isInheritId+","+denyId+","+orgId+","+serverId;
				dbStringList.add(dbString);
			}
		}
		return dbStringList;
	}
/**
 * This works the same way as getPermissionStringList but builds MailboxAdPermission rows, with the
 * same string layout.
 */
public static ArrayList getAdPermissionStringList(String[] accessRights, Long mailboxId, String domain, String user, Long isInheritId, Long denyId,Long serverId,Long orgId) throws Exception{
		ArrayList dbStringList=new ArrayList();
		for(int k=0;k<accessRights.length;k++){
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			Long rightsId = getRightsId(accessRights[k].trim().toLowerCase());
			if(rightsId != 0L){ //Create Row if rightsId is not 0
				Row r = new Row("MailboxAdPermission");
				r.set("MAILBOX_ID", mailboxId);
				r.set("DOMAIN_NAME", domain);
				r.set("USER_MAILBOXPERMISSION", user);
				r.set("RIGHTS_ID", rightsId);
				r.set("IS_INHERITED", isInheritId);
				r.set("DENY", denyId);
				r.set("SERVER_ID", serverId);
                                r.set("ORG_ID", orgId);
				obj.addRow(r);
				DataAccess.fillGeneratedValues(obj);				
				String dbString = r.get("PERM_ID")+","+mailboxId+","+domain+","+user+","+rightsId+","+isInheritId+","+denyId+","+orgId+","+serverId;
				dbStringList.add(dbString);
			}
		}
		return dbStringList;
	}
/**
 * method for update SendAs Property with given value
 * @param mailboxprop = DataObject
 * @param value - value to be updated
 * @param mailboxId - Mailbox Id
 * @param columnName - column name
 * @throws Exception
 */
	public static void updateSendAsProperties(DataObject mailboxprop,String value, String mailboxId,String columnName) throws Exception {
		// Empty text is stored as null. Only the given DataObject changes, so the caller must
		// persist it. If no row matches mailboxId, row is null and set throws.
		Row row = mailboxprop.getRow("MailboxProperties", new Criteria(Column.getColumn("MailboxProperties", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL) );
		if(value==null || value.equalsIgnoreCase("")){
			value=null;
		}
		row.set(columnName, value);
		mailboxprop.updateRow(row);
	}
	/**
	 * method for updating the SEND_AS column of the given table for a mailbox
	 * @param tableName 
	 * @param columnName 
	 * @param sendAs - SendAs property
	 * @param mailboxId - Mailbox ID
	 * @return list holding the mailbox ID
	 * @throws Exception
	 */
	public static ArrayList updateSendAsProperty(String tableName, String columnName,String sendAs,String mailboxId) throws Exception {
		ArrayList dbStringList=new ArrayList();
		// columnName is the key column compared with mailboxId. Only the first matching row is
		// updated.
		DataObject dataObject = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, columnName), mailboxId, QueryConstants.EQUAL));
		Row row = dataObject.getFirstRow(tableName);
		if(sendAs==null || sendAs.equalsIgnoreCase("")){
			sendAs=null;
		}
		row.set("SEND_AS", sendAs);
		dataObject.updateRow(row);
		DataAccess.update(dataObject);
		String dbString = mailboxId;
		dbStringList.add(dbString);
		return dbStringList;
	}
	
	/**
	 * specialCharactersHandler() method is used to replace the special characters in the given string with "_"
	 * @param string
	 * @return string
	 */
	public static String specialCharactersHandler(String string){
		// For example, "a/b*c" becomes "a_b_c".
		String[] specialChars={"/", "?", "*", "|"};
		String escapedString=string;
		for (String s: specialChars) {
			if(escapedString.contains(s)){
				escapedString=escapedString.replace(s, "_");
			}
		}
		return escapedString;
	}
	
	/**
	 * deleteMailboxPermissionUsingRights() method is used to delete the MailboxAdPermission rows of the given mailbox in the organization that have one of the given rights
	 * @param orgId
	 * @param mailboxDn
	 * @param rights
	 * @throws Exception
	 */
	 public synchronized static void deleteMailboxPermissionUsingRights(Long orgId,String mailboxDn,ArrayList rights) throws Exception{
	        try {
			DeleteQuery deleteQuery = new DeleteQueryImpl("MailboxAdPermission");	        
			Criteria criteria=new Criteria(Column.getColumn("MailboxAdPermission", "ORG_ID"),orgId,QueryConstants.EQUAL);
	        	Criteria c1 = new Criteria(Column.getColumn("MailboxAdPermission", "MAILBOX_ID"), Column.getColumn("Mailbox", "MAILBOX_ID"), QueryConstants.EQUAL);
	        	Join join1 = new Join("MailboxAdPermission", "Mailbox", c1,Join.INNER_JOIN);    
	        	
	        	deleteQuery.addJoin(join1);
	        	criteria=criteria.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"),mailboxDn,QueryConstants.EQUAL));
	        	// Comparator 8 matches RIGHTS_ID against any entry of the list. Every element of
	        	// rights must be a String, or toArray throws.
	        	criteria=criteria.and(new Criteria(Column.getColumn("MailboxAdPermission", "RIGHTS_ID"),rights.toArray(new String[rights.size()]), QueryConstants.IN));
	            deleteQuery.setCriteria(criteria);
	            DataAccess.delete(deleteQuery);
	           
		} catch (Exception e) {
				throw e;
		}
	    }
	 public synchronized static void deleteMailboxPermissionUsingDomain(Long domainId) throws Exception{
         try {
			
				DeleteQuery deleteQuery = new DeleteQueryImpl("MailboxAdPermission");	        
			
	        	Criteria c1 = new Criteria(Column.getColumn("MailboxAdPermission", "MAILBOX_ID"), Column.getColumn("Mailbox", "MAILBOX_ID"), QueryConstants.EQUAL);
	        	Join join = new Join("MailboxAdPermission", "Mailbox", c1,Join.INNER_JOIN);    
	        	// Permission rows are selected by the domain of their joined mailbox, not by a
	        	// column of their own.
	        	Criteria criteria=new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"),domainId,QueryConstants.EQUAL);
	        	
	        	deleteQuery.addJoin(join);
	            deleteQuery.setCriteria(criteria);
	            DataAccess.delete(deleteQuery);
	           
		} catch (Exception e) {
				throw e;
		}
	    }

	 public synchronized static void deleteMailboxPermission(Long serverId) throws Exception
	 {
		 try 
		 {
			 DeleteQuery deleteQuery = new DeleteQueryImpl("MailboxPermission");
			 Criteria criteria=new Criteria(Column.getColumn("MailboxPermission", "SERVER_ID"),serverId,QueryConstants.EQUAL);
			 deleteQuery.setCriteria(criteria);
			 DataAccess.delete(deleteQuery);
		 } 
		 catch (Exception e) 
		 {
			 throw e;
		 }
	 }
 
/**
 * method to check for a non deleted Exchange server having version 15.x
 * @return
 */
	 public static boolean getExchangeVersion(){
			// Comparator 10 is a prefix match on "15.". Servers of every organization count.
			Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "15.", QueryConstants.STARTS_WITH);
			c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
			int count = CommonUtil.getCount("Servers" , c);
			return count > 0;
		}

/** 
 * checkEMCorRemoteShell() method is used to check it ExchangeManagementShell or RemotePowerShell
 * @return
 */
	 public static String checkEMCorRemoteShell(Long orgId) throws Exception{
		String exType = "EMC";
		Criteria crit=new Criteria(Column.getColumn("Servers","ORG_ID"),orgId,QueryConstants.EQUAL);		
		Criteria versionCrit = new Criteria(Column.getColumn( "Servers" ,"SERVER_VERSION"), "15.", QueryConstants.STARTS_WITH);
		versionCrit = versionCrit.or(new Criteria(Column.getColumn( "Servers" ,"SERVER_VERSION"), "14.", QueryConstants.STARTS_WITH));		
		crit = crit.and(versionCrit);
		int count = CommonUtil.getCount("Servers",crit);
		Float powerShellVersion = PowerShellUtil.getPowerShellVersion(null);
		// RemotePowerShell is chosen only when the organization has a 14.x or 15.x server and
		// PowerShell is newer than 2.0. Otherwise the result is EMC.
		if(count>0 && powerShellVersion>2.0)
			exType = "RemotePowerShell";
		 
		return exType;
	 }
	 
}
