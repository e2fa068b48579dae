/*
 * Keeps an in-memory map from monitor id to NewMonitor and one periodic "Monitor Schedule" whose
 * period is the greatest common divisor of the monitors' gathering intervals. It also offers
 * static helpers that read and write each organization's ERPMonitorConfiguration row. Every change
 * to the map (update, delete, removeMonitors) holds the map's own lock, then recomputes the
 * schedule time and writes it to the Schedule table. Enabling monitoring starts the audit monitor,
 * and disabling drops that organization's monitors from the map before the row is written.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditMonitorProcessor;
import com.calvodex.erp.server.audit.AuditReportConfigCreator;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellMonitorDBHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.NewMonitor;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class MonitoringManager {

    /**
     * Must be volatile for the double-checked locking in getInstance, so no thread can see a
     * reference to a partly built instance.
     */
    private static volatile MonitoringManager mManager = null;
    Processor proc = null;
    /**
     * All access locks on this map itself; loadScheduleTime reads it without taking the lock, so
     * its callers must already hold it.
     */
    HashMap monitors = null;
    /**
     * Period in minutes, null until a non-empty map is first loaded; it keeps its previous value
     * when the map becomes empty.
     */
    Long scheduleTime = null;

    private MonitoringManager() {
        monitors = new HashMap();
        proc = new Processor();
    }

    public static MonitoringManager getInstance() {
        // The unlocked check skips synchronization once the instance exists; the second check
        // stops two racing threads from each creating one.
        if(mManager==null)
            synchronized (MonitoringManager.class) {
                if(mManager==null)
                    mManager = new MonitoringManager();
            }
        return mManager;
    }

    public boolean setEnabledDisabled(Long monitorId, boolean value){
        synchronized (monitors) {
        // An unknown id leaves the map untouched and returns false.
        if(monitors.containsKey(monitorId)){
            NewMonitor monitor = (NewMonitor)monitors.get(monitorId);
            monitor.setIsEnabled(value);
            return true;
        }
        return false;
        }
    }
    /**
     * <p>
     * Description Disable Monitoring, When License Changed
     * </p>
     */
    public static void monitoringUpdateOnLicenseChange() {
        try {
            // The update has no criteria, so every organization's row gets MONITOR_ENABLED false,
            // not just one.
            if (!LicenseUtil.isAuditEnabledLicense()) {
                UpdateQuery updateQuery = new UpdateQueryImpl("ERPMonitorConfiguration");
                updateQuery.setUpdateColumn("MONITOR_ENABLED", false);
                CommonUtil.getPersistenceLite().update(updateQuery);
            }
        } catch (Exception e) {
            e.printStackTrace();
            EmpUtil.emplog(3,
                    "Exception Occured in updating Monitoring Enabled Status after applying License");
        }
    }
    /**
     * <p>
     * Description To get Monitoring Enable Status
     * </p>
     * 
     * @param orgId - Long
     */
    public static boolean isMonitoringEnabled(Long orgId) {
        // Stays false when the lookup fails or when MONITOR_ENABLED is null, because unboxing a
        // null Boolean throws and the catch swallows it.
        boolean isEnabled = false;
        try {
            Criteria crit = new Criteria(Column.getColumn("ERPMonitorConfiguration", "ORG_ID"), orgId,
                    QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistenceLite().get("ERPMonitorConfiguration", crit);  
            Row row = dataObj.getRow("ERPMonitorConfiguration");
            isEnabled = (Boolean) row.get("MONITOR_ENABLED");
        } catch (Exception e) {
        	e.printStackTrace();
            EmpUtil.emplog(2,
                    "Exception Occured in updating Monitoring Enabled Status after applying License");
        }
        return isEnabled;
    }
    
    /**
     * <p>
     * Description To get Monitoring Configuration Status
     * </p>
     * 
     * @param orgId - Long
     */
    public static boolean isMonitoringConfigured(Long orgId) {
        // As in isMonitoringEnabled, any failure, including a null column value, yields false.
        boolean isConfigured = false;
        try {
            Criteria crit = new Criteria(Column.getColumn("ERPMonitorConfiguration", "ORG_ID"), orgId,
                    QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ERPMonitorConfiguration", crit);  
            Row row = dataObj.getRow("ERPMonitorConfiguration");
            isConfigured = (Boolean) row.get("MONITOR_CONFIGURED");
        } catch (Exception e) {
        	e.printStackTrace();
            EmpUtil.emplog(2, "Exception Occured in getting Monitoring Configuration Status");
        }
        return isConfigured;
    }
    /**
     * <p>
     * Description To Enable/Disable Monitoring
     * </p>
     * 
     * @param orgId - Long
     * @param action - String
     */
    public static String EnableDisableMonitoring(Long orgId, String action) {
        ResourceBundleMgr.getInstance().getBundle();
        String status;
        try {
            Criteria crit = new Criteria(Column.getColumn("ERPMonitorConfiguration", "ORG_ID"), orgId,
                    QueryConstants.EQUAL);
            UpdateQuery updateQuery = new UpdateQueryImpl("ERPMonitorConfiguration");
            updateQuery.setCriteria(crit);
            // Any action other than "enable", ignoring case, disables; a null action throws, and
            // the returned status becomes the exception message.
            if (action.equalsIgnoreCase("enable")) {
            	// These side effects run before the row is updated, so a failed update still
            	// leaves the audit monitor started.
            	PowerShellMonitorDBHandler.updateProcessingStatusAsNULL();
            	AuditMonitorProcessor.startAuditMonitor(orgId, 3L);
                updateQuery.setUpdateColumn("MONITOR_ENABLED", true);
                status = "SuccessfullyEnabled";
            } else {
            	// The in-memory monitors are dropped before the persisted flag changes.
            	MonitoringManager.getInstance().removeMonitors(orgId);
                updateQuery.setUpdateColumn("MONITOR_ENABLED", false);
                status = "SuccessfullyDisabled";
            }
            CommonUtil.getPersistenceLite().update(updateQuery);
        } catch (Exception e) {
        	e.printStackTrace();
            // On failure the caller gets the raw exception message, which may be null, instead of
            // one of the two success strings.
            status = e.getMessage();
            EmpUtil.emplog(2, "Exception Occured in updating Monitoring Enabled Status");
        }
        return status;
    }
    /**
     * Creating Monitoring Default Monitors
     * 
     * @param orgId - Long
     */
    public static void createMonitoringDefaultMonitors(Long orgId) {
    	try {
        	EmpUtil.emplog(2, "Creating Monitoring Default Monitor for org:"+orgId);
        	Criteria crit = null;
        	DataObject configDO = CommonUtil.getPersistence().get("ERPMonitorConfiguration",
        			new Criteria(Column.getColumn("ERPMonitorConfiguration", "ORG_ID"), orgId,QueryConstants.EQUAL));
        	// A size of -1 is taken to mean the organization has no configuration row; only then
        	// is anything created, so repeat calls do nothing.
        	if(configDO.size("ERPMonitorConfiguration")==-1){        		
        		// The same 3L category key is used by removeMonitors and by the audit monitor
        		// start.
        		ArrayList categoryIds = AuditCategoryHandler.getInstance().getCategoryIds(3L);
        		Object[] catIds = categoryIds.toArray(new Object[categoryIds.size()]);
                crit = new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), orgId, QueryConstants.EQUAL);
                DataObject reportDO = CommonUtil.getPersistence().get("AUDReportConfig", crit.and(new Criteria(Column
                        .getColumn("AUDReportConfig", "CATEGORY_ID"), catIds, QueryConstants.IN)));
                // The default monitor XML is imported only when the organization has no report
                // config in these categories, which keeps defaults from being duplicated.
                if (reportDO.size("AUDReportConfig") == -1) {
					// Resolves to <server.dir>/conf/erp/monitor/DefaultMonitors.xml.
					String fileName = System.getProperty("server.dir") + File.separator + "conf" + File.separator
							+ "erp" + File.separator + "monitor" + File.separator + "DefaultMonitors.xml";
					DataObject dataObject = Xml2DoConverter.transform(fileName);
					AuditReportConfigCreator.createDefaultMonitors(orgId, dataObject, "monitor");                	
                }
	            EmpUtil.emplog(2, "Creating Monitoring Default Monitor for org:"+orgId);
	            // The row is added whether or not defaults were imported, both flags false, which
	            // marks the organization as initialised for the size check above.
	            Row configRow = new Row("ERPMonitorConfiguration");
	            configRow.set("MONITOR_CONFIGURED", false);
	            configRow.set("MONITOR_ENABLED", false);
	            configRow.set("ORG_ID", orgId);
	            configDO.addRow(configRow);
	            CommonUtil.getPersistenceLite().add(configDO);
	            EmpUtil.emplog(2, "Created Monitoring Default Monitor for org:"+orgId);
        	}
		} catch (Exception e) {
			// Errors are only printed, so a failed creation leaves no configuration row, and the
			// next call retries.
			e.printStackTrace();
		}    
    }

	/**
	 * Description: Remove Monitors which are of the enabled version
	 * during disabling data collection.
	 * @param orgId
	 */
	public void removeMonitors(Long orgId) {
		try {
			ArrayList catList = AuditCategoryHandler.getInstance().getCategoryIds(3L);
			int size = catList.size();
			Long[] catIds = new Long[size];
			HashSet<Long> monitorIds = new HashSet<Long>();
			Long categoryId;
			Long monitorId;
			for(int i = 0; i < size; i++){
				// A non-Long category id throws ClassCastException here, which the outer catch
				// logs.
				catIds[i] = (Long)catList.get(i);
			}
			
			Criteria monitorCriteria = new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), 
					orgId, QueryConstants.EQUAL);
			monitorCriteria = monitorCriteria.and(new Criteria(Column.getColumn("AUDReportConfig", 
					"CATEGORY_ID"), catIds, QueryConstants.IN));
			DataObject monitorDO = CommonUtil.getPersistence().get("AUDReportConfig", monitorCriteria);
			
			Iterator<Row> monitorIterator = monitorDO.getRows("AUDReportConfig");
			while(monitorIterator.hasNext()){
				Row monitorRow = monitorIterator.next();
				monitorId = (Long)monitorRow.get("REPORT_CONFIG_ID");
				categoryId = (Long)monitorRow.get("CATEGORY_ID");
				String supportedVersion = AuditCategoryHandler.getInstance().getSupportedVerison(categoryId);
				// Only monitors whose category version passes checkCanShowReport for the
				// organization are removed; the others stay scheduled.
				if(AuditCategoryHandler.checkCanShowReport(orgId, supportedVersion)){
					monitorIds.add(monitorId);		
				}
			}
			
			synchronized (monitors) {
				// Removing through keySet removes the map entries; ids not in the map are ignored.
				monitors.keySet().removeAll(monitorIds);
				loadScheduleTime();
			}
		} catch (Exception e) {	
			e.printStackTrace();
			EmpUtil.emplog(4, 
					"Exception Occured in removing Monitoring profiles to prevent data collection");
		}
	}
    
    /**
     * Locks on this instance, not on the monitors map, so it does not serialize with map changes.
     */
    public synchronized Processor getProcessor() {
        return proc;
    }
    public HashMap getMonitors() {
        synchronized (monitors) {
            // Returns a shallow copy so callers can iterate without the lock; the NewMonitor
            // objects are still shared.
            return new HashMap(monitors);
        }
    }
    public void update(Long orgId, HashMap elMonitorRec){
    	synchronized (monitors) {
			// Entries with existing ids are overwritten by the new records.
			monitors.putAll(elMonitorRec);
			loadScheduleTime();
		}
    }
    public boolean delete(Long monitorId) {
        NewMonitor removedMonitor = null;
    	synchronized (monitors) {
 	    	if(monitors.containsKey(monitorId)){
 	    		removedMonitor = (NewMonitor)monitors.remove(monitorId);
 	    		loadScheduleTime();
 	    		return true;
 	    	}
		}
    	return false;
    }
    
    /**
     * Caller must hold the monitors lock, since this iterates the map.
     */
    private void loadScheduleTime(){
    	ArrayList<Long> gatheringIntervals = new ArrayList();
    	Iterator monitorIterator = monitors.keySet().iterator();
 	    while(monitorIterator.hasNext()){
 	    	Long monitorID = (Long)monitorIterator.next();
 	    	NewMonitor monitor = (NewMonitor) monitors.get(monitorID);
 	    	gatheringIntervals.add(monitor.getGatheringInterval());
 	    }
 	    // Example: intervals 10, 15 and 25 give gcd(10, gcd(15, 25)) = gcd(10, 5) = 5 minutes; a
 	    // single interval of 30 gives 30.
 	    if (gatheringIntervals.size() >= 2){
 	    	scheduleTime = calculateGCD(gatheringIntervals);
 	    }else if (gatheringIntervals.size() == 1){
 	    	scheduleTime = gatheringIntervals.get(0);
 	    }
 	    
 	    // When the map is empty, the previous non-null period is written again; before any monitor
 	    // is ever loaded, nothing is written.
 	    if(scheduleTime != null) {
 	    	updateMonitorSchedule(scheduleTime);
 	    }	
    }
    
    private void updateMonitorSchedule(Long scheduleTime) {
		try {
			// Only the Schedule row named "Monitor Schedule" is changed; if it does not exist the
			// call does nothing.
			Criteria crit = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),"Monitor Schedule",QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("Schedule", crit);
			if (dataObj != null && !dataObj.isEmpty()) {
					Row row = dataObj.getRow("Schedule");
					HashMap schedulerPropsMap = new HashMap();					
					schedulerPropsMap.put("SCHEDULE_ID", (Long)row.get("SCHEDULE_ID"));					
					schedulerPropsMap.put("TIME_PERIOD", scheduleTime);
					schedulerPropsMap.put("UNIT_OF_TIME", "Minutes");					
					ScheduleUtil.updatePeriodicScheduler(schedulerPropsMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public Long getScheduleTime(){
    	return scheduleTime;
    }
    /**
     * Recursion removes the head of the list at each step, so it consumes the list passed in; a
     * list with fewer than two items must not reach it.
     */
    private Long calculateGCD(ArrayList<Long> gatheringList) {	
    	if(gatheringList.size() == 2){
    		return gcd(gatheringList.get(0), gatheringList.get(1));
    	}else{
    		Long gatheringValue = gatheringList.remove(0);
    		return gcd(gatheringValue, calculateGCD(gatheringList));
    	} 	
    }
    private Long gcd(Long a, Long b) {
    	// Euclid's algorithm, tracing gcd(15, 25): (25, 15), (15, 10), (10, 5), (5, 0), giving 5;
    	// a zero interval leaves the other value unchanged.
    	while(b != 0){
    		Long temp = b;
			b = a % b;
			a = temp;   		
    	}
		return a;
    }
}
