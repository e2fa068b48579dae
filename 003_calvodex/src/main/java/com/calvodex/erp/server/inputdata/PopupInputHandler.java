/*
 * Stores and reads the selections of one popup input component. saveInputs writes a link row, then
 * handles each key of the selection JSON in one of two ways: four fixed keys become UI input
 * values, and every other key is an object class whose selected ids go into that class's input
 * table. getInputs reads the object-class part back as one DataObject per class. getSelList builds
 * pick lists of org objects that are not yet chosen, filtered by server criteria from
 * getSupportedVersionCriteria.
 */
package com.calvodex.erp.server.inputdata;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PopupInputHandler implements InputHandler {
	
	@Override
	public void saveInputs(DataObject inputDataComp, JSONObject selectedInputs, Object inputId, Long inputClientId) throws Exception {
		// The generated INPUT_DATA_ID of this link row is attached to every UIInput, ObjectsInput
		// and input-table row added below, tying them to this component's entry.
		Row row = new Row("InputDataComponentMap");
		UniqueValueHolder inputDataId = (UniqueValueHolder)row.get("INPUT_DATA_ID");
		row.set("INPUT_ID", inputId);
		row.set("INPUT_COMPONENT_ID", inputClientId);
		inputDataComp.addRow(row);
		Iterator objClass = selectedInputs.keys();

		while(objClass.hasNext()) {

			String objClassKey = (String) objClass.next();            
			// These four keys are UI input types looked up in InputTypes; every other key is
			// treated as an object class looked up in ADObjects.
			if(objClassKey.equals("period") || objClassKey.equals("text") || objClassKey.equals("relational") ||objClassKey.equals("boolean")){
				Row r = new Row("UIInput");
				r.set("INPUT_DATA_ID", inputDataId);
				r.set("INPUT_TYPE", objClassKey);
				inputDataComp.addRow(r);                
				String inputJson = selectedInputs.getString(objClassKey);
				if(inputJson != null) {
					adduiInputs(inputDataComp,objClassKey, inputDataId,inputJson);
				}
				// Skips the object-class handling below, which expects a JSON object value.
				continue;
			}
			Row r = new Row("ObjectsInput");
			r.set("INPUT_DATA_ID", inputDataId);
			r.set("OBJECT_CLASS", objClassKey);
			inputDataComp.addRow(r);
			// The value is a JSON object in string form mapping ids to text; for example
			// "{\"101\":\"A\"}" becomes one input-table row with id 101 and text "A".
			JSONObject inputJson = new JSONObject(selectedInputs.getString(objClassKey));
			// An empty object still records the class in ObjectsInput but adds no rows to the
			// input table.
			if(inputJson.length() != 0) {
				addInputs(inputDataComp,objClassKey, inputDataId, inputJson);
			}
		}
	}
	private static void addInputs(DataObject inputDataComp,String objectClass,Object inputDataId, JSONObject inputJson) throws Exception {
		HashMap tableDetails = InputClientHandler.getInstance().getADObjectDetails(objectClass);

		String inputTable = (String)tableDetails.get("inputTable");
		// Column order from the table metadata decides placement: the first remaining column gets
		// the id and the second gets the text. Any further columns are left unset.
		String[] columnList = getColumnList(inputTable);

		Iterator inputKey = inputJson.keys();
		while(inputKey.hasNext()) {
			String id = (String) inputKey.next();
			Row inputTableRow = new Row(inputTable);
			inputTableRow.set("INPUT_DATA_ID",inputDataId);

			// OU inputs are keyed by a string id, all other input tables by a numeric id
			if(inputTable.contains("OUInputs"))
			{
				inputTableRow.set(columnList[0],id);
			}
			else
			{
				inputTableRow.set(columnList[0],Long.parseLong(id));
			}

			// The text is stored as the JSON string value, unchanged.
			inputTableRow.set(columnList[1],inputJson.getString(id));
			inputDataComp.addRow(inputTableRow);
		}
	}
    private static void adduiInputs(DataObject inputDataComp,String objectClass, Object inputDataId,String inputJson) throws Exception {
        String tablename = (String)InputClientHandler.getInstance().getuiinputDetails(objectClass);
        // A UI input produces exactly one row, whose VALUE is the raw string from the selection
        // JSON.
        Row inputTableRow = new Row(tablename);
        inputTableRow.set("INPUT_DATA_ID",inputDataId);
        inputTableRow.set("VALUE",inputJson);
        inputDataComp.addRow(inputTableRow);
    }
	// Column names of the input table other than INPUT_DATA_ID, in table order
	private static String [] getColumnList(String inputTable) throws Exception {
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(inputTable);
		ArrayList columnNameList = (ArrayList)tableDef.getColumnNames();
		// Sized for exactly one skipped column, matched ignoring case; for example [INPUT_DATA_ID,
		// OBJ_ID, NAME] becomes [OBJ_ID, NAME].
		String[] columnList = new String[columnNameList.size()-1];
		int j=0;
		for(int i = 0; i < columnNameList.size(); i++) {
			String columnName = (String) columnNameList.get(i);
			if(!columnName.equalsIgnoreCase("INPUT_DATA_ID")) {
				columnList[j++] = columnName;
			}
		}
		return columnList;
	}

	/**
	 * Only object classes recorded in ObjectsInput are returned, keyed by class, so values saved
	 * through UIInput are not part of the result.
	 */
	@Override
	public HashMap getInputs(Long inputDataID) throws Exception {
		HashMap selectedInputs = new HashMap();

		String objectsInputTable = "ObjectsInput";
		Criteria c = new Criteria(Column.getColumn(objectsInputTable,"INPUT_DATA_ID"),inputDataID,QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get(objectsInputTable,c);

		for(Iterator iterator = dataObject.getRows(objectsInputTable);iterator.hasNext();) {
			Row row = (Row)iterator.next();
			String objectClass = (String)row.get("OBJECT_CLASS");
			selectedInputs.put(objectClass,getDataObject(objectClass, inputDataID));
		}
		return selectedInputs;
	}
	/**
	 * The DataObject holds only the rows of the class's input table that carry this INPUT_DATA_ID.
	 */
	private static DataObject getDataObject(String objectClass,Long inputDataId) throws Exception {
		HashMap adObjectDetails = InputClientHandler.getInstance().getADObjectDetails(objectClass);
		String inputTable = (String)adObjectDetails.get("inputTable");
		Criteria crit = new Criteria(Column.getColumn(inputTable,"INPUT_DATA_ID"),inputDataId,QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get(inputTable,crit);
		return dataObject;
	}

	/**
	 * For each object class in unList, lists the org's objects whose ids are not already keys
	 * there, mapped from id to UNIQUE_DISPLAY_COLUMN value. Any exception is printed and then
	 * thrown to the caller.
	 */
	@Override
	public JSONObject getSelList(JSONObject unList,Long orgId,String objectType,Long categoryId) throws Exception
	{
		JSONObject listSelected = new JSONObject(); 
		try
		{

			Iterator itr = unList.keys();
			while(itr.hasNext()) {
				JSONObject selList = new JSONObject();
				String objclass = (String) itr.next();
				// Each value is a JSON object in string form whose keys are the ids to leave out
				// of the list.
				JSONObject unsel = new JSONObject(unList.getString(objclass));
				ArrayList<String> ar = new ArrayList<String>();
				for(Iterator it = unsel.keys(); it.hasNext(); ) {    
					String id = (String) it.next();
					ar.add(id);
				}
				String name = "ADObjects";
				new Table(name);
				Criteria c = new Criteria(Column.getColumn(name, "OBJECT_CLASS"), objclass, QueryConstants.EQUAL);
				DataObject tableDetails = CommonUtil.getPersistence().get(name, c);
				// The first ADObjects row for the class gives the base table, its id column and
				// the display column.
				Row r = tableDetails.getRow(name);
				String adTable = (String)r.get("BASE_TABLE_NAME");
				String tableId = (String)r.get("BASE_TABLE_ID");
				String uniqueDisplayColumn = (String)r.get("UNIQUE_DISPLAY_COLUMN");

				Table t = new Table(adTable);
				SelectQuery sq= new SelectQueryImpl(t);

				Column c1 = new Column(adTable,tableId);
				Column c2 = new Column(adTable,uniqueDisplayColumn);

				ArrayList cols = new ArrayList();
				cols.add(c1);
				cols.add(c2);
				sq.addSelectColumns(cols);
				// The excluded ids, the org and the object-type filter are all combined with AND.
				Criteria cri1 = new Criteria(c1,ar.toArray(),QueryConstants.NOT_IN);
				cri1 = cri1.and(new Criteria(Column.getColumn(adTable,"ORG_ID"), orgId, QueryConstants.EQUAL));
				cri1 = cri1.and(getSupportedVersionCriteria(objectType,categoryId));
				sq.setCriteria(cri1);
				DataObject dao = CommonUtil.getPersistence().get(sq);




				for(Iterator ite = dao.getRows(adTable);ite.hasNext();) {
					Row ro = (Row)ite.next();
					Long eleId= (Long)ro.get(tableId);
					String eleDn = (String)ro.get(uniqueDisplayColumn);
					// Ids become string keys; for example a row with id 42 and display value "B"
					// adds "42":"B".
					selList.put(eleId.toString(), eleDn);
				}
				listSelected.put(objclass,selList);

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The exception is printed and then rethrown, so the caller gets no partial result.
			throw e;
		}

		return listSelected;


	}
	/**
	 * Picks a server filter by objectType, ignoring case, starting from the server ids for the
	 * category's supported version; any other objectType returns null.
	 */
	private static Criteria getSupportedVersionCriteria(String objectType,Long categoryId ) {
		Criteria c = null;
		if(objectType.equalsIgnoreCase("database")) {
			List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
			Long[] longArray = new Long[serverIds.size()]; 
			c = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"),serverIds.toArray(longArray),QueryConstants.IN);
		}else if(objectType.equalsIgnoreCase("mailbox")) {
			List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
			Long[] longArray = new Long[serverIds.size()]; 
			c = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"),serverIds.toArray(longArray),QueryConstants.IN);
		} else if(objectType.equalsIgnoreCase("roommailbox")) { 
			List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
			Long[] longArray = new Long[serverIds.size()]; 
			c = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"),serverIds.toArray(longArray),QueryConstants.IN);
			// Room mailboxes use the mailbox filter plus RECIPIENT_TYPE_DETAILS equal to 16.
			c = c.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"),16,QueryConstants.EQUAL));
		} else if(objectType.equalsIgnoreCase("publicfolder")) { 
			List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
			Long[] longArray = new Long[serverIds.size()]; 
			c = new Criteria(Column.getColumn("PublicFolderProperties", "SERVER_ID"),serverIds.toArray(longArray),QueryConstants.IN);
		} else if(objectType.equalsIgnoreCase("server")) {
			List<Long> casServers = new ArrayList<Long>();
			List<Long> mailboxServers = new ArrayList<Long>();
			Long[] longArray = null;
			List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
			// A server joins the CAS list when the category's input list contains 6 and the CAS
			// role is installed. It joins the mailbox list when the input list contains 5 and the
			// Mailbox role is installed, so one server can be in both lists.
			for(Long serverId : serverIds) { if(AuditCategoryHandler.getInstance().getInputList(categoryId).contains(6L) && ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.CAS, ExchangeServerUtil.getServerVersion(serverId))) { casServers.add(serverId); }
			if(AuditCategoryHandler.getInstance().getInputList(categoryId).contains(5L) && ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.Mailbox, ExchangeServerUtil.getServerVersion(serverId))) { mailboxServers.add(serverId); }
		}
		// 6 takes precedence over 5: an input list holding both {5, 6} filters on CAS servers
		// only, and a list holding neither filters on all supported servers.
		if(AuditCategoryHandler.getInstance().getInputList(categoryId).contains(6L)) { longArray
		= new Long[casServers.size()]; c = new Criteria(Column.getColumn("Servers", "SERVER_ID"),casServers.toArray(longArray),QueryConstants.IN); }
		else if(AuditCategoryHandler.getInstance().getInputList(categoryId).contains(5L)) { longArray
		= new Long[mailboxServers.size()]; c = new Criteria(Column.getColumn("Servers", "SERVER_ID"),mailboxServers.toArray(longArray),QueryConstants.IN);
		} else { longArray = new Long[serverIds.size()]; c = new Criteria(Column.getColumn("Servers", "SERVER_ID"),serverIds.toArray(longArray), QueryConstants.IN); }
		} 
		return c;
	}


}
