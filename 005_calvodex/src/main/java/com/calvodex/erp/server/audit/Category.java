/*
 * Holds one audit category's settings, loaded once in the constructor from a persistence Row plus
 * three lookups through AuditCategoryHandler. After that, the getters only return the stored
 * fields, and three setters let callers replace the schema classes, object type and gathering
 * type.
 */
package com.calvodex.erp.server.audit;

import com.adventnet.persistence.Row;

import java.util.ArrayList;

public class Category{
	
	private Long id = null;
	private String name = null;
	private String description = null;
	private String showSelectObjects = null;
	private Integer priorityId = null;
	private ArrayList categoryInputObjects = null;
	private ArrayList variablesList = null;
	private String[] categorySchemaClasses = null;
	/**
	 * These defaults (sub-category 0, object type DS) survive only if the constructor stops before
	 * it assigns them; otherwise the row's values replace them, null included.
	 */
	private Long subCategoryId = new Long(0);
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
	 * Input objects and variables are looked up by the categoryId argument, while schema classes
	 * use the id read from CATEGORY_ID. Any exception is printed and swallowed, so every field
	 * assigned after the failing step keeps its initial value.
	 */
	public Category(Long categoryId, Row row){
		try{
			id = (Long)row.get("CATEGORY_ID");
			name = (String)row.get("CATEGORY_NAME");
			// A null CATEGORY_TYPE throws here, so description, priority and all later fields stay
			// at their defaults.
			categoryType = ((Integer)row.get("CATEGORY_TYPE")).toString();
			description = (String)row.get("CATEGORY_DESCRIPTION");
			priorityId = (Integer)row.get("PRIORITY_ID");
			showSelectObjects = (String)row.get("SHOW_INPUT_OBJECTS");
			subCategoryId = (Long)row.get("SUB_CATEGORY_ID");
			// Matches true in any letter case; for any other value, null included,
			// categoryInputObjects stays null.
			if("true".equalsIgnoreCase(showSelectObjects)){
				categoryInputObjects = AuditCategoryHandler.getInputObjectClasses(categoryId);
			}
			objectType = (String)row.get("OBJECT_TYPE");
			commandSchema = (String)row.get("COMMAND_SCHEMA");
			variablesList = AuditCategoryHandler.getVariablesForCategory(categoryId);
			supportedVersion = (String)row.get("SUPPORTED_VERSION");
			collectionMethod = (String)row.get("COLLECTION_METHOD");
			dependency = (String)row.get("REPORT_DEPENDENCY");
			categorySchemaClasses = AuditCategoryHandler.getSchemaClasses(id);
			gatheringType = (String)row.get("GATHERING_TYPE");
			parserClass = (String)row.get("CATEGORY_PARSER");
			// Boolean.TRUE.equals yields false for a null or non-Boolean value, so only a stored
			// true sets the flag.
			isVersionSpecific=Boolean.TRUE.equals(row.get("IS_VERSION_SPECIFIC"));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public ArrayList getCategoryInputObjects(){
		return this.categoryInputObjects;
	}
	
	public String getCategoryType(){
		return this.categoryType;
	}
	public String getCategoryParser(){
		return this.parserClass;
	}
	public Long getSubCategoryId(){
		return this.subCategoryId;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	public String getSupportedVerison(){
		return this.supportedVersion;
	}
	
	public String getCollectionMethod(){
		return this.collectionMethod;
	}
	
	public String getDependency(){
		return this.dependency;
	}
	
	public Long getId(){
		return id;
	}
	
	public String getName(){
		return name;
	}
	
	public String getCommandSchema(){
		return this.commandSchema;
	}
	
	public Integer getPriorityId(){
		return priorityId;
	}
	
	public String getShowSelectObjects(){
		return showSelectObjects;
	}
	
	public ArrayList getVariablesList(){
		return this.variablesList;
	}

	public String[] getCategorySchemaClasses(){
		return this.categorySchemaClasses;
	}
	
	public void setCategorySchemaClasses(String[] categorySchemaClasses){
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

    public boolean getIsVersionSpecific(){
    	return isVersionSpecific;
    }

}
