package com.calvodex.erp.server.audit.schema;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.Category;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

public class SchemaAPI { 
	private static volatile SchemaAPI schemaAPI = null;
	private static HashMap<String, PropertySet> propertySetMap = null;
	private static HashMap<String, SchemaClass> schemaMap = null;
	private static Properties attributeDisplayNameMap = null;
	private static HashMap<String, Attribute> attributeMap = null;
	private static HashMap<String, ArrayList> stringAccessMaskMap = null;
	private static HashSet propertySetRightsGuid = null;
	private static Hashtable accessMaskMap = null;

	public static SchemaAPI getInstance() {
		if(schemaAPI == null) {
			synchronized(SchemaAPI.class) {
				if(schemaAPI == null) {
					schemaAPI = new SchemaAPI();
				}
			}
		}
		return schemaAPI;
	}

	private SchemaAPI() {
		setSchemaClassMap();
		setAccessMaskMap();
		setAttributeMap();
	}

	/**
	 * This map is used to get the PropertySet details, keyed by RIGHTS_GUID.
	 * 
	 * Tablename: 
	 * i)AUDPropertySets 
	 */
	private static void setPropertySetMap() {
		propertySetMap = new HashMap<String, PropertySet>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("AUDPropertySets",(Row) null);
			Iterator iterator = dataObject.getRows("AUDPropertySets");
			while (iterator.hasNext()) {
				Row propertySetRow = (Row) iterator.next();
				String rightsGuid = (String)propertySetRow.get("RIGHTS_GUID");
				propertySetMap.put(rightsGuid, new PropertySet(propertySetRow));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isExtendedAttribute(String rightsGuid) {
		return !(propertySetRightsGuid.contains(rightsGuid));
	}

	/**
	 * This map is used to store the SYSTEM ID GUID as key and Attribute objects as value.
	 * The RIGHTS_GUID of each attribute is collected as well.
	 * Below are the list of table and columns:
	 * Tablename: 
	 * i)AUDAttributes 
	 * 
	 * Columns:
	 * i)SYSTEM_ID_GUID
	 * ii)LDAP_DISPLAY_NAME
	 * iii)COMMON_NAME
	 * iv)RIGHTS_GUID
	 */
	private static void setAttributeMap() {
		attributeMap = new HashMap<String, Attribute>();
		attributeDisplayNameMap = new Properties();
		propertySetRightsGuid = new HashSet();
		try {		
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			DataObject dataObject = CommonUtil.getPersistence().get("AUDAttributes",(Row)null);
			Iterator iterator = dataObject.getRows("AUDAttributes");
			while (iterator.hasNext()) {
				Row attributeRow = (Row) iterator.next();
				Attribute attribute = new Attribute(attributeRow);
				String rightsGuid = (String)attributeRow.get("RIGHTS_GUID");
				propertySetRightsGuid.add(rightsGuid);
				String systemIdGuid = (String)attributeRow.get("SYSTEM_ID_GUID");
				attributeMap.put(systemIdGuid, attribute);
				String ldapDisplayName = (String)attributeRow.get("LDAP_DISPLAY_NAME");
				String commonName = rb.getString((String)attributeRow.get("COMMON_NAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This map is used to store the Schema Id GUID as key and SchemaClass objects as value.<br> 
	 * SchemaClass objects have attribute list of corresponding class object.
	 * Below are the list of table and columns:
	 * Tablename: 
	 * i)AUDSchemaClasses 
	 * ii)AUDClassAttributeMap
	 * 
	 * Columns:
	 * i)AUDSchemaClasses.SCHEMA_ID_GUID 
	 * ii)AUDSchemaClasses.LDAP_DISPLAY_NAME 
	 * iii)AUDSchemaClasses.COMMON_NAME 
	 * iv)AUDSchemaClasses.COMMON_DISPLAY_NAME 
	 * v)AUDClassAttributeMap.SCHEMA_ID_GUID
	 * vi)AUDClassAttributeMap.SYSTEM_ID_GUID
	 */
	private static void setSchemaClassMap() {
		schemaMap = new HashMap<String, SchemaClass>();
		try {			
			ArrayList tableList = new ArrayList();
			tableList.add("AUDSchemaClasses");
			tableList.add("AUDClassAttributeMap");
			ArrayList leftJoinList = new ArrayList();
			leftJoinList.add("AUDClassAttributeMap");
			Criteria criteria = new Criteria(Column.getColumn("AUDSchemaClasses", "SCHEMA_ID_GUID"),null,QueryConstants.NOT_EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(tableList,leftJoinList,criteria);
			Iterator iterator = dataObject.getRows("AUDSchemaClasses");
			while (iterator.hasNext()) {
				Row schemaRow = (Row) iterator.next();
				String schemaIdGuid = (String)schemaRow.get("SCHEMA_ID_GUID");
				ArrayList<String> attributeList = new ArrayList<String>();
				Criteria criteria2 = new Criteria(Column.getColumn("AUDClassAttributeMap", "SCHEMA_ID_GUID"),schemaIdGuid,QueryConstants.EQUAL);
				Iterator iterator2 = dataObject.getRows("AUDClassAttributeMap",criteria2);
				while (iterator2.hasNext()) {
					Row attributeRow = (Row) iterator2.next();
					attributeList.add((String)attributeRow.get("SYSTEM_ID_GUID"));
				}
				SchemaClass schemaClass = new SchemaClass(schemaRow, attributeList);
				schemaMap.put(schemaIdGuid, schemaClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This map is used to get the Access mask details per object type.
	 * 
	 * Below are the list of table and columns:
	 * Tablename: 
	 * i)AUDAccessMask 
	 * 
	 * Columns:
	 * i)ACCESS_MASK 
	 * ii)OBJECT_TYPE 
	 * iii)DISPLAY_NAME
	 * iv)VISIBLE
	 */
	private static void setAccessMaskMap() {
		stringAccessMaskMap = new HashMap<String, ArrayList>();
		accessMaskMap = new Hashtable();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			DataObject dataObject = CommonUtil.getPersistence().get("AUDAccessMask",(Criteria) null);
			Iterator iterator = dataObject.getRows("AUDAccessMask");
			while (iterator.hasNext()) {
				Row accessMaskRow = (Row) iterator.next();
				String objectType = (String)accessMaskRow.get("OBJECT_TYPE");
				ArrayList stringAccessMaskList = stringAccessMaskMap.get(objectType);
				if(stringAccessMaskList == null) {
					stringAccessMaskList = new ArrayList();  
				}
				Properties properties = new Properties();
				String accessMaskString = (String)accessMaskRow.get("ACCESS_MASK");
				properties.setProperty("ACCESS_MASK", accessMaskString);
				properties.setProperty("DISPLAY_NAME",rb.getString((String)accessMaskRow.get("DISPLAY_NAME")));
				properties.setProperty("VISIBLE",accessMaskRow.get("VISIBLE").toString());
				stringAccessMaskList.add(properties);
				stringAccessMaskMap.put(objectType, stringAccessMaskList);
				Hashtable accessMaskTable = (Hashtable)accessMaskMap.get(objectType);
				if(accessMaskTable == null) {
					accessMaskTable = new Hashtable();
				}
				accessMaskTable.put(Long.decode(accessMaskString),rb.getString((String)accessMaskRow.get("DISPLAY_NAME")));
				accessMaskMap.put(objectType, accessMaskTable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This function used to get SchemaIdGuids of Classes
	 * 
	 * @return
	 */
	public Set<String> getSchemas() {
		return schemaMap.keySet();
	}
	public ArrayList getAccessMaskList(Long categoryId) {
		if(stringAccessMaskMap == null) {
			setAccessMaskMap();
		}
		Category category = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
		String objectType = category.getObjectType();
		return  stringAccessMaskMap.get(objectType);
	}

	/**
	 * @param schemaIdGuid
	 * @return
	 */
	public SchemaClass getSchemaClass(String schemaIdGuid) {
		if(schemaMap == null) {
			setSchemaClassMap();
		}
		return schemaMap.get(schemaIdGuid);
	}

	public Hashtable getAccessMaskMap(String objectType) { 
		if(accessMaskMap == null) {
			setAccessMaskMap();
		}
		return (Hashtable)accessMaskMap.get(objectType);
	}

	/**
	 * This method returns a PropertySet for the corresponding row Id.
	 * @param schemaIdGuid
	 * @return
	 */
	public synchronized PropertySet getPropertySetMap(String schemaIdGuid) {
		if(propertySetMap == null) {
			setPropertySetMap();
		}
		return propertySetMap.get(schemaIdGuid);
	}

	/**
	 * This method returns a Attribute for the corresponding row Id.
	 * @param systemIdGuid
	 * @return
	 */
	public Attribute getAttribute(String systemIdGuid) {
		if(attributeMap == null) {
			setAttributeMap();
		}
		return attributeMap.get(systemIdGuid);
	}
}
