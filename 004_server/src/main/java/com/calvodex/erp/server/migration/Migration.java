/*
 * Contract for a runnable migration job: initializer hands it source and target accounts as JSON,
 * folder filters, audit and schedule ids and retry details before run.
 */
package com.calvodex.erp.server.migration;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public interface Migration extends Runnable
{
	public void initializer(JSONObject sourceAccountJson, JSONObject targetAccountJson, HashMap<String,JSONArray> folderFilters,
			Long auditPK, Long migrationAuditID, Long migMapStatusID, Long scheduleId, HashMap failedItemDetails, MigrationScheduleTaskHandler scheduleTaskHandler);
	
	public void run();

}
