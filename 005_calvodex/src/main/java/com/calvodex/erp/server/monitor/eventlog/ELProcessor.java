/*
 * Takes raw event-log callbacks, buffers them in a disk-backed queue and has five worker threads
 * parse each event and match it against the current event-log monitors. update only enqueues; each
 * EventDispatcher blocks in EventQueue.remove, parses the packet through ParserHolder, normalises
 * TIME_GENERATED and ORG_ID, then walks a snapshot of the monitors from ELMonitorManager. Each
 * enabled monitor filters by org, by store name for category 4, and by users and mailboxes before
 * its actions run. The cm and pHolder fields are set by every dispatcher when it starts, and
 * checkUsers and checkMailboxes read them only from dispatcher threads.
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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * ELMonitorManager hands its single instance to EventLogCollectionManager.register, so collected
 * events arrive here through update.
 */
public class ELProcessor implements EventLogCallbackHandler

{
    /**
     * Shared by the producer, update, and all five dispatcher threads; its methods synchronize on
     * the queue itself.
     */
    private EventQueue eventQueue;
    private static ELProcessor elProcessor = null;
    /**
     * Both fields are assigned by each dispatcher at the start of run, so they are null until the
     * first dispatcher thread starts.
     */
    private CacheManager cm;
	private ParserHolder pHolder;

	////////////////     Constructor     ///////////////////////////
    public ELProcessor()
	{
		//Initiate all the maps if needed
		try
        {
			// A failure here is only printed, so the dispatchers still start; later lookups
			// through getExchangeObjMaps may then return null, and the filters below treat that
			// case explicitly.
			EmpUtil.getInstance().setExchangeMaps(); 
		} catch(Exception e){
			e.printStackTrace();
		}

		// Start the Processors
		eventQueue = new EventQueue();
		// The threads start inside the constructor and loop forever, so each ELProcessor created
		// adds five more consumers on a new queue.
		for(int i = 0; i < 5; i++)
        {
			new EventDispatcher(eventQueue, "EvTempProcessing"+i).start();
		}
	}  // end of Constructor

	////////////////    API    ///////////////////////////////////////
  	@Override
    public void update(Object data)
    {
        // A data object that is not a Hashtable throws ClassCastException, which is printed, and
        // that event is dropped.
        try
        {
            // Add the event to queue. The events will be processed by seperate thread
            eventQueue.add((Hashtable)data);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
     public String   moduleName(){ return null; }

    

///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Worker thread that takes events from the queue, parses them and matches them against the monitors
    class EventDispatcher extends Thread
    {
        private EventQueue queue;

        /**
         * Unnamed variant; the constructor uses the named one so the threads show as
         * EvTempProcessing0 to EvTempProcessing4.
         */
        public EventDispatcher(EventQueue queue)
        {
            super();
            this.queue = queue;
        }

        public EventDispatcher(EventQueue queue, String name)
        {
        	super(name);
        	this.queue = queue;
        }

        @Override
        public void run()
        {
			cm = CacheManager.getInstance();
			pHolder = ParserHolder.getInstance();

            // The outer loop re-enters the inner one after any exception, so one bad event is
            // printed and skipped instead of ending the thread.
            while(true)
            {
                try
                {
                    while(true)
                    {
                        Hashtable data = queue.remove();

						// remove can hand back null after a wake-up, and such a result is skipped.
						if (data != null)
						{
							// Events the parser does not produce a table for are dropped here.
							Hashtable eventTable = pHolder.parseEvent(data);
							if(eventTable != null)
                            {
								// TIME_GENERATED is scaled by 1000, so a parsed value of 1234 is
								// stored as the Long 1234000.
								eventTable.put("TIME_GENERATED", new Long(eventTable.get("TIME_GENERATED").toString()) * 1000);
								// ORG_ID must be a numeric string; converting it to Long lets the
								// compareTo with each monitor's org work, and a non-numeric value
								// throws and drops the event.
								eventTable.put("ORG_ID",Long.parseLong((String)eventTable.get("ORG_ID")));
								
								// getMonitors returns a copy made under the lock, so a concurrent
								// update or delete cannot disturb this iteration, while the
								// Monitor objects themselves are shared and their enabled flag is
								// read live.
								HashMap monitorList = ELMonitorManager.getInstance().getMonitors();
									
								Iterator monitorIterator = monitorList.keySet().iterator();
								while(monitorIterator.hasNext())
                                {
									Long monitorID = (Long)monitorIterator.next();
									Monitor elm = (Monitor)monitorList.get(monitorID);
									boolean isEnabled = elm.getIsEnabled();
									if(isEnabled){
										List<Action> actionList = elm.getActionList();
										ArrayList<Long> userIds = elm.getUserIds();
										ArrayList<Long> mbxIds = elm.getMailBoxIds();
										Long categoryId = elm.getCategoryId();
									

										Long orgId = (Long)eventTable.get("ORG_ID");
										if(orgId.compareTo(elm.getOrgId()) != 0)
                                        {
											continue;
										}

										// For category 4 the event is kept only if its STORE_NAME
										// is a known private store, public store or storage group
										// of the same org; with no maps for the org the monitor is
										// skipped.
										if(categoryId.compareTo(4L) == 0)
                                        {//support for dumping private store & public db
											ExchangeObjMaps orgMaps = EmpUtil.getInstance().getExchangeObjMaps(orgId);
											if(orgMaps == null)
                                            {
												continue;
											}
											Map<String, Long> publicStoreNameIDMap = orgMaps.getPublicStoreNameServerIDMap();
											Map<Long, String> privateStoreIdNameMap = orgMaps.getprivatestoreNameIDMap();
											Map<Long, String> storageGroupIdNameMap = orgMaps.getStorageGroupIDNameMap();
											String storeName =  (String)eventTable.get("STORE_NAME");

											// The maps are keyed differently: private store and
											// storage group names are values, public store names
											// are keys.
											if(((privateStoreIdNameMap != null) && privateStoreIdNameMap.containsValue(storeName)))
                                            {
												//do nothing - Private storename matched
											}
                                            else if(((publicStoreNameIDMap != null) && publicStoreNameIDMap.containsKey(storeName)))
                                            {
												//do nothing - public storename matched
											}
                                            else if(((storageGroupIdNameMap != null) && storageGroupIdNameMap.containsValue(storeName)))
                                            {
												//do nothing - storage group name matched
											}
                                            else
                                            {
												continue;
											}
										}

										// Category 0 keeps the default "true"; any other category
										// decides through getShowSelectObjects whether the mailbox
										// filter applies.
										String showInputObject = "true";										
										if(categoryId.compareTo(0L) != 0)
                                        {
											Category category = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
											showInputObject = category.getShowSelectObjects();
										}

										// The user check runs only when the monitor has a user
										// list, and the mailbox check only when mailbox filtering
										// is shown and a mailbox list exists; both checks may add
										// CALLER_* or MAILBOX_ID entries that the actions then
										// see.
										if(((userIds != null) && checkUsers(userIds, eventTable) == false) || ((showInputObject.equalsIgnoreCase("true")) && (mbxIds != null) && (checkMailboxes(mbxIds, eventTable) == false)))
										{
											continue;
										}	
										
										Iterator it = actionList.iterator();
										while(it.hasNext())
                                        {
											Action action = (Action)it.next();
											if(action.mailboxUserCheck(eventTable))
                                            {
												// A plain action that evaluates true adds the event
												// to the monitor once and stops the loop, so later
												// actions of that monitor never see it.
												if(!action.isUseAdvCorrelations())
                                                {
													if(action.evaluate(eventTable))
                                                    {
														elm.addData(eventTable);
														break;
													}
												}
                                                else
                                                {
													// Correlating actions get the monitor and a copy of
													// the table, and the loop continues to the next
													// action.
													action.setMonitor(elm);
													action.correlateUserAttributeEvent(new Hashtable(eventTable));
												}
											}
										}// end of action loop
									} //end of is enabled check
								} //end of monitorList iterator 
							} // end of if(eventTable != null)
						} // end of if(data != null)
                    }
                } catch(Exception exp)
                {
                	exp.printStackTrace();
                }
            }
        }
    }

    // Event Queue to which events are enqueued by update and 
    // from which the dispatcher threads dequeue them.
    class EventQueue
    {  
        /**
         * A missing server.dir property yields a path beginning with the text null.
         */
        private String storingDir = System.getProperty("server.dir") + File.separator + "ev_temp";
        private BufferedQueue bq = new BufferedQueue(storingDir,"ev",5000); 

		private int waitingThreads = 0;

        // add event packet to queue
        public synchronized void add(Hashtable obj)
        {  
            bq.add(obj);

            // One notify per added event wakes at most one waiting dispatcher.
            notify();
        }

        // remove first packet from queue; if empty, wait for new packet
        public synchronized Hashtable remove()
        {  
            // Only a single wait is made when empty; whatever bq.get returns afterwards is
            // returned, and the dispatcher skips null.
            if (bq.isEmpty())
            {        
                try
                {    
                	waitingThreads++;

                    wait();
                } 
                catch (InterruptedException e)
                {   
                	// Clears the interrupt status so the thread carries on consuming.
                	Thread.interrupted();
                }

                waitingThreads--;
            }

            Hashtable obj = (Hashtable)bq.get();
              
            return obj;
        }
    }

	/**
	 * Returns true when the event passes the user filter; on the way it records the caller's user
	 * and domain in the table, splitting the "domain|**|user" form, so "CORP|**|jdoe" yields
	 * domain CORP and user jdoe.
	 */
	private boolean checkUsers(ArrayList<Long> userIds, Hashtable eventTable)
    {
		Integer eventNumber = (Integer)eventTable.get("EVENT_ID");
		String callerUserCol = pHolder.getColumnName(eventNumber, "USER");
		// Events with no user column for their id pass without any user filtering.
		if(callerUserCol == null) //Couldn't find userCol for the eventId
			return true;

		String eventUserName = (String)eventTable.get(callerUserCol);
		
		// Names ending in $ pass regardless of the user list; a name without the separator makes
		// arr[1] throw, and the dispatcher drops the event.
		if(eventUserName.endsWith("$"))
		{
			String[] arr = eventUserName.split("\\|\\*\\*\\|");
			eventTable.put("CALLER_USER_NAME", arr[1]);		
			eventTable.put("CALLER_DOMAIN_NAME", arr[0]);
			eventTable.put("User Name", eventUserName);
			return true;
		}

		// SYSTEM on a domain controller is attributed to the machine name, with the domain looked
		// up from the controller's SERVER_ID when org maps exist.
		if(eventUserName.equals("NT AUTHORITY|**|SYSTEM") && ((String)eventTable.get("SERVER_TYPE")).equals("DomainController"))
		{
			eventTable.put("CALLER_USER_NAME", eventTable.get("MACHINE_NAME"));
			Long serverId = Long.parseLong((String)eventTable.get("SERVER_ID"));
			ExchangeObjMaps orgMaps = EmpUtil.getInstance().getExchangeObjMaps((Long)eventTable.get("ORG_ID"));
			if(orgMaps != null)
				eventTable.put("CALLER_DOMAIN_NAME", orgMaps.getDomainNameFromDcId(serverId));
			eventTable.put("User Name", eventUserName);
			return true;
		}
		
		// An empty list accepts any user known to UserInputCache; a non-empty list also needs the
		// cached ADUSER_ID to be in it.
		if(userIds.size() == 0){
			Object userId = cm.getCacheValue("UserInputCache", eventUserName, "ADUSER_ID");
			if(userId != null)
            {
				String[] arr = eventUserName.split("\\|\\*\\*\\|");
				eventTable.put("CALLER_USER_NAME", arr[1]);		
				eventTable.put("CALLER_DOMAIN_NAME", arr[0]);
				return true;
			}
		} else{
			Object userId = cm.getCacheValue("UserInputCache", eventUserName, "ADUSER_ID");
			if(userId != null){
				if(userIds.contains((Long)userId))
                {
					String[] arr = eventUserName.split("\\|\\*\\*\\|");
					eventTable.put("CALLER_USER_NAME", arr[1]);			
					eventTable.put("CALLER_DOMAIN_NAME", arr[0]);
					return true;
				}
			}
		}

		// False makes the dispatcher skip this monitor for the event.
		return false;
	}

	/**
	 * Returns true only when the event's mailbox resolves to an allowed, managed mailbox, storing
	 * its id as MAILBOX_ID; any exception yields false.
	 */
	private boolean checkMailboxes(ArrayList<Long> mbxIds, Hashtable eventTable)
    {
		try
        {
			Integer eventNumber = (Integer)eventTable.get("EVENT_ID");
			String mailboxCol = pHolder.getColumnName(eventNumber, "MAILBOX");
			String mailboxCache = pHolder.getCacheName(eventNumber);
			Object mbxId = null;
			if(mailboxCol == null){	//Couldn't find mailboxCol for the eventId
				return true;
			}

			String eventMailbox = (String)eventTable.get(mailboxCol);
			
			// Mailbox guid format is {<guid>} for event 5136, and %<guid string> for event 566. But in cache we dont have the same format. Hence appending/skipping removing the first char	
			if((eventNumber.intValue() == 5136) && (!eventMailbox.startsWith("{")))
				eventMailbox = "{"+eventMailbox+"}";
			// For event 566 a leading percent sign is cut, so "%abc" becomes "abc" before lookup.
			if((eventNumber.intValue() == 566) && (eventMailbox.startsWith("%")))
				eventMailbox = eventMailbox.substring(1);
		
			// Every cache except MailboxGUIDCache is looked up with the upper-cased name.
			if(!mailboxCache.equals("MailboxGUIDCache"))
				eventMailbox = eventMailbox.toUpperCase();

			if(!mailboxCache.equals("MailboxEmailIdCache")) //For some events we cant get mailboxname. So, we will be using mailboxEmail id from our side.Since in FilterUI mailboxName is only shown, we have to traverse for that mailboxID and then compare it with list of mbxIds.
				mbxId = cm.getCacheValue(mailboxCache, eventMailbox, "MAILBOX_ID");
			else 
            {
				ExchangeObjMaps exch = EmpUtil.getInstance().getExchangeObjMaps((Long)eventTable.get("ORG_ID"));
                // With no org maps the mailbox filter is passed rather than failed.
                if(exch == null)
                    return true;
                
				Map emailIdMap = exch.getMailboxEmailMailboxIdMap();
				if(emailIdMap != null)
					mbxId = emailIdMap.get(eventMailbox);
			}

			// An empty list accepts any resolved mailbox whose MANAGED value is "true"; otherwise
			// the id must also be in the monitor's list.
			if(mbxIds.size() == 0){
				if(mbxId != null)
                {
					Object mgdStatus = cm.getCacheValue("MailboxInputCache",String.valueOf(mbxId), "MANAGED");
					
					if((mgdStatus != null) && mgdStatus.toString().equals("true")){
						eventTable.put("MAILBOX_ID",(Long)mbxId);
						return true;
					} else {
						EmpUtil.log(Level.FINE,"EL Monitor Processor : not dumped due to license issue "+ eventMailbox);
					}
				}
			} else{
				if(mbxId != null){
					if(mbxIds.contains((Long)mbxId))
                    {
						Object mgdStatus = cm.getCacheValue("MailboxInputCache",String.valueOf(mbxId), "MANAGED");
						
						if(mgdStatus.toString().equals("true")){
							eventTable.put("MAILBOX_ID",(Long)mbxId);
							return true;
						} else {
							EmpUtil.log(Level.FINE,"EL Monitor Processor : not dumped due to license issue "+ eventMailbox);
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
} // end of class ELProcessor
