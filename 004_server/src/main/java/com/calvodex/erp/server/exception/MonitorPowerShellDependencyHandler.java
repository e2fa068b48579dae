/*
 * Decides whether monitor data gathering over PowerShell can go ahead for an organisation, and
 * throws a ServerDependencyException when it cannot. checkStatus first asks isTablesNotEmpty
 * whether the archive table has ever received data. It then checks whether PowerShell and .NET are
 * installed, and lets checkAndFillException turn a stored PowerShellMonitor error code into a
 * ModuleException. Every exception is put under key 0, so the thrown map carries at most one
 * problem, and installation problems replace any error read from the rows. The other interface
 * methods do nothing and return fixed values.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.ServerDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class MonitorPowerShellDependencyHandler implements DependencyHandler{

	private static Logger logger =Logger.getLogger("GatheringLogger");
	
	/**
	 * Reads ARCHIVE_ID and REPORT_CONFIG_ID from typeIdMap. A DependencyException leaves this
	 * method; any other exception is printed and the method returns normally, so a failing lookup
	 * reports no problem.
	 */
	public void checkStatus(Long orgId, HashMap typeIdMap) throws Exception{
		try{
			Long arcId = (Long)typeIdMap.get("ARCHIVE_ID");
			Long reportConfigId = (Long)typeIdMap.get("REPORT_CONFIG_ID");

			boolean isOnce = isTablesNotEmpty(arcId);
			boolean pwrInstalled = PowerShellServerDBHandler.isPowerShellInstalled("monitor");
			boolean isNetInstalled = PowerShellServerDBHandler.isDotNetInstalled("monitor");

			HashMap<Long,ModuleException> serverExceptionList = new HashMap<Long,ModuleException>();
			// Row errors are gathered before the installation checks because the both-installed
			// branch needs to know whether the map is still empty.
			checkAndFillException(orgId,reportConfigId,serverExceptionList);
			
			// Each not-installed branch builds a fresh map, which discards any row error, so the
			// missing runtime is the only problem reported.
			if(!pwrInstalled && !isNetInstalled){
				//Server Exception as PowerShell and .Net are not installed
				serverExceptionList = new HashMap<Long,ModuleException>();
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "BOTH_NET_PS", "NOT_INSTALLED", "-1" , null , null , orgId ,"monitor");
				serverExceptionList.put(0l, me);
			}else if(pwrInstalled && isNetInstalled){
				//Monitor related exception here
				//No data collected yet
				if( serverExceptionList.size() == 0 && !isOnce){
					// The no-data exception is added only when the rows gave no error and
					// isTablesNotEmpty found nothing. For example, both runtimes installed, no
					// stored error code and an empty archive table give MONITOR_NO_DATA.
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "MONITOR_NO_DATA", "EMPTY_TABLE", "-1" , null , null , orgId ,"monitor");
					serverExceptionList.put(0l, me);
				}
			}else{
				//Server Exception as either PowerShell or .Net is not installed
				serverExceptionList = new HashMap<Long,ModuleException>();
				// The case where both are missing is handled above, so exactly one runtime is
				// missing here and one of these two branches always runs. Example: PowerShell
				// installed and .NET missing gives a DOT_NET exception.
				if(!isNetInstalled)	{			
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "DOT_NET", "NOT_INSTALLED", "-1" , null , null , orgId ,"monitor");
					serverExceptionList.put(0l, me);
				}else if(!pwrInstalled){	
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "POWER_SHELL", "NOT_INSTALLED", "-1" ,  null , null , orgId , "monitor" );
					serverExceptionList.put(0l, me);
				}
			}
			if(serverExceptionList.size() !=0 ){
				//Dependency Exception throw here
				DependencyException de = new ServerDependencyException(orgId,serverExceptionList);	
				// The flag records whether the archive table already held data, whichever problem
				// is being reported.
				de.setDataCollectedOnce(isOnce);
				throw de;
			}
		}catch(DependencyException de){
			throw de;
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public boolean checkActions(String type, HashMap<String,Object> inputs , String gatheringType) throws Exception {
		return false;
	}
	
	public void updateStatus(HashMap<String,String> inputs){		
	}
	
	public String getRegistryValues(String path,String key){
		return null;
	}
	
	// Only the first row carrying an error code is reported
	private static void checkAndFillException(Long orgId, Long reportConfigId, HashMap<Long,ModuleException> serverExceptionList)
	{
		try{
			Criteria criteria = new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID") , reportConfigId , QueryConstants.EQUAL);
			DataObject monitorDO = CommonUtil.getPersistence().get("PowerShellMonitor",criteria);
			Iterator itr = monitorDO.getRows("PowerShellMonitor");
			while(itr.hasNext()){
				Row pwrRow = (Row)itr.next();
				String errorCode = (String)pwrRow.get("ERROR_CODE");
				String status = null;
				// STATUS counts only when it is non-null, non-empty and not "-". This normalised
				// value is used only to tell the two 402 cases apart.
				if(pwrRow.get("STATUS") != null && !((String)pwrRow.get("STATUS")).equals("") && !((String)pwrRow.get("STATUS")).equals("-")){
					status = (String)pwrRow.get("STATUS");
				}
				// Rows with a null or empty ERROR_CODE are skipped, and the scan moves on to the
				// next row.
				if(errorCode != null && !errorCode.equals("")){
					ModuleException me = null;
					if(errorCode.equals("405"))
					{
						me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "MONITORING_INVALID_CREDENTIAL", "CREDENTIALS_WRONG", "-1" , null , null , orgId ,"monitor");
						serverExceptionList.put(0l, me);
						break;
					}
					else if(errorCode.equals("402"))
					{
						// The status comparison ignores case; any other status, or none, gives the
						// generic 402 exception.
						if("PrepareRemotePowerShellExePolicy".equalsIgnoreCase(status))
						{
							me=ModuleExceptionFactory.getException("DAG_EXCHANGE", "ExePolicy", "Remote Powershell Error", "-1", null, null, orgId, "monitor");
							serverExceptionList.put(0l, me);
							break;
						}
						else
						{
							me=ModuleExceptionFactory.getException("DAG_EXCHANGE", "402", "Remote Powershell Error", "-1", null, null, orgId, "monitor");
							serverExceptionList.put(0l, me);
							break;
						}
					}
					else if(errorCode.equals("404"))
					{
						me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "MAILBOX_LOG", "USER_CANNOT_EXECUTE_COMMAND", "-1" , null , null , orgId ,"monitor");
						serverExceptionList.put(0l, me);
						break;
					}
					else if(errorCode.equals("407"))
					{
						 me = ModuleExceptionFactory.getException("DAG_EXCHANGE", "407", "Privilege Issue", "-1", null, null, orgId, "monitor");
						 serverExceptionList.put(0l, me);
						 break;
					}
					else if(errorCode.equals("0"))
					{
						 me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "COLLECTION_RUNNING", "DATA_GATHERING_RUNNING", "-1", null, null, orgId,"monitor");
						 serverExceptionList.put(0l, me);
						 break;
					}
					else if(errorCode.equals("499") && DashboardDependencyHandler.showRemotePSError(orgId, "monitor")){
						me=ModuleExceptionFactory.getException("DAG_EXCHANGE", "499", "Remote Powershell and Timeout Error", "-1", null, null, orgId, "monitor");
						serverExceptionList.put(0l, me);
						break;
					}	
					else
					{
						// The raw STATUS value is passed on here, not the normalised one, so "-",
						// an empty string or null can reach the factory.
						me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "MONITORING", "OBJECT_ERROR", (String)pwrRow.get("STATUS") , null , null , orgId , "monitor" );
						serverExceptionList.put(0l, me);
						break;						
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Looks up the ArchivePolicy row for arcId and returns true when the table it names has rows.
	 * Failing that, it returns true when ERP_MetaTable holds more than one non-deleted entry for
	 * that table name. Any exception ends in false.
	 */
	private static boolean isTablesNotEmpty(Long arcId)
	{
		try{
			Criteria criteria = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID") , arcId , QueryConstants.EQUAL);
			DataObject archiveDO = CommonUtil.getPersistence().get("ArchivePolicy",criteria);
			Row arcRow = archiveDO.getRow("ArchivePolicy");
			String table = (String)arcRow.get("TABLENAME");
			if(CommonUtil.getCount(table,null)>0){
				return true;
			}else{
				criteria =new Criteria(Column.getColumn("ERP_MetaTable","TABLE_NAME"),table,QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), false, QueryConstants.EQUAL));
				DataObject metaDetails = CommonUtil.getPersistence().get("ERP_MetaTable",criteria);
				if(metaDetails.size("ERP_MetaTable") > 1){
					return true;
				}
			}			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
