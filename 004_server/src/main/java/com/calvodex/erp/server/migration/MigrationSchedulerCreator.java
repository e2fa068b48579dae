/*
 * Builds or edits the stored record of a scheduled migration and the selection state of its
 * migration objects. createOrUpdateSchedule loads the rows it needs into one DataObject and lets
 * ScheduleHandler fill the schedule tables. It then adds or reuses the Migration row and layers
 * mapping selection, excluded folders, selected attributes and named params onto that same
 * DataObject before a single persistence update. On edits, objects of a duplicate generation are
 * paired with the current generation by source object id. Separate entry points create a bare
 * schedule, set passwords in bulk for one generation, and delete a duplicate generation.
 */
package com.calvodex.erp.server.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.o365.server.common.PasswordGenerator;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MigrationSchedulerCreator {
	/**
	 * Returns the schedule id. An edit is recognised only by scheduleProps carrying SCHEDULE_ID,
	 * and an edit also needs duplicateGenerationID in params. The keys generationID,
	 * scheduleProps, excludeFolder, selectedAttributes, selectedMappings and migrationParams are
	 * read unconditionally, so a missing one makes org.json throw before anything is written.
	 */
	public Long createOrUpdateSchedule(JSONObject params) throws Exception {
		Long scheduleID = 0L;
		Long duplicateGenerationID = 0L;
		Object migrationID = null;
		DataObject data = null;
		Persistence persistence = CommonUtil.getPersistence();
		Long generationID = Long.valueOf(String.valueOf(params.get("generationID")));
		JSONObject scheduleProps = params.getJSONObject("scheduleProps");
		boolean isUpdate = scheduleProps.has("SCHEDULE_ID");
		JSONArray excludedFolders = params.getJSONArray("excludeFolder");
		JSONArray selectedAttributes = params.getJSONArray("selectedAttributes");
		JSONArray mappingIDS = params.getJSONArray("selectedMappings");
		JSONObject migrationParams = params.getJSONObject("migrationParams");
		Row migrationScheduleRow = null;
		// These go into scheduleProps before either branch passes it to ScheduleHandler, so
		// created and edited schedules both carry this task and pool name.
		scheduleProps.put("TASK_NAME", "Migration");
		scheduleProps.put("POOL_NAME", "MigrationThreadPool");
		if (isUpdate) {
			duplicateGenerationID = Long.valueOf(String.valueOf(params.get("duplicateGenerationID")));
			scheduleID = Long.parseLong(String.valueOf(scheduleProps.get("SCHEDULE_ID")));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Migration"));
			selectQuery.addSelectColumn(Column.getColumn("Migration", "*"));
			selectQuery.addSelectColumn(Column.getColumn("MigrationParams", "*"));
			selectQuery.addSelectColumn(Column.getColumn("MigrationObjects", "*"));
			selectQuery.addSelectColumn(Column.getColumn("MigrationObjectsAttributeValues", "*"));
			selectQuery.addSelectColumn(Column.getColumn("MigrationVsExcludedFolders", "*"));
			selectQuery.addSelectColumn(Column.getColumn("MigrationVsSelectedAttributes", "*"));
			selectQuery.addSelectColumn(Column.getColumn("MigrationObjectStatus", "*"));
			selectQuery.addSelectColumn(Column.getColumn("Schedule", "*"));
			selectQuery.addSelectColumn(Column.getColumn("Calendar", "*"));
			selectQuery.addSelectColumn(Column.getColumn("Task_Input", "*"));
			selectQuery.addSelectColumn(Column.getColumn("Scheduled_Task", "*"));
			// With these inner joins a row comes back only when the Migration's schedule exists
			// and the migration has MigrationObjects in one of the two generations; the other
			// tables are optional.
			Join join1 = new Join("Migration", "Schedule", new String[] { "SCHEDULE_ID" },
					new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN);
			Join join2 = new Join("Migration", "MigrationObjects", new String[] { "MIGRATION_ID" },
					new String[] { "MIGRATION_ID" }, Join.INNER_JOIN);
			Join join3 = new Join("Migration", "MigrationParams", new String[] { "MIGRATION_ID" },
					new String[] { "MIGRATION_ID" }, Join.LEFT_JOIN);
			Join join4 = new Join("Migration", "MigrationVsSelectedAttributes", new String[] { "MIGRATION_ID" },
					new String[] { "MIGRATION_ID" }, Join.LEFT_JOIN);
			Join join5 = new Join("MigrationObjects", "MigrationObjectsAttributeValues",
					new String[] { "MIGRATION_OBJECT_ID" }, new String[] { "MIGRATION_OBJECT_ID" }, Join.LEFT_JOIN);
			Join join6 = new Join("Migration", "MigrationVsExcludedFolders", new String[] { "MIGRATION_ID" },
					new String[] { "MIGRATION_ID" }, Join.LEFT_JOIN);
			Join join7 = new Join("MigrationObjects", "MigrationObjectStatus", new String[] { "MIGRATION_OBJECT_ID" },
					new String[] { "MIGRATION_OBJECT_ID" }, Join.LEFT_JOIN);
			selectQuery.addJoin(join1);
			selectQuery.addJoin(new Join("Schedule", "Periodic", new String[] { "SCHEDULE_ID" },
					new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("Schedule", "Calendar", new String[] { "SCHEDULE_ID" },
					new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("Schedule", "Scheduled_Task", new String[] { "SCHEDULE_ID" },
					new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("Schedule", "Task_Input", new String[] { "SCHEDULE_ID" },
					new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(join2);
			selectQuery.addJoin(join3);
			selectQuery.addJoin(join4);
			selectQuery.addJoin(join5);
			selectQuery.addJoin(join6);
			selectQuery.addJoin(join7);
			// Objects of both generations are loaded so that updateMappingRows can pair each
			// duplicate-generation object with its current-generation counterpart in memory.
			ArrayList<String> genIDS = new ArrayList<String>();
			genIDS.add(String.valueOf(generationID));
			genIDS.add(String.valueOf(duplicateGenerationID));
			Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL, false);
			c = c.and(new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), genIDS.toArray(), QueryConstants.IN));
			selectQuery.setCriteria(c);
			data = CommonUtil.getPersistence().get(selectQuery);
			// Schedule rows are written into the same DataObject that holds the migration rows, so
			// the final update saves both together.
			migrationScheduleRow = ScheduleHandler.populateScheduleTables(scheduleProps, data);
			// The query is keyed by one SCHEDULE_ID, so the first Migration row is taken as the
			// migration being edited.
			Row migration = data.getFirstRow("Migration");

			migrationID = migration.get("MIGRATION_ID");
			updateMigrationMappingRow(migrationID, mappingIDS, data, generationID, duplicateGenerationID);

		} else {
			// A new migration needs only the generation's objects and their attribute values; the
			// other Migration tables start empty.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MigrationObjects"));

			selectQuery.addSelectColumn(Column.getColumn("MigrationObjects", "*"));
			selectQuery.addSelectColumn(Column.getColumn("MigrationObjectsAttributeValues", "*"));

			Join join1 = new Join("MigrationObjects", "MigrationObjectsAttributeValues",
					new String[] { "MIGRATION_OBJECT_ID" }, new String[] { "MIGRATION_OBJECT_ID" }, Join.LEFT_JOIN);
			selectQuery.addJoin(join1);
			Criteria c = new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), generationID, QueryConstants.EQUAL);
			selectQuery.setCriteria(c);
			data = persistence.get(selectQuery);
			migrationScheduleRow = ScheduleHandler.populateScheduleTables(scheduleProps, data);

			Object scheduleId = migrationScheduleRow.get("SCHEDULE_ID");
			// The Migration row is built with the schedule id just produced. Its MIGRATION_ID is
			// read back after the row is added to data and is then reused for every child row.
			Row migrationInputRow = populateMigrationInputs(scheduleId, params);
			data.addRow(migrationInputRow);
			migrationID = migrationInputRow.get("MIGRATION_ID");
			// Links the loaded MigrationObjects to the new migration before selection flags are
			// set on them.
			updateMigrationID(migrationID, data);

			populateMigrationMappingRow(mappingIDS, data, generationID);
		}
		// These three run in both branches. On an edit the first two replace the stored folder and
		// attribute sets, and the third merges params by name.
		populateExcludedFolder(migrationID, data, excludedFolders, isUpdate);
		populateAttributes(migrationID, data, selectedAttributes, isUpdate);
		populateMigrationParams(migrationID, data, migrationParams, isUpdate);
		// This one update writes every row added, changed or deleted above.
		persistence.update(data);
		return (Long) migrationScheduleRow.get("SCHEDULE_ID");
	}

	/**
	 * Stamps migrationID through DataObject.set on the MigrationObjects table held in data;
	 * nothing reaches the database until the caller's update.
	 */
	private void updateMigrationID(Object migrationID, DataObject data) throws Exception {
		data.set("MigrationObjects", "MIGRATION_ID", migrationID);
	}

	/**
	 * Creates only the schedule tables, with whatever task and pool names the caller put in
	 * scheduleProps. It uses add because every row in the fresh DataObject is new.
	 */
	public static Long createUserSchedule(JSONObject scheduleProps) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		DataObject data = persistence.constructDataObject();
		Row scheduleRow = ScheduleHandler.populateScheduleTables(scheduleProps, data);

		persistence.add(data);
		return (Long) scheduleRow.get("SCHEDULE_ID");
	}

	/**
	 * Builds the unsaved Migration row. migTypeID, sourceID, targetID and generationID must be
	 * present in params, or JSONObject.get throws.
	 */
	private Row populateMigrationInputs(Object scheduleId, JSONObject params) {
		Row migration = new Row("Migration");
		migration.set("SCHEDULE_ID", scheduleId);
		migration.set("MIGRATION_TYPE_ID", params.get("migTypeID"));
		migration.set("SOURCE_ACCOUNT", params.get("sourceID"));
		migration.set("TARGET_ACCOUNT", params.get("targetID"));
		migration.set("GENERATION_ID", params.get("generationID"));
		return migration;
	}

	/**
	 * Upserts one MigrationParams row per JSON key and stores the value in its toString form. On
	 * an edit the row is looked up in data by PARAM_NAME alone, which works because data was
	 * loaded for a single schedule's migration. Stored params whose names are absent from the JSON
	 * stay as they are. Example: stored {batch} plus incoming {batch, retries} updates batch and
	 * inserts retries.
	 */
	private void populateMigrationParams(Object migrationID, DataObject data, JSONObject migrationSchedulerParams,
			boolean isUpdate) throws DataAccessException {
		Iterator keys = migrationSchedulerParams.keySet().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			// decided per key, so a new param does not turn later existing ones into inserts
			boolean isExistingRow = isUpdate;
			// On create no lookup is made, so every key becomes an insert.
			Row migrationParamsRow = isExistingRow ? data.getRow("MigrationParams",
					new Criteria(Column.getColumn("MigrationParams", "PARAM_NAME"), key, QueryConstants.EQUAL)) : null;
			if (migrationParamsRow == null) {
				migrationParamsRow = new Row("MigrationParams");
				migrationParamsRow.set("MIGRATION_ID", migrationID);
				isExistingRow = false;
			}
			migrationParamsRow.set("PARAM_VALUE", migrationSchedulerParams.get(key).toString());
			migrationParamsRow.set("PARAM_NAME", key);
			if (isExistingRow) {
				data.updateRow(migrationParamsRow);
				continue;
			}
			data.addRow(migrationParamsRow);
		}
	}

	/**
	 * Sets the password and the force-reset flag on attribute-value rows of one generation's
	 * objects that are selected, have ACTION_TYPE 3 and have HAS_OVERRIDDEN false. Because the
	 * join is inner, objects with no attribute-value row are skipped. params is a JSON string
	 * whose Random and forcePasswordReset values must be booleans, or the casts throw.
	 */
	public void updatePasswordDetails(String params, Long generationID) throws DataAccessException {
		JSONObject details = new JSONObject(params);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MigrationObjects"));
		selectQuery.addSelectColumn(Column.getColumn("MigrationObjects", "*"));
		selectQuery.addSelectColumn(Column.getColumn("MigrationObjectsAttributeValues", "*"));

		Join join = new Join("MigrationObjects", "MigrationObjectsAttributeValues",
				new String[] { "MIGRATION_OBJECT_ID" }, new String[] { "MIGRATION_OBJECT_ID" }, Join.INNER_JOIN);
		selectQuery.addJoin(join);
		Criteria c = new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), generationID, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("MigrationObjects", "IS_SELECTED"), Boolean.valueOf(true), QueryConstants.EQUAL));
		c = c.and(new Criteria(Column.getColumn("MigrationObjects", "ACTION_TYPE"), Long.valueOf(3L), QueryConstants.EQUAL));
		c = c.and(
				new Criteria(Column.getColumn("MigrationObjectsAttributeValues", "HAS_OVERRIDDEN"), Boolean.valueOf(false), QueryConstants.EQUAL));
		selectQuery.setCriteria(c);
		DataObject data = CommonUtil.getPersistence().get(selectQuery);
		// When Random is true every row gets the single CommonPassword. When it is false each row
		// gets its own generated password inside the loop.
		Boolean isNotRandom = (Boolean) details.get("Random");
		Boolean forcePasswordReset = (Boolean) details.get("forcePasswordReset");
		String password = "";
		if (isNotRandom.booleanValue()) {
			password = details.getString("CommonPassword");
		}
		Iterator objectAttribute = data.getRows("MigrationObjectsAttributeValues");
		while (objectAttribute.hasNext()) {
			Row attributesRow = (Row) objectAttribute.next();
			attributesRow.set("FORCE_RESET_PASSWORD", forcePasswordReset);
			if (!isNotRandom.booleanValue()) {
				password = PasswordGenerator.getInstance().generatePassword(8, 12, 2, 2, true, false, "mixed",
						"iloO10LI");
			}
			attributesRow.set("PASSWORD", password);
			data.updateRow(attributesRow);
		}
		// Nothing is written until this single update after the loop.
		CommonUtil.getPersistence().update(data);
	}

	/**
	 * Excluded folders are replaced, not merged. On an edit every existing row for the migration
	 * is first deleted in data, so an empty array clears them. On create only inserts happen. Each
	 * array element becomes its own row, duplicates included.
	 */
	private void populateExcludedFolder(Object migrationID, DataObject data, JSONArray excludeFolders,
			boolean isUpdate) throws DataAccessException {
		if (isUpdate) {
			data.deleteRows("MigrationVsExcludedFolders",
					new Criteria(Column.getColumn("MigrationVsExcludedFolders", "MIGRATION_ID"), migrationID, QueryConstants.EQUAL));
		}
		for (int i = 0; i < excludeFolders.length(); i++) {
			Row migrationParams = new Row("MigrationVsExcludedFolders");
			migrationParams.set("MIGRATION_ID", migrationID);
			migrationParams.set("FOLDER_ID", excludeFolders.get(i));
			data.addRow(migrationParams);
		}
	}

	/**
	 * Follows the same delete-then-insert rule as populateExcludedFolder, here for selected
	 * attribute ids.
	 */
	private void populateAttributes(Object migrationID, DataObject data, JSONArray attributes, boolean isUpdate)
			throws DataAccessException {
		if (isUpdate) {
			data.deleteRows("MigrationVsSelectedAttributes",
					new Criteria(Column.getColumn("MigrationVsSelectedAttributes", "MIGRATION_ID"), migrationID, QueryConstants.EQUAL));
		}
		for (int i = 0; i < attributes.length(); i++) {
			Row migrationParams = new Row("MigrationVsSelectedAttributes");
			migrationParams.set("MIGRATION_ID", migrationID);
			migrationParams.set("ATTRIBUTE_ID", attributes.get(i));
			data.addRow(migrationParams);
		}
	}

	/**
	 * Marks IS_SELECTED true on the MigrationObjects rows in data whose SOURCE_OBJECT_ID is in
	 * mappingIDS, with the ids converted to strings first. An empty array selects nothing, and no
	 * row is deselected here.
	 */
	public void populateMigrationMappingRow(JSONArray mappingIDS, DataObject data, Long generationID) throws Exception {
		if (mappingIDS.length() > 0) {
			String[] array = APIUtil.getInstance().JSONArrayToStringArray(mappingIDS);

			Criteria c = new Criteria(Column.getColumn("MigrationObjects", "SOURCE_OBJECT_ID"), array, QueryConstants.IN);

			Iterator mppItr = data.getRows("MigrationObjects", c);
			while (mppItr.hasNext()) {
				Row mailboxDetails = (Row) mppItr.next();
				mailboxDetails.set("IS_SELECTED", Boolean.valueOf(true));
				data.updateRow(mailboxDetails);
			}
		}
	}

	/**
	 * Order matters: every selected current-generation object is deselected first, so that after
	 * updateMappingRows only the objects named in mappingIDS are selected.
	 */
	private void updateMigrationMappingRow(Object migrationID, JSONArray mappingIDS, DataObject data,
			Long generationID, Long duplicateGenerationID) throws Exception {
		updateIsSelectedValue(migrationID, data, generationID);
		updateMappingRows(migrationID, mappingIDS, data, generationID, duplicateGenerationID);
	}

	/**
	 * Touches only this migration's current-generation rows that are selected;
	 * duplicate-generation rows keep their flag.
	 */
	private void updateIsSelectedValue(Object migrationID, DataObject data, Long generationID) throws Exception {
		Criteria c = new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), generationID, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("MigrationObjects", "MIGRATION_ID"), migrationID, QueryConstants.EQUAL));
		c = c.and(new Criteria(Column.getColumn("MigrationObjects", "IS_SELECTED"), Boolean.valueOf(true), QueryConstants.EQUAL));
		Iterator objectRows = data.getRows("MigrationObjects", c);
		while (objectRows.hasNext()) {
			Row object = (Row) objectRows.next();
			object.set("IS_SELECTED", false);
			data.updateRow(object);
		}
	}

	/**
	 * For each selected source id found in the duplicate generation, pairs the duplicate row with
	 * the current-generation row of the same source and migration. It then moves the status row to
	 * the duplicate, reconciles target and attribute values, and selects both rows. Each such
	 * duplicate needs a current-generation counterpart in data, since a null objectRow makes the
	 * next line throw.
	 */
	private void updateMappingRows(Object migrationID, JSONArray mappingIDS, DataObject data, Long generationID,
			Long duplicateGenerationID) throws Exception {
		if (mappingIDS.length() > 0) {
			String[] array = APIUtil.getInstance().JSONArrayToStringArray(mappingIDS);

			Criteria c = new Criteria(Column.getColumn("MigrationObjects", "SOURCE_OBJECT_ID"), array, QueryConstants.IN);
			c = c.and(new Criteria(Column.getColumn("MigrationObjects", "MIGRATION_ID"), migrationID, QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), duplicateGenerationID, QueryConstants.EQUAL));
			Iterator<Row> mppItr = data.getRows("MigrationObjects", c);
			while (mppItr.hasNext()) {
				Row objectDupRow = mppItr.next();
				Long sourceID = (Long) objectDupRow.get("SOURCE_OBJECT_ID");
				Long dupObjectID = (Long) objectDupRow.get("MIGRATION_OBJECT_ID");
				String targetID = (String) objectDupRow.get("TARGET_OBJECT_ID");
				Long actionType = (Long) objectDupRow.get("ACTION_TYPE");
				Boolean isSelected = (Boolean) objectDupRow.get("IS_SELECTED");
				Criteria c1 = new Criteria(Column.getColumn("MigrationObjects", "SOURCE_OBJECT_ID"), sourceID, QueryConstants.EQUAL);
				c1 = c1.and(new Criteria(Column.getColumn("MigrationObjects", "MIGRATION_ID"), migrationID, QueryConstants.EQUAL));
				c1 = c1.and(new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), generationID, QueryConstants.EQUAL));
				Row objectRow = data.getRow("MigrationObjects", c1);
				Long objectID = (Long) objectRow.get("MIGRATION_OBJECT_ID");
				Criteria c3 = new Criteria(Column.getColumn("MigrationObjectsAttributeValues", "MIGRATION_OBJECT_ID"),
						objectRow.get("MIGRATION_OBJECT_ID"), QueryConstants.EQUAL);
				Row attrRow = data.getRow("MigrationObjectsAttributeValues", c3);
				Criteria c2 = new Criteria(Column.getColumn("MigrationObjectsAttributeValues", "MIGRATION_OBJECT_ID"),
						objectDupRow.get("MIGRATION_OBJECT_ID"), QueryConstants.EQUAL);
				Row dupAttrRow = data.getRow("MigrationObjectsAttributeValues", c2);
				String objectTargetID = (String) objectRow.get("TARGET_OBJECT_ID");
				// When a status row exists for the current object, it is reassigned to the
				// duplicate object whatever the target comparison gives.
				Row objStatus = data.getRow("MigrationObjectStatus",
						new Criteria(Column.getColumn("MigrationObjectStatus", "MIGRATION_OBJECT_ID"), objectID, QueryConstants.EQUAL));

				if (objStatus != null) {
					objStatus.set("MIGRATION_OBJECT_ID", dupObjectID);
					data.updateRow(objStatus);
				}
				
				// Targets count as changed when exactly one is null, or when both are set and
				// differ ignoring case. Example: "A@x" vs "a@X" is unchanged, and null vs "b" is
				// changed. On a change the current row leaves the generation (GENERATION_ID null)
				// and the duplicate takes its place.
				if (((targetID != null) && (objectTargetID == null))
						|| ((targetID == null) && (objectTargetID != null))
						|| ((targetID != null) && (objectTargetID != null)
								&& (!targetID.equalsIgnoreCase(objectTargetID)))) {
					objectRow.set("GENERATION_ID", null);
					objectDupRow.set("GENERATION_ID", generationID);
				} else if (actionType == 3) {
					attrRow.set("MIGRATION_OBJECT_ID", dupObjectID);
					dupAttrRow.set("MIGRATION_OBJECT_ID", objectID);
					data.updateRow(attrRow);
					data.updateRow(dupAttrRow);
				}
				// Both rows end selected in every case, and updateRow also records the
				// GENERATION_ID changes made above.
				objectRow.set("IS_SELECTED", Boolean.valueOf(true));
				objectDupRow.set("IS_SELECTED", Boolean.valueOf(true));
				data.updateRow(objectRow);
				data.updateRow(objectDupRow);
			}
		}
	}

	/**
	 * Deletes every MigrationObjects row of the given generation straight through DataAccess,
	 * outside any DataObject; no child table is named here.
	 */
	public static void deleteDuplicateMapping(Long duplicateGenerationID) throws DataAccessException {
		Criteria c = new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), duplicateGenerationID, QueryConstants.EQUAL);
		DataAccess.delete("MigrationObjects", c);
	}

}
