/*
 * Accepts PowerShell audit events as Hashtables and hands each one to five worker threads that
 * match it against the configured PowerShell monitors. update() pushes events into a shared
 * EventQueue backed by a BufferedQueue, and each EventDispatcher blocks on remove(). For each
 * event a dispatcher normalises key fields, forwards the event through LogForwarderUtil, and then
 * tests it against every enabled monitor in turn: same organisation, caller-user filter, mailbox
 * filter, public-folder filter, and finally the monitor's actions. The filter helpers read the
 * outer fields cm and psCmHolder, which a dispatcher assigns when it starts running, so they are
 * only usable from dispatcher threads.
 */
package com.calvodex.erp.server.monitor.powershell;

import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.datacollection.powershell.model.PowerShellCallbackHandler;
import com.calvodex.erp.server.monitor.BufferedQueue;
import com.calvodex.erp.server.monitor.Monitor;
import com.calvodex.erp.server.monitor.eventlog.configuration.Action;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.LogForwarderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PSProcessor implements PowerShellCallbackHandler {

    private EventQueue eventQueue;
    private static PSProcessor psProcessor = null;
    private CacheManager cm;
    private PSCacheHolder psCmHolder = null;
    /**
     * Regex for one double-quoted run of text; checkUsers uses it to split a multi-valued user
     * field, so the input "a","b" yields the two names a and b.
     */
    private final String delimiter = "\"([^\"])*\"";
    Pattern pattern;

    public PSProcessor() {
        eventQueue = new EventQueue();
        pattern = Pattern.compile(delimiter, Pattern.CASE_INSENSITIVE);
        // All five dispatchers share the single eventQueue, so events are processed concurrently
        // and not necessarily in arrival order.
        for (int i = 0; i < 5; i++) {
            new EventDispatcher(eventQueue, "PsTempProcessing" + i).start();
        }
    }

    @Override
    public void update(Object data) {
        try {
            // Anything that is not a Hashtable fails the cast here; the exception is printed and
            // the event is dropped.
            eventQueue.add((Hashtable) data);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    class EventDispatcher extends Thread {

        private EventQueue queue;
        /**
         * Maps a cmdlet name to the check name ("CALLER_USER" or "MAILBOX") that toSkipCheck
         * compares against to bypass that filter. It is read once, when the dispatcher is
         * constructed.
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

        @Override
        public void run() {
            // Overwrites the "PsTempProcessingN" name given in the constructor, so all five
            // threads end up named EventDispatcher.
            setName(this.getClass().getSimpleName());
            try {
                EmpUtil.logging(Level.FINE, "PSProcessor: Starts the eventDispatcher for the queue " + queue, "audit");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // Sets the outer-class fields shared by all dispatchers; checkUsers, checkMailboxes
            // and checkPublicFolders dereference them, so they depend on this assignment.
            cm = CacheManager.getInstance();
            psCmHolder = PSCacheHolder.getInstance();


            while (true) {
                try {
                            // Blocks while the queue is empty; a null result is skipped and the
                            // loop waits again.
                            Hashtable data = queue.remove();
                            if (data != null) {
                                data.put("EVENT_ID", 1000);
                                // ORG_ID arrives as a String and must become a Long, because the
                                // monitor loop and checkMailboxes cast it to Long. A non-numeric
                                // value throws, the outer catch prints it, and the event is
                                // dropped.
                                data.put("ORG_ID", Long.parseLong((String) data.get("ORG_ID")));
                                data.put("TIME_GENERATED", new Long(data.get("TIME_GENERATED").toString()));
                                String serverName = (String) data.get("OriginatingServer");
                                // keep only the part of the server name before "("
                                if (serverName != null) {
                                    // Keeps the text before the first "(" and trims it, e.g.
                                    // "MBX01 (Site)" becomes "MBX01"; names without "(" are stored
                                    // unchanged and untrimmed.
                                    int length = serverName.indexOf("(");
                                    if (length != -1) {
                                        serverName = serverName.substring(0, length);
                                        data.put("OriginatingServer", serverName.trim());

                                    }
                                }

                                // Forwarding happens before any monitor matching, so every
                                // dequeued event is forwarded whether or not a monitor accepts it.
                                LogForwarderUtil.forwardToL3C(data);


                                // For these two cmdlets, Name and Value hold parallel
                                // comma-separated lists. The value at the position of the
                                // "Mailbox" name is resolved to a mailbox name, e.g. Name
                                // "Mailbox,FilePath" with Value "user1,x.pst" resolves from
                                // "user1". If there is no Mailbox entry, ObjectModified is set to
                                // "".
                                if (data.get("CmdletName") != null && (data.get("CmdletName").equals("New-MailboxExportRequest") || data.get("CmdletName").equals("New-MailboxImportRequest"))) {
                                    String key[] = data.get("Name").toString().split(",");
                                    String value[] = data.get("Value").toString().split(",");
                                    String mailbox = "";
                                    for (int i = 0; i < key.length; i++) {
                                        if (key[i].trim().equalsIgnoreCase("Mailbox")) {
                                            mailbox = CommonUtil.getMailboxName((Long) data.get("ORG_ID"), value[i].trim());
                                        }
                                    }
                                    data.put("ObjectModified", mailbox);
                                }
                                
                                // Every monitor is evaluated independently, so one event can be
                                // added to several monitors.
                                HashMap monitorList = PSMonitorManager.getInstance().getMonitors();
                                Iterator mnt = monitorList.keySet().iterator();
                                while(mnt.hasNext()) {
                                    Long monitorID = (Long)mnt.next();
                                    Monitor elm = (Monitor)monitorList.get(monitorID);
                                    boolean isEnabled = elm.getIsEnabled();
                                    if (isEnabled) {
                                        List<Action> actionList = elm.getActionList();
                                        ArrayList<Long> userIds = elm.getUserIds();
                                        ArrayList<Long> mbxIds = elm.getMailBoxIds();
                                        ArrayList<Long> pfIds=null;
                                        
                                    	Long orgId = (Long)data.get("ORG_ID");
                                        elm.getGatheringType();
                                        
                                        //bulk public folder permission report
                                        Long inputID=AuditCategoryHandler.getinputid(monitorID);
                                        Long inputDataId=AuditCategoryHandler.getinputdataid(inputID,10L);
                                        String auditCategory=AuditCategoryHandler.getInstance().getAUDCategoryName(elm.getCategoryId());
                                        if(auditCategory.equalsIgnoreCase("erp.audit.action_name.admin_audit_log.public_folder_permission_changes")){
                                        	Long[] pfIDs=CustomReport.getPfIds(inputDataId);
                                        	ContentUtil contutil =ContentUtil.getContentUtilInstance();
                                            HashMap<String,ArrayList> pfIdEntryMap = contutil.getPfIdEntyMap(pfIDs, orgId );
                                            pfIds=pfIdEntryMap.get("PF_ID_LIST");
                                        }

                                        // Events from another organisation never reach this
                                        // monitor's filters or actions.
                                        if (orgId.compareTo(elm.getOrgId()) != 0) {

                                            continue;
                                        }
                                        // A cmdlet mapped to CALLER_USER bypasses the user filter,
                                        // and a null userIds list means the monitor has no user
                                        // filter at all.
                                        if(!toSkipCheck(data,cmdletCheckMap,"CALLER_USER"))
                                        {
                                            if(userIds != null && !checkUsers(userIds, data, elm.getCategoryId()))
                                        {
                                            continue;
                                        }
                                        }
                                        // Same rule for the mailbox filter. When checkMailboxes
                                        // passes it may also write MAILBOX_ID into the shared
                                        // event table, which later monitors and the actions see.
                                        if(!toSkipCheck(data,cmdletCheckMap,"MAILBOX"))
                                        {
                                            if(mbxIds != null && !checkMailboxes(mbxIds, data, elm.getCategoryId(),monitorID))
                                            {
                                                continue;
                                            }//end checkMailbox
                                        }
                                        if(pfIds != null){
                                        	if(!checkPublicFolders(pfIds, data, elm.getCategoryId())){
                                        		continue;
                                        	}
                                        }
                                        // The first matching action adds the event once; the break
                                        // prevents the same monitor from storing it twice.
                                        for (Action action : actionList) {
                                            if (action.evaluate(data)) {
                                                elm.addData(data);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                }
                catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }
    }

    /**
     * Synchronised wrapper around a BufferedQueue stored under server.dir/ev_temp with prefix
     * "pv". update() is the only producer, and the five dispatchers are the consumers.
     */
    class EventQueue {

        private String storingDir = System.getProperty("server.dir") + File.separator + "ev_temp";
        private BufferedQueue bq = new BufferedQueue(storingDir, "pv", 5000);
        private int waitingThreads = 0;

        public synchronized void add(Hashtable obj) {
            bq.add(obj);
            // Wakes at most one waiting dispatcher per added event.
            notify();
        }

        /**
         * Waits at most once and does not re-check emptiness after waking, so get() may return
         * null; run() ignores a null result. An interrupt clears the thread's flag and falls
         * through to get().
         */
        public synchronized Hashtable remove() {
            if (bq.isEmpty()) {
                try {
                    waitingThreads++;
                    wait();
                }
                catch (InterruptedException e) {
                    Thread.interrupted();
                }
                waitingThreads--;
            }
            Hashtable obj = (Hashtable) bq.get();
            return obj;
        }
    }

    /**
     * Returns true if any user named in the event's caller column maps to an ID in userIds. It
     * tries four cache lookups in order: the category's cache with the exact name, the same cache
     * lowercased, then UserUPNCache exact and lowercased. An empty userIds list accepts the first
     * name found. A missing column, a blank name or an exception gives false.
     */
    private boolean checkUsers(ArrayList<Long> userIds, Hashtable eventTable, Long categoryId) {
        try {

            String callerUserCol = psCmHolder.getColumnName(categoryId, "CALLER_USER");
            if (callerUserCol != null && !callerUserCol.equals("")) {
                String cacheName = null;
                String cacheKeyCol = null;
                String eventUserName = null;
                eventUserName = (String) eventTable.get(callerUserCol);
                if (eventUserName != null && !eventUserName.equals("")) {
                    boolean hasMultiValue = false;
                    ArrayList eventUserNames = new ArrayList();
                    // Without any quoted runs, the whole field is treated as a single name; with
                    // quotes, only the quoted parts are used and the quotes are stripped.
                    Matcher m = pattern.matcher(eventUserName);
                    while (m.find()) {
                        String match = m.group();
                        match = match.replaceAll("\"", "");
                        eventUserNames.add(match);
                        hasMultiValue = true;
                    }

                    if (!hasMultiValue) {
                        eventUserNames.add(eventUserName);
                    }
                    cacheName = psCmHolder.getColumnName(categoryId, "CACHE_NAME");
                    cacheKeyCol = psCmHolder.getColumnName(categoryId, "CACHE_KEY_COL");
                    // The cache name and key column are fetched once before the loop, since they
                    // depend only on the category and not on each name.
                    for (Iterator itr = eventUserNames.iterator(); itr.hasNext();) {

                        eventUserName = itr.next().toString();
                        if (userIds.size() > 0) {
                            Object userId = cm.getCacheValue(cacheName, eventUserName, cacheKeyCol);

                            if (userId != null && userIds.contains((Long) userId)) {
                                return true;
                            }
                            else {
                                // retry with the account name in lowercase
                                userId = cm.getCacheValue(cacheName, eventUserName.toLowerCase(), cacheKeyCol);

                                if (userId != null && userIds.contains((Long) userId)) {
                                    return true;
                                }
                                // try upn
                                userId = cm.getCacheValue("UserUPNCache", eventUserName, cacheKeyCol);
                                if (userId != null && userIds.contains((Long) userId)) {
                                    return true;
                                }
                                else {
                                    userId = cm.getCacheValue("UserUPNCache", eventUserName.toLowerCase(), cacheKeyCol);
                                    if (userId != null && userIds.contains((Long) userId)) {
                                        return true;
                                    }
                                }

                            }
                        }//end if userIds.size()>0
                        else {
                            return true;
                        }

                    }//end for iterating all users
                    return false;
                }//end check for null/blank eventusername
                else {
                    return false;
                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resolves the folder named in the category's MAILBOX column to a folder ID and returns true
     * only if pfIds contains it. A path starting with a backslash uses its last segment, e.g.
     * "\Sales\Q1" gives "Q1". A value containing ":\" uses the text after it. Anything else is
     * treated as an entry ID.
     */
    private boolean checkPublicFolders(ArrayList<Long> pfIds, Hashtable eventTable, Long categoryId) {
        try {

            String pfColName = psCmHolder.getColumnName(categoryId, "MAILBOX");
            Long pfId=-1L;
            if (pfColName != null && !pfColName.equals("")) {
            	String eventPF = (String) eventTable.get(pfColName);
                if (eventPF != null && !eventPF.equals("")) {
                	 ContentUtil contutil =ContentUtil.getContentUtilInstance();
                	if(eventPF.startsWith("\\")){
                	String pfFolderName =	eventPF.substring(eventPF.lastIndexOf('\\')+1);
                	pfId = contutil.getPfIdFromName(pfFolderName);
                	}else if(eventPF.indexOf(":\\")!=-1){
                		 // Splitting on the regex ":\\\\" (a literal colon-backslash) makes
                		 // pathParts[1] the text between the first and second ":\".
                		 String[] pathParts = eventPF.split(":\\\\");
                		 pfId = contutil.getPfIdFromName(pathParts[1]);
                	}else{
                		pfId= contutil.getPfIdFromEntryID(eventPF);
                	}
                	// A null ID fails this comparison by unboxing; the exception is caught and the
                	// method returns false, the same result as -1.
                	if(pfId==-1){
                		return false;
                	}
                	if(pfId!=null && pfIds.contains(pfId)){
                		return true;
                	}else{
                		return false;
                	}
                	
                }else{
                return false;
                }
            }else{//pfColName
            	return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    
    /**
     * Resolves the event's mailbox and decides whether this monitor accepts it. An empty mbxIds
     * list means any managed mailbox is accepted; otherwise the resolved ID must be in the list.
     * For folder-permission cmdlets it also checks the folder path against the monitor's text
     * input. On acceptance of a resolved mailbox, MAILBOX_ID is written into the event.
     */
    private boolean checkMailboxes(ArrayList<Long> mbxIds, Hashtable eventTable, Long categoryId, Long monitorId) {
        try {

            String mailboxColName = psCmHolder.getColumnName(categoryId, "MAILBOX");
            String[] pathParts = new String[2];
            if (mailboxColName != null && !mailboxColName.equals("")) {
                String eventMailbox = (String) eventTable.get(mailboxColName);
                String cmdName= (String) eventTable.get("CmdletName");
                // Folder-permission values look like "User1:\Calendar": the part before ":\" is
                // the mailbox, and pathParts[1] ("Calendar") is the folder that is checked later.
                // A null value throws here and the method returns false.
                if(cmdName!=null && (cmdName.equalsIgnoreCase("Set-MailboxFolderPermission")|| cmdName.equalsIgnoreCase("Remove-MailboxFolderPermission") || cmdName.equalsIgnoreCase("Add-MailboxFolderPermission"))){
                	pathParts = eventMailbox.split(":\\\\");
                	eventMailbox=pathParts[0];
                }
                if (eventMailbox != null && !eventMailbox.equals("")) {

                    eventMailbox = eventMailbox.toLowerCase();
                    Object mbxId = null;
                    ExchangeObjMaps exch = EmpUtil.getInstance().getExchangeObjMaps((Long) eventTable.get("ORG_ID"));
                    // An organisation without Exchange object maps is accepted without any mailbox
                    // filtering.
                    if(exch==null)
                	{
                	return true;
                	}
                    String exchMapColName = psCmHolder.getColumnName(categoryId, "EXCHANGE_MAP");
                    Map upnIdMap = null;
                    Map emailIdMap = null;
                    // MAILBOX_UPN looks up the UPN map and then the email map; CANONICAL_NAME uses
                    // only the canonical-name map. Any other value leaves mbxId null, and a null
                    // column name throws and yields false.
                    if (exchMapColName.equals("MAILBOX_UPN")) {
                        upnIdMap = exch.getMailboxUPNMailboxIdMap();
                        emailIdMap = exch.getMailboxEmailMailboxIdMap();
                    }
                    else if (exchMapColName.equals("CANONICAL_NAME")) {
                        upnIdMap = exch.getCanonicalNameMailboxIdMap();
                    }
                    if (upnIdMap != null) {
                        mbxId = upnIdMap.get(eventMailbox.trim());
                        if (mbxId == null && emailIdMap != null) {
                            // The email map is keyed in upper case, so the lowercased name is
                            // upper-cased for this second lookup.
                            mbxId = emailIdMap.get(eventMailbox.toUpperCase().trim());
                            EmpUtil.log(Level.FINE, "PSProcessor::checkMailboxes() :: mbxId taking from emailIdMap : " + mbxId);
                        }
                    }

                    if (mbxIds.size() == 0) {
                        if (mbxId != null) {
                            Object mgdStatus = cm.getCacheValue("MailboxInputCache", mbxId.toString(), "MANAGED");
                            // Only mailboxes whose MANAGED cache value is "true" pass. A missing
                            // cache entry throws and yields false.
                            if (mgdStatus.toString().equals("true")) {
                            	//pbf condition for any mailbox in the org
                                if(cmdName!=null && (cmdName.equalsIgnoreCase("Set-MailboxFolderPermission")|| cmdName.equalsIgnoreCase("Remove-MailboxFolderPermission") || cmdName.equalsIgnoreCase("Add-MailboxFolderPermission"))){
                                	Long inputID=AuditCategoryHandler.getinputid(monitorId);
                                    Long inputDataId=AuditCategoryHandler.getinputdataid(inputID,13L);
                                    if(inputDataId==null){
                                    	eventTable.put("MAILBOX_ID", (Long)mbxId);
                                    	return true;
                                    }
                                    String folderString=CustomReport.getTextInputs(inputDataId);
                                    if(pathParts[1]!=null && pathParts[1]!="" && folderString.contains(pathParts[1])){
                                    	eventTable.put("MAILBOX_ID", (Long)mbxId);
                                    	return true;
                                    }else{
                                    	return false;
                                    }
                               }//cmdlet condition 
                                eventTable.put("MAILBOX_ID", (Long) mbxId);
                                return true;
                            }
                            else {
                                EmpUtil.log(Level.FINE, "EL Monitor Processor : not dumped due to license issue " + eventMailbox);
                                return false;
                            }
                        }
                        else {
                        	// With an empty list, an unresolved mailbox still passes, subject only
                        	// to the folder rule, but no MAILBOX_ID is recorded.
                        	if (cmdName != null
									&& (cmdName.equalsIgnoreCase("Set-MailboxFolderPermission")
											|| cmdName.equalsIgnoreCase("Remove-MailboxFolderPermission") || cmdName
												.equalsIgnoreCase("Add-MailboxFolderPermission"))) {
								Long inputID = AuditCategoryHandler
										.getinputid(monitorId);
								Long inputDataId = AuditCategoryHandler
										.getinputdataid(inputID, 13L);
								if (inputDataId == null) {
									return true;
								}
								String folderString = CustomReport
										.getTextInputs(inputDataId);
								if (pathParts[1] != null
										&& pathParts[1] != ""
										&& folderString.contains(pathParts[1])) {
									return true;
								} else {
									return false;
								}
                            }
                            return true;
                        }

                    }//end if mailboxIds.size()==0
                    else {
                    	// With a non-empty list, the mailbox must resolve to a listed ID and also
                    	// be managed. An unresolved or unlisted mailbox falls through to false.
                    	if (mbxId != null
								&& mbxIds.contains((Long) mbxId)) {
							Object mgdStatus = cm.getCacheValue(
									"MailboxInputCache", mbxId.toString(),
									"MANAGED");
							if (mgdStatus.toString().equals("true")) {
								if (cmdName != null
										&& (cmdName.equalsIgnoreCase("Set-MailboxFolderPermission")
												|| cmdName.equalsIgnoreCase("Remove-MailboxFolderPermission") || cmdName.equalsIgnoreCase("Add-MailboxFolderPermission"))) {
									Long inputID = AuditCategoryHandler
											.getinputid(monitorId);
									Long inputDataId = AuditCategoryHandler
											.getinputdataid(inputID, 13L);
									if (inputDataId == null) {
										eventTable.put("MAILBOX_ID", (Long) mbxId);
										return true;
									}
									String folderString = CustomReport
											.getTextInputs(inputDataId);
									if (pathParts[1] != null
											&& pathParts[1] != ""
											&& folderString
													.contains(pathParts[1])) {
										eventTable.put("MAILBOX_ID", (Long) mbxId);
										return true;
									} else {
										return false;
									}
								}
								eventTable.put("MAILBOX_ID", (Long) mbxId);
								return true;
							} else {
								EmpUtil.log(Level.FINE,
										"EL Monitor Processor : not dumped due to license issue "
												+ eventMailbox);
								return false;

							}
						} else if(mbxId != null){
					    	   	return false;
					    }
                    }
                    return false;
                }
            }//end if mbxcol !=null
            else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only when the event has a CmdletName whose entry in cmdletCheckMap equals
     * skipCheckName, ignoring case. For example, a map entry "Set-X" to "MAILBOX" skips the
     * mailbox filter for Set-X but keeps the user filter. A null map or no CmdletName gives false.
     */
    private boolean toSkipCheck(Hashtable data,Map cmdletCheckMap,String skipCheckName) {
    	boolean retVal=false;
    	
    	if(cmdletCheckMap!=null && data.containsKey("CmdletName")){
    		String val=(String)data.get("CmdletName");
    		 if(cmdletCheckMap.get(val)!=null)
    		 {
    		     if(skipCheckName.equalsIgnoreCase((String)cmdletCheckMap.get(val)))
    		     {
    		        retVal=true;
    		     }
    		  else{
    		     retVal=false;
    		   }
    		
    		}
    		  else{
    		    retVal=false;}
    		return retVal;
    		}
    	
    else
    	return false;
     }

    /**
     * Module name reported to the PowerShell data-collection framework for this handler.
     */
    @Override
    public String moduleName() {
        return "PowerShell";
    }


    /**
     * Reverse lookup by linear scan, returning the first key whose value equals the given one, or
     * null if none does. A null value stored in the map throws when it is reached.
     */
    private String getKeyFromValue(Map keyValueMap, Object value) {
        for (Object key : keyValueMap.keySet()) {
            if ((keyValueMap.get(key)).equals(value)) {
                return ((String) key);
            }
        }
        return null;
    }

}
