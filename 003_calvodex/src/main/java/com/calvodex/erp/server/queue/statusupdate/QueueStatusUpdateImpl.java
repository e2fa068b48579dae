/*
 * Tracks, for each registration ID, whether the queued work for that registration has finished.
 * Each ID maps to a small Hashtable holding an "objectCount" Integer and an "isCompleted" string
 * ("true" or "false"). register creates an entry with count 0 and "true". incrementCount raises
 * the count and marks the entry incomplete. resetCount zeroes every count, and
 * updateProcessCompletedStatus then marks each zero-count entry complete. isCompleted reports
 * false while the count is positive or the flag is still "false".
 */
package com.calvodex.erp.server.queue.statusupdate;

import com.calvodex.erp.server.model.QueueStatusUpdate;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.Enumeration;
import java.util.Hashtable;

public class QueueStatusUpdateImpl implements QueueStatusUpdate {
	protected Hashtable registrationIdDetailsMap = null;
	
	public QueueStatusUpdateImpl() {
		registrationIdDetailsMap = new Hashtable();
	}
	
	public Long register() {
		// The ID is a random integer added to the current time in milliseconds; for example, a
		// random 42 at time 1000 gives 1042.
		Long ret = new Long(RandomNumberGenerator.GetRandomInteger()+System.currentTimeMillis());
		try {
			initialize(ret);

		}
		catch(Exception e) {
		e.printStackTrace();
}
		return ret;
	}
	
	public void deRegister(Long registrationID) {
		registrationIdDetailsMap.remove(registrationID);
	}
	
	/**
	 * The ID must have been registered and not deregistered, since the details map is read without
	 * a null check.
	 */
	public boolean isCompleted(Long registrationID) {
		boolean retVal = true;
		Hashtable registrationDetails = (Hashtable) registrationIdDetailsMap.get(registrationID);
		Integer objectCount =(Integer) registrationDetails.get("objectCount");
			if(objectCount.intValue() > 0) {
				retVal = false;
			}
			else if(registrationDetails.get("isCompleted").equals("false")) {
				retVal = false;
			}
			else if(registrationDetails.get("isCompleted").equals("true")) {
				retVal = true;
			}
		return retVal;
	}

	
	private void initialize(Long registrationID) {
		Hashtable registrationDetails = new Hashtable();
		registrationDetails.put("isCompleted", "true");
		registrationDetails.put("objectCount",new Integer(0));
		registrationIdDetailsMap.put(registrationID, registrationDetails);
	 }
	
	
	public void incrementCount(long registrationID) {
		// The count and flag are read and written under the instance lock, so concurrent
		// increments for the same ID do not lose updates.
		Hashtable registrationDetails = (Hashtable) registrationIdDetailsMap.get(registrationID);
		synchronized(this){
		Integer objectCount =(Integer) registrationDetails.get("objectCount");
		objectCount = objectCount+1;
		registrationDetails.put("objectCount",objectCount);
		registrationDetails.put("isCompleted","false");
		}
	}
	
	public void resetCount() {
		Hashtable registrationDetails = null;
		Long registrationID = null;
		Enumeration e = registrationIdDetailsMap.keys();
		while(e.hasMoreElements())
		{
			registrationID = (Long)e.nextElement();
			synchronized(this){
				registrationDetails = (Hashtable)registrationIdDetailsMap.get(registrationID);
				// The key may have been removed by deRegister after it was enumerated, so a
				// missing entry is skipped.
				if(registrationDetails == null){
					continue;
				}
				registrationDetails.put("objectCount", new Integer(0));
			}
		}
	}
	
	public void updateProcessCompletedStatus() {
    	Hashtable registrationDetails = null;
    	Long registrationID = null;
    	Enumeration e = registrationIdDetailsMap.keys();
		while(e.hasMoreElements())
		{
			registrationID = (Long)e.nextElement();
			synchronized(this){
				registrationDetails = (Hashtable)registrationIdDetailsMap.get(registrationID);
				if(registrationDetails == null){
					continue;
				}
				Integer objectCount = (Integer)registrationDetails.get("objectCount");
				// Only entries whose count is back to zero flip to "true"; entries with
				// outstanding objects keep their current flag.
				if(objectCount.intValue()==0){
					registrationDetails.put("isCompleted", "true");
				}
			}
		}
    }
	
}
