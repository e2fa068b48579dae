/*
 * Contract for a per-type dependency handler: checking status and actions, applying a string-map
 * status update, and reading registry values.
 */
package com.calvodex.erp.server.exception;

import java.util.HashMap;

public interface DependencyHandler {
	
	public void checkStatus(Long orgId, HashMap inputs) throws Exception;
	public boolean checkActions(String action, HashMap<String, Object> inputs,String gatheringType) throws Exception;
	public void updateStatus(HashMap<String, String> inputs);
	public String getRegistryValues(String regText, String string);
}
