package com.calvodex.erp.server.util;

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
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogTaskUtil;
import com.calvodex.erp.server.errorstatus.ERPTaskStatusMessage;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.gathering.defaultgathering.DefaultGathering;
import com.calvodex.erp.server.gathering.defaultgathering.OrgGathering;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.scheduler.util.AdScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class OrgSettingsUtil {
	
	
	/**
	 * Returns one map per organization, keyed by UserName, OrgId, OrgName, GC and IsDefault. On
	 * any failure the error is logged and the rows gathered so far are returned.
	 */
	public static List<Map<String,Object>> getOrgDetails() {
		List<Map<String,Object>> orgList = new ArrayList<>();
		
		try {
			Table table = Table.getTable("CREDENTIALS");
			SelectQuery sq = new SelectQueryImpl(table);
			Column col = Column.getColumn(null,"*");
			sq.addSelectColumn(col);
			
			
			Criteria c = new Criteria(Column.getColumn("CREDENTIALS","CREDENTIAL_ID"), Column.getColumn("Organizations", "CREDENTIAL_ID"), QueryConstants.EQUAL);
			
			Join join1 = new Join("CREDENTIALS", "Organizations", c, 2);
			
			sq.addJoin(join1);
			
			
			
			DataObject dao = CommonUtil.getPersistence().get(sq);
			
			if(dao.size("CREDENTIALS") > 0){
				Iterator<Row> iterator = dao.getRows("CREDENTIALS");
				while(iterator.hasNext()){
					Row credRow = iterator.next();
					Long credId = (Long)credRow.get("CREDENTIAL_ID");
					String userName  = null;
					// A credential without a user name shows "-"; otherwise it is DOMAIN\USER, for
					// example "CORP" and "admin" give "CORP\admin".
					if( credRow.get("USER_NAME") == null ){
						userName = "-";	
					}else{
						userName = ((String)credRow.get("DOMAIN_NAME")+"\\"+(String)credRow.get("USER_NAME"));
					}
					// Filters the already fetched Organizations rows in memory, so each
					// organization is listed under its own credential.
					c = new Criteria(Column.getColumn("Organizations","CREDENTIAL_ID"),credId,QueryConstants.EQUAL);
					Iterator<Row> iterator1 = dao.getRows("Organizations",c);
					while(iterator1.hasNext()){
						Map<String,Object> orgMap = new HashMap<>();
						orgMap.put("UserName", userName);
						Row orgRow = iterator1.next();
						orgMap.put("OrgId", (Long)orgRow.get("ORG_ID"));
						orgMap.put("OrgName",(String)orgRow.get("ORG_NAME"));
						orgMap.put("GC",(String)orgRow.get("GLOBAL_CATALOG"));
						orgMap.put("IsDefault", (Boolean)orgRow.get("IS_DEFAULT"));
						orgList.add(orgMap);
					}

				}
			}

			
		} catch (Exception e) {
			EmpUtil.emplog(3,e.getMessage());
		}
		return orgList;
	}
	
	/**
	 * Synchronized so two organizations are never added at the same time. Returns null on success
	 * and also when validation or gathering returns false; only a thrown exception yields a
	 * message.
	 */
	public static synchronized String addOrganization(String gcName,String userName,String pwd,String domainName) {
		
		String message = null;
		DefaultGathering df = new DefaultGathering(userName, pwd, domainName, gcName, null);
		try {
			boolean ret = df.validateOrganization();
			if(ret) {
				OrgGathering orgGat = new OrgGathering();
				ret = orgGat.organizationGathering(gcName, df.getDomainCredentials(), df.getOrgProperties());
				// The audit collection status and the initial schedule are set up only after
				// gathering succeeds and the organization id exists.
				if(ret) {
					TaskGatheringStatus.getInstance().setAuditDataCollectionStatus(true, orgGat.getOrgId());
					 AdScheduler.createInitialDefaultGatheringSchedule(orgGat.getOrgId());
				}

			}
		} catch (Exception e) {
			message = e.getMessage();
			
		}
		return message;
	}
	
	public static boolean checkIfOrganizationExists() {
		
		boolean exists = false;
		
		try {
			DataObject dao = CommonUtil.getPersistence().get("Organizations", (Criteria)null );
			// Also returns false when the query fails.
			if(dao.size("Organizations") > 0) {
				exists = true;
			}
		} catch (Exception e) {
			EmpUtil.emplog(3,e.getMessage());
		}
		
		return exists;
		
	}
	
	public static String getGCName() {
    	String gc = null;
    	EmpUtil.emplog(2,"Starting the native method to find GC...");
    	gc = DefaultGatheringUtil.getGC();
    	EmpUtil.emplog(2,"Returning from the native method to find GC...");
    	return gc;
    }
	
	public static String updateOrganization(ResourceBundle resourceBundle, Long orgId,String gcName,String userName,String pwd,String domainName, boolean isUserNameChanged) {
		
		String message = null;
		boolean status = false;
		try{
			DefaultGathering df = new DefaultGathering(userName, pwd, domainName, gcName, null);
			try{
				status = df.validateOrganization();
			}catch(Exception e){
				message = e.getMessage();
				throw e;
			}
			
			if(status){
				// Earlier credential and GC error statuses for this organization are cleared once
				// the new settings validate.
				ERPTaskStatusMessage.updateStatus("TASK_STATUS","DEFAULT_CREDENTIAL_ERROR",null,false,true,new JSONObject("{orgId:"+orgId+"}"));
				ERPTaskStatusMessage.updateStatus("TASK_STATUS","DEFAULT_GC_ERROR",null,false,true,new JSONObject("{orgId:"+orgId+"}"));
				
				
				Criteria c = new Criteria(Column.getColumn("Organizations","ORG_ID"),orgId,QueryConstants.EQUAL);
				List<String> tableList = new ArrayList<>();
				tableList.add("Organizations");
				tableList.add("CREDENTIALS");
				List<String> leftJoinList = new ArrayList<>();
				// The organization row and its credential row are loaded together by ORG_ID so
				// both edits go out in one update call.
				DataObject dataObject = CommonUtil.getPersistence().get(tableList, leftJoinList,c);
				
				if(dataObject.size("Organizations") > 0){
					
					Row orgRow = dataObject.getRow("Organizations");
					orgRow.set("GLOBAL_CATALOG", gcName);
					// A changed user name sets IS_FIRST_TIME on the organization row.
					if(isUserNameChanged){
						orgRow.set("IS_FIRST_TIME", true);
					}
					
					dataObject.updateRow(orgRow);
					
					c = new Criteria(Column.getColumn("CREDENTIALS","CREDENTIAL_ID"), (Long)orgRow.get("CREDENTIAL_ID"), QueryConstants.EQUAL);
					Row credRow = dataObject.getRow("CREDENTIALS",c);
					
					credRow.set("USER_NAME", userName);
					credRow.set("PASSWORD", pwd);
					credRow.set("DOMAIN_NAME",domainName);
					
					dataObject.updateRow(credRow);
					// Nothing is written until this call; if validation returns false the method
					// returns null with no change and no message.
					CommonUtil.getPersistence().update(dataObject);
				
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
			if(message!=null){
				// The message from a failed validation is looked up as a resource key, so
				// validateOrganization must throw with a message that exists in this bundle;
				// otherwise getString throws and nothing is returned from this method.
				message = resourceBundle.getString("erp.admin.orgSettings.updateOrg.status_msg_error_updating_organization")+" : "+resourceBundle.getString(message);
			}else{
				message = resourceBundle.getString("erp.admin.orgSettings.updateOrg.status_msg_error_updating_organization");
			}
		}
		
		return message;
		
	}
	
	/**
	 * Returns an empty map when no organization matches orgId or the query fails.
	 */
	public static Map<String,String> getOrganizationDetails(Long orgId){
		
		
		Map<String,String> orgMap = new HashMap<>();
		
		try {
			Table table = Table.getTable("Organizations");
			SelectQuery sq = new SelectQueryImpl(table);
			Column col = Column.getColumn(null,"*");
			sq.addSelectColumn(col);
			
			
			Criteria c = new Criteria(Column.getColumn("Organizations","CREDENTIAL_ID"), Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), QueryConstants.EQUAL);
			
			Criteria c1 = new Criteria(Column.getColumn("Organizations","ORG_ID"),orgId,QueryConstants.EQUAL);
			
			c = c.and(c1);
			
			Join join1 = new Join("Organizations", "CREDENTIALS", c, 2);
			
			sq.addJoin(join1);
			
			
			
			DataObject dao = CommonUtil.getPersistence().get(sq);
			if(dao.size("Organizations") > 0){
				Row orgRow = dao.getRow("Organizations");
				orgMap.put("OrgName",(String)orgRow.get("ORG_NAME"));
				orgMap.put("GC",(String)orgRow.get("GLOBAL_CATALOG"));
				Row credRow = dao.getRow("CREDENTIALS");
				String userName = null;
				// Same user name display as getOrgDetails: "-" when the user name is null.
				String user = ((String)credRow.get("USER_NAME"));
				if(user == null ){
					userName = "-";
				}else{
					
					userName = ((String)credRow.get("DOMAIN_NAME")+"\\"+(String)credRow.get("USER_NAME"));
				}
				orgMap.put("UserName", userName);
				orgMap.put("password",(String)credRow.get("PASSWORD") );
			}
			
		} catch (Exception e) {
			EmpUtil.emplog(3,e.getMessage());
		}
		
		return orgMap;
	}
	
	public static String getOrgName( Long orgId) {
		String orgName= null;
		try {
			 
			 Criteria c = new Criteria(Column.getColumn("Organizations","ORG_ID"),orgId,QueryConstants.EQUAL);
			 
			 // Reads through the cached persistence; if more than one row matched, the last one's
			 // name is kept. Returns null when none matches.
			 DataObject taskExecutionStatusDO = CommonUtil.getCachedPersistence().get("Organizations", c);
			 Iterator taskExecutionStatusIterator = taskExecutionStatusDO.getRows("Organizations");
			 
			 while (taskExecutionStatusIterator.hasNext() ) {
				 Row rs = (Row)taskExecutionStatusIterator.next();
				 orgName = (String)rs.get("ORG_NAME");
			 }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return orgName;
	}
	
	public static void changeDefaultOrganization(long orgId){
		
		try {
			Criteria c = null;
			DataObject dataObject = CommonUtil.getPersistence().get("Organizations", c);
			
			if(dataObject.size("Organizations") > 0){
				// Needs one row with IS_DEFAULT true and a row for orgId; if either is missing the
				// exception is printed and nothing is written. The old default is cleared before
				// the new one is set, and both changes go out in one update.
				c = new Criteria(Column.getColumn("Organizations","IS_DEFAULT"),true,QueryConstants.EQUAL);
				Row orgRow = dataObject.getRow("Organizations",c);
				orgRow.set("IS_DEFAULT", false);
				
				dataObject.updateRow(orgRow);
				
				c = new Criteria(Column.getColumn("Organizations","ORG_ID"), orgId, QueryConstants.EQUAL);
				orgRow =  dataObject.getRow("Organizations",c);
				orgRow.set("IS_DEFAULT", true);
				
				dataObject.updateRow(orgRow);
				
				CommonUtil.getPersistence().update(dataObject);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns null when no organization is marked default or the query fails.
	 */
	public static Long getDefaultOrgId(){
		
		Long orgId = null;
		try {
			Criteria c = new Criteria(Column.getColumn("Organizations", "IS_DEFAULT"), true , QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("Organizations",c);
			if(dataObject.size("Organizations") >0 ){
				Row orgRow =  dataObject.getRow("Organizations");
				orgId = (Long)orgRow.get("ORG_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return orgId;
		
	}
	
	public static String deleteOrganization(ResourceBundle resourceBundle,long orgId ){
		
		String statusMessage = "";
		try {
			  Persistence persistence = CommonUtil.getPersistence();
	          // The default id is read before the delete because the default row may be the one
	          // removed. The result is unboxed to long, so when no organization is default this
	          // throws and the error message is returned before anything is deleted.
	          long defaultOrgId = OrgSettingsUtil.getDefaultOrgId();	          
	          
	          EventLogTaskUtil.deleteAuditTask(orgId);
	          Criteria criteria = new Criteria(Column.getColumn("Organizations","ORG_ID"),orgId,QueryConstants.EQUAL);
	          persistence.delete(criteria);
	          
	          if(defaultOrgId == orgId){
	        	  Criteria c = null;
				DataObject dataObject = persistence.get("Organizations", c);
				
				// When the removed organization was the default, the first remaining organization
				// becomes the default so one default stays in place; with none left, no default is
				// set.
				if(dataObject.size("Organizations") > 0){
					Row orgRow =  dataObject.getFirstRow("Organizations");
					orgRow.set("IS_DEFAULT", true);
					dataObject.updateRow(orgRow);
					persistence.update(dataObject);
				}
	          }
	          
	          // Schedules, caches and report schedules are cleared only after the organization row
	          // is gone.
	          ScheduleHandler.deleteAllSchedules(new Long(orgId));
	          
	          CacheManager cm = CacheManager.getInstance();     
	          cm.resetAllCache();
	          ReportSchedulerUtil.deleteAllSchedules(new Long(orgId));	          		
		
			  statusMessage = resourceBundle.getString("erp.admin.orgSettings.deleteOrg.status_msg_successfully_deleted_Organization");
		} catch (Exception e) {
			statusMessage = resourceBundle.getString("erp.admin.orgSettings.deleteOrg.status_msg_error_deleting_exchange_organization");
			e.printStackTrace();
		}
		
		return statusMessage;
	}
	
	/**
	 * <p>
	 * Returns true if either Domain Name or Domain NetBIOS name matches the specified domainName. Returns false otherwise.
	 * </p>
	 */
	public static boolean validateDomain(String domainName) {
		try {
			// Matches either the NetBIOS name or the full domain name.
			Criteria c = new Criteria(Column.getColumn("Domains","DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
			c = c.or(new Criteria(Column.getColumn("Domains","DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			DataObject dataObj = CommonUtil.getPersistence().get("Domains",c);
			if(!dataObj.isEmpty()){
				/* Domain is valid */
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	public static Long getOrgId(String domainName) {
	
		try {
			Criteria crit = new Criteria(Column.getColumn("Domains","DOMAIN_NETBIOS_NAME"), domainName ,QueryConstants.EQUAL,false);
			crit = crit.or(new Criteria(Column.getColumn("Domains","DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false));
			DataObject obj = CommonUtil.getPersistence().get("Domains", crit);
			if(obj.isEmpty()){
				/* Domain not found! */
				return null;
			}else{
				// When several domain rows match, the first row's ORG_ID is returned.
				Row r = obj.getFirstRow("Domains");
				return (Long) r.get("ORG_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static String getGlobalCatalog(Long orgID){
		// Returns "" when no organization matches; a stored null GLOBAL_CATALOG is returned as
		// null.
		String retVal = "";
		try{
			Criteria crit = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgID, QueryConstants.EQUAL,false);
			DataObject obj = CommonUtil.getPersistence().get("Organizations", crit);
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow("Organizations");
				retVal = (String)r.get("GLOBAL_CATALOG");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * <p>Will return true if there is at least one Mailbox server with a version above 14 present in the organisation. Otherwise will return false.</p>
	 * <p>If <b>orgId</b> is null, all servers will be validated.</p>
	 * @param orgId Organisation ID to check
	 * @return true if the version is satisfied by at least one server.
	 */
	public static boolean checkNewServers(Long orgId ){
		try {
			// A null orgId checks undeleted servers across every organization.
			Criteria serverCri = new Criteria(Column.getColumn("Servers","DELETED"), false, QueryConstants.EQUAL);
			if(orgId != null){
				serverCri = serverCri.and(new Criteria(Column.getColumn("Servers","ORG_ID"), orgId, QueryConstants.EQUAL));
			}
			
			DataObject server = CommonUtil.getPersistence().get("Servers",serverCri);
			Iterator<Row> serversIterator = server.getRows("Servers");
			
			while(serversIterator.hasNext()){
				Row serverRow = serversIterator.next();
				Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
				String serverVersion = (String)serverRow.get("SERVER_VERSION");
				// Versions compare as one decimal number: "14.3" becomes 14.3, which passes the >
				// 14 test here. A value Float cannot parse throws, the loop ends, and the method
				// returns false.
				float serverVerNumb = new Float(serverVersion);
				if(ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion) && serverVerNumb > 14){
					/* If the server has Mailbox Role and Minimum required version*/
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		/* No Applicable servers found with valid roles and version */
		return false;
	}
	
	/**
	 * <p>Will return true if there is at least one Mailbox server with the version applicable only for 2010 and below present in the organisation. Otherwise will return false.</p>
	 * <p>If <b>orgId</b> is null, all servers will be validated.</p>
	 * @param orgId Organisation ID to check
	 * @return true if the version is satisfied by at least one server.
	 */
	public static boolean checkOldServers(Long orgId ){
		try {
			Criteria serverCri = new Criteria(Column.getColumn("Servers","DELETED"), false, QueryConstants.EQUAL);
			if(orgId != null){
				serverCri = serverCri.and(new Criteria(Column.getColumn("Servers","ORG_ID"), orgId, QueryConstants.EQUAL));
			}
			
			DataObject server = CommonUtil.getPersistence().get("Servers",serverCri);
			Iterator<Row> serversIterator = server.getRows("Servers");
			
			while(serversIterator.hasNext()){
				Row serverRow = serversIterator.next();
				Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
				String serverVersion = (String)serverRow.get("SERVER_VERSION");
				float serverVerNumb = new Float(serverVersion);
				// Any Mailbox server above 14 and below 15 (for example "14.3") satisfies both
				// this check and checkNewServers.
				if(ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion) && serverVerNumb < 15){
					/* If the server has Mailbox Role and a version below 15*/
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		/* No Applicable servers found with valid roles and version */
		return false;
	}
	
	/**
	 * <p>Will return true if there is at least one Mailbox server with the applicable version present in the organisation. Otherwise will return false.</p>
	 * <p>If <b>orgId</b> is null, all servers can be validated.</p>
	 * @param orgId Organisation ID to check
	 * @param supportedVersion String constant indicating which version to check.
	 * @return true if the version is satisfied by at least one server.
	 */
	public static boolean checkSupportedVersion(Long orgId,String supportedVersion){
		try {
			Criteria serverCri = new Criteria(Column.getColumn("Servers","DELETED"), false, QueryConstants.EQUAL);
			if(orgId != null){
				serverCri = serverCri.and(new Criteria(Column.getColumn("Servers","ORG_ID"), orgId, QueryConstants.EQUAL));
			}
			
			DataObject server = CommonUtil.getCachedPersistence().get("Servers",serverCri);
			Iterator<Row> serversIterator = server.getRows("Servers");
			
			while(serversIterator.hasNext()){
				Row serverRow = serversIterator.next();
				Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
				String serverVersion = (String)serverRow.get("SERVER_VERSION");
				// Version bands by key, each needing the Mailbox role: 2010SP1_AND_ABOVE and
				// APPLICABLE_ONLY_IF_2010SP1 above 14, 2007_MIXED_AND_ABOVE above 8,
				// 2010SP3_AND_BELOW below 15, 2010SP1_TO_2010SP3 strictly between 14 and 15,
				// 2013_AND_ABOVE 15 or more. An unknown key matches nothing and gives false.
				float serverVerNumb = new Float(serverVersion);
				if(ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion)){
					// If the server has Mailbox Role
					
					if(supportedVersion.equals("NOT_APPLICABLE")){
						return true;
						
					}else if(serverVerNumb > 14 && ( supportedVersion.equals("2010SP1_AND_ABOVE") || supportedVersion.equals("APPLICABLE_ONLY_IF_2010SP1")) ){
						/* If the server has Mailbox Role and Minimum required version*/
						return true;
					}
					
					else if(serverVerNumb > 8 && supportedVersion.equals("2007_MIXED_AND_ABOVE")){
						/* If the server has Mailbox Role and Minimum required version*/
						return true;
					
					}else if(serverVerNumb < 15 && supportedVersion.equals("2010SP3_AND_BELOW")){
						/* If the server has Mailbox Role and Minimum required version*/
						return true;
						
					}else if(serverVerNumb > 14 && serverVerNumb < 15 && supportedVersion.equals("2010SP1_TO_2010SP3")){
						/* If the server has Mailbox Role and Minimum required version*/
						return true;
						
					}else if(serverVerNumb >= 15 && supportedVersion.equals("2013_AND_ABOVE")){
						/* If the server has Mailbox Role and Minimum required version*/
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean checkSupportedVersion(Long orgId, String supportedVersion, Long inputId){
		
		//Greater than 0 means checking the server of a particular private store
		//inputId -> privateStoreId
	
		try {
			Criteria serverCri = new Criteria(Column.getColumn("Servers","DELETED"), false, QueryConstants.EQUAL);
			// inputId must not be null; unboxing null throws, and the catch returns false. A
			// positive value narrows the query to the server the private store maps to for this
			// organization.
			if(inputId > 0)
				
			{
				ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
				Map<Long, Long> psIDserverIDMap = exchObjMap.getprivatestoreIDServerIDMap();	
				
				Long serverId = psIDserverIDMap.get(inputId);
	 			serverCri = serverCri.and(new Criteria(Column.getColumn("Servers","SERVER_ID"), serverId, QueryConstants.EQUAL));
				
			}
			
			if(orgId != null){
				serverCri = serverCri.and(new Criteria(Column.getColumn("Servers","ORG_ID"), orgId, QueryConstants.EQUAL));
			}
			
			// Reads through the cached persistence, so results follow the cache rather than a
			// fresh query.
			DataObject server = CommonUtil.getCachedPersistence().get("Servers",serverCri);
			Iterator<Row> serversIterator = server.getRows("Servers");
			
			while(serversIterator.hasNext()){
				Row serverRow = serversIterator.next();
				Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
				String serverVersion = (String)serverRow.get("SERVER_VERSION");
				float serverVerNumb = new Float(serverVersion);
				if(ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion)){
					// If the server has Mailbox Role
					
					if(supportedVersion.equals("NOT_APPLICABLE")){
						return true;
						
					}else if(serverVerNumb > 14 && ( supportedVersion.equals("2010SP1_AND_ABOVE") || supportedVersion.equals("APPLICABLE_ONLY_IF_2010SP1")) ){
						/* If the server has Mailbox Role and Minimum required version*/
						return true;
					}
					
					else if(serverVerNumb > 8 && supportedVersion.equals("2007_MIXED_AND_ABOVE")){
						/* If the server has Mailbox Role and Minimum required version*/
						return true;
					
					}else if(serverVerNumb < 15 && supportedVersion.equals("2010SP3_AND_BELOW")){
						/* If the server has Mailbox Role and Minimum required version*/
						return true;
						
					}else if(serverVerNumb > 14 && serverVerNumb < 15 && supportedVersion.equals("2010SP1_TO_2010SP3")){
						/* If the server has Mailbox Role and Minimum required version*/
						return true;
						
					}else if(serverVerNumb >= 15 && supportedVersion.equals("2013_AND_ABOVE")){
						/* If the server has Mailbox Role and Minimum required version*/
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	public static boolean checkServerSupportedVersion(Long serverId, String supportedVersion){
		return checkServerSupportedVersion(null, serverId, supportedVersion);
	}
	
	/**
	 * <p>Will check whether the server is applicable to the given version or not by finding out the version and roles of the server provided with <b>serverId</b></p>
	 * <p>For APPLICABLE_ONLY_IF_2010SP1, other servers within the organisation (all servers if <b>orgId</b> is null) are validated to satisfy 2010SP1 and above</p> 
	 * @param orgId Organisation Id to check (Optional).
	 * @param serverId Server Id to check.
	 * @param supportedVersion Version to check
	 * @return true if the server version is as per the given version.
	 */
	public static boolean checkServerSupportedVersion(Long orgId, Long serverId, String supportedVersion){
		try {
			Criteria serverCri = new Criteria(Column.getColumn("Servers","DELETED"), false, QueryConstants.EQUAL);
				// Exactly one server is read by id; a deleted or unknown id gives false.
				serverCri = serverCri.and(new Criteria(Column.getColumn("Servers","SERVER_ID"), serverId, QueryConstants.EQUAL));
			
			DataObject server = CommonUtil.getPersistence().get("Servers",serverCri);
			Row serverRow = server.getRow("Servers");
			
			if(serverRow == null){
				/* Server not found */
				return false;
			}
				Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
				String serverVersion = (String)serverRow.get("SERVER_VERSION");
				float serverVerNumb = new Float(serverVersion);
				if(ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion)){
					// If the server has Mailbox Role
					
					if(supportedVersion.equals("NOT_APPLICABLE")){
						return true;
						
					}else if(serverVerNumb > 14 && supportedVersion.equals("2010SP1_AND_ABOVE")){
						/* If the server has Mailbox Role and Minimum required version*/
						return true;
					}
					
					else if(supportedVersion.equals("APPLICABLE_ONLY_IF_2010SP1")){
						// For this key the server's own version is ignored; the answer depends on
						// whether any Mailbox server in the organization (every organization when
						// orgId is null) is above 14.
						if(checkSupportedVersion(orgId, "2010SP1_AND_ABOVE")){
							/* If the organisation has atleast one server with 2010SP1_AND_ABOVE */
							return true;
						}else{
							/* does not have one server with 2010SP1_AND_ABOVE */
							return false;
						}
					}
					
					else if(serverVerNumb > 8 && supportedVersion.equals("2007_MIXED_AND_ABOVE")){
						/* If the server has Mailbox Role and Minimum required version*/
						return true;
					
					}else if(serverVerNumb < 15 && supportedVersion.equals("2010SP3_AND_BELOW")){
						/* If the server has Mailbox Role and Minimum required version*/
						return true;
						
					}else if(serverVerNumb > 14 && serverVerNumb < 15 && supportedVersion.equals("2010SP1_TO_2010SP3")){
						/* If the server has Mailbox Role and Minimum required version*/
						return true;
						
					}else if(serverVerNumb >= 15 && supportedVersion.equals("2013_AND_ABOVE")){
						/* If the server has Mailbox Role and Minimum required version*/
						return true;
					}
				}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Variant of checkServerSupportedVersion() that accepts servers with the Mailbox, CAS or HUB role before checking the supported version.
	 */
	
	public static boolean checkServerVersionAlone(Long orgId, Long serverId, String supportedVersion){
		try {
			Criteria serverCri = new Criteria(Column.getColumn("Servers","DELETED"), false, QueryConstants.EQUAL);
				serverCri = serverCri.and(new Criteria(Column.getColumn("Servers","SERVER_ID"), serverId, QueryConstants.EQUAL));
			
			DataObject server = CommonUtil.getPersistence().get("Servers",serverCri);
			Row serverRow = server.getRow("Servers");
			
			if(serverRow == null){
				/* Server not found */
				return false;
			}
				Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
				String serverVersion = (String)serverRow.get("SERVER_VERSION");
				float serverVerNumb = new Float(serverVersion);
				// The role test accepts Mailbox, CAS or HUB, so a server without the Mailbox role
				// can still pass the version bands here.
				if(ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion) || ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS, serverVersion) || ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.HUB, serverVersion)){
					// If the server has Mailbox, CAS or HUB Role
					
					if(supportedVersion.equals("NOT_APPLICABLE")){
						return true;
						
					}else if(serverVerNumb > 14 && supportedVersion.equals("2010SP1_AND_ABOVE")){
						/* If the server has the role and Minimum required version*/
						return true;
					}
					
					else if(supportedVersion.equals("APPLICABLE_ONLY_IF_2010SP1")){
						if(checkSupportedVersion(orgId, "2010SP1_AND_ABOVE")){
							/* If the organisation has atleast one server with 2010SP1_AND_ABOVE */
							return true;
						}else{
							/* does not have one server with 2010SP1_AND_ABOVE */
							return false;
						}
					}
					
					else if(serverVerNumb > 8 && supportedVersion.equals("2007_MIXED_AND_ABOVE")){
						/* If the server has the role and Minimum required version*/
						return true;
					
					}else if(serverVerNumb < 15 && supportedVersion.equals("2010SP3_AND_BELOW")){
						/* If the server has the role and Minimum required version*/
						return true;
						
					}else if(serverVerNumb > 14 && serverVerNumb < 15 && supportedVersion.equals("2010SP1_TO_2010SP3")){
						/* If the server has the role and Minimum required version*/
						return true;
						
					}else if(serverVerNumb >= 15 && supportedVersion.equals("2013_AND_ABOVE")){
						/* If the server has the role and Minimum required version*/
						return true;
					}
				}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	/**
	 * <p>Will return true if there is at least one DAG available in the organisation. Otherwise will return false.</p>
	 * @param orgId Organisation ID to check
	 * @return true if DAG is available else return false.
	 */
	public static Boolean isDagAvailable(Long orgId){
			try {
				Criteria dag = new Criteria(Column.getColumn("DatabaseAvailGroups","ORG_ID"), orgId, QueryConstants.EQUAL);
				DataObject dobj = CommonUtil.getPersistence().get("DatabaseAvailGroups", dag);
				if(dobj.isEmpty())
					return false;
				} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}	
	
	public static List<Long> getServerIds(String supportedVersion){
		
		/**
		 * supportedVersion String constant indicating which version to check.
		 */
		
		List<Long> serverIdList = new ArrayList<>(); 
		try {
			Criteria serverCri = new Criteria(Column.getColumn("Servers","DELETED"), false, QueryConstants.EQUAL);
			// Only undeleted servers with ADMIN_ENABLED set are considered, across all
			// organizations.
			serverCri = serverCri.and(new Criteria(Column.getColumn("Servers","ADMIN_ENABLED"), true, QueryConstants.EQUAL));
			
			DataObject server = CommonUtil.getPersistence().get("Servers",serverCri);
			Iterator<Row> serversIterator = server.getRows("Servers");
			
			while(serversIterator.hasNext()){
				Row serverRow = serversIterator.next();
				String serverVersion = (String)serverRow.get("SERVER_VERSION");
				Long serverId = (Long)serverRow.get("SERVER_ID");
				float serverVerNumb = new Float(serverVersion);
				
					// This test stands apart from the else-if chain below, so for NOT_APPLICABLE
					// and APPLICABLE_ONLY_IF_2010SP1 every enabled, undeleted server is added
					// whatever its version.
					if(supportedVersion.equals("NOT_APPLICABLE") || supportedVersion.equals("APPLICABLE_ONLY_IF_2010SP1")) { 
						serverIdList.add(serverId);
					}
					if(serverVerNumb > 14 && supportedVersion.equals("2010SP1_AND_ABOVE")){
						/* If the server has Minimum required version*/
						serverIdList.add(serverId);
					}
										
					else if(serverVerNumb > 8 && supportedVersion.equals("2007_MIXED_AND_ABOVE")){
						/* If the server has Minimum required version*/
						serverIdList.add(serverId);
					
					}else if(serverVerNumb < 15 && supportedVersion.equals("2010SP3_AND_BELOW")){
						/* If the server has Minimum required version*/
						serverIdList.add(serverId);
						
					}else if(serverVerNumb > 14 && serverVerNumb < 15 && supportedVersion.equals("2010SP1_TO_2010SP3")){
						/* If the server has Minimum required version*/
						serverIdList.add(serverId);
						
					}else if(serverVerNumb >= 15 && supportedVersion.equals("2013_AND_ABOVE")){
						/* If the server has Minimum required version*/
						serverIdList.add(serverId);
					} else if(serverVerNumb >= 14.2 && supportedVersion.equals("2010SP2_AND_ABOVE")) {
						serverIdList.add(serverId);				
						// Stops at the first match, so for 2010SP2_AND_ABOVE the list holds at
						// most one server id.
						break;
					}
				}
				
		
		}catch(Exception e){
			e.printStackTrace();
		}
		return serverIdList;
	}
	
	public static List<Long> getServerIds(String supportedVersion, Long orgId, boolean isDagCheck){
		
		List<Long> serverIdList = new ArrayList<>(); 
		try {
			Criteria serverCri = new Criteria(Column.getColumn("Servers","DELETED"), false, QueryConstants.EQUAL);
			serverCri = serverCri.and(new Criteria(Column.getColumn("Servers","ORG_ID"), orgId, QueryConstants.EQUAL));
			serverCri = serverCri.and(new Criteria(Column.getColumn("Servers","ADMIN_ENABLED"), true, QueryConstants.EQUAL));
			
			// With isDagCheck, only servers that have a DAG_ID are considered.
			if(isDagCheck) {
				serverCri = serverCri.and(new Criteria(Column.getColumn("Servers","DAG_ID"), null, QueryConstants.NOT_EQUAL));
			}
			
			DataObject server = CommonUtil.getPersistence().get("Servers",serverCri);
			Iterator<Row> serversIterator = server.getRows("Servers");
			
			while(serversIterator.hasNext()){
				Row serverRow = serversIterator.next();
				String serverVersion = (String)serverRow.get("SERVER_VERSION");
				Long serverId = (Long)serverRow.get("SERVER_ID");
				float serverVerNumb = new Float(serverVersion);
				
					if(supportedVersion.equals("NOT_APPLICABLE") || supportedVersion.equals("APPLICABLE_ONLY_IF_2010SP1")) { 
						serverIdList.add(serverId);
					}
					// Unlike the single-argument overload, 2010SP2_AND_ABOVE has no branch here
					// and yields an empty list.
					if(serverVerNumb > 14 && supportedVersion.equals("2010SP1_AND_ABOVE")){
						/* If the server has Minimum required version*/
						serverIdList.add(serverId);
					}
										
					else if(serverVerNumb > 8 && supportedVersion.equals("2007_MIXED_AND_ABOVE")){
						/* If the server has Minimum required version*/
						serverIdList.add(serverId);
					
					}else if(serverVerNumb < 15 && supportedVersion.equals("2010SP3_AND_BELOW")){
						/* If the server has Minimum required version*/
						serverIdList.add(serverId);
						
					}else if(serverVerNumb > 14 && serverVerNumb < 15 && supportedVersion.equals("2010SP1_TO_2010SP3")){
						/* If the server has Minimum required version*/
						serverIdList.add(serverId);
						
					}else if(serverVerNumb >= 15 && supportedVersion.equals("2013_AND_ABOVE")){
						/* If the server has Minimum required version*/
						serverIdList.add(serverId);
					}					
				}								
		}catch(Exception e){
			e.printStackTrace();
		}
		return serverIdList;
	}
	
	public static List<Long> getServerIds(String supportedVersion, Long orgId){
		return getServerIds(supportedVersion, orgId, false);
	}
	
	public static String getReportOrgId(Long reportId)
	{
		String orgId = null;
		
		try{ 
			Criteria crt = new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"), reportId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("AUDReportConfig", crt);
			// Returns null when no report matches or the lookup fails.
			Row row = dobj.getFirstRow("AUDReportConfig");
			orgId = ((Long)row.get("ORG_ID")).toString();
		}catch(Exception e){
			e.printStackTrace();
		}
		return orgId;
	}
	
	/**
	 * <p>Will return true if the organisation <b>has atleast one exchange 2010 </b>and <b>has atleast one exchange 2013 and above</b> server. Otherwise will return false.</p>
	 * @param orgId Organisation ID to check
	 * @return true if the above conditions satisfied else return false.
	 */
	public static boolean isMixed2k10AndAbove(Long orgId){
		boolean retVal = false;
		try{
			Criteria crit = new Criteria(new Column("Servers","ORG_ID"), orgId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("Servers","DELETED"), false, QueryConstants.EQUAL));
			Criteria crit2k10 = crit.and(new Criteria(new Column("Servers" , "SERVER_VERSION"), "14." , QueryConstants.CONTAINS  ));
			int count = CommonUtil.getCount("Servers", crit2k10);
			if(count > 0){
				retVal = true;
			}
			Criteria critAbove2k10 = crit.and(new Criteria(new Column("Servers" , "SERVER_VERSION"), "15." , QueryConstants.CONTAINS ));
			count = CommonUtil.getCount("Servers", critAbove2k10);
			// Both counts must be non-zero: at least one undeleted server whose version contains
			// "14." and at least one whose version contains "15.".
			if(count > 0 && retVal){
				retVal = true;
			}else{
				retVal = false;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	
}
