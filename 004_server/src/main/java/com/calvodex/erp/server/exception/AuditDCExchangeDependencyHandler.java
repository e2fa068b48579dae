/*
 * Combines the domain controller and Exchange server audit checks by running the AUDIT_DC handler
 * and then the AUDIT_EXCHANGE handler from DependencyChecker on the same typeIdMap.
 */
package com.calvodex.erp.server.exception;

import com.calvodex.erp.server.exception.dependencyexception.DependencyException;

import java.util.HashMap;
import java.util.logging.Logger;

public class AuditDCExchangeDependencyHandler implements DependencyHandler{
	
	private static Logger logger = Logger.getLogger("GatheringLogger");

	@Override
	public void checkStatus(Long orgId, HashMap typeIdMap) throws Exception {
		try{
			DependencyHandler handler = null;
			handler = DependencyChecker.getInstance().getHandler("AUDIT_DC","audit");
			handler.checkStatus(orgId, typeIdMap);
			// This runs only when the controller check returned without throwing, so at most one
			// DependencyException reaches the caller, and the controller one comes first.
			handler = DependencyChecker.getInstance().getHandler("AUDIT_EXCHANGE","audit");
			handler.checkStatus(orgId, typeIdMap);
		}
		catch(DependencyException de){
			throw de;
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean checkActions(String type, HashMap<String, Object> inputs,String gatheringType) throws Exception {
  return false;
}
	
	
	@Override
	public String getRegistryValues(String path, String key) {
		return null;
	}

	@Override
	public void updateStatus(HashMap<String, String> inputs) {
	}
	
}
