/*
 * Adjusts the framework's XML-to-database update so that an upgrade keeps data already in the
 * installation. For each shipped XML file, preInvoke edits the computed diff object before the
 * inherited handling applies it. The build number recorded before the upgrade is read once, when
 * the class loads, into static fields. Each block in preInvoke runs only when that number is
 * missing or below the block's threshold. The private helpers each fetch the diff from the notify
 * object, prune or rebuild it, and store it back, so later steps must read it again. skipXML and
 * getPreference tune which files are updated, and the public getModifiedDataObject methods trim
 * the action lists of a given data object.
 */
package com.calvodex.erp.updatemanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.erp.server.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listener for the framework's XML migration: postInvoke only logs and delegates, while preInvoke,
 * skipXML and getPreference change behaviour according to the file name.
 */
public class ERPDOXMLChangeListener extends DefaultDOXMLChangeListener {


    /**
     * This is an instance field, so the static setOldBuildNumber cannot reach it and reports its
     * failures through printStackTrace instead.
     */
    Logger logger = Logger.getLogger(ERPDOXMLChangeListener.class.getName());
    /**
     * Build number read from product.conf when the class loads. It stays null when the file is
     * missing or the value fails to parse. Every build gate in preInvoke treats null as older than
     * all thresholds, so all blocks run.
     */
    private static Integer oldBuildNumber = null;
    /**
     * Value of the BASE_BUILD_NUMBER row in SystemParams. It stays null when the row is absent or
     * when reading product.conf failed first. That lets the below-5503 steps consider rebuilding
     * diffs from the temp copies.
     */
    private static Integer baseBuildNumber = null;
    static {
        // Runs once per class load. A failure is printed and swallowed, which leaves any field it
        // did not reach as null, so the matching gates in preInvoke all fire.
        try {
            setOldBuildNumber();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Loads product.build_number from server.home/conf/product.conf and then the base build number
     * from the database. Both reads sit in one try, so a non-numeric build number also skips the
     * database read. If the file does not exist, nothing is read and both fields keep their
     * values. Example: product.build_number=5510 and a PARAM_VALUE of 5400 give oldBuildNumber
     * 5510 and baseBuildNumber 5400.
     */
    public static void setOldBuildNumber() throws Exception{
        // If the server.home property is unset, string concatenation yields a path starting with
        // "null", so the existence check fails and nothing is loaded.
        String fileHome = System.getProperty("server.home") + File.separator + "conf";
        File productFile = new File(fileHome + File.separator + "product.conf");
        Properties productDetails = new Properties();
        if (productFile.exists()) {
            FileInputStream productConf = null;
            try {
                productConf = new FileInputStream(productFile);
                productDetails.load(productConf);

                // Get build number from product.conf
                oldBuildNumber = Integer.parseInt(productDetails.getProperty("product.build_number"));

                //Get base build number from DB
                Persistence per = CommonUtil.getPersistence();
                DataObject systemParamsDataObject = per.get("SystemParams", new Criteria(Column
                        .getColumn("SystemParams", "PARAM_NAME"), "BASE_BUILD_NUMBER",
                        QueryConstants.EQUAL));
                Row systemparamsRow = systemParamsDataObject.getRow("SystemParams");
                // Without a BASE_BUILD_NUMBER row, baseBuildNumber is left unchanged.
                if (systemparamsRow != null) {
                    baseBuildNumber = Integer.parseInt(systemparamsRow.get("PARAM_VALUE").toString());
                }
            } catch (Exception e) {
                // Errors are only printed; a field assigned before the failure keeps its new
                // value.
                e.printStackTrace();
            } finally {
                // The stream is closed on every path, but an exception from close itself
                // propagates to the caller, where the static initializer prints it.
                if (productConf != null) {
                    productConf.close();
                }
            }
        }
    }


    /**
     * Logs the file name and hands the committed data object to the inherited handling unchanged.
     */
    @Override
    public void postInvoke(String xmlFileName, DataObject commitedDO) throws Exception{
        logger.log(Level.INFO,"postInvoke For DO XML :: "+xmlFileName);
        super.postInvoke(xmlFileName, commitedDO);
    }


    /**
     * Changes the diff held by ucObj, both in place and through helpers that replace it, then
     * always defers to super.preInvoke and returns its result. The gates are cumulative. With
     * oldBuildNumber 5510, the below-5503 and below-5504 blocks are skipped. The blocks for 5511,
     * 5513, 5705, 5708, 5709 and 5711 run. The archive-config and cmdlet steps at the end run for
     * every build.
     */
    @Override
    public boolean preInvoke(String xmlFileName, XmlChangeNotifyObject ucObj) throws Exception{
        try {
            // Local reference to the current diff. Any helper that calls setXMLDiffDO with a new
            // object makes it stale, which is why it is read again after each handleOldFileEntries
            // call.
            WritableDataObject dataObjDiff = (WritableDataObject) ucObj.getXMLDiffDO();
            logger.log(Level.INFO, "preInvoke For DO XML :: " + xmlFileName);
            logger.log(Level.INFO, "Old Build number  ::"+oldBuildNumber);
            // Runs for every build and before the gated blocks. Mapping rows for deleted or
            // user-modified roles are therefore already gone when the later filters see the diff.
            handleDeletedRoles(xmlFileName, ucObj);
            // Installations below build 5503, or with no readable build number, get the largest
            // set of fixes. The base-build checks inside limit the diff rebuilds further.
            if(oldBuildNumber==null || oldBuildNumber < 5503 ) {
                logger.log(Level.INFO, "Old Build number  ::"+oldBuildNumber);
                logger.log(Level.INFO, "base Build number  ::"+baseBuildNumber);
                if(dataObjDiff.containsTable("ADSTechnicianDelegatedRoles")){
                    // A null criteria removes every ADSTechnicianDelegatedRoles row from the diff,
                    // so this upgrade writes none of them.
                    dataObjDiff.deleteRows("ADSTechnicianDelegatedRoles", (Criteria) null);
                }
                // Acts only on adstechniciansettings.xml; it keeps the diff from touching deleted
                // or user-modified roles.
                handleRoleUpdation(xmlFileName, ucObj);
                if (xmlFileName.toLowerCase().contains("adsactions.xml")){
                    // The rebuild below happens only when the base build is unknown or below 5503.
                    // It also requires that ADS_ACTIONS_PATCH_APPLIED does not yet read APPLIED in
                    // any letter case. A missing row counts as not applied.
                    if(baseBuildNumber==null || baseBuildNumber < 5503){
                        Persistence per = CommonUtil.getPersistence();
                        DataObject systemParamsDataObject = per.get("ADSProductParams", new Criteria(Column
                                .getColumn("ADSProductParams", "PARAM_NAME"), "ADS_ACTIONS_PATCH_APPLIED",
                                QueryConstants.EQUAL));
                        Row systemparamsRow = systemParamsDataObject.getRow("ADSProductParams");
                        String status = null;
                        if (systemparamsRow != null) {
                            status = systemparamsRow.get("PARAM_VALUE").toString();
                        }
                        if(status==null || !status.equalsIgnoreCase("APPLIED")) {
                            // The shipped file under conf/adsf/delegation is the new side of the
                            // rebuilt diff, and the copy in its temp subfolder is the old side.
                            // The third argument is matched against the end of Conffile.URL.
                            String xmlFileNew = System.getProperty("server.home") + File.separator + "conf" + File.separator + "adsf" + File.separator + "delegation" + File.separator + "ADSActions.xml";
                            String xmlFileOld = System.getProperty("server.home") + File.separator + "conf" + File.separator + "adsf" + File.separator + "delegation" + File.separator + "temp" + File.separator + "ADSActions.xml";
                            handleOldFileEntries(xmlFileNew,xmlFileOld,"adsf/delegation/ADSActions.xml",ucObj);
                            // Read again because handleOldFileEntries may have stored a different
                            // diff object. Without this, the delete removal below would act on the
                            // discarded one.
                            dataObjDiff = (WritableDataObject) ucObj.getXMLDiffDO();

                        }
                    }
                    // Drops every pending delete for this file, whether the diff was rebuilt or
                    // not, so rows absent from the new XML are not deleted by this update.
                    dataObjDiff.removeActionsFor("delete");
                }

                if(xmlFileName.toLowerCase().contains("adsrolevsactions.xml")){
                    if(baseBuildNumber==null || baseBuildNumber < 5503) {
                        Persistence per = CommonUtil.getPersistence();
                        DataObject systemParamsDataObject = per.get("ADSProductParams", new Criteria(Column
                                .getColumn("ADSProductParams", "PARAM_NAME"), "ADS_ACTIONS_PATCH_APPLIED",
                                QueryConstants.EQUAL));
                        Row systemparamsRow = systemParamsDataObject.getRow("ADSProductParams");
                        String status = null;
                        if (systemparamsRow != null) {
                            status = systemparamsRow.get("PARAM_VALUE").toString();
                        }
                        if (status == null || !status.equalsIgnoreCase("APPLIED")) {
                            // Same conditional rebuild as for ADSActions.xml, here for the
                            // role-to-action mapping file.
                            String xmlFileNew = System.getProperty("server.home") + File.separator + "conf" + File.separator + "adsf" + File.separator + "delegation" + File.separator + "ADSRoleVsActions.xml";
                            String xmlFileOld = System.getProperty("server.home") + File.separator + "conf" + File.separator + "adsf" + File.separator + "delegation" + File.separator + "temp" + File.separator + "ADSRoleVsActions.xml";
                            handleOldFileEntries(xmlFileNew, xmlFileOld, "adsf/delegation/ADSRoleVsActions.xml", ucObj);
                            dataObjDiff = (WritableDataObject) ucObj.getXMLDiffDO();
                        }
                    }
                    dataObjDiff.removeActionsFor("delete");
                    handleForeignKeyDeletion(ucObj, "ADSRoleVsActions",new String[]{"ACTION_ID","ROLE_ID"});
                }
                // For each of the next five files only the delete actions are dropped; inserts and
                // updates still go through.
                if (xmlFileName.toLowerCase().contains("o365tasksvsoperations.xml") ){
                    dataObjDiff.removeActionsFor("delete");
                }
                if (xmlFileName.toLowerCase().contains("o365actionvstasks.xml") ){
                    dataObjDiff.removeActionsFor("delete");
                }
                if (xmlFileName.toLowerCase().contains("adstechniciansettings.xml") ){
                    dataObjDiff.removeActionsFor("delete");
                }
                if (xmlFileName.toLowerCase().contains("o365rolevstab.xml") ){
                    dataObjDiff.removeActionsFor("delete");
                }
                if (xmlFileName.toLowerCase().contains("o365rolevslhsmenu.xml") ){
                    dataObjDiff.removeActionsFor("delete");
                }
                if (xmlFileName.toLowerCase().contains("o365actionvsreports.xml") ){
                    if(baseBuildNumber==null || baseBuildNumber < 5503){
                        Persistence per = CommonUtil.getPersistence();
                        DataObject systemParamsDataObject = per.get("ADSProductParams", new Criteria(Column
                                .getColumn("ADSProductParams", "PARAM_NAME"), "ADS_ACTIONS_PATCH_APPLIED",
                                QueryConstants.EQUAL));
                        Row systemparamsRow = systemParamsDataObject.getRow("ADSProductParams");
                        String status = null;
                        if (systemparamsRow != null) {
                            status = systemparamsRow.get("PARAM_VALUE").toString();
                        }
                        if(status==null || !status.equalsIgnoreCase("APPLIED")) {
                            // Same rebuild as for ADSActions.xml, with both copies under
                            // conf/o365/delegation.
                            String xmlFileNew = System.getProperty("server.home") + File.separator + "conf" + File.separator + "o365" + File.separator + "delegation" + File.separator + "O365ActionVsReports.xml";
                            String xmlFileOld = System.getProperty("server.home") + File.separator + "conf" + File.separator + "o365" + File.separator + "delegation" + File.separator + "temp" + File.separator + "O365ActionVsReports.xml";
                            handleOldFileEntries(xmlFileNew,xmlFileOld,"o365/delegation/O365ActionVsReports.xml",ucObj);
                            dataObjDiff = (WritableDataObject) ucObj.getXMLDiffDO();
                        }
                    }
                    dataObjDiff.removeActionsFor("delete");
                    handleForeignKeyDeletion(ucObj, "O365ActionVsReports",new String[]{"ACTION_ID","ROLE_ID"});

                }
                if (xmlFileName.toLowerCase().contains("o365actionvsparams.xml") ){
                    if(baseBuildNumber==null || baseBuildNumber < 5503) {
                        Persistence per = CommonUtil.getPersistence();
                        DataObject systemParamsDataObject = per.get("ADSProductParams", new Criteria(Column
                                .getColumn("ADSProductParams", "PARAM_NAME"), "ADS_ACTIONS_PATCH_APPLIED",
                                QueryConstants.EQUAL));
                        Row systemparamsRow = systemParamsDataObject.getRow("ADSProductParams");
                        String status = null;
                        if (systemparamsRow != null) {
                            status = systemparamsRow.get("PARAM_VALUE").toString();
                        }
                        if(status==null || !status.equalsIgnoreCase("APPLIED")) {
                            String xmlFileNew = System.getProperty("server.home") + File.separator + "conf" + File.separator + "o365" + File.separator + "delegation" + File.separator + "O365ActionVsParams.xml";
                            String xmlFileOld = System.getProperty("server.home") + File.separator + "conf" + File.separator + "o365" + File.separator + "delegation" + File.separator + "temp" + File.separator + "O365ActionVsParams.xml";
                            handleOldFileEntries(xmlFileNew, xmlFileOld, "o365/delegation/O365ActionVsParams.xml", ucObj);
                            dataObjDiff = (WritableDataObject) ucObj.getXMLDiffDO();
                        }
                    }
                    dataObjDiff.removeActionsFor("delete");
                    handleForeignKeyDeletion(ucObj, "O365ActionVsParams",new String[]{"ACTION_ID","ROLE_ID"});

                }
                if (xmlFileName.toLowerCase().contains("adsproductparams.xml") ){
                    // Keeps the stored DEFAULT_LOCALE parameter while the other parameter updates
                    // apply.
                    handleDefaultLocale(ucObj);
                }
            }
            // For installations older than 5504, deletes are dropped for the delegated
            // organization and forest mapping files.
            if(oldBuildNumber==null || oldBuildNumber < 5504 ) {
                if(xmlFileName.toLowerCase().contains("erpdelegatedvsorganizations.xml") || xmlFileName.toLowerCase().contains("erpdelegatedvsforests.xml")){
                    dataObjDiff.removeActionsFor("delete");
                }
            }
            if (oldBuildNumber == null || oldBuildNumber < 5511){
                if(xmlFileName.toLowerCase().contains("adsrolevsactions.xml")){
                    logger.log(Level.INFO, "ERPDOMXMLChangeListener Entering adsrolevsactions.xml changes");
                    // If no AdsRoles row is named Operator, mapping rows in the diff whose ROLE_ID
                    // belongs to none of the remaining roles are removed. Example: roles 1 and 2
                    // exist and neither is Operator, so diff rows with ROLE_ID 7 are dropped while
                    // those for 1 and 2 stay. When the table holds no roles at all, the diff is
                    // left alone.
                    Criteria c = new Criteria(Column.getColumn("AdsRoles", "ROLE_NAME"),
                            "Operator", QueryConstants.EQUAL);
                    DataObject adsRoleObj = DataAccess.get("AdsRoles", c);
                    if (adsRoleObj.isEmpty()) {
                        c = new Criteria(Column.getColumn("AdsRoles", "ROLE_NAME"),
                                "Operator", QueryConstants.NOT_EQUAL);
                        adsRoleObj = DataAccess.get("AdsRoles", c);
                        ArrayList adsRoleIdList = new ArrayList();
                        if (!adsRoleObj.isEmpty()) {
                            Iterator iterator = adsRoleObj.getRows("AdsRoles");
                            while (iterator.hasNext()) {
                                Row row = (Row) iterator.next();
                                // Each id is parsed from its text form into an Integer before it
                                // goes into the NOT_IN list.
                                adsRoleIdList.add(Integer.parseInt(row.get("ROLE_ID").toString()));
                            }
                            Criteria crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"),
                                    adsRoleIdList.toArray(), QueryConstants.NOT_IN);
                            dataObjDiff.deleteRows("ADSRoleVsActions", crit);
                        }
                    }
                    logger.log(Level.INFO, "ERPDOMXMLChangeListener Leaving adsrolevsactions.xml changes");
                }
            }
            // File matches here are case-sensitive, unlike the lower-cased checks elsewhere, and
            // the else-if chain applies at most one branch per file.
            if(oldBuildNumber == null || oldBuildNumber<5513){
                if(xmlFileName.contains("ERPActionVsHomeDashboard.xml")){
                    dataObjDiff.removeActionsFor("delete");
                } else if(xmlFileName.contains("ADSContainerVsComponent.xml")){
                    // Drops delete actions whose CONTAINER_ID still holds a String. The
                    // ADSRoleVsActions.xml branch below checks ACTION_ID only.
                    handleForeignKeyDeletion(ucObj, "ADSContainerVsComponent",new String[]{"CONTAINER_ID"});
                } else if(xmlFileName.contains("ADSLayoutRHS.xml")){
                    logger.log(Level.INFO, "adslayoutrhs deletion starts");
                    handleForeignKeyDeletion(ucObj, "ADSLayoutRHS",new String[]{"CONTAINER_ID"});
                } else if(xmlFileName.contains("ADSRoleVsActions.xml")){
                    handleForeignKeyDeletion(ucObj, "ADSRoleVsActions",new String[]{"ACTION_ID"});
                }
            }
            // Installations below 5705 keep the menu and role-action rows that the new XML omits.
            if(oldBuildNumber==null || oldBuildNumber < 5705) {
                if(xmlFileName.toLowerCase().contains("erpactionvsmenu.xml") || xmlFileName.toLowerCase().contains("adsrolevsactions.xml") ){
                    dataObjDiff.removeActionsFor("delete");
                }
            }
            if(oldBuildNumber==null || oldBuildNumber < 5708) {
                // Both helpers check the file name themselves and do nothing for any other file.
                handleScheduleDistributionGroups(xmlFileName, ucObj);
                handleAppointentsColumns(xmlFileName, ucObj);
                if(xmlFileName.toLowerCase().contains("o365profilevstables.xml") || xmlFileName.toLowerCase().contains("o365profileuicomponents.xml") || xmlFileName.toLowerCase().contains("o365profilevscolumns.xml") || xmlFileName.toLowerCase().contains("o365profileparametersmap.xml")){
                    dataObjDiff.removeActionsFor("delete");
                }
            }
            if(oldBuildNumber==null || oldBuildNumber < 5709) {
                // When the diff touches AUDAlertProfile, every update action in the diff is
                // dropped, not only those for that table. Existing rows in this file's tables keep
                // their values.
                if (dataObjDiff.containsTable("AUDAlertProfile")) {
                    dataObjDiff.removeActionsFor("update");
                }
            }
            // This block is not tied to one file, so it runs for every file in this build range.
            // It looks up the generated ROLE_ID for the pattern ADSRoles:ROLE_ID:3 and the
            // generated ACTION_IDs for five action patterns through UVHValues. It then strips that
            // role's rows from whichever of three mapping tables the diff contains.
            if(oldBuildNumber==null || oldBuildNumber < 5711) {
                logger.log(Level.INFO, "ERPDOMXMLChangeListener 5711 changes starts..");
                /*
                 * deleting o365 roletabs,lhs menu, adsroleactions
                 * */

                Criteria defaultLearningRolecri = new Criteria(Column.getColumn("UVHValues", "PATTERN"),"ADSRoles:ROLE_ID:3", QueryConstants.EQUAL);
                DataObject dObj = CommonUtil.getPersistenceLite().get("UVHValues", defaultLearningRolecri);
                Row row = dObj.getRow("UVHValues");
                // Precondition: a UVHValues row for the role pattern must exist, and its GENVALUES
                // is read as a Long.
                Long roleId = (Long) row.get("GENVALUES");
                String [] array = {"ADSActions:ACTION_ID:EXCHANGE_ONLINE_CONTENT_SEARCH","ADSActions:ACTION_ID:SECURITY","ADSActions:ACTION_ID:CONTENT_PROFILES","ADSActions:ACTION_ID:MAIL_INSTANT_SEARCH","ADSActions:ACTION_ID:MAIL_CONTENT"};
                Criteria learningActions = new Criteria(Column.getColumn("UVHValues", "PATTERN"), array, QueryConstants.IN);
                DataObject dObj2 = CommonUtil.getPersistenceLite().get("UVHValues",learningActions);
                ArrayList actionIDs = new ArrayList();
                // Each pattern found adds its generated ACTION_ID to the list; a pattern that is
                // not found adds nothing.
                if (dObj2!=null && !dObj2.isEmpty()){
                    Iterator uhValueRows = dObj2.getRows("UVHValues");
                    while (uhValueRows.hasNext()){
                        Row uhRow = (Row) uhValueRows.next();
                        Long actionID = (Long) uhRow.get("GENVALUES");
                        actionIDs.add(actionID);
                    }
                }
                if (dataObjDiff.containsTable("ADSRoleVsActions")){
                    defaultLearningRolecri = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"),roleId, QueryConstants.EQUAL);
                    // Only the action rows for the five listed patterns are removed for this role;
                    // its other action mappings stay in the diff.
                    defaultLearningRolecri = defaultLearningRolecri.and(new Criteria(Column.getColumn("ADSRoleVsActions", "ACTION_ID"),actionIDs.toArray(), QueryConstants.IN));
                    dataObjDiff.deleteRows("ADSRoleVsActions",defaultLearningRolecri);
                }
                if (dataObjDiff.containsTable("O365RoleVsTab")){
                    defaultLearningRolecri = new Criteria(Column.getColumn("O365RoleVsTab", "ROLE_ID"),roleId, QueryConstants.EQUAL);
                    // Tab rows and, below, LHS menu rows are removed for the role without any
                    // action filter.
                    dataObjDiff.deleteRows("O365RoleVsTab",defaultLearningRolecri);
                }
                if (dataObjDiff.containsTable("O365RoleVsLHSMenu")){
                    defaultLearningRolecri = new Criteria(Column.getColumn("O365RoleVsLHSMenu", "ROLE_ID"),roleId, QueryConstants.EQUAL);
                    dataObjDiff.deleteRows("O365RoleVsLHSMenu",defaultLearningRolecri);
                }
                logger.log(Level.INFO, "ERPDOMXMLChangeListener 5711 changes ends..");
            }
            /*
             * Synchronizing the audit data backup existing and backup do in case of update or insert
             * */
            if (xmlFileName.toLowerCase().contains("archive-config.xml") && dataObjDiff.containsTable("AUDBackupDataConfig")) {
                // The existing XML data object holds the values the installation currently uses.
                // Each changed AUDBackupDataConfig row takes IS_BACKUP and TIME_PERIOD from the
                // existing row with the same TABLE_NAME. Only its other columns come from the new
                // archive-config.xml.
                DataObject existingValues = ucObj.getExistingXMLDO();// exsiting values
                HashMap tableVsUpdateActions = dataObjDiff.getActionsFor("update");
                if (tableVsUpdateActions != null && tableVsUpdateActions.get("AUDBackupDataConfig") != null) {
                    ArrayList updateActionInfo = (ArrayList) tableVsUpdateActions.get("AUDBackupDataConfig");
                    for (ActionInfo info : (ArrayList<ActionInfo>) updateActionInfo) {
                        Row currentRow = info.getValue();// update values found in archive-config.xml
                        String tableName = (String) currentRow.get("TABLE_NAME");
                        // The trailing false makes the TABLE_NAME match case-insensitive.
                        Criteria cri = new Criteria(Column.getColumn("AUDBackupDataConfig", "TABLE_NAME"), tableName, QueryConstants.EQUAL,false);
                        Row existingRow = existingValues.getRow("AUDBackupDataConfig", cri);
                        currentRow.set("IS_BACKUP", existingRow.get("IS_BACKUP"));
                        currentRow.set("TIME_PERIOD", existingRow.get("TIME_PERIOD"));
                        logger.log(Level.INFO, "DOXMLChangeListener preInvoke updated AUDBackupDataConfig row : " + currentRow);
                        // updateRow writes the adjusted row back into the diff, so the merged
                        // values are the ones applied.
                        dataObjDiff.updateRow(currentRow);
                    }
                }

                HashMap tableVsInsertActions = dataObjDiff.getActionsFor("insert");
                if (tableVsInsertActions != null && tableVsInsertActions.get("AUDBackupDataConfig") != null) {
                    ArrayList updateActionInfo = (ArrayList) tableVsInsertActions.get("AUDBackupDataConfig");
                    for (ActionInfo info : (ArrayList<ActionInfo>) updateActionInfo) {
                        Row currentRow = info.getValue();// inserted values found in archive-config.xml
                        String tableName = (String) currentRow.get("TABLE_NAME");
                        // Among inserted rows, only IIS_Outlook_Data is adjusted: it inherits the
                        // settings of the existing OWA_Data row. Other new tables keep the
                        // defaults from the XML. Example: an OWA_Data row with IS_BACKUP true
                        // gives the new IIS_Outlook_Data row IS_BACKUP true.
                        if (tableName.equalsIgnoreCase("IIS_Outlook_Data")) {
                            Criteria cri = new Criteria(Column.getColumn("AUDBackupDataConfig", "TABLE_NAME"), "OWA_Data", QueryConstants.EQUAL,false);
                            Row existingRow = existingValues.getRow("AUDBackupDataConfig", cri);
                            logger.log(Level.INFO, "DOXMLChangeListener preInvoke insert AUDBackupDataConfig existingRow =  : " + existingRow);
                            currentRow.set("IS_BACKUP", existingRow.get("IS_BACKUP"));
                            currentRow.set("TIME_PERIOD", existingRow.get("TIME_PERIOD"));
                            logger.log(Level.INFO, "DOXMLChangeListener preInvoke insert AUDBackupDataConfig row : " + currentRow);
                            dataObjDiff.updateRow(currentRow);
                        }
                    }
                }
                ucObj.setXMLDiffDO(dataObjDiff);
            }
            // Runs for every build: delete actions on O365ReportCmdletProperties whose CMDLET_ID
            // is a String are dropped.
            if (xmlFileName.toLowerCase().contains("o365reportvscmdlet.xml")){
                handleForeignKeyDeletion(ucObj, "O365ReportCmdletProperties",new String[]{"CMDLET_ID"});
            }
        }catch(Exception e){
            // Any failure stops the remaining steps but is only printed. Edits already made to the
            // diff stay, and super.preInvoke still runs.
            e.printStackTrace();
        }
        return super.preInvoke(xmlFileName, ucObj);
    }

    /**
     * Removes from the ADSProductParams update actions every action whose PARAM_NAME equals
     * DEFAULT_LOCALE, ignoring case, so the installation keeps its chosen locale while other
     * parameter updates go through. The removal uses the iterator of the action list. The diff is
     * stored back on ucObj even when nothing matched.
     */
    private void handleDefaultLocale(XmlChangeNotifyObject ucObj) throws Exception {
        WritableDataObject dataObjDiff = (WritableDataObject) ucObj.getXMLDiffDO();
        if (dataObjDiff.containsTable("ADSProductParams")) {
            HashMap tableVsUpdateActions = dataObjDiff.getActionsFor("update");
            if (tableVsUpdateActions != null && tableVsUpdateActions.get("ADSProductParams") != null) {
                ArrayList updateActionInfo = (ArrayList) tableVsUpdateActions.get("ADSProductParams");
                if (updateActionInfo != null) {
                    Iterator itr = updateActionInfo.iterator();
                    while (itr.hasNext()) {
                        ActionInfo actionInfo = (ActionInfo) itr.next();
                        Row rowToUpdate = actionInfo.getValue();
                        String paramName = (String) rowToUpdate.get("PARAM_NAME");
                        if ("DEFAULT_LOCALE".equalsIgnoreCase(paramName)) {
                            logger.log(Level.INFO, "Deleting ADSProductParams" + rowToUpdate);
                            itr.remove();
                        }
                    }
                }
            }
        }
        ucObj.setXMLDiffDO(dataObjDiff);
        logger.log(Level.INFO, "handleDefaultLocale " + dataObjDiff);
    }

    /**
     * Walks the delete actions of tableName and drops each one whose value in any of
     * columnsToCheck is a String; the log calls this a foreign key that is already deleted. A row
     * with a non-String value in every listed column keeps its delete. Example: ACTION_ID 42 as a
     * Long with ROLE_ID holding text is dropped. The break stops after the first matching column,
     * so remove is never called twice for one action.
     */
    private void handleForeignKeyDeletion(XmlChangeNotifyObject ucObj, String tableName, String[] columnsToCheck) throws Exception {
        WritableDataObject dataObjDiff = (WritableDataObject) ucObj.getXMLDiffDO();
        HashMap tableVsDeleteActions = dataObjDiff.getActionsFor("delete");
        if (tableVsDeleteActions != null && tableVsDeleteActions.get(tableName) != null) {
            ArrayList deleteActionInfo = (ArrayList) tableVsDeleteActions.get(tableName);
            if (deleteActionInfo != null) {
                Iterator itr = deleteActionInfo.iterator();
                while (itr.hasNext()) {
                    ActionInfo actionInfo = (ActionInfo) itr.next();
                    Row rowToBeDeleted = actionInfo.getValue();
                    for (String columnName : columnsToCheck) {
                        if (rowToBeDeleted.get(columnName) instanceof String) {
                            logger.log(Level.INFO, "Removing row as its foreign key already deleted: " + rowToBeDeleted);
                            itr.remove();
                            break;
                        }
                    }
                }
            }
        }
        ucObj.setXMLDiffDO(dataObjDiff);
    }

    /**
     * Handles the four role-mapping files. Each mapping row in the diff whose role is not being
     * inserted by the same diff is checked against the ADSRoles rows now in the database. Rows for
     * roles that no longer exist, or that carry a MODIFIED_TIME, are removed from the diff. For
     * the LHS menu file, a row already stored for the same role and menu is removed as well. The
     * result is stored back on ucObj.
     */
    private void handleDeletedRoles(String xmlFileName, XmlChangeNotifyObject ucObj) throws Exception {
        if(xmlFileName.toLowerCase().contains("o365rolevslhsmenu.xml") || xmlFileName.toLowerCase().contains("adsrolevsactions.xml")
                || xmlFileName.toLowerCase().contains("o365rolevstab.xml") || xmlFileName.toLowerCase().contains("erproletabmapping.xml")) {

            String tableName = "";
            if(xmlFileName.toLowerCase().contains("o365rolevslhsmenu.xml"))
                tableName = "O365RoleVsLHSMenu";
            else if(xmlFileName.toLowerCase().contains("adsrolevsactions.xml"))
                tableName = "ADSRoleVsActions";
            else if(xmlFileName.toLowerCase().contains("o365rolevstab.xml"))
                tableName = "O365RoleVsTab";
            else if(xmlFileName.toLowerCase().contains("erproletabmapping.xml"))
                tableName = "ERPRoleTabMapping";
            logger.log(Level.INFO, "handleDeletedRoles tableName = "+tableName);
            WritableDataObject dataObjDiff = (WritableDataObject) ucObj.getXMLDiffDO();
            // Iterates over a clone, so that deleting from dataObjDiff inside the loop does not
            // affect the rows being walked.
            Iterator it = ((DataObject) dataObjDiff.clone()).getRows(tableName);
            DataObject roles = DataAccess.get("ADSRoles",(Criteria) null);

            // ROLE_IDs are compared as strings, so a role inserted by this same diff keeps all its
            // mapping rows whatever runtime type its key has.
            HashSet newRoleIds = new HashSet();
            HashMap tableVsInsertActions = dataObjDiff.getActionsFor("insert");
            if (tableVsInsertActions != null && tableVsInsertActions.get("ADSRoles") != null) {
                ArrayList insertActionInfo = (ArrayList) tableVsInsertActions.get("ADSRoles");
                if(insertActionInfo != null){
                    int insertListSize = insertActionInfo.size();
                    for(int itr=0 ; itr<insertListSize ; itr++){
                        ActionInfo info = (ActionInfo) insertActionInfo.get(itr);
                        Row row = info.getValue();
                        newRoleIds.add(row.get("ROLE_ID").toString());
                    }
                }
            }

            while(it.hasNext()) {
                Row row = (Row)it.next();
                String currentRoleId = row.get("ROLE_ID").toString();
                if(!newRoleIds.contains(currentRoleId)){
                    Row roleChanged = roles.getRow("ADSRoles",new Criteria(Column.getColumn("ADSRoles","ROLE_ID"),row.get("ROLE_ID"),QueryConstants.EQUAL));
                    // Non-null only when the role exists with a null MODIFIED_TIME; null therefore
                    // means the role is gone or has been modified.
                    Row userModifiedRole = roles.getRow("ADSRoles",new Criteria(Column.getColumn("ADSRoles","MODIFIED_TIME"),null,QueryConstants.EQUAL).and(Column.getColumn("ADSRoles","ROLE_ID"),row.get("ROLE_ID"),QueryConstants.EQUAL));
                    // Decision order: an unknown role drops the row, then a modified role drops
                    // it. Otherwise, only for LHS menu rows, an existing stored row for the same
                    // ROLE_ID and MENU_ID drops it. Example: a role with MODIFIED_TIME set loses
                    // all its mapping rows from this diff.
                    if(roleChanged == null) {
                        logger.log(Level.INFO,"Row Deleted from diff {0}", row.toString());
                        dataObjDiff.deleteRow(row);
                    } else if (userModifiedRole == null) {
                        logger.log(Level.INFO,"Row Deleted from diff {0}", row.toString());
                        dataObjDiff.deleteRow(row);
                    } else if (xmlFileName.toLowerCase().contains("o365rolevslhsmenu.xml")) {
                        DataObject roleVsLhs = DataAccess.get("O365RoleVsLHSMenu",new Criteria(Column.getColumn("O365RoleVsLHSMenu","ROLE_ID"),row.get("ROLE_ID"),QueryConstants.EQUAL).and(Column.getColumn("O365RoleVsLHSMenu","MENU_ID"),row.get("MENU_ID"),QueryConstants.EQUAL));
                        if (roleVsLhs != null && !roleVsLhs.isEmpty()) {
                            logger.log(Level.INFO,"Row Deleted from diff {0}", row.toString());
                            dataObjDiff.deleteRow(row);
                        }
                    }
                }
            }

            ucObj.setXMLDiffDO(dataObjDiff);
        }
    }

    /**
     * Acts on schedule-element.xml only. It finds the select element named
     * distributionlistFeatures. If the database already holds any select attribute with one of
     * three SERVER_VALUE expressions, it removes diff rows with those values for that element,
     * leaving the stored attributes as they are. Precondition: the element must exist, because its
     * id is unboxed to a long.
     */
    private void handleScheduleDistributionGroups(String xmlFileName, XmlChangeNotifyObject ucObj) throws Exception {
        if(xmlFileName.toLowerCase().contains("schedule-element.xml") ){
            logger.log(Level.INFO, "handleScheduleDistributionGroups Entries Starts ");
            WritableDataObject XMLDiffDO = (WritableDataObject) ucObj.getXMLDiffDO();
            logger.log(Level.INFO, "handleScheduleDistributionGroups starting XMLDiffDO: "+XMLDiffDO);
            Criteria C;
            String[] dataList = { "DistributionGroups.Auth_To_Sendto IN (1, 0)",  "DistributionGroups.Auth_To_Sendto IN (1)" ,  "DistributionGroups.Auth_To_Sendto IN (0)"};
            Criteria Criteria1 =  new Criteria(Column.getColumn("ScheduleElement","NAME"),"distributionlistFeatures",QueryConstants.EQUAL);
            Criteria1 = Criteria1.and(new Criteria(Column.getColumn("ScheduleElement","TYPE"),"select",QueryConstants.EQUAL));
            DataObject schedule = DataAccess.get("ScheduleElement",Criteria1);
            Row distributionlistfeatures = schedule.getFirstRow("ScheduleElement");
            long scheduleid = (Long) distributionlistfeatures.get("SCHEDULE_ELEMENT_ID");
            logger.log(Level.INFO, "Distributionlistfeaturessheduleid {0}", scheduleid);
            // The database check matches these values under any element, while the removal below
            // is narrowed to scheduleid.
            C =  new Criteria(Column.getColumn("ScheduleSelectElementAttr","SERVER_VALUE"),dataList,QueryConstants.IN);
            DataObject scheduleelement =  DataAccess.get("ScheduleSelectElementAttr",C);
            if( scheduleelement !=  null && !scheduleelement.isEmpty() ){
                logger.log(Level.INFO,"Distributionlist schedule element corrected in db changing in XMl");
                C = C.and(new Criteria(Column.getColumn("ScheduleSelectElementAttr","SCHEDULE_ELEMENT_ID"),scheduleid,QueryConstants.EQUAL));
                XMLDiffDO.deleteRows("ScheduleSelectElementAttr",C);
            }
            logger.log(Level.INFO, "handleScheduleDistributionGroups final XMLDiffDO: "+XMLDiffDO);
            ucObj.setXMLDiffDO(XMLDiffDO);
            logger.log(Level.INFO, "handleScheduleDistributionGroups Entries Ends ");
        }
    }

    /**
     * Acts on reportdefaults.xml only. It removes from the diff the ViewColumnMap rows for
     * REQ_ATTENDEES_NAME and OPT_ATTENDEES_NAME, then the ColumnConfigMap rows keyed by their
     * COLUMN_IDs, so neither column's view or configuration rows are applied by this update.
     */
    private void handleAppointentsColumns(String xmlFileName, XmlChangeNotifyObject ucObj) throws Exception  {
        if(xmlFileName.toLowerCase().contains("reportdefaults.xml") ){
            logger.log(Level.INFO, "handleAppointentsColumns Entries Starts ");
            WritableDataObject XMLDiffDO = (WritableDataObject) ucObj.getXMLDiffDO();
            logger.log(Level.INFO, "handleAppointentsColumns starting XMLDiffDO: "+XMLDiffDO);
            Criteria C;
            String[] colmnnames = {"REQ_ATTENDEES_NAME" , "OPT_ATTENDEES_NAME"};
            long [] colids = new long[2];
            int i =0;
            C =  new Criteria(Column.getColumn("ViewColumnMap","COLUMN_NAME"),colmnnames,QueryConstants.IN);
            Iterator iterator = XMLDiffDO.getRows("ViewColumnMap",C);
            while(iterator.hasNext()){
                Row row = (Row) iterator.next();
                // The ids are gathered before the ViewColumnMap rows are removed, since the
                // ColumnConfigMap removal needs them. Each match fills the next of the two slots.
                colids[i] = (Long) row.get("COLUMN_ID");
                i++;
            }
            XMLDiffDO.deleteRows("ViewColumnMap",C);
            Criteria C1  = new Criteria(Column.getColumn("ColumnConfigMap","COLUMN_ID"),colids,QueryConstants.IN);
            XMLDiffDO.deleteRows("ColumnConfigMap",C1);
            logger.log(Level.INFO, "handleAppointentsColumns final XMLDiffDO: "+XMLDiffDO);
            ucObj.setXMLDiffDO(XMLDiffDO);
            logger.log(Level.INFO, "handleAppointentsColumns Entries Ends ");
        }
    }

    /**
     * Replaces the framework's diff with one built from two files. It finds the Conffile row whose
     * URL ends with fileName and parses both XML copies with that file's pattern map. It fills
     * generated values in both and stores old.diff(new) on ucObj. Any error is logged and
     * swallowed, leaving the previous diff in place; the caller reads the diff again either way.
     */
    private void handleOldFileEntries(String xmlNewFilePath, String xmlOldFilePath, String fileName, XmlChangeNotifyObject ucObj) throws Exception {
        try {
            logger.log(Level.INFO, "handleOldFileEntries Entries Strats ");
            DataObject conf = DataAccess.get("Conffile", new Criteria(Column
                    .getColumn("Conffile", "URL"), fileName, QueryConstants.ENDS_WITH));
            // Precondition: some Conffile URL must end with fileName, because its FILEID selects
            // the pattern map used for both files.
            Long fileId = (Long) conf.getFirstRow("Conffile").get("FILEID");
            logger.log(Level.INFO, "File id  : " + fileId);
            DataObject oldDataObject = Xml2DoConverter.transform(new File(xmlOldFilePath).toURL(), true, Xml2DoConverter.getPatternVsValue(fileId));
            DataObject newDataObject = Xml2DoConverter.transform(new File(xmlNewFilePath).toURL(),true,Xml2DoConverter.getPatternVsValue(fileId));
            // Both sides are filled the same way before diffing, so their rows are compared on the
            // same footing.
            DataAccess.fillGeneratedValues(oldDataObject);
            DataAccess.fillGeneratedValues(newDataObject);
            DataObject XMLDiffDO = oldDataObject.diff(newDataObject);
            logger.log(Level.INFO,"New File do "+xmlNewFilePath);
            logger.log(Level.INFO,newDataObject.toString());
            logger.log(Level.INFO,"Old File DO "+xmlOldFilePath);
            logger.log(Level.INFO,oldDataObject.toString());
            logger.log(Level.INFO,"Diff Exists for "+xmlNewFilePath);
            logger.log(Level.INFO,XMLDiffDO.toString());
            ucObj.setXMLDiffDO(XMLDiffDO);
            logger.log(Level.INFO,"handleOldFileEntries Entries Success ");
        }catch (Exception e){
            logger.log(Level.INFO,"Handle Old file Entries Ended with error");
            e.printStackTrace();
        }
    }

    /**
     * Acts on adstechniciansettings.xml only. It drops ADSRoles update actions for roles that are
     * missing from the database or carry a MODIFIED_TIME. Example: role 2 with a null
     * MODIFIED_TIME takes the update, while role 5 edited by a user, or deleted, keeps its stored
     * state. The diff is stored back whether or not anything changed.
     */
    private void handleRoleUpdation(String xmlFileName, XmlChangeNotifyObject ucObj) throws Exception {
        if(xmlFileName.toLowerCase().contains("adstechniciansettings.xml") ){
            WritableDataObject dataObjDiff = (WritableDataObject) ucObj.getXMLDiffDO();
            if(dataObjDiff.containsTable("ADSRoles")){
                DataObject originalRoles = DataAccess.get("ADSRoles",(Criteria) null);
                HashMap tableVsUpdateActions = dataObjDiff.getActionsFor("update");
                if (tableVsUpdateActions != null && tableVsUpdateActions.get("ADSRoles") != null) {
                    ArrayList updateActionInfo = (ArrayList) tableVsUpdateActions.get("ADSRoles");
                    if (updateActionInfo != null) {
                        Iterator itr = updateActionInfo.iterator();
                        while (itr.hasNext()) {
                            ActionInfo actionInfo = (ActionInfo) itr.next();
                            Row rowToUpdate = actionInfo.getValue();
                            Object roleId = rowToUpdate.get("ROLE_ID");
                            Row originalRow = originalRoles.getRow("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
                            if ( originalRow == null) {
                                logger.log(Level.INFO, "Deleting ADSRoles operation due to role deletion: "+rowToUpdate);
                                itr.remove();
                            } else if (originalRow.get("MODIFIED_TIME") != null) {
                                logger.log(Level.INFO, "Deleting ADSRoles operation due to role updation: "+rowToUpdate);
                                itr.remove();
                            }
                        }
                    }
                }
            }
            logger.log(Level.INFO, "handleRoleUpdation final XMLDiffDO: "+dataObjDiff);
            ucObj.setXMLDiffDO(dataObjDiff);
        }
    }

    /**
     * Returns true, which tells the framework to skip the file, when the path contains any of
     * seven fragments; the inner if-else chain only chooses the log message. Matching is
     * case-sensitive, and the fragment "management/" covers every file under any management
     * directory.
     */
    @Override
    public boolean skipXML(String fileToBeUpdated) throws Exception
    {
        logger.log(Level.INFO,"skipXML For DO XML :: "+fileToBeUpdated);
        if(fileToBeUpdated.contains("ADSBusinessHours.xml") || fileToBeUpdated.contains("skype/columnConfiguration.xml") || fileToBeUpdated.contains("ADSMailSettings.xml") || fileToBeUpdated.contains("O365ServerSettings.xml") || fileToBeUpdated.contains("management/") || fileToBeUpdated.contains("delegation/O365TechnicianSettings.xml") || fileToBeUpdated.contains("ADSSecretKeys.xml")){
            if(fileToBeUpdated.contains("ADSBusinessHours.xml")) {
                logger.log(Level.INFO, "skippped XML:: ADSBusinessHours.xml");
            } else if(fileToBeUpdated.contains("skype/columnConfiguration.xml")) {
                logger.log(Level.INFO, "skippped XML:: skype/columnConfiguration.xml");
            } else if(fileToBeUpdated.contains("ADSMailSettings.xml")){
                logger.log(Level.INFO,"skipped XML :: ADSMailSettings.xml ");
            } else if(fileToBeUpdated.contains("O365ServerSettings.xml")){
                logger.log(Level.INFO, "skipped XML :: O365ServerSettings.xml");
            }  else if(fileToBeUpdated.contains("management/")){
                logger.log(Level.INFO, "skipped XML :: management xmls ");
            } else if(fileToBeUpdated.contains("delegation/O365TechnicianSettings.xml")) {
                logger.log(Level.INFO, "skipped XML :: delegation/O365TechnicianSettings.xml");
            }
            else if (fileToBeUpdated.contains("ADSSecretKeys.xml")) {
                logger.log(Level.INFO, "skipped XML:: ADSSecretKeys.xml");
            }
            return true;
        }
        return false;
    }
    @Override
    public int getPreference(String fileToBeUpdated)
    {
        // A path containing ADSLayoutContainers.xml gets a fixed preference of 1; every other file
        // keeps the inherited value.
        if(fileToBeUpdated.contains("ADSLayoutContainers.xml")) {
            logger.log(Level.INFO, "GetPreference XML:: ADSLayoutContainers.xml");
            return 1;
        }
        return super.getPreference(fileToBeUpdated);
    }

    /**
     * Prunes the delete actions of one table and returns the same object; despite the local
     * variable names, it reads delete actions only. A row with an OPERATION_ID column is judged on
     * that column alone; otherwise TASK_ID is checked. The action is removed when the value's text
     * contains the column name itself and kept otherwise. Example: OPERATION_ID 17 is kept. Rows
     * with neither column are untouched.
     */
    public DataObject getModifiedDataObjectForTask(WritableDataObject dataObject,String table) throws DataAccessException {
        logger.log(Level.INFO,"Old data Object "+ dataObject.toString());
        HashMap tableVsInsertActions = dataObject.getActionsFor("delete");
        if (tableVsInsertActions != null && tableVsInsertActions.get(table) != null) {
            ArrayList insertActionInfo = (ArrayList) tableVsInsertActions.get(table);
            if (insertActionInfo != null) {
                Iterator actionItr = insertActionInfo.iterator();
                while (actionItr.hasNext()) {
                    ActionInfo info = (ActionInfo) actionItr.next();
                    if (info.getValue().getColumns().contains("OPERATION_ID")) {
                        if (!info.getValue().get("OPERATION_ID").toString().contains("OPERATION_ID")) {
                            logger.info("Keeping action ::" + info.getValue());
                        } else {
                            logger.info("Removing action ::" + info.getValue());
                            actionItr.remove();
                        }

                    }else if (info.getValue().getColumns().contains("TASK_ID")) {
                        if (!info.getValue().get("TASK_ID").toString().contains("TASK_ID")) {
                            logger.info("Keeping action ::" + info.getValue());
                        } else {
                            logger.info("Removing action ::" + info.getValue());
                            actionItr.remove();
                        }

                    }
                }
            }

        }
        logger.log(Level.INFO,"New data Object "+ dataObject.toString());
        return dataObject;
    }
    /**
     * Clears every delete, insert and update action for the given table, leaves other tables'
     * actions alone, and returns the same object.
     */
    public DataObject getModifiedDataObjectForTaskRemove(WritableDataObject dataObject,String table) throws DataAccessException {
        logger.log(Level.INFO,"Old data Object "+ dataObject.toString());
        HashMap tableVsInsertActions = dataObject.getActionsFor("delete");
        if (tableVsInsertActions != null && tableVsInsertActions.get(table) != null) {
            ArrayList insertActionInfo = (ArrayList) tableVsInsertActions.get(table);
            if (insertActionInfo != null) {
                Iterator actionItr = insertActionInfo.iterator();
                while (actionItr.hasNext()) {
                    actionItr.next();
                    actionItr.remove();

                }
            }

        }
        tableVsInsertActions = dataObject.getActionsFor("insert");
        if (tableVsInsertActions != null && tableVsInsertActions.get(table) != null) {
            ArrayList insertActionInfo = (ArrayList) tableVsInsertActions.get(table);
            if (insertActionInfo != null) {
                Iterator actionItr = insertActionInfo.iterator();
                while (actionItr.hasNext()) {
                    actionItr.next();
                    actionItr.remove();

                }
            }

        }
        tableVsInsertActions = dataObject.getActionsFor("update");
        if (tableVsInsertActions != null && tableVsInsertActions.get(table) != null) {
            ArrayList insertActionInfo = (ArrayList) tableVsInsertActions.get(table);
            if (insertActionInfo != null) {
                Iterator actionItr = insertActionInfo.iterator();
                while (actionItr.hasNext()) {
                    actionItr.next();
                    actionItr.remove();

                }
            }

        }
        logger.log(Level.INFO,"New data Object "+ dataObject.toString());
        return dataObject;
    }

    /**
     * Builds a fresh data object from the insert actions of every table in dataObject. A row with
     * a USER_ID column is copied only when that user exists in AAAUser and the value's text does
     * not contain USER_ID. Otherwise its insert action is removed from dataObject itself. Rows
     * without USER_ID are copied as they are. Update and delete actions are not carried over, and
     * with no insert actions the result is empty.
     */
    public DataObject getModifiedDataObjectForNotification(WritableDataObject dataObject) throws DataAccessException {
        logger.log(Level.INFO,"Old data Object "+ dataObject.toString());
        DataObject aaaUserDobj = DataAccess.get("AAAUser",(Criteria) null);
        DataObject localDataObject = new WritableDataObject();
        HashMap tableVsInsertActions = dataObject.getActionsFor("insert");
                List tableNames = dataObject.getTableNames();
            if (tableVsInsertActions != null ) {
                for(int i=0; i<tableNames.size(); i++) {
                    ArrayList insertActionInfo = (ArrayList) tableVsInsertActions.get(tableNames.get(i));
                    if(insertActionInfo!=null) {
                        Iterator actionItr = insertActionInfo.iterator();
                        while (actionItr.hasNext()) {
                            ActionInfo info = (ActionInfo) actionItr.next();
                            if (info.getValue().getColumns().contains("USER_ID")) {
                                // AAAUser is read once before the loop; each check looks up the
                                // user by USER_ID in that in-memory data object.
                                Row row = aaaUserDobj.getRow("AAAUser",new Criteria(Column.getColumn("AAAUser","USER_ID"),info.getValue().get("USER_ID"),QueryConstants.EQUAL));
                                if ( row != null && !info.getValue().get("USER_ID").toString().contains("USER_ID")) {
                                    localDataObject.addRow(info.getValue());
                                    logger.info("Keeping action ::" + info.getValue());
                                } else {
                                    logger.info("Removing action ::" + info.getValue());
                                    actionItr.remove();
                                }
                            }else{
                                localDataObject.addRow(info.getValue());
                            }
                        }
                    }
                }
            }
        logger.log(Level.INFO,"New data Object "+ localDataObject.toString());
        return localDataObject;
    }

}
