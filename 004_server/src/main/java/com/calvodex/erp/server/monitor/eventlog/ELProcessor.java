/*
 * Takes raw event-log records through update, buffers them in a disk-backed queue, and lets five
 * worker threads parse each record and test it against every enabled monitor in turn: same
 * organisation, store name for category 4, user filter, mailbox filter, then the monitor's
 * actions. An event that passes a plain action is put in a shared correlation table keyed by
 * correlation ID and monitor ID. A single processor thread, started on first use, drains that
 * table into the monitors after each wait of up to 300 ms. The table is guarded by its own lock,
 * and the cm and pHolder fields are set by each worker when it starts.
 */
package com.calvodex.erp.server.monitor.eventlog;

import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.Category;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.datacollection.eventlog.model.EventLogCallbackHandler;
import com.calvodex.erp.server.monitor.BufferedQueue;
import com.calvodex.erp.server.monitor.Monitor;
import com.calvodex.erp.server.monitor.eventlog.configuration.Action;
import com.calvodex.erp.server.monitor.eventlog.parser.ParserHolder;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class ELProcessor implements EventLogCallbackHandler {
    private EventQueue eventQueue;
    private static ELProcessor elProcessor = null;
    private CacheManager cm;
    private ParserHolder pHolder;
    /**
     * Maps "correlationId monitorId" to a table holding MONITOR and EVENTTABLE; filled by
     * correlateEventLogs and emptied by EventLogProcesser.process, both holding this object's
     * lock.
     */
    private Hashtable eventLogCorelation = new Hashtable();
    private EventLogProcesser elp;
    private String gatheringType = "audit";

    /**
     * The worker threads start as soon as the processor is built, so they are already blocking on
     * the empty queue when update delivers the first record.
     */
    public ELProcessor() {
        eventQueue = new EventQueue();
        for(int i=0;i<5;i++) {
            new EventDispatcher(eventQueue,"EvTempProcessing" + i).start();
        }
    }

    @Override
    public void update(Object data){
        try {
            // The cast expects a Hashtable; anything else throws here and is only printed, so the
            // record is dropped.
            this.eventQueue.add((Hashtable) data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    class EventDispatcher extends Thread{
        private EventQueue queue;

        public EventDispatcher(EventQueue queue) {
            this.queue = queue;
        }

        public EventDispatcher(EventQueue queue, String name) {
            super(name);
            this.queue = queue;
        }

        /**
         * Each worker assigns the shared cm and pHolder before its loop, so checkUsers and
         * checkMailboxes can use them on any worker thread.
         */
        public void run(){
            cm = CacheManager.getInstance();
            pHolder = ParserHolder.getInstance();
            while(true){
                try {
                    Hashtable data = queue.remove();
                    // remove can return null when another worker already took the item after a
                    // wake-up, so null is skipped rather than parsed.
                    if(data != null){
                        Hashtable eventTable = ParserHolder.parseEvent(data);
                        if(eventTable != null) {
                            // Example: a TIME_GENERATED value of 1700000000 is stored as
                            // 1700000000000.
                            eventTable.put("TIME_GENERATED", new Long(eventTable.get("TIME_GENERATED").toString()) * 1000);  //Converting the unix time from seconds to milliseconds.
                            eventTable.put("ORG_ID", Long.parseLong((String) eventTable.get("ORG_ID")));

                            // The same eventTable instance is passed to every monitor, so keys
                            // added by checkUsers, checkMailboxes or the Monitor entry stay
                            // visible while later monitors are tested.
                            HashMap monitorList = ELMonitorManager.getInstance().getMonitors();
                            Monitor elm;
                            Long monitorID;
                            Iterator monitorIterator = monitorList.keySet().iterator();
                            while(monitorIterator.hasNext()) {
                                monitorID = (Long) monitorIterator.next();
                                elm = (Monitor) monitorList.get(monitorID);
                                boolean isEnabled = elm.getIsEnabled();
                                if (isEnabled) {
                                    List<Action> actionList = elm.getActionList(); // contains Action Objects
                                    ArrayList<Long> userIds = elm.getUserIds();
                                    ArrayList<Long> mbxIds = elm.getMailBoxIds();
                                    Long categoryId = elm.getCategoryId();
                                    
                                    Long orgId = (Long) eventTable.get("ORG_ID");
                                    // A monitor only sees events from its own organisation; a
                                    // mismatch moves on to the next monitor.
                                    if(orgId.compareTo(elm.getOrgId()) != 0) {
                                         continue;
                                    }
 
                                    // Respective monitor mail box check
                                    if(categoryId.compareTo(4L)==0) {
                                        // Category 4 monitors also need the store name to be known
                                        // for the org; if the org has no exchange maps, this
                                        // monitor is skipped.
                                        ExchangeObjMaps exchObjMaps = EmpUtil.getInstance().getExchangeObjMaps(orgId);
                                        if (exchObjMaps == null) {
                                            continue;
                                        }
                                        Map<String, Long> publicStoreNameIDMap = exchObjMaps.getPublicStoreNameServerIDMap();
                                        Map<Long, String> privateStoreIdNameMap = exchObjMaps.getprivatestoreNameIDMap();                                             
                                        Map<Long, String> storageGroupIdNameMap = exchObjMaps.getStorageGroupIDNameMap();                                         
                                        String storeName = (String)eventTable.get("STORE_NAME");                                       
                                        // The store passes if it is a value in the private-store
                                        // map, a key in the public-store map or a value in the
                                        // storage-group map; a null map counts as no match.
                                        if( ( privateStoreIdNameMap == null || !privateStoreIdNameMap.containsValue(storeName)) && 
                                                (publicStoreNameIDMap == null || !publicStoreNameIDMap.containsKey(storeName)) && 
                                                ( storageGroupIdNameMap == null ||  !storageGroupIdNameMap.containsValue(storeName) )   ) {
                                           continue;
                                       } 
                                    }
                                    
                                    
                                    // Category 0 keeps the default "true"; any other category uses
                                    // its own show-select-objects setting, and the mailbox filter
                                    // below applies only when that setting is "true".
                                    String showInputObject="true";
                                    if(categoryId.compareTo(0L) != 0){
                                        Category category = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
                                        showInputObject = category.getShowSelectObjects();
                                    }
                                    
                                    // A null user list means no user filter; on success checkUsers
                                    // also writes the caller user and domain into eventTable.
                                    if (userIds != null && !checkUsers(userIds, eventTable)) {
                                        continue;
                                    }
                                    
                                    if(showInputObject.equalsIgnoreCase("true") && (mbxIds != null && !checkMailboxes(mbxIds, eventTable))) {
                                        continue;
                                    }                                    
                                   
                                    // Actions are tried in list order. Advanced-correlation
                                    // actions get their own copy of the event and the loop goes
                                    // on, while the first plain action whose evaluate passes
                                    // queues the event and stops this monitor's actions.
                                    for (Action action : actionList) {
                                        if(action.mailboxUserCheck(eventTable)) {
                                           if(action.isUseAdvCorrelations()) {
                                               action.setMonitor(elm);            
                                               eventTable.put("Monitor", elm);
                                               // Passing a copy means later puts on eventTable by
                                               // other monitors or actions do not change the table
                                               // this action holds, although the values in it are
                                               // still shared.
                                               action.correlateUserAttributeEvent(new Hashtable(eventTable));
                                           }
                                            else if (action.evaluate(eventTable)) {
                                                // compare against all the constraints of this action
                                                correlateEventLogs(eventTable, elm);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception exp) {
                    // Catching inside the loop keeps the worker alive after a bad record; only
                    // that record is lost.
                    exp.printStackTrace();
                }
            }
        }
    }

    /**
     * Wraps the BufferedQueue under this object's lock, storing its data in the ev_temp directory
     * below the server.dir system property.
     */
    class EventQueue {
        private String storingDir = System.getProperty("server.dir")+File.separator+"ev_temp";
        private BufferedQueue bq = new BufferedQueue(storingDir, "ev", 5000);
        private int waitingThreads = 0;

        public synchronized void add(Hashtable obj) {
            bq.add(obj);
            notify();
        }

        public synchronized Hashtable remove() {
           // The wait happens only once: after a notify or an interrupt the thread takes whatever
           // get returns, which may be nothing if another worker got there first.
           if(bq.isEmpty()) {
                try {
                    waitingThreads++;
                    wait();
                } catch (InterruptedException e) {
                    // Thread.interrupted clears the interrupt flag, so the worker goes on instead
                    // of ending.
                    Thread.interrupted();
                }
                waitingThreads--;
            }
            Hashtable obj = (Hashtable) bq.get();
            return obj;
        }
    }


    /**
     * Returns true when the event's user passes the monitor's user list. The column holding the
     * user comes from the parser for this event ID, and a null column means no user filter.
     */
    private boolean checkUsers(ArrayList<Long> userIds, Hashtable eventTable) {
        Integer eventNumber = (Integer) eventTable.get("EVENT_ID");
        String callerUserCol = pHolder.getColumnName(eventNumber,"USER");
        
        if(callerUserCol == null) {
            return true;
        }	
        
        String eventUserName = (String) eventTable.get(callerUserCol);           
        // User names look like "DOMAIN|**|user", split on the escaped "|**|"; "CORP|**|jdoe$"
        // gives domain CORP and user jdoe$ and is accepted without any cache lookup.
        if(eventUserName.endsWith("$")){            
            String arr[] = eventUserName.split("\\|\\*\\*\\|");
            eventTable.put("CALLER_USER_NAME",arr[1]);
            eventTable.put("CALLER_DOMAIN_NAME",arr[0]); 
            eventTable.put("User Name", eventUserName);
            return true;
        }else if(eventUserName.equals("NT AUTHORITY|**|SYSTEM") && ((String)eventTable.get("SERVER_TYPE")).equals("DomainController")){
            eventTable.put("CALLER_USER_NAME",eventTable.get("MACHINE_NAME"));
            Long serverId = Long.parseLong((String)eventTable.get("SERVER_ID"));
            ExchangeObjMaps orgMaps = EmpUtil.getInstance().getExchangeObjMaps((Long)eventTable.get("ORG_ID"));
            if(orgMaps != null)
                eventTable.put("CALLER_DOMAIN_NAME",orgMaps.getDomainNameFromDcId(serverId));
            eventTable.put("User Name", eventUserName);
            return true;
        }
    	
        // An empty list accepts any user found in UserInputCache; a non-empty list also needs the
        // cached ADUSER_ID to be in it.
        if (userIds.size() == 0) {
            Object userId = cm.getCacheValue("UserInputCache", eventUserName, "ADUSER_ID");
            if (userId != null) {
                String arr[] = eventUserName.split("\\|\\*\\*\\|");
                eventTable.put("CALLER_USER_NAME",arr[1]);
                eventTable.put("CALLER_DOMAIN_NAME",arr[0]);
                return true;
            }
        } else {
            Object userId = cm.getCacheValue("UserInputCache", eventUserName, "ADUSER_ID");
            if(userId != null && userIds.contains(Long.valueOf((Long) userId))) {
                String arr[] = eventUserName.split("\\|\\*\\*\\|");
                eventTable.put("CALLER_USER_NAME",arr[1]);
                eventTable.put("CALLER_DOMAIN_NAME",arr[0]);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the event's mailbox passes the monitor's mailbox list and is managed; it
     * also returns true when the event has no mailbox column or when the org has no exchange maps.
     * Any exception gives false.
     */
    private boolean checkMailboxes(ArrayList<Long> mbxIds, Hashtable eventTable) {

        try
        {
            Integer eventNumber = (Integer) eventTable.get("EVENT_ID");
			String mailboxCol = pHolder.getColumnName(eventNumber,"MAILBOX");
            String mailboxCache = pHolder.getCacheName(eventNumber);
			Object mbxId = null;
        
	        if(mailboxCol == null) {
	            return true;
	        }	  
            
            String eventMailbox = (String) eventTable.get(mailboxCol);
            // Event 5136 values are wrapped as "{value}" and event 566 values lose a leading "%"
            // so they match the cache keys.
            if((eventNumber == 5136) && (!eventMailbox.startsWith("{"))){
		        eventMailbox = "{" + eventMailbox + "}";
		    }
		    if(eventNumber == 566){
		        if(eventMailbox.startsWith("%")) {
		            eventMailbox = eventMailbox.substring(1);
		        }
		    }
		    // Lookups other than MailboxGUIDCache use upper-case keys.
		    if(!mailboxCache.equals("MailboxGUIDCache")){ //No I18N
                        eventMailbox = eventMailbox.toUpperCase();
	            }
		    // Email-ID lookups go through the org's email-to-mailbox map instead of the cache.
		    if(!mailboxCache.equals("MailboxEmailIdCache")){
                        mbxId = cm.getCacheValue(mailboxCache, eventMailbox, "MAILBOX_ID");
		    }else {
		   
		        ExchangeObjMaps exch= EmpUtil.getInstance().getExchangeObjMaps((Long)eventTable.get("ORG_ID"));
		        if ( exch == null ) return true;
		        
		        Map emailIdMap=exch.getMailboxEmailMailboxIdMap();                        
		        if(emailIdMap != null ) {
		            mbxId = emailIdMap.get(eventMailbox);
		        }
		    }
            // An empty list accepts any mailbox whose MANAGED value is "true"; a non-empty list
            // also needs the ID to be in it. A known but unmanaged mailbox is logged at FINE and
            // rejected.
            if(mbxIds.size() == 0) {
                if (mbxId != null) {
                    Object mgdStatus = cm.getCacheValue("MailboxInputCache", mbxId.toString(), "MANAGED");
                    if (mgdStatus != null && mgdStatus.toString().equals("true")) {
                        eventTable.put("MAILBOX_ID",(Long) mbxId);
                        return true;
                    }
                    EmpUtil.logging(Level.FINE, "EL Monitor Processor : not dumped due to license issue " + eventMailbox,gatheringType);
                }
                return false;
            }else {
                if (mbxId != null && mbxIds.contains((Long) mbxId)) {
                    Object mgdStatus = cm.getCacheValue("MailboxInputCache", mbxId.toString(), "MANAGED");
                    if (mgdStatus.toString().equals("true")) {
                        eventTable.put("MAILBOX_ID",(Long) mbxId);
                        return true;
                    }
                    EmpUtil.logging(Level.FINE, "EL Monitor Processor : not dumped due to license issue " + eventMailbox,gatheringType);
                }
                return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    
        return false;
    }

    @Override
    public String moduleName() {
        // Always returns null.
        return null;
    }
    
    /**
     * Locking on this makes sure only one EventLogProcesser is ever created and started.
     */
    public void correlateEventLogs(Hashtable eventTables, Monitor monitor){
	  synchronized(this){
	      if(elp==null){
	    	  elp = new EventLogProcesser();
	    	  elp.start();
	      }
	  }
	  synchronized(eventLogCorelation)
      {
	        Hashtable tempTable = new Hashtable();
            tempTable.put("MONITOR",monitor);
            tempTable.put("EVENTTABLE",eventTables);
            // The key is the operation correlation ID, or RECORD_ID when that is absent, plus " "
            // and the monitor ID; for example "abc 7". A second event with the same key before the
            // next flush replaces the first, so the monitor gets only the latest one.
            Object key = eventTables.get("Operation Correlation ID");
            if(key == null) {
                 key = eventTables.get("RECORD_ID"); // No I18N    
            }                                       
            String correlationId = key.toString();         
            eventLogCorelation.put(correlationId+" "+monitor.getId(),tempTable);
      }
     }
    
   /**
    * Flushes the correlation table into the monitors after each wait of up to 300 ms.
    */
   class EventLogProcesser extends Thread{

		  private boolean isProcessCompleted = true;

		        public void run()  {
		            try {
			       while(true){			
					checkAndProcess();
		                }
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }

		        public void checkAndProcess() {

		            waitForUpdate(300);  // pauses for up to 300 ms between processing rounds
		            // The flag skips a round while a previous process call has not finished.
		            if (isProcessCompleted){
		            	process();
		            }

		        }
			public synchronized void waitForUpdate(long t) {
				try {
				  super.wait(t);
				}
				catch(Exception e){
				    
				    e.printStackTrace();
				}
		          }
	
			private void process(){

                isProcessCompleted=false;
                // Holding the table lock for the whole pass makes workers calling
                // correlateEventLogs wait until the flush ends.
                synchronized(eventLogCorelation){
                Hashtable monitorEventTableMap;
                Monitor monitor;
                Object key;
                Enumeration enumerator = eventLogCorelation.keys();
                while(enumerator.hasMoreElements()){
                    key = enumerator.nextElement();
                    monitorEventTableMap = (Hashtable)eventLogCorelation.get(key);
                    monitor = (Monitor)monitorEventTableMap.get("MONITOR");
                    try {
                        // A failing addData is only printed; the entry is still removed below, so
                        // it is never retried.
                        monitor.addData((Hashtable)monitorEventTableMap.get("EVENTTABLE"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    eventLogCorelation.remove(key);
                }
               }
                isProcessCompleted=true;
			}

		  }
}
