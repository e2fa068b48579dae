/*
 * Turns each incoming event record into an enriched copy and hands it to the queue registered
 * under regId. The copy is stamped with a GMT timestamp string and tagged with the category,
 * table, report and, if set, gathering interval. Besides plain configuration getters and setters,
 * the class keeps a countdown: currentInterval starts at gatheringInterval, is lowered by
 * updateCurrentValue and is restored by resetCurrentInterval. setId must run before format or
 * addData, because setId is the only place the date formatter is created.
 */
package com.calvodex.erp.server.audit;

import com.calvodex.erp.server.monitor.Monitor;
import com.calvodex.erp.server.monitor.NewMonitor;
import com.calvodex.erp.server.monitor.eventlog.configuration.Action;
import com.calvodex.erp.server.queue.QueueFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.SimpleTimeZone;

public class AuditMonitor implements Monitor, NewMonitor{

	private HashMap typeIdMap = null;
	private Long orgId = new Long(0L);
	private Long categoryId = new Long(0L);
	private Long regId = new Long(0L);
	private Long id = new Long(0L);
	private Long reportId = new Long(0L);
    private ArrayList<Long> mbxList = null;
    private ArrayList<Long> userList = null;
    private String tableName = null;
    private String name = null;
    private String description = null;
    private List<Action> actionList = null;
    private boolean isEnabled = true;
    private SimpleDateFormat datetimeFormat;
    private String gatheringType = null;
    private Long gatheringInterval = null;
    private ArrayList<Long> inputList = null;
    private Long currentInterval = null;

    public Long getId(){
    	return id;
    }
    public void setId(Long id){
        // The formatter is built here, not at declaration, so format throws NullPointerException
        // until setId has run; it writes "yyyy-MM-dd HH:mm:ss" at zero offset from GMT.
        this.datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        datetimeFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
    	this.id = id;
    }
    /**
     * Sets both the configured interval and the countdown, so a new interval takes effect at once.
     */
    public void setGatheringInterval(Long interval){
    	gatheringInterval = interval;
        currentInterval = interval;
    }
    public void resetCurrentInterval() {
        currentInterval = gatheringInterval;
    }
    public Long getCurrentValue() {
        return currentInterval;
    }
    public void setInputList( ArrayList<Long> inputList) {
        this.inputList = inputList;
    }
    public ArrayList<Long> getInputs() {
        return inputList;
    }
    /**
     * Example: an interval of 60 with a gcdValue of 20 counts down 40, 20, 0; resetCurrentInterval
     * then puts it back to 60.
     */
    public void updateCurrentValue(Long gcdValue) {
        currentInterval = currentInterval - gcdValue;
    }
    public Long getGatheringInterval(){
        return gatheringInterval;
    }

	public Long getRegId() {
		return regId;
	}
	public void setRegId(Long regId) {
		this.regId = regId;
	}

	public void setReportId(Long repId){
		reportId = repId;
	}	

    public void setIsEnabled(boolean isEnabled){
    	this.isEnabled = isEnabled;
    }
    public boolean getIsEnabled(){
    	return isEnabled;
    }

	public Long getReportId() {
		return reportId;
	}

	public void setTableName( String tableName ){
		this.tableName = tableName;
	}
	public String getTableName(){
		return tableName;
	}

    public void setMailBoxIds(ArrayList<Long>mbxList) {
    	this.mbxList = mbxList;
    }
    public ArrayList<Long> getMailBoxIds() {
    	return mbxList;
    }
    public void setUserIds(ArrayList<Long> userList) {
    	this.userList = userList;
    }
    public ArrayList<Long> getUserIds() {
    	return userList;
    }
    public void setOrgId(Long orgId) {
    	this.orgId = orgId; 
    }
    public Long getOrgId() {
    	return orgId;
    }
    public void setCategoryId(Long categoryId) {
    	this.categoryId = categoryId;
    }
    public Long getCategoryId() {
    	return categoryId;
    }
    public void setTypeIdMap(HashMap typeIdMap) {
    	this.typeIdMap = typeIdMap;
    }
    public HashMap getTypeIdMap() {
    	return this.typeIdMap;
    }
    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public List<Action> getActionList() {
		return actionList;
	}

	public void setActionList(List<Action> actionList) {
		this.actionList = actionList;
	}	
	
    /**
     * Synchronized because SimpleDateFormat keeps internal state and is not thread-safe, and one
     * formatter is shared by all callers of this monitor.
     */
    public synchronized String format(Date date) {
        return datetimeFormat.format(date);
    }
	
	@SuppressWarnings("unchecked")
	public void addData(Hashtable eventData){
	     try{
	    	Hashtable dumpData = new Hashtable(eventData);
	         Long dateTime = (Long)dumpData.get("TIME_GENERATED");
	         // TIME_GENERATED is epoch milliseconds; it gets a readable GENERATED_TIME only when
	         // present, while a missing one is filled with the current time and no GENERATED_TIME.
	         if(dateTime != null){
		         Date date = new Date(dateTime.longValue());
                 dumpData.put("GENERATED_TIME", format(date));
	         }
	         else{
	         	 dumpData.put("TIME_GENERATED", new Date().getTime());
	         }
	         // Hashtable rejects null values, so the interval is added only when set; a null
	         // tableName at the put below throws, and the event is not queued.
	         if(gatheringInterval != null){
		         dumpData.put("GATHERING_INTERVAL", gatheringInterval);
	         }
	         dumpData.put("CategoryId", categoryId);
		     dumpData.put("TableName", tableName);	
		     dumpData.put("ReportId", reportId);
	         QueueFactory qf = QueueFactory.getInstance();
 	         qf.updateData(regId, dumpData);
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
