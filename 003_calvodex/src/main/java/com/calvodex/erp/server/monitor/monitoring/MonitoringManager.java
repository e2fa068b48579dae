/*
 * Keeps the process-wide set of monitors, keyed by monitor id, and derives one polling period
 * shared by all of them. Each change to that set recomputes the period as the greatest common
 * divisor of the monitors' gathering intervals and writes it, in minutes, to the schedule named
 * "Monitor Schedule". Every access to the map synchronises on the map itself, and the schedule is
 * recomputed while that lock is still held.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.monitor.NewMonitor;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MonitoringManager {
	
	/**
	 * The field is volatile so that the double-checked locking in getInstance never hands out a
	 * partly constructed instance.
	 */
	private static volatile MonitoringManager mManager = null;
	Processor proc                 = null;
	HashMap monitors               = null;
	/**
	 * If every monitor is deleted, this keeps its previous value, and that stale period is written
	 * to the schedule again.
	 */
	Long scheduleTime              = null;

	private MonitoringManager() {
		monitors      = new HashMap();
		proc          = new Processor();
	}
	
	public static MonitoringManager getInstance(){
		if(mManager == null) {
			synchronized(MonitoringManager.class) {
				if(mManager == null) {
					mManager = new MonitoringManager();
				}
			}
		}
		return mManager;
	}
	
	/**
	 * Changes the flag on the stored monitor object in place; the schedule period is left
	 * unchanged.
	 */
	public boolean setEnabledDisabled(Long monitorId, boolean value){
		synchronized(monitors){
		if(monitors.containsKey(monitorId)){
			NewMonitor elm = (NewMonitor) monitors.get(monitorId);
			elm.setIsEnabled(value);
			return true;
		}else{
			return false;
		}
		}
	}
	
	public synchronized Processor getProcessor() {
		return proc;
	}
	
	public HashMap getMonitors() {
		synchronized(monitors){
			// Returns a shallow copy so callers can iterate over it without holding the lock; the
			// monitor objects themselves are still shared.
			return new HashMap(monitors);
		}
	}
	
	public void update(Long orgId, HashMap elMonitorRec) {
		synchronized(monitors){
			// An entry whose id already exists replaces the earlier monitor, and the period is
			// then recomputed from the merged map.
			monitors.putAll(elMonitorRec);
			loadScheduleTime();
		}
	}
	
	public boolean delete(Long monitorId){
		synchronized(monitors){
			if(monitors.containsKey(monitorId)){
				 NewMonitor mon =  (NewMonitor)monitors.remove(monitorId);
				 loadScheduleTime();
				 return true;
			}else{
				return false;
			}
		}
	}
	
	private void loadScheduleTime(){
		ArrayList<Long> gatheringIntervals = new ArrayList<>();
		for(Iterator monitorIterator = monitors.keySet().iterator(); monitorIterator.hasNext();){
			Long monitorID           = (Long)monitorIterator.next();
			NewMonitor monitor    = (NewMonitor) monitors.get(monitorID);
			gatheringIntervals.add(monitor.getGatheringInterval());
		}
		// With intervals 10, 15 and 25, the period is gcd(10, gcd(15, 25)) = gcd(10, 5) = 5
		// minutes, which is a whole divisor of every interval.
		if(gatheringIntervals.size() >= 2){
			scheduleTime = calculateGCD(gatheringIntervals);
		}else{
			if(gatheringIntervals.size() == 1){
				scheduleTime = gatheringIntervals.get(0);
			}
		}
		if(scheduleTime != null){
			updateMonitorSchedule(scheduleTime);
		}
	}
	
	private void updateMonitorSchedule(Long scheduleTime){
		try{
			Criteria crit    = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "Monitor Schedule", QueryConstants.EQUAL);
			DataObject dataObj  = CommonUtil.getPersistence().get("Schedule", crit);
			// If no schedule row carries that name, nothing is written, yet the in-memory
			// scheduleTime still holds the new value.
			if( dataObj != null && !dataObj.isEmpty()){
				Row row              = dataObj.getRow("Schedule");
				HashMap schedulerPropsMap = new HashMap();
				schedulerPropsMap.put("SCHEDULE_ID", (Long)row.get("SCHEDULE_ID"));
				schedulerPropsMap.put("TIME_PERIOD", scheduleTime);
				schedulerPropsMap.put("UNIT_OF_TIME", "Minutes");
				ScheduleUtil.updatePeriodicScheduler(schedulerPropsMap);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public Long getScheduleTime(){
		return this.scheduleTime;
	}
	
	/**
	 * Reduces the list from the front by removing its head, so the list passed in is modified;
	 * loadScheduleTime builds a fresh list on each call. The list must hold at least two entries.
	 */
	private Long calculateGCD(ArrayList<Long> gatheringList){
		if(gatheringList.size() == 2){
			return gcd(gatheringList.get(0),gatheringList.get(1));
		}else{
			Long gatheringValue = gatheringList.remove(0);
			return gcd(gatheringValue,calculateGCD(gatheringList));
		}
	}

	private Long gcd(Long a, Long b) {
		// Euclid's algorithm: gcd(15, 25) goes through (25, 15), (15, 10), (10, 5) and (5, 0),
		// giving 5. A zero argument yields the other value.
		while (b != 0) {
			Long t = b;
			b = a % b;
			a = t;
		}
		return a;
	}
}
