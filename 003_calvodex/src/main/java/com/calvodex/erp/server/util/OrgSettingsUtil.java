/*
 * Manages the organizations known to the server and the credentials tied to them through
 * CREDENTIAL_ID, all through the shared persistence layer. Adding or updating an organization
 * first validates the credentials through DefaultGatheringUtil. Adding then starts gathering in
 * the background, and when that succeeds it creates default schedules and records the collection
 * time. Exactly one organization is meant to carry IS_DEFAULT. changeDefaultOrganization moves
 * that flag, and deleteOrganization gives it to the first remaining organization when the default
 * is removed.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class OrgSettingsUtil {

	/**
	 * Returns one map per organization with the login of its credential, written as
	 * DOMAIN_NAME\USER_NAME. A domain CORP and user admin give "CORP\admin". Errors are logged and
	 * the list built so far is returned.
	 */
	public static List<Map<String,Object>> getOrgDetails(){
		
		List<Map<String,Object>> orgList = new ArrayList<Map<String,Object>>();
		
		try{
			// build the SelectQuery object to get the credentials with their organizations
			
			Table table = Table.getTable("CREDENTIALS");
			SelectQuery sq = new SelectQueryImpl(table);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			
			Criteria c=new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"),
					Column.getColumn("Organizations", "CREDENTIAL_ID"), 0);
			
			// Adding the relational table Organizations to the query
			
			Join join1 = new Join("CREDENTIALS", "Organizations", c, 2);
			sq.addJoin(join1);
			
			DataObject dao = CommonUtil.getPersistence().get(sq);
			
			if(dao.size("CREDENTIALS")>0){
				Iterator iterator = dao.getRows("CREDENTIALS");
				while(iterator.hasNext()){
					Row credRow = (Row)iterator.next();
					Long credId = (Long)credRow.get("CREDENTIAL_ID");
					String userName = (String)credRow.get("DOMAIN_NAME")+"\\"+(String)credRow.get("USER_NAME");
					// Each credential's organizations are filtered from the rows already fetched,
					// so no further query is made per credential.
					Criteria criteria = new Criteria(Column.getColumn("Organizations", "CREDENTIAL_ID"), credId,0);
					Iterator iterator1 = dao.getRows("Organizations",criteria);
					while(iterator1.hasNext()){
						Map<String,Object> orgMap = new HashMap<String, Object>();
						orgMap.put("UserName", userName);
						Row orgRow = (Row) iterator1.next();
						orgMap.put("OrgId",(Long)orgRow.get("ORG_ID"));
						orgMap.put("OrgName",(String)orgRow.get("ORG_NAME"));
						orgMap.put("GC",(String)orgRow.get("GLOBAL_CATALOG"));
						orgMap.put("IsDefault",(Boolean)orgRow.get("IS_DEFAULT"));
						orgList.add(orgMap);
					}
				}
			}
		}catch(Exception e){
			EmpUtil.emplog(3,(e.getMessage()));
		}
		
		return orgList;
		
	}
	
	/**
	 * Returns null when validation passes or returns false, and the exception message when
	 * validation throws. Gathering runs on a new thread, so this returns before it finishes.
	 */
	public static String addOrganization(String gcName,String userName,String pwd,String domainName){
		
		String message = null;
		DefaultGatheringUtil df = new DefaultGatheringUtil();
		boolean ret = false;
	
		try{
		   // validating the credential details
			ret = df.validateOrganization(userName, pwd, domainName, gcName,true);
		
           if(ret){
           // starting the default gathering task
			  
			DefaultGatheringThread dfThread = new DefaultGatheringThread(df);
		    (new Thread(dfThread)).start();
		   }
		
		 }catch(Exception e){
		   message = e.getMessage();
		 }
		
		return message;
	}
	
	/* class to start the default gathering task 
	 *
	 * */
	
	public static class DefaultGatheringThread extends Thread {
		
		/**
		 * Holds the validated gathering state whose organization id is used after the run.
		 */
		private DefaultGatheringUtil dfObj;
		
		public DefaultGatheringThread(DefaultGatheringUtil dfObj){
			this.dfObj = dfObj;
		}

		/**
		 * Schedules and the collected time are written only when invokeDefaultGathering reports
		 * success. Exceptions are printed and not passed on.
		 */
		@Override
		public void run(){
			
			try{
				boolean status = EmpUtil.getInstance().invokeDefaultGathering(dfObj);
				if(status){
					// creating the default schedules
					SchedulerUtil.createDefaultSchedules(dfObj.getOrganizationId());
					// setting the collected time for the task
					Date today = new Date();
					Calendar cal=Calendar.getInstance();
					int offset=cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
					// Subtracting the zone and DST offsets gives a value whose local rendering
					// shows UTC wall time. At UTC+5:30 the offset is 19,800,000 ms, so the stamp
					// reads 5.5 hours earlier. Nanos are cleared to store whole milliseconds.
					Timestamp currentTime =  new Timestamp(today.getTime()-offset);
					currentTime.setNanos(0);
					CommonUtil.setTaskCollectedTime("Essential Data Gathering",dfObj.getOrganizationId(), currentTime);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns true if any Organizations row exists, and false when none exist or the read fails.
	 */
	public static boolean checkIfOrganizationExists(){
		boolean exists=false;
		try{
			DataObject dao = CommonUtil.getPersistence().get("Organizations",(Criteria)null);
			if(dao.size("Organizations")>0){
				exists = true;
			}
		}catch(Exception e){
			EmpUtil.emplog(3,(e.getMessage()));
		}
		return exists;
	}
	
	/**
	 * Delegates the lookup to DefaultGatheringUtil.getGC and logs before and after the call.
	 */
	public static String getGCName(){
		String gc = null;
		DefaultGatheringUtil df = new DefaultGatheringUtil();
		EmpUtil.emplog(2,("Starting the native method to find GC..."));
		gc = df.getGC();
		EmpUtil.emplog(2,("Returning from the native method to find GC..."));
		return gc;
	}

	/**
	 * Returns null on success, and also when validation returns false, in which case nothing is
	 * written. On failure it returns a localized error. A validation exception message is also
	 * used as a key into resourceBundle, so it must name an existing entry.
	 */
	public static String updateOrganization(ResourceBundle resourceBundle,Long orgId,String gcName,String userName,String pwd,String domainName){
		
		String message = null;
		boolean status = false;
		
		try{
			
			DefaultGatheringUtil df = new DefaultGatheringUtil();
			
			try{
				status = df.validateOrganization(userName, pwd, domainName, gcName,false);
			}catch(Exception e){
				message = e.getMessage();
				// The message is kept and the exception rethrown so the outer catch can append its
				// localized text.
				throw e;
			}
			if(status){
				Criteria c = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId,0);
				
				List<String> tableList=new ArrayList<String>();
				tableList.add("Organizations");
				tableList.add("CREDENTIALS");
				List<String> leftJoinList=new ArrayList<String>();
				
				
				DataObject dataObject=CommonUtil.getPersistence().get(tableList,leftJoinList,c);
				if(dataObject.size("Organizations")>0){
					// The organization's GLOBAL_CATALOG and its linked credential are changed in
					// the same DataObject, so the single update at the end writes both.
					Row orgRow = dataObject.getRow("Organizations");
					orgRow.set("GLOBAL_CATALOG", gcName);
					dataObject.updateRow(orgRow);
					
					c = new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), (Long)orgRow.get("CREDENTIAL_ID"),0);
					Row credRow = dataObject.getRow("CREDENTIALS",c);
					credRow.set("USER_NAME",userName);
					// Only the encrypted form of the password is stored, and
					// getOrganizationDetails decrypts it when reading.
					credRow.set("PASSWORD",CommonUtil.getEncryptedString(pwd));
					credRow.set("DOMAIN_NAME", domainName);
					dataObject.updateRow(credRow);
					
					CommonUtil.getPersistence().update(dataObject);
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
			if(message !=null){
				message=resourceBundle.getString("erp.admin.orgSettings.updateOrg.status_msg_error_updating_organization")+" : "+resourceBundle.getString(message);
			}else{
				message=resourceBundle.getString("erp.admin.orgSettings.updateOrg.status_msg_error_updating_organization");
			}
		}
		
		return message;
	}
		
	/**
	 * Returns OrgName, GC, UserName as DOMAIN\USER, and the decrypted password. The map stays
	 * empty when the organization is not found or the read fails at the start.
	 */
	public static Map<String,String> getOrganizationDetails(Long orgId){
		
		Map<String,String> orgMap=new HashMap<String, String>();
		
		try{
			
		// build the SelectQuery object to get the organization with its credentials
		
		Table table = Table.getTable("Organizations");
		SelectQuery sq = new SelectQueryImpl(table);
		Column col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);
		Criteria c=new Criteria(Column.getColumn("Organizations", "CREDENTIAL_ID"),Column.getColumn("CREDENTIALS","CREDENTIAL_ID"),
        0);
		// The organization id filter is folded into the join criteria together with the
		// CREDENTIAL_ID match.
		Criteria c1=new Criteria(Column.getColumn("Organizations", "ORG_ID"),orgId,0);
        c=c.and(c1);
		Join join1 = new Join("Organizations", "CREDENTIALS", c, 2);
        sq.addJoin(join1);
		
        DataObject dao = CommonUtil.getPersistence().get(sq);
		
		if(dao.size("Organizations")>0){
			Row orgRow = dao.getRow("Organizations");
			orgMap.put("OrgName",(String)orgRow.get("ORG_NAME"));
			orgMap.put("GC",(String)orgRow.get("GLOBAL_CATALOG"));
			Row credRow = dao.getRow("CREDENTIALS");
			String userName=(String)credRow.get("DOMAIN_NAME")+"\\"+(String)credRow.get("USER_NAME");
			orgMap.put("UserName",userName);
			orgMap.put("password",CommonUtil.getDecryptedString((String)credRow.get("PASSWORD")));
			
			
			}
		
		}catch(Exception e){
			EmpUtil.emplog(3,(e.getMessage()));
		}
		return orgMap;
	}
	
	/**
	 * Loads all organizations, clears the current default and flags orgId, then writes both
	 * changes in one update.
	 */
	public static void changeDefaultOrganization(long orgId){
		
		try{
			
			Criteria c = null;
			DataObject dataObject=CommonUtil.getPersistence().get("Organizations",c);
			if(dataObject.size("Organizations")>0){
				//setting is_Default to false for the previous entry 
				
				if(dataObject.getRow("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId,0)) == null){
					EmpUtil.emplog(3,("Organization not found: "+orgId));
					return;
				}
				c= new Criteria(Column.getColumn("Organizations", "IS_DEFAULT"), true,0);
				Row orgRow = dataObject.getRow("Organizations", c);
				if(orgRow != null){
					orgRow.set("IS_DEFAULT", false);
					dataObject.updateRow(orgRow);
				}
				
				//setting is_Default to True for the new Default Organization
				
				c =  new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId,0);
				
				// When orgId is already the default this is the same row just set to false, so it
				// ends as true again.
				orgRow = dataObject.getRow("Organizations", c);
				
				orgRow.set("IS_DEFAULT", true);
				
				dataObject.updateRow(orgRow);
				
				CommonUtil.getPersistence().update(dataObject);
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the ORG_ID of the first IS_DEFAULT row, or null when no row is flagged or the read
	 * fails.
	 */
	public static Long getDefaultOrgId(){
		Long orgId= null;
		try{
			Criteria c= new Criteria(Column.getColumn("Organizations", "IS_DEFAULT"), true,0);
			DataObject dataObject = CommonUtil.getPersistence().get("Organizations",c);
			if(dataObject.size("Organizations")>0){
				Row orgRow = dataObject.getRow("Organizations");
				orgId = (Long)orgRow.get("ORG_ID");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return orgId;
	}
	
	/**
	 * Returns a localized success or error message. The default id is read before the delete, so
	 * with no default organization the NPE from longValue is caught and nothing is deleted.
	 */
	public static String deleteOrganization(ResourceBundle resourceBundle,long orgId){
		
		String statusMessage ="";
		
		try{
			Persistence persistence=CommonUtil.getPersistence();
			long defaultOrgId = getDefaultOrgId().longValue();
			Criteria criteria = new Criteria(Column.getColumn("Organizations","ORG_ID"), orgId,0);
			persistence.delete(criteria);
			// When the default was deleted, the first remaining organization becomes the new
			// default. If none remain, no default is set.
			if(defaultOrgId==orgId){
				
				Criteria c= null;
				DataObject dataObject = persistence.get("Organizations",c);
				if(dataObject.size("Organizations")>0){
					Row orgRow = dataObject.getFirstRow("Organizations");
					orgRow.set("IS_DEFAULT", true);
					dataObject.updateRow(orgRow);
					persistence.update(dataObject);
				}
			}
			
			// deleting all the schedules related to the organization
			
			SchedulerUtil.deleteAllSchedules(new Long(orgId));
				
			
			statusMessage=resourceBundle.getString("erp.admin.orgSettings.deleteOrg.status_msg_successfully_deleted_Organization");
		}catch(Exception e){
			statusMessage=resourceBundle.getString("erp.admin.orgSettings.deleteOrg.status_msg_error_deleting_exchange_organization");
			e.printStackTrace();
			
		}
		
		return statusMessage;
	}
}
