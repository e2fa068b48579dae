/*
 * Connects Java code to a native data-gathering library for directory, mail server, event log and
 * security queries. It also adds the database helpers that gathering code uses to store and
 * summarize results. The static block loads the native library when the class is initialized, and
 * every native method needs that load to have succeeded. The Java helpers read domain, credential
 * and organization rows through the persistence layer. Row helpers find or insert rows in a
 * DataObject by a key chosen per table, and the populate methods recompute server, store and
 * mailbox counts with grouped SQL and write them back. Other helpers seed per-organization status
 * messages from an XML template and raise a service installation message from schedule history.
 */
package com.calvodex.erp.server.gathering;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.util.status.StatusMessageHandler;
import com.calvodex.erp.server.datacollection.eventlog.model.EventLogCallbackHandler;
import com.calvodex.erp.server.datacollection.eventlog.util.AuditGPOCsvWriter;
import com.calvodex.erp.server.datacollection.powershell.model.PowerShellCallbackHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.defaultgathering.DefaultGathering;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * All members are static and the class keeps no fields, so the only shared state is the native
 * library loaded below.
 */
public class DefaultGatheringUtil 
{
	static
	{
		// If the library cannot be found, class initialization fails with an error, and no member
		// of this class, native or Java, can be used after that.
		System.loadLibrary("CalvoDexExDataGathering");
	}
	
	/**
	 * Each native method is bound by JNI to an export of the library loaded above, so renaming a
	 * method, changing a parameter type or moving the class breaks linking at the first call.
	 */
	public static native String getGC();
	
	public static native String findNextGC(String domainName,Properties credentialProps);
	
	public static native Properties validateOrg(String domainName,Properties credentialProps);
	
	public static native Organization getDefaultGatheringInfo(String orgName,Properties credentialProps);
	
	public static native List<Properties> getStoreSize(Properties orgCredentialProps, List<Properties> serverPropsList);
	  
	public static native Properties getVolumeSize(Properties orgCredentialProps, String logonServer, String logonUserDomain, String[] driveIds);
	  
	public static native void getCPUDetails(Properties orgCredentialProps, String logonServer, String logonUserDomain, Hashtable serverDetails, NativeException nativeException,PowerShellCallbackHandler callbackHandler);
	  
	public static native void getMemoryDetails(Properties orgCredentialProps, String logonServer, String logonUserDomain, Hashtable serverDetails, NativeException nativeException, PowerShellCallbackHandler callbackHandler);
	
	public static native List<Mailbox> getMailboxes(String orgName,Properties credentialProps);

	public static native List<Mailbox> searchMailboxes(String orgName,Properties credentialProps, String emailAddress,NativeException nativeException);

	public static native List<Mailbox> getExpirationDate(String orgName,Properties credentialProps);
	
	public static native List<MailEnabledUser> getMailEnabledUsers(String orgName,Properties credentialProps);
	
	public static native List<Contact> getContacts(String orgName,Properties credentialProps);
	
	public static native List<DistributionGroup> getDistributionGroups(String orgName,Properties credentialProps);
	
	public static native List<DistributionGroup> getDistributionMembers(String orgName,Properties credentialProps);
	
	public static native List<PublicFolder> getPublicFolders(String orgName, Properties credentialProps);
	
	public static native List<VirtualServer> getVirtualServers(String orgName,Properties credentialProps);
	
	public static native List<Connector> getConnectors(String orgName,Properties credentialProps);

	public static native List<Properties> getSystemObjects(String orgName,Properties credentialProps);
	
	public static native List<Properties> getADUsers(String orgName,Properties credentialProps);
	
	public static native List<Properties> getAllOUs(String orgName, Properties credentialProps);
	
	public static native List<Properties> getRecipientPolicies(String orgName, Properties credentialProps);
	
	public static native HashSet<String> getAllDepartments(String orgName,Properties credentialProps);
	
	public static native ArrayList GetMailBoxRights(String machineName, String domainName,Properties properties);
	
	public static native List<Properties> getDomainControllers(String orgName,Properties credentialProps);
	
	public static native List<Properties> getDCProperties(Properties credentialProps);
	
	public static native Hashtable getPolicyStatus(Properties credentialProps, String dCName, String distinguishedName,String dGroupName, NativeException nativeException,String status,AuditGPOCsvWriter csvWriter);
	
	public static native Properties getDomainDetails(Properties credentialProps,NativeException nativeException);
	
	public static native ArrayList manageSystemACL(Properties credentialProps, ArrayList objectNames, ArrayList aclEntries, String action, NativeException nativeException);
	
	public static native ArrayList getSACL(Properties credentialProps,String machineName);
	
	public static native List<String> getMemberOf(String objectGUID,Properties propsToPopulate);
	
	public static native Hashtable GetSecurityDescriptorFromStringSD(Properties credentialProps, String stringSD,NativeException nativeException);
	
	public static native List<Properties> getComputerOSDetails(Properties credentialProps, String logonServer);
	
	public static native List<Properties> getGroupMembersForUser(String userName, ArrayList<String> groupNames, Properties pathProps, NativeException nativeException);
		
	private static native boolean authenticateUser(String userName, String password, String domain, String machineName, String org, String isSSLNeeded);
	
	public static native String getValidDcName(Properties domainCredentialProperties,NativeException nativeException);
	
	public static native Hashtable GetEventData(Properties credentialProps,String logonServer,String logonUserDomain,String logType,String eventType,String source,long fromTime,long endTime,int[] eventId,String filter,int maxCount,String eventTypeValue,NativeException nativeException,List<EventLogCallbackHandler> callbackHandlerList);

	public static native void OpenEventLog(Properties credentialProps,String logonServer,String logonUserDomain,int maxEvents,String logType,int[] writeHandle,NativeException nativeException);
	
	public static native ArrayList GetMachineDetails(String machineName, String domainName, String userName, String password, String[] propsToFetch, String query, Hashtable properties, int iCounter, int iType, String[][] value, int[][] types, NativeException nativeException);

	public static native void getMailboxes(String domainName,Properties property,NativeListener listener,NativeException nativeException);
	
	public static native Hashtable getRetentionPolicies(String orgName, Properties credentialProps,NativeException nativeException);
	
	public static native void gatherMailboxCreationTime(String orgName, Properties properties, NativeListener listener,NativeException nativeException);
	
	public static native ArrayList<String> setMailboxesAudit(String domainName, Properties property, String[] mailboxNames, boolean action,NativeException nativeException);
	
	public static native ArrayList<String> setUsersLogging(String domainName, Properties property, String[] userNames, boolean action,NativeException nativeException);
	
	public static native String GetACLsFromDN(Properties credentialProps,String[] entries,String[] dnEntries,NativeException nativeException,PowerShellNativeListener callback);
	
	public static native String getMailBoxRights(String[] accountNames,String[] rightsNames,String orgName,Properties credentialProps,PowerShellNativeListener callback,NativeException nativeException);
	
	public static native String GetLocalRootDomainNamingContext();
	
	public static native String getLogonUserName();
	
	/**
	 * Queries the Win32_OperatingSystem WMI class on dcname through GetMachineDetails and returns
	 * the Version property of the first result. It returns null when nothing comes back or when
	 * any exception is thrown.
	 */
	public static String getOSVersion(String dcname,String logonServer,String userName,String password)
	{
		String osversion = null;
		try
		{
			EmpUtil.log(Level.INFO,"getOSVersion machineName="+dcname);
			EmpUtil.log(Level.INFO,"getOSVersion domainName="+logonServer);
			String[] propsToFetch = {"Name", "WindowsDirectory", "Version", "OSArchitecture"};
			NativeException ne = new NativeException();
			// logonServer is passed in the native call's domain-name position; the null table,
			// zero counters and null arrays are handed to the native side unchanged.
			ArrayList list = GetMachineDetails(dcname, logonServer, userName, password, propsToFetch, "select * from Win32_OperatingSystem", null, 0, 0, (String[][]) null, (int[][]) null, ne); //no i18n
			Properties machineDetails = null;
			// A null or empty list leaves osversion null, and only the first element is read when
			// several machines answer.
			if(list != null && list.size() > 0)
			{
				machineDetails = (Properties)list.get(0);
				osversion = machineDetails.getProperty("Version");
			}
			EmpUtil.log(Level.INFO,"getOSVersion osversion="+osversion);
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return osversion;
	}
	
	/**
	 * Checks the credentials by building a DefaultGathering for the domain and its global catalog
	 * and calling validateOrganization. Any exception along the way yields false.
	 */
	public static boolean authenticateADUser(String domainName, String userName, String password,String isSSL)  
	{      
	    boolean retVal = false;
	    try 
	    { 
	    	EmpUtil.log(Level.INFO,"DefaultGatheringUtil::authenticateADUser userName="+userName);
	        // The global catalog is looked up by NetBIOS or DNS name and is null when no matching
	        // domain row exists; that null goes straight into the DefaultGathering constructor.
	        DefaultGathering df = new DefaultGathering(userName,password,domainName,getGCNameForNetBiosName(domainName),null);
	        try
	        {
	        	// Catching a validation exception here means the result line below is still
	        	// logged, with retVal left false.
	        	retVal = df.validateOrganization();
	        }
	        catch (Exception e) 
	        {
				e.printStackTrace();
			}
	        EmpUtil.log(Level.INFO,"DefaultGatheringUtil::authenticateADUser retVal="+retVal);
	    } 
	    catch (Exception ex) 
	    {
	        ex.printStackTrace();
	    }
	    return retVal;
	}
	
	/**
	 * Matches the name against either the NetBIOS name or the DNS name column, with case
	 * sensitivity off in both criteria, so either form of the domain name selects the same Domains
	 * row.
	 */
	public static String getGCNameForNetBiosName(String domainName) 
	{
		Criteria crit = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
		crit = crit.or(new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
		return getGCName(crit);
	}

	public static String getGCName(String domainName) 
	{
		// Only the DNS name column is matched here, also without case sensitivity, so a NetBIOS
		// name finds nothing and yields null.
		Criteria crit = new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
		return getGCName(crit);
	}
	
	/**
	* Gets the security descriptor details for the given string security descriptor
	* @param domainId
	* @param stringSD string security descriptor
	**/
	public static Hashtable getSecurityDescFromSD(Long domainId, String stringSD)
	{
		// Starting with an empty table means callers still get a non-null result when the domain
		// lookup or the native call throws. A null returned by the native call itself is passed
		// through.
		Hashtable retVal = new Hashtable();
		try{
			Properties domDetails = new Properties();
			// domDetails is filled in place and then handed to the native call as its credential
			// properties.
			DomainUtil.getDomainDetails(domainId, true, domDetails);
			NativeException ne = new NativeException ();
			retVal = GetSecurityDescriptorFromStringSD(domDetails, stringSD, ne);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	* Gets the GC name from DB by the given criteria
	*/
	public static String getGCName(Criteria crit) 
	{
		// Returns null when the query throws or when no Organizations row comes back, because the
		// null row's get throws and the catch below absorbs it.
		String gc = null;
		try 
		{
			 Table table = Table.getTable("Domains");
	    	SelectQuery sq = new SelectQueryImpl(table); 
	    	// Selecting "*" with no table name requests every column of both joined tables, so
	    	// Organizations rows are present in the result alongside Domains rows.
	    	Column col=Column.getColumn(null, "*");
	    	sq.addSelectColumn(col);
	    	// The caller's criteria are added to the join condition instead of a WHERE clause, so
	    	// with an inner join only organizations that own a matching domain are returned.
	    	Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), Column.getColumn("Organizations", "ORG_ID"), QueryConstants.EQUAL);
	    	c=c.and(crit);
	    	Join join1 = new Join("Domains", "Organizations",c, Join.INNER_JOIN);
	    	sq.addJoin(join1);
	    	DataObject dao = CommonUtil.getPersistence().get(sq);
	    	// getRow takes a single Organizations row, so if several domains of different
	    	// organizations match, only one global catalog is returned.
	    	Row rw=dao.getRow("Organizations");
	    	gc = (String) rw.get("GLOBAL_CATALOG");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return gc;
	}

	//get the domain credentials
    public static Properties getDomainCredentials(Long credentialId)
    {
    	// Returns an empty Properties when the lookup throws or no CREDENTIALS row exists, because
    	// the null row's get throws before anything is put.
    	Properties domainCredentials = new Properties();
    	try
		{
    		DataObject dataObject = CommonUtil.getPersistence().get("CREDENTIALS", new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"),credentialId, QueryConstants.EQUAL));
    		Row credentialsRow = dataObject.getFirstRow("CREDENTIALS");
    		// Properties is a Hashtable and rejects null values, so a null DOMAIN_NAME or PASSWORD
    		// throws here and filling stops at that point. The partly filled object is still
    		// returned.
    		domainCredentials.put("DOMAIN_NAME", (String)credentialsRow.get("DOMAIN_NAME"));//No I18N
			// USER_NAME and PASSWORD are copied only when a user name is stored, which lets a
			// caller tell a row holding only a domain name from one holding full credentials.
			if(credentialsRow.get("USER_NAME") != null)
    		{
    			domainCredentials.put("USER_NAME", (String)credentialsRow.get("USER_NAME"));//No I18N
    			domainCredentials.put("PASSWORD", (String)credentialsRow.get("PASSWORD"));
    		}
		}
    	catch(Exception E)
    	{
    		E.printStackTrace();
    	}
		return domainCredentials;
    }	

    /**
	* @return DataObject 
	* @param dao
	* @param tableName
	* @param date
	* @throws Exception
	*/
	public static DataObject setDeleted(DataObject dao,String tableName,Timestamp date)throws Exception
	{
		// Only rows whose TIMESTAMP differs from date are flagged; rows stamped with date keep
		// their DELETED value.
		Criteria c = new Criteria(Column.getColumn(tableName, "TIMESTAMP"), date, QueryConstants.NOT_EQUAL);
		Iterator it = dao.getRows(tableName, c);
		while(it.hasNext())
		{	
			Row r=(Row)it.next();
			r.set("DELETED",true);
			// Only the in-memory DataObject changes here, so the caller must persist the returned
			// object for the flags to reach the database.
			dao.updateRow(r);
		}
		return dao;
	}

	/**
	* Sets the value for different columns present in table 
	*@param writableDao
	*@param dao 
	*@param tableName
	*@param columns
	*@param values
	*@return Row of a Table
	*@throws Exception
	*/
	public static Row setRow(DataObject writableDao, DataObject dao,String tableName,String[] columns,Object[] values)throws Exception
	{
		// columns and values are parallel arrays of equal length. Each branch below reads the key
		// columns at fixed indexes, so the arrays must put those keys at the positions that branch
		// expects.
		Row rw = null;
	
		// Rows are matched on columns[1] and columns[2] in the query and then on the Timestamp in
		// columns[0] with equals. Example: values {t, 5, 9} picks the row with 5 and 9 whose date
		// equals t, and skips a row with 5 and 9 stamped a day earlier.
		if(tableName.equals("PrivateStoresDaily"))
		{
			Criteria c=new Criteria(Column.getColumn(tableName, columns[1]), values[1], QueryConstants.EQUAL);
			Criteria c1=new Criteria(Column.getColumn(tableName, columns[2]), values[2], QueryConstants.EQUAL);
			c=c.and(c1);
			Iterator it = dao.getRows(tableName,c);
			while(it.hasNext()){
				rw =(Row)it.next();
				if(values[0].equals((Timestamp)rw.get(columns[0]))){
					break;
				}
				// Resetting to null on each miss ensures that a loop ending without a timestamp
				// match falls through to the insert path instead of updating the last row it
				// visited.
				rw = null;
			}
		}
		else if(tableName.equals("PublicStoresDaily"))
		{
			// Public store rows are matched on columns[1] and then on the timestamp in columns[0]
			// only.
			Criteria c=new Criteria(Column.getColumn(tableName, columns[1]), values[1], QueryConstants.EQUAL);
			Iterator it = dao.getRows(tableName,c);
			while(it.hasNext()){
				rw =(Row)it.next();
				if(values[0].equals((Timestamp)rw.get(columns[0]))){
					break;
				}
				rw = null;
			}
		}
		else if(tableName.equals("DistributionMembers")){
			// Distribution members are keyed by columns[0] and columns[4] without case
			// sensitivity, so values must hold at least five entries.
			Criteria c1 = new Criteria(Column.getColumn(tableName, columns[0]), values[0], QueryConstants.EQUAL,false);
			Criteria c2 = new Criteria(Column.getColumn(tableName, columns[4]), values[4], QueryConstants.EQUAL,false);
			Criteria c = c1.and(c2);
			rw = dao.getRow(tableName, c);
		}
		else if(tableName.equals("PrivateStoreServerMap")){
			// The store-to-server map is keyed by its first two columns, both without case
			// sensitivity.
			Criteria c1 = new Criteria(Column.getColumn(tableName, columns[0]), values[0], QueryConstants.EQUAL,false);
			Criteria c2 = new Criteria(Column.getColumn(tableName, columns[1]), values[1], QueryConstants.EQUAL,false);
			Criteria c = c1.and(c2);
			rw = dao.getRow(tableName, c);
		}
		else if(tableName.equals("DriveVolume")){
			// Drive volumes are keyed by the first three columns. The first uses the constructor's
			// default comparison, and the other two are compared without case sensitivity.
			Criteria c1 = new Criteria(Column.getColumn(tableName, columns[0]), values[0], QueryConstants.EQUAL);
			Criteria c2 = new Criteria(Column.getColumn(tableName, columns[1]), values[1], QueryConstants.EQUAL,false);
			Criteria c3 = new Criteria(Column.getColumn(tableName, columns[2]), values[2], QueryConstants.EQUAL,false);
			Criteria c = c1.and(c2);
			c = c.and(c3);
			rw = dao.getRow(tableName, c);
		}
		else if(!tableName.equals("CREDENTIALS"))
		{
			Criteria c = new Criteria(Column.getColumn(tableName, columns[0]), values[0], QueryConstants.EQUAL,false);
			rw = dao.getRow(tableName, c);
		}
		if(rw == null){
			rw = new Row(tableName);
			for(int i=0;i<columns.length;i++)
			{
				rw.set(columns[i],values[i]);
			}
			// A new row is added only when writableDao holds no matching row yet. Otherwise the
			// row is logged as a duplicate and returned without being added, so the same data
			// passed twice before persisting is stored once.
			if(writableDao.findRow(rw) == null)
			{
				writableDao.addRow(rw);
			}
			else
			{
				EmpUtil.emplog(2,"Duplicate Entry found for Database Copies field for Mailbox Database");
				EmpUtil.emplog(2,"TableName :: "+tableName);
				EmpUtil.emplog(2, "Row ::"+rw);
			}

		}
		else
		{
			for(int i=0;i<columns.length;i++){
				rw.set(columns[i],values[i]);
			}
			// Existing rows are updated in dao while new rows go into writableDao, so the caller
			// must persist both objects to save everything.
			dao.updateRow(rw);
		}
		return rw;
	}

	/**
	 * Sets values onto rw by index and calls no updateRow, so the caller must register the change
	 * with its DataObject and pass arrays of equal length.
	 */
	public static void setColumn(Row rw, String columns[], Object values[]){
		 for(int i=0; i < columns.length; i++){
			 rw.set(columns[i], values[i]);
		 }
	}
	
	//count of servers has to be populated in DAG table & routing group table
	public static void populateServerCount() throws  Exception
	{
		EmpUtil.log(2,"populateServerCount method begin...");
		Persistence per = CommonUtil.getPersistence();
		Criteria c = null;
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			// Loads every RoutingGroups row, since the criteria is null, so each group can be
			// matched in memory by ROUTE_ID as the grouped counts arrive.
			DataObject dao = per.get("RoutingGroups",c);
			String sqlQuery = "SELECT COUNT(*) as SERVER_COUNT,ROUTE_ID FROM Servers WHERE DELETED = "+ DBUtil.getDBBooleanValue("FALSE") +" GROUP BY ROUTE_ID";
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sqlQuery);
			while(resultSet.next())
			{
				c=new Criteria(Column.getColumn("RoutingGroups","ROUTE_ID"),resultSet.getObject("ROUTE_ID"),QueryConstants.EQUAL);
				Row r= dao.getRow("RoutingGroups",c);
				// Only groups present in the grouped result are touched, so a routing group with
				// no live servers keeps its previous SERVER_COUNT.
				if(r != null)
				{
					r.set("SERVER_COUNT",resultSet.getObject("SERVER_COUNT"));
					dao.updateRow(r);
				}
			}
			per.update(dao);
			// c is reset so the next get loads all DatabaseAvailGroups rows instead of reusing the
			// last ROUTE_ID criteria.
			c = null;
			DataObject DAGDataObject = per.get("DatabaseAvailGroups",c);
			if(DAGDataObject != null)
			{
				sqlQuery = "SELECT COUNT(*) as SERVER_COUNT,DAG_ID FROM Servers WHERE DELETED = "+ DBUtil.getDBBooleanValue("FALSE") +" GROUP BY DAG_ID";
				// Running a new query on the same Statement closes its previous ResultSet, as JDBC
				// specifies, so the earlier routing-group results must be fully read by this
				// point.
				resultSet = statement.executeQuery(sqlQuery);
				while(resultSet.next())
				{
					c=new Criteria(Column.getColumn("DatabaseAvailGroups","DAG_ID"),resultSet.getObject("DAG_ID"),QueryConstants.EQUAL);
					Row r= DAGDataObject.getRow("DatabaseAvailGroups",c);
					if(r != null)
					{
						r.set("SERVER_COUNT",resultSet.getObject("SERVER_COUNT"));
						DAGDataObject.updateRow(r);
					}
				}
				per.update(DAGDataObject);
			}
		}
		catch (Exception e) 
		{
			// The exception is rethrown unchanged, and the finally block still closes the last
			// result set, the statement and the connection.
			throw e;
		}
		finally
		{
			DBUtil.safeClose(resultSet,statement,connection);
		}
		EmpUtil.log(2,"populateServerCount method end...");
	}

	public static void populateStoresCount() throws Exception
	{
		EmpUtil.log(2,"populateStoresCount method begin...");
		Persistence per = CommonUtil.getPersistence();
		Criteria c = null;
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			// Loads every Servers row so the grouped store counts can be matched by SERVER_ID in
			// memory.
			DataObject dao = per.get("Servers",c);
			String sqlQuery = "SELECT COUNT(*) as PRIVATE_STORE_COUNT,SERVER_ID FROM PrivateStores WHERE DELETED = "+ DBUtil.getDBBooleanValue("FALSE") +" GROUP BY SERVER_ID";
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sqlQuery);
			ArrayList<Long> serverIds = new ArrayList<Long>();
			while(resultSet.next())
			{
				c=new Criteria(Column.getColumn("Servers","SERVER_ID"),resultSet.getObject("SERVER_ID"),QueryConstants.EQUAL);
				// Server ids that have live private stores are collected so that the NOT_IN pass
				// below can clear every server missing from the grouped result.
				serverIds.add((Long) resultSet.getObject("SERVER_ID"));
				Row r= dao.getRow("Servers",c);
				if(r != null)
				{
					// Parsing through toString accepts whatever numeric type the driver returns
					// for COUNT(*). The value is stored as an int, or as null for zero.
					Long count = Long.parseLong(resultSet.getObject("PRIVATE_STORE_COUNT").toString());
					if(count == 0)
						r.set("PRIVATE_STORE_COUNT",null);
					else
						r.set("PRIVATE_STORE_COUNT",count.intValue());
					dao.updateRow(r);
				}
			}
			// Clears PRIVATE_STORE_COUNT on servers missing from the grouped result. Example: when
			// servers 1 and 3 have stores, server 2 is set to null.
			Criteria crit = new Criteria(Column.getColumn("Servers","SERVER_ID"),serverIds.toArray(),QueryConstants.NOT_IN);
			Iterator it1 = dao.getRows("Servers",crit);
			while(it1.hasNext())
			{
				Row serverRow = (Row)it1.next();
				serverRow.set("PRIVATE_STORE_COUNT",null);
				dao.updateRow(serverRow);
			}

			sqlQuery = "SELECT COUNT(*) as PUBLIC_STORE_COUNT,SERVER_ID FROM PublicStores WHERE DELETED = "+ DBUtil.getDBBooleanValue("FALSE") +" GROUP BY SERVER_ID";
			// Unlike the private pass, only servers present in this grouped result are touched
			// here.
			resultSet = statement.executeQuery(sqlQuery);
			while(resultSet.next())
			{
				c=new Criteria(Column.getColumn("Servers","SERVER_ID"),resultSet.getObject("SERVER_ID"),QueryConstants.EQUAL);
				Row r= dao.getRow("Servers",c);
				if(r != null)
				{
					Long count = Long.parseLong(resultSet.getObject("PUBLIC_STORE_COUNT").toString());
					if(count == 0)
						r.set("PUBLIC_STORE_COUNT",null);
					else
						r.set("PUBLIC_STORE_COUNT",count.intValue());
					dao.updateRow(r);
				}
			}
			// A single update persists both the private and the public store counts held in dao.
			per.update(dao);
		}
		catch (Exception e) 
		{
			throw e;
		}
		finally
		{
			DBUtil.safeClose(resultSet,statement,connection);
		}
		EmpUtil.log(2,"populateStoresCount method end...");
	}

	public static void populateMailboxCount(Long orgId, Timestamp date) throws Exception
	{
		EmpUtil.log(2,"populateMailboxCount method begin...");
		Persistence per = CommonUtil.getPersistence();
		Criteria c = null;
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			// Only this organization's servers are loaded, while the grouped query counts
			// mailboxes on every server. Counts for servers of other organizations find no row and
			// are ignored.
			c=new Criteria(Column.getColumn("Servers","ORG_ID"),orgId,QueryConstants.EQUAL);
			DataObject dao=(DataObject)per.get("Servers",c);
			Iterator it = dao.getRows("Servers",(Criteria)null);
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				// Every server is reset to 0 first, so a server with no live mailbox ends at 0
				// instead of keeping an older count.
				r.set("MAILBOX_COUNT",0L);
				dao.updateRow(r);
			}
			String sqlQuery = "SELECT COUNT(*) as MAILBOX_COUNT,SERVER_ID FROM Mailbox WHERE DELETED = "+ DBUtil.getDBBooleanValue("FALSE") +" GROUP BY SERVER_ID";
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sqlQuery);
			// updateDao starts true whenever a server row exists, because the reset above already
			// changed it. With no servers and no matches, the update is skipped.
			boolean updateDao = dao.getRows("Servers",(Criteria)null).hasNext();
			while(resultSet.next())
			{
				c=new Criteria(Column.getColumn("Servers","SERVER_ID"),resultSet.getObject("SERVER_ID"),QueryConstants.EQUAL);
				Row r= dao.getRow("Servers",c);
				if(r != null)
				{
					r.set("MAILBOX_COUNT",resultSet.getObject("MAILBOX_COUNT"));
					dao.updateRow(r);
					updateDao = true;
				}
			}
			if(updateDao){
				per.update(dao);
			}
			// Daily store rows for the given date get MAILBOX_COUNT cleared to null first and are
			// then refilled from a count grouped by store.
			c=new Criteria(Column.getColumn("PrivateStoresDaily","DATE"), date, QueryConstants.EQUAL);
			dao=(DataObject)per.get("PrivateStoresDaily",c);
			it = dao.getRows("PrivateStoresDaily",(Criteria)null);
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				r.set("MAILBOX_COUNT",null);
				dao.updateRow(r);
			}
			updateDao = dao.getRows("PrivateStoresDaily",(Criteria)null).hasNext();
			// MAX(SERVER_ID) gives each store group a single server id to match against the daily
			// row's SERVER_ID, since SERVER_ID is not part of the GROUP BY.
			sqlQuery = "SELECT COUNT(*) as MAILBOX_COUNT,PRIVATE_STORE_ID,MAX(SERVER_ID) as SERVER_ID FROM Mailbox WHERE DELETED = "+ DBUtil.getDBBooleanValue("FALSE") +" GROUP BY PRIVATE_STORE_ID";
			resultSet = statement.executeQuery(sqlQuery);
			while(resultSet.next())
			{
				c=new Criteria(Column.getColumn("PrivateStoresDaily","PRIVATE_STORE_ID"),resultSet.getObject("PRIVATE_STORE_ID"),QueryConstants.EQUAL);
				Criteria c1=new Criteria(Column.getColumn("PrivateStoresDaily","SERVER_ID"),resultSet.getObject("SERVER_ID"),QueryConstants.EQUAL);
				c=c.and(c1);
				Row r= dao.getRow("PrivateStoresDaily",c);
				if(r != null)
				{
					r.set("MAILBOX_COUNT",resultSet.getObject("MAILBOX_COUNT"));
					dao.updateRow(r);
					updateDao = true;
				}
			}
			if(updateDao){
				per.update(dao);
			}
			
			c = null;
			// OrganizationSummary is loaded without a filter, and the row for orgId is picked in
			// memory below.
			dao = per.get("OrganizationSummary",c);
			// Joining to Servers limits this total to mailboxes on this organization's servers,
			// unlike the per-server and per-store counts above.
			sqlQuery = "SELECT COUNT(*) as MAILBOX_COUNT FROM Mailbox INNER JOIN Servers ON Mailbox.SERVER_ID=Servers.SERVER_ID WHERE Mailbox.DELETED = "+ DBUtil.getDBBooleanValue("FALSE") +" AND Servers.ORG_ID="+orgId;
			resultSet = statement.executeQuery(sqlQuery);
			// An aggregate without GROUP BY always returns exactly one row, so this loop body runs
			// once and a missing summary row leaves nothing updated.
			while(resultSet.next())
			{
				c=new Criteria(Column.getColumn("OrganizationSummary","ORG_ID"),orgId,QueryConstants.EQUAL);
				Row r= dao.getRow("OrganizationSummary",c);
				if(r != null)
				{
					r.set("MAILBOX_COUNT",resultSet.getObject("MAILBOX_COUNT"));
					dao.updateRow(r);
				}
			}
			per.update(dao);
		}
		catch (Exception e) 
		{
			throw e;
		}
		finally
		{
			DBUtil.safeClose(resultSet,statement,connection);
		}
		EmpUtil.log(2,"populateMailboxCount method end...");
	}

	public static void initializeErrorStatusDetails(Long organizationId) 
	{
		try 
		{
			// Seeding happens once per organization: if any OrgStatusMessages row already exists
			// for it, the method returns at once.
			Criteria c = new Criteria(Column.getColumn("OrgStatusMessages", "ORG_ID"), organizationId, QueryConstants.EQUAL);
			DataObject orgSpecificDO = CommonUtil.getPersistence().get("OrgStatusMessages", c);
			if(orgSpecificDO.getRow("OrgStatusMessages") != null)
			{
				return;
			}
			// The template is read from the conf directory under the path given by the server.dir
			// system property.
			String fileName = System.getProperty("server.dir") + File.separator + "conf\\erp\\error-status-dynamic.xml";
			DataObject dataObject = Xml2DoConverter.transform(fileName);
			List tableNameList = dataObject.getTableNames();
			DataObject origDO = CommonUtil.getPersistence().constructDataObject();
			for (Object tableNameObject : tableNameList) 
			{
				String tableName = (String) tableNameObject;
				Iterator iterator = dataObject.getRows(tableName);
				while (iterator.hasNext()) 
				{
					Row row = (Row) iterator.next();
					List columnList = row.getColumns();
					for (Object columnListObject : columnList) 
					{
						String columnName = (String) columnListObject;
						Object rowValue = row.get(columnName);

						if (rowValue != null)
						{
							String stringValue = rowValue.toString();
							// A value containing the %orgId% placeholder is substituted and parsed
							// as a Long, so the rest of the value must be digits. For example,
							// "%orgId%" with id 42 becomes 42, and "1%orgId%" becomes 142.
							if (stringValue.contains("%orgId%")) 
							{
								stringValue = stringValue.replaceAll("%orgId%", "" + organizationId);
								// A value that is not numeric after substitution throws here.
								// Because the single update comes after all loops, nothing is
								// written for that call.
								row.set(columnName, Long.parseLong(stringValue));
							}
						}
					}
					// Rows from every template table are collected into one DataObject and written
					// in one update.
					origDO.addRow(row);
				}
			}
			CommonUtil.getPersistence().update(origDO);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public static void checkForServerWaningMsgs()
	{
		try
		{
			boolean serviceInstalledFlag = Boolean.valueOf(CommonUtil.getSymParameter("NT_SERVICE_INSTALLED"));
			// The check runs only when the license type is "T" and the service-installed parameter
			// is not true.
			if(LicenseUtil.getLicenseType().equalsIgnoreCase("T") && !serviceInstalledFlag)
			{
				Connection connection = null;
				Statement statement = null;
				ResultSet resultSet = null;
				try {
					RelationalAPI relAPI = RelationalAPI.getInstance();
					connection = relAPI.getConnection();
					statement = connection.createStatement();
					// The pattern's time part contains no pattern letters, so it prints literally.
					// The cutoff is therefore midnight ten days before the current day; a run on
					// the 15th compares against the 5th at 00:00:00.0.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00.0");
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.DATE,-10);
					Date date = cal.getTime();
					QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
					// The generator supplies a per-database column expression that is used both in
					// the date filter and in the GROUP BY.
					String tableQuery = queryGenerator.getQuery("ServerWarnings");
					String sqlQuery = "select min(task_execution_status) as taskStatus from schedule_audit inner join taskengine_task on taskengine_task.task_id=schedule_audit.task_id "
							+ "where taskengine_task.task_name like 'Mailbox Account Properties' and " + tableQuery + " > '" + sdf.format(date) + "' "
							+ "GROUP BY " + tableQuery +", schedule_audit.SCHEDULE_ID";
					resultSet = statement.executeQuery(sqlQuery);
					int schedulesCount = 0,failedSchedules=0;
					// Each result row is one group, so schedulesCount counts groups. MIN over the
					// status text makes a group report FAILURE if any of its entries is FAILURE
					// and the group's other statuses all sort after it.
					while (resultSet.next()) 
					{
						schedulesCount++;
						String taskStatus = resultSet.getString("taskStatus");
						if(taskStatus.equalsIgnoreCase("FAILURE"))
						{
							failedSchedules++;
						}
					}
					// For example, 8 groups with 2 failures raise the message, while 6 groups, or
					// 8 groups with 3 failures, do not.
					if(schedulesCount >= 7 && failedSchedules <=2)
					{
						StatusMessageHandler.updateStatusMessage("SERVICE_INSTALLATION", "INSTALL_AS_SERVICE",true, true, new JSONObject());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					DBUtil.safeClose(resultSet, statement, connection);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
