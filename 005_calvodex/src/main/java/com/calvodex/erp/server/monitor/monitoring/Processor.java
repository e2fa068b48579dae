/*
 * Takes monitoring results as Hashtables through the update callback and passes them to enabled
 * monitors. update puts each result on an EventQueue backed by a BufferedQueue, and five
 * EventDispatcher threads started by the constructor block in remove until a result arrives. For
 * each enabled monitor listed in the result's MONITOR_LIST, a dispatcher stamps times and an event
 * ID, caps the error and message text, optionally runs the category's parser, and fills
 * OBJECT_ALERT_* keys before calling addData. All matching monitors receive the same Hashtable
 * instance, so changes made for one monitor are visible to the next, unless a parser returns a
 * different table.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.Category;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.datacollection.powershell.model.PowerShellCallbackHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.BufferedQueue;
import com.calvodex.erp.server.monitor.NewMonitor;
import com.calvodex.erp.server.monitor.monitoring.parser.CategoryParser;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

public class Processor implements PowerShellCallbackHandler {
	
    /**
     * Shared by every dispatcher thread. Its add and remove methods synchronize on the queue
     * itself.
     */
    private EventQueue  eventQueue;
    private CacheManager cm;
    
	/**
	 * Each new Processor starts its own queue and five non-stopping threads named
	 * monTempProcessing0 to monTempProcessing4.
	 */
	public Processor(){
        eventQueue = new EventQueue();    
        int noOfThreads=5;
        for(int i=0;i<noOfThreads;i++){
        	new EventDispatcher(eventQueue, "monTempProcessing"+i).start();
        }
	}
	
	/**
	 * Anything that is not a Hashtable fails the cast. The exception is printed and that data is
	 * dropped.
	 */
	public void update(Object data)
	{
		try{
			eventQueue.add((Hashtable)data);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	class EventDispatcher extends Thread {
         private EventQueue queue;
         
         public EventDispatcher(EventQueue queue) {
             this.queue = queue;
         }
         
         public EventDispatcher(EventQueue queue,String name) {
                    super(name);
                    this.queue = queue;
        }

         public void run() {
        	 // Fetched once per thread and used only for the suffix appended to truncated errors.
        	 ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
        	 while (true) {
	           
        		 try {
                 
	               // A null result is skipped, and the loop goes back to wait again.
	               Hashtable data = queue.remove();
	               if (data != null) {

		               // Walks every registered monitor, not only those named in MONITOR_LIST. The
		               // inner try keeps a failure for one monitor from stopping delivery to the
		               // rest.
		               HashMap monitorList = MonitoringManager.getInstance().getMonitors();
		               Iterator monitorIterator = monitorList.keySet().iterator();

		           	   while(monitorIterator.hasNext()) {
		           		   try
		           		   {
		           			   Long monitorID = (Long)monitorIterator.next();
		           			   NewMonitor elm = (NewMonitor)monitorList.get(monitorID);
		           			   boolean isEnabled = elm.getIsEnabled();
		           			   if (isEnabled){
		           				   ArrayList monitors = (ArrayList)data.get("MONITOR_LIST");
		           				   if (monitors != null && monitors.contains(monitorID)){
		           					   // These stamps are overwritten for each matching monitor,
		           					   // so every monitor sees the time of its own delivery.
		           					   data.put("GENERATED_TIME", TimeUtil.getCurrentGMTDateTime());
		           					   data.put("TIME_GENERATED", new Date().getTime());
		           					   data.put("EVENT_ID", 1000);
		           					   // Trim and cap the length of error and message texts
		           					   String error = (String)data.get("Error");
		           					   if (error != null) {
		           						   error = error.trim();
		           						   int length = error.length();
		           						   // The cut applies at 1000 characters or more. For
		           						   // example, a 1200-character error becomes its first 900
		           						   // characters plus ".... " and the localized suffix,
		           						   // while a 999-character error is kept whole.
		           						   if (length >= 1000)
		           							   error = error.substring(0, 900)+".... "+rb.getString("erp.monitor.monitoring.processor.incomplete_error_message");
		           						   data.put("Error", error);
		           					   }
		           					   String message = (String)data.get("Message");
		           					   if (message != null) {
		           						   // Unlike the error, the message is not trimmed first. A
		           						   // 520-character message is cut to 490 characters, and a
		           						   // 499-character one is kept.
		           						   int length = message.length();
		           						   if (length >= 500)
		           							   message = message.substring(0, 490);
		           						   data.put("Message", message);
		           					   }
		           					   Long catId = elm.getCategoryId();
		           					   Long orgId = elm.getOrgId();
		           					   Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(catId);
		           					   
		           					   // The parser class is loaded by name and a new instance is
		           					   // created for every event. Its return value replaces data
		           					   // for this monitor and every later one in the loop. If
		           					   // loading fails, the exception skips addData for this
		           					   // monitor only.
		           					   if(catObj != null && catObj.getCategoryParser()!=null) {
		           						   String parserClassName = catObj.getCategoryParser();
		           						   Class classToInvoke     = Class.forName(parserClassName.trim());
		           						   CategoryParser parserClass = (CategoryParser) classToInvoke.newInstance();
		           						   data = parserClass.parseEvent(catId, data);
		           					   }
		           					   
		           					   if(catObj != null){
		           						 ArrayList inputObjects = catObj.getCategoryInputObjects();
		           					     if(inputObjects != null){
		           					    	 // Only the first input object of the category decides
		           					    	 // the alert type.
		           					    	 HashMap inputDetails = (HashMap) inputObjects.get(0);
		           					    	 String inputName = (String) inputDetails.get("NAME");
		           					    	 data.put("OBJECT_ALERT_TYPE", inputName);
		           					    	 // Object types other than "Servers" look up the DAG
		           					    	 // in the "Database" map, keyed by OBJECT_ID.
		           					    	 if(inputName.equals("TargetDAG")){
		           					    		 HashMap objMapDetails = AuditCategoryHandler.getInstance().getObjTableMap();
		           					    		 String objType = catObj.getObjectType();
		           					    		 // A server or database without a DAG entry leaves
		           					    		 // dagId null, and then no alert ID or name is stored.
		           					    		 Long dagId = 0L;
		           					    		 if(objType.equals("Servers")){
		           					    			 HashMap serversDagMap = (HashMap) objMapDetails.get("Servers");
		           					    			 dagId = (Long) serversDagMap.get((Long) data.get("OBJECT_ID"));
		           					    		 }else{
		           					    			 HashMap dbDagMap = (HashMap) objMapDetails.get("Database");
		           					    			 dagId = (Long) dbDagMap.get((Long) data.get("OBJECT_ID"));		           					    			 
		           					    		 }
		           					    		 if(dagId != null){
		           					    			 data.put("OBJECT_ALERT_ID", dagId);
		           					    			 String objName = EmpUtil.getInstance().getExchangeObjMaps(orgId).getDAGName(dagId);
		           					    			 data.put("OBJECT_ALERT_NAME", objName);
		           					    		 }
										     }else if(inputName.indexOf("Server") != -1){
										    	 data.put("OBJECT_ALERT_TYPE", "Server");
		           					    		 data.put("OBJECT_ALERT_ID", (Long) data.get("OBJECT_ID"));
		           					    		 data.put("OBJECT_ALERT_NAME", (String) data.get("OBJECT_NAME"));		
												 if(data.containsKey("DRIVE_LETTER")){
												    	data.put("DRIVE_LETTER", (String) data.get("DRIVE_LETTER"));
												 }
												 if(data.containsKey("DRIVE_NAME")){
												    	data.put("DRIVE_NAME", (String) data.get("DRIVE_NAME"));
												 }
		           					    	 }else{
		           					    		 data.put("OBJECT_ALERT_ID", (Long) data.get("OBJECT_ID"));
		           					    		 data.put("OBJECT_ALERT_NAME", (String) data.get("OBJECT_NAME"));
		           					    	 }
		           					     }
		           					   }
		           					   // Reached even when catObj is null, in which case no
		           					   // OBJECT_ALERT_* keys are added.
		           					   elm.addData(data);
		           				   }
		           			   }
		           		   }
		           		   catch(Exception e)
		           		   {
		           			   e.printStackTrace();
		           		   }
		           	   }
	            }
               }catch (Exception exp) {
               exp.printStackTrace();
	            }
        	 }
         }
            
         
	} // End of Thread
	
	class EventQueue {
         private String      storingDir = System.getProperty("server.dir") + File.separator + "ev_temp"; //No I18N
         /**
          * Items are buffered through BufferedQueue under the directory taken from the server.dir
          * property, with prefix "mon" and size 5000.
          */
         private BufferedQueue bq       = new BufferedQueue(storingDir, "mon", 5000);
 
         private int waitingThreads      = 0;

         public EventQueue() {
             super();
         }
         
         /**
          * notify wakes at most one waiting dispatcher per item added.
          */
         public synchronized  void add(Hashtable obj) {
        	 bq.add(obj);
        	 notify();
         }
         
         /**
          * Waits only while the buffer is empty, and only once, so a wakeup with nothing buffered
          * still goes on to get().
          */
         public synchronized Hashtable remove() {
  
        	 if (bq.isEmpty()) {
	           
        		 try {
                 waitingThreads++;
                 wait();
	             } catch (InterruptedException e) { Thread.interrupted(); } // Clears interrupted status! 
        		 waitingThreads--;
        	 }
	
  
        	 Hashtable obj = (Hashtable) bq.get();
        	 return obj;
         }
    
	} // End of Class

	
    public String moduleName() {
		return "Monitoring";
	}
    
}
