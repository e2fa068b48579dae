/*
 * Contract for report collectors that take objects one at a time, count them, and return headings
 * and rows.
 */
package com.calvodex.erp.server.statusupdater;

import org.json.JSONArray;

public interface StatusUpdater {

	public void updateStatus(Object properties);
	public void setIsCompleted(boolean flag) ;
	
	public boolean isCompleted();
	
	public  Long getCount();
	
	public JSONArray getColumnList();
	
	public JSONArray getRowLists();
	
}
