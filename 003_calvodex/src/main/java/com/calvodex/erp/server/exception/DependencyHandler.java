package com.calvodex.erp.server.exception;

import java.util.HashMap;

/**
 * One implementation per dependency type; DependencyDBHandler.updateStatus finds it by type.
 */
public interface DependencyHandler
{

	public void checkStatus(Long orgId,HashMap typeIdMap) throws Exception;
	public boolean checkActions(String type,HashMap<String, Object> inputs) throws Exception;
	public void updateStatus(HashMap<String,String> inputs);
	public String getRegistryValues(String path,String key);
}
