/*
 * Caches every AUDRuleVariables row as a RuleVariable keyed by VARIABLE_ID, behind a lazily
 * created singleton. The map is filled in a local table and only then published through the
 * volatile field, so readers see either no map or the complete one. If loading fails the field
 * stays null, and the next getRuleVariable call tries again.
 */
package com.calvodex.erp.server.monitor.eventlog.configuration;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.Iterator;

public class RuleVariableHolder {

	private static volatile Hashtable ruleVariablesMap = null;
	private static volatile RuleVariableHolder rvh = null;

	public static RuleVariableHolder getInstance() {
		if (rvh == null) {
			synchronized (RuleVariableHolder.class) {
				if (rvh == null) {
					rvh = new RuleVariableHolder();
				}
			}
		}
		return rvh;
	}

	private RuleVariableHolder() {
		getRuleVariables();
	}

	private static synchronized void getRuleVariables() {
		if (ruleVariablesMap != null) {
			return;
		}
		try {
			DataObject ruleVariablesDO = CommonUtil.getPersistence().get("AUDRuleVariables", (Row) null);
			Hashtable loadedMap = new Hashtable();
			Iterator iterator = ruleVariablesDO.getRows("AUDRuleVariables");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long ruleVariableId = (Long) row.get("VARIABLE_ID");
				RuleVariable ruleVariable = new RuleVariable(row);
				loadedMap.put(ruleVariableId, ruleVariable);
			}
			ruleVariablesMap = loadedMap;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public RuleVariable getRuleVariable(Long ruleVariableId) {
		Hashtable map = ruleVariablesMap;
		if (map == null) {
			getRuleVariables();
			map = ruleVariablesMap;
		}
		// Returns null for an unknown ID or while the map is still unloaded.
		return map == null ? null : (RuleVariable) map.get(ruleVariableId);
	}

}
