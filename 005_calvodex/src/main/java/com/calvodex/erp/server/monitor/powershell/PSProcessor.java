/*
 * Receives PowerShell event records as Hashtables through the update callback, queues them in a
 * BufferedQueue, and has five worker threads take each record, normalize its fields and test it
 * against every enabled monitor of the same organization. A record reaches a monitor's data when
 * the caller-user and mailbox filters pass (or are skipped for its cmdlet by the skip-check map)
 * and at least one of the monitor's actions evaluates true. The workers set the outer fields cm
 * and psCmHolder when they start, and checkUsers and checkMailboxes read them, so these checks
 * rely on a dispatcher having started.
 */
package com.calvodex.erp.server.monitor.powershell;

import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.datacollection.powershell.model.PowerShellCallbackHandler;
import com.calvodex.erp.server.monitor.BufferedQueue;
import com.calvodex.erp.server.monitor.Monitor;
import com.calvodex.erp.server.monitor.eventlog.configuration.Action;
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

public class PSProcessor implements PowerShellCallbackHandler {
	
	/**
	 * Shared by the producer side (update) and all five dispatchers, which block on it when it is
	 * empty.
	 */
	private EventQueue eventQueue;
	private static PSProcessor psProcessor = null;
	private CacheManager cm;
	/**
	 * Supplies the per-category column names that the user and mailbox checks read from each
	 * record.
	 */
	private PSCacheHolder psCmHolder = null;
	
	public PSProcessor(){
		eventQueue = new EventQueue();
		// Five threads named PsTempProcessing0 to PsTempProcessing4 start at once, so construction
		// begins consuming the queue.
		for (int i = 0; i < 5; i++) {
			EventDispatcher dispatcher = new EventDispatcher(eventQueue, "PsTempProcessing"+i);
			dispatcher.start();
        }
	}
	
	/**
	 * The argument must be a Hashtable; any other type throws ClassCastException, which is caught
	 * and printed, and the record is dropped.
	 */
	public void update(Object data) {
		
		try {
			eventQueue.add((Hashtable) data);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	class EventDispatcher extends Thread {
		private EventQueue queue;
        /**
         * Maps a cmdlet name to the name of the check ("CALLER_USER" or "MAILBOX") that records
         * from that cmdlet bypass.
         */
        public Map cmdletCheckMap = null;
	
        public EventDispatcher(EventQueue queue) {
            this.queue = queue;
            cmdletCheckMap = AuditCategoryHandler.getInstance().getCmdletNameSkipCheckMap();
        }
        
        public EventDispatcher(EventQueue queue, String name) {
        	super(name);
        	this.queue = queue;
        	cmdletCheckMap = AuditCategoryHandler.getInstance().getCmdletNameSkipCheckMap();
        }
        
        public void run() {
        	// These are fields of the enclosing PSProcessor, so every dispatcher writes the same
        	// two fields when it starts.
        	cm =  CacheManager.getInstance();
        	psCmHolder = PSCacheHolder.getInstance();
        	while(true){
	            // Exceptions are caught per record, so a malformed record is dropped while the
	            // thread keeps looping.
	            try{
	            	Hashtable data = queue.remove();
	            	if(data != null) {
	            		data.put("EVENT_ID", 1000);		// Setting Event ID as 1000
	            		// ORG_ID arrives as a String and is replaced by a Long so the cast and
	            		// compareTo below work; a non-numeric value throws NumberFormatException
	            		// and the record is dropped.
	            		data.put("ORG_ID", Long.parseLong((String) data.get("ORG_ID")));
	            		data.put("TIME_GENERATED", new Long(data.get("TIME_GENERATED").toString()));
	            		String serverName = (String) data.get("OriginatingServer");
	            		if(serverName != null) {
		            		// Everything from the first parenthesis on is cut, e.g. "SRV1 (site)"
		            		// becomes "SRV1 " with its trailing space kept; names without "(" are
		            		// left unchanged.
		            		int parenIndex = serverName.indexOf("(");
		            		if(parenIndex != -1) {
		            			serverName = serverName.substring(0, parenIndex);
		            			data.put("OriginatingServer", serverName);
		            		}
	            		}
	            		// Every registered monitor is tested, so one record can be added to
	            		// several monitors.
	            		HashMap monitorList = PSMonitorManager.getInstance().getMonitors();
	    				Iterator monitorIterator = monitorList.keySet().iterator();
	    				while(monitorIterator.hasNext())
	    				{
	    					Long monitorID = (Long)monitorIterator.next();
	    					Monitor monitor = (Monitor)monitorList.get(monitorID);
	    					boolean isEnabled = monitor.getIsEnabled();
	    					if(isEnabled) {
	    						List<Action> actionList = monitor.getActionList();
		    					ArrayList<Long> userIds = monitor.getUserIds();
		    					ArrayList<Long> mbxIds = monitor.getMailBoxIds();
		    					
		    					Long orgId = (Long) data.get("ORG_ID");
		    					monitor.getGatheringType();
		    					if((orgId.compareTo(monitor.getOrgId()) == 0)) {
		    						// A null user list means no user filtering; the check is also
		    						// bypassed when the cmdlet is mapped to CALLER_USER.
		    						if(!toSkipCheck(data, cmdletCheckMap, "CALLER_USER") && (userIds != null && !checkUsers(userIds, data, monitor.getCategoryId()))) {
		    							continue;
		    						}
		    						// checkMailboxes may write MAILBOX_ID into this same record,
		    						// so later monitors in the loop see that field.
		    						if(!toSkipCheck(data, cmdletCheckMap, "MAILBOX") && (mbxIds != null && !checkMailboxes(mbxIds, data, monitor.getCategoryId()))) {
		    							continue;
		    						}
		    						// Actions are OR-ed: the first one that evaluates true adds
		    						// the record once; an empty action list never adds it.
		    						for(Action action: actionList) {
		    							if(action.evaluate(data)) {
		    								monitor.addData(data);
		    								break;
		    							}
		    						}
		    					}
	    					}
	    				}
	            	}
	            } catch(Exception exp){
	            	exp.printStackTrace();
	            }
            }
	
        }
	
	}
	
	class EventQueue{
		
		/**
		 * Records are held in an "ev_temp" directory under the server.dir system property.
		 */
		private String storingDir = System.getProperty("server.dir")+File.separator+"ev_temp";
		private BufferedQueue bq = new BufferedQueue(storingDir,"pv",5000);
		/**
		 * Counts dispatchers currently blocked in remove; it is changed only there.
		 */
		private int waitingThreads = 0;
	
		public synchronized void add(Hashtable obj){
			bq.add(obj);
			// Each added record wakes one waiting dispatcher.
			notify();
		}
	    
		public synchronized Hashtable remove(){
	        if(bq.isEmpty())
	        {
	        	try {
	                  ++waitingThreads;
	                    // An interrupt clears the interrupted flag and falls through to bq.get;
	                    // run ignores a null result.
	                    wait();
	              } catch (InterruptedException e) {
	              	Thread.interrupted();
	              }
                    --waitingThreads;
	        }
	        Hashtable obj = (Hashtable)bq.get();
	        return obj;
	    }
	}
	
	/**
	 * Checks whether the caller user of the event is one of the monitored users.
	 * 
	 */
	private boolean checkUsers(ArrayList<Long> userIds, Hashtable eventTable, Long categoryId) {
		try {
			// Column names are looked up per monitor category; a missing or empty mapping makes
			// the check fail.
			String callerUserCol = psCmHolder.getColumnName(categoryId, "CALLER_USER");
			if(callerUserCol==null || callerUserCol.equals("")) {
				return false;
			} else {
				String eventUserName = (String) eventTable.get(callerUserCol);
				if(eventUserName == null || eventUserName.equals("")) {
					return false;
				} else {
					String cacheName = psCmHolder.getColumnName(categoryId, "CACHE_NAME");
					String cacheKeyColName = psCmHolder.getColumnName(categoryId, "CACHE_KEY_COL");
					Object userId = null;
					// With a non-empty list the user must resolve to an ID in the list, first
					// through the category's cache and then through UserUPNCache.
					if(userIds.size()!=0) {
						userId = cm.getCacheValue(cacheName, eventUserName, cacheKeyColName);
						if(userId!=null && userIds.contains((Long)userId)) {
							return true;
						} else {
							userId = cm.getCacheValue("UserUPNCache", eventUserName, cacheKeyColName);
							if(userId!=null && userIds.contains((Long)userId)) {
								return true;
							} else {
								return false;
							}
						}
					} else {
						// With an empty list any user known to the caches passes, tried as given,
						// then lowercased (e.g. "JDoe" as "jdoe"), then in UserUPNCache.
						userId = cm.getCacheValue(cacheName, eventUserName, cacheKeyColName);
						if(userId!=null) {
							return true;
						} else {
							userId = cm.getCacheValue(cacheName, eventUserName.toLowerCase(), cacheKeyColName);
							if (userId!=null) {
								return true;
							} else {
								userId = cm.getCacheValue("UserUPNCache", eventUserName, cacheKeyColName);
								if (userId!=null) {
									return true;
								} else {
									return false;
								}
							}
						}
					}
				}
			}
		} catch(Exception e) {
			// Any exception, such as a cached value that is not a Long, counts as no match.
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Checks whether the mailbox of the event is one of the monitored, managed mailboxes
	 * and stores its MAILBOX_ID in the event.
	 * 
	 */
	private boolean checkMailboxes(ArrayList<Long> mbxIds, Hashtable eventTable, Long categoryId) {
		try {
			String mailboxColName = psCmHolder.getColumnName(categoryId, "MAILBOX");
			if(mailboxColName==null || mailboxColName.equals("")) {
				return false;
			} else {
				String eventMailbox = (String) eventTable.get(mailboxColName);
				if(eventMailbox == null || eventMailbox.equals("")) {
					return false;
				} else {
					// The UPN and canonical-name maps are queried in lowercase, the email map in
					// uppercase.
					eventMailbox = eventMailbox.toLowerCase();
					ExchangeObjMaps exch = EmpUtil.getInstance().getExchangeObjMaps((Long) eventTable.get("ORG_ID"));
					Map upnIdMap = null, emailIdMap = null;
					Object mbxId = null;
					// An organization without Exchange maps passes the check without MAILBOX_ID
					// being set.
					if(exch == null) {
						return true;
					} else {
						String exchMapColName = psCmHolder.getColumnName(categoryId, "EXCHANGE_MAP");
						// MAILBOX_UPN uses the UPN map with the email map as fallback,
						// CANONICAL_NAME uses only the canonical-name map, and any other value
						// leaves both null so mbxId stays null.
						if(exchMapColName.equals("MAILBOX_UPN")) {
							upnIdMap = exch.getMailboxUPNMailboxIdMap();
							emailIdMap = exch.getMailboxEmailMailboxIdMap();
						} else if(exchMapColName.equals("CANONICAL_NAME")) {
							upnIdMap = exch.getCanonicalNameMailboxIdMap();
						}
	
						if(upnIdMap != null) {
							mbxId = upnIdMap.get(eventMailbox.trim());
							if(mbxId == null && emailIdMap != null) {
								mbxId = emailIdMap.get(eventMailbox.toUpperCase().trim());
								EmpUtil.log(Level.FINE,"PSProcessor::checkMailboxes() :: mbxId taking from emailIdMap : " + mbxId);
							}
						}
						// An empty mailbox list means every mailbox is monitored
						if(mbxIds.size()==0) {
							// With an empty list an unresolved mailbox passes; a resolved one must
							// have MANAGED "true" in MailboxInputCache.
							if(mbxId != null) {
								Object mgdStatus = cm.getCacheValue("MailboxInputCache", mbxId.toString(), "MANAGED");
								if(mgdStatus.toString().equals("true")) {
									eventTable.put("MAILBOX_ID", (Long) mbxId);
									return true;
								} else {
									EmpUtil.log(Level.FINE,"EL Monitor Processor : not dumped due to license issue " + eventMailbox);
									return false;
								}
							} else {
								return true;
							}
						} else {
							// With a non-empty list the mailbox must resolve to an ID in the list
							// and be managed.
							if(mbxId!=null && mbxIds.contains((Long)mbxId)) {
								Object mgdStatus = cm.getCacheValue("MailboxInputCache", mbxId.toString(), "MANAGED");
								if(mgdStatus.toString().equals("true")) {
									eventTable.put("MAILBOX_ID", (Long) mbxId);
									return true;
								} else {
									EmpUtil.log(Level.FINE,"EL Monitor Processor : not dumped due to license issue " + eventMailbox);
									return false;
								}
							} else {
								return false;
							}
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * True only when the record's CmdletName maps to skipCheckName, ignoring case; e.g.
	 * {"Set-Mailbox" -> "MAILBOX"} bypasses the mailbox check but not the caller-user check.
	 */
	private boolean toSkipCheck(Hashtable data, Map cmdletCheckMap, String skipCheckName)
	{
		boolean retVal = false;
		if(cmdletCheckMap != null && data.containsKey("CmdletName"))
		{
			String val = (String)data.get("CmdletName");
			if(cmdletCheckMap.get(val) != null)
			{
				if(skipCheckName.equalsIgnoreCase((String)cmdletCheckMap.get(val)))
				{
					retVal = true;
				}
				else
				{
					retVal = false;
				}
			}
			else
			{
				retVal = false;
			}
		}
		return retVal;
	}
	 /**
     * Returns the name of module
     *
	 */
    public String moduleName() {
    	return "PowerShell";
	}

    /**
     * Returns the first key of the Map that maps to the given value
     * 
     */
	private String getKeyFromValue(Map keyValueMap, Object value) {
		// Linear scan in the map's iteration order, so with duplicate values the key returned
		// depends on the Map implementation.
		for (Object key : keyValueMap.keySet()) {
			if (keyValueMap.get(key).equals(value)) {
				return (String) key;
			}
		}
		return null;
	}
}
