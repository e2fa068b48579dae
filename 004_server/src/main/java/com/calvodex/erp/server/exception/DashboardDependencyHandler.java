/*
 * Checks whether an organisation's Exchange monitoring dashboard can run, and carries out the
 * follow-up actions its dependency screen asks for. checkStatus first verifies that .NET and
 * PowerShell are installed, then optionally checks for database availability groups, then reduces
 * the stored PowerShellMonitor error codes to one by priority. Each outcome, including the
 * "Running" state, is reported by throwing a ModuleException, so a normal return means no
 * reportable state. checkActions runs either test-user creation across the organisation's servers
 * or a retest of servers in error. Both paths feed back into the PowerShellMonitor and dependency
 * status rows that the next checkStatus reads.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DashboardDependencyHandler implements DependencyHandler{

    private static Logger logger = Logger.getLogger("GatheringLogger");
    
    /**
     * Dispatches on the action name without regard to case. Any other action name returns true. A
     * failure inside a known action, such as a missing or non-numeric "orgId", is printed and
     * leaves the result false.
     */
    public boolean checkActions(String action, HashMap params, String gatheringType){
        
        boolean retVal = false;
        
        if(action.equalsIgnoreCase("createTestUser")){
            try{
                retVal = createTestUserMbx(params, gatheringType);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        else if(action.equalsIgnoreCase("testPowershellConnection")){
            try{
                // The same dependency type is read by showRemotePSError and written by
                // testPowershellConnection, so the error list and the retest stay in step.
                String dependencyType = "MONITOR_AUDIT_PS";
                Long orgID = Long.parseLong(params.get("orgId").toString());
                ArrayList<String> errorServerList = DependencyDBHandler.geterrorServerList(orgID, dependencyType, gatheringType);
                retVal = testPowershellConnection(errorServerList,orgID, gatheringType);             
            }catch(Exception e){
                e.printStackTrace();
            }           
        }
        else
            retVal = true;
               
        return retVal;
    }
    
    /**
     * Every failing check ends in a thrown ModuleException rather than a return value.
     */
    public void checkStatus(Long orgId, HashMap typeIdMap) throws Exception {
        ModuleException me = null;
        boolean pwrInstalled=PowerShellServerDBHandler.isPowerShellInstalled("monitor");
        boolean isNetInstalled=PowerShellServerDBHandler.isDotNetInstalled("monitor");
        
        // The combined case must be tested first; otherwise a host missing both would only be
        // reported as missing .NET.
        if(!isNetInstalled && !pwrInstalled){
            me = ModuleExceptionFactory.getException("DAG_EXCHANGE","BOTH_NET_PS","MonitoringDashboard","-1",null,null,orgId, "monitor");
            throw me;
        }
        else if(!isNetInstalled){
            me = ModuleExceptionFactory.getException("DAG_EXCHANGE","DOT_NET","MonitoringDashboard","-1",null,null,orgId, "monitor");
            throw me;
        }
        else if(!pwrInstalled){
            me = ModuleExceptionFactory.getException("DAG_EXCHANGE","POWERSHELL_NOT_INSTALLED","MonitoringDashboard","-1",null,null,orgId, "monitor");
            throw me;
        }
        else{  
            try{
                // typeIdMap must hold a Boolean under "DAG". When it is true, an empty
                // availability group table is reported before any monitor error code.
                if((Boolean)typeIdMap.get("DAG"))
                    checkDatabaseAvailGroups(orgId);
                checkCurrentStatus(orgId,typeIdMap);
            }catch(ModuleException me1){
                throw me1;
            }
        }        
    }

    /**
     * Reads the PowerShellMonitor rows whose report config belongs to orgId and is neither deleted
     * nor disabled. It reduces their error codes to the single highest-priority code and throws
     * the matching exception. A null ERROR_CODE counts as "-1".
     */
    public static void checkCurrentStatus(Long orgId, HashMap typeIdMap) throws Exception{
		DataObject powershellDO=null;
	    SelectQuery sq = new SelectQueryImpl(Table.getTable("PowerShellMonitor"));			
		Column column = Column.getColumn("PowerShellMonitor", "*");
		ArrayList<Column> columnList=new ArrayList<Column>();
		columnList.add(column);
		sq.addSelectColumns(columnList);		
		// The org filter sits in the join condition, so monitors of other organisations never
		// reach the result.
		Criteria orgCriteria = new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"),orgId, QueryConstants.EQUAL);
		Criteria reportCriteria = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"),Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), QueryConstants.EQUAL);
		Join join = new Join("PowerShellMonitor","AUDReportConfig",orgCriteria.and(reportCriteria),Join.INNER_JOIN);
		sq.addJoin(join);
		Criteria deletedCriteria = new Criteria(Column.getColumn("AUDReportConfig", "DELETED"),false, QueryConstants.EQUAL);
		Criteria enabledCriteria = deletedCriteria.and(new Criteria(Column.getColumn("AUDReportConfig", "IS_ENABLED"),true, QueryConstants.EQUAL));		
		sq.setCriteria(enabledCriteria);		
		powershellDO = CommonUtil.getPersistence().get(sq);
		Iterator iterator=null;
		ArrayList<String> exceptions=new ArrayList<String>();
		ArrayList<Integer> exceptionPriority=new ArrayList<Integer>();

		//Exception priority
		exceptionPriority.add(0);
		exceptionPriority.add(405);
		exceptionPriority.add(404);
		exceptionPriority.add(407);
		exceptionPriority.add(409);
		exceptionPriority.add(402);
		exceptionPriority.add(410);
		exceptionPriority.add(411);
		exceptionPriority.add(412);
		exceptionPriority.add(-1);
		// Starts at the index of -1, so with no rows, or only codes missing from the list, the
		// result is -1 and no exception is thrown. Any listed code ranks before -1 and lowers it.
		int bestIndex=9;

		ModuleException me=null;
		String errorCode = "";
		iterator = powershellDO.getRows("PowerShellMonitor");
		while(iterator.hasNext()) {
			Row dbRow = (Row) iterator.next();

			errorCode = "-1";			
			if(dbRow.get("ERROR_CODE")!=null)
				errorCode = (String) dbRow.get("ERROR_CODE");

			exceptions.add(errorCode);
		}
		

		// Code 499 is not in the priority list, so it is only reported here. That happens when
		// showRemotePSError finds at least three quarters of the servers in error; otherwise 499
		// is ignored.
		if(exceptions.contains("499")){
			if(showRemotePSError(orgId, "monitor")){
						me = ModuleExceptionFactory.getException("DAG_EXCHANGE",
								"499","Remote Powershell and Timeout Error",
								"-1",null,null,orgId, "monitor");
						throw me;
			}
		}
	


		// Codes missing from the list give indexOf -1 and are skipped. A non-numeric code makes
		// Integer.parseInt throw NumberFormatException out of this method. For example, codes
		// "402" and "405" sit at indexes 5 and 1, so 405 (Wrong Credentials) is reported. If any
		// row holds "0", index 0 wins and "Running" is thrown.
		for(int i=0;i<exceptions.size();i++){
			int index = exceptionPriority.indexOf(Integer.parseInt(exceptions.get(i)));
			if(index < bestIndex && index >= 0 )
				bestIndex = index;
		}
		
		errorCode = String.valueOf(exceptionPriority.get(bestIndex));


		
		// A healthy state is also delivered as an exception, so callers tell states apart by the
		// exception's code.
		if(errorCode.equals("0")){		       						
			me = ModuleExceptionFactory.getException("DAG_EXCHANGE",
			        	"0","Running",
			        		"-1",null,null,orgId, "monitor");
			throw me;
		}

		if(errorCode.equals("402")){		       						
			me = ModuleExceptionFactory.getException("DAG_EXCHANGE",
			        	"402","Remote Powershell Error",
			        		"-1",null,null,orgId, "monitor");
			throw me;
		}

		if(errorCode.equals("404")){		       						
			me = ModuleExceptionFactory.getException("DAG_EXCHANGE",
			        	"404","Privilege Issue",
			        		"-1",null,null,orgId, "monitor");
			throw me;
		}			

		if(errorCode.equals("407")){		       						
			me = ModuleExceptionFactory.getException("DAG_EXCHANGE",
			        	"407","Privilege Issue",
			        		"-1",null,null,orgId, "monitor");
			throw me;
		}	

		if(errorCode.equals("405")){		       						
			me = ModuleExceptionFactory.getException("DAG_EXCHANGE",
		        	"405","Wrong Credentials",
		        		"-1",null,null,orgId, "monitor");
			throw me;
		}

		// Codes 409, 411 and 412 are only reported when typeIdMap marks "CAS" true. Otherwise the
		// method returns normally for them.
		if(errorCode.equals("409") && (Boolean) typeIdMap.get("CAS")){		       						
			me = ModuleExceptionFactory.getException("DAG_EXCHANGE",
		        	"409","Unable to Execute Commands test user missing",
		        		"-1",null,null,orgId, "monitor");
			throw me;
		}

		if(errorCode.equals("411") && (Boolean) typeIdMap.get("CAS")){		       						
			me = ModuleExceptionFactory.getException("DAG_EXCHANGE",
		        	"411","Unable to Execute Commands using test user",
		        		"-1",null,null,orgId, "monitor");
			throw me;
		}

		if(errorCode.equals("410")){		       						
			me = ModuleExceptionFactory.getException("DAG_EXCHANGE",
		        	"410","Server Version Issue",
		        		"-1",null,null,orgId, "monitor");
			throw me;
		}

		// 412 is the code that updateStatus(Long) writes over 409 after a test user is created.
		if(errorCode.equals("412") && (Boolean) typeIdMap.get("CAS")){		       						
			me = ModuleExceptionFactory.getException("DAG_EXCHANGE",
		        	"412","Wait till next schedule is run",
		        		"-1",null,null,orgId, "monitor");
			throw me;
		}

    }
    
    /**
     * Throws EMPTY_DAG when the organisation has no DatabaseAvailGroups row, and returns quietly
     * otherwise.
     */
    private void checkDatabaseAvailGroups(Long orgId) throws Exception{
        
        DataObject dobj=null;        
        ModuleException me=null;
        Criteria c = new Criteria(Column.getColumn("DatabaseAvailGroups","ORG_ID"),orgId,QueryConstants.EQUAL);
        
        dobj = CommonUtil.getPersistence().get("DatabaseAvailGroups",c);
        
        if(dobj.isEmpty()){
            me = ModuleExceptionFactory.getException("DAG_EXCHANGE","EMPTY_DAG","NO_ROWS","-1",null,null,orgId, "monitor");;
            throw me;
        }                

    }
    
    public void updateStatus(HashMap<String, String> inputs) {
    }
    
    private void updateStatus(Long orgId, Integer status, String moduleName,
            String apiName, String errorCode, String userName, String domainName) {
    }
    
    public static boolean executeCmdlet(Long orgID) throws Exception {	   	    
		return true;

    }
    
    public String getRegistryValues(String path, String key){
        
        String type = null;
        return type;
    }
    
    /**
     * Needs "orgId", "PASSWORD" and "USERNAME" in params. It looks up the DNS name of the
     * credential domain, then tries each server from the server URI map until one creates the test
     * user. Any exception is printed and leaves the result false.
     */
    private boolean createTestUserMbx(HashMap params, String gatheringType){
        
        boolean retVal = false;
	String domainDNSName = "";
        try{
        logger.log(Level.INFO,"DashboardDependencyHandler::createTestUser begins:");
        Long orgID = Long.parseLong(params.get("orgId").toString());
        String pwd = params.get("PASSWORD").toString();
        String testUserName = params.get("USERNAME").toString();
        
        //Credential Properties
        Hashtable<String, String >credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgID);
        String user = credentialMap.get("userName");
        String passWord = null;
        // The stored password is read only when a user name exists. When no user name exists, the
        // Properties stay empty and the native call gets no credentials.
        if(user != null){
            passWord = credentialMap.get("password");
        }   
        String domain = credentialMap.get("domainName");
        Properties credentials = new Properties();
        if(user != null){
            credentials.put("USER_NAME",user );
            credentials.put("DOMAIN_NAME",domain);
            credentials.put("PASSWORD", passWord);
        }else {
            logger.log(Level.INFO,"DashboardDependencyHandler:username is null.");
	    user = "";
        }
		// A failed domain lookup, including a null domain from the credentials, ends the attempt
		// and no test user is created.
		try{
		// The credential domain may be either a NetBIOS name, compared in upper case, or a full
		// domain name. The first matching Domains row supplies the DNS name.
		Criteria c = new Criteria(Column.getColumn("Domains","DOMAIN_NETBIOS_NAME"),domain.toUpperCase(),QueryConstants.EQUAL,false);
		c = c.or(new Criteria(Column.getColumn("Domains","DOMAIN_NAME"),domain,QueryConstants.EQUAL,false));
		DataObject dao = CommonUtil.getPersistence().get("Domains",c);
		Row rw = dao.getRow("Domains");
		domainDNSName = (String) rw.get("DOMAIN_DNS_NAME");
		}catch(Exception e){
			throw e;
		}
		// For test user name T and DNS name D, the principal name becomes T@D and the
		// organisational unit becomes D in upper case followed by "/Users".
		String uPN = testUserName + "@" + domainDNSName;
        String orgUnit = domainDNSName.toUpperCase() + "/Users";

        //GATHERING SERVER PROPERTIES  
        HashMap<String, String>serverUriMap = PowerShellOrgDBHandler.getServerUriMap(orgID, gatheringType);
		Iterator mapIterator = serverUriMap.keySet().iterator();
        String connectionUri = null;
        String connectionServerName = null;
        String severity = null;
        // Servers are tried in the map's iteration order. A fresh NativeException per attempt
        // keeps an earlier server's failure from being read as this server's result.
        while(mapIterator.hasNext()){ 
            connectionServerName = (String) mapIterator.next();
            connectionUri = serverUriMap.get(connectionServerName);
            NativeException ne = null;
            severity = null;
            ne = new NativeException();    
            PSNativeHandler.createTestUser(connectionServerName,connectionUri,credentials,testUserName,uPN,pwd,orgUnit,ne);
            severity = ne.getSeverityLevel("POWERSHELL");
            // A null POWERSHELL severity is taken as success. The loop stops at the first success,
            // so later servers are not tried.
            if(severity == null){       
                retVal = true;    
                // Only mark the monitors once a test user was actually created
                updateStatus(orgID);
                break;
            }
        }

        }catch(Exception e){
            e.printStackTrace();
        }    
        logger.log(Level.INFO,"DashboardDependencyHandler::createTestUser ends with retval:" + retVal);
        return retVal;
    }


    /**
     * Moves the organisation's monitors from 409 (test user missing) to 412 with a "Created
     * TestUser" status and the current time. checkCurrentStatus then reports them as waiting for
     * the next schedule. Rows with any other code are left alone. Failures are printed and nothing
     * is rethrown.
     */
    public void updateStatus(Long orgID)
{
		try
		{
	        ArrayList <Long> objIds = ExchangeServerUtil.getServerIds(orgID);
    		int size = objIds.size();
    		// The server ids are turned into strings for the IN criteria against OBJECT_ID.
    		String [] objectIds = new String[size];
    		for(int i = 0;i<size;i++)
        		objectIds[i] = objIds.get(i).toString();
		Criteria orgCri = new Criteria(Column.getColumn("PowerShellMonitor","OBJECT_ID"),objectIds,QueryConstants.IN);
		orgCri = orgCri.and(new Criteria(Column.getColumn("PowerShellMonitor","ERROR_CODE"),"409",QueryConstants.EQUAL));
		DataObject dao = CommonUtil.getPersistence().get("PowerShellMonitor",orgCri);
		String dateTime = TimeUtil.getCurrentDateTime();
		Iterator itr = dao.getRows("PowerShellMonitor");
		Row orgRow;
		while(itr.hasNext())
		{
			orgRow = (Row)itr.next();
			orgRow.set("LAST_READ_TIME",dateTime);
			orgRow.set("STATUS","Created TestUser");
			orgRow.set("ERROR_CODE","412");
			// updateRow only changes the in-memory DataObject. The later persistence update is
			// what writes the rows.
			dao.updateRow(orgRow);
		}
		CommonUtil.getPersistence().update(dao);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
}

    /**
     * Returns true when the servers in error are at least 75% of the organisation's connection
     * servers. For example, with 4 connection servers the threshold is 3.0, so 3 servers in error
     * give true and 2 give false. With no connection servers, 0 >= 0 gives true. An exception,
     * including unboxing a null size, is printed and gives false.
     */
    public static boolean showRemotePSError(Long orgId, String gatheringType){
    	boolean retVal = false;
    	try{
    		EmpUtil.logging(Level.INFO,"DashboardDependencyHandler::showRemotePSError() starts...",gatheringType);
    		String dependencyType="MONITOR_AUDIT_PS";
			Long connectionServerSize,errorServerSize;
			ArrayList<String> errorServerList = new ArrayList<String>();
			
			connectionServerSize=PowerShellOrgDBHandler.getConnectionServerListSize(orgId, gatheringType);
			errorServerList=DependencyDBHandler.geterrorServerList(orgId, dependencyType, gatheringType);			
			int errServerSize=errorServerList.size();
			errorServerSize = new Long(errServerSize);
						
			EmpUtil.logging(Level.INFO,"DashboardDependencyHandler::showRemotePSError() - connectionServerSize : "+connectionServerSize,gatheringType);
			EmpUtil.logging(Level.INFO,"DashboardDependencyHandler::showRemotePSError() - errorServerSize : "+errorServerSize,gatheringType);
						
						
			if(errorServerSize>=(0.75*connectionServerSize)){
				retVal=true;
			}
			
			EmpUtil.logging(Level.INFO,"DashboardDependencyHandler::showRemotePSError() ends - retVal : "+retVal,gatheringType);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return retVal;
    }
    
    /**
     * Retests only the servers currently listed in error. Busy servers are skipped, and a server
     * that now connects has its MONITOR_AUDIT_PS status reset to 0. The result is true only when
     * the errors still reach the showRemotePSError threshold after the retest. An empty error list
     * returns false without testing anything.
     */
    private static boolean testPowershellConnection(ArrayList<String> errorServerList,Long orgID, String gatheringType){
		boolean retVal=false;
		try{
			EmpUtil.logging(Level.INFO,"DashboardDependencyHandler::testPowershellConnection Starts...",gatheringType);
		        Hashtable<String, String >credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgID);
		        String userName = credentialMap.get("userName");
		        Properties credentials = new Properties();
		        if(userName != null){
		            credentials.put("USER_NAME",userName );
		            credentials.put("DOMAIN_NAME",credentialMap.get("domainName"));
		            credentials.put("PASSWORD", credentialMap.get("password"));
		        }else {
		            EmpUtil.logging(Level.INFO,"DashboardDependencyHandler::testPowershellConnection - username is null",gatheringType);
		        }
			String errServer="";       
			// The URI map is read without a gathering type, unlike the server ID lookup below.
			HashMap<String, String>serverUriMap = PowerShellOrgDBHandler.getServerUriMap(orgID, null);		
			if(errorServerList.size()!=0){
				Iterator<String> it=errorServerList.iterator();
				while(it.hasNext()){   
					NativeException ne = null;
					String severity = null;    
					errServer=it.next();
					String connectionUri=serverUriMap.get(errServer);
					// Server names are lower-cased for the ID lookup and the busy check, but the
					// original name is used for the URI map and the connection test.
					Long serverID=ExchangeServerUtil.getServerID(errServer.toLowerCase(), gatheringType);	    
					ne = new NativeException();
					boolean serverBusy=PSNativeHandler.checkServerBusy(errServer.toLowerCase());
					if(serverBusy){
						EmpUtil.logging(Level.INFO,"DashboardDependencyHandler::testPowershellConnection - Server busy : "+errServer,gatheringType);
						continue;
					}
					PSNativeHandler.testPowershellConnection(errServer,connectionUri,credentials,ne);	    
					// The PowerShellGathering severity is preferred. POWERSHELL is consulted only
					// when the first is null, so success means both are null.
					severity = ne.getSeverityLevel("PowerShellGathering")==null?ne.getSeverityLevel("POWERSHELL"):ne.getSeverityLevel("PowerShellGathering");
					if(severity==null){
						EmpUtil.logging(Level.INFO,"DashboardDependencyHandler::testPowershellConnection - update server status as null - Server : "+errServer,gatheringType);
						//update in table.
						DependencyDBHandler.updateServerStatus("MONITOR_AUDIT_PS",orgID,serverID,0,null,null,null,null);
					}    
				}
				// This runs after the resets above, so it sees the error count that remains after
				// this retest.
				if(showRemotePSError(orgID, gatheringType)){
					retVal=true;
				}
			}	
			EmpUtil.logging(Level.INFO,"DashboardDependencyHandler::testPowershellConnection Ends - retval : "+retVal,gatheringType);
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
  
    }
}
