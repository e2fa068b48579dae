/*
 * A monitor that waits for one event from a configured server, identified by its id and type. When
 * that event arrives, it sets the server's stored status to true and removes itself from
 * MonitorManager. loadStatusDO reads the status row by this monitor's id, so setId must come
 * before it and it must come before addData. Otherwise statusDO is null and addData only prints
 * the exception.
 */
package com.calvodex.erp.server.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.monitor.Monitor;
import com.calvodex.erp.server.monitor.MonitorManager;
import com.calvodex.erp.server.monitor.eventlog.configuration.Action;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class TestMonitor implements Monitor{
	private HashMap typeIdMap = null;
	/**
	 * Organisation id defaults to 1.
	 */
	private Long orgId = new Long(1L);
	private Long id = new Long(0L);
	private ArrayList<Long> mbxList = null;
    private ArrayList<Long> userList = null;
    private List<Action> actionList = null; 
    private Long categoryId = new Long(0L);    
    private String serverType = "";
    private Long serverId = new Long(0L); 
    private DataObject statusDO = null;
    private boolean isEnabled = true;
    private String gatheringType = null;
    
    public Long getId(){
    	return id;
    }
    public void setId(Long id){
    	this.id = id;
    }
    public void setCategoryId(Long id){
    	this.categoryId = id;
    }
    public Long getCategoryId(){
    	return categoryId;
    }
    public Long getOrgId() {
    	return orgId;
    }
    public void setOrgId(Long id) {
    	this.orgId = id;
    }
    public void setIsEnabled(boolean value){
    	this.isEnabled = value;
    }
    public boolean getIsEnabled(){
    	return isEnabled;
    }
    public ArrayList<Long> getMailBoxIds() {
    	return mbxList;
    }
    public ArrayList<Long> getUserIds() {
    	return userList;
    }
    public void setTypeIdMap(HashMap typeIdMap) {
    	this.typeIdMap = typeIdMap;
    }
    public HashMap getTypeIdMap() {
    	return this.typeIdMap;
    }
	public List<Action> getActionList() {
		return actionList;
	}
	public void setActionList(List<Action> actionList) {
		this.actionList = actionList;
	}
	public void setServerType(String serverType){
		this.serverType = serverType;
	}
	public String getServerType(){
		return this.serverType;
	}
	public void setServerId(Long serverId){
		this.serverId = serverId;
	}
	public Long getServerId(){
		return this.serverId;
	}
	public void loadStatusDO(){
		try{
			Criteria c = new Criteria(Column.getColumn("ServerStatusTable", "REPORT_CONFIG_ID"), id, QueryConstants.EQUAL);
			statusDO = CommonUtil.getPersistence().get("ServerStatusTable", c);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void addData(Hashtable eventData) {
		try{
			// SERVER_ID arrives as a string; a non-numeric or missing value throws, and the event
			// is ignored.
			Long serverId = Long.parseLong((String)eventData.get("SERVER_ID"));
			String serverType = (String)eventData.get("SERVER_TYPE");
			// compareTo checks Long values, not references.
			if(serverId.compareTo(this.serverId) == 0 && serverType.equals(this.serverType)){
				Row statusRow = statusDO.getRow("ServerStatusTable");
				boolean status = (Boolean)statusRow.get("STATUS");
				// Only a false-to-true change writes and unregisters, so once STATUS is true
				// further matching events change nothing.
				if(status == false){
					statusRow.set("STATUS", true);
					statusDO.updateRow(statusRow);
					// The status is saved before the monitor deletes itself by id, so removal
					// happens only after a successful update.
					CommonUtil.getPersistence().update(statusDO);
					MonitorManager.getInstance().delete(id);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public String getGatheringType() {
		return gatheringType;
	}
	public void setGatheringType(String gatheringType) {
		this.gatheringType = gatheringType;
	}

}
