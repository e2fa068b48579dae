/*
 * Receives monitoring events as Hashtables through the PowerShell callback and fans them out to
 * monitors on background threads. update pushes each event into EventQueue, which stores it in a
 * BufferedQueue. Five EventDispatcher threads, started by the constructor, take events off that
 * queue. For each event, a dispatcher walks every monitor from MonitoringManager; for each enabled
 * monitor listed in the event's MONITOR_LIST, it stamps times, trims long text, applies the
 * category parser, fills the alert-object fields and calls that monitor's addData.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.Category;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.datacollection.powershell.model.PowerShellCallbackHandler;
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

public class Processor implements PowerShellCallbackHandler{
	
	/**
	 * The single queue shared by all dispatcher threads of this instance; EventQueue's
	 * synchronized methods serialize their access.
	 */
	private EventQueue eventQueue = new EventQueue();
	private CacheManager cm;
	
	public Processor(){
		// Five threads, monTempProcessing0 to monTempProcessing4, compete for events, so events
		// may reach monitors in a different order from their arrival.
		for (int i = 0; i < 5; i++) {
			new EventDispatcher(eventQueue, "monTempProcessing" + i).start();
		}
	}
	
	@Override
	public void update(Object data) {
		try{
			// The cast requires a Hashtable; any other type throws ClassCastException, which is
			// printed, and the event is dropped.
			eventQueue.add((Hashtable) data);
		}catch(Exception ex){
			ex.printStackTrace();
		}
    }
	
	@Override
	public String moduleName() {
		return "Monitoring";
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
		
		@Override
		public void run() {
			// The outer loop restarts after any exception, so the thread never leaves run on its
			// own.
			while (true) {
				try {
					Hashtable data;
					// If remove returns null, the inner loop ends and the outer loop calls remove
					// again.
					while ((data = queue.remove()) != null) {
						HashMap monitorList = MonitoringManager.getInstance().getMonitors();
						Iterator monitorIterator = monitorList.keySet().iterator();
						while(monitorIterator.hasNext()){
							// The per-monitor try keeps a failing monitor, cast or parser from
							// stopping delivery to the remaining monitors.
							try{
								Long monitorID = (Long) monitorIterator.next();
								NewMonitor elm  = (NewMonitor)monitorList.get(monitorID);
								boolean isEnabled = elm.getIsEnabled();
								if(isEnabled){
									ArrayList monitors = (ArrayList)data.get("MONITOR_LIST");
									// The same Hashtable is updated and passed to each matching
									// monitor in turn, so keys written for one monitor are still
									// present when the next one receives it.
									if(monitors != null && monitors.contains(monitorID)){
										// GENERATED_TIME holds a GMT date-time from TimeUtil,
										// while TIME_GENERATED holds the current epoch
										// milliseconds.
										data.put("GENERATED_TIME", TimeUtil.getCurrentGMTDateTime());
										data.put("TIME_GENERATED", new Date().getTime());
										data.put("EVENT_ID", 1000);
										String error = (String)data.get("Error");
										if(error != null){
											int length = error.length();
											// Error text of 1000 characters or more is cut to its
											// first 950; for example, 1200 becomes 950, while 999
											// is kept whole.
											if(length >= 1000){
												error = error.substring(0, 950);
											}
											data.put("Error", error);
										}
										String message = (String)data.get("Message");
										if(message != null){
											int length = message.length();
											// Messages of 500 characters or more are cut to 490;
											// for example, 650 becomes 490.
											if(length >= 500){
												message = message.substring(0, 490);
											}
											data.put("Message", message);
										}
										
										Long catId = elm.getCategoryId();
										Long orgId = elm.getOrgId();
										Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(catId);
										
										if(catObj != null && catObj.getCategoryParser() != null){
											String parserClassName = catObj.getCategoryParser();
											// The category names the parser class, which is loaded
											// by reflection and must implement CategoryParser with
											// a no-argument constructor; a fresh instance is made
											// for every event.
											Class classToInvoke = Class.forName(parserClassName.trim());
											CategoryParser parserClass = (CategoryParser)classToInvoke.newInstance();
											// The parser's return value replaces data for this
											// monitor and for any later monitors in the same pass.
											data = parserClass.parseEvent(catId, data);
										}
										if(catObj != null){
											ArrayList inputObjects = catObj.getCategoryInputObjects();
											if(inputObjects != null){
												// Only the first input object's NAME decides the
												// alert target.
												HashMap inputDetails = (HashMap)inputObjects.get(0);
												String inputName = (String)inputDetails.get("NAME");
												// Set before the branches; the Server branch
												// overwrites it with the literal Server.
												data.put("OBJECT_ALERT_TYPE", inputName);
												if(inputName.equals("TargetDAG")){
													HashMap objMapDetails = AuditCategoryHandler.getInstance().getObjTableMap();
													String objType = catObj.getObjectType();
													// If OBJECT_ID has no entry in the chosen map, dagId
													// ends up null and no alert ID or name is stored.
													Long dagId = 0L;
													// Categories whose object type is Servers look the
													// object up in the Servers map; any other type uses
													// the Database map.
													if(objType.equals("Servers")){
														HashMap serversDagMap = (HashMap)objMapDetails.get("Servers");
														dagId = (Long)serversDagMap.get((Long)data.get("OBJECT_ID"));
													}
													else{
														HashMap dbDagMap = (HashMap)objMapDetails.get("Database");
														dagId = (Long)dbDagMap.get((Long)data.get("OBJECT_ID"));
													}
													if(dagId != null){
														data.put("OBJECT_ALERT_ID", dagId);
														String objName = EmpUtil.getInstance().getExchangeObjMaps(orgId).getDAGName(dagId);
														data.put("OBJECT_ALERT_NAME", objName);
													}
												}
												else if(inputName.indexOf("Server") != -1){
													data.put("OBJECT_ALERT_TYPE", "Server");
													data.put("OBJECT_ALERT_ID", (Long)data.get("OBJECT_ID"));
													data.put("OBJECT_ALERT_NAME", (String)data.get("OBJECT_NAME"));
													if(data.containsKey("DRIVE_LETTER")){
														data.put("DRIVE_LETTER", (String)data.get("DRIVE_LETTER"));
													}
													if(data.containsKey("DRIVE_NAME")){
														data.put("DRIVE_NAME", (String)data.get("DRIVE_NAME"));
													}
												}
												else{
													data.put("OBJECT_ALERT_ID", (Long)data.get("OBJECT_ID"));
													data.put("OBJECT_ALERT_NAME", (String)data.get("OBJECT_NAME"));
												}
											}
										}
										// addData receives the event whether or not the category
										// was found, carrying whichever alert fields were set.
										elm.addData(data);
									}
								}
								
							}
							catch(Exception e){
								e.printStackTrace();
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
		
	    private String storingDir = System.getProperty("server.dir") +
	                                File.separator + "ev_temp";
	    /**
	     * The backing store lives in the ev_temp directory under the server.dir system property,
	     * with the prefix mon.
	     */
	    private BufferedQueue bq = new BufferedQueue(storingDir, "mon", 5000);
	    private int waitingThreads = 0;

	    public synchronized void add(Hashtable obj) {
	        bq.add(obj);
	        // Each added event wakes at most one waiting dispatcher.
	        notify();
	    }
		
	    // Blocks until an event is added when the queue is empty
	    public synchronized Hashtable remove() {
	        if (bq.isEmpty()) {
	            try {
	                waitingThreads++;
	                wait();
	            } catch (InterruptedException e) {
	                // Clears the interrupt flag and falls through to read from the queue.
	                Thread.interrupted();
	            }
	            waitingThreads--;
	        }
	        Hashtable obj = bq.get();
	        return obj;
	    }
	    
	}
}
