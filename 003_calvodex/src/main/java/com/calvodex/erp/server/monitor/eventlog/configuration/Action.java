/*
 * Holds one event-log action loaded from persistence and decides, through its groups, whether an
 * incoming event matches. createAction builds an instance from an AUDAction row plus its groups,
 * and getActionList and getAlertAction resolve action ids through a monitor or alert-profile
 * mapping table. correlateUserAttributeEvent buffers matching events by source and correlation key
 * and starts a background thread on first use. That thread calls process after each wait of up to
 * 300 ms, and process flushes buckets older than 10 seconds through the ActionEventTable into the
 * Monitor. setMonitor must be called before correlation starts, because every buffered event is
 * tagged with the monitor's id.
 */
package com.calvodex.erp.server.monitor.eventlog.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.CalvoDexResourceBundle;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.Monitor;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class holds the information about the Action configuration.
 */

public final class Action {

	/**
	 * Shared bundle that turns remark keys, rule variable names and the "Value Added" marker into
	 * the localized strings that event tables carry.
	 */
	private static final CalvoDexResourceBundle RB= ResourceBundleMgr.getInstance().getBundle();

	private String name = null;
	private String description = null; 
	private String remarkType = null;
	private Long id = 0L;
	private boolean isConfig = false;
	private String serverType = null;
	/**
	 * Maps version to a Hashtable of source to an ArrayList of distinct event ids, built from the
	 * groups in createAction; it stays null when the action has no groups.
	 */
	private HashMap versionSourceMap = null;
	private List<Group> groupsList = new ArrayList<Group>();
	private Hashtable correlationEvents = new Hashtable();
	/**
	 * Nested buffer: source, then correlation value string, then a table holding TIME_ADDED and
	 * CORRELATION_TABLE. CORRELATION_TABLE maps group priority id to TIME_GENERATED to RECORD_ID
	 * to the event table. Every access synchronizes on this table.
	 */
	private Hashtable correlationUserAttributeEvents = new Hashtable();
	/**
	 * Set to false while process runs; the correlation thread only calls process when it is true.
	 */
	private boolean isProcessCompleted = true; 
	private ArrayList<CorrelationRule> correlationRules = null;
	private ArrayList<String> correlationVariables = null;
	private int correlationOperator = ActionConstants.AND;
	private long timeInterval = 0;
	private boolean useAdvCorrelations = false;
	private CorrelationAction correlationAction = null;
	private Monitor toCallMonitor = null;
	private ActionEventTable actionEventTable = null;
	/**
	 * Mailbox check mode: zero or less disables it, 1 requires the caller's mailbox id to equal
	 * the event's, 2 requires them to differ.
	 */
	private int mbxIdComparsion = 0;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setRemarkType(String remark){
		// Stores the translated text for the key, not the key, and canAddData later receives that
		// translated value.
		this.remarkType = RB.getString(remark);
	}
	
	public String getRemarkType(){
		return this.remarkType;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getServerType(){
		return this.serverType;
	}
	
	public void setMonitor(Monitor elm){
		this.toCallMonitor = elm;
	}
	
	public void setServerType(String serverType){
		this.serverType = serverType;
	}
	
	public void setVersionSourceMap(HashMap versionSourceMap){
		this.versionSourceMap = versionSourceMap;
	}
	
	public HashMap getVersionSourceMap(){
		return this.versionSourceMap;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<Group> getGroupsList() {
		return groupsList;
	}

	public void setGroupsList(List<Group> groupsList) {
		this.groupsList = groupsList;
	}

	public int getmbxIdComparsion(){
		return mbxIdComparsion;
	}
	
	public void setmbxIdComparsion(int mbxIdComparsion){
		this.mbxIdComparsion = mbxIdComparsion;
	}
	
	public boolean isUseAdvCorrelations(){
		return this.useAdvCorrelations;
	}
	
	public void setUseAdvCorrelations(boolean useAdvCorrelations){
		this.useAdvCorrelations = useAdvCorrelations;
	}

	public void setTimeInterval(long timeInterval) {
		this.timeInterval = timeInterval;
	}

	public long getTimeInterval() {
		return timeInterval;
	}

	public ArrayList<CorrelationRule> getCorrelationRules() {
		return correlationRules;
	}

	public void setCorrelationRules(ArrayList<CorrelationRule> correlationRules) {
		this.correlationRules = correlationRules;
	}
	
	public void setIsConfig(boolean isConfig){
		this.isConfig  = isConfig;
	}
	
	public boolean getIsConfig(){
		return this.isConfig;
	}
	
	public ActionEventTable getActionEventTable(){
	    return this.actionEventTable;
	}

	public void setActionEventTable(ActionEventTable actionET){
	    // A null argument is ignored, so an event table that is already set is never cleared.
	    if(actionET!=null){
		this.actionEventTable = actionET;
	    }
	}
	
	public ArrayList<String> getCorrelationVariables(){
		return this.correlationVariables;
	}
	
	public void setCorrelationVariables(ArrayList<String> correlationVariables){
		this.correlationVariables = correlationVariables;
	}
	
	/**
	 * True as soon as any group matches; an empty group list yields false.
	 */
	public boolean evaluate(Hashtable<String, Object> eventTable) {
		boolean b = false;
		for (Group group : groupsList) {
			if (group.evaluate(eventTable)) {
				b = true;
				break;
			}
		}
		return b;
	}
	
	/**
	 * Create action object
	 * 
	 * @return Action
	 */
	public static Action createAction(com.adventnet.persistence.Row actionRow, Long actionId){
		// TIME_INTERVAL, USE_ADV_CORRELATIONS, IS_CONFIG_DECIDER and MAILBOX_ID_COMPARISON are
		// unboxed, so each must be non-null in the row or a NullPointerException is thrown.
		Action action = new Action();
		action.setId(actionId);
		action.setServerType((String) actionRow.get("MACHINE_TYPE"));
		action.setName((String) actionRow.get("ACTION_NAME"));
		action.setTimeInterval((Long) actionRow.get("TIME_INTERVAL"));
		boolean useAdvCorrelations = ((Boolean) actionRow.get("USE_ADV_CORRELATIONS")).booleanValue();
		boolean isConfig = ((Boolean) actionRow.get("IS_CONFIG_DECIDER")).booleanValue();
		int mbxIdComparsion = ((Integer) actionRow.get("MAILBOX_ID_COMPARISON")).intValue();
		String remark = (String) actionRow.get("REMARK_TYPE");
		String className = (String) actionRow.get("GET_EVENT_TABLE_CLASS");
		// The class named in GET_EVENT_TABLE_CLASS is loaded and built with its no-argument
		// constructor; if that fails, the stack trace is printed and the action keeps no event
		// table, so process forwards nothing for it.
		try{
		    if(className != null ){
			Class classToInvoke  = Class.forName(className.trim());
			action.setActionEventTable((ActionEventTable)classToInvoke.newInstance());
		    }
		}catch(Exception ex){
		    ex.printStackTrace(); // NO I18N
		}
		if(remark!=null){
		    action.setRemarkType(remark);
		}
		action.setmbxIdComparsion(mbxIdComparsion);
		action.setIsConfig(isConfig);
		action.setUseAdvCorrelations(useAdvCorrelations);
		// Variables are loaded only in advanced mode; without them getCorrelationValues returns an
		// empty string, so all events from one source share a single bucket.
		if(useAdvCorrelations){
			action.setCorrelationVariables(getCorrelationVariables(actionId));
		}
		ArrayList<Group> groupList = new ArrayList<Group>();
		groupList = Group.getGroupList(actionId);
		// Merges event ids per version and source without duplicates, e.g. groups (v1, srcA,
		// [1,2]) and (v1, srcA, [2,3]) give {v1: {srcA: [1,2,3]}}.
		HashMap versionSourceMap = new HashMap();
		for (Group group : groupList){
			String version = group.getVersion();
			String source = group.getSource();
			List<Integer> eventId = group.getEventId();
			Hashtable sourceEventTable = (Hashtable) versionSourceMap.get(version);
			if(sourceEventTable == null){
				sourceEventTable = new Hashtable();
			}
			ArrayList<Integer> eventList = (ArrayList<Integer>) sourceEventTable.get(source);
			if(eventList == null){
				eventList = new ArrayList<Integer>();
			}
			
			for(Integer eventIds : eventId){
				if(!eventList.contains(eventIds)){
					eventList.add(eventIds);
				}
			}
			sourceEventTable.put(source, eventList);
			versionSourceMap.put(version, sourceEventTable);
			action.setVersionSourceMap(versionSourceMap);
		}
		action.setGroupsList(groupList);
		
		return action;
	}
	
	/**
	 * Get action list for the monitor
	 * @return ArrayList
	 */
	public static ArrayList<Action> getActionList(Long monitorId){
		// The whole AUDAction table is read once, and each mapped action id is then matched in
		// memory; an exception stops the loop and returns the actions built so far.
		ArrayList<Action> actionList = new ArrayList<Action>();
		try{
			Column col = Column.getColumn("AUDMonitorActionsMap","REPORT_CONFIG_ID");
			Criteria monitorCriteria = new Criteria(col, monitorId, QueryConstants.EQUAL);
			com.adventnet.persistence.DataObject actionDO = CommonUtil.getPersistence().get("AUDAction", (Row) null);
			com.adventnet.persistence.DataObject monActDO = CommonUtil.getPersistence().get("AUDMonitorActionsMap", monitorCriteria);
			Iterator<Row> monActIter = monActDO.getRows("AUDMonitorActionsMap", monitorCriteria);
			while( monActIter.hasNext()){
				Row monActRow = monActIter.next();
				Long actionId = (Long)monActRow.get("ACTION_ID");

				Column actionCol = Column.getColumn("AUDAction","ACTION_ID");
				Criteria  actionCriteria = new Criteria(actionCol, actionId, QueryConstants.EQUAL);

				Row actionRow = actionDO.getRow("AUDAction", actionCriteria);
				actionList.add(createAction(actionRow, actionId));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return actionList;
	}

	/**
	 * Get action list for the alert profile
	 * @return ArrayList
	 */
	public static ArrayList<Action> getAlertAction(Long profileId){
		// Same lookup as getActionList, keyed by ALERT_PROFILE_ID in the alert mapping table;
		// partial results are returned on exception.
		ArrayList<Action> actionList = new ArrayList<Action>();
		try{
			Column col = Column.getColumn("AUDAlertActionsMap","ALERT_PROFILE_ID");
			Criteria monitorCriteria = new Criteria(col, profileId, QueryConstants.EQUAL);
			com.adventnet.persistence.DataObject actionDO = CommonUtil.getPersistence().get("AUDAction", (Row) null);
			com.adventnet.persistence.DataObject monActDO = CommonUtil.getPersistence().get("AUDAlertActionsMap", monitorCriteria);
			Iterator<Row> monActIter = monActDO.getRows("AUDAlertActionsMap", monitorCriteria);
			while( monActIter.hasNext()){
				Row monActRow = monActIter.next();
				Long actionId = (Long)monActRow.get("ACTION_ID");
				
				Column actionCol = Column.getColumn("AUDAction","ACTION_ID");
				Criteria  actionCriteria = new Criteria(actionCol, actionId, QueryConstants.EQUAL);
				Row actionRow = actionDO.getRow("AUDAction", actionCriteria);
				actionList.add(createAction(actionRow, actionId));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return actionList;
	}
	
	/**
	 * Get correlation variable names for the action
	 * @return ArrayList
	 */
	public static ArrayList<String> getCorrelationVariables(Long actionId){
		// Returns the rule variable names in the order the rows are iterated, resolving each
		// VARIABLE_ID through the RuleVariableHolder singleton; an exception returns the names
		// collected so far.
		ArrayList<String> correlationvariableList = new ArrayList<String>();
		try{
			com.adventnet.persistence.DataObject correlationRuleDO = CommonUtil.getPersistence().get("AUDCorrelationRules", (Row) null);
			Column actionCol = Column.getColumn("AUDCorrelationRules","ACTION_ID");
			Criteria  actionCriteria = new Criteria(actionCol, actionId, QueryConstants.EQUAL);
			Iterator<Row> corrOptIter = correlationRuleDO.getRows("AUDCorrelationRules", actionCriteria);
			while( corrOptIter.hasNext()){
				Row corrOptRow = corrOptIter.next();
				Long variableId = (Long)corrOptRow.get("VARIABLE_ID");
				RuleVariable variable = RuleVariableHolder.getInstance().getRuleVariable(variableId);
				correlationvariableList.add(variable.getName());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return correlationvariableList;
	}
	
	private Hashtable getCorrelationTable() {
		return null;
	}

	public void correlateUserAttributeEvent(Hashtable<String, Object> eventTable){
		// Synchronizing on this means that two concurrent first calls start only one correlation
		// thread.
		synchronized (this) {
			if(this.correlationAction == null){
				this.correlationAction = new CorrelationAction();
				this.correlationAction.start();
			}
		}
		Hashtable<String, Object> returnEventTable = null;
		Hashtable sourceTable = null;
		Hashtable correlationTimeTable = null;
		Hashtable correlationTable = null; 
		Hashtable groupEvents = null; 
		Hashtable events = null;
		String source = null;
		Long timeGenerated = 0L;
		// An event that matches several groups is stored once under each group's priority id.
		synchronized (correlationUserAttributeEvents) {
			for (Group group : groupsList) {
				if (group.evaluate(eventTable)) {
					source = (String) eventTable.get("MACHINE_NAME");
					timeGenerated = (Long) eventTable.get("TIME_GENERATED");
					// RECORD_ID is normalized to a Long via toString because getEventTable casts
					// it to Long.
					Long recordNumber = Long.parseLong(eventTable.get("RECORD_ID").toString());
					eventTable.put("RECORD_ID", recordNumber);
					// toCallMonitor must already be set through setMonitor, or this line throws.
					eventTable.put("MonitorId", this.toCallMonitor.getId());
						
					sourceTable = correlationUserAttributeEvents.containsKey(source) ? (Hashtable)correlationUserAttributeEvents.get(source) : new Hashtable();
					String correlationValues = getCorrelationValues(eventTable);
					if(sourceTable.containsKey(correlationValues)){
						correlationTimeTable = (Hashtable)sourceTable.get(correlationValues);
					}
					else{
						correlationTimeTable = new Hashtable();
						// TIME_ADDED is set only when a bucket is created, and later events do not
						// refresh it, so a bucket becomes due 10 seconds after its first event.
						correlationTimeTable.put("TIME_ADDED", System.currentTimeMillis());
					}
						correlationTable = correlationTimeTable.containsKey("CORRELATION_TABLE") ? (Hashtable)correlationTimeTable. get("CORRELATION_TABLE") : new Hashtable();
						groupEvents = correlationTable.containsKey(group.getPriorityId()) ? (Hashtable)correlationTable.get(group.getPriorityId()) : new Hashtable();
						events = groupEvents.containsKey(timeGenerated) ? (Hashtable)groupEvents.get(timeGenerated) : new Hashtable();
						// An event with the same record number, time and group replaces the
						// earlier entry.
						events.put(recordNumber, eventTable);
						groupEvents.put(timeGenerated, events);
						correlationTable.put(group.getPriorityId(), groupEvents);
						correlationTimeTable.put("CORRELATION_TABLE", correlationTable);
						sourceTable.put(correlationValues, correlationTimeTable);
						correlationUserAttributeEvents.put(source, sourceTable);
				}
			}
		}
	}
	
	public void process() {
		this.isProcessCompleted = false;
		String source; 
		Hashtable events;
		Hashtable groupEvents;
		Hashtable correlationTable;
		Hashtable correlationTimeTable;
		Hashtable sourceTable;
		synchronized (correlationUserAttributeEvents) {
			Enumeration baseEnumeration = correlationUserAttributeEvents.keys();
			while(baseEnumeration.hasMoreElements()){
				source = (String)baseEnumeration.nextElement();
				sourceTable = (Hashtable)correlationUserAttributeEvents.get(source);
				// Due keys are collected here and removed after the enumeration finishes, not
				// while it runs.
				ArrayList toBeRemovedKeys = new ArrayList();
				
					Enumeration enumeration = sourceTable.keys();
					while(enumeration.hasMoreElements()){
						Object key = enumeration.nextElement();
						correlationTimeTable = (Hashtable)sourceTable.get(key);
						correlationTable = (Hashtable)correlationTimeTable.get("CORRELATION_TABLE");
						// A bucket is due once more than 10000 ms have passed since TIME_ADDED.
						if(System.currentTimeMillis() > ((Long)correlationTimeTable.get("TIME_ADDED") + 10000)){
							try {
							    if(this.actionEventTable != null){
								Hashtable rowTab = this.actionEventTable.getEventTable(correlationTable);
								if(this.actionEventTable.canAddData(this.remarkType ,rowTab)){
								    this.toCallMonitor.addData(rowTab);	
								}
								// Forwarded buckets are dropped even when canAddData rejects them;
								// a bucket whose conversion throws is also dropped, so it is not
								// retried.
								toBeRemovedKeys.add(key);
							    }
							} catch (Exception e) {
								e.printStackTrace();
								toBeRemovedKeys.add(key);
							}
						}
					}
					Iterator iteratr = toBeRemovedKeys.iterator();
					while(iteratr.hasNext()){
						sourceTable.remove(iteratr.next());
					}
					// Puts back the same table, so a source entry stays even after all its buckets
					// are removed.
					correlationUserAttributeEvents.put(source, sourceTable);
				}
			}
			this.isProcessCompleted = true;
		}
	
    /**
     * Merges one CORRELATION_TABLE into a single row. The first event becomes the base row. Later
     * "Value Added" values are appended with commas to the attribute value, and other values are
     * appended to ATTRIBUTES_OLD_VALUE. For example, the events removed x, added y, removed z give
     * attribute "y" and old value "x,z". The order follows Hashtable enumeration, not event time.
     */
    public Hashtable getEventTable(Hashtable corrvalEventTable){
	Hashtable rowTable = new Hashtable();
	if(corrvalEventTable != null && !corrvalEventTable.isEmpty()){
	    int i=0;
	    long recordNo=0;
	    for(Enumeration corrvalEnum = corrvalEventTable.keys() ; corrvalEnum.hasMoreElements() ;){
		Object groupKey = corrvalEnum.nextElement();
		Hashtable groupEventTable = (Hashtable)corrvalEventTable.get(groupKey);
		for(Enumeration groupEnum = groupEventTable.keys() ; groupEnum.hasMoreElements() ;){
		    Object eventsKey = groupEnum.nextElement();
		    Hashtable eventsTable = (Hashtable)groupEventTable.get(eventsKey);
		    for(Enumeration eventsEnum = eventsTable.keys() ; eventsEnum.hasMoreElements() ;){
			Object eventKey = eventsEnum.nextElement();
			Hashtable eventTable = (Hashtable)eventsTable.get(eventKey);
			String operationType = (String)eventTable.get(RB.getString("erp.audit.AUDRuleVariables.variable_name.Operation_Type"));                  
			// If the first event has no operation type, the row stays the empty table, yet i still
			// advances, so later events merge into that empty table.
			if(i==0 && operationType != null ){				
			    if(operationType.equals(RB.getString("erp.Action.Value_Added"))){
				rowTable = eventTable;
			    }else{
				// For a non-add first event the value moves to ATTRIBUTES_OLD_VALUE and the
				// attribute value is cleared, so later added values start from empty.
				eventTable.put("ATTRIBUTES_OLD_VALUE",eventTable.get(RB.getString("erp.audit.AUDRuleVariables.variable_name.Attribute_Value")));
				eventTable.put(RB.getString("erp.audit.AUDRuleVariables.variable_name.Attribute_Value"),"");
				// The base row is the first event's own table, so that buffered event is modified
				// in place.
				rowTable = eventTable;
			    }
			    rowTable.put("MonitorId",eventTable.get("MonitorId"));         
			}else if (i>0 && rowTable != null){
			    if(operationType != null && operationType.equals(RB.getString("erp.Action.Value_Added"))){
				String addedVal = (String) rowTable.get(RB.getString("erp.audit.AUDRuleVariables.variable_name.Attribute_Value"));
				String addedVal1 = (String) eventTable.get(RB.getString("erp.audit.AUDRuleVariables.variable_name.Attribute_Value"));
				if(addedVal != null && !addedVal.equals("")){
				   StringBuffer bufOb= new StringBuffer(addedVal);
				   bufOb=bufOb.append(',').append(addedVal1);
				   rowTable.put(RB.getString("erp.audit.AUDRuleVariables.variable_name.Attribute_Value"),bufOb.toString());
				}else{
				rowTable.put(RB.getString("erp.audit.AUDRuleVariables.variable_name.Attribute_Value"),addedVal1);}
			      }else{		    
				String deletedVal = (String) rowTable.get("ATTRIBUTES_OLD_VALUE");
				String deletedVal1 = (String) eventTable.get(RB.getString("erp.audit.AUDRuleVariables.variable_name.Attribute_Value"));
				if(deletedVal != null){
				   StringBuffer deletedValBufOb= new StringBuffer(deletedVal);
				   deletedValBufOb=deletedValBufOb.append(',').append(deletedVal1);
				   rowTable.put("ATTRIBUTES_OLD_VALUE",deletedValBufOb.toString());
				}else{
					rowTable.put("ATTRIBUTES_OLD_VALUE",deletedVal1);
				}
			      }
			}
			// Tracks the highest RECORD_ID and writes it only on the very last event; with one
			// event the row keeps that event's own RECORD_ID.
			if (i == 0){
			  recordNo = (Long)eventTable.get("RECORD_ID");
			}else {
			   long currentRecordNo =(Long)eventTable.get("RECORD_ID");
			   if(recordNo < currentRecordNo){
			       recordNo=currentRecordNo;
			   }
			   if(!eventsEnum.hasMoreElements() && !groupEnum.hasMoreElements() && !corrvalEnum.hasMoreElements()){
			       rowTable.put("RECORD_ID",recordNo); 
			   }
			}
			i++;
		    }               	
	       }
	   }
       }
    return rowTable;
    }

	/**
	 * Returns true when the check is disabled, the caller names are missing or any exception
	 * occurs. A missing mailbox mapping returns false.
	 */
	public boolean mailboxUserCheck(Hashtable eventTable) {
		
		// Indexed by mode minus one. For example, in mode 2 with a map id of 7 and a MAILBOX_ID of
		// "9", the comparison 7==9 is false, which equals mbxIdCompare[1], so the result is true.
		// A mode above 2 indexes out of bounds and that exception returns true.
		boolean[] mbxIdCompare = { true, false };
		try {
			if(this.mbxIdComparsion <= 0)
				return true;
			ExchangeObjMaps exch = EmpUtil.getInstance().getExchangeObjMaps((Long)eventTable.get("ORG_ID"));
			Map<String, Long> samAccountNameMailboxIdMap = exch.getSamAccountNameMailboxIdMap();
			String userName = (String)eventTable.get("CALLER_USER_NAME");
			String domainName = (String)eventTable.get("CALLER_DOMAIN_NAME");
			
			if(userName == null || domainName == null)
				return true;
			
			userName = userName.toUpperCase();
			domainName = domainName.toUpperCase();
			
			// The key is the uppercased domain and user joined by the literal separator shown, so
			// matching ignores case.
			Long mbxId = samAccountNameMailboxIdMap.get(domainName + "|**|" + userName); //No I18N
			
			if(mbxId != null && ((mbxId.longValue() == Long.parseLong(eventTable.get("MAILBOX_ID").toString())) == mbxIdCompare[this.mbxIdComparsion -1]))
				return true;
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * Joins the present values in variable order and skips absent ones; for example, variables
	 * [A,B,C] with B absent give "a,c".
	 */
	private String getCorrelationValues(Hashtable eventTable) {
		String correlationValues = "";
		if(this.correlationVariables != null){
			for (String string : this.correlationVariables) {
				if (eventTable.get(string)!=null) {
					if(!correlationValues.equals("")){
						correlationValues += ",";
					}
					correlationValues += eventTable.get(string);
				}
			}
		}
		return correlationValues;
	}
	
	public String toString(){
		StringBuilder builder = new StringBuilder("Action :");
		builder.append(" -> ");
		builder.append(" Name :  ");
		builder.append(this.name);
		if (groupsList !=null){
		for (Group grp : groupsList) {
			builder.append(grp);
		}
		}
		builder.append(" Uses Correlation :  ");
		builder.append(this.useAdvCorrelations);
		builder.append(". ");
		return builder.toString();
	}
	
	/**
	 * Loops forever; any exception that reaches run ends the loop, and correlateUserAttributeEvent
	 * never starts a new thread because correlationAction is already set.
	 */
	private class CorrelationAction extends Thread{
		public void run(){
			try{
				while(true){
					checkAndProcess();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Skips a cycle while a previous process call has not finished.
		 */
		public void checkAndProcess(){
			waitForUpdate(300);
			if(Action.this.isProcessCompleted){
				Action.this.process();
			}
		}
		
		/**
		 * synchronized is required because Object.wait must hold this thread object's monitor; an
		 * interrupt is printed and the loop goes on.
		 */
		public synchronized void waitForUpdate(long t) {
			try {
				super.wait(t);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
