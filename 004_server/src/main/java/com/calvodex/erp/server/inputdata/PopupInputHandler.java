/*
 * Implements InputHandler for popup components: it turns a JSON selection into rows, reads those
 * rows back, and lists the objects still open for selection. Selections are split by key. Four
 * fixed UI types go to UIInput plus a value table named by InputClientHandler's input-type map.
 * Every other key is an object class whose ids go to the input table named by the object-class
 * map. Reading back follows ObjectsInput rows only. getSelList queries each object class's base
 * table for the org's objects not yet chosen, narrowed to servers whose versions the audit
 * category supports.
 */
package com.calvodex.erp.server.inputdata;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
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
    /**
     * Adds one InputDataComponentMap row. Then, for each key, it adds either a UIInput row plus a
     * value row, or an ObjectsInput row plus one row per selected object. Child rows take the
     * holder from the map row's INPUT_DATA_ID, so they share its key once saved. An exception
     * stops the loop and is thrown to the caller; rows already added stay in inputDataComp.
     */
    @Override
    public void saveInputs(DataObject inputDataComp, JSONObject selectedInputs, Object inputId, Long inputClientId) throws Exception {
        // The map row links the whole input record (inputId) to this component. Its INPUT_DATA_ID
        // holder is what every later child row points to.
        Row row = new Row("InputDataComponentMap");
        UniqueValueHolder inputDataId = (UniqueValueHolder) row.get("INPUT_DATA_ID");
        row.set("INPUT_ID", inputId);
        row.set("INPUT_COMPONENT_ID", inputClientId);
        inputDataComp.addRow(row);
        Iterator objClass = selectedInputs.keys();
         try{
             while(objClass.hasNext()){
                 String objClassKey = (String) objClass.next();
                 // These four keys are UI values stored as text. Any other key is treated as an
                 // object class and must exist in ADObjects, or addInputs throws
                 // NullPointerException.
                 if(objClassKey.equals("period") || objClassKey.equals("text") || objClassKey.equals("relational")
                         || objClassKey.equals("boolean")){
                     Row r = new Row("UIInput");
                     r.set("INPUT_DATA_ID", inputDataId);
                     r.set("INPUT_TYPE", objClassKey);
                     inputDataComp.addRow(r);
                     // The value is stored in its string form, so a nested JSON object is saved as
                     // its JSON text.
                     String inputJson = selectedInputs.get(objClassKey).toString();
                     if(inputJson != null){
                     adduiInputs(inputDataComp,objClassKey,inputDataId,inputJson);
                     }
                 }
          else{
                Row r = new Row("ObjectsInput");
                r.set("INPUT_DATA_ID", inputDataId);
                r.set("OBJECT_CLASS", objClassKey);
                inputDataComp.addRow(r);
                // The value must parse as a JSON object that maps object id to display text. An
                // empty object still leaves the ObjectsInput row but adds no child rows.
                JSONObject inputJson = new JSONObject(selectedInputs.get(objClassKey).toString());
                if(inputJson.length() != 0){
                     addInputs(inputDataComp,objClassKey,inputDataId,inputJson);
          }
                 }
}
         }
     catch(Exception e){
         e.printStackTrace();
         throw e;
     }
    }

    private static void addInputs(DataObject inputDataComp, String objectClass, Object inputDataId, JSONObject inputJson) throws Exception {
        // Finds the class's input table in the cached ADObjects map. An unknown class gives a null
        // map and a NullPointerException here.
        HashMap tableDetails = InputClientHandler.getInstance().getADObjectDetails(objectClass);
        String inputTable = (String) tableDetails.get("inputTable");
        // Relies on the input table having exactly two columns besides INPUT_DATA_ID, in metadata
        // order. The first column gets the object id and the second gets its display text.
        String[] columnList = getColumnList(inputTable);
        Iterator inputKey = inputJson.keys();
        while (inputKey.hasNext()) {
            String id = (String) inputKey.next();
            Row inputTableRow = new Row(inputTable);
            inputTableRow.set("INPUT_DATA_ID", inputDataId);
            // Tables whose name contains OUInputs keep the id as text. All others parse it as a
            // long, so a key "42" becomes 42L and a non-numeric key throws NumberFormatException.
            if (inputTable.contains("OUInputs")) {
                inputTableRow.set(columnList[0], id);
            } else {
                inputTableRow.set(columnList[0], Long.valueOf(Long.parseLong(id)));
            }
            // Each key in inputJson becomes one row. optString stores the value as a string, or
            // null when the value is JSON null.
            inputTableRow.set(columnList[1], inputJson.optString(id, null));
            inputDataComp.addRow(inputTableRow);
        }
    }
    
    private static void adduiInputs(DataObject inputDataComp, String objectClass, Object inputDataId, String inputJson) throws Exception {
        // Gets the value table for this UI type from the cached InputTypes map. Each UI key adds
        // exactly one value row.
        String tablename = InputClientHandler.getInstance().getuiinputDetails(objectClass);
                Row inputTableRow = new Row(tablename);
                inputTableRow.set("INPUT_DATA_ID", inputDataId);
                inputTableRow.set("VALUE",inputJson);
                inputDataComp.addRow(inputTableRow);
    }

    /**
     * Drops INPUT_DATA_ID from the table's column names, case-insensitively, and keeps the rest in
     * order, so columns INPUT_DATA_ID, A, B give [A, B]. The array is one shorter than the column
     * count, so the table must have exactly one INPUT_DATA_ID column or the copy overruns it.
     */
    private static String[] getColumnList(String inputTable) throws Exception {
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(inputTable);
        ArrayList columnNameList = (ArrayList) tableDef.getColumnNames();
        String[] columnList = new String[columnNameList.size() - 1];
        int j = 0;
        for (int i = 0; i < columnNameList.size(); i++) {
            String columnName = (String) columnNameList.get(i);
            if (!columnName.equalsIgnoreCase("INPUT_DATA_ID")) {
                columnList[j++] = columnName;
            }
        }
        return columnList;
    }

    /**
     * Returns a map from each object class saved under inputDataID to a DataObject of its rows in
     * that class's input table. Only ObjectsInput is read, so UI values saved through UIInput are
     * left out. An id with no rows gives an empty map.
     */
    @Override
    public HashMap getInputs(Long inputDataID) throws Exception {
        HashMap selectedInputs = new HashMap();
        String objectsInputTable = "ObjectsInput";
        Criteria c = new Criteria(Column.getColumn(objectsInputTable, "INPUT_DATA_ID"), inputDataID, QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistence().get(objectsInputTable, c);
        Iterator iterator = dataObject.getRows(objectsInputTable);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String objectClass = (String) row.get("OBJECT_CLASS");
            selectedInputs.put(objectClass, getDataObject(objectClass, inputDataID));
        }
        return selectedInputs;
    }

    private static DataObject getDataObject(String objectClass, Long inputDataId) throws Exception {
        HashMap adObjectDetails = InputClientHandler.getInstance().getADObjectDetails(objectClass);
        String inputTable = (String) adObjectDetails.get("inputTable");
        Criteria crit = new Criteria(Column.getColumn(inputTable, "INPUT_DATA_ID"), inputDataId, QueryConstants.EQUAL);
        // Mailbox input rows are joined to Mailbox and kept only where MANAGED is true, so rows
        // for unmanaged mailboxes drop out. The returned DataObject also carries the matching
        // Mailbox rows.
        if (inputTable.equalsIgnoreCase("MailboxInputs")) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(inputTable));
            sq.addSelectColumn(Column.getColumn("MailboxInputs", "*"));
            Join join = new Join("MailboxInputs", "Mailbox", new String[]{"MAILBOX_ID"}, new String[]{"MAILBOX_ID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            sq.addSelectColumn(Column.getColumn("Mailbox", "*"));
            crit = crit.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), Boolean.valueOf(true), QueryConstants.EQUAL));
            sq.setCriteria(crit);
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            return dataObject;
        }
        // Input tables for other classes are read directly and filtered only by INPUT_DATA_ID.
        DataObject dataObject = CommonUtil.getPersistence().get(inputTable, crit);
        return dataObject;
    }

    /**
     * For each object class key in unList, returns a JSON object that maps ids to display names
     * for the org's objects not already listed under that key. For example, unList {"X": {"12":
     * "a"}} yields {"X": {...}} holding every other matching id of class X in orgId, without 12.
     */
    @Override
    public JSONObject getSelList(JSONObject unList, Long orgId, String objectType, Long categoryId) throws Exception {
        JSONObject listSelected = new JSONObject();
        try {
            Iterator itr = unList.keys();
            while (itr.hasNext()) {
                JSONObject selList = new JSONObject();
                String objclass = (String) itr.next();
                // Each value must be a JSON object, or its string form, whose keys are the ids
                // already selected. Only the keys are used.
                JSONObject unsel = new JSONObject(unList.optString(objclass, null));
                ArrayList<String> ar = new ArrayList<>();
                Iterator it = unsel.keys();
                while (it.hasNext()) {
                    String id = (String) it.next();
                    ar.add(id);
                }
                String name = "ADObjects";
                Table.getTable(name);
                Criteria c = new Criteria(Column.getColumn(name, "OBJECT_CLASS"), objclass, QueryConstants.EQUAL);
                DataObject tableDetails = CommonUtil.getPersistence().get(name, c);
                // getRow returns the first ADObjects row for the class. BASE_TABLE_ID names the
                // base table's id column, and UNIQUE_DISPLAY_COLUMN names its label column.
                Row r = tableDetails.getRow(name);
                String adTable = (String) r.get("BASE_TABLE_NAME");
                String tableId = (String) r.get("BASE_TABLE_ID");
                String uniqueDisplayColumn = (String) r.get("UNIQUE_DISPLAY_COLUMN");
                Table t = Table.getTable(adTable);
                SelectQuery sq = new SelectQueryImpl(t);
                Column c1 = Column.getColumn(adTable, tableId);
                Column c2 = Column.getColumn(adTable, uniqueDisplayColumn);
                ArrayList cols = new ArrayList();
                cols.add(c1);
                cols.add(c2);
                sq.addSelectColumns(cols);
                // Excludes the ids already chosen, then limits the rows to orgId and to servers of
                // supported versions. The three criteria are ANDed together.
                Criteria cri1 = new Criteria(c1, ar.toArray(), QueryConstants.NOT_IN);
                cri1 = cri1.and(new Criteria(Column.getColumn(adTable, "ORG_ID"), orgId, QueryConstants.EQUAL));
                cri1 = cri1.and(getSupportedVersionCriteria(objectType,categoryId));
                sq.setCriteria(cri1);
                DataObject dao = CommonUtil.getPersistence().get(sq);
                Iterator ite = dao.getRows(adTable);
                while (ite.hasNext()) {
                    Row ro = (Row) ite.next();
                    // The id column is read as Long, so the base table's id must be a long-typed
                    // column. The label is stored under the id's string form.
                    Long eleId = (Long) ro.get(tableId);
                    String eleDn = (String) ro.get(uniqueDisplayColumn);
                    selList.put(eleId.toString(), eleDn);
                }
                listSelected.put(objclass, selList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return listSelected;
    }


    /**
     * Picks the table whose SERVER_ID to filter from the object type, matched ignoring case, and
     * limits it to server ids for the versions the category supports. An objectType outside the
     * five listed returns null.
     */
    private static Criteria getSupportedVersionCriteria(String objectType, Long categoryId) {
        Criteria c = null;
        if(objectType.equalsIgnoreCase("database")) {
            List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
            Long[] longArray = new Long[serverIds.size()];
            c = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), serverIds.toArray(longArray), QueryConstants.IN);
        } else if(objectType.equalsIgnoreCase("mailbox")) {
            List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
            Long[] longArray = new Long[serverIds.size()];
            c = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverIds.toArray(longArray), QueryConstants.IN);
        } else if(objectType.equalsIgnoreCase("roommailbox")) {
            List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
            Long[] longArray = new Long[serverIds.size()];
            c = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverIds.toArray(longArray), QueryConstants.IN);
            // Room mailboxes add a RECIPIENT_TYPE_DETAILS filter on top of the server filter.
            c = c.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), Integer.valueOf(16), QueryConstants.EQUAL));
        } else if(objectType.equalsIgnoreCase("publicfolder")) {
            List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
            Long[] longArray = new Long[serverIds.size()];
            c = new Criteria(Column.getColumn("PublicFolderProperties", "SERVER_ID"), serverIds.toArray(longArray), QueryConstants.IN);
        } else if(objectType.equalsIgnoreCase("server")) {
            List<Long> casServers = new ArrayList();
            List<Long> mailboxServers = new ArrayList();
            Long[] longArray = null;
            List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
            // Servers are sorted into the two lists by installed role, and only when the
            // category's input list asks for that role.
            for (Long serverId : serverIds) {
                if (AuditCategoryHandler.getInstance().getInputList(categoryId).contains(6l) && ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.CAS,ExchangeServerUtil.getServerVersion(serverId), null)) {
                    casServers.add(serverId);
                }
                if (AuditCategoryHandler.getInstance().getInputList(categoryId).contains(5l) && ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.Mailbox, ExchangeServerUtil.getServerVersion(serverId), null)) {
                    mailboxServers.add(serverId);
                }
            }
            // Input 6 is checked first, so a list holding both 6 and 5 uses only CAS servers. With
            // neither, every supported server is kept. For example, input list [5] with servers 1
            // and 2, where only 2 has the Mailbox role, gives SERVER_ID IN (2).
            if (AuditCategoryHandler.getInstance().getInputList(categoryId).contains(6l)) {
                longArray = new Long[casServers.size()];
                c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), casServers.toArray(longArray), QueryConstants.IN);
            } else if (AuditCategoryHandler.getInstance().getInputList(categoryId).contains(5l)) {
                longArray = new Long[mailboxServers.size()];
                c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), mailboxServers.toArray(longArray), QueryConstants.IN);
            } else {
                longArray = new Long[serverIds.size()];
                c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverIds.toArray(longArray), QueryConstants.IN);
            }
        }
        return c;
    }
}
