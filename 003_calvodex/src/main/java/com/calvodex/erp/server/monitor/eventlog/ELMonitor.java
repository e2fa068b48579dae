/*
 * Declares what an event-log monitor exposes: a sink for data rows, the user and mailbox ids it
 * targets, its configured actions, a server-type-to-id map, its own and organisation ids, and an
 * enabled flag.
 */
package com.calvodex.erp.server.monitor.eventlog;

import com.calvodex.erp.server.monitor.eventlog.configuration.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public interface ELMonitor
{

	public abstract void addData(Hashtable ht);
	
	public abstract ArrayList<Long> getUserIds();
	
	public abstract ArrayList<Long> getMailBoxIds();
	
	public abstract List<Action> getActionList();
	
	public abstract  HashMap getTypeIdMap();
	
	public abstract Long getId();
	
	public abstract Long getOrgId();
	
	public abstract void setIsEnabled(boolean isEnabled);
	
	public abstract boolean getIsEnabled();
	
}
