/*
 * Creates and saves audit monitors. Each monitor is an AUDReportConfig row plus its Reports row,
 * input data, per-monitor report table, archive policy, custom views and cmdlet parameter
 * mappings. createDefaultMonitors loads XML templates for one organization, rewrites their rows
 * for it and persists them in one update, then adds schedules and content inputs; saveMonitor
 * builds or edits a single monitor from a request JSON. Both paths gather rows in one DataObject,
 * pass it to AuditCVGenerator and InputManager, and persist it in one call before registering or
 * starting monitors. Most methods catch exceptions, print them and go on, so callers see null,
 * false or a default value rather than an error.
 */
package com.calvodex.erp.server.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.erp.server.audit.alert.AlertProfileManager;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.inputdata.InputClientHandler;
import com.calvodex.erp.server.inputdata.InputHandler;
import com.calvodex.erp.server.inputdata.InputManager;
import com.calvodex.erp.server.monitor.eventlog.ELMonitorManager;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.LogPathUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * All members are static and the class has no fields, so each call works only on the DataObjects
 * and database rows it reads or is given.
 */
public class AuditReportConfigCreator {




    /**
     * Loads default monitors for one organization from two templates: category type 1 from the
     * audit monitor XML and category type 3 from the default monitors XML. Each template is
     * applied only when the organization has no AUDReportConfig rows in that type's categories, so
     * a repeated call after a successful run adds nothing. Both templates go through the
     * two-argument DataObject overload, which also starts the audit monitor each time one is
     * applied.
     */
    public static void createDefaultMonitors(Long organizationId){

        try {

            // The ids of every category of type 1 form the IN list that limits the existence check
            // to this kind of monitor.
            ArrayList categoryIds = AuditCategoryHandler.getInstance().getCategoryIds(1);
            Object[] cIds = categoryIds.toArray(new Object[categoryIds.size()]);
            // Only rows of this organization count, so another organization's monitors do not stop
            // this one's defaults from being created.
            Criteria crit = new Criteria(Column.getColumn("AUDReportConfig","ORG_ID"),organizationId,QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get("AUDReportConfig", crit.and(new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), cIds, QueryConstants.IN)));

            // A size of -1 is treated as no matching AUDReportConfig rows, and only then is the
            // template loaded.
            if(dobj.size("AUDReportConfig")== -1){

                // The template is read from a path under the server.dir system property and turned
                // into a DataObject whose rows are then rewritten for this organization.
                String fileName= System.getProperty("server.dir")+ File.separator+"conf\\erp\\audit\\monitor.xml";
                DataObject dataObject = Xml2DoConverter.transform(fileName);
                createDefaultMonitors(organizationId, dataObject);
            }

			// The same check is repeated for category type 3 with a fresh IN list, reusing the
			// organization criteria.
			categoryIds = AuditCategoryHandler.getInstance().getCategoryIds(3);
			Object[] catIds = categoryIds.toArray(new Object[categoryIds.size()]);
			dobj = CommonUtil.getPersistence().get("AUDReportConfig", crit.and(new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), catIds, QueryConstants.IN)));

			if(dobj.size("AUDReportConfig")== -1){

				String fileName= System.getProperty("server.dir")+ File.separator+"conf\\erp\\monitor\\DefaultMonitors.xml";
				DataObject dataObject = Xml2DoConverter.transform(fileName);
				createDefaultMonitors(organizationId, dataObject);
			}
        }
        catch (Exception e) {

            // A failure in a query or while reading a template is printed and ends the method; if
            // it happens in the second half, the first template's monitors stay in place.
            e.printStackTrace();
        }
    }


    /**
     * Loads the default custom report monitors, category type 2, from their template when the
     * organization has none in those categories.
     */
    public static void createDefaultMonitors(Long organizationId , String customReports){

        try {
            ArrayList categoryIds = AuditCategoryHandler.getInstance().getCategoryIds(2);
            Object[] cIds = categoryIds.toArray(new Object[categoryIds.size()]);
            Criteria crit = new Criteria(Column.getColumn("AUDReportConfig","ORG_ID"),organizationId,QueryConstants.EQUAL);

            DataObject dobj = CommonUtil.getPersistence().get("AUDReportConfig", crit.and(new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), cIds, QueryConstants.IN)));

            // As in the other loader, -1 means no rows were found for this organization and these
            // categories.
            if(dobj.size("AUDReportConfig")== -1){

                String fileName= System.getProperty("server.dir")+ File.separator+"conf\\erp\\DefaultCustomReports.xml";
                DataObject dataObject = Xml2DoConverter.transform(fileName);
                createDefaultMonitors(organizationId, dataObject);
            }

        }
        catch (Exception e) {

            e.printStackTrace();
        }

    }
    /**
     * Applies a template with the post-creation steps enabled: notifications and alert profiles
     * are reloaded and the organization's audit monitor is started.
     */
    public static void createDefaultMonitors(Long organizationId, DataObject dummydataObject){

        createDefaultMonitors(organizationId, dummydataObject, false);
    }

    /**
     * Copies a template DataObject into a new one for one organization, fills ids and per-monitor
     * tables, persists everything in one update, then adds schedules and content inputs for custom
     * monitors. ReportCVMapping rows stay in the template and are read per report while the views
     * are built. When isFromUpManager is true, the last step, which reloads alert data and starts
     * the audit monitor, is skipped.
     */
    public static void createDefaultMonitors(Long organizationId , DataObject dummydataObject ,boolean isFromUpManager){

        try {
            List<String> taskScheduleList = new ArrayList<String>();

            List tableNameList = dummydataObject.getTableNames();

            // These four tables are loaded whole and only once, so the loop over monitors below
            // can filter them in memory by category or parameter id without a query per monitor.
            DataObject subReportColDobj = CommonUtil.getPersistence().get("AUDSubReportColName", (Criteria)null);
            DataObject subReportDispColDobj = CommonUtil.getPersistence().get("AUDSubReportDisplayCols", (Criteria)null);
            DataObject cmdletDobj = CommonUtil.getPersistence().get("AUDCmdletParams",(Criteria)null);
            DataObject cmdletValDobj = CommonUtil.getPersistence().get("AUDCmdletParamValue",(Criteria)null);


            // Collects every row that will be persisted in the single update further down.
            DataObject origDO = CommonUtil.getPersistence().constructDataObject();
            boolean doNotfill = false;

            Iterator iterator;

            for (Object tableNameObject : tableNameList) {

                String tableName = (String) tableNameObject;

                // ReportCVMapping rows are left out of the copy; duplicateAllCVs receives them per
                // report, straight from the template, further down.
                if(!tableName.equalsIgnoreCase("ReportCVMapping")) {

                    iterator = dummydataObject.getRows(tableName);

                    while (iterator.hasNext()) {
                        // skip is per row: any column of the row can set it, and once set it keeps
                        // the whole row out of origDO.
                        boolean skip = false;
                        Row row = (Row) iterator.next();
                        List columnList = row.getColumns();

                        for (Object columnListObject : columnList) {
                            String columnName = (String) columnListObject;

                            Object rowValue = row.get(columnName);


                            if (rowValue != null) {
                                String stringValue = rowValue.toString();

                                // A value holding the %orgId% token gets the organization id in
                                // its place and is stored back as a Long. With organization 7,
                                // "%orgId%" becomes 7 and "1%orgId%" becomes 17. The text left
                                // after the replacement must be a number; otherwise parseLong
                                // throws and the whole method stops in the outer catch.
                                if (stringValue.contains("%orgId%")) {

                                    stringValue = stringValue.replaceAll("%orgId%", organizationId + "");
                                    row.set(columnName, Long.parseLong(stringValue));
                                }
                                // Rows that point to an alert profile are kept only if that
                                // profile exists in AUDAlertProfile. The lookup uses rowValue as
                                // read before any token replacement and casts it to Long.
                                if (columnName.equalsIgnoreCase("ALERT_PROFILE_ID")) {

                                    Long alertId = (Long)rowValue;

                                    Criteria alertCriteria = new Criteria(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_ID"),
                                            alertId, QueryConstants.EQUAL);

                                    DataObject alertDO = CommonUtil.getPersistence().get("AUDAlertProfile", alertCriteria);

                                    if (alertDO == null || alertDO.isEmpty()) {

                                        skip = true;
                                    }
                                }
                            }
                        }
                        if (!skip) {

                            origDO.addRow(row);
                        }
                    }
                }
            }
            // Renaming applies only when there is more than one organization and some
            // AUDReportConfig row already exists in any organization; reports created then get the
            // organization id added to their name and title.
            Map<Long, String> organizationMap = LogPathUtil.getOrganizationMap();
            int orgsize = organizationMap.size();

            DataObject dobj = CommonUtil.getPersistence().get("AUDReportConfig",(Criteria)null);
            if(orgsize > 1 && dobj.size("AUDReportConfig")!= -1){

                ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

                iterator = origDO.getRows("Reports");

                while (iterator.hasNext()) {

                    Row row = (Row) iterator.next();

                    String monitorName = (String) row.get("REPORT_NAME");
                    // REPORT_NAME in the template is a resource bundle key. The localized text
                    // plus "_" and the organization id becomes the stored name, e.g. a key
                    // resolving to "Logons" for organization 7 gives "Logons_7". A key missing
                    // from the bundle throws and ends the method.
                    monitorName = rb.getString(monitorName)+"_"+organizationId;
                    row.set("REPORT_NAME", monitorName);

                    row.set("TITLE", row.get("TITLE")+"-"+organizationId);

                    // The priority is moved past the highest one already used in the sub category:
                    // template priority plus getPriority minus one. With a template priority of 2
                    // and an existing maximum of 10, getPriority returns 11 and the stored
                    // priority is 2 + 11 - 1 = 12.
                    row.set("PRIORITY", ((Long)row.get("PRIORITY") + getPriority((Long)row.get("SUB_CATEGORY_ID")) - (1)));
                }
            }
            Row row;

            // default alert notification rows, only if the organization has none yet
            if (CommonUtil.getCount("AUDAlertsNotification", new Criteria(Column.getColumn("AUDAlertsNotification", "ORG_ID"), organizationId, QueryConstants.EQUAL)) <= 0) {

                // Adds one notification row for each of severity ids 1, 2 and 3; the loop stops
                // when sevId reaches 4.
                Long sevId = 1l;

                while (sevId < 4l) {

                    row = new Row("AUDAlertsNotification");

                    row.set("ORG_ID", organizationId);

                    row.set("SEVERITY_ID", sevId);

                    origDO.addRow(row);

                    sevId++;
                }
            }



            // One timestamp is taken for the whole run, so every monitor created here gets the
            // same CREATED_TIME and MODIFIED_TIME.
            Long time = System.currentTimeMillis();

            // Maps the REPORT_CONFIG_ID of each type 2 monitor to its category. Their schedules
            // are created only after the update below has persisted the monitors.
            Hashtable monitorIdMap = new Hashtable();
            iterator = origDO.getRows("AUDReportConfig");

            while (iterator.hasNext()) {

                row = (Row) iterator.next();
                // REPORT_ID is read before fillGeneratedValues and written back after it, so the
                // row keeps the template's report id. That id also keys the ReportCVMapping lookup
                // and the view calls below.
                Object reportId = row.get("REPORT_ID");

                DBUtil.fillGeneratedValues(row);
                Long categoryId = (Long) row.get("CATEGORY_ID");
                row.set("CREATED_TIME", time);
                row.set("MODIFIED_TIME", time);
                row.set("DELETED", false);
                row.set("REPORT_ID", reportId);
                // REPORT_CONFIG_ID is read after fillGeneratedValues. It names the report table
                // and the archive policy, and it keys the cmdlet mappings and monitorIdMap.
                Long monitorId = (Long) row.get("REPORT_CONFIG_ID");
                Long taskscheduleid =-1l;


                Object inputId = null;

                Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);

                String catType = catObj.getCategoryType();
                Boolean isDefault = (Boolean) row.get("IS_DEFAULT");

                // Type 2 monitors get the custom default inputs with isDefault true, which adds
                // the Calendar folder entry and may preselect content mailboxes. Other types get
                // inputs built from their category's object type.
                if(catType.equals("2")){


                    inputId = addcustomDefaultInputs(origDO , true,organizationId);
                    monitorIdMap.put(monitorId ,categoryId);
                }
                else {


                    inputId = addDefaultInputs(categoryId, origDO);
                }

                row.set("INPUT_ID", inputId);
                // TASK_SCHEDULE starts at -1 for every template monitor. Schedules for type 2
                // monitors are made later by adddefaultschedule, which passes the monitor id to
                // createSchedule.
                row.set("TASK_SCHEDULE", taskscheduleid);

                // The report table is created right away through AuditCategoryHandler, outside
                // origDO. Its name feeds the archive policy and the meta table row.
                String reportTableName = createReportTable(categoryId, monitorId);

                String archivePolicyName = "Audit" + monitorId;
                // The archive policy is named Audit plus the monitor id, e.g. Audit42 for monitor
                // 42, with 500000 as the third argument. The policy's rows go into origDO and its
                // id is stored on the monitor row.
                Object archivePolicyId = DBUtil.addArchivePolicy(archivePolicyName, reportTableName, 500000l, origDO);
                row.set("ARCHIVE_POLICY_ID", archivePolicyId);

                Row metaRow = new Row("ERP_MetaTable");
                metaRow.set("TABLE_NAME", reportTableName);
                metaRow.set("LOOKUP_TABLE_NAME", reportTableName);


                // The three populate calls and duplicateAllCVs all receive origDO, the DataObject
                // persisted below, along with this report id and category.
                AuditCVGenerator.getInstance().populateElementMap(reportId, categoryId, origDO);
                AuditCVGenerator.getInstance().populateFilterMap(reportId, categoryId, origDO);
                AuditCVGenerator.getInstance().populateScheduleElementMap(reportId, categoryId, origDO);

                // The preloaded sub-report tables are filtered to this category and handed to
                // duplicateAllCVs together with the report table name.
                Iterator subReportColIter = subReportColDobj.getRows("AUDSubReportColName", new Criteria(Column.getColumn("AUDSubReportColName", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
                Iterator subReportDispColIter = subReportDispColDobj.getRows("AUDSubReportDisplayCols", new Criteria(Column.getColumn("AUDSubReportDisplayCols", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));

                AuditCVGenerator.getInstance().duplicateAllCVs(reportId, dummydataObject.getRows("ReportCVMapping", new Criteria(Column.getColumn("ReportCVMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL)), origDO, reportTableName,subReportColIter,subReportDispColIter, categoryId);

                origDO.addRow(metaRow);

                // Cmdlet parameter rows for this monitor are built from the preloaded parameter
                // tables, with no further queries.
                createCmdletMonitorMap(origDO,cmdletDobj,cmdletValDobj,categoryId,monitorId);

            }

            // One update persists everything added to origDO above: template copies,
            // notifications, inputs, archive policies, view rows, meta rows and cmdlet mappings.
            CommonUtil.getPersistence().update(origDO);

            // add & update default content & ppm monitor input & schedule details
            Iterator itr = monitorIdMap.entrySet().iterator();
            // Schedules are built only after the update, so the monitor ids they use already
            // belong to persisted rows.
            while(itr.hasNext()) {

                Map.Entry key = (Map.Entry)itr.next();
                adddefaultschedule(organizationId , (Long)key.getKey(),(Long)key.getValue());
            }

            //if default Monitors Creates..Have to add default content inputs AND default schedule

            iterator = origDO.getRows("AUDReportConfig");
            // This second pass over the type 2 monitors links content monitors to the mailbox or
            // public folder content task schedule the organization already has, if any.
            while (iterator.hasNext()) {

                // The three content category ids are looked up again on every iteration and
                // compared against each monitor's category below.
                Long mailboxFoldercatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_folder_message");
                Long mailboxcontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_message_search");
                Long pfcontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.public_folder_content_message_search");

                row =(Row)iterator.next();
                Long categoryId = (Long)row.get("CATEGORY_ID");


                Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);

                String catType = catObj.getCategoryType();

                if(catType.equals("2")){

                    Long monitorId = (Long)row.get("REPORT_CONFIG_ID");
                    // getinputid looks up the monitor's input id by its REPORT_CONFIG_ID.
                    Long inputId = AuditCategoryHandler.getinputid(monitorId);


                    // Categories other than the two mailbox content ones come here, but only
                    // public folder content search is acted on; any other type 2 category gets
                    // nothing in this pass.
                    if (!categoryId.equals(mailboxcontentcatid) && !categoryId.equals(mailboxFoldercatid)) {
                        if (categoryId.equals(pfcontentcatid)) {

                            Long pfcontenttaskId = ScheduleUtil.getTaskId("erp.admin.taskScheduling.public_folder_content_task_name");
                            // A missing schedule id becomes -1, and from here on -1 means the
                            // organization has no public folder content schedule.
                            Long oldpfTaskscheduleId = ScheduleUtil.getOrgbasedTaskScheduleId(pfcontenttaskId,organizationId);

                            if (oldpfTaskscheduleId == null) {

                                oldpfTaskscheduleId = -1l;
                            }

                            // With an existing schedule, every public folder selected in the
                            // content sources is inserted by JDBC under the input data id for
                            // component 10 of this monitor's input. A null selection map inserts
                            // nothing.
                            if (oldpfTaskscheduleId != -1l) {
								Connection connection = null;
								PreparedStatement statement = null;
								try {
									connection = RelationalAPI.getInstance().getConnection();
									statement = connection.prepareStatement("insert into PublicFolderInputs (INPUT_DATA_ID , PUBLIC_FOLDER_ID , FOLDER_NAME) values (?, ?, ?)");

									// Old public folders insertion for existing users
									Long inputDataId = getInputDataId(inputId, 10l);
									int i = 0;

									HashMap<Long,String> defaultPfs = CustomReport.getselectedPfsfromContentSources();
									if(defaultPfs != null) {
										Iterator<Long> pfIDsIterator = defaultPfs.keySet().iterator();
										while (pfIDsIterator.hasNext()) {
											Long pfId = pfIDsIterator.next();

											String publicFolder = defaultPfs.get(pfId);
											statement.setObject(1, inputDataId, Types.BIGINT);
											statement.setObject(2, pfId, Types.BIGINT);
											statement.setString(3, publicFolder);
											// executeUpdate returns the number of rows inserted,
											// which is added to i.
											i = i + statement.executeUpdate();

										}
									}

								} catch (Exception exp){
									// A failed insert is printed and skipped. The finally block
									// closes the statement and connection either way, and the
									// method goes on to the content input update.
									exp.printStackTrace();
								}
								finally{
									DBUtil.safeClose(statement,connection);
								}
                            }


                            // This step also runs without an existing schedule, passing -1 as the
                            // schedule id, so the default content inputs get this monitor's report
                            // title and input data id.
                            String reportTitle = AuditCategoryHandler.getreportTitle((Long)row.get("REPORT_ID"));

                            Long inputdataID = AuditCategoryHandler.getinputdataid(inputId, 10l);

                            ContentUtil.updateInputDataIdforDefaultContentInputs(reportTitle, inputdataID,oldpfTaskscheduleId);


                        }
                    } else {


                        // Mailbox content search and mailbox content folder monitors share the
                        // mailbox content task; that task's organization schedule decides whether
                        // existing mailboxes are inserted.
                        Long mbxcontenttaskId = ScheduleUtil.getTaskId("erp.admin.taskScheduling.mailbox_content_task_name");

                        Long oldmbxTaskscheduleId = ScheduleUtil.getOrgbasedTaskScheduleId(mbxcontenttaskId, organizationId);

                        if (oldmbxTaskscheduleId == null) {
                            oldmbxTaskscheduleId = -1l;
                        }

                        if (oldmbxTaskscheduleId != -1l) {

							Connection connection = null;
							PreparedStatement statement = null;
							try {
								connection = RelationalAPI.getInstance().getConnection();
								// Rows go to MailboxInputs under the input data id for component 9
								// of this monitor's input.
								statement = connection.prepareStatement("insert into MailboxInputs (INPUT_DATA_ID , MAILBOX_ID , MAILBOX_DISPLAY_NAME) values (?, ?, ?)");

								//Old Mailboxes Insertion for Existing Users
								Long inputDataId = getInputDataId(inputId, 9l);
								int i =0;
								// When the content sources return null, the mailboxes come from
								// selectMailboxesforContent, called with 5 and this organization.
								HashMap<Long,String> defaultMailboxes = CustomReport.getselectedMailboxesfromContentSources();
								if(defaultMailboxes == null) {
									defaultMailboxes = CustomReport.selectMailboxesforContent(5l,organizationId);
								}

								Iterator<Long>  mailboxIDsIterator = defaultMailboxes.keySet().iterator();
								while(mailboxIDsIterator.hasNext()){
									Long mailboxId = mailboxIDsIterator.next();

									String mailbox = defaultMailboxes.get(mailboxId);
									statement.setObject(1, inputDataId, Types.BIGINT);
									statement.setObject(2, mailboxId, Types.BIGINT);
									statement.setString(3, mailbox);
									i = i + statement.executeUpdate();

								}

							} catch (Exception exp){
								// As with public folders, a failed insert is printed, the
								// statement and connection are closed, and the loop goes on.
								exp.printStackTrace();
							}
							finally{
								DBUtil.safeClose(statement,connection);
							}
                        }
                        // Only mailbox content search updates the default content inputs; the
                        // folder category stops after the insert above.
                        if(categoryId.equals(mailboxcontentcatid)){
                            String reportTitle = AuditCategoryHandler.getreportTitle((Long) row.get("REPORT_ID"));

                            Long inputdataID = AuditCategoryHandler.getinputdataid(inputId, 9l);
                            ContentUtil.updateInputDataIdforDefaultContentInputs(reportTitle, inputdataID,oldmbxTaskscheduleId);
                        }
                    }

                }

            }
            // When isFromUpManager is false, organization notifications, alert profiles and
            // loadDCDetails are reloaded, then the audit monitor for this organization is started
            // with 3L. This runs only after every step above.
            if(!isFromUpManager) {

                AlertProfileManager apm = AlertProfileManager.getInstance();

                apm.loadOrgNotification();

                apm.populateProfiles();

                ELMonitorManager.getInstance().loadDCDetails();

                AuditMonitorProcessor.startAuditMonitor(organizationId, 3L);
            }

        }
        catch (Exception e) {

            // Any exception in the method is printed and swallowed. Work already done, including
            // the persisted update, stays, and the later steps are skipped.
            e.printStackTrace();
        }

    }

    /**
     * Builds the default input selection for one non-custom monitor, hands it with the given
     * DataObject to fillInputDataWithDO and returns the input id it gives back, or null after an
     * exception. Type 1 maps key 1 to {"mailbox":{}} and key 2 to {"user":{}}; type 3 maps one
     * entry keyed by the category's first client component id. Any other category type passes an
     * empty table.
     */
    private static Object addDefaultInputs(Long categoryId, DataObject dataObject) {

        Object inputId = null;

        try {

            Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
            String catType = catObj.getCategoryType();

            Hashtable selectedInputList = new Hashtable();



            if(catType.equals("1")){
                JSONObject inputJson1 = new JSONObject();
                JSONObject serverJson = new JSONObject();
                serverJson.put("mailbox", inputJson1);
                JSONObject userJson = new JSONObject();
                userJson.put("user", inputJson1);
                selectedInputList.put("1", serverJson);
                selectedInputList.put("2", userJson);

            }
            else if(catType.equals("3")){
                // Only the first client component of the category's input list is used; an empty
                // list throws, and null is returned.
                ArrayList inputList	= AuditCategoryHandler.getInstance().getInputList(categoryId);

                AuditCategoryHandler.getInstance().getCategoryObject(categoryId);

                String objType = catObj.getObjectType();

                Long clientComponentId = (Long)inputList.get(0);

                HashMap clientComponentDetails = InputClientHandler.getInstance().getClientComponentsDetails(clientComponentId);
                String inputKey = (String)clientComponentDetails.get("NAME");
                // A component named TargetDAG takes precedence over the object type. Otherwise the
                // object type picks the JSON key: Servers and URL use server, Database uses store,
                // PFDatabase uses pfstore and Mailbox uses mailbox. Any other object type adds
                // nothing.
                if(inputKey.equals("TargetDAG")) {

                    JSONObject inputJson1 = new JSONObject();
                    JSONObject dagJson = new JSONObject();
                    dagJson.put("dag", inputJson1);
                    selectedInputList.put(clientComponentId.toString(), dagJson);
                }
                else if(objType.equals("Servers") || objType.equals("URL")) {

                    JSONObject inputJson1 = new JSONObject();
                    JSONObject serverJson = new JSONObject();
                    serverJson.put("server", inputJson1);
                    selectedInputList.put(clientComponentId.toString(), serverJson);
                }
                else if(objType.equals("Database")){

                    JSONObject inputJson1 = new JSONObject();
                    JSONObject dbJson = new JSONObject();
                    dbJson.put("store", inputJson1);
                    selectedInputList.put(clientComponentId.toString(), dbJson);

                }else if(objType.equals("PFDatabase")){

                    JSONObject inputJson1 = new JSONObject();
                    JSONObject dbJson = new JSONObject();
                    dbJson.put("pfstore", inputJson1);
                    selectedInputList.put(clientComponentId.toString(), dbJson);

                }
                else if(objType.equals("Mailbox")){

                    JSONObject inputJson1 = new JSONObject();
                    JSONObject dbJson = new JSONObject();
                    dbJson.put("mailbox", inputJson1);
                    selectedInputList.put(clientComponentId.toString(), dbJson);

                }
            }
            inputId = InputManager.fillInputDataWithDO(dataObject,selectedInputList);
        }
        catch(Exception e){

            e.printStackTrace();
        }

        return inputId;
    }

    /**
     * Builds inputs for a custom monitor. Key 3 gets {"mailbox":{}}, key 9 the content mailbox
     * selection, key 10 the public folder selection and, when isDefault is true, key 13 the text
     * Calendar. With isDefault false, keys 9 and 10 hold empty objects. The table goes to
     * fillInputDataWithDO, and its input id is returned, or null after an exception.
     */
    private static Object addcustomDefaultInputs(DataObject dataObject , boolean isDefault , Long orgID) {

        Object inputId = null;

        try {

            Hashtable selectedInputList = new Hashtable();


            JSONObject inputJson1 = new JSONObject();
            JSONObject roomJson = new JSONObject();
            roomJson.put("mailbox", inputJson1);
            selectedInputList.put("3", roomJson);

            JSONObject mbxJson = new JSONObject();
            JSONObject mailboxJson ;
            JSONObject pfJson = new JSONObject();
            JSONObject publicfolderJson;
            JSONObject mbxfold=new JSONObject();
            if(isDefault) {
				Long mbxcontenttaskId = ScheduleUtil.getTaskId("erp.admin.taskScheduling.mailbox_content_task_name");

				Long oldmbxTaskscheduleId = ScheduleUtil.getOrgbasedTaskScheduleId(mbxcontenttaskId, orgID);

				if (oldmbxTaskscheduleId == null) {
					oldmbxTaskscheduleId = -1l;
				}

				// When the organization already has a mailbox content schedule, the selection
				// stays empty; the second pass of createDefaultMonitors inserts that case's
				// mailboxes. Otherwise the mailboxes from selectMailboxesforContent are
				// preselected.
				if (oldmbxTaskscheduleId != -1l) {
					mailboxJson = new JSONObject();
				}
				else {
					HashMap<Long,String> defaultMailboxes = CustomReport.selectMailboxesforContent(5l,orgID);
					Iterator<Long>  mailboxIDsIterator = defaultMailboxes.keySet().iterator();


					// The JSON text maps each mailbox id to its name: ids 12 and 15 named a and b
					// give {"12":"a","15":"b"}, and an empty map gives {}. A comma is written only
					// while the iterator has more ids, so none follows the last entry.
					StringBuilder jsonBuilder = new StringBuilder();
					jsonBuilder.append("{");
					while(mailboxIDsIterator.hasNext()){

						Long mailboxId = mailboxIDsIterator.next();

						String mailbox = defaultMailboxes.get(mailboxId);
						jsonBuilder.append("\""+mailboxId.toString()+"\":");
						jsonBuilder.append("\""+mailbox+"\"");

						if(mailboxIDsIterator.hasNext()){

							jsonBuilder.append(",");
						}

					}
					jsonBuilder.append("}");

					String jsonString = jsonBuilder.toString();
					mailboxJson = new JSONObject(jsonString);
				}


				Long pfcontenttaskId = ScheduleUtil.getTaskId("erp.admin.taskScheduling.public_folder_content_task_name");

				Long oldpfTaskscheduleId = ScheduleUtil.getOrgbasedTaskScheduleId(pfcontenttaskId, orgID);

				if (oldpfTaskscheduleId == null) {

					oldpfTaskscheduleId = -1l;
				}

				// The public folder selection is an empty object whether or not a schedule exists.
				if (oldpfTaskscheduleId != -1l) {

					publicfolderJson = new JSONObject();
				} else {
					publicfolderJson = new JSONObject();
				}
			}
			else{
				mailboxJson = new JSONObject();
				publicfolderJson = new JSONObject();
			}
			mbxJson.put("mailbox", mailboxJson);
			selectedInputList.put("9", mbxJson);

			pfJson.put("publicfolder", publicfolderJson);
			selectedInputList.put("10", pfJson);

			// Key 13 with the text Calendar is set only for default monitors.
			if(isDefault) {
				mbxfold.put("text","Calendar");
				selectedInputList.put("13", mbxfold);
			}

            inputId = InputManager.fillInputDataWithDO(dataObject,selectedInputList);
        }
        catch(Exception e){

            e.printStackTrace();
        }

        return inputId;
    }


	/**
	 * Builds a schedule description for one custom monitor and creates it with createSchedule. It
	 * returns the new task schedule id, -1 when the category has no default SCHEDULE_TYPE, or null
	 * after an exception. Content categories whose organization already has a content task
	 * schedule copy that schedule under monitorname Customscheduleppm_; all others use the
	 * category defaults under Customschedule_.
	 */
	private static Long adddefaultschedule(Long orgid , Long monitorid , Long categoryId) {

    	Long taskscheduleid = null;

		try {

			Long mailboxFoldercatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name" +
					".mailbox_content_folder_message");
			Long mailboxcontentcatid = AuditCategoryHandler.getcategoryid
					("erp.audit.audmonitor.monitor_name.mailbox_content_message_search");
			Long pfcontentcatid = AuditCategoryHandler.getcategoryid
					("erp.audit" +
							".audmonitor.monitor_name." +
							"public_folder_content_message_search");



			// The JSON is built as text and parsed by org.json's JSONObject, which reads bare
			// words such as Customschedule_ and Daily as strings and accepts the comma left before
			// the closing brace. With organization 4 and a daily default at 9:30, the text is
			// {"orgid":4,"monitorname":Customschedule_,"scheduleType":Daily,"hours":9,"minutes":30,}.
			String schedulerJson = "";
			// Public folder content search copies the public folder content task's schedule, the
			// two mailbox content categories in the else branch copy the mailbox content task's
			// schedule, and all other categories use defaults.
			if (!categoryId.equals(mailboxcontentcatid) && !categoryId.equals(mailboxFoldercatid)) {
				if (categoryId.equals(pfcontentcatid)) {

					Long pfcontenttaskId = ScheduleUtil.getTaskId("erp.admin.taskScheduling.public_folder_content_task_name");

					Long oldpfTaskscheduleId = ScheduleUtil.getOrgbasedTaskScheduleId(pfcontenttaskId, orgid);

					if (oldpfTaskscheduleId == null) {

						oldpfTaskscheduleId = -1l;
					}

					if (oldpfTaskscheduleId != -1l) {

						JSONObject scheduledJson = CustomReport.getScheduleDetails(oldpfTaskscheduleId);
						// scheduleFrequency decides which fields are copied: Daily copies hours
						// and minutes, Weekly adds weekDayId and Monthly adds monthDayId. hours
						// and minutes are read before the check, so a missing key throws and the
						// method returns null.
						String scheduleType = (String) scheduledJson.get("scheduleFrequency");
						schedulerJson = "{";
						schedulerJson = schedulerJson + "\"orgid\":" + orgid + ",";
						schedulerJson = schedulerJson + "\"monitorname\":Customscheduleppm_,";
						schedulerJson = schedulerJson + "\"scheduleType\":" + scheduleType + ",";

						String hours = (scheduledJson.get("hours")).toString();
						String minutes = (scheduledJson.get("minutes")).toString();


						if (scheduleType.equalsIgnoreCase("Daily")) {

							schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
							schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";

						} else if (scheduleType.equalsIgnoreCase("Weekly")) {

							schedulerJson = schedulerJson + "\"weekDayId\":" + (scheduledJson.get("weekDay")).toString() + ",";
							schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
							schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";

						} else if (scheduleType.equalsIgnoreCase("Monthly")) {

							schedulerJson = schedulerJson + "\"monthDayId\":" + (scheduledJson.get("monthDay")).toString() + ",";
							schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
							schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";

						} else {

							// Any other frequency throws away the partly built text and starts
							// again from the category defaults, as if there were no schedule.
							Hashtable<String, String> defaultScheduleDetails = new Hashtable<String, String>();
							defaultScheduleDetails = AuditCategoryHandler.getDefaultScheduledetails(categoryId);
							scheduleType = defaultScheduleDetails.get("SCHEDULE_TYPE");

							if (scheduleType == null) {

								return -1l;
							}
							schedulerJson = "{";
							schedulerJson = schedulerJson + "\"orgid\":" + orgid + ",";
							schedulerJson = schedulerJson + "\"monitorname\":Customschedule_,";
							schedulerJson = schedulerJson + "\"scheduleType\":" + scheduleType + ",";
							// Only a Daily default adds hours and minutes; any other default type
							// gives a schedule with just orgid, monitorname and scheduleType.
							if (scheduleType.equalsIgnoreCase("Daily")) {

								hours = defaultScheduleDetails.get("DAILY_HOURS");
								minutes = defaultScheduleDetails.get("DAILY_MINUTES");

								schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
								schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";
							}
						}
						schedulerJson = schedulerJson + "}";

					}
					else {

						// The organization has no public folder content schedule, so the
						// category's default schedule is used.
						Hashtable<String, String> defaultScheduleDetails = new Hashtable<String, String>();

						defaultScheduleDetails = AuditCategoryHandler.getDefaultScheduledetails(categoryId);
						String scheduleType = defaultScheduleDetails.get("SCHEDULE_TYPE");
						if (scheduleType == null) {

							return -1l;
						}
						schedulerJson = "{";
						schedulerJson = schedulerJson + "\"orgid\":" + orgid + ",";
						schedulerJson = schedulerJson + "\"monitorname\":Customschedule_,";
						schedulerJson = schedulerJson + "\"scheduleType\":" + scheduleType + ",";
						if (scheduleType.equalsIgnoreCase("Daily")) {

							String hours = defaultScheduleDetails.get("DAILY_HOURS");
							String minutes = defaultScheduleDetails.get("DAILY_MINUTES");

							schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
							schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";
						}
						schedulerJson = schedulerJson + "}";

					}

				} else {

					// Type 2 categories that are not content categories take the category default
					// schedule.
					Hashtable<String, String> defaultScheduleDetails = new Hashtable<String, String>();
					defaultScheduleDetails = AuditCategoryHandler.getDefaultScheduledetails(categoryId);
					String scheduleType = defaultScheduleDetails.get("SCHEDULE_TYPE");
					if (scheduleType == null) {
						return -1l;
					}
					schedulerJson = "{";
					schedulerJson = schedulerJson + "\"orgid\":" + orgid + ",";
					schedulerJson = schedulerJson + "\"monitorname\":Customschedule_,";
					schedulerJson = schedulerJson + "\"scheduleType\":" + scheduleType + ",";
					if (scheduleType.equalsIgnoreCase("Daily")) {
						String hours = defaultScheduleDetails.get("DAILY_HOURS");
						String minutes = defaultScheduleDetails.get("DAILY_MINUTES");
						schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
						schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";
					}
					schedulerJson = schedulerJson + "}";
				}


			} else {

				Long mbxcontenttaskId = ScheduleUtil.getTaskId("erp.admin.taskScheduling.mailbox_content_task_name");

				Long oldmbxTaskscheduleId = ScheduleUtil.getOrgbasedTaskScheduleId(mbxcontenttaskId, orgid);

				if (oldmbxTaskscheduleId == null) {
					oldmbxTaskscheduleId = -1l;
				}

				if (oldmbxTaskscheduleId != -1l) {

					// Same copying rules as for public folders, with the mailbox content task's
					// schedule as the source.
					JSONObject scheduledJson = CustomReport.getScheduleDetails(oldmbxTaskscheduleId);
					String scheduleType = (String) scheduledJson.get("scheduleFrequency");
					schedulerJson = "{";
					schedulerJson = schedulerJson + "\"orgid\":" + orgid + ",";
					schedulerJson = schedulerJson + "\"monitorname\":Customscheduleppm_,";
					schedulerJson = schedulerJson + "\"scheduleType\":" + scheduleType + ",";

					String hours = (scheduledJson.get("hours")).toString();
					String minutes = (scheduledJson.get("minutes")).toString();


					if (scheduleType.equalsIgnoreCase("Daily")) {

						schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
						schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";

					} else if (scheduleType.equalsIgnoreCase("Weekly")) {

						schedulerJson = schedulerJson + "\"weekDayId\":" + (scheduledJson.get("weekDay")).toString() + ",";
						schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
						schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";

					} else if (scheduleType.equalsIgnoreCase("Monthly")) {

						schedulerJson = schedulerJson + "\"monthDayId\":" + (scheduledJson.get("monthDay")).toString() + ",";
						schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
						schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";

					} else {

						Hashtable<String, String> defaultScheduleDetails = new Hashtable<String, String>();

						defaultScheduleDetails = AuditCategoryHandler.getDefaultScheduledetails(categoryId);
						scheduleType = defaultScheduleDetails.get("SCHEDULE_TYPE");

						if (scheduleType == null) {
							return -1l;
						}
						schedulerJson = "{";
						schedulerJson = schedulerJson + "\"orgid\":" + orgid + ",";
						schedulerJson = schedulerJson + "\"monitorname\":Customschedule_,";
						schedulerJson = schedulerJson + "\"scheduleType\":" + scheduleType + ",";
						if (scheduleType.equalsIgnoreCase("Daily")) {
							hours = defaultScheduleDetails.get("DAILY_HOURS");
							minutes = defaultScheduleDetails.get("DAILY_MINUTES");
							schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
							schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";
						}
					}

					schedulerJson = schedulerJson + "}";
				} else {

					// The organization has no mailbox content schedule, so the category's default
					// schedule is used.
					Hashtable<String, String> defaultScheduleDetails = new Hashtable<String, String>();
					defaultScheduleDetails = AuditCategoryHandler.getDefaultScheduledetails(categoryId);
					String scheduleType = defaultScheduleDetails.get("SCHEDULE_TYPE");
					if (scheduleType == null) {
						return -1l;
					}
					schedulerJson = "{";
					schedulerJson = schedulerJson + "\"orgid\":" + orgid + ",";
					schedulerJson = schedulerJson + "\"monitorname\":Customschedule_,";
					schedulerJson = schedulerJson + "\"scheduleType\":" + scheduleType + ",";
					if (scheduleType.equalsIgnoreCase("Daily")) {
						String hours = defaultScheduleDetails.get("DAILY_HOURS");
						String minutes = defaultScheduleDetails.get("DAILY_MINUTES");
						schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
						schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";
					}

					schedulerJson = schedulerJson + "}";
				}

			}

			if (!schedulerJson.equals("")) {

				JSONObject taskjson = new JSONObject(schedulerJson);

				// The parsed JSON and the monitor id go to createSchedule, and its return value
				// becomes this method's result.
				taskscheduleid = CustomReport.createSchedule(taskjson,monitorid);

			}
		}
		catch (Exception ex) {

			ex.printStackTrace();
		}
		return taskscheduleid;
	}

	/**
	 * Adds one AUDMonitorActionsMap row per action id in the caret-separated list and works out
	 * the report dependency. If no chosen action has a REPORT_DEPENDENCY, the category dependency
	 * is returned. If all have one, the last action's dependency is returned. If only some have
	 * one, the result is the last such dependency plus "_" plus the category dependency, so
	 * actions 4^7 where only 7 has "X" and the category has "C" give "X_C".
	 */
	private static String addMonitorActions(Object monitorId , DataObject dataObject ,String actions,String categoryDependency){

		String dependency = null;

		try{

			// split takes a regex, so the caret is escaped. "4^7" gives "4" and "7", and each part
			// must parse as a Long.
			String []actionsList = actions.split("\\^");

			Row monitorActionMappingRow;
			ArrayList<Long> actionIds = new ArrayList<Long>();

			// AUDAction is read once with a null row, and each action is then looked up in that
			// DataObject in memory.
			DataObject actionDO = CommonUtil.getPersistence().get("AUDAction", (Row)null);

			int actionDepCount = 0;

			for(int i=0;i<actionsList.length;i++){

				Long actionId = Long.parseLong(actionsList[i]);

				monitorActionMappingRow = new Row("AUDMonitorActionsMap");
				monitorActionMappingRow.set("REPORT_CONFIG_ID", monitorId);
				monitorActionMappingRow.set("ACTION_ID", actionId);

				dataObject.addRow(monitorActionMappingRow);

				Criteria actionCriteria = new Criteria(Column.getColumn("AUDAction", "ACTION_ID"), actionId, QueryConstants.EQUAL);
				Row actionRow = actionDO.getRow("AUDAction", actionCriteria);


                // Each action with a dependency raises the count, and a later one overwrites
                // dependency, so the last one in list order is kept.
                if(actionRow.get("REPORT_DEPENDENCY") != null) {
					actionDepCount++;
					dependency = (String) actionRow.get("REPORT_DEPENDENCY");
				}
			}

			if(actionDepCount == 0){

				dependency = categoryDependency;
			}
			else if(actionDepCount!= actionsList.length){

				dependency =  dependency +"_"+categoryDependency;
			}

		}
		catch(Exception e){

			e.printStackTrace();
		}

		return dependency;
	}


	/**
	 * Turns the request JSON into an input table keyed by input component id, in the same shape
	 * the default builders pass to fillInputDataWithDO. Each selected-list value is a JSON string
	 * used as given. Each unselected-list value goes through that component's
	 * InputHandler.getSelList with the organization, an object class name and the category. Other
	 * category types, or a JSON with none of these keys, give an empty table, which makes
	 * saveMonitor fall back to default inputs.
	 */
	private static Hashtable getInputs(Long categoryId , JSONObject json , Long orgId){

		Hashtable selectedInputList = new Hashtable();

		try {

			Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
			String catType = catObj.getCategoryType();
			if(catType.equals("1") || catType.equals("2")){

				JSONObject inputJson;
				// For mailboxes under key 1, the selected list is stored first. The unselected
				// list, when present, merges its resolved classes into that same object, or into a
				// new one, and stores the result again under key 1.
				if(json.has("mailboxSelectedList")) {
					inputJson = new JSONObject(json.getString("mailboxSelectedList"));

					selectedInputList.put("1", inputJson);
				}else{
					inputJson = new JSONObject();

				}
				if(json.has("mailboxUnSelectedList")){
					JSONObject inputselectedJson = new JSONObject(json.getString("mailboxUnSelectedList"));
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(1l);

					inputselectedJson = input.getSelList(inputselectedJson, orgId,"mailbox",categoryId);
					Iterator it = inputselectedJson.keys();
					while (it.hasNext()) {

						String objClass = (String) it.next();
						JSONObject selList = (JSONObject) inputselectedJson.get(objClass);
						inputJson.put(objClass, selList);
					}
					selectedInputList.put("1", inputJson);
				}

				// Users under key 2 follow the same merge rules, with handler 2 and the class name
				// user.
				JSONObject userJson;
				if(json.has("userSelectedList")) {
					userJson = new JSONObject(json.getString("userSelectedList"));

					selectedInputList.put("2", userJson);
				}else{
					userJson = new JSONObject();
				}
				if(json.has("userUnSelectedList")){
					JSONObject inputselectedJson = new JSONObject(json.getString("userUnSelectedList"));
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(2l);

					inputselectedJson = input.getSelList(inputselectedJson, orgId, "user", categoryId);
					Iterator it = inputselectedJson.keys();
					while (it.hasNext()) {

						String objClass = (String) it.next();
						JSONObject selList = (JSONObject) inputselectedJson.get(objClass);
						userJson.put(objClass, selList);
					}
					selectedInputList.put("2", userJson);

				}

				//for content and pfics input

				if(json.has("roomSelectedList")){
					JSONObject roomJson = new JSONObject(json.getString("roomSelectedList"));

					selectedInputList.put("3",roomJson);

				}
				else {
					inputJson = new JSONObject();
				}
				// For room mailboxes (key 3), content mailboxes (key 9) and content public folders
				// (key 10), an unselected list replaces any selected entry. Only its mailbox or
				// publicfolder part goes through getSelList, and its other keys are copied over
				// unchanged.
				if(json.has("roomUnSelectedList")) {

					inputJson = new JSONObject();
					JSONObject inputselectedJson = new JSONObject(json.getString("roomUnSelectedList"));
					inputJson.put("mailbox", inputselectedJson.get("mailbox"));
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(3l);

					inputJson = input.getSelList(inputJson, orgId, "roommailbox", categoryId);

					Iterator it = inputselectedJson.keys();
					while (it.hasNext()) {

						String objClass = (String) it.next();
						if(objClass.equals("mailbox")){

							continue;
						}
						inputJson.put(objClass, inputselectedJson.get(objClass));
					}
					selectedInputList.put("3", inputJson);
				}
				JSONObject mbxJson;
				if(json.has("contentMbxSelectedList")){
					mbxJson = new JSONObject(json.getString("contentMbxSelectedList"));

					selectedInputList.put("9",mbxJson);

				}
				else {
					mbxJson = new JSONObject();
				}
				if(json.has("contentMbxUnSelectedList")) {
					mbxJson = new JSONObject();
					JSONObject inputselectedJson = new JSONObject(json.getString("contentMbxUnSelectedList"));
					mbxJson.put("mailbox", inputselectedJson.get("mailbox"));
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(9l);

					mbxJson = input.getSelList(mbxJson, orgId, "mailbox", categoryId);

					Iterator it = inputselectedJson.keys();
					while (it.hasNext()) {

						String objClass = (String) it.next();
						if(objClass.equals("mailbox")){

							continue;
						}
						mbxJson.put(objClass, inputselectedJson.get(objClass));
					}
					selectedInputList.put("9", mbxJson);
				}

				if(json.has("contentPfSelectedList")){
					mbxJson = new JSONObject(json.getString("contentPfSelectedList"));

					selectedInputList.put("10",mbxJson);

				}
				else {
					mbxJson = new JSONObject();
				}
				if(json.has("contentPfUnSelectedList")) {

					inputJson = new JSONObject();
					JSONObject inputselectedJson = new JSONObject(json.getString("contentPfUnSelectedList"));
					inputJson.put("publicfolder", inputselectedJson.get("publicfolder"));
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(10l);

					inputJson = input.getSelList(inputJson, orgId, "publicfolder", categoryId);

					Iterator it = inputselectedJson.keys();
					while (it.hasNext()) {

						String objClass = (String) it.next();
						if(objClass.equals("publicfolder")){

							continue;
						}
						inputJson.put(objClass, inputselectedJson.get(objClass));
					}
					selectedInputList.put("10", inputJson);
				}
			}
			else if(catType.equals("3")){
				// Type 3 keys every entry by the category's first client component id. When
				// several lists are present, the last one handled, in the order server, database,
				// dag, mailbox, pfDatabase, replaces the earlier ones. Selected lists keep only
				// their one named key, such as server.
				ArrayList inputList	= AuditCategoryHandler.getInstance().getInputList(categoryId);
				if(json.has("serverSelectedList")){

					JSONObject inputJson = new JSONObject(json.getString("serverSelectedList"));

					Long clientComponentId = (Long)inputList.get(0);
					JSONObject serverJson = new JSONObject();
					serverJson.put("server", inputJson.get("server"));
					selectedInputList.put(clientComponentId.toString(),serverJson);

				}
				// An unselected list is resolved by the component's own InputHandler, and every
				// returned class is copied into a fresh object.
				if(json.has("serverUnSelectedList")) {

					JSONObject inputJson = new JSONObject(json.getString("serverUnSelectedList"));
					Long clientComponentId = (Long) inputList.get(0);
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(clientComponentId);

					inputJson = input.getSelList(inputJson, orgId, "server", categoryId);

					JSONObject serverJson = new JSONObject();

					Iterator it = inputJson.keys();
					while (it.hasNext()) {

						String objClass = (String) it.next();
						JSONObject selList = (JSONObject) inputJson.get(objClass);
						serverJson.put(objClass, selList);
					}
					selectedInputList.put(clientComponentId.toString(), serverJson);
				}
				if(json.has("databaseSelectedList")){
					JSONObject inputJson = new JSONObject(json.getString("databaseSelectedList"));

					Long clientComponentId = (Long)inputList.get(0);
					JSONObject dbJson = new JSONObject();
					dbJson.put("store", inputJson.get("store"));
					selectedInputList.put(clientComponentId.toString(), dbJson);

				}
				if(json.has("databaseUnSelectedList")) {

					JSONObject inputJson = new JSONObject(json.getString("databaseUnSelectedList"));
					Long clientComponentId = (Long) inputList.get(0);
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(clientComponentId);

					inputJson = input.getSelList(inputJson, orgId, "database", categoryId);

					JSONObject dbJson = new JSONObject();

					Iterator it = inputJson.keys();
					while (it.hasNext()) {

						String objClass = (String) it.next();
						JSONObject selList = (JSONObject) inputJson.get(objClass);
						dbJson.put(objClass, selList);
					}
					selectedInputList.put(clientComponentId.toString(), dbJson);
				}
				if(json.has("dagSelectedList")){
					JSONObject inputJson = new JSONObject(json.getString("dagSelectedList"));

					Long clientComponentId = (Long)inputList.get(0);
					JSONObject dagJson = new JSONObject();
					dagJson.put("dag", inputJson.get("dag"));
					selectedInputList.put(clientComponentId.toString(), dagJson);

				}
				if(json.has("dagUnSelectedList")) {

					JSONObject inputJson = new JSONObject(json.getString("dagUnSelectedList"));
					Long clientComponentId = (Long) inputList.get(0);
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(clientComponentId);

					inputJson = input.getSelList(inputJson, orgId, "dag", categoryId);

					JSONObject dagJson = new JSONObject();

					Iterator it = inputJson.keys();
					while (it.hasNext()) {

						String objClass = (String) it.next();
						JSONObject selList = (JSONObject) inputJson.get(objClass);
						dagJson.put(objClass, selList);
					}
					selectedInputList.put(clientComponentId.toString(), dagJson);

				}
				if(json.has("mailboxSelectedList")){
					JSONObject inputJson = new JSONObject(json.getString("mailboxSelectedList"));

					Long clientComponentId = (Long)inputList.get(0);

					JSONObject serverJson = new JSONObject();
					serverJson.put("mailbox", inputJson.get("mailbox"));
					selectedInputList.put(clientComponentId.toString(), serverJson);

				}
				if(json.has("mailboxUnSelectedList")) {

					JSONObject inputJson = new JSONObject(json.getString("mailboxUnSelectedList"));
					Long clientComponentId = (Long) inputList.get(0);
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(clientComponentId);

					inputJson = input.getSelList(inputJson, orgId, "mailbox", categoryId);

					JSONObject serverJson = new JSONObject();

					Iterator it = inputJson.keys();
					while (it.hasNext()) {

						String objClass = (String) it.next();
						JSONObject selList = (JSONObject) inputJson.get(objClass);
						serverJson.put(objClass, selList);
					}
					selectedInputList.put(clientComponentId.toString(), serverJson);
				}
				if(json.has("pfDatabaseSelectedList")){
					JSONObject inputJson = new JSONObject(json.getString("pfDatabaseSelectedList"));

					Long clientComponentId = (Long)inputList.get(0);
					JSONObject dbJson = new JSONObject();
					dbJson.put("pfstore", inputJson.get("pfstore"));
					selectedInputList.put(clientComponentId.toString(), dbJson);

				}
				if(json.has("pfDatabaseUnSelectedList")) {

					JSONObject inputJson = new JSONObject(json.getString("pfDatabaseUnSelectedList"));
					Long clientComponentId = (Long) inputList.get(0);
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(clientComponentId);

					inputJson = input.getSelList(inputJson, orgId, "pfdatabase", categoryId);

					JSONObject dbJson = new JSONObject();

					Iterator it = inputJson.keys();
					while (it.hasNext()) {

						String objClass = (String) it.next();
						JSONObject selList = (JSONObject) inputJson.get(objClass);
						dbJson.put(objClass, selList);
					}
					selectedInputList.put(clientComponentId.toString(), dbJson);
				}

			}


		}
		catch (Exception e){

			e.printStackTrace();
		}

		return selectedInputList;
	}
    /**
     * Creates a monitor, or edits the one named by monitorId, from a request JSON for one
     * organization. It returns true, or false after an exception. A new AUDReportConfig row is
     * added in both cases. Editing also renames the old Reports row at once, and for type 2
     * categories it builds a new report, table and views and passes the old monitor to
     * processoldCustomReport. Registration, content keyword filters and that processing run after
     * the main add.
     */
    public static boolean saveMonitor(JSONObject json, Long orgId){
		try{

			Object inputId = null,archivePolicyId=null,reportId=null;
			Boolean isDefault=null;
			String tableName=null;

			DataObject monitorDataObject = CommonUtil.getPersistence().constructDataObject();
			Long categoryId = json.getLong("categoryId");

			Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);


			String catType = catObj.getCategoryType();

			// The monitor row is filled in stages; REPORT_ID, INPUT_ID, ARCHIVE_POLICY_ID and
			// IS_DEFAULT are set only near the end, once the chosen path has produced them.
			Row monitorRow = new Row("AUDReportConfig");

			Long time = System.currentTimeMillis();
			monitorRow.set("CATEGORY_ID", categoryId);
			monitorRow.set("CREATED_TIME", time);
			monitorRow.set("MODIFIED_TIME", time);
			monitorRow.set("DELETED", false);
			monitorRow.set("ORG_ID", orgId);

			// The REPORT_CONFIG_ID value is read before fillGeneratedValues runs, and that same
			// object is given to the action and cmdlet mapping rows as their REPORT_CONFIG_ID.
			UniqueValueHolder monitorIdHolder = (UniqueValueHolder) monitorRow.get("REPORT_CONFIG_ID");

			String dependency  = AuditCategoryHandler.getInstance().getCategoryObject(categoryId).getDependency();
			String finalDependency = dependency;
			// Only type 1 categories with selectedActions get action mappings; the dependency may
			// then combine action and category dependencies.
			if(catType.equals("1")) {

				if(json.has("selectedActions")) {

					finalDependency = addMonitorActions(monitorIdHolder, monitorDataObject, json.getString("selectedActions"), dependency);
				}
			}

			Long taskscheduleid = -1l;
			// Creating a schedule needs the monitor id, so generated values are filled here first.
			// Without taskschedule, TASK_SCHEDULE stays -1.
			if(json.has("taskschedule")) {

				JSONObject taskjson = new JSONObject(json.getString("taskschedule"));
				DBUtil.fillGeneratedValues(monitorRow);
				Long monitid = (Long) monitorRow.get("REPORT_CONFIG_ID");

				taskscheduleid = CustomReport.createSchedule(taskjson,monitid);
			}

			monitorRow.set("TASK_SCHEDULE", taskscheduleid);

			Hashtable selectedInputList = getInputs(categoryId,json,orgId);

			// An empty table from getInputs means the request had none of the list keys, so
			// default inputs are built: custom defaults with isDefault false for type 2, category
			// defaults otherwise.
			if(selectedInputList.isEmpty()){

				if(!catType.equals("2")) {
					inputId = addDefaultInputs(categoryId, monitorDataObject);
				}
				else{
					inputId = addcustomDefaultInputs(monitorDataObject , false , orgId);
				}
			}
			else{

				inputId = InputManager.fillInputDataWithDO(monitorDataObject, selectedInputList);
			}

			// to Edit monitors

			if(json.has("monitorId")){

				// Editing reads the old configuration, renames its Reports row, sets its
				// dependency and persists that at once, before the new rows are added. A later
				// failure leaves the rename in place.
				DataObject reportConfigDO = AuditReportConfigView.getReportConfigDO(json.getLong("monitorId"));
				Row oldReportConfigRow = reportConfigDO.getRow("AUDReportConfig");

				Row oldReportRow = reportConfigDO.getRow("Reports");

				oldReportRow.set("REPORT_NAME" , json.get("monitorName"));
				oldReportRow.set("TITLE" , json.get("monitorName"));
				oldReportRow.set("DEPENDENCY" , finalDependency);
				reportConfigDO.updateRow(oldReportRow);
				CommonUtil.getPersistence().update(reportConfigDO);

				// The old archive policy, report id, creation time, IS_DEFAULT, IS_SCHEDULED and
				// SCHEDULE_ID carry over to the new row. For type 2, the code below replaces the
				// archive policy and report id and sets IS_DEFAULT to false.
				archivePolicyId = oldReportConfigRow.get("ARCHIVE_POLICY_ID");

				reportId = oldReportConfigRow.get("REPORT_ID");
				monitorRow.set("CREATED_TIME",oldReportConfigRow.get("CREATED_TIME"));
				isDefault =(Boolean)oldReportConfigRow.get("IS_DEFAULT");

				monitorRow.set("IS_SCHEDULED",oldReportConfigRow.get("IS_SCHEDULED"));


				monitorRow.set("SCHEDULE_ID",oldReportConfigRow.get("SCHEDULE_ID"));

				if(catType.equals("2")){

					// Type 2 edits get a whole new report: a fresh monitor id, report table,
					// archive policy and Reports row, with description, handler, CV selector,
					// listener and priority copied from the old Reports row.
					DBUtil.fillGeneratedValues(monitorRow);
					Long monitorId = (Long)monitorRow.get("REPORT_CONFIG_ID");
					tableName = createReportTable(categoryId, monitorId);

					Long subCatId = AuditCategoryHandler.getInstance().getCategoryObject(categoryId).getSubCategoryId();

					// DESCRIPTION and HANDLER must be set on the old row, since toString is called
					// on them directly. CV_SELECTOR may be null, and a null LISTENER falls back to
					// the category's listener.
					String olddescription = oldReportRow.get("DESCRIPTION").toString();
					String oldreportHandler = oldReportRow.get("HANDLER").toString();
					String oldCvselectorHandler = oldReportRow.get("CV_SELECTOR") != null ? oldReportRow.get("CV_SELECTOR").toString() : null;
					String oldreportListener = oldReportRow.get("LISTENER") != null ? oldReportRow.get("LISTENER").toString() : AuditCategoryHandler.getListener(categoryId);

					// A handler that does not contain CustomReportsHandler is replaced by the
					// category's current report handler.
					if(!oldreportHandler.contains("CustomReportsHandler"))
					{
						oldreportHandler = AuditCategoryHandler.getReportHandler(categoryId);
					}

					String archivePolicyName = "Audit" + monitorId;
					archivePolicyId = DBUtil.addArchivePolicy(archivePolicyName, tableName , 500000l, monitorDataObject);
					Row reportRow = new Row("Reports");
					reportRow.set("DESCRIPTION", olddescription);
					reportRow.set("HANDLER", oldreportHandler);
					reportRow.set("REPORT_NAME", json.get("monitorName"));
					reportRow.set("TILE_NAME", "report");
					reportRow.set("DISPLAY_TYPE", "BOTH");
					reportRow.set("SUB_CATEGORY_ID", subCatId);
					reportRow.set("TASK_DEPENDENCY","Custom");
					reportRow.set("REPORT_CATEGORY_ID", getReportCategoryId(subCatId));
					reportRow.set("LISTENER",oldreportListener);
					reportRow.set("CV_SELECTOR",oldCvselectorHandler);
					String searchTag = AuditCategoryHandler.getSearchTag(categoryId);
					reportRow.set("SEARCH_TAG", searchTag + json.get("monitorName"));

					Long oldcustomPriority =(Long)oldReportRow.get("PRIORITY");
					reportRow.set("PRIORITY",oldcustomPriority);

					reportRow.set("IS_INPUT_NEEDED", true);
					reportRow.set("DEPENDENCY", finalDependency);
					reportRow.set("TITLE", json.get("monitorName"));
					isDefault = false;

					Row metaRow = new Row("ERP_MetaTable");
					metaRow.set("TABLE_NAME", tableName);
					metaRow.set("LOOKUP_TABLE_NAME", tableName);

					// The REPORT_ID held by the new Reports row keys the views built below and is
					// later stored on the monitor row.
					reportId = reportRow.get("REPORT_ID");

					AuditCVGenerator.getInstance().populateElementMap(reportId, categoryId, monitorDataObject);
					AuditCVGenerator.getInstance().populateFilterMap(reportId, categoryId, monitorDataObject);
					AuditCVGenerator.getInstance().populateScheduleElementMap(reportId, categoryId, monitorDataObject);

					Long mailboxFoldercatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name"+
																												 ".mailbox_content_folder_message");
					Long mailboxFoldPermCatId = AuditCategoryHandler.getcategoryid(
					"erp.audit.audmonitor.monitor_name.mailbox_folder_permission_message");

					// Mailbox content folder and mailbox folder permission categories get a
					// grouping view named after the monitor; all others get the default view.
					if (categoryId.equals(mailboxFoldercatid) || categoryId.equals(mailboxFoldPermCatId))
					{
						AuditCVGenerator.getInstance().createGroupingView(reportId, categoryId, monitorDataObject,(String) json.get("monitorName"));
					}
					else
					{
						AuditCVGenerator.getInstance().createDefaultView(reportId, categoryId, monitorDataObject);
					}

					monitorDataObject.addRow(reportRow);
					monitorDataObject.addRow(metaRow);

				}


			}else {
			// A new monitor gets a fresh id, a report table and an archive policy named Audit plus
			// that id.
			DBUtil.fillGeneratedValues(monitorRow);
			Long monitorId = (Long)monitorRow.get("REPORT_CONFIG_ID");
			tableName = createReportTable(categoryId, monitorId);
			Long subCatId = AuditCategoryHandler.getInstance().getCategoryObject(categoryId).getSubCategoryId();


			String archivePolicyName = "Audit" + monitorId;
			archivePolicyId = DBUtil.addArchivePolicy(archivePolicyName, tableName , 500000l, monitorDataObject);

			Row reportRow = new Row("Reports");

			reportRow.set("REPORT_NAME", json.get("monitorName"));
			reportRow.set("TILE_NAME", "report");
			reportRow.set("DISPLAY_TYPE", "BOTH");
			reportRow.set("SUB_CATEGORY_ID", subCatId);
			// Type 2 reads its handler, description, CV selector, listener and search tag from its
			// category and takes a priority below the lowest in its sub category. Other types take
			// a priority above the highest and a fixed description key.
			if(catType.equals("2")){

				String searchTag = AuditCategoryHandler.getSearchTag(categoryId);
				String reportHandler = AuditCategoryHandler.getReportHandler(categoryId);
				String description = AuditCategoryHandler.getDescription(categoryId);
				String cv_selector = AuditCategoryHandler.getCvselector(categoryId);
				String listener = AuditCategoryHandler.getListener(categoryId);
				reportRow.set("SEARCH_TAG", searchTag + json.get("monitorName"));
				reportRow.set("HANDLER", reportHandler);
				reportRow.set("DESCRIPTION", description);
				reportRow.set("CV_SELECTOR",cv_selector);
				reportRow.set("LISTENER",listener);
				reportRow.set("TASK_DEPENDENCY","Custom");
				reportRow.set("PRIORITY",getcustomPriority(subCatId));
			}
			else {

				reportRow.set("PRIORITY", getPriority(subCatId));
				reportRow.set("DESCRIPTION", "erp.audit.reports.default.description");
			}
			reportRow.set("REPORT_CATEGORY_ID", getReportCategoryId(subCatId));
			reportRow.set("IS_INPUT_NEEDED", true);
			reportRow.set("DEPENDENCY", finalDependency);
			reportRow.set("TITLE", json.get("monitorName"));
				isDefault = false;



			Row metaRow = new Row("ERP_MetaTable");
			metaRow.set("TABLE_NAME", tableName);
			metaRow.set("LOOKUP_TABLE_NAME", tableName);


				reportId = reportRow.get("REPORT_ID");

				AuditCVGenerator.getInstance().populateElementMap(reportId, categoryId, monitorDataObject);
				AuditCVGenerator.getInstance().populateFilterMap(reportId, categoryId, monitorDataObject);
				AuditCVGenerator.getInstance().populateScheduleElementMap(reportId, categoryId, monitorDataObject);
				Long mailboxFoldercatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_folder_message");
				Long mailboxFoldPermCatId = AuditCategoryHandler.getcategoryid
				("erp.audit.audmonitor.monitor_name.mailbox_folder_permission_message");

				if (categoryId.equals(mailboxFoldercatid) || categoryId.equals(mailboxFoldPermCatId))
				{
				   AuditCVGenerator.getInstance().createGroupingView(reportId, categoryId, monitorDataObject,(String) json.get("monitorName"));
				}
				else
				{
					AuditCVGenerator.getInstance().createDefaultView(reportId, categoryId, monitorDataObject);

				}
			monitorDataObject.addRow(reportRow);
			monitorDataObject.addRow(metaRow);

			}

			// These fields are set here because reportId, inputId, archivePolicyId and isDefault
			// come from whichever path ran above.
			monitorRow.set("REPORT_ID", reportId);
			monitorRow.set("INPUT_ID", inputId);
			monitorRow.set("ARCHIVE_POLICY_ID", archivePolicyId);
			monitorRow.set("IS_DEFAULT",isDefault);

			if(json.has("gatheringInterval")){
				monitorRow.set("GATHERING_INTERVAL", json.getLong("gatheringInterval"));
			}
			if(json.has("cmdletParams")){
				JSONObject cmdJSON = (JSONObject)json.get("cmdletParams");
				// Cmdlet parameters from the request are added to the same DataObject, keyed to
				// the monitor through monitorIdHolder.
				addCmdletParameters(monitorDataObject,categoryId,monitorIdHolder,cmdJSON);
			}

			monitorDataObject.addRow(monitorRow);
			// add, not update: the new monitor row and every row built above are inserted in one
			// call.
			CommonUtil.getPersistence().add(monitorDataObject);

			// Type 2 edits register the new monitor like a fresh one and then call updateMonitor.
			// Other edits only call updateMonitor with the old id and the new rows.
			if(json.has("monitorId")){

				if(catType.equals("2")){

					AuditCVGenerator.getInstance().fillTableName(reportId, tableName, monitorDataObject.getRows("ReportCVMapping"));
					AuditMonitorProcessor.registerMonitors(orgId, monitorDataObject);
				}

				AuditMonitorProcessor.updateMonitor(json.getLong("monitorId"), monitorDataObject);
			}
			else
			{
				AuditCVGenerator.getInstance().fillTableName(reportId, tableName, monitorDataObject.getRows("ReportCVMapping"));
				AuditMonitorProcessor.registerMonitors(orgId, monitorDataObject);
			}


			if(json.has("contentFilters")){


				// Content keyword filters are stored under the input data id for component 9 for
				// mailbox content search, 10 for public folder content search, and 0 for any other
				// category. A failure here is caught locally, so saveMonitor still returns true.
				DBUtil.fillGeneratedValues(monitorRow);
				JSONObject filterjson = new JSONObject(json.getString("contentFilters"));
				DataObject contentGatheringKeywordsDataObject = CommonUtil.getPersistence().constructDataObject();


				Long mailboxcontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_message_search");
				Long pfcontentcatid = AuditCategoryHandler.getcategoryid
				("erp.audit" +".audmonitor.monitor_name.public_folder_content_message_search");

				Long inputdataID = 0l;
				Long inpid = (Long)monitorRow.get("INPUT_ID");

				if(categoryId.equals(mailboxcontentcatid))
				{
					inputdataID = AuditCategoryHandler.getinputdataid(inpid, 9l);
				}
				if(categoryId.equals(pfcontentcatid))
				{
					inputdataID = AuditCategoryHandler.getinputdataid(inpid, 10l);
				}

				try {
					CommonUtil.getPersistence().add(ContentUtil.addContentKeyword(contentGatheringKeywordsDataObject, filterjson,inputdataID));
				}
				catch (Exception e){

					e.printStackTrace();
				}

			}
			if (json.has("monitorId")&&catType.equals("2")) // process for custom reports to fill data in new table
			{
				//process old custom reports.
				DBUtil.fillGeneratedValues(monitorRow);
				// Generated values are filled again before the new REPORT_ID is read and passed,
				// with the old monitor id, to processoldCustomReport.
				Long newReportId = (Long)monitorRow.get("REPORT_ID");
				AuditReportConfigView.processoldCustomReport(json.getLong("monitorId"), newReportId);
			}
			return true;

		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
    	}
	}

    /**
     * Returns one more than the highest PRIORITY among Reports rows of the sub category, or 1 when
     * it has none; priorities 3 and 7 give 8. Each priority is narrowed to int before comparing.
     */
    private static int getPriority(Long subCatId) throws Exception {

        Criteria criteria = new Criteria(Column.getColumn("Reports", "SUB_CATEGORY_ID"), subCatId, QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistence().get("Reports",criteria);

        Iterator iterator = dataObject.getRows("Reports");


		int priority = 0;

        while(iterator.hasNext()){

            Row row = (Row)iterator.next();

			int oldPriority = ((Long)row.get("PRIORITY")).intValue();

			if(priority < oldPriority){

				priority = oldPriority;
			}

        }

        return priority+1;

    }

	/**
	 * Returns one less than the lowest PRIORITY at or below 1000 in the sub category, so custom
	 * reports count down from 999. Priorities 1000 and 950 give 949, no rows give 999, and values
	 * above 1000 do not change the result.
	 */
	private static int getcustomPriority(Long subCatId) throws Exception {

		Criteria criteria = new Criteria(Column.getColumn("Reports", "SUB_CATEGORY_ID"), subCatId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("Reports",criteria);

		Iterator iterator = dataObject.getRows("Reports");


		int priority = 1000;

		while(iterator.hasNext()){

			Row row = (Row)iterator.next();

			int oldPriority = ((Long)row.get("PRIORITY")).intValue();

			if(priority > oldPriority){

				priority = oldPriority;
			}

		}

		return priority-1;

	}



    /**
     * Finds a report's category through its sub category. The AUDCategories rows of that sub
     * category are fetched through the cached persistence, sorted by PRIORITY_ID ascending, and
     * the CATEGORY_ID of the row getRow returns is used. Any exception is printed and null is
     * returned.
     */
    public static Long getCategoryId(Long reportId){

        try {
            Criteria criteria = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("Reports", criteria);

            Row row = dataObject.getRow("Reports");

            criteria = new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), (Long) row.get("SUB_CATEGORY_ID"), QueryConstants.EQUAL);

            SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDCategories"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.setCriteria(criteria);
            sq.addSortColumn(new SortColumn(Column.getColumn("AUDCategories", "PRIORITY_ID"), true));

            dataObject = CommonUtil.getCachedPersistence().get(sq);

            row = dataObject.getRow("AUDCategories");

            return (Long)row.get("CATEGORY_ID");
        }
        catch ( Exception e){

            e.printStackTrace();
        }
        return null;
    } 


    /**
     * Names the per-monitor table as the category's schema table name followed by the category id
     * and the id passed as reportId, and asks AuditCategoryHandler to create it from the schema
     * table. Schema table S, category 12 and id 345 give S12345. Callers in this class pass the
     * monitor's REPORT_CONFIG_ID.
     */
    private static String createReportTable(Long categoryId, Long reportId) throws Exception{

        String schemaTable = AuditCategoryHandler.getInstance().getSchemaTable(categoryId);

        String reportTable = schemaTable + categoryId + reportId;

        AuditCategoryHandler.getInstance().createReportTable(schemaTable,reportTable);
		return reportTable;
    }


	/**
	 * Returns the REPORT_CATEGORY_ID of the sub category's first ReportsSubCategory row, or 0 when
	 * there is none or the lookup fails.
	 */
	public static Long getReportCategoryId(Long subCatId){

		Long retVal = 0l;
		try
		{
			Criteria cri = new Criteria(Column.getColumn("ReportsSubCategory","SUB_CATEGORY_ID"), subCatId, QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("ReportsSubCategory", cri);
			Row row = dao.getFirstRow("ReportsSubCategory");
			if(row != null)
			{
				retVal = (Long)row.get("REPORT_CATEGORY_ID");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}


	/**
	 * Returns the INPUT_DATA_ID mapped to the given input and component; this class passes 9 for
	 * mailbox inputs and 10 for public folder inputs. The whole InputDataComponentMap table is
	 * read through the cached persistence and filtered in memory. If several rows match, the last
	 * one iterated wins, and null means no match or an error.
	 */
	public static Long getInputDataId(Long inputId,Long componentId )
	{
		Long inputDataId=null;

		Table InputDataComponentMap = Table.getTable("InputDataComponentMap");

		try {
			SelectQuery sqdata = new SelectQueryImpl(InputDataComponentMap);
			sqdata.addSelectColumn(Column.getColumn("InputDataComponentMap", "INPUT_DATA_ID"));
			sqdata.addSelectColumn(Column.getColumn("InputDataComponentMap", "INPUT_ID"));
			sqdata.addSelectColumn(Column.getColumn("InputDataComponentMap", "INPUT_COMPONENT_ID"));

			DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);

			Criteria c = new Criteria(Column.getColumn("InputDataComponentMap", "INPUT_ID"), inputId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("InputDataComponentMap", "INPUT_COMPONENT_ID"), componentId, QueryConstants.EQUAL));
			Iterator<Row> configItr = dataipDO.getRows("InputDataComponentMap", c);
			while (configItr.hasNext()) {

				Row configRow = configItr.next();

				inputDataId = (Long) configRow.get("INPUT_DATA_ID");

			}
		}
		catch(Exception ex){

			ex.printStackTrace();
		}

		return inputDataId;
	}
	/**
	 * Adds AUDMonitorCmdletMap rows for one monitor from the preloaded parameter tables.
	 * Parameters with IS_APPLIED false are skipped, types 4 and 6 get one row with an empty VALUE,
	 * and all other types get one row per value marked IS_SET. Rows only go into origDO; the
	 * caller persists them.
	 */
	public static void createCmdletMonitorMap(DataObject origDO , DataObject cmdletDobj,DataObject cmdletValDobj,Long categoryId,Long monitorId){
    	try{

			Criteria paramCri=null;

			Criteria catIdCri = new Criteria(Column.getColumn("AUDCmdletParams","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);

			Iterator<Row> cmdletIter = cmdletDobj.getRows("AUDCmdletParams",catIdCri);

			while(cmdletIter.hasNext()){

				Row cmdRow = cmdletIter.next();

				Long paramId = (Long)cmdRow.get("PARAM_ID");
				Integer type = (Integer)cmdRow.get("TYPE");
				Boolean isApplied = (Boolean)cmdRow.get("IS_APPLIED");
                // IS_APPLIED is unboxed here, and IS_SET below, so both must be set on the rows
                // this category reaches.
                if(!isApplied){

                    continue;
                }
				if(type != 4 && type != 6) {

					paramCri = new Criteria(Column.getColumn("AUDCmdletParamValue", "PARAM_ID"), paramId, QueryConstants.EQUAL);

					Iterator<Row> cmdletValIter = cmdletValDobj.getRows("AUDCmdletParamValue", paramCri);

					while (cmdletValIter.hasNext()) {

						Row cmdValRow = cmdletValIter.next();

						Object value = cmdValRow.get("VALUE");

						Boolean isSet = (Boolean) cmdValRow.get("IS_SET");

						if (isSet) {

							Row monitorCmdMapRow = new Row("AUDMonitorCmdletMap");

							monitorCmdMapRow.set("REPORT_CONFIG_ID", monitorId);
							monitorCmdMapRow.set("PARAM_ID", paramId);
							monitorCmdMapRow.set("VALUE", value);
							origDO.addRow(monitorCmdMapRow);
						}
					}
				}
				else{

					Row monitorCmdMapRow = new Row("AUDMonitorCmdletMap");

					monitorCmdMapRow.set("REPORT_CONFIG_ID", monitorId);
					monitorCmdMapRow.set("PARAM_ID", paramId);
					monitorCmdMapRow.set("VALUE", "");

					origDO.addRow(monitorCmdMapRow);
				}

			}
		}
    	catch(Exception ex){

    		ex.printStackTrace();
		}

	}

	/**
	 * Adds one AUDMonitorCmdletMap row per key of the cmdlet JSON, where each key is a parameter
	 * id and each value its text. For credential parameters, the value is a JSON with username and
	 * pwd: the pair is written to AudMbxCredentials right away in its own update, and the mapping
	 * row keeps only the user name.
	 */
	public static void addCmdletParameters(DataObject monitorDataObject , Long categoryId , Object monitorIdHolder,JSONObject json){
		try{

			Iterator keyIter = json.keys();

			while(keyIter.hasNext()){

				String key = (String)keyIter.next();

				String value = json.getString(key);
				Long paramId = Long.parseLong(key);

				Row row = new Row("AUDMonitorCmdletMap");
				row.set("REPORT_CONFIG_ID",monitorIdHolder);
				row.set("PARAM_ID",paramId);
				if(isCredentialParam(paramId)){
					JSONObject credJSON = new JSONObject(value);
					String username = credJSON.getString("username");
					String password = credJSON.getString("pwd");
					setCmdletMbxCredential(username,password);
					value = username;
				}
				row.set("VALUE",value);
				monitorDataObject.addRow(row);
			}

		}catch(Exception ex){

			ex.printStackTrace();
		}
	}

	/**
	 * True only when the parameter's first AUDCmdletParams row has TYPE 7; no row or any error
	 * gives false.
	 */
	public static boolean isCredentialParam(Long paramId){

		boolean retVal = false;
		try
		{
			Criteria cri = new Criteria(Column.getColumn("AUDCmdletParams","PARAM_ID"), paramId, QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("AUDCmdletParams", cri);
			if(dao != null)
			{
				Row row = dao.getFirstRow("AUDCmdletParams");
				Integer type = (Integer)row.get("TYPE");
				if(type  == 7)
				{
					retVal = true;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Stores a cmdlet mailbox credential keyed by user name. An existing row gets the new
	 * password; otherwise a new row with generated values is added. The result is persisted at
	 * once, and failures are printed and ignored.
	 */
	private static void setCmdletMbxCredential(String username , String password){
    	try{

    		Criteria cri = new Criteria(Column.getColumn("AudMbxCredentials","USER_NAME"), username, QueryConstants.EQUAL);
    		DataObject dao = CommonUtil.getPersistence().get("AudMbxCredentials", cri);
    		if(dao != null && !dao.isEmpty()) {

				Row row = dao.getFirstRow("AudMbxCredentials");
				row.set("PASSWORD",password);
				dao.updateRow(row);
			}
			else{

				Row row = new Row("AudMbxCredentials");
				row.set("USER_NAME",username);
				row.set("PASSWORD",password);
				DBUtil.fillGeneratedValues(row);
				if(dao == null) {
					dao = CommonUtil.getPersistence().constructDataObject();
				}
				dao.addRow(row);
			}
			CommonUtil.getPersistence().update(dao);

		}
    	catch(Exception ex){

    		ex.printStackTrace();
		}
	}

	/**
	 * Returns the password from the first AudMbxCredentials row for the user name, or an empty
	 * string when none matches or the lookup fails.
	 */
	public static String getCmdletMbxPassword(String username){

    	String password = "";
    	try{

    		Criteria cri = new Criteria(Column.getColumn("AudMbxCredentials","USER_NAME"), username, QueryConstants.EQUAL);
    		DataObject dao = CommonUtil.getPersistence().get("AudMbxCredentials", cri);
    		if(dao != null && !dao.isEmpty()) {
    			Row row = dao.getFirstRow("AudMbxCredentials");
    			password = (String)row.get("PASSWORD");

			}
		}
    	catch (Exception ex){

    		ex.printStackTrace();
		}
		return password;
    }

}
