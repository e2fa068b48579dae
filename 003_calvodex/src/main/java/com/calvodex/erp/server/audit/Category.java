/*
 * Builds a read-only view of one audit category from a persistence row. Most fields are read
 * straight from the row's columns. Input objects, variables and schema classes are fetched through
 * AuditCategoryHandler. After construction only the schema classes, object type and gathering type
 * can be changed.
 */
package com.calvodex.erp.server.audit;

import com.adventnet.persistence.Row;

import java.util.ArrayList;

public class Category {
	private Long id = null;
	private String name = null;
	private String description = null;
	private String showSelectObjects = null;
	private Integer priorityId = null;
	private ArrayList categoryInputObjects = null;
	private ArrayList variablesList = null;
	private String[] categorySchemaClasses = null;
	private Long subCategoryId = 0L;
	private String objectType = "DS";	
	private String  supportedVersion = null;
	private String  commandSchema = null;
        private String collectionMethod = null;
        private String dependency = null;
        private String gatheringType = null;
        private String categoryType = null;
        private String parserClass = null;
        
	/**
	 * Input objects and variables are looked up by the categoryId argument, but schema classes by
	 * the CATEGORY_ID read from the row. Any failing cast or lookup stops the constructor at that
	 * point and leaves later fields at their defaults. Example: a null CATEGORY_TYPE throws at
	 * toString, so the description, priority and every field after it stay null, while objectType
	 * keeps "DS" and subCategoryId keeps 0L.
	 */
	public Category(Long categoryId, Row row) {
		try {
			id = (Long) row.get("CATEGORY_ID");
			name = (String) row.get("CATEGORY_NAME");
                        // CATEGORY_TYPE is stored as an Integer and kept as its decimal string.
                        categoryType = ((Integer) row.get("CATEGORY_TYPE")).toString();
			description = (String) row.get("CATEGORY_DESCRIPTION");
			priorityId = (Integer) row.get("PRIORITY_ID");
			showSelectObjects = (String) row.get("SHOW_INPUT_OBJECTS");
                        // A null SUB_CATEGORY_ID replaces the 0L default with null.
                        subCategoryId = (Long) row.get("SUB_CATEGORY_ID");
			// Input objects are loaded only for "true" in any case; otherwise
			// getCategoryInputObjects returns null, also for a null SHOW_INPUT_OBJECTS.
			if("true".equalsIgnoreCase(showSelectObjects)) {
				categoryInputObjects = AuditCategoryHandler.getInputObjectClasses(categoryId);
			}
                        // The "DS" default survives only if an exception stops the constructor
                        // before this line; a null column overwrites it with null.
                        objectType = (String) row.get("OBJECT_TYPE");
                        commandSchema = (String) row.get("COMMAND_SCHEMA");
                        variablesList = AuditCategoryHandler.getVariablesForCategory(categoryId);
                        supportedVersion = (String)row.get("SUPPORTED_VERSION");
                        collectionMethod = (String)row.get("COLLECTION_METHOD");
                        dependency = (String)row.get("REPORT_DEPENDENCY");
			categorySchemaClasses = AuditCategoryHandler.getSchemaClasses(id);
                        gatheringType = (String)row.get("GATHERING_TYPE");
                        parserClass   = (String)row.get("CATEGORY_PARSER");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
        public ArrayList getCategoryInputObjects(){
            return categoryInputObjects;
        }
        public String getCategoryType(){
            return categoryType;
        }
        public String getCategoryParser(){
            return parserClass;
        }
	public Long getSubCategoryId() {
		return subCategoryId;
	}
	public String getDescription() {
		return description;
	}
	public String getSupportedVerison() {
		return supportedVersion;
	}
    public String getCollectionMethod(){
        return collectionMethod;
    }
    public String getDependency() {
        return dependency;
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
	public ArrayList getVariablesList() {
		return variablesList;
	}
	
	public String[] getCategorySchemaClasses(){
		return categorySchemaClasses;
	}
	
	/**
	 * Replaces the schema classes the constructor loaded.
	 */
	public void setCategorySchemaClasses(String[] schemaClasses){
		categorySchemaClasses = schemaClasses;
	}
	
	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
    
    public String getGatheringType() {
        return this.gatheringType;
    }

    public void setGatheringType(String gatheringType) {
        this.gatheringType = gatheringType;
    }      
	
}
