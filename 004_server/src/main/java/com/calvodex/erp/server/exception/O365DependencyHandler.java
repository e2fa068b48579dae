/*
 * Reports whether O365 gathering can run. checkStatus throws an O365DependencyException holding at
 * most one ModuleException. It is NOT_CONFIGURED when O365AccountUtil reports no default account;
 * otherwise it is the stored failure from the O365DependencyStatus row matched to orgId through
 * APP_CONFIG_ID. updateStatus passes its inputs to DependencyDBHandler.updateO365Status, and
 * checkActions always returns true.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.O365DependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.util.O365AccountUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class O365DependencyHandler implements DependencyHandler {


	private static Logger logger =Logger.getLogger("GatheringLogger");

	public void checkStatus(Long orgId, HashMap typeIdMap) throws Exception {
		logger.log(Level.INFO,"Entering checkStatus for O365 Dependency");
		ArrayList<ModuleException> depArrayList = null;
		boolean dataCollectedOnce = false;
		try
		{
			// A default account id of 0 counts as not configured. In that case no status row is
			// read and the data-collected flag stays false.
			boolean isConfigured = (O365AccountUtil.getDefaultAccountId() != 0);
			if(!isConfigured){
				ModuleException me = ModuleExceptionFactory.getException("O365","CONFIGURATION","NOT_CONFIGURED" , "-1",null, null , null , null);
				if(depArrayList == null){
					depArrayList = new ArrayList<ModuleException>();
				}
				depArrayList.add(me);
			}else{
				DataObject data = DependencyDBHandler.getDependencyData("O365");
				// The organisation id is matched against APP_CONFIG_ID; a missing row or a STATUS
				// of 0 means no exception.
				Criteria crit = new Criteria(Column.getColumn("O365DependencyStatus", "APP_CONFIG_ID"), orgId, 0);
				Row r = data.getRow("O365DependencyStatus", crit);
				if(r != null){
					if((Integer)r.get("STATUS") != 0){
						String moduleName = (String) r.get("MODULE_NAME");
						String apiName = (String) r.get("API_NAME");
						String errorCode = (String) r.get("ERROR_CODE");
						ModuleException me = ModuleExceptionFactory.getException("O365", moduleName, apiName, errorCode , null, null, null, null);
						depArrayList = new ArrayList<ModuleException>();

						depArrayList.add(me);
						// DATA_COLLECTED_ONCE is read only from a failing row.
						dataCollectedOnce = (Boolean)r.get("DATA_COLLECTED_ONCE");
					}
				}
			}
			if(depArrayList != null){
				DependencyException de =  new O365DependencyException(depArrayList);
				de.setDataCollectedOnce(dataCollectedOnce);
				throw de;
			}
		}catch(DependencyException de){
			throw de;
		}catch(Exception e){
			// Any other exception is printed and swallowed, so checkStatus returns normally.
			e.printStackTrace();
		}
	}

	public boolean checkActions(String type, HashMap<String, Object> inputs, String gatheringType)
	throws Exception {
		return true;
	}
	
	public String getRegistryValues(String path,String key){
		return null;
	}

	public void updateStatus(HashMap<String, String> inputs) {
		DependencyDBHandler.updateO365Status("O365", inputs); 

	}

}
