/*
 * Holds the settings of one audit monitor (organization, category, report, target table, mailbox
 * and user IDs, inputs, actions) behind the Monitor and NewMonitor interfaces, and forwards event
 * rows to the queue. The gathering interval works as a countdown: setGatheringInterval fills it,
 * updateCurrentValue lowers it and resetCurrentInterval restores it. addData copies each event,
 * adds a GMT timestamp string and the monitor's tags, then passes it to QueueFactory under regId.
 * The date formatter exists only after setId has been called.
 */
package com.calvodex.erp.server.audit;

import com.calvodex.erp.server.monitor.Monitor;
import com.calvodex.erp.server.monitor.NewMonitor;
import com.calvodex.erp.server.monitor.eventlog.configuration.Action;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.EmpUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.SimpleTimeZone;

public class AuditMonitor implements Monitor, NewMonitor{
	/**
	 * Raw map, returned as is by getTypeIdMap.
	 */
	private HashMap typeIdMap = null; 
	private Long orgId = 0L;
	private Long categoryId = 0L;
	private Long regId = 0L; 
	private Long id = 0L; 
	private Long reportId = 0L;
	private ArrayList<Long> mbxList = null;
	private ArrayList<Long> userList = null;
	private String tableName = null;
	private String name = null;
	private String description = null;
	private List<Action> actionList = null;
	private boolean isEnabled = true;
	/**
	 * Null until setId runs; format then fails, and addData catches that failure.
	 */
	private SimpleDateFormat datetimeFormat;
	private String gatheringType = null;
	private Long gatheringInterval = null;
	private ArrayList<Long> inputList = null;
	/**
	 * Remaining countdown until the next gathering; null until setGatheringInterval.
	 */
	private Long currentInterval = null;
	
	@Override
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		// The formatter is rebuilt on every call; it always writes GMT.
		datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		datetimeFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		this.id = id;
	}

	public void setGatheringInterval(Long gatheringInterval) {
		this.gatheringInterval = gatheringInterval;
		// The countdown starts at the full interval.
		currentInterval = gatheringInterval;
	}
	
	@Override
	public void resetCurrentInterval(){
		currentInterval = gatheringInterval;
	}

	@Override
	public Long getCurrentValue() {
		return currentInterval;
	}
	
	public void setInputList(ArrayList<Long> inputList){
		this.inputList = inputList;
	}
	
	@Override
	public ArrayList<Long> getInputs(){
		return inputList;
	}
	
	@Override
	public void updateCurrentValue(Long gcdValue){
		// For an interval of 300 and a gcd of 60, successive calls give 240, 180, 120, 60, 0.
		// Nothing stops it going below zero. If no interval was set, unboxing the null value
		// throws.
		currentInterval = currentInterval - gcdValue;
	}
	
	@Override
	public Long getGatheringInterval() {
		return gatheringInterval;
	}
	
	public Long getRegId() {
		return regId;
	}
	public void setRegId(Long regId) {
		this.regId = regId;
	}
	
	public void setReportId(Long repId) {
		this.reportId = repId;
	}
	@Override
	public void setIsEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	@Override
	public boolean getIsEnabled() {
		return isEnabled;
	}
	
	@Override
	public Long getReportId() {
		return reportId;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	@Override
	public String getTableName() {
		return tableName;
	}
	public void setMailBoxIds(ArrayList<Long> mbxList) {
		this.mbxList = mbxList;
	}
	@Override
	public ArrayList<Long> getMailBoxIds() {
		return mbxList;
	}
	public void setUserIds(ArrayList<Long> userList) {
		this.userList = userList;
	}
	@Override
	public ArrayList<Long> getUserIds() {
		return userList;
	}
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	@Override
	public Long getOrgId() {
		return orgId;
	}
	public void setCategoryId(Long categoryId) {
		this.categoryId = categoryId;
	}
	@Override
	public Long getCategoryId() {
		return categoryId;
	}
	
	public void setTypeIdMap(HashMap typeIdMap){
		this.typeIdMap = typeIdMap;
	}
	
	@Override
	public HashMap getTypeIdMap() {
		return typeIdMap;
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
	
	@Override
	public List<Action> getActionList(){
		return actionList;
	}
	
	public void setActionList(List<Action> actionList){
		this.actionList = actionList;
	}
	
	/**
	 * Synchronized because SimpleDateFormat keeps internal state and is not thread-safe.
	 */
	public synchronized String format(Date date) {
		return datetimeFormat.format(date);
	}
	
	@Override
	public void addData(Hashtable eventData) {
		try{
			
			// Works on a copy so the caller's table is not changed.
			Hashtable dumpData = new Hashtable(eventData);
			// A non-Long value throws ClassCastException, which is caught, and the event is
			// dropped.
			Long dateTime = (Long)dumpData.get("TIME_GENERATED");
			// With a time, a string copy is added, e.g. 0 becomes "1970-01-01 00:00:00". Without
			// one, the current epoch milliseconds are stored, and no GENERATED_TIME is set.
			if ( dateTime != null ) {
				Date date = new Date(dateTime.longValue());
				dumpData.put("GENERATED_TIME", format(date));
			} else {
				dumpData.put("TIME_GENERATED", new Date().getTime());
			}
			// Hashtable rejects null values, hence the guard.
			if(gatheringInterval != null){
				dumpData.put("GATHERING_INTERVAL", gatheringInterval);
			}
			dumpData.put("CategoryId", categoryId);
			dumpData.put("TableName", tableName);
			dumpData.put("ReportId", reportId);
			
			
			QueueFactory qf = QueueFactory.getInstance();
			EmpUtil.getInstance().log(1,"Going to add in the Abstract Queue..MailBox_Id :"+dumpData.get("MAILBOX_ID")+"ReportId : "+dumpData.get("ReportId"));
			// Any exception is printed and the event is lost; nothing is retried.
			qf.updateData(this.regId, dumpData);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public String getGatheringType() {
		return gatheringType;
	}
	@Override
	public void setGatheringType(String gatheringType) {
		this.gatheringType = gatheringType;
	}
	
}
