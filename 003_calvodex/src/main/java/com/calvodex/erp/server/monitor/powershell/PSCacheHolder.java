/*
 * Loads each row of the AUDPowerShellCacheMap table into a static map keyed by CATEGORY_ID,
 * holding that row's CALLER_USER, MAILBOX, CACHE_NAME, CACHE_KEY_COL and EXCHANGE_MAP values, and
 * answers one-column lookups per category. The constructor run by getInstance fills the map and
 * getColumnName reads it, so a load must come first.
 */
package com.calvodex.erp.server.monitor.powershell;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;

public class PSCacheHolder {
	
	private static PSCacheHolder psCmHolder = null;
	private static HashMap psDetailsMap = null;
	
	public static PSCacheHolder getInstance(){
		
		if(psCmHolder == null)
		{
			synchronized(PSCacheHolder.class)
			{
				if(psCmHolder == null)
					psCmHolder = new PSCacheHolder();
			}
		}
		return psCmHolder;
	}
	
	public PSCacheHolder(){
		getPSCacheMapDetails();
	}
	
	public static void getPSCacheMapDetails(){
		try{
			// The map is replaced before the query, so a failed read leaves it partly filled and
			// only prints the error; a repeated CATEGORY_ID keeps its last row.
			psDetailsMap = new HashMap();
			DataObject dao = CommonUtil.getPersistence().get("AUDPowerShellCacheMap", (Criteria)null);
				Iterator iter = dao.getRows("AUDPowerShellCacheMap");
				while(iter.hasNext()){
					Row row = (Row)iter.next();
					Long catId = (Long) row.get("CATEGORY_ID");
					HashMap details = new HashMap();
					details.put("CATEGORY_ID", catId);
					details.put("CALLER_USER", row.get("CALLER_USER"));
					details.put("MAILBOX", row.get("MAILBOX"));
					details.put("CACHE_NAME", row.get("CACHE_NAME"));
					details.put("CACHE_KEY_COL", row.get("CACHE_KEY_COL"));
					details.put("EXCHANGE_MAP", row.get("EXCHANGE_MAP"));
					psDetailsMap.put(catId,details);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public static String getColumnName(Long catId, String objType){
		HashMap details = (HashMap) psDetailsMap.get(catId);
		if(details != null)
			return (String)details.get(objType);
		else
			return null;
	}
	
}
