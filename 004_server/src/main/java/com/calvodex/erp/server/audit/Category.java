/*
 * Holds one audit category's attributes read from a persistence Row, together with its input
 * object classes, variables and schema classes, which are loaded through AuditCategoryHandler when
 * the object is built. After construction it is read through getters. Three setters change the
 * object type, gathering type and schema classes, and reinitalizeVariablesList reloads the
 * variables map for the stored id.
 */
package com.calvodex.erp.server.audit;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;

public class Category {
	private Long id = null;

	private String name = null;

	private String description = null;

	private String showSelectObjects = null;

	private Integer priorityId = null;

	private ArrayList categoryInputObjects = null;

	// holds variable id vs hashtable with all variable data
	private HashMap<Long, Hashtable> variablesList = null;

	private String[] categorySchemaClasses = null;

	/**
	 * This 0 default, and the DS default of objectType, remain only if loading fails before their
	 * columns are read; otherwise the row value, null included, replaces them.
	 */
	private Long subCategoryId = 0L;

	private String objectType = "DS";

	private String supportedVersion = null;

	private String commandSchema = null;

	private String collectionMethod = null;

	private String dependency = null;

	private String gatheringType = null;

	private String categoryType = null;
	
	private String parserClass = null;
	
	private boolean isVersionSpecific = false;

	/**
	 * Constructor takes a category row object
	 * 
	 * @param categoryId
	 *            Category ID
	 * @param row
	 *            Row Object
	 */
	public Category(Long categoryId, Row row) {
		// Any exception during loading is printed and swallowed, and fields after the failing step
		// keep their defaults. A null SHOW_INPUT_OBJECTS or IS_VERSION_SPECIFIC is treated as false.
		try {
			id = (Long) row.get("CATEGORY_ID");
			name = (String) row.get("CATEGORY_NAME");
			// CATEGORY_TYPE is read as an Integer and kept as its decimal string, so 3 becomes
			// "3"; a null value throws at this step.
			categoryType = ((Integer) row.get("CATEGORY_TYPE")).toString();
			description = (String) row.get("CATEGORY_DESCRIPTION");
			priorityId = (Integer) row.get("PRIORITY_ID");
			showSelectObjects = (String) row.get("SHOW_INPUT_OBJECTS");
			subCategoryId = (Long) row.get("SUB_CATEGORY_ID");
			if ("true".equalsIgnoreCase(showSelectObjects)) {
				// Input object classes are loaded only when SHOW_INPUT_OBJECTS equals true
				// ignoring case, so getCategoryInputObjects returns null for any other value.
				categoryInputObjects = AuditCategoryHandler.getInputObjectClasses(categoryId);
			}
			objectType = (String) row.get("OBJECT_TYPE");
			commandSchema = (String) row.get("COMMAND_SCHEMA");
			// Variables and input objects are looked up by the categoryId argument, while schema
			// classes below use the CATEGORY_ID read from the row.
			variablesList = AuditCategoryHandler.getVariableIdVsListForCategory(categoryId);
			supportedVersion = (String) row.get("SUPPORTED_VERSION");
			collectionMethod = (String) row.get("COLLECTION_METHOD");
			dependency = (String) row.get("REPORT_DEPENDENCY");
			categorySchemaClasses = AuditCategoryHandler.getSchemaClasses(id);
			gatheringType = (String) row.get("GATHERING_TYPE");
			parserClass = (String) row.get("CATEGORY_PARSER");
			// A null here leaves the flag false.
			isVersionSpecific = Boolean.TRUE.equals(row.get("IS_VERSION_SPECIFIC"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ArrayList getCategoryInputObjects() {
		return this.categoryInputObjects;
	}

	public String getCategoryType() {
		return this.categoryType;
	}
	
	public String getCategoryParser() {
		return this.parserClass;
	}

	public Long getSubCategoryId() {
		return this.subCategoryId;
	}

	public String getDescription() {
		return this.description;
	}

	public String getSupportedVerison() {
		return this.supportedVersion;
	}

	public String getCollectionMethod() {
		return this.collectionMethod;
	}

	public String getDependency() {
		return this.dependency;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCommandSchema() {
		return commandSchema;
	}

	public Integer getPriorityId() {
		return priorityId;
	}

	public String getShowSelectObjects() {
		return showSelectObjects;
	}

	/**
	 * This throws if the variables map is null. The returned values view
	 * follows the current map only until reinitalizeVariablesList replaces it.
	 */
	public Collection getVariablesList() {
		return variablesList.values();
	}

	/**
	 * Returns the live map, so changes made by callers are also seen through getVariablesList
	 * until the map is replaced.
	 */
	public HashMap<Long, Hashtable> getVariableIdVsList() {
		return variablesList;
	}

	public String[] getCategorySchemaClasses() {
		return categorySchemaClasses;
	}

	public void setCategorySchemaClasses(String[] categorySchemaClasses) {
		this.categorySchemaClasses = categorySchemaClasses;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getGatheringType() {
		return gatheringType;
	}

	public void setGatheringType(String gatheringType) {
		this.gatheringType = gatheringType;
	}

	public boolean getIsVersionSpecific() {
		return isVersionSpecific;
	}

	/**
	 * Reloads using the id read from the row, not the constructor's categoryId argument. It
	 * replaces the map object, so maps or views taken earlier keep the old contents.
	 */
	public void reinitalizeVariablesList() {
		this.variablesList = AuditCategoryHandler.getVariableIdVsListForCategory(this.id);
	}
}
