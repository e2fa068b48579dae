/*
 * Keeps one PowerShell cmdlet together with the monitor ids, object id, organisation, category and
 * server version taken from a details map, and manages the PowerShellMonitor status rows for each
 * monitor/object pair. The constructor copies the map and loads the output column names for the
 * category. It then makes sure a status row exists for every monitor id, so that later reads and
 * writes find their rows. updateStatus writes one status, error code and read time to all matching
 * rows, and getStatus reads back the first of them. getCredential builds a Properties object from
 * the organisation id and fills in that organisation's credentials through CredentialUtil.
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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class PowerShellCommand {
	private String command = null;
	private Long objectId = null;
	private ArrayList monitorIds = null;
	private Long orgId = null;
	private Long categoryId = null;
	private String[] columns = null;
	
	/**
	 * Copy of the whole details map handed on with each execution. Hashtable refuses null keys and
	 * values, so a null entry in cmdDetails makes the constructor throw NullPointerException.
	 */
	private Hashtable sendBackDetails = null;
	
	private PowerShellCallbackHandler callbackHandler = null;
	/**
	 * The constructor overwrites this default with whatever SERVER_VERSION holds, null included.
	 */
	private String serverVersion ="0.0"; //no I18N
	
	public PowerShellCommand(String command, HashMap cmdDetails,PowerShellCallbackHandler callbackListener){
		this.command = command;
		this.objectId = (Long)cmdDetails.get("OBJECT_ID"); //no I18N
		this.monitorIds = (ArrayList) cmdDetails.get("MONITOR_LIST");
		this.callbackHandler = callbackListener;
		this.orgId = (Long)cmdDetails.get("ORG_ID"); //no I18N
		this.categoryId = (Long) cmdDetails.get("CATEGORY_ID"); //no I18N
		this.serverVersion = (String)cmdDetails.get("SERVER_VERSION"); //no I18N
		
		// The order matters: loadColumns reads categoryId and checkAndCreatePSMonitors reads
		// monitorIds and objectId, so every field must be assigned before these calls.
		sendBackDetails = new Hashtable(cmdDetails);
		
		loadColumns();
		checkAndCreatePSMonitors();
	}
	
	public Long getOrgId() {
		return orgId;
	}

	public PowerShellCallbackHandler getCallBackListener(){
		return callbackHandler;
	}
	
	public Hashtable getSendBackDetails(){
		return sendBackDetails;
	}
	
	public ArrayList getMonitorList(){
		return monitorIds;
	} 
	
	public Long getCategoryId(){
		return categoryId;
	}
	
	public String[] getColumnList(){
		return columns;
	}
	
	public String getcommandLet(){
		return command;
	}
	
	public String getServerVersion() {
		return serverVersion;
	}
	public void updateStatus(HashMap<String, Object> status){
		updateStatus(status,true);
	}
	/**
	 * With updateTime false, LAST_READ_TIME changes only when the status map carries its own
	 * value; the collector uses false when it marks a run as "Running".
	 */
	public void updateStatus(HashMap<String, Object> status,boolean updateTime){
		try {
			EmpUtil.log(Level.FINE, "PowerShellMonitorCommand.update starts..." + monitorIds + " obj id : " + objectId + " status : " + status); //no I18N
			DataObject dao = PowerShellMonitorDBHandler.getPSMonitorDAO(monitorIds, objectId);
			String dateTime = TimeUtil.getCurrentDateTime();
			String statusMsg =  (String)status.get("STATUS");
			// Caps the message at 255 characters: a 300-character message keeps its first 255, and
			// one of exactly 255 is left unchanged.
			if(statusMsg != null && statusMsg.length() >= 255){
       			statusMsg=statusMsg.substring(0, 255);
       		}
			// When no rows match, nothing is written; this method never inserts rows.
			if(!dao.isEmpty()){
				Iterator<Row> itr =dao.getRows("PowerShellMonitor"); //no I18N
				while(itr.hasNext()){
					Row orgRow = itr.next();
					if(status.containsKey("LAST_READ_TIME")){
						orgRow.set("LAST_READ_TIME", status.get("LAST_READ_TIME"));
					}else{
						if(updateTime){
							orgRow.set("LAST_READ_TIME", dateTime);	 	
						}
					}
					// When ERROR_CODE is absent from the map, the column is set to null.
					orgRow.set("ERROR_CODE",(String)status.get("ERROR_CODE"));
					orgRow.set("STATUS", statusMsg);
					dao.updateRow(orgRow);
				}
				CommonUtil.getPersistence().update(dao);
			}
			EmpUtil.log(Level.INFO, "PowerShellMonitorCommand.update ends..." + monitorIds + " obj id : " + objectId + " status : " + status);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills columns in the order the category's list returns them. When the list is null or the
	 * lookup throws, columns stays null.
	 */
	private void loadColumns(){
		try {
			ArrayList colList = PowerShellMonitorDBHandler.getColumnList(categoryId);
			if(colList != null){
				columns = new String[colList.size()];
				int i = 0;
				Iterator itr = colList.iterator();
				while(itr.hasNext()){
					Hashtable colDetails = (Hashtable)itr.next();
					columns[i] = (String)colDetails.get("VARIABLE_NAME"); //no I18N
					i++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up each monitor id with the object id inside the loaded DataObject and adds a row only
	 * where none matches. A single persistence update then saves all added rows; on an exception
	 * the stack trace is printed and nothing is saved.
	 */
	private void checkAndCreatePSMonitors(){
		try {
			DataObject dao = PowerShellMonitorDBHandler.getPSMonitorDAO();
			Iterator itr =  monitorIds.iterator();
			while(itr.hasNext()){
				Long monId = (Long)itr.next();
				Criteria crit = new Criteria(Column.getColumn("PowerShellMonitor","REPORT_CONFIG_ID"),monId,QueryConstants.EQUAL); //no I18N
				crit = crit.and(new Criteria(Column.getColumn("PowerShellMonitor","OBJECT_ID"),objectId,QueryConstants.EQUAL)); //no I18N
				Row monitorRow = dao.getRow("PowerShellMonitor",crit); //no I18N
				if(monitorRow == null) {
					monitorRow = new Row("PowerShellMonitor"); //no I18N
					monitorRow.set("REPORT_CONFIG_ID",monId);
					monitorRow.set("OBJECT_ID", objectId);
					dao.addRow(monitorRow);
				}
			}
			CommonUtil.getPersistence().update(dao);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Puts the organisation id in as a string before CredentialUtil adds to the same Properties. A
	 * null orgId throws here.
	 */
	public Properties getCredential() throws Exception{
		Properties retVal = new Properties();
		retVal.put("ORG_ID",orgId.toString()); //no I18N
		CredentialUtil.getOrganisationCredential(orgId, retVal);
		return retVal;
	}
	
	/**
	 * Returns an empty map when no rows match or on any exception. When several monitors match,
	 * only the first row's values are returned.
	 */
	public HashMap<String, Object> getStatus(){
		HashMap<String, Object> retVal = new HashMap<String, Object>();
		try {
			EmpUtil.log(Level.FINE, "PowerShellMonitorCommand.getStatus starts..." + monitorIds + " obj id : " + objectId); //no I18N
			DataObject dao = PowerShellMonitorDBHandler.getPSMonitorDAO(monitorIds,objectId);
			if(!dao.isEmpty()){
				Row row = dao.getFirstRow("PowerShellMonitor"); //no I18N
				retVal.put("LAST_READ_TIME", row.get("LAST_READ_TIME")); //no I18N
				retVal.put("STATUS",row.get("STATUS")); //no I18N
				retVal.put("ERROR_CODE", row.get("ERROR_CODE")); //no I18N
				retVal.put("REPORT_CONFIG_ID",row.get("REPORT_CONFIG_ID")); //no I18N
				
			}
			EmpUtil.log(Level.FINE, "PowerShellMonitorCommand.getStatus ends..." + monitorIds + " obj id : " + objectId); //no I18N
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}	
	
	
}
