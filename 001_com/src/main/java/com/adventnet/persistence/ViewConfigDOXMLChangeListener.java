/*
 * Adjusts the diff DataObject that a DOXML migration is about to apply, and in some cases applies
 * it directly. preInvoke checks the XML file name and whether the system property
 * "UpdateOperation" is "2", which it treats as a revert. For viewconfigurations.xml it writes the
 * diff itself through the Persistence bean. During a revert it holds back the FetchTableExample
 * view rows found in tableviews.xml in instance fields, and adds them back once the
 * uicomponents.xml diff contains ACFetchTable, so tableviews.xml must be seen first on the same
 * instance. ACColumnConfiguration changes are copied into a cached ACTableColumns DataObject,
 * which postInvoke then writes.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ViewConfigDOXMLChangeListener extends DefaultDOXMLChangeListener{

    /**
     * Every ACTableColumns row, loaded by preInvoke when the diff touches ACColumnConfiguration;
     * edited in memory by addRow, deleteRow and updateRow, and written and cleared by postInvoke.
     */
    private DataObject tableColumnsDO = null;
    /**
     * Set only when getNoNavig_Top_10_20_id inserts the navigation row itself, so a later
     * viewconfigurations.xml revert can drop its own insert of that name.
     */
    private boolean is_NONAVIG_entry_added = false;
    /**
     * Rows held back from the tableviews.xml revert until the uicomponents.xml revert supplies the
     * component they need; all four are reset to null after they are re-added.
     */
    private Row viewConfigurationRow = null;
    private Row webViewConfigRow = null;
    private Row acTableViewConfigRow = null;
    private Row acTabChildConfigRow = null;

    private static final Logger OUT = Logger.getLogger(ViewConfigDOXMLChangeListener.class.getName());
    
    
    @Override
    public boolean preInvoke(String xmlFileName, XmlChangeNotifyObject doXmlChangeNotifyObject) throws Exception {
        OUT.info("Entering into ViewConfigDOXMLChangeListener preInvoke method.");
        DataObject diffDO = doXmlChangeNotifyObject.getXMLDiffDO();
        // The property defaults to "1", so a revert is assumed only when it is explicitly "2".
        boolean isRevert = System.getProperty("UpdateOperation", String.valueOf(1)).equals(String.valueOf(2));
        if(xmlFileName.contains("conf/ClientComponents/viewconfigurations.xml")) {
            // The flag can be true only if an earlier call already created the Nonavig_Top_10_20
            // row, so the same name is not inserted a second time.
            if (isRevert && is_NONAVIG_entry_added) {
                // Skip updating table ACNavigationConfiguration row for the name Nonavig_Top_10_20
                // which was added manually to skip, delete the row from the DiffDO and proceed 
                java.util.Map newRows = ((WritableDataObject)diffDO).getActionsFor("insert");
                List<ActionInfo> actionInfoList = (List<ActionInfo>) newRows.get("ACNavigationConfiguration");
                if (actionInfoList != null) {
                    for (ActionInfo info : actionInfoList) {
                        Row acNavigationConfigRow = info.getValue();
                        if ((acNavigationConfigRow.get("NAME")) != null && (acNavigationConfigRow.get("NAME").equals("Nonavig_Top_10_20"))) {
                            OUT.info("Skipped \"ACNavigationConfiguration\" row addition for \"Nonavig_Top_10_20\" NAME value.");
                            // The loop breaks right after the removal, so the for-each iterator is
                            // never advanced over the changed list.
                            actionInfoList.remove(info);
                            break;
                        }
                    }
                }
            }
            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            OUT.log(Level.INFO, "Updating changes via Persistence.update() API.");
            // The diff is re-read from the notify object, so it includes the removal above.
            persistence.update(doXmlChangeNotifyObject.getXMLDiffDO());
            // Returning here skips every later step of this method, including the superclass call,
            // for this file.
            return false;
        }
        // Only the first FetchTableExample view insert is held back, together with the first row
        // in each dependent table that points at its VIEWNAME_NO.
        if (isRevert && xmlFileName.contains("conf/MickeyClientTutorial/examples/tableviews.xml")) {
            java.util.Map newRows = ((WritableDataObject)diffDO).getActionsFor("insert");
            List<ActionInfo> actionInfoList = (List<ActionInfo>) newRows.get("ViewConfiguration");
            if (actionInfoList != null) {
                for (ActionInfo info : actionInfoList) {
                    Row row = info.getValue();
                    String viewName = (String)row.get("VIEWNAME");
                    if (viewName.equals("FetchTableExample")) {
                        viewConfigurationRow = row;
                        OUT.info("Skipped row addition :: "+viewConfigurationRow);
                        actionInfoList.remove(info);
                        break;
                    }
                }
            }
            // The dependent rows are matched only when the view row was found; each table uses its
            // own column to refer to the view.
            if (viewConfigurationRow != null) {
                actionInfoList = (List<ActionInfo>) newRows.get("WebViewConfig");
                if (actionInfoList != null) {
                    for (ActionInfo info : actionInfoList) {
                        Row row = info.getValue();
                        // WebViewConfig links to the view through VIEWNAME, ACTableViewConfig
                        // through NAME and ACTabChildConfig through CHILDVIEWNAME, all compared
                        // with the held view's VIEWNAME_NO.
                        if (row.get("VIEWNAME").equals(viewConfigurationRow.get("VIEWNAME_NO"))) {
                            webViewConfigRow = row;
                            OUT.info("Skipped row addition :: "+webViewConfigRow);
                            actionInfoList.remove(info);
                            break;
                        }
                    }
                }
                actionInfoList = (List<ActionInfo>) newRows.get("ACTableViewConfig");
                if (actionInfoList != null) {
                    for (ActionInfo info : actionInfoList) {
                        Row row = info.getValue();
                        if (row.get("NAME").equals(viewConfigurationRow.get("VIEWNAME_NO"))) {
                            acTableViewConfigRow = row;
                            OUT.info("Skipped row addition :: "+acTableViewConfigRow);
                            actionInfoList.remove(info);
                            break;
                        }
                    }
                }
                actionInfoList = (List<ActionInfo>) newRows.get("ACTabChildConfig");
                if (actionInfoList != null) {
                    for (ActionInfo info : actionInfoList) {
                        Row row = info.getValue();
                        if (row.get("CHILDVIEWNAME").equals(viewConfigurationRow.get("VIEWNAME_NO"))) {
                            acTabChildConfigRow = row;
                            OUT.info("Skipped row addition :: "+acTabChildConfigRow);
                            actionInfoList.remove(info);
                            break ;
                        }
                    }
                }
            }
        }
        else if (isRevert && xmlFileName.contains("conf/ClientComponents/uicomponents.xml")) {
            java.util.Map newRows = ((WritableDataObject)diffDO).getActionsFor("insert");
            List<ActionInfo> actionInfoList = (List<ActionInfo>) newRows.get("UIComponent");
            Row uiComponentRow = null;
            if (actionInfoList != null) {
                for (ActionInfo info : actionInfoList) {
                    Row row = info.getValue();
                    // The UIComponent row stays in the diff; it is only read so that its NAME_NO
                    // can be copied into the held view row.
                    if (((String)row.get("NAME")).equals("ACFetchTable")) {
                        uiComponentRow = row;
                        break;
                    }
                }
            }
            // Both conditions are needed: without a held view there is nothing to restore, and
            // without the component row COMPONENTNAME could not be set.
            if (uiComponentRow != null && viewConfigurationRow != null) {
                OUT.info("Adding skipped rows");
                // The view's COMPONENTNAME is set to the generated NAME_NO of the ACFetchTable
                // component before the view row goes back into the diff.
                viewConfigurationRow.set("COMPONENTNAME", uiComponentRow.get("NAME_NO"));	                
                OUT.info(""+viewConfigurationRow);
                diffDO.addRow(viewConfigurationRow);
                OUT.info(""+webViewConfigRow);
                diffDO.addRow(webViewConfigRow);                
                OUT.info(""+acTableViewConfigRow);
                diffDO.addRow(acTableViewConfigRow);                
                OUT.info(""+acTabChildConfigRow);
                diffDO.addRow(acTabChildConfigRow);
                // The fields are cleared so that a second uicomponents.xml diff does not add the
                // same rows again.
                viewConfigurationRow = null;
                webViewConfigRow = null;
                acTableViewConfigRow = null;
                acTabChildConfigRow = null;
            }
        }
        // During a revert, a NAVIGATIONCONFIG that holds the name "Nonavig_Top_10_20" is replaced
        // by the numeric id of that navigation row. For example, if the lookup returns NAME_NO
        // 501, the column becomes 501. Inserts and updates are handled the same way.
        if (isRevert) { // handle for reverting the changes
            if (diffDO.containsTable("ACTableViewConfig")) {
                // Handle for insert-action
                java.util.Map newRows = ((WritableDataObject)diffDO).getActionsFor("insert");
                if (newRows != null) {
                    List<ActionInfo> actionInfoList = (List<ActionInfo>) newRows.get("ACTableViewConfig");
                    if(actionInfoList != null) {
                        for (ActionInfo info : actionInfoList) {
                            Row acTableViewConfigInsertRow = info.getValue();                        
                            if (acTableViewConfigInsertRow.get("NAVIGATIONCONFIG") != null && acTableViewConfigInsertRow.get("NAVIGATIONCONFIG").equals("Nonavig_Top_10_20")) {
                                OUT.info("Started handling for Nonavig_Top_10_20 during INSERT");
                                acTableViewConfigInsertRow.set("NAVIGATIONCONFIG", getNoNavig_Top_10_20_id()); // If the value is the same as 'Nonavig_Top_10_20' then get and set the id for ACNavigationConfiguration 
                                // updateRow records the changed value for the row in the diff.
                                diffDO.updateRow(acTableViewConfigInsertRow);
                            }
                        }
                    }
                }

                // Handle for update-action
                java.util.Map updateRows = ((WritableDataObject)diffDO).getActionsFor("update");
                if (updateRows != null) {
                    List<ActionInfo> actionInfoList = (List<ActionInfo>) updateRows.get("ACTableViewConfig");
                    if (actionInfoList != null) {
                        for (ActionInfo info : actionInfoList) {
                            Row acTableViewConfigUpdateRow = info.getValue();                        
                            if (acTableViewConfigUpdateRow.get("NAVIGATIONCONFIG") != null && acTableViewConfigUpdateRow.get("NAVIGATIONCONFIG").equals("Nonavig_Top_10_20")) {
                                OUT.info("Started handling for Nonavig_Top_10_20 during UPDATE");
                                acTableViewConfigUpdateRow.set("NAVIGATIONCONFIG", getNoNavig_Top_10_20_id());	// If the value is the same as 'Nonavig_Top_10_20' then get and set the id for ACNavigationConfiguration 
                                diffDO.updateRow(acTableViewConfigUpdateRow);
                            }
                        }
                    }
                }
            }
            else {
                OUT.info("There isn't any rows for 'ACTableViewConfig' table in this DO.");
            }
        }
        // The whole ACTableColumns table is loaded once. The inserts, deletes and updates of
        // ACColumnConfiguration are then applied to it in that order, and the result is kept until
        // postInvoke.
        if(diffDO.containsTable("ACColumnConfiguration")) {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ACTableColumns"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            this.tableColumnsDO = DataAccess.get(selectQuery);
            try {
                HashMap operInfo = ((WritableDataObject) diffDO).getActionsFor("insert");
                if (operInfo != null) {
                    insertForView(operInfo);
                }
                operInfo = ((WritableDataObject) diffDO).getActionsFor("delete");
                if (operInfo != null) {
                    deleteForView(operInfo);
                }
                operInfo = ((WritableDataObject) diffDO).getActionsFor("update");
                if (operInfo != null) {
                    updateForView(operInfo);
                }
            } catch (final Exception e) {
                // The exception is rethrown unchanged, so any failure leaves tableColumnsDO loaded
                // but not written.
                throw e;
            }
        }       
        // Every path except viewconfigurations.xml ends with the superclass handling of the
        // changed diff.
        return super.preInvoke(xmlFileName, doXmlChangeNotifyObject);
    }
    
    /**
     * Cached id of the Nonavig_Top_10_20 navigation row; once set it is reused for the life of
     * this instance without querying again.
     */
    Long id = null;
    
    /**
     * <p>
     * Method that returns id value of ACNavigationConfiguration table for the name "Nonavig_Top_10_20".
     * If the row exists, its id is returned, else the row and its UVHValues entry are added and the new id is returned.
     * </p>
     * @return long
     * @throws DataAccessException
     */
    private long getNoNavig_Top_10_20_id() throws DataAccessException {
        if (id != null) {
			return id; // Caching of results.
		} else {
            DataObject acNavigationConfigurationDO = DataAccess.get("ACNavigationConfiguration", new Criteria(Column.getColumn("ACNavigationConfiguration", "NAME"), "Nonavig_Top_10_20", QueryConstants.EQUAL));
            // The loop returns on the first matching row; the code after it runs only when no row
            // has that name.
            for (@SuppressWarnings("unchecked") Iterator<Row> acNavigationConfigurationRows = acNavigationConfigurationDO.getRows("ACNavigationConfiguration"); acNavigationConfigurationRows.hasNext();) {
				Row acNavigationConfigurationRow = acNavigationConfigurationRows.next();
                id = (Long) acNavigationConfigurationRow.get("NAME_NO");
				return id;
			}
            // Adding Nonavig_Top_10_20 value in ACNavigationConfiguration table and its corresponding UVHValues entry
			Row row = new Row("ACNavigationConfiguration");
			row.set("NAME", "Nonavig_Top_10_20");
			row.set("NAVIGATIONTYPE", "NONAVIG");
			row.set("ORIENTATION", "TOP");
			DataObject newDO = new WritableDataObject();
			newDO.addRow(row);
			// Generated values are filled before the add, so NAME_NO is known in time to be stored
			// in the UVHValues row and returned.
			DataAccess.fillGeneratedValues(newDO);
            OUT.info("Adding Nonavig_Top_10_20 entry in UVHValues table");
            // The URL is matched with LIKE and a leading wildcard, so any path that ends in
            // viewconfigurations.xml gives the FILEID.
            long fileId = (Long) DataAccess.get("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), "*conf/ClientComponents/viewconfigurations.xml", QueryConstants.LIKE)).getFirstRow("ConfFile").get("FILEID");
			Row uvhRow = new Row("UVHValues");
            uvhRow.set("FILEID", fileId);
			// The pattern ties the generated NAME_NO to the name Nonavig_Top_10_20 for the
			// viewconfigurations.xml file.
			uvhRow.set("PATTERN", "ACNavigationConfiguration:name_no:Nonavig_Top_10_20");
			uvhRow.set("GENVALUES", row.get("NAME_NO"));
			uvhRow.set("TABLE_NAME", "ACNavigationConfiguration");
			uvhRow.set("COLUMN_NAME", "NAME_NO");
			newDO.addRow(uvhRow);
			// The navigation row and its UVHValues row are written in one add call.
			DataAccess.add(newDO);
			// The flag makes the viewconfigurations.xml revert drop its own insert of this name.
			is_NONAVIG_entry_added = true;
            id = (Long) row.get("NAME_NO");
            return id;
        }
    }

    /**
     * Writes the column changes that preInvoke collected, then clears the field so the next file
     * starts without them; nothing is written when preInvoke did not load the table.
     */
    @Override
    public void postInvoke(final String xmlFileName, final DataObject dataObject) throws Exception {
        if (tableColumnsDO != null) {
            DataAccess.update(tableColumnsDO);
            tableColumnsDO = null;
        }
        super.postInvoke(xmlFileName, dataObject);
    }

    /**
     * Finds every view whose ACTableViewConfig.COLUMNCONFIGLIST equals the CONFIGNAME of the given
     * column configuration row. The inner join on VIEWNAME_NO = NAME leaves out views without an
     * ACTableViewConfig row, and the ViewConfiguration rows returned carry CUSTOMIZETYPE,
     * VIEWNAME_NO and VIEWNAME.
     */
    private Iterator getViewConfigIterator(final Row columnConfigRow) throws Exception {
        final Long columnConfig = (Long) columnConfigRow.get("CONFIGNAME");
        final SelectQuery viewQuery = new SelectQueryImpl(Table.getTable("ViewConfiguration"));
        viewQuery.addSelectColumn(Column.getColumn("ViewConfiguration", "CUSTOMIZETYPE"));
        viewQuery.addSelectColumn(Column.getColumn("ViewConfiguration", "VIEWNAME_NO"));
        viewQuery.addSelectColumn(Column.getColumn("ViewConfiguration", "VIEWNAME"));
        viewQuery.addSelectColumn(Column.getColumn("ACTableViewConfig", "NAME"));
        viewQuery.addSelectColumn(Column.getColumn("ACTableViewConfig", "COLUMNCONFIGLIST"));
        viewQuery.addJoin(new Join("ViewConfiguration", "ACTableViewConfig", new String[] { "VIEWNAME_NO" }, new String[] { "NAME" }, Join.INNER_JOIN));
        viewQuery.setCriteria(new Criteria(Column.getColumn("ACTableViewConfig", "COLUMNCONFIGLIST"), columnConfig, QueryConstants.EQUAL));
        final DataObject tableViewConfig = DataAccess.get(viewQuery);
        return tableViewConfig.getRows("ViewConfiguration");
    }
    
    /**
     * Returns the largest COLUMNINDEX in the given rows; for indexes 0, 1 and 4 it returns 4.
     * Collections.max throws on an empty list, so callers pass at least one row.
     */
    private Object getMaxIdx(final DataObject subDO) throws DataAccessException {
        final Iterator itr = subDO.get("ACTableColumns", "COLUMNINDEX");
        final ArrayList idxList = new ArrayList();
        while (itr.hasNext()) {
            idxList.add(itr.next());
        }
        return Collections.max(idxList);
    }
    
    /**
     * Appends the inserted column to one view as a hidden column after the view's last index. For
     * example, with indexes 1, 2 and 3 the new row gets COLUMNINDEX 4. A view with no cached
     * ACTableColumns rows gets nothing.
     */
    private void addRow(final Long viewNameNo, final Row insertRow) throws Exception {
        final Criteria crit = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewNameNo, QueryConstants.EQUAL);
        final Iterator rowsIterator = this.tableColumnsDO.getRows("ACTableColumns", crit);
        if (rowsIterator.hasNext()) {
            // The matching rows are copied into their own DataObject so the maximum is taken over
            // this view only.
            final DataObject subDO = new WritableDataObject(rowsIterator);
            final Object idxMax = this.getMaxIdx(subDO);
            final Row actableColumnsRow = new Row("ACTableColumns");
            actableColumnsRow.set("VIEWNAME", viewNameNo);
            actableColumnsRow.set("COLUMNINDEX", (int)idxMax + 1);
            actableColumnsRow.set("COLUMNALIAS", insertRow.get("COLUMNALIAS"));
            actableColumnsRow.set("DISPLAYNAME", insertRow.get("DISPLAYNAME"));
            actableColumnsRow.set("VISIBLE", false);
            this.tableColumnsDO.addRow(actableColumnsRow);
        }
    }
    
    /**
     * Removes from the cache the row of this view whose COLUMNALIAS equals the deleted column's
     * alias.
     */
    private void deleteRow(final Long viewNameNo, final Row deleteRow) throws Exception {
        Criteria crit1 = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewNameNo, QueryConstants.EQUAL);
        final Criteria crit2 = new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), deleteRow.get("COLUMNALIAS"), QueryConstants.EQUAL);
        crit1 = crit1.and(crit2);
        this.tableColumnsDO.deleteRows("ACTableColumns", crit1);
    }
    
    /**
     * Applies an update to one view's column only where that column still has the value it had
     * before the change. For example, with DISPLAYNAME changed from "Name" to "Full Name", a view
     * still showing "Name" gets "Full Name", while a view showing "My Name" keeps it. A view with
     * no matching row is left alone.
     */
    private void updateRow(final Long viewNameNo, final Row updateRow, final boolean isPersView) throws Exception {
        Criteria crit1 = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewNameNo, QueryConstants.EQUAL);
        final Criteria crit2 = new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), updateRow.get("COLUMNALIAS"), QueryConstants.EQUAL);
        crit1 = crit1.and(crit2);
        final Row rowToModify = this.tableColumnsDO.getRow("ACTableColumns", crit1);
        if (rowToModify != null) {
            // For personal views only DISPLAYNAME is carried over, and the row is marked updated
            // only when it changed.
            if (isPersView) {
                if (rowToModify.get("DISPLAYNAME").equals(updateRow.getOriginalValue("DISPLAYNAME"))) {
                    rowToModify.set("DISPLAYNAME", updateRow.get("DISPLAYNAME"));
                    this.tableColumnsDO.updateRow(rowToModify);
                }
            }
            else {
                // For other views DISPLAYNAME and VISIBLE are checked one by one, and the row is
                // marked updated even when neither value changed.
                if (rowToModify.get("DISPLAYNAME").equals(updateRow.getOriginalValue("DISPLAYNAME"))) {
                    rowToModify.set("DISPLAYNAME", updateRow.get("DISPLAYNAME"));
                }
                if (rowToModify.get("VISIBLE").equals(updateRow.getOriginalValue("VISIBLE"))) {
                    rowToModify.set("VISIBLE", updateRow.get("VISIBLE"));
                }
                this.tableColumnsDO.updateRow(rowToModify);
            }
        }
    }
    
    /**
     * Each inserted ACColumnConfiguration row adds a hidden column to every view using that
     * configuration. Unlike delete and update, CUSTOMIZETYPE is not checked here.
     */
    private void insertForView(final HashMap operInfo) throws Exception {
        final Set tableNames = operInfo.keySet();
        if (tableNames.contains("ACColumnConfiguration")) {
            final Iterator actionInfoIterator = ((List)operInfo.get("ACColumnConfiguration")).iterator();
            while (actionInfoIterator.hasNext()) {
                final ActionInfo info = (ActionInfo)actionInfoIterator.next();
                final Row insertRow = info.getValue();
                final Iterator viewConfigIterator = this.getViewConfigIterator(insertRow);
                while (viewConfigIterator.hasNext()) {
                    final Row viewConfigRow = (Row)viewConfigIterator.next();
                    final Long viewNameNo = (Long)viewConfigRow.get("VIEWNAME_NO");
                    this.addRow(viewNameNo, insertRow);
                }
            }
        }
    }
    
    /**
     * Each deleted ACColumnConfiguration row removes the column with the same alias from the views
     * using that configuration.
     */
    private void deleteForView(final HashMap operInfo) throws Exception {
        final Set tableNames = operInfo.keySet();
        if (tableNames.contains("ACColumnConfiguration")) {
            final Iterator actionInfoIterator = ((List)operInfo.get("ACColumnConfiguration")).iterator();
            while (actionInfoIterator.hasNext()) {
                final ActionInfo info = (ActionInfo)actionInfoIterator.next();
                final Row deleteRow = info.getValue();
                final Iterator viewConfigIterator = this.getViewConfigIterator(deleteRow);
                while (viewConfigIterator.hasNext()) {
                    final Row viewConfigRow = (Row)viewConfigIterator.next();
                    final String customizeType = (String)viewConfigRow.get("CUSTOMIZETYPE");
                    final String viewName = (String)viewConfigRow.get("VIEWNAME");
                    final Long viewNameNo = (Long)viewConfigRow.get("VIEWNAME_NO");
                    // Personalized views are touched only when they are personal copies
                    if (customizeType.equalsIgnoreCase("PERSONALIZE")) {
                        if (viewName.indexOf("_PERSVIEW_") != -1) {
                            this.deleteRow(viewNameNo, deleteRow);
                        }
                        continue;
                    }
                    this.deleteRow(viewNameNo, deleteRow);
                }
            }
        }
    }
    
    /**
     * Each updated ACColumnConfiguration row is passed to updateRow for the views using that
     * configuration; isPersView is true only for PERSONALIZE views whose name contains
     * "_PERSVIEW_".
     */
    private void updateForView(final HashMap operInfo) throws Exception {
        final Set tableNames = operInfo.keySet();
        if (tableNames.contains("ACColumnConfiguration")) {
            final Iterator actionInfos = ((List)operInfo.get("ACColumnConfiguration")).iterator();
            while (actionInfos.hasNext()) {
                final ActionInfo actionInfo = (ActionInfo)actionInfos.next();
                final Row updateRow = actionInfo.getValue();
                final Iterator viewConfigIterator = this.getViewConfigIterator(updateRow);
                while (viewConfigIterator.hasNext()) {
                    final Row viewConfigRow = (Row)viewConfigIterator.next();
                    final String customizeType = (String)viewConfigRow.get("CUSTOMIZETYPE");
                    final String viewName = (String)viewConfigRow.get("VIEWNAME");
                    final Long viewNameNo = (Long)viewConfigRow.get("VIEWNAME_NO");
                    // Personalized views are touched only when they are personal copies
                    if (customizeType.equalsIgnoreCase("PERSONALIZE")) {
                        if (viewName.indexOf("_PERSVIEW_") != -1) {
                            this.updateRow(viewNameNo, updateRow, true);
                        }
                        // Other PERSONALIZE views are skipped, so their column settings do not
                        // change.
                        continue;
                    }
                    this.updateRow(viewNameNo, updateRow, false);
                }
            }
        }
    }
}
