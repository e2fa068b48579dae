/*
 * Reports Office 365 dependency problems by throwing an O365DependencyException. checkStatus first
 * checks that a default account is configured; if one is, it reads the matching status row from
 * DependencyDBHandler's O365 data. updateStatus passes its inputs unchanged to
 * DependencyDBHandler.updateO365Status.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

	private static Logger logger = Logger.getLogger("GatheringLogger");

	@Override
	public void checkStatus(Long orgId, HashMap typeIdMap) throws Exception {
		logger.log(Level.INFO,"Entering checkStatus for O365 Dependency");	
		ArrayList<ModuleException> depArrayList = null;
		boolean dataCollectedOnce = false;
		try {
			// A default account id of 0 means no account is configured; NOT_CONFIGURED is then
			// reported and the status table is not read.
			boolean isConfigured = (O365AccountUtil.getDefaultAccountId() != 0L);
			if(!isConfigured){
				ModuleException me = null;
				me = ModuleExceptionFactory.getException("O365", "CONFIGURATION", "NOT_CONFIGURED", "-1", null, null, null);
				if(depArrayList == null) depArrayList = new ArrayList<ModuleException>();
				depArrayList.add(me);
			}
			else{
				DataObject data = DependencyDBHandler.getDependencyData("O365");
				// The orgId argument is matched against the APP_CONFIG_ID column, not an
				// organization column.
				Criteria crit=new Criteria(Column.getColumn("O365DependencyStatus", "APP_CONFIG_ID"),orgId,QueryConstants.EQUAL);
				// Only one row is read; no row, or a row with status 0, leads to no exception.
				Row r = data.getRow("O365DependencyStatus", crit);
				if(r != null){
					Integer status=(Integer)r.get("STATUS");
					if(status!=0){
						String moduleName=(String)r.get("MODULE_NAME");
						String apiName=(String)r.get("API_NAME");
						String errorCode=(String)r.get("ERROR_CODE");					
						ModuleException me = null;
						me = ModuleExceptionFactory.getException("O365", moduleName, apiName, errorCode, null, null, null);
						depArrayList = new ArrayList<ModuleException>();
						depArrayList.add(me);
						// DATA_COLLECTED_ONCE is read only for a failing row, so the
						// not-configured case always reports false.
						dataCollectedOnce = (Boolean) r.get("DATA_COLLECTED_ONCE");
					}
				}
			}
			if(depArrayList != null){
				DependencyException de = new O365DependencyException(depArrayList);
				de.setDataCollectedOnce(dataCollectedOnce);
				throw de;
			}
		} catch (DependencyException de) {	
			throw de;
		} catch (Exception e) {			
			e.printStackTrace();
			throw e;
		}
		
	}

	@Override
	public boolean checkActions(String type, HashMap<String, Object> inputs) throws Exception {
		// Every action type is accepted without any check.
		return true;
	}

	@Override
	public void updateStatus(HashMap<String, String> inputs) {
		DependencyDBHandler.updateO365Status("O365", inputs);

	}
	
	@Override
	public String getRegistryValues(String path, String key) {
		return null; // No registry values
	}

}
