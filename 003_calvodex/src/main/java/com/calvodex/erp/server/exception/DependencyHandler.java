package com.calvodex.erp.server.exception;

import java.util.HashMap;

/**
 * One implementation per dependency type; DependencyDBHandler.updateStatus finds it by type.
 */
public interface DependencyHandler
{

	public void checkStatus(Long orgId,HashMap typeIdMap) throws Exception;
	// Handlers implement one of the two checkActions forms (with or without a gathering type);
	// each form hands over to the other, so callers may use either.
	public default boolean checkActions(String type,HashMap<String, Object> inputs) throws Exception { return checkActions(type, inputs, null); }
	public default boolean checkActions(String action, HashMap<String, Object> inputs,String gatheringType) throws Exception { return checkActions(action, inputs); }
	public void updateStatus(HashMap<String,String> inputs);
	public String getRegistryValues(String path,String key);
}
