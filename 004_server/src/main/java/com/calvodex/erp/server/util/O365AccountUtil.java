/*
 * Reads and writes Office 365 account rows in ADSIAMAppConfig and runs a test PowerShell mailbox
 * query against a set of credentials. Most lookups query the table by APP_CONFIG_ID, USER_NAME or
 * IS_DEFAULT_APP and turn the row into a list, Properties or JSON. Most methods catch every
 * exception, print it, and return a fallback value instead of throwing. makeAnyOneAsDefault builds
 * on getAccountDetails and marks the first account it returns as the default.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.ads.fw.iamapps.handler.IAMAppHandler;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.scheduler.ScheduleHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class O365AccountUtil {
	
	/**
	 * Reads every account row with no filter and builds one map per row with the keys accountName,
	 * accountId and isDefault; an empty table gives an empty list, and database errors are thrown
	 * to the caller.
	 */
	public static List<Map<String, Object>> getAccountDetails() throws Exception{
		
		List<Map<String, Object>> accountList = new ArrayList<Map<String,Object>>();
		DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMAppConfig", (Criteria)null);
		Iterator<Row> itr = dataObject.getRows("ADSIAMAppConfig");
		while(itr.hasNext()){
			Map<String, Object> accountMap = new HashMap<String, Object>();
			Row r = itr.next();
			accountMap.put("accountName", r.get("USER_NAME"));
			accountMap.put("accountId", r.get("APP_CONFIG_ID"));
			accountMap.put("isDefault", r.get("IS_DEFAULT_APP"));
			accountList.add(accountMap);
		}
		return accountList;
	}
	
	public static Long getDefaultAccountId(){
		// Stays 0 when no row is flagged as default or the query fails, so callers get 0 rather
		// than null.
		Long accountId = 0L;
		try{
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","IS_DEFAULT_APP"),true,0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
			if(dataObject.size("ADSIAMAppConfig")>0){
				// If more than one row is flagged as default, only the row getRow returns is used.
				Row accRow = dataObject.getRow("ADSIAMAppConfig");
				accountId = (Long) accRow.get("APP_CONFIG_ID");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return accountId;
	}
	
	public static Properties getCredential(Long accountId){
		// Stays null when no row has this id or the lookup throws; otherwise it carries the same
		// three keys that testConnection builds from its JSON.
		Properties credentials = null;
		try{
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","APP_CONFIG_ID"),accountId,0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
			Row accRow = dataObject.getRow("ADSIAMAppConfig");
			if(accRow != null){
				credentials = new Properties();
				credentials.put("DOMAIN_NAME", "");
				credentials.put("USER_NAME", accRow.get("USER_NAME"));
				credentials.put("PASSWORD", accRow.get("PASSWORD"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return credentials;
	}
	
	public static boolean addADSCategory(){
		boolean retVal = true;
		try{
			DataObject catDO = CommonUtil.getPersistence().get("ADSIAMCategory", (Criteria)null);
			// Rows are inserted only when size returns -1 for the fetched category table; any
			// other size leaves the tables untouched and the method returns true.
			if(catDO.size("ADSIAMCategory") == -1){
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				Row row = new Row("ADSIAMCategory");
	    		// The new row's CATEGORY_ID is read as a UniqueValueHolder and set on the
	    		// application row, so both rows are linked when the data object is added in one
	    		// call.
	    		UniqueValueHolder categoryId = (UniqueValueHolder) row.get("CATEGORY_ID");
	    		row.set("CATEGORY_NAME", "O365");
	    		row.set("PRIORITY", 1L);
	    		
	    		Row appRow = new Row("ADSIAMApplications");
	    		appRow.set("APP_ID", 1L);
	    		appRow.set("CATEGORY_ID", categoryId);
	    		appRow.set("DISPLAY_NAME", "O365");
	    		appRow.set("ICON_STYLE", "O365");
	    		appRow.set("PRIORITY", 1L);
	    		
	    		Row apiRow = new Row("ADSIAMAppAPIs");
	    		apiRow.set("APP_ID", 1L);
	    		apiRow.set("API_ID", 1L);
	    		apiRow.set("API_NAME", "Exchange O365");
	    		apiRow.set("API_CLASS_NAME", "Test");
				
				// The category, application and API rows go into a single data object and are
				// passed to one add call.
				dataObject.addRow(row);
				dataObject.addRow(appRow);
				dataObject.addRow(apiRow);
				CommonUtil.getPersistence().add(dataObject);
			}
		}catch(Exception e){
			retVal = false;
			e.printStackTrace();
		}
		return retVal;
	}
	
	public static boolean testConnection(JSONObject json){
		boolean retVal = true;
		try{
			Properties credentials = new Properties();
			credentials.put("USER_NAME", json.get("USER_NAME"));
			credentials.put("DOMAIN_NAME", "");
			credentials.put("PASSWORD", json.get("PASSWORD"));
			
			// This NativeException is replaced before the mailbox command runs, so only the
			// command's own severity decides the result.
			NativeException ne = new NativeException();
			PSNativeHandler.removeO365RunSpaceCache(credentials, ne);
			
			String command = "Get-Mailbox | select ExchangeGuid, PrimarySmtpAddress";
			String[] columnList = {"ExchangeGuid", "PrimarySmtpAddress"};
			ne = new NativeException();
			PSNativeHandler.executePSCommand(command, columnList, credentials, ne);
			String severity = ne.getSeverityLevel("POWERSHELL");
			// Only a POWERSHELL severity of SEVERE counts as failure; a null or other severity
			// leaves the result true. Throwing ne sends control to the catch below, which returns
			// false.
			if(severity != null && severity.equals("SEVERE")){
				throw ne;
			}
		}catch(Exception e){
			retVal = false;
			e.printStackTrace();
		}
		return retVal;
	}
	
	public static JSONObject getAccountDetails(Long accountId){
		JSONObject json = new JSONObject();
		try{
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","APP_CONFIG_ID"),accountId,0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
			Row accRow = dataObject.getRow("ADSIAMAppConfig");
			if(accRow != null){
				json.put("USER_NAME", accRow.get("USER_NAME"));
				// The stored password is never copied out; a fixed mask is returned in its place.
				// When no row matches, the JSON stays empty.
				json.put("PASSWORD", "**********");
				json.put("APP_CONFIG_ID", accRow.get("APP_CONFIG_ID"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return json;
	}
	
	public static void deleteReportSchedules(Long accountId){
		try{
			Criteria c = new Criteria(Column.getColumn("ReportScheduler","O365_ACCOUNT_ID"),accountId,0);
			DataObject dataObject = CommonUtil.getPersistence().get("ReportScheduler", c);
			// Each ReportScheduler row tied to this account has its SCHEDULE_ID passed to
			// ScheduleHandler.deleteSchedule; if one deletion throws, the rest of the loop is
			// skipped.
			Iterator<Row> itr = dataObject.getRows("ReportScheduler");
			while(itr.hasNext()){
				Row r = itr.next();
				ScheduleHandler.deleteSchedule((Long) r.get("SCHEDULE_ID"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static boolean isAccountExists(String userName){
		boolean retVal = false ;
		try{
			// Any matching row makes this true; a query failure is printed and gives false.
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","USER_NAME"),userName,0, false);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
			if(dataObject.size("ADSIAMAppConfig") > 0){
				retVal = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	public static void makeAnyOneAsDefault(){
		try{
			List accountList = O365AccountUtil.getAccountDetails();
			if(accountList.size()>0){
				// Takes the first account in the order getAccountDetails returns; with no accounts
				// nothing changes.
				Map accountMap = (Map) accountList.get(0);
				IAMAppHandler.makeConfigAsDefault((Long)accountMap.get("accountId"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
