/*
 * Queues audit events, matches each one to the alert profiles that watch its monitor id, writes
 * every raised alert as a delimited line into a dump file, and keeps per-org, per-severity alert
 * counts and time windows. getInstance builds one shared instance. Its constructor loads the
 * notification rows and the profiles, clears leftover dump files, starts the instance itself as a
 * flushing thread, and starts five dispatcher threads that poll one shared queue. A dispatcher
 * expands the profile's message macros and may build a CSV attachment. It appends the alert line
 * to fileDumpWriter while holding the lock obj, then hands mail requests to the mail server
 * utility. Every 500 ms the flushing thread checks isProcessed. When it is set, the thread flushes
 * the dump, persists orgDO and opens a new dump writer. Profile edits are persisted through
 * AlertProfileProcessor before or after the in-memory maps are changed.
 */
package com.calvodex.erp.server.audit.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.eventlog.configuration.Action;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.MailServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;
import com.calvodex.erp.server.util.UserAttributeUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;

/**
 * Extends Thread so the single instance is itself the background flusher. Its run loop never
 * returns, and the inner dispatcher threads read and change this instance's fields directly.
 */
public class AlertProfileManager extends Thread
{
    
    /**
     * volatile is what makes the double-checked locking in getInstance work: a thread that reads a
     * non-null value also sees the fully constructed manager.
     */
    private static volatile AlertProfileManager apManager = null;
    /**
     * Bounded to 5000 Hashtable entries by the constructor. update blocks while the queue is full,
     * and dispatchers take entries with a non-blocking poll.
     */
    protected ArrayBlockingQueue alertQueue;
    private boolean shutDown = false;
    /**
     * Keyed by alert profile id. populateProfiles replaces the whole map; createModifyAlert,
     * enableDisableAlert, deleteAlert and updateNotification change single entries. Dispatchers
     * read it for every matched monitor.
     */
    private HashMap<Long,AlertProfile> alertProfiles = null;   
    /**
     * Maps a monitor id (an event's "ReportId") to the profile ids that watch it.
     * fillMonitorAlertMap only ever adds to it, so after deleteAlert a stale id can remain; the
     * dispatcher copes by skipping ids whose profile lookup returns null.
     */
    private Hashtable<Long,ArrayList<Long>> monitorAlertMap = null;
    /**
     * Has two spaces between date and time. Only getRecentAlerts uses it, to format the FROM and
     * TO window bounds.
     */
    private SimpleDateFormat datetimeFormat = null;
    /**
     * org id -> (severity id as Long -> Hashtable holding "FROM" and "TO" Dates and "COUNT" Long).
     * loadOrgNotification builds it, and updateSeverityRow and resetAlert keep it in step with the
     * rows of orgDO.
     */
    private Hashtable orgNotification = null;
    /**
     * Holds every AUDAlertsNotification row. updateSeverityRow and resetAlert edit rows in it in
     * place. updateOrgDO writes it back on each flush, and resetAlert also writes it back at once.
     */
    private DataObject orgDO = null;
    /**
     * Indexes 0 to 2 stand for severities 1 to 3.
     */
    private String[] clientFrom ;
    private String[] clientTo;
    private Long[] clientCount ;
    /**
     * Becomes true when a dispatcher writes an action alert or when updateSeverityRow runs. run
     * flushes only while it is true, and processDump clears it after a successful flush.
     */
    private boolean isProcessed = false;
    /**
     * Replaced by a fresh writer after every flush. Writes happen inside synchronized(obj), and so
     * does the flush-and-replace in run, so a line never lands in a writer that has already been
     * flushed.
     */
    protected FileDumpWriter fileDumpWriter = null;
    
    /**
     * Lock shared by dispatcher writes, attachment writes and the flushing loop.
     */
    protected Object obj = new Object();
    
     /**
      * Column order passed to the flush. It must match the order in which the dispatcher joins the
      * fields of dumpLine: alert id, profile name, profile id, profile type, message, object type,
      * object id, object name, timestamp, org id.
      */
     private String[] columnSequence = { "ALERT_ID",
                                         "ALERT_PROFILE_NAME",
                                         "ALERT_PROFILE_ID",
                                         "ALERT_PROFILE_TYPE",
                                         "ALERT_MESSAGE",
                                         "ALERT_OBJECT_TYPE",
                                         "ALERT_OBJECT_ID",
                                         "ALERT_OBJECT_NAME",
                                         "TIMESTAMP",
                                         "ORG_ID" 
                                       };
    

    /**
     * The order of steps matters. Notification rows and orgDO are loaded before any dispatcher can
     * call updateSeverityRow. Old dump files are deleted before the new writer creates its own
     * file. The five dispatchers start only after alertQueue exists, because they poll it
     * immediately. run never reads the queue.
     */
    private  AlertProfileManager()
    {
        clientFrom = new String[3];
        clientTo = new String[3];
        clientCount = new Long[3];
        this.datetimeFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
        loadOrgNotification();
        deleteOldFiles();
        populateProfiles();
        this.fileDumpWriter = new FileDumpWriter("AUDAlerts");
        this.start();
        this.alertQueue = new ArrayBlockingQueue(5000);
        // Starts five dispatcher threads, named AlTempProcessing0 to AlTempProcessing4, that all
        // compete for entries of the same queue.
        for(int i = 0 ; i < 5 ; i++)
        {
           AlertDispatcher lmd = new AlertDispatcher("AlTempProcessing"+ i);
           lmd.start();
        }
    }
    
    /**
     * Removes files in <server.dir>/temp whose names start with AUDAlerts and do not end in csv,
     * which are leftover dump files. CSV attachment files are kept. Any exception is printed, so
     * construction goes on.
     */
    private void deleteOldFiles(){
        try {
            EmpUtil.log(Level.INFO, "Alert Profile Manager -> deleteOldFiles starts");
            String dirName = System.getProperty("server.dir") + File.separator + "temp";
            File dir = new File(dirName);
            if(dir.exists()){
                
                String[] files = dir.list();
                for (int i = 0; i < files.length; i++) {
                    if(files[i].startsWith("AUDAlerts") && !files[i].endsWith("csv")){
                        EmpUtil.log(Level.FINE, "Alert Profile Manager -> deleteOldFile: "+files[i]);
                        File tmpFile = new File(dirName + File.separator + files[i]);
                        tmpFile.delete();
                    }
                }
            }
                
            EmpUtil.log(Level.INFO, "Alert Profile Manager -> deleteOldFiles ends");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reloads every profile from AlertProfileProcessor and rebuilds monitorAlertMap from an empty
     * table, which drops mappings to monitors that are no longer watched. If loadProfiles throws,
     * both maps keep their previous contents. Called from the constructor, and by a dispatcher
     * when the map is empty.
     */
    public void populateProfiles(){
        try {
            EmpUtil.log(Level.INFO, "Alert Profile Manager -> populateProfiles starts:  ");
            this.alertProfiles = AlertProfileProcessor.loadProfiles();
            this.monitorAlertMap = new Hashtable<Long,ArrayList<Long>>();
            fillMonitorAlertMap();
            EmpUtil.log(Level.INFO, "Alert Profile Manager -> populateProfiles : New Monitor Alert Map is :  "+monitorAlertMap);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Only the first caller constructs the manager, and that construction also starts all six
     * threads. Later calls return the same instance without locking.
     */
    public static AlertProfileManager getInstance()
    {
        if(apManager == null)
        {
            synchronized(AlertProfileManager.class) 
            {  
                if(apManager == null)
                {
                    apManager = new AlertProfileManager();
                }
            }
        }
        return apManager;
    }
    
    /**
     * Returns counts, from-times and to-times, in that order, for severities 1 to 3 of the org.
     * The three arrays are new on each call, and a slot the org has no value for stays null.
     */
    public ArrayList getRecentAlerts(Long orgId){
        ArrayList al = new ArrayList();
        String[] clientFrom = new String[3];
        String[] clientTo = new String[3];
        Long[] clientCount = new Long[3];
        // An org with no notification rows leaves all three arrays full of nulls.
        Hashtable alertData = (Hashtable)orgNotification.get(orgId);
        try {
            if(alertData != null){
                for (int i = 0; i < 3; i++) {
                    // The key is built as a Long from 1 to 3 so that it equals the Long
                    // SEVERITY_ID values stored by loadOrgNotification. If a severity has no row,
                    // notificData is null and the exception ends the loop. For example, an org
                    // with rows only for severities 1 and 2 gets slots 0 and 1 filled and slot 2
                    // left null.
                    Hashtable notificData = (Hashtable)alertData.get(Long.parseLong(String.valueOf(i+1)));
                    if(notificData.get("FROM") != null)
                        clientFrom[i] = datetimeFormat.format(notificData.get("FROM"));
                    if(notificData.get("TO") != null)
                        clientTo[i] = datetimeFormat.format(notificData.get("TO"));
                    clientCount[i] = (Long) notificData.get("COUNT");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        al.add(clientCount);
        al.add(clientFrom);
        al.add(clientTo);
        return al;
    }
    
    /**
     * Reads all AUDAlertsNotification rows (null criteria) into orgNotification and keeps the
     * DataObject in orgDO for later in-place updates. When two rows share org and severity, the
     * later row replaces COUNT, and it replaces FROM or TO only where its own value is non-null.
     */
    public void loadOrgNotification(){
        try{
            orgNotification = new Hashtable();
            orgDO = CommonUtil.getPersistence().get("AUDAlertsNotification", (Criteria)null);
            Iterator iterator = orgDO.getRows("AUDAlertsNotification");
            while(iterator.hasNext())
            {
                Row r = (Row)iterator.next();
                Long orgId = (Long)r.get("ORG_ID");
                Long serverity = (Long)r.get("SEVERITY_ID");
                // Gets or creates the nested tables for this org and severity. Both are put back
                // at the end, so a newly created table is stored too.
                Hashtable alertData = (Hashtable)orgNotification.get(orgId);
                if(alertData == null){
                    alertData = new Hashtable();
                }
                Hashtable notificData = (Hashtable)alertData.get(serverity);
                if(notificData == null){
                    notificData = new Hashtable();
                }
                // FROM and TO are left out when the row has no time, so readers test whether the
                // key is present. Hashtable cannot hold null values.
                if(r.get("FROM_TIME") != null)
                  notificData.put("FROM",(java.util.Date)r.get("FROM_TIME"));
                if(r.get("TO_TIME") != null)
                  notificData.put("TO",(java.util.Date)r.get("TO_TIME"));
                notificData.put("COUNT", (Long)r.get("COUNT"));
                
                alertData.put(serverity,notificData);
                orgNotification.put(orgId, alertData); 
                
                EmpUtil.log(Level.INFO, "Alert Profile Manager -> initialiseValues :  "+orgNotification);
            }
            
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Passes the cached profile (null for an id not yet cached) and the new values to updateTable.
     * The loop leaves id set to the last key of the returned map, so for a one-entry map the
     * caller gets that profile's id. If anything throws, the id from values is returned.
     * fillMonitorAlertMap only adds monitors; a monitor removed from the profile keeps its mapping
     * until populateProfiles runs.
     */
    public Long createModifyAlert(Hashtable values){
        Long id = (Long)values.get("ALERT_PROFILE_ID");
        try {    
            EmpUtil.log(Level.INFO, "Alert Profile Manager -> createModifyAlert -> id :  "+id);
            EmpUtil.log(Level.INFO, "Alert Profile Manager -> createModifyAlert -> values :  "+values);
            HashMap alertProfileMap = AlertProfileProcessor.updateTable(id,  alertProfiles.get(id), values);
            
            Iterator iterator = alertProfileMap.keySet().iterator();
            while(iterator.hasNext()){
                 id = (Long) iterator.next();
            }
            this.alertProfiles.putAll(alertProfileMap);
            fillMonitorAlertMap();
            EmpUtil.log(Level.INFO, "Alert Profile Manager -> createModifyAlert : Modified Monitor Alert Map is :  "+monitorAlertMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }
    
    
    /**
     * Loads the profiles from the store again instead of using the cache, and keeps those whose
     * module name equals selectedTab, ignoring case. Returns an empty map on any exception.
     */
    public HashMap getAlertProfiles(String selectedTab){
        
        HashMap retVal = new HashMap();
        try {
            
            HashMap<Long,AlertProfile> alertProfiles1 = AlertProfileProcessor.loadProfiles();    
            for (Map.Entry<Long, AlertProfile> entry : alertProfiles1.entrySet()) 
            {
                Long key = entry.getKey();
                AlertProfile ap = entry.getValue();
                if(ap.getModuleName().equalsIgnoreCase(selectedTab))   retVal.put(key, ap);;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Also reads fresh profiles from the store. Returns null for an unknown id or on any
     * exception.
     */
    public AlertProfile getAlertProfile(Long alertId){
        
        try {
            HashMap<Long,AlertProfile> alertProfiles1 = AlertProfileProcessor.loadProfiles();  
            EmpUtil.log(Level.INFO, "Alert Profile Manager -> getAlertProfile -> id :  "+alertId);
            return alertProfiles1.get(alertId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * For each cached profile, adds its id to the list of every monitor it watches, skipping ids
     * already listed. The list is copied before the add and the copy is put back, so a dispatcher
     * already iterating the old list sees no change. For example, monitor 7 mapped to [3] gets a
     * new list [3, 5] when profile 5 also watches it.
     */
    private void fillMonitorAlertMap(){
        
        Iterator alertIterator = alertProfiles.keySet().iterator();
        while(alertIterator.hasNext())
        {
            Long alertId = (Long) alertIterator.next();
            AlertProfile profile = (AlertProfile) alertProfiles.get(alertId);
            ArrayList<Long> monitorList = profile.getMonitorIds();
            if(monitorList != null){
                Iterator monitorIterator = monitorList.iterator();
                while(monitorIterator.hasNext()){
                    Long  monitorId = (Long)monitorIterator.next();
                    ArrayList alertIds = (ArrayList)monitorAlertMap.get(monitorId);
                    if(alertIds == null){
                        alertIds = new ArrayList<Long>();
                    }
                    if(!alertIds.contains(alertId)){
                            alertIds = new ArrayList<Long>(alertIds);
                            alertIds.add(alertId);
                    }
                    monitorAlertMap.put(monitorId, alertIds);
                }
            }
       
        }
    }
    /**
     * Persists the flag first and then updates the cached profile, so a failed persist leaves the
     * cache unchanged. An id that is not cached throws after persisting, and that exception is
     * only printed.
     */
    public void enableDisableAlert(Long id,boolean value){
        try {
            EmpUtil.log(Level.INFO, "Alert Profile Manager -> enableDisableAlert -> id :  "+id);
            EmpUtil.log(Level.INFO, "Alert Profile Manager -> enableDisableAlert -> value :  "+value);
            AlertProfileProcessor.enableDisableAlert(id,  value);
            alertProfiles.get(id).setIsEnabled(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Removes the profile from the store and the cache. monitorAlertMap still lists the id, and
     * the dispatcher skips it because the profile lookup then returns null.
     */
    public void deleteAlert(Long id){
        try {
            EmpUtil.log(Level.INFO, "Alert Profile Manager -> deleteAlert -> id :  "+id);
            AlertProfileProcessor.deleteAlert(id);
            alertProfiles.remove(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    
    }
    
    /**
     * Always returns alertId and isMailEnabled. mailIds and subject are added only when
     * notification is on. The addresses are joined with commas, so ["a@x", "b@x"] becomes
     * "a@x,b@x", a null array gives "", and a null subject becomes "".
     */
    public Hashtable getMailDetails(Long id){
        Hashtable mailDetails = new Hashtable();
        try {
            EmpUtil.log(Level.INFO, "Alert Profile Manager -> getMailDetails -> id :  "+id);
            mailDetails.put("alertId", id);
            boolean isMail = alertProfiles.get(id).getIsNotificationEnabled();
            mailDetails.put("isMailEnabled", isMail);
            if(isMail){
                String[] mails = alertProfiles.get(id).getMailIds();
                String mailId = "";
                if(mails != null){
                    mailId = mails[0];
                    for (int i = 1; i < mails.length; i++) {
                        mailId = mailId+","+mails[i];
                    }
                }
                String subject = alertProfiles.get(id).getMailSubject();
                if(subject == null) subject = "";
                mailDetails.put("mailIds",mailId);
                mailDetails.put("subject",subject);
            }
            EmpUtil.log(Level.INFO, "Alert Profile Manager -> getMailDetails -> returned Details :  "+mailDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mailDetails;
    }
    
    /**
     * Changes the cached profile first, then persists the details. IS_MAIL_ENABLED must be a
     * Boolean. Addresses and subject are replaced only when mail is enabled, so disabling keeps
     * the old values in the cache.
     */
    public void updateNotification(Long alertId,Hashtable notificDetails){
        try {
            EmpUtil.log(Level.INFO, "Alert Profile Manager -> updateNotification -> id :  "+alertId);
            EmpUtil.log(Level.INFO, "Alert Profile Manager -> updateNotification -> details received :  "+notificDetails);
            AlertProfile apl = alertProfiles.get(alertId);
            boolean isMail = (Boolean)notificDetails.get("IS_MAIL_ENABLED");
            apl.setIsNotificationEnabled(isMail);
            if(isMail){
                 apl.setMailIds((String[])(String[])notificDetails.get("MAIL_IDS"));
                 apl.setMailSubject((String)notificDetails.get("MAIL_SUBJECT"));
            }
            alertProfiles.put(alertId,apl);
            AlertProfileProcessor.updateMailDetails(alertId,notificDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Has the cached profile rebuild its own action list. An unknown profileId throws
     * NullPointerException out of this method.
     */
    public void updateProfileAlertActionList(Long profileId){
        AlertProfile ap  = alertProfiles.get(profileId);
        ap.setAlertActionList(profileId);
    }
    
    /**
     * Entry point for events. The value must be a Hashtable, because the cast fails otherwise and
     * the event is dropped after the trace is printed. put waits while 5000 events are queued.
     */
    public void update(Object eventData) 
    {
        try 
        {
            alertQueue.put((Hashtable)eventData);
            
        }
        catch(Exception ex) 
        {
            ex.printStackTrace();
        }
    }
    /**
     * Flushing loop: every 500 ms, while holding obj, calls processDump if any alert or count
     * changed since the last flush. An exception is printed and the loop goes on.
     */
    public void run()
    {
        while(true){
                try
                {
                    Thread.sleep(500);
                    synchronized(obj){
                        if(this.isProcessed)
                        processDump();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
         }
    }
    
    /**
     * Flushes the current dump with the IGNORE option in columnSequence order, persists orgDO,
     * then opens a new writer and clears the flag. If the flush throws, the flag stays set and the
     * same writer is tried again on the next tick.
     */
    private void processDump(){
        try{
            this.fileDumpWriter.flush(FileDumpWriter.FileDumpOption.IGNORE, columnSequence);
            updateOrgDO();
            this.fileDumpWriter = new FileDumpWriter("AUDAlerts");
            this.isProcessed = false;
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Synchronized on the instance, like updateSeverityRow and resetAlert, so orgDO is never
     * persisted while one of them is halfway through changing a row.
     */
    private synchronized void updateOrgDO(){
        try{
            CommonUtil.getPersistence().update(orgDO);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Non-static inner thread, so every dispatcher shares the outer queue, profile maps, dump
     * writer and lock.
     */
    class AlertDispatcher extends Thread
    {
        /**
         * Each dispatcher has its own formatter because SimpleDateFormat keeps mutable state. Its
         * pattern must match the GENERATED_TIME strings in the events.
         */
        private SimpleDateFormat alertTimeFormat = null;
        
        public AlertDispatcher(String name)
        {
            super(name);
            this.alertTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
        }

        /**
         * Reads the field delimiter, the database null marker and the query generator once per
         * thread. Then it loops forever, processing one event per pass.
         */
        public void run()
        {
            String delimiter = DBUtil.getFieldDelimiter();
            String nullChar = DBUtil.getDBNullChar();
            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
            while(true)
            {
                try
                {
                    // poll returns null at once when the queue is empty, and the else branch then
                    // sleeps 300 ms.
                    Hashtable eventData = (Hashtable)alertQueue.poll();
                    ArrayList montiorAlertIds = null;
                    if(eventData !=null)
                    {
                        CommonUtil.getPersistence().constructDataObject();
                        // Mail requests from every matching profile and action for this event are
                        // gathered here and sent in one batch after the loop.
                        ArrayList mailInQ = new ArrayList();
                        // Reloads profiles when no monitor is mapped, for example when no profile
                        // watched any monitor at startup.
                        if(monitorAlertMap.size() == 0){
                            populateProfiles();
                        }
                        Long monitorId = (Long)eventData.get("ReportId");
                        if(monitorAlertMap != null){
                            montiorAlertIds = (ArrayList)monitorAlertMap.get(monitorId);
                            if(montiorAlertIds != null){
                                Iterator alertIterator = montiorAlertIds.iterator();
                                while(alertIterator.hasNext())
                                {
                                    Long id = (Long) alertIterator.next();
                                    AlertProfile ap = (AlertProfile)alertProfiles.get(id);
                                   
                                    // Profiles that are missing from the cache or disabled raise
                                    // nothing.
                                    if((ap!= null) && ap.getIsEnabled()){
                                        ArrayList<Action> actionList = ap.getAlertActionList();
                                        // With actions, each action that evaluates true raises its
                                        // own alert and does not touch the severity counts.
                                        // Without actions, the event always raises one alert and
                                        // updates the count for the profile's severity.
                                        if(actionList!=null && !actionList.isEmpty()){
                                            // Each action works on its own copy of the event.
                                            // evaluate, fillMacros and the attachment code may add
                                            // keys such as AttachementFileName, and these must not
                                            // leak into the next action's data.
                                            Hashtable backupData = new Hashtable();
                                            backupData.putAll(eventData);
                                            Iterator actions = actionList.iterator();
                                            while(actions.hasNext()){
                                                Action action = (Action)actions.next();
                                                Hashtable tempData = new Hashtable();
                                                tempData.putAll(backupData);
                                                if(action.evaluate(tempData))
                                                {
                                                    String msg = ap.getAlertMsgMacro();
                                                    // fillMacros returns two expansions of the same
                                                    // template: "MSG" for the stored alert and
                                                    // "EMAIL_MSG" for the mail body.
                                                    Hashtable msgTable = fillMacros(msg,tempData,ap.getIsNotificationEnabled());
                                                    msg = (String)msgTable.get("MSG");
                                                    Long timeLong = (Long)tempData.get("TIME_GENERATED");
                                                    // With advanced configuration, the profile can turn
                                                    // the message into a final one or return null. Null
                                                    // skips this action without writing or mailing
                                                    // anything.
                                                    if(ap.getIsAdvConfigEnabled()){
                                                        msg = ap.getFinalMessage(timeLong,msg);
                                                        if(msg == null)continue;
                                                    }
                                                    // Caps the stored message. For example, a
                                                    // 2500-character message keeps its first 1900
                                                    // characters plus "...", 1903 in total.
                                                    if(msg != null && msg.length() >1900)
                                                    {
                                                        msg = msg.substring(0,1900)+"...";
                                                    }
                                                    
                                                    // The row is only used to obtain a generated
                                                    // ALERT_ID from fillGeneratedValues. The id goes
                                                    // into the dump line, and the row is never added to
                                                    // a DataObject.
                                                    Row alertRow = new Row("AUDAlerts");
                                                    DBUtil.fillGeneratedValues(alertRow);
                                                    // A GENERATED_TIME that does not parse throws to the
                                                    // outer catch, which abandons the rest of this
                                                    // event, including any mail already gathered.
                                                    java.util.Date dd = this.alertTimeFormat.parse((String)tempData.get("GENERATED_TIME"));
                                                    // Builds the line in columnSequence order, escaping
                                                    // each field. A missing object type, id or name is
                                                    // written as the database null marker.
                                                    String dumpLine  = "";
                                                    dumpLine = queryGenerator.getEscapedString(alertRow.get("ALERT_ID").toString());
                                                    dumpLine = dumpLine +delimiter+queryGenerator.getEscapedString(ap.getAlertName());
                                                    dumpLine = dumpLine+ delimiter+queryGenerator.getEscapedString(ap.getProfileId().toString());
                                                    dumpLine = dumpLine + delimiter+ queryGenerator.getEscapedString(ap.getAlertType().toString());
                                                    dumpLine = dumpLine + delimiter + queryGenerator.getEscapedString(msg);
                                                    String objType = (String)tempData.get("OBJECT_ALERT_TYPE");
                                                    if(objType == null) objType = nullChar;
                                                    dumpLine = dumpLine +  delimiter + queryGenerator.getEscapedString(objType);
                                                    Long objId = (Long)tempData.get("OBJECT_ALERT_ID");
                                                    String alertObjId = nullChar;
                                                    if(objId != null) alertObjId = objId.toString();
                                                    dumpLine = dumpLine + delimiter + queryGenerator.getEscapedString(alertObjId);
                                                    String objName = (String)tempData.get("OBJECT_ALERT_NAME");
                                                    if(objName == null) objName = nullChar;
                                                    dumpLine = dumpLine + delimiter + queryGenerator.getEscapedString(objName);
                                                    dumpLine = dumpLine + delimiter + queryGenerator.getEscapedString(new java.sql.Timestamp(dd.getTime()).toString());
                                                    dumpLine = dumpLine + delimiter + queryGenerator.getEscapedString(tempData.get("ORG_ID").toString());
                                                    // The write and the flag change happen under obj
                                                    // together, so the flusher either sees both or waits
                                                    // until both are done.
                                                    synchronized(obj){
                                                        fileDumpWriter.writeData(dumpLine);
                                                        isProcessed = true;
                                                    }
                                                    if(ap.getIsNotificationEnabled()){
                                                            // The attachment's display name is the profile name,
                                                            // two spaces, the date's toString and ".csv". Every
                                                            // colon is then replaced by an underscore so the
                                                            // name is usable as a file name.
                                                            String displayFileName = ap.getAlertName()+"  "+dd+".csv"; 
                                                            displayFileName = displayFileName.replaceAll(":", "_");
                                                            msg = (String)msgTable.get("EMAIL_MSG");
                                                            HashMap mailProperties = new HashMap();
                                                            mailProperties.put("subject",ap.getMailSubject());
                                                            mailProperties.put("message",msg);
                                                            mailProperties.put("toAddress",ap.getMailIds());
                                                            // An object id equal to 0 makes the attachment a
                                                            // list built from OBJECT_NAMES. That list overwrites
                                                            // any attachment name and flag set during macro
                                                            // expansion.
                                                            if(objId != null && objId.longValue() ==0)
                                                                createFileForSizeAlerts(tempData);
                                                            // In this branch the flag is whatever the copy
                                                            // holds, which may be null when no attachment was
                                                            // made.
                                                            mailProperties.put("isAttachementPresent",(Boolean)tempData.get("isAttachementPresent"));
                                                            mailProperties.put("fileName",(String)tempData.get("AttachementFileName"));
                                                            mailProperties.put("deleteAttachementFile",true);
                                                            mailProperties.put("displayFileName",displayFileName);
                                                            mailInQ.add(mailProperties);
                                                    }
                                                }
                                            }
                                        }else{
                                            // This branch works on the shared eventData itself,
                                            // and other profiles for the same event see its
                                            // changes. The attachment flag is reset to false first
                                            // so an earlier profile's attachment flag does not
                                            // carry over; fillMacros may set it true again.
                                            String msg = ap.getAlertMsgMacro();
                                            eventData.put("isAttachementPresent", false);
                                            Hashtable msgTable = fillMacros(msg,eventData,ap.getIsNotificationEnabled());
                                            msg = (String)msgTable.get("MSG");
                                            Long timeLong = (Long)eventData.get("TIME_GENERATED");
                                            if(ap.getIsAdvConfigEnabled()){
                                                msg = ap.getFinalMessage(timeLong,msg);
                                                if(msg == null)continue;
                                            }
                                            if(msg != null && msg.length() >1900)
                                            {
                                                msg = msg.substring(0,1900)+"...";
                                            }
                                                    
                                            Row alertRow = new Row("AUDAlerts");
                                            DBUtil.fillGeneratedValues(alertRow);
                                            java.util.Date dd = this.alertTimeFormat.parse((String)eventData.get("GENERATED_TIME"));
                                            String dumpLine  = "";
                                            dumpLine = queryGenerator.getEscapedString(alertRow.get("ALERT_ID").toString());
                                            dumpLine = dumpLine +delimiter+queryGenerator.getEscapedString(ap.getAlertName());
                                            dumpLine = dumpLine+ delimiter+queryGenerator.getEscapedString(ap.getProfileId().toString());
                                            dumpLine = dumpLine + delimiter+ queryGenerator.getEscapedString(ap.getAlertType().toString());
                                            dumpLine = dumpLine + delimiter + queryGenerator.getEscapedString(msg);
                                            String objType = (String)eventData.get("OBJECT_ALERT_TYPE");
                                            if(objType == null) objType = nullChar;
                                            dumpLine = dumpLine +  delimiter + queryGenerator.getEscapedString(objType);
                                            Long objId = (Long)eventData.get("OBJECT_ALERT_ID");
                                            String alertObjId = nullChar;
                                            if(objId != null) alertObjId = objId.toString();
                                            dumpLine = dumpLine + delimiter + queryGenerator.getEscapedString(alertObjId);
                                            String objName = (String)eventData.get("OBJECT_ALERT_NAME");
                                            if(objName == null) objName = nullChar;
                                            dumpLine = dumpLine + delimiter + queryGenerator.getEscapedString(objName);
                                            dumpLine = dumpLine + delimiter + queryGenerator.getEscapedString(new java.sql.Timestamp(dd.getTime()).toString());
                                            dumpLine = dumpLine + delimiter + queryGenerator.getEscapedString(eventData.get("ORG_ID").toString());
                                            synchronized(obj){
                                                fileDumpWriter.writeData(dumpLine);
                                            }
                                            // Counts the alert under the profile's alert type,
                                            // used as severity id, for the event's org.
                                            // updateSeverityRow also sets isProcessed, which is
                                            // why the write above does not.
                                            updateSeverityRow(ap.getAlertType(),(Long)eventData.get("ORG_ID"),dd.getTime());
                                            if(ap.getIsNotificationEnabled()){
                                                    String displayFileName = ap.getAlertName()+"  "+dd+".csv";
                                                    displayFileName = displayFileName.replaceAll(":", "_");
                                                    msg = (String)msgTable.get("EMAIL_MSG");
                                                    HashMap mailProperties = new HashMap();
                                                    mailProperties.put("subject",ap.getMailSubject());
                                                    mailProperties.put("message",msg);
                                                    mailProperties.put("toAddress",ap.getMailIds());
                                                    mailProperties.put("isAttachementPresent",(Boolean)eventData.get("isAttachementPresent"));
                                                    mailProperties.put("fileName",(String)eventData.get("AttachementFileName"));
                                                    mailProperties.put("deleteAttachementFile",true);
                                                    mailProperties.put("displayFileName", displayFileName);
                                                    mailInQ.add(mailProperties);
                                            }
                                        }
                                    }
                                } 
                            }
                        }
                         // One batch is sent per event, and only when at least one enabled profile
                         // wants mail.
                         if(mailInQ.size() != 0){
                             MailServerUtil.getInstance().update(mailInQ);
                         }
                       }else{
                        Thread.sleep(300);
                       } 
                }catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Adds one to COUNT in both the cache and the matching orgDO row, and widens the FROM to TO
     * window with a one-minute margin. For a 10:00 to 10:30 window, an event at 10:45 moves TO to
     * 10:46, an event at 09:50 moves FROM to 09:49, and an event inside the window changes
     * nothing. The row is persisted on the next flush. A missing row or cache entry makes the call
     * throw before anything is counted.
     */
    private synchronized void updateSeverityRow(Long severityId,Long orgId,Long eventTime){
        try{
            this.isProcessed = true;
            Criteria crit = new Criteria( Column.getColumn("AUDAlertsNotification", "SEVERITY_ID"),severityId, 0);
            crit = crit.and(new Criteria( Column.getColumn("AUDAlertsNotification", "ORG_ID"),orgId, 0));
            Row r = orgDO.getRow("AUDAlertsNotification", crit);
            Hashtable alertData = (Hashtable)orgNotification.get(orgId);
            Hashtable notificData = (Hashtable)alertData.get(severityId);
            Long count = (Long) notificData.get("COUNT");
            count++;
            notificData.put("COUNT", count);
            r.set("COUNT", count);
            if((notificData.get("FROM") != null && (notificData.get("TO") != null))){
                Long startTime =  ((java.util.Date)notificData.get("FROM")).getTime();
                Long endTime = ((java.util.Date)notificData.get("TO")).getTime();
                if(eventTime < startTime){
                    java.sql.Timestamp d = new java.sql.Timestamp(eventTime-(1000*60));
                    notificData.put("FROM", d);
                    r.set("FROM_TIME", d);
                }else if(eventTime > endTime){
                    java.sql.Timestamp d = new java.sql.Timestamp(eventTime+(1000*60));
                    notificData.put("TO",d);
                    r.set("TO_TIME", d);
                }
            }else{
                if(notificData.get("FROM") == null){
                    java.sql.Timestamp d = new java.sql.Timestamp(eventTime-(1000*60));
                    notificData.put("FROM", d);
                    r.set("FROM_TIME", d);
                }
                if(notificData.get("TO") == null){
                    java.sql.Timestamp d = new java.sql.Timestamp(eventTime+(1000*60));
                    notificData.put("TO",d);
                    r.set("TO_TIME", d);
                }
            }
            alertData.put(severityId, notificData);
            orgNotification.put(orgId, alertData); 
            orgDO.updateRow(r);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Zeroes the count and clears the window in both the cache and the orgDO row, then persists
     * orgDO at once instead of waiting for the next flush. It shares the instance lock with
     * updateSeverityRow, so an increment cannot interleave with the reset.
     */
    public synchronized void resetAlert(Long orgId, Long severityId){
        try{
            EmpUtil.log(Level.INFO, "Alert Profile Manager -> resetAlert :  severityId " + severityId);
            Hashtable alertData = (Hashtable)orgNotification.get(orgId);
            Hashtable notificData = (Hashtable)alertData.get(severityId);
            notificData.put("COUNT", 0L);
            notificData.remove("FROM");
            notificData.remove("TO");
            alertData.put(severityId, notificData);
            orgNotification.put(orgId, alertData);
            Criteria crit = new Criteria( Column.getColumn("AUDAlertsNotification", "SEVERITY_ID"),severityId, 0);
            crit = crit.and(new Criteria( Column.getColumn("AUDAlertsNotification", "ORG_ID"),orgId, 0));
            Row r = orgDO.getRow("AUDAlertsNotification", crit);
            r.set("COUNT", 0);
            r.set("FROM_TIME",null);
            r.set("TO_TIME", null);
            orgDO.updateRow(r);
            CommonUtil.getPersistence().update(orgDO);
         }catch(Exception e){
            e.printStackTrace();
         }      
    }
    
    /**
     * Expands %NAME% tokens. The text before each token is copied with double quotes removed. The
     * token name is looked up in the category's macro map to get an event key, and that key's
     * value is substituted. For example, "User %Name% logged on", with Name mapped to USER_NAME
     * and USER_NAME set to bob, gives "User bob logged on". Some tokens add remarks or an
     * attachment instead of plain text, and generated time and CPU or memory tokens differ between
     * the two outputs.
     */
    private Hashtable fillMacros(String macro,Hashtable eventData, Boolean isNotificationEnabled){

        Hashtable retVal = new Hashtable();
        StringBuffer value = new StringBuffer();
        StringBuffer emailValue = new StringBuffer();
        try
        {
            int prevIndex =0;
            int index =macro.indexOf("%");
            int length =macro.length();
            java.util.Map macroMap = null;
            String ldapAttribName = "Attribute LDAP Display Name";
            int remarksCount =0;
            // The event's CategoryId selects which macro map translates token names into event
            // keys.
            Long categoryId = (Long)eventData.get("CategoryId");
            macroMap = AuditCategoryHandler.getInstance().getAlertMacroMapFromCategory(categoryId);
            
            while(index != -1)
            {
                int nextIndex = macro.indexOf("%",index+1);
                String prevStr = macro.substring(prevIndex, index);
                prevStr = prevStr.replaceAll("\"","");
 
                // A % with no closing % is not a token. For example, in "50% done" the loop
                // appends "50", keeps prevIndex on the %, and the tail "% done" is appended after
                // the loop.
                if(nextIndex != -1)
                {
                    String eventVariable = macro.substring(index+1, nextIndex);
                    try{
                            if(macroMap!=null) 
                            {
                                String eventVariableValue = (String)macroMap.get(eventVariable);
                                // The token is replaced only when it maps to an event key whose
                                // value is present and is not the database null marker. Otherwise
                                // only the text before it is kept and the token disappears.
                                if(eventData != null && eventVariableValue!=null && eventData.get(eventVariableValue)!=null && !eventData.get(eventVariableValue).equals((Object)DBUtil.getDBNullChar())) 
                                {
                                    // For the three value tokens on the two security-descriptor
                                    // attributes, the event's REMARKS are appended only once per
                                    // message, however many of these tokens appear. The text
                                    // before them is not appended. With mail enabled, an ACL
                                    // attachment is built for every EVENT_ID except the one value
                                    // tested.
                                    if( (( eventVariable.equalsIgnoreCase("ATTRIBUTES_OLD_VALUE") || eventVariable.equalsIgnoreCase("Attribute Value") || eventVariable.equalsIgnoreCase("REMARKS") ) && 
                                        ( ( eventData.get(ldapAttribName).equals("nTSecurityDescriptor") ) || ( eventData.get(ldapAttribName).equals( "msExchMailboxSecurityDescriptor" )) ))  ) 
                                    {
                                        if(remarksCount ==0){
                                            value.append("\n REMARKS = ");
                                            value.append(eventData.get("REMARKS").toString());
                                            emailValue.append("\n REMARKS = ");
                                            emailValue.append(eventData.get("REMARKS").toString());
                                            if(isNotificationEnabled){
                                                if((Integer)eventData.get("EVENT_ID") == 566){
                                                    
                                                }else{
                                                    createAttachment(eventData,eventVariable,eventVariableValue); 
                                                }
                                                
                                            }
                                            remarksCount++;
                                        }
                                    }
                                    else if (eventVariable.equalsIgnoreCase("Object DN"))
                                    {
                                       // Keeps the text between the first "CN=" and the next
                                       // comma. For example, "CN=Sales Team,OU=Groups,DC=corp"
                                       // gives "Sales Team". Without "CN=", nothing is appended,
                                       // not even the preceding text. Without a later comma,
                                       // substring throws, and the inner catch drops this token.
                                       String searchStr = "CN=";
                                       String dnStr = (String)eventData.get(eventVariableValue);
                                       int startIndex = dnStr.indexOf(searchStr);
                                       if(startIndex != -1)
                                       {
                                           int nextDnIndex = dnStr.indexOf(",",startIndex);
                                           value.append(prevStr);
                                           value.append(dnStr.substring(startIndex+searchStr.length(), nextDnIndex));
                                           emailValue.append(prevStr);
                                           emailValue.append(dnStr.substring(startIndex+searchStr.length(), nextDnIndex));
                                       }
                                    }
                                    else if (eventVariable.equalsIgnoreCase("ATTRIBUTES_MODIFIED"))
                                    {
                                        // Counts the names separated by " ,", so "mail ,title
                                        // ,phone" appends "3 attributes modified" as remarks. With
                                        // mail enabled, it also builds a name and value
                                        // attachment.
                                        String paramName = (String)eventData.get(eventVariableValue);
                                        String[] paramNameList = paramName.split(" ,");
                                         String content = paramNameList.length +" attributes modified";
                                        value.append("\n REMARKS = "+content);
                                        emailValue.append("\n REMARKS = "+content);
                                        if(isNotificationEnabled)
                                           createAttachment(eventData,eventVariable,eventVariableValue);
                                    }  else if(!(eventVariable.equalsIgnoreCase("GENERATED_TIME")) && !(eventVariable.equalsIgnoreCase("Generated Time"))) {
                                        // For CPU and memory tokens, the mail text is prefixed
                                        // with the object name and " server ", while the stored
                                        // message is the same as for other tokens.
                                        if((eventVariable.equalsIgnoreCase("CPU Utilization") || eventVariable.equalsIgnoreCase("Memory Utilization")) )
                                        {
                                            value.append(prevStr);
                                            value.append(eventData.get(eventVariableValue).toString());
                                            emailValue.append(eventData.get("OBJECT_ALERT_NAME").toString()+" server "+prevStr);
                                            emailValue.append(eventData.get(eventVariableValue).toString());
                                        }else{
                                            value.append(prevStr);
                                            value.append(eventData.get(eventVariableValue).toString());
                                            emailValue.append(prevStr);
                                            emailValue.append(eventData.get(eventVariableValue).toString());
                                        }
                                    }else{
                                        // For generated-time tokens, the mail shows TIME_GENERATED
                                        // formatted in the configured TIMEZONE, and the stored
                                        // message keeps the raw event value. With no timezone set,
                                        // the mail text gets nothing for this token.
                                        if(eventData.get("TIME_GENERATED") != null){
                                            String timeValue = eventData.get("TIME_GENERATED").toString();
                                            String timeZone = CommonUtil.getSymParameter("TIMEZONE");
                                            String formatedStartDate = null;
                                            if(timeValue != null && timeZone != null){
                                                formatedStartDate = TimeUtil.getDateFromTimeStamp(Long.parseLong(timeValue), timeZone);
                                                emailValue.append(prevStr);
                                                emailValue.append(formatedStartDate);
                                            }
                                        }
                                        value.append(prevStr);
                                        value.append(eventData.get(eventVariableValue).toString());
                                    }
                                  
                                } else 
                                  {
                                    value.append(prevStr);
                                    emailValue.append(prevStr);
                                  }
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                        // Resumes scanning after the closing %, so the text of the next segment
                        // starts right after this token.
                        prevIndex=nextIndex+1;
                        index = macro.indexOf("%",nextIndex+1);
                
                } 
                else
                {
                    value.append(prevStr);
                    emailValue.append(prevStr);
                    prevIndex=index;
                    index = nextIndex;
                }
            }
            // Appends whatever follows the last token, or the whole template when it has no %.
            String lastStr = macro.substring(prevIndex).replaceAll("\"", "");
            value.append(lastStr);
            emailValue.append(lastStr);
			
        }
        catch(Exception e)
        {   
            e.printStackTrace();
        }  
        // Both strings are trimmed. On an exception, whatever was built so far is returned.
        retVal.put("MSG", value.toString().trim());
        retVal.put("EMAIL_MSG", emailValue.toString().trim());
        
        return retVal;
    }
    
    /**
     * Builds at most one of two CSV attachments. On a security-descriptor change, it compares the
     * old and new ACLs and lists the changed permissions under an org, domain and mailbox alias
     * band. For ATTRIBUTES_MODIFIED, it lists each attribute name with its new value under an org,
     * server and mailbox band.
     */
    private void createAttachment(Hashtable eventData,String eventVariable,String eventVariableValue) throws Exception
    {
         ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
         String ldapAttribName = "Attribute LDAP Display Name";
         if(( eventVariable.equalsIgnoreCase("ATTRIBUTES_OLD_VALUE") || eventVariable.equalsIgnoreCase("Attribute Value") 
                    || eventVariable.equalsIgnoreCase("REMARKS") ) && (( ( eventData.get(ldapAttribName).equals("nTSecurityDescriptor") )
                                                ||( eventData.get(ldapAttribName).equals("msExchMailboxSecurityDescriptor") ) ) ))
          {
                    Hashtable aclHash = new Hashtable();
                    aclHash.put("ATTRIBUTES_OLD_VALUE", eventData.get("ATTRIBUTES_OLD_VALUE").toString());
                    aclHash.put("ATTRIBUTES_NEW_VALUE", eventData.get("Attribute Value").toString());
                    aclHash.put("DOMAIN_ID", Long.parseLong(eventData.get("DOMAIN_ID").toString()) );
                    // "MB" is passed for the mailbox security descriptor and "DS" for the other
                    // one, which tells compareACLs which kind of entries it is comparing.
                    String aceType = ( eventData.get(ldapAttribName).toString().equals("msExchMailboxSecurityDescriptor") )?"MB" : "DS";
                    ArrayList changedPerms = UserAttributeUtil.compareACLs(aclHash, aceType, false);
                    // columnNameArray holds the keys read from each changed-permission row, in the
                    // same order as the translated headers in displayNameArray.
                    String[] columnNameArray = new String[]{"MODIFICATION_TYPE","ACE_TYPE","SECURITY_PRINCIPAL","PERMISSION","APPLIES_TO" ,"INHERITED_ACE"};
                    String[] displayNameArray = new String[]{RB.getString("erp.audit.Change_Type"),RB.getString("erp.report.common.column_heading_text_type"),RB.getString("erp.PermissionChanges.Security_Principal"),RB.getString("erp.PermissionChanges.Permission"),RB.getString("erp.PermissionChanges.Applies_to"),RB.getString("erp.PermissionChanges.Is_Inherited")};
                    ArrayList tableData = new ArrayList();
                    ArrayList tableRow = new ArrayList();
                    // Each band row has three empty cells so its label falls in the fourth of the
                    // six columns.
                    tableRow.add("");
                    tableRow.add("");
                    tableRow.add("");
                    tableRow.add("ORGANISATION : "+OrgSettingsUtil.getOrgName((Long)eventData.get("ORG_ID")));
                    tableData.add(tableRow);
                    tableRow = new ArrayList();
                    tableRow.add("");
                    tableRow.add("");
                    tableRow.add("");
                    tableRow.add("DOMAIN : "+DomainUtil.getDomainName((Long)eventData.get("DOMAIN_ID")));
                    tableData.add(tableRow);
                    tableRow = new ArrayList();
                    tableRow.add("");
                    tableRow.add("");
                    tableRow.add("");
                    tableRow.add("MAILBOX ALIAS NAME : "+(String)eventData.get("MAILBOX_ALIAS_NAME"));
                    tableData.add(tableRow);
                    createAttachmentFile(eventData,changedPerms,columnNameArray,displayNameArray,tableData);
                    
           }
           if(eventVariable.equalsIgnoreCase("ATTRIBUTES_MODIFIED"))
           {
                    String[] displayNameArray = new String[]{RB.getString("erp.audit.admin_audit_log.attribute_name"),RB.getString("erp.audit.admin_audit_log.attribute_new_value")};
                    String[] columnNameArray = new String[]{"Name","Value"};
                    ArrayList dataSource = new ArrayList();
                    String paramName = (String)eventData.get(eventVariableValue);
                    String paramValue = (String)eventData.get("Value");
                    String cmdletName = (String)eventData.get("CmdletName");
                    // For the Update-MovedMailbox cmdlet, store GUIDs in the value list are
                    // replaced by store names. The private map is keyed by the GUID as given, and
                    // the public map by its braced upper-case form, so "ab-12" is looked up as
                    // "ab-12" and as "{AB-12}".
                    if( paramValue != null && !paramValue.equals("") && cmdletName != null && cmdletName.equals("Update-MovedMailbox")) {
                        ExchangeObjMaps exch = EmpUtil.getInstance().getExchangeObjMaps((Long)eventData.get("ORG_ID"));
                        Map privateStoreMap = exch.getprivatestoreGuidNameMap();
                        Map publicStoreMap = exch.getPublicstoreGuidNameMap();
                        String[] tempParamValList = paramValue.split(",");
                        for(String val:tempParamValList){
                            val=val.trim();
                            String tempVal = "{"+val.toUpperCase()+"}";
                            if(privateStoreMap.get(val) != null)
                                paramValue = paramValue.replace(val, (String)privateStoreMap.get(val));
                            else if(publicStoreMap.get(tempVal) != null)
                                paramValue = paramValue.replace(val, (String)publicStoreMap.get(tempVal));
                        }  
                    }
                    paramName = CommonUtil.scriptEscape(paramName);
                    paramValue = CommonUtil.scriptEscape(paramValue);
                    // split drops trailing empty strings, so a trailing space is added to keep an
                    // empty last entry. For example, names "a ,b" and values "1 ," would give one
                    // value for two names; after padding, the values become ["1", " "].
                    if(paramName.charAt(paramName.length()-1) == ',')
                        paramName += " ";
                    if(paramValue.charAt(paramValue.length()-1) == ',')
                        paramValue += " ";
                    String[] nameList = paramName.split(" ,");
                    String[] valueList = paramValue.split(" ,");
                    // Names and values are paired by position, so the value list must have at
                    // least as many entries as the name list.
                    for(int i=0; i<nameList.length; i++)
                    {
                            Hashtable data = new Hashtable();
                            data.put("Name", nameList[i]);
                            data.put("Value", valueList[i]);
                            dataSource.add(data);
                    }
                    ArrayList tableData = new ArrayList();
                    ArrayList tableRow = new ArrayList();
                    // These band rows have two empty cells so the label falls in the third of the
                    // three columns.
                    tableRow.add("");
                    tableRow.add("");
                    tableRow.add("ORGANISATION : "+OrgSettingsUtil.getOrgName((Long)eventData.get("ORG_ID")));
                    tableData.add(tableRow);
                    tableRow = new ArrayList();
                    tableRow.add("");
                    tableRow.add("");
                    tableRow.add("SERVER : "+(String)eventData.get("OriginatingServer"));
                    tableData.add(tableRow);
                    tableRow = new ArrayList();
                    tableRow.add("");
                    tableRow.add("");
                    tableRow.add("MAILBOX NAME : "+(String)eventData.get("ObjectModified"));
                    tableData.add(tableRow);
                    createAttachmentFile(eventData,dataSource,columnNameArray,displayNameArray,tableData);
           }
    }
    /**
     * Writes the band rows, then the headers in upper case, then one row per source record with
     * the values in columnNameArray order. The file gets a .csv suffix, so deleteOldFiles keeps
     * it. Its name and a true flag are put into eventData for the mail step.
     */
    private void createAttachmentFile(Hashtable eventData,ArrayList dataSource,String[] columnNameArray,String[] displayNameArray,ArrayList upperBandData){
        
        try{
                ArrayList tableData = new ArrayList();
                ArrayList tableRow = new ArrayList();
                String seperator = "";
                if(upperBandData!= null && !upperBandData.isEmpty())
                    tableData.addAll(upperBandData);
                for (String hName : displayNameArray) {
                    tableRow.add(hName.toUpperCase());
                }
                tableData.add(tableRow);
                Iterator iter = dataSource.iterator();
                while(iter.hasNext()){
                    Hashtable row = (Hashtable)iter.next();
                    tableRow = new ArrayList();
                    for (int j = 0; j < columnNameArray.length; j++) {
                         String rowValue = (String)row.get(columnNameArray[j]);
                        // Each comma-separated permission longer than 25 characters is cut to its
                        // first 24 plus "...", and the pieces are joined with "; ". For example, a
                        // 30-character permission becomes 27 characters.
                        if (columnNameArray[j].equals("PERMISSION")){
                                StringTokenizer st = new StringTokenizer(rowValue,",");
                                String pValue = "";
                                String tempStr = "";
                                seperator = "";
                                while(st.hasMoreTokens()){
                                        pValue = st.nextToken();
                                        if(pValue.length() > 25)
                                        pValue = pValue.substring(0,24)+"...";
                                        tempStr = tempStr+seperator+pValue;
                                        seperator = "; ";
                                }
                                tableRow.add(tempStr);
                         }else{
                                tableRow.add(rowValue);
                         }
                    }
                    tableData.add(tableRow);
                }
                FileDumpWriter writer = new FileDumpWriter("AUDAlerts",".csv");
                String fileName = writer.getFileName();
                // The write is done under the shared lock obj, the same one that dump writes and
                // the flush use.
                synchronized(obj){
                    writer.writeData(tableData,",");
                }
                writer.flush();
                eventData.put("AttachementFileName", fileName);
                eventData.put("isAttachementPresent", true);
          }catch(Exception e){
                  e.printStackTrace();
          }
    }
    /**
     * Builds a one-column attachment from the comma-separated ids in OBJECT_NAMES, with a heading
     * first. Mailbox-size ids become email addresses, and unknown mailboxes are skipped. Database
     * and server ids become names through an id map. Drive-volume categories get their rows from
     * DashboardUtil. Writes the list with writeMonitoringData and records the file in eventData.
     */
    private void createFileForSizeAlerts(Hashtable eventData) throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            String paramName = (String)eventData.get("OBJECT_NAMES");
            Long catId = (Long)eventData.get("CategoryId");
            Long orgId = (Long)eventData.get("ORG_ID");
            paramName = CommonUtil.scriptEscape(paramName);
            ArrayList tableData = new ArrayList();
            
            if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.drive_volume"))) {
                tableData = DashboardUtil.getDriveNames(paramName, orgId, true);
            }
            else {
                // Removes one trailing comma before the list is split.
                if(paramName.charAt(paramName.length()-1) == ',')
                    paramName = paramName.substring(0, paramName.length()-1);
                String[] nameList = paramName.split(",");		
                Long[] ids = new Long[nameList.length];
                int i=0;
                for(String s : nameList) {
                    ids[i] = Long.parseLong(s);
                }
                StringBuilder inClause = new StringBuilder();
                String templateQuery = "";
                String heading = "";
                ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
                Hashtable mbxRow;
                // Starts as an empty map, so a category that matches none of the three branches
                // below gives a heading followed by null entries.
                Map<Long, String> idNameMap = new HashMap();

                if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_size"))) {
                    heading = "Email Address";
                    tableData.add(heading);
                    for (String s : nameList) {
                        mbxRow = exchObjMap.getMailboxRow(Long.parseLong(s));
                        if(mbxRow != null)
                            tableData.add(mbxRow.get("MAILBOX_EMAIL"));
                    }
                }
                else {
                    if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_database_size"))) {
                        heading = "Mailbox Database Name";
                        idNameMap = exchObjMap.getprivatestoreNameIDMap();
                    }
                    else if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.pf_database_size"))) {
                        heading = "Public Folder Database Name";
                        idNameMap = exchObjMap.getpublicstoreNameIDMap();
                    }
                    else if(catId.equals(AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.server_volume"))) {
                        heading = "Server Name";
                        idNameMap = exchObjMap.getServersIDNameMap();
                    }

                    tableData.add(heading);
                    for (String s : nameList) {
                        tableData.add(idNameMap.get(Long.parseLong(s)));
                   }
                }
            }
            // Each attachment gets its own writer and file, and only the write itself is done
            // under the shared lock.
            FileDumpWriter writer = new FileDumpWriter("AUDAlerts",".csv");
            String fileName = writer.getFileName();
            synchronized(obj){
                  writer.writeMonitoringData(tableData,",");
            }
            writer.flush();
            eventData.put("AttachementFileName", fileName);
            eventData.put("isAttachementPresent", true);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
            DBUtil.safeClose(rs, stmt, conn);
    
        }
        
    }
    
    
}
