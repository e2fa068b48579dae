/*
 * Bridges Java callers to a native data-gathering library and keeps derived counts in the
 * persistence tables up to date. The static initializer binds the library before any native method
 * can run. Most native calls take a Properties bag of domain credentials, such as the one
 * getDomainCredentials builds with DOMAIN_NAME, USER_NAME, PASSWORD and USE_LDAPS keys, plus a
 * name that getGCName reads from Organizations.GLOBAL_CATALOG. Several Java wrappers call one
 * native method each and turn exceptions into a null, false or empty result. setRow and setDeleted
 * upsert and soft-delete rows inside DataObjects during gathering, and the populate*Count methods
 * recompute counts with raw GROUP BY SQL and write them back through Persistence.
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

public class DefaultGatheringUtil
{
    /**
     * The library is loaded once, when the class is first initialised. If it cannot be found, the
     * UnsatisfiedLinkError propagates out of initialisation, and every later use of the class
     * fails with NoClassDefFoundError.
     */
    static 
    {
        System.loadLibrary("CalvoDexExDataGathering");
    }

    
    /**
     * The native declarations have no Java body; the JVM resolves each one against the library
     * loaded above on its first call.
     */
    public static native String getGC();

    public static native String findNextGC(String userName,Properties domainCredentials);
    public static native Properties validateOrg(String domainName,Properties domainCredentials);
    public static native Organization getDefaultGatheringInfo(String gcName,Properties domainCredentials);

    public static native java.util.List<java.util.Properties> getStoreSize(java.util.Properties domainCredentials,java.util.List<java.util.Properties> machineNames);
    public static native java.util.Properties getVolumeSize(java.util.Properties domainCredentials,java.lang.String machineName,java.lang.String domainName,String[] propsToFetch);
    public static native void getCPUDetails(java.util.Properties domainCredentials,java.lang.String machineName,java.lang.String domainName,Hashtable counterDetails,NativeException exp,PowerShellCallbackHandler callbackHandler);
    public static native void getMemoryDetails(java.util.Properties domainCredentials,java.lang.String machineName,java.lang.String domainName,Hashtable counterDetails,NativeException exp,PowerShellCallbackHandler callbackHandler);
    
    public static native java.util.List<com.calvodex.erp.server.gathering.Mailbox> getMailboxes(java.lang.String gcName,java.util.Properties domainCredentials);
    public static native List<Mailbox> searchMailboxes(java.lang.String gcName, java.util.Properties domainCredentials,ArrayList<String> mailboxNames, String service, NativeException ne);
    public static native List<Mailbox> getExpirationDate(String gcName, Properties domCred);
    public static native java.util.List<MailEnabledUser> getMailEnabledUsers(String gcName, Properties domCred);
    public static native java.util.List<com.calvodex.erp.server.gathering.Contact> getContacts(java.lang.String gcName,java.util.Properties domainCredentials);
    public static native java.util.List<com.calvodex.erp.server.gathering.DistributionGroup> getDistributionGroups(java.lang.String gcName,java.util.Properties domainCredentials);
    public static native java.util.List<com.calvodex.erp.server.gathering.DistributionGroup> getDistributionMembers(java.lang.String gcName,java.util.Properties domainCredentials);
    public static native java.util.List<com.calvodex.erp.server.gathering.PublicFolder> getPublicFolders(java.lang.String gcName,java.util.Properties domainCredentials);
    public static native java.util.List<com.calvodex.erp.server.gathering.VirtualServer> getVirtualServers(java.lang.String gcName,java.util.Properties domainCredentials);
    public static native java.util.List<com.calvodex.erp.server.gathering.Connector> getConnectors(java.lang.String gcName, java.util.Properties domCred);
    public static native java.util.List<java.util.Properties> getSystemObjects(java.lang.String gcName,java.util.Properties domainCredentials);
    public static native java.util.List<java.util.Properties> getADUsers(java.lang.String gcName,java.util.Properties domainCredentials);
    public static native java.util.List<java.util.Properties> getAllOUs(java.lang.String gcName,java.util.Properties domainCredentials);
    public static native java.util.List<java.util.Properties> getRecipientPolicies(java.lang.String gcName,java.util.Properties domainCredentials);
    public static native java.util.HashSet<java.lang.String> getAllDepartments(java.lang.String gcName,java.util.Properties domainCredentials);
    public static native ArrayList GetMailBoxRights(String gcName,String name,Properties domCred);
    public static native java.util.List<java.util.Properties> getDomainControllers(java.lang.String gcName,java.util.Properties domainCredentials);
    public static native List<Properties> getDCProperties(Properties domCred);
    public static native Hashtable getPolicyStatus(Properties domCred,String machinename,String policy,String GPOsecuritydir,NativeException nativeEx, String mailboxAccountsString, AuditGPOCsvWriter auditGPOCsvWriter);
    public static native Properties getDomainDetails(Properties domCred, NativeException ne);
    public static native ArrayList manageSystemACL(Properties domCred,ArrayList userNames,ArrayList rights,String operation,NativeException ne);
    public static native ArrayList getSACL(Properties domCred,String domainName);
    public static native List<String> getMemberOf(String gcName, Properties domCred);
    public static native Hashtable GetSecurityDescriptorFromStringSD(Properties domCred,String stringSD, NativeException ne);
    public static native List<Properties> getComputerOSDetails(Properties domCred, String domainName);
    public static native List<Properties> getGroupMembersForUser(String gcName,ArrayList<String> groupNames,Properties domCred, NativeException ne);
    private static native boolean authenticateUser(String emailName,String user,String password,String isEDEX,String commanKey,String domainName);
    public static native String getValidDcName(Properties domCred,NativeException nativeEx);
    public static native Hashtable GetEventData(Properties domCred,String machineName,String domainName,String machineNames,String eventType,String sourceName,long startTime,long endTime,int[] fetchProps,String fetchRecordsInterval,int eventId,String inputFormat,NativeException nativeEx,List<EventLogCallbackHandler> audCallbackHandler);
    public static native void OpenEventLog(Properties domCred,String machineName,String domainName,int logFrom,String logUntil,int[] recordsToCollect,NativeException nativeEx);
    public static native ArrayList GetMachineDetails(String username,String gcName,String machineName,String serverName,String[] propsToFetch,String fetchRecordsInterval,Hashtable wmiComputerDataHashtable,int startIndex,int endIndex,String[][] opattribs,int[][] odattribsCouner,NativeException nativeException);
    public static native void getMailboxes(java.lang.String gcName, java.util.Properties domainCredentials, ArrayList<String> msgReceivers, NativeListener dataListener, NativeException nativeEx);
    public static native void getMailboxCustomAttributes(java.lang.String gcName, java.util.Properties domainCredentials, ArrayList<String> msgReceivers, NativeListener dataListener, NativeException nativeEx);
    public static native Hashtable getRetentionPolicies(java.lang.String gcName,  java.util.Properties domainCredentials, NativeException ne);
    public static native void gatherMailboxCreationTime(java.lang.String gcName,  java.util.Properties domainCredentials, NativeListener dataListener, NativeException ne);
    public static native ArrayList<String> setMailboxesAudit(String gcName,  java.util.Properties domainCredentials, String taskDetailXML[], boolean minusFlag, NativeException nativeEx);  
    public static native ArrayList<String> setUsersLogging(String gcName,  java.util.Properties domainCredentials, String taskDetailXML[], boolean minusFlag, NativeException nativeEx);
    public static native String getMailBoxRights(String machineName[], String domainName[], String gcName,  java.util.Properties domainCredentials, PowerShellNativeListener psListener, NativeException ne);
    
    public static native boolean ValidateLDAPSSL(String gcName, Properties domCred);
    public static native String GetLocalRootDomainNamingContext();
    public static native String getLogonUserName();
    
    /**
     * Asks GetMachineDetails for one operating-system record through a Win32_OperatingSystem
     * select and returns the Version property of the first Properties in the result. It returns
     * null when the list is null or empty, or when any exception is thrown, because the exception
     * is only printed.
     */
    public static String getOSVersion(String machineName,String domainName, String userName, String password)
    {
		String retVal = null;
		try 
		{
		    EmpUtil.logging(Level.INFO,"getOSVersion machineName="+machineName,"audit");
		    EmpUtil.logging(Level.INFO,"getOSVersion domainName="+domainName,"audit");
		    // Only these four property names are requested from the native side, and the caller
		    // reads just "Version" from them.
		    String[] propsToFetch=new String[]{"Name","WindowsDirectory","Version","OSArchitecture"};
		    NativeException ne = new NativeException();
            ArrayList list=GetMachineDetails(machineName,domainName,userName,password,propsToFetch,"select * from Win32_OperatingSystem",null,0,0,(String[][])null,(int[][])null, ne);
            Properties machineDetails = null;
            if(list!=null && list.size()>0)
            {
                // Only the first element is read; any further entries in the list are ignored.
                machineDetails=(Properties)list.get(0);
                retVal = machineDetails.getProperty("Version");
            }	    
            EmpUtil.logging(Level.INFO,"getOSVersion osversion="+retVal,"audit");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

    /**
     * Builds a DefaultGathering for the given user, resolving the domain's catalog name through
     * getGCNameForNetBiosName, and returns whatever validateOrganization reports. Any failure
     * leaves the result false rather than throwing, so callers cannot tell a rejected login from
     * an error.
     */
    public static boolean authenticateADUser(String domainName, String userName, String password, String isSSL, String gatheringType, boolean isLDAPEnabled)
    {
    	boolean retVal = false;
		try {
                    EmpUtil.log(Level.INFO, "DefaultGatheringUtil::authenticateADUser userName="+userName);
                
                    // The domain argument can be either a NetBIOS name or a full domain name,
                    // because the lookup matches both columns; when nothing matches, the name
                    // passed on is null.
                    DefaultGathering df = new DefaultGathering(userName, password, domainName, getGCNameForNetBiosName(domainName),null,isLDAPEnabled);
                    
		    // The inner catch keeps retVal false but still lets the outcome be logged under the
		    // gatheringType category on the next line.
		    try{
                         retVal = df.validateOrganization();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    
				    EmpUtil.logging(Level.INFO,"DefaultGatheringUtil::authenticateADUser retVal="+retVal, gatheringType);
				
		    }
		    catch(Exception ex)
		    {
			ex.printStackTrace();
		    }
		
		return retVal;
	}
    
    
    /**
     * Matches a Domains row whose DOMAIN_NETBIOS_NAME or DOMAIN_NAME equals the argument. For
     * example, "CORP" finds a row with NetBIOS name CORP even when its full name differs.
     */
    public static String getGCNameForNetBiosName(String netbiosName)
    {
      Criteria crit = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), netbiosName, QueryConstants.EQUAL,false);
      crit = crit.or(new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), netbiosName, QueryConstants.EQUAL,false));
      return getGCName(crit);
    }
  
    /**
     * Same lookup as above, but it matches only on the full DOMAIN_NAME column.
     */
    public static String getGCName(String domainName)
    {
        Criteria crit = new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
        return getGCName(crit);
    }
    /**
     * Loads the stored credentials for the domain ID into a Properties and hands them, with the
     * descriptor string, to the native converter. If an exception is thrown, the empty Hashtable
     * created first is returned instead.
     */
    public static Hashtable getSecurityDescFromSD(Long domainId, String securityDescStr)
    {
        Hashtable retVal = new Hashtable();
        try
        {
            Properties domainProperties = new Properties();
            DomainUtil.getDomainDetails(domainId, true, domainProperties);         
            NativeException ne = new NativeException();
            retVal = DefaultGatheringUtil.GetSecurityDescriptorFromStringSD(domainProperties, securityDescStr,ne);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        return retVal;
    }
  
    /**
     * Resolves a catalog name by combining the caller's Domains filter with a
     * Domains-to-Organizations join condition and reading GLOBAL_CATALOG from the Organizations
     * row that is fetched. Any failure is printed and null is returned.
     */
    public static String getGCName(Criteria crit)
    {
        String gc = null;
        try
        {
          Table table = Table.getTable("Domains");
          SelectQuery sq = new SelectQueryImpl(table);
          Column col = Column.getColumn(null, "*");
          sq.addSelectColumn(col);
          
            // The join condition is placed in the same Criteria as the caller's filter, so the
            // filter on Domains columns selects the organisation that owns the matching domain.
            Criteria c = new Criteria(Column.getColumn("Domains","ORG_ID"),Column.getColumn("Organizations", "ORG_ID"),QueryConstants.EQUAL);
          c = c.and(crit);
        
          Join join1 = new Join("Domains", "Organizations", c,  Join.INNER_JOIN);
          sq.addJoin(join1);
        
          DataObject dao = CommonUtil.getPersistence().get("Organizations", c);
          
          // Only the first Organizations row is read. If the filter matches domains of several
          // organisations, the others are ignored.
          Row rw = dao.getRow("Organizations");
          gc = (String)rw.get("GLOBAL_CATALOG");
        } 
        catch (Exception e){
        e.printStackTrace();
        }
        return gc;
    }
    
    /**
     * Reads the CREDENTIALS row with the given ID and copies its fields into a new Properties. On
     * any exception, whatever was already copied is returned, so callers may receive a partly
     * filled bag.
     */
    public static Properties getDomainCredentials(Long credentialsID){
    	Properties domainCredentials =  new Properties();
    	try{
    		DataObject dataObject = CommonUtil.getPersistence().get("CREDENTIALS",
 					 new Criteria(Column.getColumn("CREDENTIALS","CREDENTIAL_ID"),
 					 credentialsID,QueryConstants.EQUAL));
    		Row credentialsRow = dataObject.getFirstRow("CREDENTIALS");
    		// Properties is a Hashtable, so put rejects a null value with NullPointerException. A
    		// null DOMAIN_NAME therefore ends the copy here and yields an empty bag.
    		domainCredentials.put("DOMAIN_NAME",(String)credentialsRow.get("DOMAIN_NAME"));
    		// A row without a user name produces a bag with neither USER_NAME nor PASSWORD. Native
    		// callers then see only the domain name and the LDAPS flag.
    		if(credentialsRow.get("USER_NAME")!=null){
    			domainCredentials.put("USER_NAME",(String)credentialsRow.get("USER_NAME"));
    			// If USER_NAME is set but PASSWORD is null, put throws. The returned bag then
    			// holds DOMAIN_NAME and USER_NAME but no PASSWORD or USE_LDAPS.
    			domainCredentials.put("PASSWORD",(String)credentialsRow.get("PASSWORD"));
				}
    		// String concatenation stores the flag as its text form, so readers must compare
    		// strings rather than booleans.
    		domainCredentials.put("USE_LDAPS",""+DomainUtil.getIsLDAPSEnabled(DomainUtil.getDomainOrgId((String)credentialsRow.get("DOMAIN_NAME"))));
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return domainCredentials;
    }
    
    // Marks every row whose TIMESTAMP differs from the given one as deleted
    public static DataObject setDeleted(DataObject dao,String tableName,Timestamp date) throws Exception{
      // Rows stamped with the current gathering time keep their DELETED value. For example, with
      // rows stamped T1 and T2 and date T2, only the T1 row is flagged. Changes stay in the
      // DataObject until the caller persists it.
      Criteria c = new Criteria(Column.getColumn(tableName, "TIMESTAMP"), date, QueryConstants.NOT_EQUAL);
      Row r;
      for (Iterator<Row> it = dao.getRows(tableName, c); it.hasNext(); ){
        r = it.next();
        r.set("DELETED", Boolean.valueOf(true));
        dao.updateRow(r);
      }
      return dao;
    }
    
    
    /**
     * Upserts one row. columns and values are parallel arrays of equal length, and which positions
     * form the lookup key depends on the table. A match found in dao is overwritten and updated
     * there; otherwise a new row is built and added to writableDao, unless an equal row is already
     * present in writableDao.
     */
    public static Row setRow(DataObject writableDao,DataObject dao,String tableName, String[] columns,Object[] values)
    throws Exception
    {
        Row rw = null;
        // For PrivateStoresDaily, positions 1 and 2 narrow the candidates, and position 0, which
        // must be a Timestamp, picks the exact row.
        if (tableName.equals("PrivateStoresDaily")){
          Criteria c = new Criteria(Column.getColumn(tableName, columns[1]), values[1], QueryConstants.EQUAL);
          Criteria c1 = new Criteria(Column.getColumn(tableName, columns[2]), values[2], QueryConstants.EQUAL);
          
          c = c.and(c1);
          for (Iterator<Row> it = dao.getRows(tableName, c); it.hasNext(); ){
            rw = it.next();
            // rw is reset to null after each non-matching row, so it is non-null after the loop
            // only if a timestamp matched. For example, values {T, 5, 9} reuses the
            // store-5/server-9 row stamped T, and any other stamp leads to an insert.
            if (values[0].equals((Timestamp)rw.get(columns[0]))) break;
            rw = null;
          }
          
        }
        else if(tableName.equals("PublicStoresDaily")){
          // PublicStoresDaily is keyed on position 1, again with the timestamp at position 0
          // selecting the row.
          Criteria c = new Criteria(Column.getColumn(tableName, columns[1]), values[1], QueryConstants.EQUAL);
          for (Iterator<Row> it = dao.getRows(tableName, c); it.hasNext(); ){
            rw = it.next();
            if (values[0].equals((Timestamp)rw.get(columns[0]))) break;
            rw = null;
          }
          
        }
        else if (tableName.equals("DistributionMembers")){
          
            // DistributionMembers uses positions 0 and 4 as its key, so callers must put those two
            // identifying values in exactly those slots.
            Criteria c1 = new Criteria(Column.getColumn(tableName,columns[0]),values[0],QueryConstants.EQUAL,false);
          Criteria c2 = new Criteria(Column.getColumn(tableName,columns[4]),values[4],QueryConstants.EQUAL,false);
          Criteria c = c1.and(c2);
          rw = dao.getRow(tableName,c);
        }
        else if (tableName.equals("PrivateStoreServerMap")) {
            Criteria c1 = new Criteria(Column.getColumn(tableName, columns[0]), values[0], QueryConstants.EQUAL, false);
            Criteria c2 = new Criteria(Column.getColumn(tableName, columns[1]), values[1], QueryConstants.EQUAL, false);
            Criteria c = c1.and(c2);
            rw = dao.getRow(tableName,c);
          }
        else if(tableName.equals("DriveVolume")){
            // DriveVolume uses a three-part key of positions 0, 1 and 2.
            Criteria c1 = new Criteria(Column.getColumn(tableName,columns[0]),values[0],QueryConstants.EQUAL);
          Criteria c2 = new Criteria(Column.getColumn(tableName,columns[1]),values[1],QueryConstants.EQUAL,false);
            Criteria c3 = new Criteria(Column.getColumn(tableName,columns[2]),values[2],QueryConstants.EQUAL,false);
            Criteria c = c1.and(c2);
          c=c.and(c3);
            rw = dao.getRow(tableName,c);
        }
        else if (tableName.equals("CREDENTIALS")) {
            //do nothing
        } 
        else {
          // Every other table is keyed on position 0 alone, so that column must identify a row
          // uniquely.
          Criteria c = new Criteria(Column.getColumn(tableName, columns[0]), values[0], QueryConstants.EQUAL,false);
          rw = dao.getRow(tableName, c);
        }
        
        // A CREDENTIALS call never searches, so it always reaches this branch and builds a new
        // row.
        if (rw == null){
          rw = new Row(tableName);
        // If values is shorter than columns, this loop throws ArrayIndexOutOfBoundsException
        // before anything is added.
        for (int i = 0; i < columns.length; i++) {
          rw.set(columns[i], values[i]);
        }
          // findRow checks writableDao for an equal row, so calling twice with the same data in
          // one pass adds it only once; the second call just logs.
          if(writableDao.findRow(rw)==null){
            writableDao.addRow(rw);
          }else{
            EmpUtil.emplog(2,"Duplicate Entry found for Database Copies field for Mailbox Database");
            EmpUtil.emplog(2,"TableName :: "+tableName);
            EmpUtil.emplog(2,"Row ::"+rw);
          }
        }
        else
        {
          for (int i = 0; i < columns.length; i++) {
            rw.set(columns[i], values[i]);
          }
          // The update is recorded in dao, not writableDao, so the caller has to persist both
          // objects.
          dao.updateRow(rw);
        }
        return rw;
    }

    /**
     * Copies parallel arrays onto a row in place. Nothing is recorded in a DataObject, so the
     * caller still has to call updateRow.
     */
    public static void setColumn(Row rw, String[] columns,Object[] values)
    {
        for (int i = 0; i < columns.length; i++)
          rw.set(columns[i], values[i]);
    }

    /**
     * Recounts non-deleted Servers per ROUTE_ID into RoutingGroups.SERVER_COUNT, then per DAG_ID
     * into DatabaseAvailGroups. Each table is loaded whole and saved once, after its loop. Groups
     * that are absent from a count result keep their previous SERVER_COUNT.
     */
    public static void populateServerCount()
    throws Exception
    {
      EmpUtil.log(2,"populateServerCount method begin...");
      Persistence per = CommonUtil.getPersistence();
      Criteria c = null;
      
      // A null Criteria loads every RoutingGroups row, so each ROUTE_ID returned by the count
      // query can be matched in memory.
      DataObject dao = per.get("RoutingGroups", c);
      
      Connection connection = null;
      Statement statement = null;
      ResultSet resultSet = null;
      try
      {
        String sqlQuery = "SELECT COUNT(*) as SERVER_COUNT,ROUTE_ID FROM Servers WHERE DELETED = "+DBUtil.getDBBooleanValue("FALSE")+" GROUP BY ROUTE_ID";
        RelationalAPI relAPI = RelationalAPI.getInstance();
        connection = relAPI.getConnection();
        statement = connection.createStatement();
        resultSet = statement.executeQuery(sqlQuery);
        while (resultSet.next()) {
          c = new Criteria(Column.getColumn("RoutingGroups", "ROUTE_ID"), resultSet.getObject("ROUTE_ID"), QueryConstants.EQUAL);
          Row r = dao.getRow("RoutingGroups", c);
          // A count for a route with no loaded RoutingGroups row is skipped.
          if (r != null) {
            r.set("SERVER_COUNT", resultSet.getObject("SERVER_COUNT"));
            dao.updateRow(r);
          }
        }
        per.update(dao);

        c = null;

        DataObject DAGDataObject = per.get("DatabaseAvailGroups", c);
        if(DAGDataObject!=null){
        	sqlQuery = "SELECT COUNT(*) as SERVER_COUNT,DAG_ID FROM Servers WHERE DELETED = "+DBUtil.getDBBooleanValue("FALSE")+" GROUP BY DAG_ID";
        	// Executing again on the same Statement closes the previous ResultSet under JDBC
        	// rules, so the finally block only needs to close the last one.
        	resultSet = statement.executeQuery(sqlQuery);
            while (resultSet.next()) {
                c = new Criteria(Column.getColumn("DatabaseAvailGroups", "DAG_ID"), resultSet.getObject("DAG_ID"), QueryConstants.EQUAL);
                Row r = DAGDataObject.getRow("DatabaseAvailGroups", c);
                if (r != null) {
                	r.set("SERVER_COUNT", resultSet.getObject("SERVER_COUNT"));
                	DAGDataObject.updateRow(r);
                }
              }
            per.update(DAGDataObject);
        }
      }
      catch (Exception e){
        throw e;
      }
      finally
      {
        // Cleanup runs even when the exception is rethrown, so the pooled connection is always
        // released.
        DBUtil.safeClose(resultSet,statement,connection);
      }
      EmpUtil.log(2,"populateServerCount method end...");
    }

    /**
     * Recomputes PRIVATE_STORE_COUNT and then PUBLIC_STORE_COUNT on every Servers row from the
     * non-deleted store tables. A zero or missing count is stored as null rather than 0, and both
     * passes are saved by one update at the end.
     */
    public static void populateStoresCount()
    throws Exception
    {
      EmpUtil.log(2,"populateStoresCount method begin...");
      Persistence per = CommonUtil.getPersistence();
      Criteria c = null;
      
      DataObject dao = per.get("Servers", c);
      
      Connection connection = null;
      Statement statement = null;
      ResultSet resultSet = null;
      try
      {
        String sqlQuery = "SELECT COUNT(*) as PRIVATE_STORE_COUNT,SERVER_ID FROM PrivateStores WHERE DELETED = "+DBUtil.getDBBooleanValue("FALSE")+" GROUP BY SERVER_ID";
        RelationalAPI relAPI = RelationalAPI.getInstance();
        connection = relAPI.getConnection();
        statement = connection.createStatement();
        resultSet = statement.executeQuery(sqlQuery);
        ArrayList<Long> serverIds = new ArrayList<Long>();
        while (resultSet.next()) {
          c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), resultSet.getObject("SERVER_ID"), QueryConstants.EQUAL);
          // The cast requires the driver to return SERVER_ID as a Long. Any other type throws
          // ClassCastException, which is rethrown to the caller.
          serverIds.add((Long) resultSet.getObject("SERVER_ID"));
          Row r = dao.getRow("Servers", c);
          if (r != null) {
              // Parsing the text form accepts whatever numeric type the driver returns for
              // COUNT(*), whether Integer, Long or BigDecimal.
              Long count = Long.parseLong(resultSet.getObject("PRIVATE_STORE_COUNT").toString());
              if(count == 0L)
            r.set("PRIVATE_STORE_COUNT", null);
              else
            r.set("PRIVATE_STORE_COUNT", Integer.valueOf(count.intValue()));
            dao.updateRow(r);
          }
        }
        
        // Servers without any private store get their count cleared
        Criteria crit = new Criteria(Column.getColumn("Servers","SERVER_ID"),serverIds.toArray(),QueryConstants.NOT_IN);
        Iterator it = dao.getRows("Servers",crit);
        while(it.hasNext()){
            Row serverRow = (Row)it.next();
            serverRow.set("PRIVATE_STORE_COUNT",null);
            dao.updateRow(serverRow);
        }
        
        String SQLQuery = "SELECT COUNT(*) as PUBLIC_STORE_COUNT,SERVER_ID FROM PublicStores WHERE DELETED = "+DBUtil.getDBBooleanValue("FALSE")+" GROUP BY SERVER_ID";
        resultSet = statement.executeQuery(SQLQuery);
        ArrayList<Long> publicServerIds = new ArrayList<Long>();
        while (resultSet.next()) {
          c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), resultSet.getObject("SERVER_ID"), QueryConstants.EQUAL);
          publicServerIds.add((Long) resultSet.getObject("SERVER_ID"));
          Row r = dao.getRow("Servers", c);
          if (r != null) {
            Long count = Long.parseLong(resultSet.getObject("PUBLIC_STORE_COUNT").toString());
            if(count == 0L)
                    r.set("PUBLIC_STORE_COUNT", null);
            else
                    r.set("PUBLIC_STORE_COUNT", Integer.valueOf(count.intValue()));
            dao.updateRow(r);
          }
        }
        
        // Servers without any public store get their count cleared
        it = dao.getRows("Servers",new Criteria(Column.getColumn("Servers","SERVER_ID"),publicServerIds.toArray(),QueryConstants.NOT_IN));
        while(it.hasNext()){
            Row serverRow = (Row)it.next();
            serverRow.set("PUBLIC_STORE_COUNT",null);
            dao.updateRow(serverRow);
        }
        
        // Both the private and the public counts reach the database only here; an exception
        // earlier saves neither.
        per.update(dao);
      }
      catch (Exception e){
        throw e;
      }
      finally
      {
        DBUtil.safeClose(resultSet,statement,connection);
      }
      EmpUtil.log(2,"populateStoresCount method end...");
    }

    /**
     * Recomputes mailbox counts in three stages. First, the organisation's Servers are reset to 0
     * and then filled from Mailbox counts per server. Next, that date's PrivateStoresDaily rows
     * are reset to null and filled per store. Finally, the organisation's OrganizationSummary gets
     * the total over its servers.
     */
    public static void populateMailboxCount( Long orgId ,Timestamp date)
    throws Exception
    {
      EmpUtil.log(2,"populateMailboxCount method begin...");
      Persistence per = CommonUtil.getPersistence();
      Criteria c = null;
      
      c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
      DataObject dao = per.get("Servers", c);
      
      Row r;
      // A null Criteria walks every loaded row, which here means only the given organisation's
      // servers. Servers without mailboxes therefore end with 0, not their old count.
      for (Iterator<Row> it = dao.getRows("Servers", (Criteria)null); it.hasNext(); ) {
        r = it.next();  
        r.set("MAILBOX_COUNT", Long.valueOf(0L));
        dao.updateRow(r);
      }
      
      Connection connection = null;
      Statement statement = null;
      ResultSet resultSet = null;
    
      try
      {
        // The count covers servers of every organisation, but only rows loaded for orgId can
        // match, so counts for other organisations are dropped.
        String sqlQuery = "SELECT COUNT(*) as MAILBOX_COUNT,SERVER_ID FROM Mailbox WHERE DELETED = "+DBUtil.getDBBooleanValue("FALSE")+" GROUP BY SERVER_ID";
        RelationalAPI relAPI = RelationalAPI.getInstance();
        connection = relAPI.getConnection();
        statement = connection.createStatement();
        resultSet = statement.executeQuery(sqlQuery);
        boolean updateDao = false;
        while (resultSet.next()) {
          c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), resultSet.getObject("SERVER_ID"),QueryConstants.EQUAL);
          r = dao.getRow("Servers", c);
          if (r != null) {
            r.set("MAILBOX_COUNT", resultSet.getObject("MAILBOX_COUNT"));
            dao.updateRow(r);
            updateDao = true;
          }
        }
        // Saving happens even when no count row matched a loaded server, so the zero reset above
        // is kept as well.
        per.update(dao);  

        c = new Criteria(Column.getColumn("PrivateStoresDaily", "DATE"), date, QueryConstants.EQUAL);
      
        dao = per.get("PrivateStoresDaily", c);
       
        // Rows for this date are cleared to null first, so stores without mailboxes end empty.
        // Like the server reset, this is saved even if no count matched.
        for (Iterator<Row> it1 = dao.getRows("PrivateStoresDaily", (Criteria)null); it1.hasNext(); ) {
          r = it1.next();  
          r.set("MAILBOX_COUNT", null);
          dao.updateRow(r);
        }
        updateDao = false;
        // MAX(SERVER_ID) yields one server per store, so the row can be matched on the
        // store-and-server pair. For example, store 7 with mailboxes on servers 2 and 4 updates
        // only the row for (7, 4).
        sqlQuery = "SELECT COUNT(*) as MAILBOX_COUNT,PRIVATE_STORE_ID,MAX(SERVER_ID) as SERVER_ID FROM Mailbox WHERE DELETED = "+DBUtil.getDBBooleanValue("FALSE")+" GROUP BY PRIVATE_STORE_ID";
        resultSet = statement.executeQuery(sqlQuery);
        while (resultSet.next()) {
          c = new Criteria(Column.getColumn("PrivateStoresDaily", "PRIVATE_STORE_ID"), resultSet.getObject("PRIVATE_STORE_ID"), QueryConstants.EQUAL);
          Criteria c1 = new Criteria(Column.getColumn("PrivateStoresDaily", "SERVER_ID"),resultSet.getObject("SERVER_ID"), QueryConstants.EQUAL);
          c = c.and(c1);
          r = dao.getRow("PrivateStoresDaily", c);
          if (r != null) {
            r.set("MAILBOX_COUNT", resultSet.getObject("MAILBOX_COUNT"));
            dao.updateRow(r);
            updateDao = true;
          }
        }
        
        per.update(dao);
        
        c = null;
        // The whole OrganizationSummary table is loaded, and the org's row is picked in memory by
        // the Criteria inside the loop.
        dao = per.get("OrganizationSummary", c);
        sqlQuery = "SELECT COUNT(*) as MAILBOX_COUNT FROM Mailbox INNER JOIN Servers ON Mailbox.SERVER_ID=Servers.SERVER_ID WHERE Mailbox.DELETED = "
                +DBUtil.getDBBooleanValue("FALSE")+" AND Servers.ORG_ID="+orgId;
        resultSet = statement.executeQuery(sqlQuery);
        // A COUNT without GROUP BY returns exactly one row, so this loop runs once and sets the
        // org total, which is 0 when the org has no mailboxes.
        while (resultSet.next()) {
          c = new Criteria(Column.getColumn("OrganizationSummary", "ORG_ID"), orgId, QueryConstants.EQUAL);
          r = dao.getRow("OrganizationSummary", c);
          if (r != null) {
            r.set("MAILBOX_COUNT", resultSet.getObject("MAILBOX_COUNT"));
            dao.updateRow(r);
          }
        }
        per.update(dao);
      }
      catch (Exception e){
        throw e;
      }
      finally
      {
        DBUtil.safeClose(resultSet,statement,connection);
      }
      EmpUtil.log(2,"populateMailboxCount method end...");
    }

    /**
     * Counts the organisation's non-deleted groups of the distribution type, excluding those whose
     * MAIL_NICK_NAME is '-1'. The result is written to DISTRIBUTION_GROUP_COUNT on its
     * OrganizationSummary row through the lite persistence service.
     */
    public static void populateDLCount( Long orgId )
    throws Exception
    {
      EmpUtil.log(2,"populateDLCount method begin...");
      Connection connection = null;
      Statement statement = null;
      ResultSet resultSet = null;
      try {
        String sqlQuery = "SELECT COUNT(*) as GROUP_COUNT FROM DistributionGroups WHERE  (DistributionGroups.MAIL_NICK_NAME != '-1' AND (DistributionGroups.GROUP_TYPE = 'erp.report.distributionLists.distList.type_distribution') AND ((DistributionGroups.ORG_ID = "+orgId+") AND (DistributionGroups.DELETED = "+DBUtil.getDBBooleanValue("FALSE")+")))";
        RelationalAPI relAPI = RelationalAPI.getInstance();
        connection = relAPI.getConnection();
        statement = connection.createStatement();
        resultSet = statement.executeQuery(sqlQuery);	
        Criteria c = new Criteria(Column.getColumn("OrganizationSummary", "ORG_ID"), orgId, QueryConstants.EQUAL);	
        DataObject orgSummary = CommonUtil.getPersistence().get("OrganizationSummary", c);	
        // The ungrouped COUNT gives a single row, so the summary is written once. If the org has
        // no summary row, nothing is stored.
        while (resultSet.next()) {
          if((orgSummary!=null)&&(!orgSummary.isEmpty())){
            // getRow without a filter takes the first row, which is the org's own because the load
            // above filtered on ORG_ID.
            Row summaryRow = orgSummary.getRow("OrganizationSummary");	
            summaryRow.set("DISTRIBUTION_GROUP_COUNT", resultSet.getObject("GROUP_COUNT"));	
            orgSummary.updateRow(summaryRow);	
            CommonUtil.getPersistenceLite().update(orgSummary);	
          }
        }
      } catch (Exception e) {
        throw e;
      } finally {
        DBUtil.safeClose(resultSet,statement,connection);
      }
      EmpUtil.log(2,"populateDLCount method end...");
    }
    
      /**
       * Seeds the per-organisation status-message rows once. It returns early if the org already
       * has an OrgStatusMessages row; otherwise it loads the XML template, substitutes the org ID
       * and persists every row of every table in one update. Any failure is printed and nothing is
       * saved.
       */
      public static void initializeErrorStatusDetails(Long organisationId){
            try
            {
                Criteria c = new Criteria(Column.getColumn("OrgStatusMessages", "ORG_ID"), organisationId, QueryConstants.EQUAL);
                DataObject orgSpecificDO = CommonUtil.getPersistence().get("OrgStatusMessages", c);
                // The presence of any row for this org counts as already seeded, so a partial seed
                // is never completed here.
                Row tempRow = orgSpecificDO.getRow("OrgStatusMessages");
                if(tempRow!=null)
                    return ;
        
                // The template path is relative to the server.dir system property; if that
                // property is unset, the path begins with "null".
                String fileName = System.getProperty("server.dir")+File.separator+"conf/erp/error-status-dynamic.xml";
                DataObject dataObject = Xml2DoConverter.transform(fileName);
		
                List tableNameList = dataObject.getTableNames();
                String tableName = null;
                DataObject origDO = CommonUtil.getPersistence().constructDataObject();
                for( Object tableNameObject :  tableNameList)
                {
                    tableName = (String)tableNameObject;
                    Iterator iterator  = dataObject.getRows(tableName);
                    while(iterator.hasNext())
                    {
                        Row row = (Row)iterator.next();
                        List columnList = row.getColumns();
                        for( Object columnListObject :  columnList)
                        {
                            String columnName = (String)columnListObject;
                            Object rowValue = row.get(columnName);
                            if(rowValue==null)continue;
                            String stringValue = rowValue.toString();
                            // Template values carry an %orgId% placeholder that becomes the organisation id
                            if(stringValue.contains("%orgId%"))
                            {
                                stringValue=stringValue.replaceAll("%orgId%", ""+organisationId);
                                // The replaced text is parsed as a Long, so a column that uses the
                                // placeholder must hold nothing else but digits. For example,
                                // "%orgId%" with org 12 becomes 12L, while "x%orgId%" throws and
                                // stops the whole seed.
                                row.set(columnName,Long.parseLong(stringValue));
                            }
                        }
                        // Rows are moved from the template DataObject into a fresh one, so the
                        // update inserts them as new rows.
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
      
      /**
       * On a trial licence ("T") where the NT_SERVICE_INSTALLED parameter is not true, this looks
       * at the last ten days of 'Mailbox Account Properties' schedule runs. It raises the
       * INSTALL_AS_SERVICE status message when enough runs succeeded. All errors are printed and
       * swallowed.
       */
      public static void checkForServerWaningMsgs() {
          
          boolean serviceInstalledFlag = false;
          
          try {
              
            // Boolean.valueOf(String) is true only for "true" in any case, so a missing or null
            // parameter counts as not installed.
            serviceInstalledFlag = Boolean.valueOf(CommonUtil.getSymParameter("NT_SERVICE_INSTALLED"));
              
            if(LicenseUtil.getLicenseType().equalsIgnoreCase("T") && !serviceInstalledFlag){
          
                Connection connection = null;
                Statement statement = null;
                ResultSet resultSet = null;
          
                try {
                RelationalAPI relAPI = RelationalAPI.getInstance();
                connection = relAPI.getConnection();
                statement = connection.createStatement();

                // The pattern prints the time part as literal text, so the cutoff is midnight at
                // the start of the day ten days back, compared as a string.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00.0");
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -10);
                Date date = cal.getTime();
                QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                String tableQuery = queryGenerator.getQuery("ServerWarnings");
                // The generated expression serves both as the compared value and as a grouping key
                // together with SCHEDULE_ID. Each result row is one group, reported with the
                // lowest status text in that group.
                String sqlQuery = "select min(task_execution_status) as taskStatus from schedule_audit inner join taskengine_task on taskengine_task.task_id=schedule_audit.task_id where taskengine_task.task_name like 'Mailbox Account Properties' and "+ tableQuery +" > '" + sdf.format(date) + "' GROUP BY "+ tableQuery +", schedule_audit.SCHEDULE_ID";

                resultSet = statement.executeQuery(sqlQuery);
                int schedulesCount = 0;
                int failedSchedules = 0;
                while (resultSet.next()) {
                    schedulesCount++;
                    String taskStatus = resultSet.getString("taskStatus");
                    // A null status would throw here, and the inner catch would skip the message
                    // for this run.
                    if(taskStatus.equalsIgnoreCase("FAILURE"))
                        failedSchedules++;
                }
                
                // Suggest installing as a service once the trial has run mostly successful schedules
                if(schedulesCount >= 7 && failedSchedules <= 2)
                    StatusMessageHandler.updateStatusMessage("SERVICE_INSTALLATION", "INSTALL_AS_SERVICE", true, true, new JSONObject());
                
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DBUtil.safeClose(resultSet, statement, connection);
                }
            }  
          } catch(Exception e){
              e.printStackTrace();
          }
    }
    
    /**
     * Delegates to the native check and turns any Exception into false. Errors such as
     * UnsatisfiedLinkError are not Exceptions, so they still propagate to the caller.
     */
    public static boolean validateLDAPSSSL(String gcName, Properties domCred, List domainControllers)
    {
    	try
    	{
    		return ValidateLDAPSSL(gcName, domCred);
    	}
    	catch(Exception exp)
    	{
    		exp.printStackTrace();
    		return false;
    	}
    }
}
