/*
 * Wraps one PowerShell cmdlet together with the PowerShellMonitor rows that hold its result for
 * one object. The constructor takes its fields from the cmdDetails map, looks up the column
 * variable names for the category, and adds a monitor row for each monitor id that has none. It
 * does these steps in that order, before any caller can use the object. After that, updateStatus
 * writes status, error code and read time into the rows that PowerShellMonitorDBHandler returns
 * for these monitor ids and this object. getStatus reads them back, and getCredential builds the
 * connection properties for the organisation.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.model.PowerShellCallbackHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellMonitorDBHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class PowerShellCommand{
	private String command = null;
	private Long objectId = null;
	private ArrayList monitorIds = null;
	private Long orgId = null;
	private Long categoryId = null;
	private String[] columns = null;
	private Hashtable sendBackDetails = null;
	private PowerShellCallbackHandler callbackHandler = null;
	/**
	 * Stays "0.0" unless cmdDetails has a non-null SERVER_VERSION.
	 */
	private String serverVersion = "0.0";
	
	public PowerShellCommand(String command,HashMap cmdDetails,PowerShellCallbackHandler callbackListener){
		this.command = command;
		this.objectId  = (Long)cmdDetails.get("OBJECT_ID");
		this.monitorIds = (ArrayList)cmdDetails.get("MONITOR_LIST");
		this.callbackHandler = callbackListener;
		this.orgId = (Long)cmdDetails.get("ORG_ID");
		this.categoryId = (Long)cmdDetails.get("CATEGORY_ID");
		if(cmdDetails.get("SERVER_VERSION") != null){
			this.serverVersion = (String)cmdDetails.get("SERVER_VERSION");
		}
		// Copies every entry of cmdDetails so it can be handed back with the results. Hashtable
		// refuses null keys and values, so a null entry in cmdDetails makes the constructor throw
		// NullPointerException here.
		this.sendBackDetails = new Hashtable(cmdDetails);
		
		// Both calls catch and print their own exceptions, so the object is still built if they
		// fail; columns then stays null.
		loadColumns();
		checkAndCreatePSMonitors();
	}
	
	public Long getOrgId(){
		return this.orgId;
	}
		
	public PowerShellCallbackHandler getCallBackListener(){
		return this.callbackHandler;
	}
	
	public Hashtable getSendBackDetails(){
		return this.sendBackDetails;
	}
	
	public ArrayList getMonitorList(){
		return this.monitorIds;
	}
	
	public Long getCategoryId(){
		return this.categoryId;
	}
	
	public String[] getColumnList(){
		return this.columns;
	}
	
	public String getcommandLet(){
		return this.command;
	}
	
	public String getServerVersion(){
		return this.serverVersion;
	}
	
	/**
	 * Unboxes the Long field, so a missing OBJECT_ID shows up here as a NullPointerException.
	 */
	public long getObjectId(){
		return this.objectId;
	}

	/**
	 * Same as passing updateTime = true: LAST_READ_TIME becomes the current time unless status
	 * supplies one.
	 */
	public void updateStatus(HashMap<String,Object> status){
		PowerShellCommand.this.updateStatus(status,true);
	}

	public void updateStatus(HashMap<String,Object> status,boolean updateTime){
		try{

			EmpUtil.logging(Level.FINE,"PowerShellMonitorCommand.update starts..."+this.monitorIds+" obj id : "+this.objectId+" status : "+status,"monitor");
			DataObject dao = PowerShellMonitorDBHandler.getPSMonitorDAO(this.monitorIds,this.objectId);
			String dateTime = TimeUtil.getCurrentDateTime();
			String statusMsg = (String)status.get("STATUS");

			// Keeps at most the first 255 characters; a 300-character message is stored as
			// characters 0 to 254.
			if(statusMsg != null && statusMsg.length() >= 255){
				statusMsg = statusMsg.substring(0,255);
			}			
			
			if(!dao.isEmpty()){
				Iterator itr = dao.getRows("PowerShellMonitor");
				while(itr.hasNext()){
					Row orgRow = (Row)itr.next();
					// A LAST_READ_TIME in status always wins. With updateTime false the stored
					// time is left as it is, which lets the collector set "Running" without
					// changing it.
					if(status.containsKey("LAST_READ_TIME")){
						orgRow.set("LAST_READ_TIME",status.get("LAST_READ_TIME"));
					}else if(updateTime){
						orgRow.set("LAST_READ_TIME",dateTime);
					}

					// ERROR_CODE and STATUS are always overwritten, so a status map without these
					// keys stores null in both.
					orgRow.set("ERROR_CODE",(String)status.get("ERROR_CODE"));
					orgRow.set("STATUS",statusMsg);
					dao.updateRow(orgRow);
				}

				CommonUtil.getPersistence().update(dao);
			}
			
			EmpUtil.logging(Level.INFO,"PowerShellMonitorCommand.update ends..."+this.monitorIds+" obj id : "+this.objectId+" status : "+status,"monitor");
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	/**
	 * Fills columns with each entry's VARIABLE_NAME, in the order the collection iterates. A null
	 * collection leaves columns null.
	 */
	private void loadColumns(){
		try{
			Collection colList = PowerShellMonitorDBHandler.getColumnList(this.categoryId);
			
			if(colList != null){
				this.columns = new String[colList.size()];
				int i=0;
				Iterator itr = colList.iterator();
				while(itr.hasNext()){
					Hashtable colDetails = (Hashtable)itr.next();
					this.columns[i] = (String)colDetails.get("VARIABLE_NAME");
					i++;
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void checkAndCreatePSMonitors(){
		try{
			// Loads the monitor rows once and adds any that are missing, matching on
			// REPORT_CONFIG_ID and OBJECT_ID together, so one persistence update saves every row
			// that was added.
			DataObject dao = PowerShellMonitorDBHandler.getPSMonitorDAO();
			Iterator itr = this.monitorIds.iterator();
			while(itr.hasNext()){
				Long monId = (Long)itr.next();
				
				Criteria crit = new Criteria(Column.getColumn("PowerShellMonitor","REPORT_CONFIG_ID"),monId,QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("PowerShellMonitor","OBJECT_ID"),this.objectId,QueryConstants.EQUAL));
				
				Row monitorRow = dao.getRow("PowerShellMonitor",crit);
				
				if(monitorRow == null){
					monitorRow = new Row("PowerShellMonitor");
					monitorRow.set("REPORT_CONFIG_ID",monId);
					monitorRow.set("OBJECT_ID",this.objectId);
					dao.addRow(monitorRow);
				}	
			}
			
			CommonUtil.getPersistence().update(dao);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other methods, this one lets exceptions reach the caller. ORG_ID goes in first,
	 * and CredentialUtil then adds to the same Properties.
	 */
	public Properties getCredential() throws Exception{
		
		Properties retVal = new Properties();
		retVal.put("ORG_ID",this.orgId.toString());
		CredentialUtil.getOrganisationCredential(this.orgId,retVal);
		
		return retVal;
	}
	
	/**
	 * Returns an empty map when no row matches or the lookup fails. When there are several monitor
	 * ids, only the first row's values are returned.
	 */
	public HashMap<String,Object> getStatus(){
		
		HashMap<String,Object> retVal = new HashMap<String,Object>();
		
		try{
			EmpUtil.logging(Level.FINE,"PowerShellMonitorCommand.getStatus starts..."+this.monitorIds+" obj id : "+this.objectId,"monitor");
			DataObject dao = PowerShellMonitorDBHandler.getPSMonitorDAO(this.monitorIds,this.objectId);
			
			if(!dao.isEmpty()){
				Row row = dao.getFirstRow("PowerShellMonitor");
				retVal.put("LAST_READ_TIME",row.get("LAST_READ_TIME"));
				retVal.put("STATUS",row.get("STATUS"));
				retVal.put("ERROR_CODE",row.get("ERROR_CODE"));
				retVal.put("REPORT_CONFIG_ID",row.get("REPORT_CONFIG_ID"));
			}
			
			EmpUtil.logging(Level.FINE,"PowerShellMonitorCommand.getStatus ends..."+this.monitorIds+" obj id : "+this.objectId,"monitor");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return retVal;		
		
	}	
	
}
