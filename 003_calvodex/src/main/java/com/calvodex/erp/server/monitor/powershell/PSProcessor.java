/*
 * Receives PowerShell event tables through update, buffers them in a disk-backed queue, and lets
 * five dispatcher threads take them, normalise a few fields and match them against a copy of
 * PSMonitorManager's monitors. An event reaches a monitor's addData when the monitor is enabled,
 * has the event's org id, and passes the caller-user and mailbox filters, either of which a cmdlet
 * entry can switch off. One of the monitor's actions must also evaluate true. The filters read
 * per-category column names from PSCacheHolder and cached ids through CacheManager, both set in
 * the dispatchers' run.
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

/**
 * Processes the events received from PowerShell data collection and hands
 * them to the matching PowerShell monitors.
 */

public class PSProcessor implements PowerShellCallbackHandler {

  private EventQueue eventQueue;
  private static PSProcessor psProcessor = null;
  private CacheManager cm;
  private PSCacheHolder psCmHolder = null;

  public PSProcessor() {
    eventQueue = new EventQueue();
    // Five dispatchers share one queue; each loops without end, printing any exception and going
    // on with the next event.
    for (int i = 0; i < 5; i++) {
      new EventDispatcher(eventQueue, "PsTempProcessing"+i).start();
    }
  }

  @Override
  public void update(Object data) {

    try {
      // Anything that is not a Hashtable fails the cast and is dropped after the trace is printed.
      eventQueue.add((Hashtable) data);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  class EventDispatcher extends Thread {

    private EventQueue queue;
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

    @Override
    public void run() {
      // Sets the outer fields that checkUsers and checkMailboxes read, before this thread takes
      // its first event.
      cm = CacheManager.getInstance();
      psCmHolder = PSCacheHolder.getInstance();
      while (true) {
        try {
          Hashtable data = queue.remove();
          if (data != null) {
            data.put("EVENT_ID", 1000);
            // ORG_ID and TIME_GENERATED arrive as text and become Long; a value that doesn't parse
            // throws and the catch below drops the event.
            data.put("ORG_ID", Long.parseLong((String) data.get("ORG_ID")));
            data.put("TIME_GENERATED",new Long(data.get("TIME_GENERATED").toString()));
            String serverName = (String) data.get("OriginatingServer");
            if(serverName !=null){
            	// Cuts from the first "(" on, so "SRV1(site)" becomes "SRV1"; a name without "("
            	// is kept.
            	int length= serverName.indexOf("(");
            	if(length !=-1){
            		serverName = serverName.substring(0, length);
            		data.put("OriginatingServer", serverName);
            	}
            }

            // A copy taken under the manager's lock, so monitors added or deleted meanwhile don't
            // disturb this loop.
            HashMap monitorList = PSMonitorManager.getInstance().getMonitors();

            Iterator monitorIterator = monitorList.keySet().iterator();
            while (monitorIterator.hasNext()) {
            	Long monitorID = (Long) monitorIterator.next();
            	Monitor elm = (Monitor) monitorList.get(monitorID);
            	boolean isEnabled = elm.getIsEnabled();
            	if (isEnabled == true) {
            		List<Action> actionList = elm.getActionList();
            		ArrayList<Long> userIds = elm.getUserIds();
            		ArrayList<Long> mbxIds = elm.getMailBoxIds();

            		Long orgId = (Long) data.get("ORG_ID");
            		elm.getGatheringType();
            		if (orgId.compareTo(elm.getOrgId()) == 0) {
            			// Each filter passes when the cmdlet skip entry names it, when the
            			// monitor's list is null, or when the check matches. The same table goes
            			// to every monitor, so a MAILBOX_ID put by checkMailboxes stays for later
            			// monitors.
            			if(((toSkipCheck(data,cmdletCheckMap,"CALLER_USER")) || userIds == null || checkUsers(userIds, data, elm.getCategoryId()))
            					&& ((toSkipCheck(data,cmdletCheckMap,"MAILBOX")) ||  mbxIds == null || checkMailboxes(mbxIds, data, elm.getCategoryId()))) {
            			for (Action action : actionList) {
            				// The first true action adds the event and stops, so one monitor gets
            				// it at most once.
            				if (action.evaluate(data)) {
            					elm.addData(data);
            					break;
            				}
            			}
            			}
            		}
            	}
            }
          }
        } catch (Exception exp) {
          exp.printStackTrace();
        }

      }

    }

  }

  class EventQueue {

    private String storingDir = System.getProperty("server.dir")
        + File.separator + "ev_temp";
    private BufferedQueue bq = new BufferedQueue(storingDir, "pv", 5000);
    private int waitingThreads = 0;

    public synchronized void add(Hashtable obj) {
      bq.add(obj);
      notify();
    }

    /**
     * Waits once when the buffer is empty and then reads without checking again; run skips a null
     * result.
     */
    public synchronized Hashtable remove() {
      if (bq.isEmpty()) {
        try {
          waitingThreads++;
          wait();
        } catch (InterruptedException e) {
          Thread.interrupted();
        }
        waitingThreads--;
      }
      Hashtable obj = (Hashtable) bq.get();
      return obj;
    }

  }

  /**
   * Finds the event column named by the category's CALLER_USER entry and maps the event's user
   * name to an id through the category's CACHE_NAME and CACHE_KEY_COL. An empty userIds accepts
   * any user the cache knows; otherwise the id must be in the list. A missing or empty column name
   * or user name gives false.
   */
  private boolean checkUsers(ArrayList<Long> userIds,
      Hashtable eventTable, Long categoryId) {

    String callerUserCol = psCmHolder.getColumnName(categoryId,"CALLER_USER");
    if(callerUserCol!=null && !callerUserCol.equals(""))
    {
    	String eventUserName = (String)eventTable.get(callerUserCol);
    	if(eventUserName != null && !eventUserName.equals("")){
    		String cacheName = psCmHolder.getColumnName(categoryId,"CACHE_NAME");
    		String cacheKeyColName = psCmHolder.getColumnName(categoryId,"CACHE_KEY_COL");
    		if (userIds.size()==0) {
    			Object userId = cm.getCacheValue(cacheName,eventUserName,cacheKeyColName);
    			if (userId != null) {
    				return true;
    			}
    		} else {
    			Object userId = cm.getCacheValue(cacheName,eventUserName,cacheKeyColName);
    			if (userId != null && userIds.contains((Long) userId)) {
    				return true;
    			}
    		}
    		return false;
    	}
    	else
    		return false;
    }
    else
    	return false;
  }

  private boolean checkMailboxes(ArrayList<Long> mbxIds,
      Hashtable eventTable,Long categoryId) 
  {
    try 
    {
    	String mailboxColName = psCmHolder.getColumnName(categoryId,"MAILBOX");
    	if(mailboxColName !=null && !mailboxColName.equals("")){
    		String eventMailbox = (String) eventTable.get(mailboxColName);
    		if(eventMailbox == null || eventMailbox.equals(""))
    			return false;
    		else{
    			eventMailbox = eventMailbox.toLowerCase();
    		}

    		// With no Exchange maps for the org the mailbox can't be resolved, so the event is
    		// accepted.
    		ExchangeObjMaps exch=EmpUtil.getInstance().getExchangeObjMaps((Long)eventTable.get("ORG_ID"));
    		Object mbxId=null;        
    		if(exch == null){
    			return true;
    		}
    		Map upnIdMap   = null;
    		Map emailIdMap = null;

    		// MAILBOX_UPN looks in the UPN map, then the e-mail map with an upper-cased key;
    		// CANONICAL_NAME uses the canonical-name map only; any other value leaves mbxId null.
    		String exchMapColName = psCmHolder.getColumnName(categoryId,"EXCHANGE_MAP");
    		if(exchMapColName.equals("MAILBOX_UPN"))
    		{
    			upnIdMap   = exch.getMailboxUPNMailboxIdMap();
    			emailIdMap = exch.getMailboxEmailMailboxIdMap();
    		}
    		else if(exchMapColName.equals("CANONICAL_NAME"))
    			upnIdMap   = exch.getCanonicalNameMailboxIdMap();


    		if(upnIdMap != null){
    			mbxId = upnIdMap.get(eventMailbox.trim());
    			if ( mbxId == null && emailIdMap!=null ){
    				mbxId=emailIdMap.get(eventMailbox.toUpperCase().trim());
    				EmpUtil.log(Level.FINE, "PSProcessor::checkMailboxes() :: mbxId taking from emailIdMap : "+mbxId);
    			}

    		}
    		// With no mailbox list an unresolved mailbox passes. A resolved one passes only when
    		// MailboxInputCache marks it MANAGED "true", and its id is then stored as MAILBOX_ID
    		// in the event. With a list, the id must also be in it.
    		if (mbxIds.size()==0){
    			if(mbxId != null){
    				Object mgdStatus = cm.getCacheValue("MailboxInputCache",mbxId.toString(),"MANAGED");
    				if(mgdStatus.toString().equals("true"))
    				{
    					eventTable.put("MAILBOX_ID",(Long)mbxId);
    					return true;
    				}
    				else
    				{
    					EmpUtil.log(Level.FINE,"EL Monitor Processor : not dumped due to license issue "+eventMailbox);
    					return false;
    				}
    			}
    			return true;
    		}else {

    			if (mbxId != null && mbxIds.contains((Long)mbxId)) {
    				Object mgdStatus = cm.getCacheValue("MailboxInputCache",mbxId.toString(),"MANAGED");
    				if(mgdStatus.toString().equals("true"))
    				{
    					eventTable.put("MAILBOX_ID",(Long)mbxId);
    					return true;
    				}
    				else
    				{
    					EmpUtil.log(Level.FINE,"EL Monitor Processor : not dumped due to license issue "+eventMailbox);
    					return false;
    				}
    			} else {
    				return false;
    			}
    		}
    	}
    	else
    	{
    		return false;
    	}
    } catch (Exception e) {
      // Any exception, such as a missing MANAGED value, is printed and the mailbox filter fails.
      e.printStackTrace();
    }
    return false;

  }

  /**
   * @param data
   * @param cmdletCheckMap
   * @param skipCheckName DBColumn Name of cache,which should be check or not. 
   * @return true or false
   */
  private boolean toSkipCheck(Hashtable data, Map cmdletCheckMap, String skipCheckName) {
    // True only when the event has a CmdletName whose map entry equals skipCheckName ignoring
    // case. For example, an entry "CmdletA" to "mailbox" skips the mailbox filter for that cmdlet
    // but not the caller-user one.
    boolean retVal = false;
    if ((cmdletCheckMap != null) && data.containsKey("CmdletName")) {
      String val = (String) data.get("CmdletName");
      if (cmdletCheckMap.get(val) != null) {
        if (skipCheckName.equalsIgnoreCase((String) cmdletCheckMap.get(val))) {
          retVal = true;
        } else {
          retVal = false;
        }
      } else {
        retVal = false;
      }
      return retVal;
    }
    return false;
  }

	/**
	 * Fixed module name of this callback handler.
	 */
	@Override
	public String moduleName() {
		return "PowerShell";
	}
 }
