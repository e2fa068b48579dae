/*
 * Manages custom LDAP attributes for mailbox and distribution-group objects, keeping several
 * stores in step. A field's definition lives in ERPCustomFields. Binding a field to MailBox or
 * DistributionGroups adds a column to that table, an ERPCustomIds row holding the field, category
 * and column, ColumnConfiguration rows for the report CV_IDs, and an ADSAdSyncObjAttributes row
 * under the matching sync object. addCustomFields, updateCustomFields and deleteCustomFields drive
 * that chain; the first two do so through updateReportsDetails, alterTables and the
 * column-configuration methods. fillCustomValues normalizes gathered values by data type, and
 * getCustomReturnValue renders them for writing into the custom columns.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datalisteners.DistributionGroupsListener;
import com.calvodex.erp.server.datalisteners.MailBoxListener;
import com.calvodex.erp.server.elasticsearch.ESUtils;
import com.calvodex.erp.server.elasticsearch.bean.ESQuery;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.sql.QueryUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomAttributeUtil {
	/**
	 * Target tables for custom columns. A table's position plus one is its category id in
	 * ERPCustomIds, so MailBox is category 1 and DistributionGroups is category 2.
	 * deleteCustomDetails and updateReportsDetails both depend on this order.
	 */
	public static String[] tableArray = {"MailBox","DistributionGroups"};
	/**
	 * Object-class labels in the same order as tableArray. addCustomFields and updateCustomFields
	 * search for these same texts inside FOR_OBJECTCLASS.
	 */
	public static String[] reports = {"Mailbox(msExchSystemMailbox)","Distribution List(group)"};
	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	/**
	 * Expects the keys ldapName, displayName, dataType and forObjectClass in fieldDetails, plus
	 * associatedTables for updateReportsDetails. The definition is inserted first because its
	 * generated FIELD_ID is needed for the column mapping. The LDAP attribute is then registered
	 * with each sync object whose label appears in forObjectClass, and finally the table columns
	 * and report columns are created.
	 */
	public static void addCustomFields(HashMap fieldDetails) throws Exception {
		logger.log(Level.INFO, Thread.currentThread() +"CustomAttributeUtil::addCustomFields() Starts...");
        String objectClass = (String)fieldDetails.get("forObjectClass")	;
		DataObject dObj = CommonUtil.getPersistence().constructDataObject();
        Row r = new Row("ERPCustomFields");
        r.set("LDAP_NAME", (String)fieldDetails.get("ldapName"));
        r.set("DISPLAY_NAME", (String)fieldDetails.get("displayName"));
        r.set("DATA_TYPE", (String)fieldDetails.get("dataType"));
        r.set("FOR_OBJECTCLASS", (String)fieldDetails.get("forObjectClass"));
        dObj.addRow(r);
        CommonUtil.getPersistence().add(dObj);
        // FIELD_ID is read only after the add, which fills the generated key into this row.
        Long fieldId = (Long)r.get("FIELD_ID"); 
        // All sync objects are loaded once, then filtered in memory below for the mailbox or
        // distribution-group entry.
        DataObject dobj = CommonUtil.getPersistence().get("ADSAdSyncObjects", (Criteria)null);
        DataObject adSyncObj = CommonUtil.getPersistence().constructDataObject();
        // Uses contains rather than equals because forObjectClass can name both classes; with both
        // labels present, both blocks run and two attribute rows are added.
        if(objectClass.contains("Mailbox(msExchSystemMailbox)")){ 
			Criteria crit = new Criteria(Column.getColumn("ADSAdSyncObjects", "OBJECT_TYPE"), "mailboxcustomattribute", QueryConstants.EQUAL);
			Row syncRow = dobj.getRow("ADSAdSyncObjects",crit);
			Row attributes = new Row("ADSAdSyncObjAttributes");
			attributes.set("OBJECT_ID", syncRow.get("OBJECT_ID"));
			attributes.set("ATTRIB_LDAP_NAME", (String)fieldDetails.get("ldapName"));
			adSyncObj.addRow(attributes);
			Criteria criteria1 = new Criteria(Column.getColumn("ADSAdSyncResults", "OBJECT_TYPE"), "mailboxcustomattribute", QueryConstants.EQUAL);
	        // Once the attribute set of this sync object changes, every stored sync result of the
	        // mailbox custom-attribute type is deleted.
	        DataAccess.delete("ADSAdSyncResults", criteria1);
		}
		if(objectClass.contains("Distribution List(group)")){
				Criteria crit = new Criteria(Column.getColumn("ADSAdSyncObjects", "OBJECT_TYPE"), "distgroupscustomattribute", QueryConstants.EQUAL);
				Row syncRow = dobj.getRow("ADSAdSyncObjects",crit);
				Row attribute = new Row("ADSAdSyncObjAttributes");
				attribute.set("OBJECT_ID", syncRow.get("OBJECT_ID"));
				attribute.set("ATTRIB_LDAP_NAME", (String)fieldDetails.get("ldapName"));
				adSyncObj.addRow(attribute);
				Criteria criteria1 = new Criteria(Column.getColumn("ADSAdSyncResults", "OBJECT_TYPE"), "distgroupscustomattribute", QueryConstants.EQUAL);
		        DataAccess.delete("ADSAdSyncResults", criteria1);
		}
		// The attribute rows from both blocks are written to the database in this single add.
		CommonUtil.getPersistence().add(adSyncObj);                                                                 
		// Passes null for the previous details. A freshly generated field id has no ERPCustomIds
		// mapping, so each category takes the new-column path, and that path never reads the
		// previous details.
		updateReportsDetails(fieldId,fieldDetails,null);
		logger.log(Level.INFO, Thread.currentThread() +"CustomAttributeUtil::addCustomFields() Ends...");
	}
	
	
	/**
	 * Changes only the display name and object classes of an existing field. The stored LDAP name
	 * and data type are copied back into fieldDetails, so later steps use the stored values
	 * whatever the caller sent.
	 */
	public static void updateCustomFields(HashMap fieldDetails,Long fieldId) throws Exception {
		String objectClass = (String)fieldDetails.get("forObjectClass");
		// Takes a before-image ahead of the update so that updateReportsDetails can still find
		// ColumnConfiguration rows filed under the old display name.
		Properties fieldPreviousDetails = getFieldDetails(fieldId);
		Criteria criteria = new Criteria(Column.getColumn("ERPCustomFields", "FIELD_ID"), fieldId,QueryConstants.EQUAL);
		DataObject dObj = CommonUtil.getPersistence().get("ERPCustomFields", criteria);
		Row r = dObj.getFirstRow("ERPCustomFields");
		String ldapName = (String)r.get("LDAP_NAME");
		String oldObjectClass = (String)r.get("FOR_OBJECTCLASS");
		fieldDetails.put("ldapName", (String)r.get("LDAP_NAME"));
		fieldDetails.put("dataType", (String)r.get("DATA_TYPE"));
		r.set("DISPLAY_NAME", (String)fieldDetails.get("displayName"));
		r.set("FOR_OBJECTCLASS", (String)fieldDetails.get("forObjectClass"));
        dObj.updateRow(r);
        CommonUtil.getPersistence().update(dObj);
        // Both sync object ids are resolved up front because either object class may gain or lose
        // the attribute below.
        DataObject dobj = CommonUtil.getPersistence().get("ADSAdSyncObjects", (Criteria)null);
		Criteria crit = new Criteria(Column.getColumn("ADSAdSyncObjects", "OBJECT_TYPE"), "mailboxcustomattribute", QueryConstants.EQUAL);
		Row syncRowmailbox = dobj.getRow("ADSAdSyncObjects",crit);
		Long objIdMailbox = (Long)syncRowmailbox.get("OBJECT_ID");
		Criteria crit1 = new Criteria(Column.getColumn("ADSAdSyncObjects", "OBJECT_TYPE"), "distgroupscustomattribute", QueryConstants.EQUAL);
		Row syncRowDist = dobj.getRow("ADSAdSyncObjects",crit1);
		Long objIdDist = (Long)syncRowDist.get("OBJECT_ID");
        DataObject adSyncObj = CommonUtil.getPersistence().constructDataObject();
		// Compares the old and new class lists label by label. A newly added label adds an
		// attribute row and clears that type's sync results; a removed label deletes the attribute
		// row matched by LDAP name and object id; an unchanged label does nothing. Example: old
		// 'Mailbox(msExchSystemMailbox)' and new 'Distribution List(group)' removes the mailbox
		// row and adds a distribution row.
		if(objectClass.contains("Mailbox(msExchSystemMailbox)") && !oldObjectClass.contains("Mailbox(msExchSystemMailbox)")){ 
			Row attributes = new Row("ADSAdSyncObjAttributes");
			attributes.set("OBJECT_ID", objIdMailbox);
			attributes.set("ATTRIB_LDAP_NAME", (String)fieldDetails.get("ldapName"));
			adSyncObj.addRow(attributes);
			Criteria criteria1 = new Criteria(Column.getColumn("ADSAdSyncResults", "OBJECT_TYPE"), "mailboxcustomattribute", QueryConstants.EQUAL);
		    DataAccess.delete("ADSAdSyncResults", criteria1);
		}else if(objectClass.contains("Mailbox(msExchSystemMailbox)")==false && oldObjectClass.contains("Mailbox(msExchSystemMailbox)")){
			Criteria crit2 = new Criteria(Column.getColumn("ADSAdSyncObjAttributes", "ATTRIB_LDAP_NAME"), ldapName, QueryConstants.EQUAL);
			crit2 = crit2.and(new Criteria(Column.getColumn("ADSAdSyncObjAttributes", "OBJECT_ID"), objIdMailbox, QueryConstants.EQUAL));
			DataAccess.delete("ADSAdSyncObjAttributes",crit2);
		}
		if(objectClass.contains("Distribution List(group)") && !oldObjectClass.contains("Distribution List(group)")){
			Row attribute = new Row("ADSAdSyncObjAttributes");
			attribute.set("OBJECT_ID", objIdDist);
			attribute.set("ATTRIB_LDAP_NAME", (String)fieldDetails.get("ldapName"));
			adSyncObj.addRow(attribute);
			Criteria criteria1 = new Criteria(Column.getColumn("ADSAdSyncResults", "OBJECT_TYPE"), "distgroupscustomattribute", QueryConstants.EQUAL);
		    DataAccess.delete("ADSAdSyncResults", criteria1);
		}else if(objectClass.contains("Distribution List(group)")==false && oldObjectClass.contains("Distribution List(group)")){
			Criteria crit2 = new Criteria(Column.getColumn("ADSAdSyncObjAttributes", "ATTRIB_LDAP_NAME"), ldapName, QueryConstants.EQUAL);
			crit2 = crit2.and(new Criteria(Column.getColumn("ADSAdSyncObjAttributes", "OBJECT_ID"), objIdDist, QueryConstants.EQUAL));
			DataAccess.delete("ADSAdSyncObjAttributes",crit2);
		}
		// Holds only the additions; the deletions have already run directly through DataAccess.
		CommonUtil.getPersistence().add(adSyncObj);
		updateReportsDetails(fieldId,fieldDetails,fieldPreviousDetails);
    }
	
	/**
	 * Drops the field's columns and report columns, removes its LDAP attribute from both sync
	 * objects and deletes its definition. Returns the success message key, or the exception text
	 * when any step fails. A null fieldID skips all work and still returns the success key.
	 */
	public static String deleteCustomFields(Long fieldID) {
		String message = "";
		Criteria criteria = new Criteria(Column.getColumn("ERPCustomIds", "FIELD_ID"),fieldID,QueryConstants.EQUAL);
		Criteria fieldCrit = new Criteria(Column.getColumn("ERPCustomFields", "FIELD_ID"),fieldID, QueryConstants.EQUAL);
        try {
			if(fieldID!=null) {
				DataObject customIDObj = CommonUtil.getPersistence().get("ERPCustomIds", criteria);
				Iterator ite = customIDObj.getRows("ERPCustomIds",criteria);
				// There is one ERPCustomIds row per category that holds the field, and each row
				// names the column to drop from that category's table.
				while(ite.hasNext()) {
					Row r = (Row) ite.next();
					Long categId = (Long) r.get("CATEGORY_ID");
					String columnName = (String) r.get("ATTRIB_NAME");
					deleteCustomDetails(categId,columnName);
					// The display name is read while the ERPCustomFields row still exists, because
					// ColumnConfiguration rows are matched by display name and the definition is
					// deleted only at the end.
					String displayName =getDisplayName(fieldID);
					ArrayList<Long> cvIds = getcvIdsForCategoryId(categId);
					deleteColumnConfiguration(displayName,cvIds);
				}
				// remove the field's LDAP attribute from the mailbox and distribution group sync objects
				DataObject dataObj = CommonUtil.getPersistence().get("ERPCustomFields",fieldCrit);
		        // The LDAP name is read before the definition row is deleted. The attribute is
		        // then removed from both sync objects whatever classes the field was bound to, and
		        // a delete that matches no row removes nothing.
		        String ldapName = dataObj.getRow("ERPCustomFields").get("LDAP_NAME").toString();
		        DataObject dobj = CommonUtil.getPersistence().get("ADSAdSyncObjects", (Criteria)null);
		        Criteria crit = new Criteria(Column.getColumn("ADSAdSyncObjects", "OBJECT_TYPE"), "mailboxcustomattribute", QueryConstants.EQUAL);
		        Row syncRowmailbox = dobj.getRow("ADSAdSyncObjects",crit);
		        Long objIdMailbox = (Long)syncRowmailbox.get("OBJECT_ID");
				Criteria crit1 = new Criteria(Column.getColumn("ADSAdSyncObjects", "OBJECT_TYPE"), "distgroupscustomattribute", QueryConstants.EQUAL);
				Row syncRowDist = dobj.getRow("ADSAdSyncObjects",crit1);
				Long objIdDist = (Long)syncRowDist.get("OBJECT_ID");
				Criteria crit2 = new Criteria(Column.getColumn("ADSAdSyncObjAttributes", "ATTRIB_LDAP_NAME"), ldapName, QueryConstants.EQUAL);
				crit2 = crit2.and(new Criteria(Column.getColumn("ADSAdSyncObjAttributes", "OBJECT_ID"), objIdMailbox, QueryConstants.EQUAL));
				DataAccess.delete("ADSAdSyncObjAttributes",crit2);
				Criteria crit3 = new Criteria(Column.getColumn("ADSAdSyncObjAttributes", "ATTRIB_LDAP_NAME"), ldapName, QueryConstants.EQUAL);
				crit3 = crit3.and(new Criteria(Column.getColumn("ADSAdSyncObjAttributes", "OBJECT_ID"), objIdDist, QueryConstants.EQUAL));
				DataAccess.delete("ADSAdSyncObjAttributes",crit3);
				// The row is deleted from the loaded DataObject and the change is persisted
				// through update.
				dataObj.deleteRows("ERPCustomFields", fieldCrit);
				CommonUtil.getPersistence().update(dataObj);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			message = e.getMessage() != null ? e.getMessage() : e.toString();
		}
        // An empty message means no exception occurred.
        if(message.length()==0) {
			message = "erp_admin_custom_settgs_ldap_attrbs_statmsg_custom_attribute_deleted";
		}
		return message;
	}
	
	
	
	/**
	 * Returns every field definition as Properties holding the five ERPCustomFields columns. On an
	 * error the exception is printed and the rows collected so far are returned.
	 */
	public static ArrayList getFieldList() {
		ArrayList fieldList = new ArrayList();
		try{
			Criteria crit = null;
			String tableName="ERPCustomFields";
			DataObject dataObj = CommonUtil.getPersistence().get("ERPCustomFields", crit);
			Iterator ite = dataObj.getRows(tableName);
			while(ite.hasNext()){
				Row r = (Row) ite.next();
				Properties prop = new Properties();
				prop.put("FIELD_ID",(Long)r.get("FIELD_ID"));
				prop.put("LDAP_NAME",(String)r.get("LDAP_NAME"));
				prop.put("DISPLAY_NAME",(String)r.get("DISPLAY_NAME"));
				prop.put("DATA_TYPE",(String)r.get("DATA_TYPE"));
				prop.put("FOR_OBJECTCLASS",(String)r.get("FOR_OBJECTCLASS"));
				fieldList.add(prop);
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
		return fieldList;
	}	
	
	
	/**
	 * Lists the categories in which the field has a column (1 for MailBox, 2 for
	 * DistributionGroups). The list is empty when the field is unmapped or the query fails.
	 */
	public static ArrayList<Long> getCategoryIDsofFieldID(Long fieldId) {
		ArrayList<Long> categoryIds = new ArrayList<Long>(); 
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ERPCustomIds"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			Criteria crit = new Criteria(Column.getColumn("ERPCustomIds", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
			sq.setCriteria(crit);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Iterator iterator = dataObject.getRows("ERPCustomIds");
			while(iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				categoryIds.add((Long) row.get("CATEGORY_ID"));
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return categoryIds;
	}	
	
	/**
	 * Pages through field definitions in ascending FIELD_ID order, passing fromIndex+1 and
	 * rangeValue to Range. Each value, including FIELD_ID, is returned as a String in a Hashtable.
	 * Hashtable rejects null values, so a row with a null column throws inside the try and ends
	 * the list at that row.
	 */
	public static ArrayList getAttributes(int fromIndex,int rangeValue) throws Exception {
		logger.log(Level.INFO, Thread.currentThread() +"CustomAttributeUtil::getAttributes() Starts...");
		String tableName = "ERPCustomFields";
		ArrayList<Hashtable> customFieldsList = new ArrayList<Hashtable>();
		try{ 
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName)); 
			sql.addSelectColumn(Column.getColumn(tableName,"*"));
			sql.setRange(new Range(fromIndex+1,rangeValue));
			SortColumn sortColumn = new SortColumn(Column.getColumn("ERPCustomFields", "FIELD_ID"), true);
			sql.addSortColumn(sortColumn);
			DataObject dao = CommonUtil.getPersistence().get(sql);
			if(dao != null && !dao.isEmpty()){
			  Iterator attribIt = dao.getRows(tableName);
			  while(attribIt.hasNext()){
					Row r = (Row)attribIt.next();
					String displayName = (String)r.get("DISPLAY_NAME");
					String ldapName = (String)r.get("LDAP_NAME");
					String objClassIDString = (String)r.get("FOR_OBJECTCLASS");
					String dataType = (String)r.get("DATA_TYPE");
					String fieldId =  String.valueOf(r.get("FIELD_ID"));
					Hashtable customFieldsDetails = new Hashtable();
					customFieldsDetails.put("FIELD_ID", fieldId);
					customFieldsDetails.put("DISPLAY_NAME", displayName);
					customFieldsDetails.put("LDAP_NAME", ldapName);
					customFieldsDetails.put("DATA_TYPE",dataType);
					customFieldsDetails.put("FOR_OBJECTCLASS", objClassIDString);
					customFieldsList.add(customFieldsDetails);
			  }
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.INFO, Thread.currentThread() +"CustomAttributeUtil::getAttributes() Ends...");
		return customFieldsList;
	}
	
	/**
	 * Reports whether a field already uses the value str in the given ERPCustomFields column. When
	 * editing, pass the field's own ldapName so its row is excluded; when adding, pass null.
	 * Example: isDuplicateAttribute("Cost Center","DISPLAY_NAME","attr1") is true only if a field
	 * with a different LDAP name already has that display name. Errors give false.
	 */
	public static Boolean isDuplicateAttribute(String str,String columnName,String ldapName) {
		Boolean isDuplicate = false;
		try {
			Column col = Column.getColumn("ERPCustomFields", columnName);
			Criteria criteria = new Criteria(col, str, QueryConstants.EQUAL);
			if(ldapName!=null) {
				criteria = criteria.and(new Criteria(Column.getColumn("ERPCustomFields", "LDAP_NAME"),ldapName,QueryConstants.NOT_EQUAL));
			}
			DataObject dataObj = CommonUtil.getPersistence().get("ERPCustomFields", criteria);
			isDuplicate = !dataObj.isEmpty();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return isDuplicate;
	}
	
	/**
	 * True when ldapName matches, ignoring case, an attribute that the built-in mailbox or
	 * distribution-group listeners already list. A null ldapName throws inside the try, which
	 * gives false.
	 */
	public static Boolean isDefaultAttribute(String ldapName) {
		Boolean isDefault = false;
		try {
			MailBoxListener mb = new MailBoxListener();
			ArrayList<String> mailboxAttributesList = mb.getMailboxAttributes();
			DistributionGroupsListener dl = new DistributionGroupsListener();
			ArrayList<String> dlAttributesList = dl.getDLAttributes();
			ArrayList<String> attributesList = new ArrayList<String>();
			ArrayList<String> newAttributesList = new ArrayList<String>();
			attributesList.addAll(mailboxAttributesList);
			attributesList.addAll(dlAttributesList);
			for(int i=0;i<attributesList.size();i++) {
				newAttributesList.add(attributesList.get(i).toString().toLowerCase());
			}
			ldapName = ldapName.toLowerCase();
			isDefault = newAttributesList.contains(ldapName);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return isDefault;
	}
	
	/**
	 * Returns a snapshot of one definition as Properties, or an empty Properties when the id has
	 * no row.
	 */
	private static Properties getFieldDetails(Long fieldId) {
		Properties fieldProp = new Properties();
		try {
			Criteria crit = new Criteria(Column.getColumn("ERPCustomFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ERPCustomFields", crit);
			if(dataObject.isEmpty() == false)
			{
				Row row = dataObject.getFirstRow("ERPCustomFields");
				fieldProp.put("FIELD_ID", (Long)row.get("FIELD_ID"));
				fieldProp.put("LDAP_NAME", (String)row.get("LDAP_NAME"));
				fieldProp.put("DISPLAY_NAME", (String)row.get("DISPLAY_NAME"));
				fieldProp.put("DATA_TYPE", (String)row.get("DATA_TYPE"));
				fieldProp.put("FOR_OBJECTCLASS", (String)row.get("FOR_OBJECTCLASS"));
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return fieldProp;
	}
	
	/**
	 * Brings the table columns, ColumnConfiguration rows and ERPCustomIds mappings in line with
	 * fieldDetails' associatedTables for each table in tableArray, where the category id is the
	 * index plus one. A category with no mapping gets a column named from the display name. A
	 * mapped category keeps its column name, but loses that column and its report columns when
	 * associatedTables is non-empty and leaves the table out. Finally, ERPCustomIds for the field
	 * is rewritten from the tables kept.
	 */
	public static void updateReportsDetails(Long fieldId,HashMap fieldDetails,Properties fieldPreviousDetails) throws Exception {
		Hashtable<Long, Properties> resultantCategAttribMap = new Hashtable<Long, Properties>();
		
		for(int i=0; i<tableArray.length; i++){
			Long objectCategoryId = new Long(i+1);
			// Loaded on each pass. The loop itself never writes ERPCustomIds, so both passes read
			// the mapping as it stood on entry.
			ArrayList<Properties> objectCategoryMap = getObjectCategoryMap(fieldId);
			Boolean isNewAttribForCategory = true;
			Properties objectCategoryProp = new Properties();
			
			// On a match, objectCategoryProp is left on the matched entry, which supplies the
			// existing column name below. With no match it holds the last entry or an empty
			// Properties, and it is not read.
			for(int j=0;j<objectCategoryMap.size();j++) {
				objectCategoryProp = objectCategoryMap.get(j);
				if(objectCategoryId.equals((Long)objectCategoryProp.get("CATEGORY_ID"))) {
					isNewAttribForCategory = false;
					break;
				}
			}
			String columnName = ""; 
			ArrayList<String> associatedTables = (ArrayList<String>) fieldDetails.get("associatedTables");
			if(isNewAttribForCategory) {
				columnName = getColumnName((String) fieldDetails.get("displayName"));
			}
			else {
				columnName = (String)objectCategoryProp.get("ATTRIB_NAME");
				// Columns are dropped only for an explicit non-empty list. A null or empty
				// associatedTables drops nothing, yet the final rewrite still leaves such
				// categories without a mapping.
				if(associatedTables != null && associatedTables.size()>0 && associatedTables.contains(tableArray[i]) == false)
				{
					deleteColumnDetails(tableArray[i], columnName);
					String displayName =	(String) fieldDetails.get("displayName");
					// ColumnConfiguration rows still carry the previous display name, so that name
					// is used when it changed. Example: renaming 'Cost' to 'Cost Center' while
					// unbinding MailBox removes the rows named 'Cost'.
					if(!displayName.equalsIgnoreCase((String) fieldPreviousDetails.get("DISPLAY_NAME")))
					{
						displayName =(String) fieldPreviousDetails.get("DISPLAY_NAME"); 
					}
					ArrayList<Long> cvIds = getcvIdsForCategoryId(objectCategoryId);
					deleteColumnConfiguration(displayName,cvIds);
				}
			}
			if(associatedTables!=null && associatedTables.contains(tableArray[i])) {
				String dataType = (String) fieldDetails.get("dataType"); 
				String displayName =	(String) fieldDetails.get("displayName");
				alterTables(tableArray[i], dataType, columnName, objectCategoryId,displayName,isNewAttribForCategory,fieldPreviousDetails);
				
				Properties prop = new Properties();
				// The stored column name comes from the current display name, which matches the
				// name alterTables gives the column. Example: 'Cost Center' gives
				// COST_CENTER_CUSTOM.
				prop.put("columnName", getColumnName(displayName));
				resultantCategAttribMap.put(objectCategoryId, prop);
			}
		}
		// Runs even when no table is selected; in that case the field ends with no ERPCustomIds
		// rows.
		updateObjectCategoryMap(fieldId,resultantCategAttribMap);
	}
	
	/**
	 * Returns one Properties per mapping of the field, holding ATTRIB_NAME and CATEGORY_ID.
	 */
	private static ArrayList getObjectCategoryMap(Long fieldId) {
		ArrayList categAttribMap = new ArrayList();
		try {
			logger.log(Level.CONFIG, Thread.currentThread() +"CustomAttributeUtil::getObjectCategoryMap() Starts...");
			Criteria criteria = new Criteria(Column.getColumn("ERPCustomIds", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ERPCustomIds", criteria);
			Iterator it = dataObj.getRows("ERPCustomIds", criteria);
			
			while(it.hasNext()){
				Row r = (Row) it.next();
				Properties prop = new Properties();
				prop.put("ATTRIB_NAME", r.get("ATTRIB_NAME").toString());
				prop.put("CATEGORY_ID", (Long)r.get("CATEGORY_ID")); 
				categAttribMap.add(prop);
			}
		}
		catch(DataAccessException e) {
			e.printStackTrace();
		}
		return categAttribMap;
	}
	
	/**
	 * Returns the column names of every custom field mapped into one category; for example,
	 * category 1 gives the custom columns of MailBox.
	 */
	public static ArrayList<String> getCustomAttributeList(Long categoryId){
		ArrayList<String> categAttribList = new ArrayList<String>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ERPCustomIds", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ERPCustomIds", criteria);
			Iterator it = dataObj.getRows("ERPCustomIds", criteria);
			
			while(it.hasNext()){
				Row r = (Row) it.next();
				String attribName = r.get("ATTRIB_NAME").toString();
				categAttribList.add(attribName); 
			}
			logger.log(Level.INFO, Thread.currentThread() +"CustomAttributeUtil::getCustomAttributeList() - categAttribList : "+categAttribList);
		}
		catch(DataAccessException e) {
			e.printStackTrace();
		}
		return categAttribList;
	}
	
	/**
	 * CONTAINS matching lets a field bound to both object classes appear under either label.
	 */
	public static ArrayList<String> getCustomLdapList(String objectClass){
		ArrayList<String> categLdapList = new ArrayList<String>();
		try {
			 Criteria criteria = new Criteria(Column.getColumn("ERPCustomFields", "FOR_OBJECTCLASS"), objectClass, QueryConstants.CONTAINS);
			 DataObject dataObj = CommonUtil.getPersistence().get("ERPCustomFields", criteria);
			 Iterator it = dataObj.getRows("ERPCustomFields", criteria);
			 while(it.hasNext()){
					Row r = (Row) it.next();
					categLdapList.add(r.get("LDAP_NAME").toString());
			 } 
	           logger.log(Level.INFO, Thread.currentThread() +"CustomAttributeUtil::getCustomLdapList() - categLdapList : "+categLdapList);
		}catch(DataAccessException e) {
			e.printStackTrace();
		}
		return categLdapList;
	}
	
	/**
	 * Returns an empty string only when the lookup throws DataAccessException; other failures
	 * propagate to the caller.
	 */
	public static String getCustomDataType(String ldapName){
		String dataType="";
		try {
            Criteria criteria = new Criteria(Column.getColumn("ERPCustomFields", "LDAP_NAME"), ldapName, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ERPCustomFields", criteria);
            Row r = dataObj.getFirstRow("ERPCustomFields");
		    dataType = r.get("DATA_TYPE").toString();
			logger.log(Level.INFO, Thread.currentThread() +"CustomAttributeUtil::getCustomDataType() - ldapName : "+ldapName+" - data type : "+dataType);
		}catch(DataAccessException e) {
			e.printStackTrace();
		}
		return dataType ;
	}
	
	/**
	 * Resolves a custom column name back to its LDAP name through the FIELD_ID join. Returns an
	 * empty string when no mapping exists.
	 */
	public static String getLdapOfAttriName(String attributeName) {
		String ldapName = "";
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ERPCustomIds"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("ERPCustomIds", "ATTRIB_NAME"), attributeName, QueryConstants.EQUAL);
			Criteria JoinCriteria = new Criteria(Column.getColumn("ERPCustomIds","FIELD_ID"),Column.getColumn("ERPCustomFields","FIELD_ID"),QueryConstants.EQUAL,false);
			sq.addJoin(new Join("ERPCustomIds", "ERPCustomFields", JoinCriteria, Join.INNER_JOIN));
			sq.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Row row = dataObject.getFirstRow("ERPCustomFields");
			if(row != null) {
				ldapName = row.get("LDAP_NAME").toString(); 
			}
			logger.log(Level.INFO, Thread.currentThread() +"CustomAttributeUtil::getLdapOfAttriName() - ldapName : "+ldapName);
		}catch(DataAccessException e) {
			e.printStackTrace();
		}
		return ldapName;
	}

	/**
	 * Drops columnName from tableName, returning false instead of throwing when the alter fails.
	 */
	private static boolean deleteColumnDetails(String tableName, String columnName) {
		
		boolean status=true;
		AlterTableQueryImpl alt=new AlterTableQueryImpl(tableName,columnName,3);
		try
		{
			CommonUtil.getPersistence().alterTable(alt);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			status=false;
		}
		return status;
	}

	/**
	 * Applies the column change for one table. If an existing column's name no longer matches the
	 * display name, it is renamed first and its report columns are updated; a new attribute gets
	 * report columns added instead. The column definition is then issued against the possibly
	 * renamed name, with operation type 1 when the attribute is new and 2 otherwise.
	 */
	private static void alterTables(String tableName, String dataType, String columnName, Long objectCategoryId,String displayName,Boolean isNewAttrib,Properties fieldPreviousDetails) throws Exception {
		Object defaultValue  = null;
		int operationType = 2;
		if(isNewAttrib) {
			operationType = 1;
		}
		// Example: a stored COST_CUSTOM with the new display name 'Cost Center' is renamed to
		// COST_CENTER_CUSTOM. If the display name is unchanged, only the definition below is
		// reapplied.
		if(isNewAttrib == false && columnName.equalsIgnoreCase(getColumnName(displayName)) == false)
		{
			AlterTableQuery atq = new AlterTableQueryImpl(tableName);
			atq.renameColumn(columnName, getColumnName(displayName));
			DataAccess.alterTable(atq);
			// Reassigned so that the later alter targets the renamed column, not the old one.
			columnName = getColumnName(displayName);
			String oldDisplayName = (String) fieldPreviousDetails.get("DISPLAY_NAME");
			ArrayList<Long> cvIds = getcvIdsForCategoryId(objectCategoryId);
			updateColumnConfiguration(oldDisplayName,displayName,getColumnName(displayName),cvIds,dataType);
		}
		else if(isNewAttrib) {
			ArrayList<Long> cvIds = getcvIdsForCategoryId(objectCategoryId);
			addColumnConfiguration(displayName,getColumnName(displayName),dataType,cvIds);
		}
		AlterTableQueryImpl alt=new AlterTableQueryImpl(tableName,operationType);			
		alt.setColumnName(columnName);			
		alt.setDataType(dataType);
		// BOOLEAN columns are stored as CHAR. Every type gets a maximum length of 2000 and allows
		// null. INTEGER and BIGINT default to 0; every other type has no default.
		if(dataType.equalsIgnoreCase("BOOLEAN")){
			alt.setDataType("CHAR");
		}
		alt.setMaxLength(2000);
		alt.setNullable(true);
		if("INTEGER".equals(dataType) || "BIGINT".equals(dataType)){
				defaultValue = 0;
		}
		alt.setDefaultValue(defaultValue);
		CommonUtil.getPersistence().alterTable(alt);
	}
	
	/**
	 * Replaces rather than merges: all of the field's mappings are deleted, then one row is
	 * inserted per map entry, so a category missing from the map ends unmapped.
	 */
	private static void updateObjectCategoryMap(Long fieldId,Hashtable<Long, Properties> resultantCategAttribMap) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ERPCustomIds","FIELD_ID"),fieldId,QueryConstants.EQUAL);
		CommonUtil.getPersistence().delete(criteria);

		DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
		Enumeration enumer = resultantCategAttribMap.keys();
		
		while(enumer.hasMoreElements()) {
			Long objectCategoryId = (Long) enumer.nextElement();
			Properties prop = resultantCategAttribMap.get(objectCategoryId);
			Row row = new Row("ERPCustomIds");
			row.set("FIELD_ID", fieldId);
			row.set("CATEGORY_ID", objectCategoryId);
			row.set("ATTRIB_NAME", (String)prop.get("columnName"));
			dataObj.addRow(row);
		}
		CommonUtil.getPersistence().add(dataObj);
	}
	
	/**
	 * The category id picks the table by position, 1 for MailBox and 2 for DistributionGroups. An
	 * id outside 1..2 throws ArrayIndexOutOfBoundsException before the try is reached.
	 */
	private static boolean deleteCustomDetails(Long categId, String columnName) {

		boolean status=true;
		
		String tableName = tableArray[(int)(long)categId - 1];			
		AlterTableQueryImpl alt=new AlterTableQueryImpl(tableName,columnName,3);
		try
		{
			CommonUtil.getPersistence().alterTable(alt);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			status=false;
		}
		return status;
	}
	
	/**
	 * Derives the table column name from a display name. It upper-cases the text, turns each
	 * character that is not a letter or digit into an underscore, then appends _CUSTOM. Example:
	 * 'Cost Center-2' gives COST_CENTER_2_CUSTOM. Different display names such as 'a b' and 'a-b'
	 * map to the same column. A null argument throws.
	 */
	public static String getColumnName(String displayName) 
	{
		String columnName = displayName.toUpperCase();
		StringBuffer buffer = new StringBuffer();
		for(int i=0;i<columnName.length();i++)
		{
			char ch=columnName.charAt(i);
		    if(Character.isLetterOrDigit(ch) == false)
		    {
		    	buffer.append("_");
		    }
		    else
		    {
		    	buffer.append(ch);
		    }
		}
		columnName = buffer.toString();
		columnName = columnName + "_CUSTOM";
		return columnName;
	}
	
	/**
	 * Returns an empty string when the lookup fails for any reason.
	 */
	public static String getDisplayName(Long fieldId)
	{
		String displayName = "";
		try 
		{
			Criteria criteria = new Criteria(Column.getColumn("ERPCustomFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("ERPCustomFields", criteria);
            Row r = dObj.getFirstRow("ERPCustomFields");
		    displayName = (String) r.get("DISPLAY_NAME");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return displayName;		
	}
	
	/**
	 * Collects the distinct CV_ID values of the reports flagged HAS_CUSTOM_ATTRIBUTE for a
	 * category, in first-seen order. Custom columns are added to, renamed in and removed from
	 * these CV_IDs.
	 */
	public static ArrayList<Long> getcvIdsForCategoryId(Long categoryId)
	{
		ArrayList<Long> cvIds = new ArrayList<Long>();
		try 
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportCustomAttribute"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			Criteria crit  = new Criteria(Column.getColumn("ReportCustomAttribute", "CATEGORY_ID"), categoryId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ReportCustomAttribute", "HAS_CUSTOM_ATTRIBUTE"), true,QueryConstants.EQUAL));
			Criteria JoinCriteria = new Criteria(Column.getColumn("ReportCustomAttribute","REPORT_ID"),Column.getColumn("ReportCVMapping","REPORT_ID"),QueryConstants.EQUAL,false);
			sq.addJoin(new Join("ReportCustomAttribute", "ReportCVMapping", JoinCriteria, Join.INNER_JOIN));
			sq.setCriteria(crit);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Iterator iterator = dataObject.getRows("ReportCVMapping");
			while(iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				// The join can return the same CV_ID more than once, so repeats are skipped.
				if(cvIds.contains((Long)row.get("CV_ID")) == false)
				{
					cvIds.add((Long)row.get("CV_ID"));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cvIds;		
	}
	
	/**
	 * Appends one ColumnConfiguration row per CV_ID, placed after that CV_ID's current highest
	 * COLUMNINDEX. Rows for CV_IDs whose ESQuery has a table selector get the Elasticsearch
	 * settings. The others are set up for the database query, with Min() wrapping when the report
	 * uses column aliases.
	 */
	public static void addColumnConfiguration(String displayName,String columnName,String dataType,ArrayList<Long> cvIds) throws Exception
	{
		logger.log(Level.INFO, Thread.currentThread() +"CustomAttributeUtil::addColumnConfiguration() Starts...");
		Long cvId = 0L;
		DataObject dObj = CommonUtil.getPersistence().constructDataObject();
		String dbColName = "";
		for(int i=0;i<cvIds.size();i++)
		{
			cvId = cvIds.get(i);
			// Example: when the existing indexes go up to 7, the new column goes at 8; a CV_ID
			// with no columns starts at 1.
			int columnCount = getColumnIndex(cvId);
			columnCount++;
			Row r = new Row("ColumnConfiguration");
			r.set("CV_ID", cvId);
			r.set("DISPLAYNAME", displayName);
			r.set("COLUMNNAME", columnName);
			r.set("VISIBLE", 3);
			r.set("COLUMNINDEX", columnCount);
			//set transformer based on dataType
			Long reportId =ReportCategoryHandler.getReportIdFromCvId(cvId);
			ESQuery esQuery = ESUtils.getESQuery(cvId);
			if(esQuery.getTableESSelector()!=null) {
				if(hasColumnAlias(reportId)) {
					String selector = esQuery.getTableESSelector();
					// For an aliased report with the MAILBOX_EMAIL selector, the row reads
					// MAIL_ADDRESS and shows it under the custom column's alias. Other selectors
					// keep the custom column name.
					if(selector.equalsIgnoreCase("MAILBOX_EMAIL")){
						r.set("COLUMNNAME","MAIL_ADDRESS");
						r.set("COLUMNALIAS",columnName);
					}
				}
				else {
					// For a non-aliased Elasticsearch report, the DIST_EMAIL selector maps to
					// RECIPIENT_ADDRESS, and every row in this branch is flagged IS_ES.
					if(esQuery.getTableESSelector().equalsIgnoreCase("DIST_EMAIL")){
						r.set("COLUMNNAME","RECIPIENT_ADDRESS");
						r.set("COLUMNALIAS",columnName);
					}
					r.set("IS_ES", true);
				}
				r.set("ADDITIONALOPERATIONS", "CUSTOM");			
				r.set("SORTENABLED", false);
				r.set("TRANSFORMER", "com.calvodex.erp.server.transformers.MailboxNameTransformer");
				// In the Elasticsearch branch, booleans get only the BOOLEAN view and date-times
				// only the display format; the MailboxNameTransformer set above stays in place.
				if(dataType.equalsIgnoreCase("BOOLEAN")) {
					String viewname = "BOOLEAN";	
					r.set("VIEWNAME", viewname);
				}
				if(dataType.equalsIgnoreCase("DATETIME") ) {
					String dateFormat = "MMM dd, yyyy hh:mm:ss a";
					r.set("DATE_FORMAT", dateFormat);
				}
			}
			else {
				// Aliased database reports select Min(column), with COLUMNALIAS set to the plain
				// name; for example, COLUMNNAME becomes Min(COST_CENTER_CUSTOM) and COLUMNALIAS
				// becomes COST_CENTER_CUSTOM.
				if(hasColumnAlias(reportId)){
					String colName = "Min("+columnName+")";
					r.set("COLUMNNAME", colName);
					r.set("COLUMNALIAS",columnName);
				}
				if(dataType.equalsIgnoreCase("BOOLEAN")) {
					String transformer = "com.calvodex.erp.server.transformers.DefaultTransformer";
					String viewname = "BOOLEAN";	
					r.set("TRANSFORMER", transformer);
					r.set("VIEWNAME", viewname);
				}
				if(dataType.equalsIgnoreCase("DATETIME") ) {
					String transformer = "com.calvodex.erp.server.transformers.DefaultTransformer";
					String dateFormat = "MMM dd, yyyy hh:mm:ss a";
					r.set("TRANSFORMER", transformer);
					r.set("DATE_FORMAT", dateFormat);
					// Date-times select the query generator's expression in place of the raw
					// column, wrapped in Min() for aliased reports, and keep the plain name as the
					// alias. This replaces the Min(column) set just above.
					QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
					dbColName = queryGenerator.getDateTimeQuery(columnName);
					r.set("COLUMNNAME", dbColName);	
					if(hasColumnAlias(reportId)){
						String colName = "Min("+dbColName+")";
						r.set("COLUMNNAME", colName);
					}
					r.set("COLUMNALIAS",columnName);
				}
			}
			dObj.addRow(r);
		}
		CommonUtil.getPersistence().add(dObj);
		logger.log(Level.INFO, Thread.currentThread() +"CustomAttributeUtil::addColumnConfiguration() Ends...");
	}

	/**
	 * Rewrites the ColumnConfiguration rows found under oldDisplayName in the given CV_IDs to the
	 * new display and column names. It reapplies the same Elasticsearch, alias and date-time rules
	 * as addColumnConfiguration, while COLUMNINDEX, VIEWNAME and DATE_FORMAT keep their stored
	 * values.
	 */
	public static void updateColumnConfiguration(String oldDisplayName,String newDisplayName,String columnName,ArrayList<Long> cvIds,String dataType) throws Exception
	{
		logger.log(Level.INFO, Thread.currentThread() +"CustomAttributeUtil::updateColumnConfiguration() Starts...");
		Criteria crit = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvIds.toArray(),QueryConstants.IN);
		crit = crit.and(new Criteria(Column.getColumn("ColumnConfiguration", "DISPLAYNAME"), oldDisplayName,QueryConstants.EQUAL));
		
		DataObject dObj = CommonUtil.getPersistence().get("ColumnConfiguration", crit);
		Iterator<Row> iterator = dObj.getRows("ColumnConfiguration");
		while(iterator.hasNext())
		{
			Row r = iterator.next();
			Long cvId = (Long) r.get("CV_ID");
			// Reset to the plain name first, so the branches below start from the renamed column.
			r.set("COLUMNNAME", columnName);
			r.set("DISPLAYNAME", newDisplayName);
			
			//set transformer based on dataType
			Long reportId =ReportCategoryHandler.getReportIdFromCvId(cvId);
			ESQuery esQuery = ESUtils.getESQuery(cvId);
			if(esQuery.getTableESSelector()!=null) {
				if(hasColumnAlias(reportId)) {
					String selector = esQuery.getTableESSelector();
					if(selector.equalsIgnoreCase("MAILBOX_EMAIL")){
						r.set("COLUMNNAME","MAIL_ADDRESS");
						r.set("COLUMNALIAS",columnName);
					}
				}
				else {
					if(esQuery.getTableESSelector().equalsIgnoreCase("DIST_EMAIL")){
						r.set("COLUMNNAME","RECIPIENT_ADDRESS"); 
						r.set("COLUMNALIAS",columnName);
					}
					r.set("IS_ES", true);
				}
				r.set("ADDITIONALOPERATIONS", "CUSTOM");			
				r.set("SORTENABLED", false);
				r.set("TRANSFORMER", "com.calvodex.erp.server.transformers.MailboxNameTransformer");
			}
			else {
				if(hasColumnAlias(reportId)){
					 String colName = "Min("+columnName+")";
					 r.set("COLUMNNAME", colName);
					 r.set("COLUMNALIAS",columnName);
				}
				if(dataType.equalsIgnoreCase("DATETIME") ) { 
					QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
					String dbColName = queryGenerator.getDateTimeQuery(columnName);
					r.set("COLUMNNAME", dbColName);	
					if(hasColumnAlias(reportId)){
						String colName = "Min("+dbColName+")";
						r.set("COLUMNNAME", colName);
					}
					r.set("COLUMNALIAS",columnName);
				}
			}
			dObj.updateRow(r);
		}
		CommonUtil.getPersistence().update(dObj);
		logger.log(Level.INFO, Thread.currentThread() +"CustomAttributeUtil::updateColumnConfiguration() Ends...");
	}
	
	/**
	 * Removes the ColumnConfiguration rows of the given CV_IDs whose DISPLAYNAME equals
	 * displayName.
	 */
	public static void deleteColumnConfiguration(String displayName,ArrayList<Long> cvIds) throws Exception
	{
		logger.log(Level.INFO, Thread.currentThread() +"CustomAttributeUtil::deleteColumnConfiguration() Starts...");
		Criteria crit = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvIds.toArray(),QueryConstants.IN);
		Criteria c1 = new Criteria(Column.getColumn("ColumnConfiguration", "DISPLAYNAME"), displayName, QueryConstants.EQUAL);
		crit = crit.and(c1);
		DataObject dataObj = CommonUtil.getPersistence().get("ColumnConfiguration",crit);
		dataObj.deleteRows("ColumnConfiguration", crit);
		CommonUtil.getPersistence().update(dataObj);
		logger.log(Level.INFO, Thread.currentThread() +"CustomAttributeUtil::deleteColumnConfiguration() Ends...");
	}
	/**
	 * Reads HAS_COLUMN_ALIAS from the report's first ReportCustomAttribute row. Any failure,
	 * including a missing row or a null value, gives false.
	 */
	public static boolean hasColumnAlias(Long reportId)
	{
		boolean retval = false;
		
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ReportCustomAttribute", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ReportCustomAttribute", crit);
			Row row = dataObj.getFirstRow("ReportCustomAttribute");
			retval = (Boolean) row.get("HAS_COLUMN_ALIAS");
			
		}catch(Exception ex)
		{
			ex.printStackTrace();
			
		}
		return retval;
	}
	
	/**
	 * Returns the highest COLUMNINDEX for the CV_ID. With no matching rows, max yields SQL NULL,
	 * which getInt reads as 0; errors also give 0. The result set, statement and connection are
	 * closed in finally.
	 */
	public static int getColumnIndex(Long cvId) 
	{
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			String query = "select max(columnindex) from columnconfiguration where cv_id = " + cvId;
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			rs = QueryUtil.executeQuery("result:", conn, query, new HashMap<String, String>(), stmt);
			if (rs.next() == false) {
				return 0;
			}

			return rs.getInt(1);
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		} finally {
			DBUtil.safeClose(rs, stmt, conn);
		}
	}


	/**
	 * Turns a value from fillCustomValues into the text written to a custom column, after mapping
	 * the column name back to its LDAP name. For BOOLEAN, '-1' gives the database null marker,
	 * 'true' gives '1' and 'false' gives '0'. For DATETIME, null gives the null marker and
	 * anything else its text. For other types, '-1' gives the null marker and anything else the
	 * string. A missing key, like any other failure, leaves the empty string.
	 */
	public static String getCustomReturnValue(String fieldName,Map<String,Object> customLdapValues) {
		String retVal = "";
		String nullChar = DBUtil.getDBNullChar(); 
		try {
			String ldapName = getLdapOfAttriName(fieldName);
			if("BOOLEAN".equalsIgnoreCase(getCustomDataType(ldapName))) {
				if(customLdapValues.get(ldapName).equals("-1")) {
					retVal = nullChar;
				}
				else if(customLdapValues.get(ldapName).equals("true")) {
					retVal = "1";
				}
				else if(customLdapValues.get(ldapName).equals("false")) {
					retVal = "0";
				}
			}
			else if("DATETIME".equalsIgnoreCase(getCustomDataType(ldapName))) {
				if(customLdapValues.get(ldapName)!=null) {
					retVal = customLdapValues.get(ldapName).toString();
				}
				else {
					retVal = nullChar;
				}
			}
			else {
				if(customLdapValues.get(ldapName).equals("-1")) {
					retVal = nullChar;
				}
				else {
					retVal = customLdapValues.get(ldapName).toString();
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Builds the custom values of one object from gathered LDAP data. prop maps each LDAP name to
	 * a list, and only its first entry is used. The string '-1' marks an absent value.
	 */
	public static Map<String,Object> fillCustomValues(ArrayList<String> customLdapList,Properties prop){
		Map<String,Object> customLdapValues = new HashMap<String,Object> ();
		// The single catch sits outside the loop, so one failing entry, such as an unparsable date
		// or an empty boolean list, leaves that name and every later one out of the map.
		try {
			for(int i=0;i<customLdapList.size();i++) {
				String dataType =getCustomDataType(customLdapList.get(i));

				// For BOOLEAN, '1' or 'true' in any case gives 'true'; '-1' or an absent name
				// gives '-1'; anything else gives 'false'.
				if(dataType.equalsIgnoreCase("BOOLEAN")) { 
					String ret = "false";
					if(prop.get(customLdapList.get(i))!=null && (((String)((ArrayList)prop.get(customLdapList.get(i))).get(0)).equalsIgnoreCase("1")  || ((String)((ArrayList)prop.get(customLdapList.get(i))).get(0)).equalsIgnoreCase("true"))){
						ret = "true";
					}
					else if((prop.get(customLdapList.get(i))!=null && ((String)((ArrayList)prop.get(customLdapList.get(i))).get(0)).equalsIgnoreCase("-1")) || prop.get(customLdapList.get(i))==null){
						ret = "-1";
					}
					customLdapValues.put(customLdapList.get(i), ret);
				}
				else if(dataType.equalsIgnoreCase("DATETIME")) { 
					// DATETIME values are numeric strings; an absent or negative value gives null.
					long datetimeVal = -1;
					if(prop.get(customLdapList.get(i))!=null && ((ArrayList)prop.get(customLdapList.get(i))).size() > 0) {	
						datetimeVal = Long.parseLong((String) ((ArrayList)prop.get(customLdapList.get(i))).get(0));
					}
					Date dateTime;
					if(datetimeVal < 0) {
						dateTime = null;
					} else if(datetimeVal == 0 || datetimeVal == Long.parseLong("9223372036854775807")){
						SimpleDateFormat ipFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String str = "1753-01-01 00:00:00";
						Date d = ipFormat.parse(str);
						dateTime = Timestamp.valueOf(ipFormat.format(d));
					} else {
						// The converted value is used as epoch milliseconds and formatted as GMT
						// wall-clock text. Timestamp.valueOf reads that text in the JVM's default
						// zone, so the Timestamp shows the GMT clock time.
						long javaTime = TimeUtil.getSystemTimeFromLong(datetimeVal);
						Date date = new Date(javaTime);
						String dateFormat = "yyyy-MM-dd HH:mm:ss";
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
						simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
						dateTime = Timestamp.valueOf(simpleDateFormat.format(date));
					}  
					customLdapValues.put(customLdapList.get(i), dateTime);
				}
				else if(prop.get(customLdapList.get(i))!=null && ((ArrayList)prop.get(customLdapList.get(i))).size() > 0) {
					String customAttrVal = (String) ((ArrayList)prop.get(customLdapList.get(i))).get(0);
					// For other types, each carriage return, line feed and tab becomes one space,
					// so 'a\r\nb' becomes 'a' followed by two spaces and 'b'.
					customAttrVal = customAttrVal.replaceAll("\\r|\\n|\\t"," ");
					customLdapValues.put(customLdapList.get(i), customAttrVal);
				}
				else
				{
					// Absent or empty values are stored as the '-1' marker, which
					// getCustomReturnValue turns into the database null.
					customLdapValues.put(customLdapList.get(i), "-1");
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return customLdapValues;
	}

    /**
     * Returns the display name for a field id, or null when the row is missing or any error
     * occurs.
     */
    public static String getAttributeDisplayNameFromFieldId(Long fieldId)
    {
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ERPCustomFields"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ERPCustomFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Row row = dataObject.getFirstRow("ERPCustomFields");
            return row.get("DISPLAY_NAME").toString();
        }catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Generic single-value lookup: takes the first row of tableName whose field column equals
     * mailId and returns its selectColumn as text. Returns null when no row matches, the value is
     * null or the query fails.
     */
    public static String getCustomAttributeValue(String mailId,String field,String selectColumn, String tableName)
    {

		try 
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, field), mailId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(dataObject.isEmpty())
            {
                return null;
            }
            Row row = dataObject.getFirstRow(tableName);
            return row.get(selectColumn).toString();
		} catch (Exception e) {
            return null;
		}
    }
}
