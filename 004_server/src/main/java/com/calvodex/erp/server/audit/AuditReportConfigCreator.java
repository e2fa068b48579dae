/*
 * Creates and saves audit monitors. A monitor is an AUDReportConfig row plus its Reports row,
 * input selection, its own report table, an archive policy, custom views and cmdlet parameter
 * mappings. Default seeding turns an XML template into a DataObject and copies its rows into one
 * working DataObject, with organization ids put in and rows that point to missing alert profiles
 * dropped. It then gives each monitor its generated objects, saves them in a single update and
 * resets the caches. saveMonitor builds the same set of rows from a JSON request, for a new
 * monitor or one being edited. The remaining static helpers work out priorities, look up ids, and
 * store cmdlet parameters and mailbox credentials.
 */
package com.calvodex.erp.server.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.erp.server.audit.alert.AlertProfileManager;
import com.calvodex.erp.server.cache.CacheManager;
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
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LogPathUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 *This class creates the default monitors
 * for Audit module.
 */
public class AuditReportConfigCreator {

	/**
	 * Seeds the monitors for the categories returned by getCategoryIds(1L), using
	 * conf/erp/audit/monitor.xml under the server.dir system property, with gathering type
	 * "audit". Any exception, including a missing template file, is printed and nothing is seeded.
	 */
	public static void createDefaultMonitors(Long organizationId) {
		try {
			ArrayList categoryIds = AuditCategoryHandler.getInstance().getCategoryIds(1L);
			Object[] cIds = categoryIds.toArray(new Object[categoryIds.size()]);
			// Limits the lookup to this organization's monitors in those categories, so rows of
			// other organizations never block seeding here.
			Criteria crit = new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), organizationId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("AUDReportConfig",
					crit.and(new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), (Object[]) cIds, QueryConstants.IN)));
			// Seeding goes ahead only when size reports -1 for AUDReportConfig. An organization
			// that already has matching monitor rows keeps them, and the template is not read.
			if (dobj.size("AUDReportConfig") == -1) {
				String fileName = System.getProperty("server.dir") + File.separator + "conf/erp/audit/monitor.xml";
				DataObject dataObject = Xml2DoConverter.transform(fileName);
				createDefaultMonitors(organizationId, dataObject, "audit");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Seeds the monitors for the categories returned by getCategoryIds(2L) from
	 * conf/erp/DefaultCustomReports.xml, with a null gathering type. The null is later handed to
	 * AlertProfileManager.getInstance when profiles are reloaded.
	 */
	public static void createDefaultMonitors(Long organizationId, String customReports) {
		try {
			ArrayList categoryIds = AuditCategoryHandler.getInstance().getCategoryIds(2L);
			Object[] cIds = categoryIds.toArray(new Object[categoryIds.size()]);
			Criteria crit = new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), organizationId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("AUDReportConfig",
					crit.and(new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), (Object[]) cIds, QueryConstants.IN)));
			// Unlike the first overload, this one also seeds when exactly one matching row is
			// already there. Two or more existing rows stop it.
			if ((dobj.size("AUDReportConfig") == -1) || (dobj.size("AUDReportConfig") == 1)) {
				String fileName = System.getProperty("server.dir") + File.separator + "conf" + "/"
						+ "erp/DefaultCustomReports.xml";
				DataObject dataObject = Xml2DoConverter.transform(fileName);
				createDefaultMonitors(organizationId, dataObject, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes isFromUpManager as false, so the full path runs: after the rows are saved it also
	 * creates schedules, fills content-source inputs and reloads alert profiles.
	 */
	public static void createDefaultMonitors(Long organizationId, DataObject dummydataObject, String gatheringTyp) {
		createDefaultMonitors(organizationId, dummydataObject, false, gatheringTyp);
	}

	/**
	 * The template's own Row objects are edited in place and added to origDO; they are not copied.
	 * isFromUpManager set to true stops the work right after the update and the first cache reset,
	 * and it is also passed to duplicateAllCVs. Every failure is printed and swallowed. A failure
	 * before the update saves nothing; a failure after it leaves the rows that were already saved.
	 */
	public static void createDefaultMonitors(Long organizationId, DataObject dummydataObject, boolean isFromUpManager,
			String gatheringType) {
		try {
			List tableNameList = dummydataObject.getTableNames();
			// Loads these four tables in full once. Inside the monitor loop they are filtered in
			// memory by category, so the loop does not query the database again for them.
			DataObject subReportColDobj = CommonUtil.getPersistence().get("AUDSubReportColName",
					(Criteria) null);
			DataObject subReportDispColDobj = CommonUtil.getPersistence().get("AUDSubReportDisplayCols",
					(Criteria) null);
			DataObject cmdletDobj = CommonUtil.getPersistence().get("AUDCmdletParams", (Criteria) null);
			DataObject cmdletValDobj = CommonUtil.getPersistence().get("AUDCmdletParamValue", (Criteria) null);
			// origDO gathers every row to be saved, so all monitors, inputs, policies and mappings
			// are written by the one update call further down.
			DataObject origDO = CommonUtil.getPersistence().constructDataObject();
			boolean doNotfill = false;
			Iterator iterator;
			// Walks every table in the template except ReportCVMapping. Those mapping rows stay in
			// the template and are read per report when the custom views are duplicated.
			for (Iterator tableNameIterator = tableNameList.iterator(); tableNameIterator.hasNext();) {
				Object tableNameObject = tableNameIterator.next();

				String tableName = (String) tableNameObject;
				if (!tableName.equalsIgnoreCase("ReportCVMapping")) {
					iterator = dummydataObject.getRows(tableName);
					while (iterator.hasNext()) {
						boolean skip = false;
						Row row = (Row) iterator.next();
						List columnList = row.getColumns();
						for (Iterator columnIterator = columnList.iterator(); columnIterator.hasNext();) {
							Object columnListObject = columnIterator.next();

							String columnName = (String) columnListObject;
							Object rowValue = row.get(columnName);
							if (rowValue != null) {
								String stringValue = rowValue.toString();
								// Replace the %orgId% placeholder with the organization id
								if (stringValue.contains("%orgId%")) {
									// After the placeholder is replaced, the whole value must
									// parse as a number. For example, "%orgId%" with organization
									// 5 becomes "5" and is stored as Long 5. Any other text around
									// the placeholder makes parseLong throw, which ends the whole
									// seeding run in the outer catch.
									stringValue = stringValue.replaceAll("%orgId%", "" + organizationId);
									row.set(columnName, Long.valueOf(Long.parseLong(stringValue)));
								}
								// rowValue is the value read before any placeholder was replaced,
								// and it is cast to Long. So the template must hold a plain
								// numeric alert profile id in this column.
								if (columnName.equalsIgnoreCase("ALERT_PROFILE_ID")) {
									Long alertId = (Long) rowValue;
									Criteria alertCriteria = new Criteria(
											Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_ID"), alertId, QueryConstants.EQUAL);
									DataObject alertDO = CommonUtil.getPersistence().get("AUDAlertProfile",
											alertCriteria);
									if ((alertDO != null) && (!alertDO.isEmpty())) {
										// This continue only moves on to the next column. The row
										// is still kept unless skip was set because no
										// AUDAlertProfile row has that id.
										continue;
									}
									skip = true;
								}
							}
						}
						if (!skip) {
							origDO.addRow(row);
						}
					}
				}
			}
			// With more than one organization, and with AUDReportConfig already holding rows for
			// any organization, each template report gets the organization id appended to its name
			// and title. Its priority is also moved past the reports already in its sub-category.
			// For example, organization 7 with PRIORITY 3, where getPriority returns 11, gives 3 +
			// 11 - 1 = 13.
			Map<Long, String> organizationMap = LogPathUtil.getOrganizationMap();
			int orgsize = organizationMap.size();
			DataObject dobj = CommonUtil.getPersistence().get("AUDReportConfig",
					(Criteria) null);
			if ((orgsize > 1) && (dobj.size("AUDReportConfig") != -1)) {
				ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				iterator = origDO.getRows("Reports");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String monitorName = (String) row.get("REPORT_NAME");
					// REPORT_NAME in the template is a resource bundle key. The name stored is the
					// localized text plus "_" and the organization id, and a key missing from the
					// bundle makes getString throw.
					monitorName = rb.getString(monitorName) + "_" + organizationId;
					row.set("REPORT_NAME", monitorName);
					row.set("TITLE", row.get("TITLE") + "-" + organizationId);
					row.set("PRIORITY", Long.valueOf(((Long) row.get("PRIORITY")).longValue()
							+ getPriority((Long) row.get("SUB_CATEGORY_ID")) - 1L));
				}
			}
			Row severRow;
			// Adds notification rows only when the organization has none yet. Severities 1, 2 and
			// 3 are each added once for module AUDIT and once for module MONITOR, six rows in all.
			if (CommonUtil.getCount("AUDAlertsNotification",
					new Criteria(Column.getColumn("AUDAlertsNotification", "ORG_ID"), organizationId, QueryConstants.EQUAL)) <= 0) {
				Long sevId = Long.valueOf(1L);
				while (sevId.longValue() < 4L) {
					severRow = new Row("AUDAlertsNotification");
					severRow.set("ORG_ID", organizationId);
					severRow.set("SEVERITY_ID", sevId);
					severRow.set("MODULE_NAME", "AUDIT");
					origDO.addRow(severRow);
					sevId = Long.valueOf(sevId + 1L);
				}
				Long sevId1 = Long.valueOf(1L);
				while (sevId1.longValue() < 4L) {
					severRow = new Row("AUDAlertsNotification");
					severRow.set("ORG_ID", organizationId);
					severRow.set("SEVERITY_ID", sevId1);
					severRow.set("MODULE_NAME", "MONITOR");
					origDO.addRow(severRow);
					sevId1 = Long.valueOf(sevId1 + 1L);
				}
			}
			// One timestamp is shared by every monitor created in this run, so their CREATED_TIME
			// and MODIFIED_TIME values are identical.
			Long time = Long.valueOf(System.currentTimeMillis());
			// Maps monitor id to category id for the category type "2" monitors only. After the
			// update these entries drive adddefaultschedule, which needs the saved monitor id.
			Hashtable monitorIdMap = new Hashtable();

			iterator = origDO.getRows("AUDReportConfig");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				// REPORT_ID is saved here and written back after fillGeneratedValues. The row
				// therefore keeps the template's report reference, which is also the key used
				// below to pick this report's ReportCVMapping rows.
				Object reportId = row.get("REPORT_ID");
				// Generated values must be filled before REPORT_CONFIG_ID is read, because the
				// monitor id becomes part of the report table name and of the archive policy name.
				DBUtil.fillGeneratedValues(row);
				Long categoryId = (Long) row.get("CATEGORY_ID");
				row.set("CREATED_TIME", time);
				row.set("MODIFIED_TIME", time);
				row.set("DELETED", Boolean.valueOf(false));
				row.set("REPORT_ID", reportId);
				Long monitorId = (Long) row.get("REPORT_CONFIG_ID");

				// Every seeded monitor starts with TASK_SCHEDULE set to -1. Category type "2"
				// monitors get a real schedule only after the update, through monitorIdMap.
				Long taskscheduleid = Long.valueOf(-1L);
				Object inputId = null;

				Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
				String catType = catObj.getCategoryType();
				Boolean isDefault = (Boolean) row.get("IS_DEFAULT");
				// Category type "2" monitors get the custom default inputs with isDefault true:
				// mailboxes, a public folder entry and the Calendar folder. Other category types
				// get addDefaultInputs. Both add input rows to origDO and return the new input id.
				if (catType.equals("2")) {
					inputId = addcustomDefaultInputs(origDO, true, organizationId);
					monitorIdMap.put(monitorId, categoryId);
				} else {
					inputId = addDefaultInputs(categoryId, origDO);
				}
				row.set("INPUT_ID", inputId);
				row.set("TASK_SCHEDULE", taskscheduleid);
				// The table name is the schema table name followed by the category id and the
				// monitor id. For example, schema "T", category 12 and monitor 305 give "T12305".
				// The table itself is created right away, before origDO is saved.
				String reportTableName = createReportTable(categoryId, monitorId);
				String archivePolicyName = "Audit" + monitorId;
				// The archive policy is named "Audit" plus the monitor id and covers the report
				// table with a limit of 500000. Its rows go into origDO.
				Object archivePolicyId = DBUtil.addArchivePolicy(archivePolicyName, reportTableName, Long.valueOf(500000L), origDO);
				row.set("ARCHIVE_POLICY_ID", archivePolicyId);

				// The ERP_MetaTable row uses the report table both as TABLE_NAME and as
				// LOOKUP_TABLE_NAME. It is added to origDO only after the custom views have been
				// duplicated.
				Row metaRow = new Row("ERP_MetaTable");
				metaRow.set("TABLE_NAME", reportTableName);
				metaRow.set("LOOKUP_TABLE_NAME", reportTableName);

				AuditCVGenerator.getInstance();
				// These three calls add the element, filter and schedule element mappings for this
				// report and category to origDO. They must come before duplicateAllCVs, which
				// works on the same report id.
				AuditCVGenerator.populateElementMap(reportId, categoryId, origDO);
				AuditCVGenerator.getInstance();
				AuditCVGenerator.populateFilterMap(reportId, categoryId, origDO);
				AuditCVGenerator.getInstance();
				AuditCVGenerator.populateScheduleElementMap(reportId, categoryId, origDO);

				// These two calls filter the preloaded sub-report column rows by category in
				// memory and pass them to the view duplication as iterators.
				Iterator subReportColIter = subReportColDobj.getRows("AUDSubReportColName",
						new Criteria(Column.getColumn("AUDSubReportColName", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
				Iterator subReportDispColIter = subReportDispColDobj.getRows("AUDSubReportDisplayCols",
						new Criteria(Column.getColumn("AUDSubReportDisplayCols", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
				AuditCVGenerator.getInstance();
				// Copies the template's custom views for this report id onto the new report table,
				// using only the ReportCVMapping rows whose REPORT_ID matches.
				AuditCVGenerator.duplicateAllCVs(reportId,
						dummydataObject.getRows("ReportCVMapping",
								new Criteria(Column.getColumn("ReportCVMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL)),
						origDO, reportTableName, subReportColIter, subReportDispColIter, categoryId, isFromUpManager);

				origDO.addRow(metaRow);
				// Adds the cmdlet parameter mappings that apply to this category, keyed by the
				// generated monitor id.
				createCmdletMonitorMap(origDO, cmdletDobj, cmdletValDobj, categoryId, monitorId);
			}
			// A single update saves every collected row. If it throws, the outer catch ends the
			// method, and neither the caches nor the follow-up steps below are handled.
			CommonUtil.getPersistence().update(origDO);
			CacheManager cm = CacheManager.getInstance();
			// The caches are reset only after the update, so readers reload the new monitors and
			// inputs rather than the state before seeding.
			cm.resetCache("AUDReportCache");
			cm.resetCache("InputComponentCache");
			EmpUtil.emplog(2, "Reset AUDReportCache and InputComponentCache Completed");
			// This whole block runs only when the caller is not the upgrade path.
			if (!isFromUpManager) {

				Iterator itr = monitorIdMap.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry key = (Map.Entry) itr.next();
					// Creates a schedule for each category type "2" monitor. The returned schedule
					// id is not stored on the monitor row here.
					adddefaultschedule(organizationId, (Long) key.getKey(), (Long) key.getValue());
				}
				iterator = origDO.getRows("AUDReportConfig");

				while (iterator.hasNext()) {
					// These five category ids are looked up from their monitor-name keys. They
					// pick out the content monitors that need extra input rows.
					Long mailboxFoldercatid = AuditCategoryHandler
							.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_folder_message");
					Long mailboxcontentcatid = AuditCategoryHandler
							.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_message_search");
					Long unreadmailboxcontentcatid = AuditCategoryHandler
							.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_subject_unreadmails");
					Long readMailBoxContentCatId = AuditCategoryHandler
							.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_subject_readmails");
					Long pfcontentcatid = AuditCategoryHandler
							.getcategoryid("erp.audit.audmonitor.monitor_name.public_folder_content_message_search");
					Row row = (Row) iterator.next();
					Long categoryId = (Long) row.get("CATEGORY_ID");
					Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
					String catType = catObj.getCategoryType();
					// Only category type "2" monitors are considered. Among those, only the four
					// mailbox content categories and the public folder content category go on;
					// every other category reaches the continue.
					if (catType.equals("2")) {
						Long monitorId = (Long) row.get("REPORT_CONFIG_ID");
						Long inputId = AuditCategoryHandler.getinputid(monitorId);

						if ((!categoryId.equals(mailboxcontentcatid)) && (!categoryId.equals(mailboxFoldercatid))
								&& (!categoryId.equals(unreadmailboxcontentcatid))
								&& (!categoryId.equals(readMailBoxContentCatId))) {
							if (!categoryId.equals(pfcontentcatid)) {
								continue;
							}
							Long pfcontenttaskId = ScheduleUtil
									.getTaskId("erp.admin.taskScheduling.public_folder_content_task_name");
							Long oldpfTaskscheduleId = ScheduleUtil.getOrgbasedTaskScheduleId(pfcontenttaskId,
									organizationId);
							// A null schedule id is treated as -1. In this method, -1 means the
							// organization has no existing task schedule for that content task.
							if (oldpfTaskscheduleId == null) {
								oldpfTaskscheduleId = Long.valueOf(-1L);
							}
							// Folder input rows are added only when a public folder content
							// schedule already exists. Each folder from the content sources
							// becomes one PublicFolderInputs row tied to the monitor's input data
							// for component 10.
							if (oldpfTaskscheduleId.longValue() != -1L) {
								Connection connection = null;

								PreparedStatement preparedStatement = null;
								try {
									connection = RelationalAPI.getInstance().getConnection();
									Long inputDataId = getInputDataId(inputId, Long.valueOf(10L));
									int i = 0;
									HashMap<Long, String> defaultPfs = CustomReport.getselectedPfsfromContentSources();

									if (defaultPfs != null) {
										Iterator<Long> pfIDsIterator = defaultPfs.keySet().iterator();
										while (pfIDsIterator.hasNext()) {
											Long pfId = (Long) pfIDsIterator.next();
											String publicFolder = (String) defaultPfs.get(pfId);
											String sqlQuery = "insert into PublicFolderInputs (INPUT_DATA_ID , PUBLIC_FOLDER_ID , FOLDER_NAME) values (?,?,?)";
											// The previous statement is closed before each new one
											// is prepared. The last statement and the connection
											// are closed together in the finally block.
											if (preparedStatement != null) {
												preparedStatement.close();
											}
											preparedStatement = connection.prepareStatement(sqlQuery);
											preparedStatement.setLong(1, inputDataId.longValue());
											preparedStatement.setLong(2, pfId.longValue());
											preparedStatement.setString(3, publicFolder);
											i += preparedStatement.executeUpdate();
										}
									}
									// The input-to-public-folder cache is reset only after every
									// insert has succeeded. An exception in the loop skips this
									// reset and is only printed.
									CustomReport.resetinputVsPublicFolderscache();
								} catch (Exception exp) {
									exp.printStackTrace();
								} finally {
									DBUtil.safeClose(preparedStatement, connection);
								}
							}
							// This runs whether or not a schedule exists. The schedule id passed
							// on can therefore be -1.
							String reportTitle = AuditCategoryHandler.getreportTitle((Long) row.get("REPORT_ID"));
							Long inputdataID = AuditCategoryHandler.getinputdataid(inputId, Long.valueOf(10L));
							ContentUtil.updateInputDataIdforDefaultContentInputs(reportTitle, inputdataID,
									oldpfTaskscheduleId);
						} else {
							Long mbxcontenttaskId = ScheduleUtil
									.getTaskId("erp.admin.taskScheduling.mailbox_content_task_name");
							Long oldmbxTaskscheduleId = ScheduleUtil.getOrgbasedTaskScheduleId(mbxcontenttaskId,
									organizationId);
							if (oldmbxTaskscheduleId == null) {
								oldmbxTaskscheduleId = Long.valueOf(-1L);
							}
							if (oldmbxTaskscheduleId.longValue() != -1L) {
								Connection connection = null;
								PreparedStatement preparedStatement = null;
								try {
									connection = RelationalAPI.getInstance().getConnection();
									Long inputDataId = getInputDataId(inputId, Long.valueOf(9L));
									int i = 0;
									HashMap<Long, String> defaultMailboxes = CustomReport
											.getselectedMailboxesfromContentSources();
									// If no mailboxes are selected in the content sources, the
									// method falls back to selectMailboxesforContent with 5L and
									// the organization id, the same source that
									// addcustomDefaultInputs uses.
									if (defaultMailboxes == null) {
										defaultMailboxes = CustomReport.selectMailboxesforContent(
												Long.valueOf(5L), organizationId);
									}
									Iterator<Long> mailboxIDsIterator = defaultMailboxes.keySet().iterator();
									while (mailboxIDsIterator.hasNext()) {
										Long mailboxId = (Long) mailboxIDsIterator.next();
										String mailbox = (String) defaultMailboxes.get(mailboxId);
										String sqlQuery = "insert into MailboxInputs (INPUT_DATA_ID , MAILBOX_ID , MAILBOX_DISPLAY_NAME) values (?,?, ?)";
										if (preparedStatement != null) {
											preparedStatement.close();
										}
										preparedStatement = connection.prepareStatement(sqlQuery);
										preparedStatement.setLong(1, inputDataId.longValue());
										preparedStatement.setLong(2, mailboxId.longValue());
										preparedStatement.setString(3, mailbox);
										i += preparedStatement.executeUpdate();
									}
								} catch (Exception exp) {
									exp.printStackTrace();
								} finally {
									DBUtil.safeClose(preparedStatement, connection);
								}
							}
							// Of the four mailbox categories, only message search goes on to
							// update the default content inputs. The folder, unread and read
							// variants stop after their MailboxInputs inserts.
							if (!categoryId.equals(mailboxcontentcatid)) {
								continue;
							}
							String reportTitle = AuditCategoryHandler.getreportTitle((Long) row.get("REPORT_ID"));
							Long inputdataID = AuditCategoryHandler.getinputdataid(inputId, Long.valueOf(9L));
							ContentUtil.updateInputDataIdforDefaultContentInputs(reportTitle, inputdataID,
									oldmbxTaskscheduleId);
						}
					}
				}
				// Alert profiles and DC details are reloaded only after the monitors are saved.
				// InputComponentCache is reset a second time here, after the direct inserts and
				// schedule creation above.
				AlertProfileManager apm = AlertProfileManager.getInstance(gatheringType);
				apm.loadOrgNotification();
				apm.populateProfiles();
				ELMonitorManager.getInstance().loadDCDetails();
				cm.resetCache("InputComponentCache");
				EmpUtil.emplog(2, "Reset InputComponentCache Completed");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns CATEGORY_NAME for the id. It returns "-" when no row matches or when the query
	 * fails, and if several rows match, the last one read wins.
	 */
	public static String getAUDCategoryName(Long categoryid) {
		String categoryName = "-";
		try {
			Table AUDCategories = Table.getTable("AUDCategories");
			SelectQuery sqdata = new SelectQueryImpl(AUDCategories);

			sqdata.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_ID"));
			sqdata.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_NAME"));

			Criteria c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), categoryid, QueryConstants.EQUAL);

			sqdata.setCriteria(c);
			DataObject dataipDO = DataAccess.get(sqdata);
			Iterator configItr = dataipDO.getRows("AUDCategories");

			while (configItr.hasNext()) {
				Row configRow = (Row) configItr.next();
				categoryName = (String) configRow.get("CATEGORY_NAME");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return categoryName;
	}

	/**
	 * Builds a table that maps input component ids (as strings) to a JSON object naming the object
	 * class with an empty selection. fillInputDataWithDO then adds the input rows to dataObject
	 * and returns the input id. The result is null on any exception. Category types other than "1"
	 * and "3" pass an empty table.
	 */
	private static Object addDefaultInputs(Long categoryId, DataObject dataObject) {
		Object inputId = null;
		try {
			Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
			String catType = catObj.getCategoryType();

			Hashtable selectedInputList = new Hashtable();
			if (catType.equals("1")) {
				JSONObject inputJson1 = new JSONObject();
				JSONObject serverJson = new JSONObject();
				// The same empty inputJson1 object is used for both the mailbox entry and the user
				// entry.
				serverJson.put("mailbox", inputJson1);

				JSONObject userJson = new JSONObject();
				userJson.put("user", inputJson1);

				selectedInputList.put("1", serverJson);
				selectedInputList.put("2", userJson);
				// Only the mailbox folder permission category also gets component 13, set to the
				// folder text "Calendar".
				if (getAUDCategoryName(categoryId).equalsIgnoreCase(
						"erp.audit.action_name.admin_audit_log.mailbox_folder_permission_changes")) {
					JSONObject mbxfold = new JSONObject();
					mbxfold.put("text", "Calendar");
					selectedInputList.put("13", mbxfold);
				}
			} else if (catType.equals("3")) {
				ArrayList inputList = AuditCategoryHandler.getInstance().getInputList(categoryId);
				AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
				String objType = catObj.getObjectType();
				// Only the first entry of the category's input list is used. An empty list throws,
				// which is caught, so the method returns a null input id.
				Long clientComponentId = (Long) inputList.get(0);
				HashMap clientComponentDetails = InputClientHandler.getInstance()
						.getClientComponentsDetails(clientComponentId);
				JSONObject json;
				String inputKey = (String) clientComponentDetails.get("NAME");
				// A client component named TargetDAG always gets the "dag" class, whatever the
				// object type is.
				if (inputKey.equals("TargetDAG")) {
					json = new JSONObject();
					JSONObject dagJson = new JSONObject();
					dagJson.put("dag", json);
					selectedInputList.put(clientComponentId.toString(), dagJson);
				} else {
					// Servers and URL both map to "server". Database maps to "store", PFDatabase
					// to "pfstore" and Mailbox to "mailbox". Any other object type adds no entry
					// for the component.
					if ((!objType.equals("Servers")) && (!objType.equals("URL"))) {
						if (objType.equals("Database")) {
							json = new JSONObject();
							JSONObject dbJson = new JSONObject();
							dbJson.put("store", json);
							selectedInputList.put(clientComponentId.toString(), dbJson);
						} else if (objType.equals("PFDatabase")) {
							json = new JSONObject();
							JSONObject dbJson = new JSONObject();
							dbJson.put("pfstore", json);
							selectedInputList.put(clientComponentId.toString(), dbJson);
						} else if (objType.equals("Mailbox")) {
							json = new JSONObject();
							JSONObject dbJson = new JSONObject();
							dbJson.put("mailbox", json);
							selectedInputList.put(clientComponentId.toString(), dbJson);
						}
					} else {
						json = new JSONObject();
						JSONObject serverJson = new JSONObject();
						serverJson.put("server", json);
						selectedInputList.put(clientComponentId.toString(), serverJson);
					}
				}
			}
			inputId = InputManager.fillInputDataWithDO(dataObject, selectedInputList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputId;
	}

	/**
	 * Builds the custom-report inputs. Component 3 gets an empty mailbox selection, 9 a content
	 * mailbox selection and 10 an empty publicfolder selection. Component 13 ("Calendar") is added
	 * only when isDefault is true. The result of fillInputDataWithDO is the input id, or null on
	 * any exception.
	 */
	private static Object addcustomDefaultInputs(DataObject dataObject, boolean isDefault, Long orgID) {
		Object inputId = null;
		try {
			Hashtable selectedInputList = new Hashtable();

			JSONObject inputJson1 = new JSONObject();
			JSONObject roomJson = new JSONObject();
			roomJson.put("mailbox", inputJson1);

			selectedInputList.put("3", roomJson);
			JSONObject pfJson;
			JSONObject mbxfold;
			JSONObject mbxJson;
			JSONObject mailboxJson;
			if (isDefault) {
				Long mbxcontenttaskId = ScheduleUtil.getTaskId("erp.admin.taskScheduling.mailbox_content_task_name");
				Long oldmbxTaskscheduleId = ScheduleUtil.getOrgbasedTaskScheduleId(mbxcontenttaskId, orgID);
				if (oldmbxTaskscheduleId == null) {
					oldmbxTaskscheduleId = Long.valueOf(-1L);
				}
				// If the organization already has a mailbox content schedule, the mailbox
				// selection under component 9 stays empty. Otherwise it is filled from
				// selectMailboxesforContent with 5L and orgID.
				if (oldmbxTaskscheduleId.longValue() != -1L) {
					mailboxJson = new JSONObject();
				} else {
					HashMap<Long, String> defaultMailboxes = CustomReport.selectMailboxesforContent(Long.valueOf(5L),
							orgID);
					Iterator<Long> mailboxIDsIterator = defaultMailboxes.keySet().iterator();
					// The JSON is built by hand with mailbox ids as keys and quoted display names
					// as values. For example, ids 101 and 102 with names "Sales" and "HR" give
					// {"101":"Sales","102":"HR"}. A comma is added only when another entry
					// follows, and an empty map gives "{}".
					StringBuilder jsonBuilder = new StringBuilder();
					jsonBuilder.append("{");
					while (mailboxIDsIterator.hasNext()) {
						Long mailboxId = (Long) mailboxIDsIterator.next();
						String mailbox = (String) defaultMailboxes.get(mailboxId);
						jsonBuilder.append("\"" + mailboxId.toString() + "\":");
						// JSONObject.quote escapes quotes and control characters in the display
						// name, so the text built by hand still parses.
						jsonBuilder.append(JSONObject.quote(String.valueOf(mailbox)));

						if (mailboxIDsIterator.hasNext()) {
							jsonBuilder.append(",");
						}
					}
					jsonBuilder.append("}");
					String jsonString = jsonBuilder.toString();

					mailboxJson = new JSONObject(jsonString);
				}
			} else {
				mailboxJson = new JSONObject();
			}
			mbxJson = new JSONObject();
			mbxJson.put("mailbox", mailboxJson);
			selectedInputList.put("9", mbxJson);
			if (isDefault) {
				Long pfcontenttaskId = ScheduleUtil.getTaskId("erp.admin.taskScheduling.public_folder_content_task_name");

				Long oldpfTaskscheduleId = ScheduleUtil.getOrgbasedTaskScheduleId(pfcontenttaskId, orgID);
				if (oldpfTaskscheduleId == null) {
					oldpfTaskscheduleId = Long.valueOf(-1L);
				}
				if (oldpfTaskscheduleId.longValue() != -1L) {
					mbxfold = new JSONObject();
				} else {
					mbxfold = new JSONObject();
				}
			} else {
				mbxfold = new JSONObject();
			}
			// In every path the public folder entry under component 10 carries an empty selection.
			pfJson = new JSONObject();
			pfJson.put("publicfolder", mbxfold);
			selectedInputList.put("10", pfJson);
			if (isDefault) {
				mbxfold = new JSONObject();
				mbxfold.put("text", "Calendar");
				selectedInputList.put("13", mbxfold);
			}
			inputId = InputManager.fillInputDataWithDO(dataObject, selectedInputList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputId;
	}

	/**
	 * Builds a schedule description as JSON text and passes it to CustomReport.createSchedule for
	 * the monitor. It returns the new task schedule id. The result is -1 when the category has no
	 * default SCHEDULE_TYPE and null on any exception. Content categories copy the organization's
	 * existing content task schedule when there is one; every other case uses the category's
	 * default schedule.
	 */
	private static Long adddefaultschedule(Long orgid, Long monitorid, Long categoryId) {
		Long taskscheduleid = null;
		try {
			Long mailboxFoldercatid = AuditCategoryHandler
					.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_folder_message");
			Long mailboxcontentcatid = AuditCategoryHandler
					.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_message_search");
			Long unreadmailboxcontentcatid = AuditCategoryHandler
					.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_subject_unreadmails");
			Long readMailBoxContentCatId = AuditCategoryHandler
					.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_subject_readmails");
			Long pfcontentcatid = AuditCategoryHandler
					.getcategoryid("erp.audit.audmonitor.monitor_name.public_folder_content_message_search");
			String schedulerJson = "";
			// The four mailbox content categories share the mailbox content task, and the public
			// folder content category uses its own task. All other categories fall through to the
			// default schedule at the end.
			if ((categoryId.equals(mailboxcontentcatid)) || (categoryId.equals(mailboxFoldercatid))
					|| (categoryId.equals(unreadmailboxcontentcatid)) || (categoryId.equals(readMailBoxContentCatId))) {
				Long mbxcontenttaskId = ScheduleUtil.getTaskId("erp.admin.taskScheduling.mailbox_content_task_name");
				Long oldmbxTaskscheduleId = ScheduleUtil.getOrgbasedTaskScheduleId(mbxcontenttaskId, orgid);
				if (oldmbxTaskscheduleId == null) {
					oldmbxTaskscheduleId = Long.valueOf(-1L);
				}
				if (oldmbxTaskscheduleId.longValue() != -1L) {
					// The existing schedule's details must include hours and minutes for every
					// frequency. JSONObject.get throws when a key is missing, and the method then
					// returns null.
					JSONObject scheduledJson = CustomReport.getScheduleDetails(oldmbxTaskscheduleId);
					String scheduleType = (String) scheduledJson.get("scheduleFrequency");
					schedulerJson = "{";
					schedulerJson = schedulerJson + "\"orgid\":" + orgid + ",";
					// Values go into the text without quotes. For example, organization 4, Daily,
					// 9 and 30 give
					// {"orgid":4,"monitorname":Customscheduleppm_,"scheduleType":Daily,"hours":9,"minutes":30,}.
					// This text parses only because the org.json tokenizer accepts unquoted
					// strings and a trailing comma.
					schedulerJson = schedulerJson + "\"monitorname\":Customscheduleppm_,";
					schedulerJson = schedulerJson + "\"scheduleType\":" + scheduleType + ",";
					String hours = scheduledJson.get("hours").toString();
					String minutes = scheduledJson.get("minutes").toString();
					if (scheduleType.equalsIgnoreCase("Daily")) {
						schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
						schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";
					} else if (scheduleType.equalsIgnoreCase("Weekly")) {
						schedulerJson = schedulerJson + "\"weekDayId\":" + scheduledJson.get("weekDay").toString()
								+ ",";
						schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
						schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";
					} else if (scheduleType.equalsIgnoreCase("Monthly")) {
						schedulerJson = schedulerJson + "\"monthDayId\":" + scheduledJson.get("monthDay").toString()
								+ ",";
						schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
						schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";
					} else {
						// Any other frequency throws the partial text away and starts again from
						// the category default. Non-Daily defaults then carry only orgid,
						// monitorname and scheduleType.
						Hashtable<String, String> defaultScheduleDetails = new Hashtable();
						defaultScheduleDetails = AuditCategoryHandler.getDefaultScheduledetails(categoryId);
						scheduleType = (String) defaultScheduleDetails.get("SCHEDULE_TYPE");
						if (scheduleType == null) {
							return Long.valueOf(-1L);
						}
						schedulerJson = "{";
						schedulerJson = schedulerJson + "\"orgid\":" + orgid + ",";
						schedulerJson = schedulerJson + "\"monitorname\":Customschedule_,";
						schedulerJson = schedulerJson + "\"scheduleType\":" + scheduleType + ",";
						if (scheduleType.equalsIgnoreCase("Daily")) {
							hours = (String) defaultScheduleDetails.get("DAILY_HOURS");
							minutes = (String) defaultScheduleDetails.get("DAILY_MINUTES");
							schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
							schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";
						}
					}
					schedulerJson = schedulerJson + "}";
				} else {
					// With no existing content schedule, the category's default schedule is used.
					// monitorname is then Customschedule_ rather than Customscheduleppm_.
					Hashtable<String, String> defaultScheduleDetails = new Hashtable();
					defaultScheduleDetails = AuditCategoryHandler.getDefaultScheduledetails(categoryId);
					String scheduleType = (String) defaultScheduleDetails.get("SCHEDULE_TYPE");
					if (scheduleType == null) {
						return Long.valueOf(-1L);
					}
					schedulerJson = "{";
					schedulerJson = schedulerJson + "\"orgid\":" + orgid + ",";
					schedulerJson = schedulerJson + "\"monitorname\":Customschedule_,";
					schedulerJson = schedulerJson + "\"scheduleType\":" + scheduleType + ",";
					if (scheduleType.equalsIgnoreCase("Daily")) {

						String hours = (String) defaultScheduleDetails.get("DAILY_HOURS");
						String minutes = (String) defaultScheduleDetails.get("DAILY_MINUTES");
						schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
						schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";
					}
					schedulerJson = schedulerJson + "}";
				}
			} else if (categoryId.equals(pfcontentcatid)) {
				Long pfcontenttaskId = ScheduleUtil.getTaskId("erp.admin.taskScheduling.public_folder_content_task_name");

				Long oldpfTaskscheduleId = ScheduleUtil.getOrgbasedTaskScheduleId(pfcontenttaskId, orgid);

				if (oldpfTaskscheduleId == null) {
					oldpfTaskscheduleId = Long.valueOf(-1L);
				}
				if (oldpfTaskscheduleId.longValue() != -1L) {
					JSONObject scheduledJson = CustomReport.getScheduleDetails(oldpfTaskscheduleId);
					String scheduleType = (String) scheduledJson.get("scheduleFrequency");
					schedulerJson = "{";
					schedulerJson = schedulerJson + "\"orgid\":" + orgid + ",";
					schedulerJson = schedulerJson + "\"monitorname\":Customscheduleppm_,";
					schedulerJson = schedulerJson + "\"scheduleType\":" + scheduleType + ",";
					String hours = scheduledJson.get("hours").toString();
					String minutes = scheduledJson.get("minutes").toString();
					if (scheduleType.equalsIgnoreCase("Daily")) {
						schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
						schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";
					} else if (scheduleType.equalsIgnoreCase("Weekly")) {
						schedulerJson = schedulerJson + "\"weekDayId\":" + scheduledJson.get("weekDay").toString()
								+ ",";
						schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
						schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";
					} else if (scheduleType.equalsIgnoreCase("Monthly")) {
						schedulerJson = schedulerJson + "\"monthDayId\":" + scheduledJson.get("monthDay").toString()
								+ ",";
						schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
						schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";
					} else {
						Hashtable<String, String> defaultScheduleDetails = new Hashtable();
						defaultScheduleDetails = AuditCategoryHandler.getDefaultScheduledetails(categoryId);
						scheduleType = (String) defaultScheduleDetails.get("SCHEDULE_TYPE");
						if (scheduleType == null) {
							return Long.valueOf(-1L);
						}
						schedulerJson = "{";
						schedulerJson = schedulerJson + "\"orgid\":" + orgid + ",";
						schedulerJson = schedulerJson + "\"monitorname\":Customschedule_,";
						schedulerJson = schedulerJson + "\"scheduleType\":" + scheduleType + ",";
						if (scheduleType.equalsIgnoreCase("Daily")) {

							hours = (String) defaultScheduleDetails.get("DAILY_HOURS");
							minutes = (String) defaultScheduleDetails.get("DAILY_MINUTES");
							schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
							schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";
						}
					}
					schedulerJson = schedulerJson + "}";
				} else {
					Hashtable<String, String> defaultScheduleDetails = new Hashtable();
					defaultScheduleDetails = AuditCategoryHandler.getDefaultScheduledetails(categoryId);
					String scheduleType = (String) defaultScheduleDetails.get("SCHEDULE_TYPE");
					if (scheduleType == null) {
						return Long.valueOf(-1L);
					}
					schedulerJson = "{";
					schedulerJson = schedulerJson + "\"orgid\":" + orgid + ",";
					schedulerJson = schedulerJson + "\"monitorname\":Customschedule_,";
					schedulerJson = schedulerJson + "\"scheduleType\":" + scheduleType + ",";
					if (scheduleType.equalsIgnoreCase("Daily")) {

						String hours = (String) defaultScheduleDetails.get("DAILY_HOURS");
						String minutes = (String) defaultScheduleDetails.get("DAILY_MINUTES");
						schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
						schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";
					}
					schedulerJson = schedulerJson + "}";
				}
			} else {
				// Every other category uses its default schedule details. If no SCHEDULE_TYPE is
				// set, the method returns -1 and no schedule is created.
				Hashtable<String,String> defaultScheduleDetails = new Hashtable<String,String>();
				defaultScheduleDetails = AuditCategoryHandler.getDefaultScheduledetails(categoryId);
				String scheduleType = (String) defaultScheduleDetails.get("SCHEDULE_TYPE");
				if (scheduleType == null) {
					return Long.valueOf(-1L);
				}
				schedulerJson = "{";
				schedulerJson = schedulerJson + "\"orgid\":" + orgid + ",";
				schedulerJson = schedulerJson + "\"monitorname\":Customschedule_,";
				schedulerJson = schedulerJson + "\"scheduleType\":" + scheduleType + ",";
				if (scheduleType.equalsIgnoreCase("Daily")) {
					String hours = (String) defaultScheduleDetails.get("DAILY_HOURS");
					String minutes = (String) defaultScheduleDetails.get("DAILY_MINUTES");
					schedulerJson = schedulerJson + "\"hours\":" + hours + ",";
					schedulerJson = schedulerJson + "\"minutes\":" + minutes + ",";
				}
				schedulerJson = schedulerJson + "}";
			}

			if (!schedulerJson.equals("")) {
				JSONObject taskjson = new JSONObject(schedulerJson);

				taskscheduleid = CustomReport.createSchedule(taskjson, monitorid);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return taskscheduleid;
	}

	/**
	 * @param monitorId
	 * @param dataObject
	 * @param actions
	 *            Action Id's separated with ^
	 * @param categoryDependency
	 * @return the resulting report dependency
	 */
	private static String addMonitorActions(Object monitorId, DataObject dataObject, String actions,
			String categoryDependency) {
		// actions holds action ids joined by "^", for example "12^15". Each id adds one
		// AUDMonitorActionsMap row to dataObject for the monitor. A non-numeric id throws partway;
		// the rows added so far stay, and the dependency found so far is returned, possibly null.
		String dependency = null;
		try {
			String[] actionsList = actions.split("\\^");
			new ArrayList();
			// All AUDAction rows are loaded once, and each action is then found in memory by
			// ACTION_ID. An id with no AUDAction row makes getRow return nothing, and the call
			// fails in the catch.
			DataObject actionDO = CommonUtil.getPersistence().get("AUDAction", (Row) null);
			int actionDepCount = 0;
			for (int i = 0; i < actionsList.length; i++) {
				Long actionId = Long.valueOf(Long.parseLong(actionsList[i]));
				Row monitorActionMappingRow = new Row("AUDMonitorActionsMap");
				monitorActionMappingRow.set("REPORT_CONFIG_ID", monitorId);
				monitorActionMappingRow.set("ACTION_ID", actionId);
				dataObject.addRow(monitorActionMappingRow);

				Criteria actionCriteria = new Criteria(Column.getColumn("AUDAction", "ACTION_ID"), actionId, QueryConstants.EQUAL);
				Row actionRow = actionDO.getRow("AUDAction", actionCriteria);
				if (actionRow.get("REPORT_DEPENDENCY") != null) {
					actionDepCount++;
					dependency = (String) actionRow.get("REPORT_DEPENDENCY");
				}
			}
			// If no action has a REPORT_DEPENDENCY, the category dependency is used. If every
			// action has one, the last one is used alone. Otherwise the last one is joined with
			// the category dependency: actions 12 and 15, with only 15 having "X" and category
			// "Y", give "X_Y".
			if (actionDepCount == 0) {
				dependency = categoryDependency;
			} else if (actionDepCount != actionsList.length) {
				dependency = dependency + "_" + categoryDependency;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dependency;
	}

	/**
	 * Turns the request JSON into a table from input component ids (as strings) to selection JSON,
	 * in the shape fillInputDataWithDO takes. Each "...SelectedList" value is used as it is. Each
	 * "...UnSelectedList" value is expanded for the organization and category by that component's
	 * InputHandler.getSelList. A request with none of the keys gives an empty table; on an
	 * exception, the entries added before the failure are returned.
	 */
	public static Hashtable getInputs(Long categoryId, JSONObject json, Long orgId) {
		Hashtable selectedInputList = new Hashtable();
		try {
			Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
			String catType = catObj.getCategoryType();
			JSONObject inputJson;
			Long clientComponentId;
			Iterator it;
			// Category types "1" and "2" use fixed component keys: 1 for mailboxes, 2 for users, 3
			// for rooms, 9 for content mailboxes, 10 for content public folders and 13 for the
			// selected folders.
			if ((catType.equals("1")) || (catType.equals("2"))) {
				if (json.has("mailboxSelectedList")) {
					// The value must be JSON text. optString returns it as a string, and the
					// JSONObject constructor parses it.
					inputJson = new JSONObject(json.optString("mailboxSelectedList", null));
					selectedInputList.put("1", inputJson);
				} else {
					inputJson = new JSONObject();
				}
				if (json.has("mailboxUnSelectedList")) {
					JSONObject inputselectedJson = new JSONObject(json.optString("mailboxUnSelectedList", null));
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(Long.valueOf(1L));
					// When both mailbox lists are present, the classes returned by getSelList are
					// added into the selected-list object. That object is stored again under key
					// 1, so the two lists are merged.
					inputselectedJson = input.getSelList(inputselectedJson, orgId, "mailbox", categoryId);

					for (it = inputselectedJson.keys(); it.hasNext();) {
						String objClass = (String) it.next();
						JSONObject selList = (JSONObject) inputselectedJson.get(objClass);
						inputJson.put(objClass, selList);
					}
					selectedInputList.put("1", inputJson);
				}
				JSONObject userJson;
				if (json.has("userSelectedList")) {
					userJson = new JSONObject(json.optString("userSelectedList", null));
					selectedInputList.put("2", userJson);
				} else {
					userJson = new JSONObject();
				}
				if (json.has("userUnSelectedList")) {
					JSONObject inputselectedJson = new JSONObject(json.optString("userUnSelectedList", null));
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(Long.valueOf(2L));
					inputselectedJson = input.getSelList(inputselectedJson, orgId, "user", categoryId);

					for (it = inputselectedJson.keys(); it.hasNext();) {
						String objClass = (String) it.next();
						JSONObject selList = (JSONObject) inputselectedJson.get(objClass);
						userJson.put(objClass, selList);
					}
					selectedInputList.put("2", userJson);
				}

				if (json.has("selectedFolderList")) {
					JSONObject mbxFolderJson = new JSONObject(json.optString("selectedFolderList", null));
					selectedInputList.put("13", mbxFolderJson);
				} else {
					new JSONObject();
				}

				JSONObject roomJson;
				// The room entry is handled differently from mailboxes and users: an unselected
				// list replaces the selected one under key 3.
				if (json.has("roomSelectedList")) {
					JSONObject roomJson1 = new JSONObject(json.optString("roomSelectedList", null));
					selectedInputList.put("3", roomJson1);
				} else {
					roomJson = new JSONObject();
				}
				if (json.has("roomUnSelectedList")) {
					roomJson = new JSONObject();
					JSONObject inputselectedJson = new JSONObject(json.optString("roomUnSelectedList", null));
					// Only the "mailbox" entry of the unselected rooms goes through getSelList as
					// "roommailbox". The other keys are then copied back unchanged on top of the
					// result.
					roomJson.put("mailbox", inputselectedJson.get("mailbox"));
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(Long.valueOf(3L));
					roomJson = input.getSelList(roomJson, orgId, "roommailbox", categoryId);

					for (it = inputselectedJson.keys(); it.hasNext();) {
						String objClass = (String) it.next();
						if (!objClass.equals("mailbox")) {
							roomJson.put(objClass, inputselectedJson.get(objClass));
						}
					}
					selectedInputList.put("3", roomJson);
				}

				JSONObject mbxJson;
				if (json.has("contentMbxSelectedList")) {
					JSONObject mbxJson1 = new JSONObject(json.optString("contentMbxSelectedList", null));
					selectedInputList.put("9", mbxJson1);
				} else {
					mbxJson = new JSONObject();
				}
				// As with rooms, when the unselected list is present, the expanded list replaces
				// any selected content mailbox list under key 9.
				if (json.has("contentMbxUnSelectedList")) {
					mbxJson = new JSONObject();
					JSONObject inputselectedJson = new JSONObject(json.optString("contentMbxUnSelectedList", null));
					mbxJson.put("mailbox", inputselectedJson.get("mailbox"));
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(Long.valueOf(9L));
					mbxJson = input.getSelList(mbxJson, orgId, "mailbox", categoryId);

					for (it = inputselectedJson.keys(); it.hasNext();) {
						String objClass = (String) it.next();
						if (!objClass.equals("mailbox")) {
							mbxJson.put(objClass, inputselectedJson.get(objClass));
						}
					}
					selectedInputList.put("9", mbxJson);
				}

				if (json.has("contentPfSelectedList")) {
					mbxJson = new JSONObject(json.optString("contentPfSelectedList", null));
					selectedInputList.put("10", mbxJson);
				} else {
					mbxJson = new JSONObject();
				}
				// As with rooms, when the unselected list is present, the expanded list replaces
				// any selected content public folder list under key 10.
				if (json.has("contentPfUnSelectedList")) {
					inputJson = new JSONObject();
					JSONObject inputselectedJson = new JSONObject(json.optString("contentPfUnSelectedList", null));
					inputJson.put("publicfolder", inputselectedJson.get("publicfolder"));
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(Long.valueOf(10L));
					inputJson = input.getSelList(inputJson, orgId, "publicfolder", categoryId);

					for (it = inputselectedJson.keys(); it.hasNext();) {
						String objClass = (String) it.next();
						if (!objClass.equals("publicfolder")) {
							inputJson.put(objClass, inputselectedJson.get(objClass));
						}
					}
					selectedInputList.put("10", inputJson);
				}

			} else if (catType.equals("3")) {
				// Category type "3" puts every selection under the category's first input
				// component id, so a later key overwrites an earlier one. The order is server,
				// database, dag, mailbox, then pfDatabase, and the last one present in the request
				// wins.
				ArrayList inputList = AuditCategoryHandler.getInstance().getInputList(categoryId);
				if (json.has("serverSelectedList")) {
					inputJson = new JSONObject(json.optString("serverSelectedList", null));
					clientComponentId = (Long) inputList.get(0);
					JSONObject serverJson = new JSONObject();
					serverJson.put("server", inputJson.get("server"));
					selectedInputList.put(clientComponentId.toString(), serverJson);
				}
				if (json.has("serverUnSelectedList")) {
					inputJson = new JSONObject(json.optString("serverUnSelectedList", null));
					clientComponentId = (Long) inputList.get(0);
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(clientComponentId);
					// Every class returned by getSelList is copied into a new object, so only the
					// expanded classes are kept for the component.
					inputJson = input.getSelList(inputJson, orgId, "server", categoryId);
					JSONObject serverJson = new JSONObject();
					for (it = inputJson.keys(); it.hasNext();) {
						String objClass = (String) it.next();
						JSONObject selList = (JSONObject) inputJson.get(objClass);
						serverJson.put(objClass, selList);
					}
					selectedInputList.put(clientComponentId.toString(), serverJson);
				}

				if (json.has("databaseSelectedList")) {
					inputJson = new JSONObject(json.optString("databaseSelectedList", null));
					clientComponentId = (Long) inputList.get(0);
					JSONObject dbJson = new JSONObject();
					dbJson.put("store", inputJson.get("store"));
					selectedInputList.put(clientComponentId.toString(), dbJson);
				}
				if (json.has("databaseUnSelectedList")) {
					inputJson = new JSONObject(json.optString("databaseUnSelectedList", null));
					clientComponentId = (Long) inputList.get(0);
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(clientComponentId);
					inputJson = input.getSelList(inputJson, orgId, "database", categoryId);
					JSONObject dbJson = new JSONObject();
					for (it = inputJson.keys(); it.hasNext();) {
						String objClass = (String) it.next();
						JSONObject selList = (JSONObject) inputJson.get(objClass);
						dbJson.put(objClass, selList);
					}
					selectedInputList.put(clientComponentId.toString(), dbJson);
				}
				if (json.has("dagSelectedList")) {
					inputJson = new JSONObject(json.optString("dagSelectedList", null));
					clientComponentId = (Long) inputList.get(0);
					JSONObject dagJson = new JSONObject();
					dagJson.put("dag", inputJson.get("dag"));
					selectedInputList.put(clientComponentId.toString(), dagJson);
				}
				if (json.has("dagUnSelectedList")) {
					inputJson = new JSONObject(json.optString("dagUnSelectedList", null));
					clientComponentId = (Long) inputList.get(0);
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(clientComponentId);
					inputJson = input.getSelList(inputJson, orgId, "dag", categoryId);
					JSONObject dagJson = new JSONObject();
					for (it = inputJson.keys(); it.hasNext();) {
						String objClass = (String) it.next();
						JSONObject selList = (JSONObject) inputJson.get(objClass);
						dagJson.put(objClass, selList);
					}
					selectedInputList.put(clientComponentId.toString(), dagJson);
				}

				if (json.has("mailboxSelectedList")) {
					inputJson = new JSONObject(json.optString("mailboxSelectedList", null));
					clientComponentId = (Long) inputList.get(0);
					JSONObject serverJson = new JSONObject();
					serverJson.put("mailbox", inputJson.get("mailbox"));
					selectedInputList.put(clientComponentId.toString(), serverJson);
				}
				if (json.has("mailboxUnSelectedList")) {
					inputJson = new JSONObject(json.optString("mailboxUnSelectedList", null));
					clientComponentId = (Long) inputList.get(0);
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(clientComponentId);
					inputJson = input.getSelList(inputJson, orgId, "mailbox", categoryId);
					JSONObject serverJson = new JSONObject();
					for (it = inputJson.keys(); it.hasNext();) {
						String objClass = (String) it.next();
						JSONObject selList = (JSONObject) inputJson.get(objClass);
						serverJson.put(objClass, selList);
					}
					selectedInputList.put(clientComponentId.toString(), serverJson);
				}
				if (json.has("pfDatabaseSelectedList")) {
					inputJson = new JSONObject(json.optString("pfDatabaseSelectedList", null));
					clientComponentId = (Long) inputList.get(0);
					JSONObject dbJson = new JSONObject();
					dbJson.put("pfstore", inputJson.get("pfstore"));
					selectedInputList.put(clientComponentId.toString(), dbJson);
				}
				if (json.has("pfDatabaseUnSelectedList")) {
					inputJson = new JSONObject(json.optString("pfDatabaseUnSelectedList", null));
					clientComponentId = (Long) inputList.get(0);
					InputHandler input = InputClientHandler.getInstance().getInputHandlerInstance(clientComponentId);
					inputJson = input.getSelList(inputJson, orgId, "pfdatabase", categoryId);
					JSONObject dbJson = new JSONObject();
					for (it = inputJson.keys(); it.hasNext();) {
						String objClass = (String) it.next();
						JSONObject selList = (JSONObject) inputJson.get(objClass);
						dbJson.put(objClass, selList);
					}
					selectedInputList.put(clientComponentId.toString(), dbJson);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return selectedInputList;
	}

	/**
	 * Save Monitor Configurations
	 */
	public static boolean saveMonitor(JSONObject json, Long orgId) {
		// Builds a new AUDReportConfig row with its inputs, actions, cmdlet parameters and, for a
		// new monitor, a report, table, archive policy and views. Everything is added in one call.
		// When monitorId is present the request edits a monitor: the old Reports row is updated
		// first, and the new config row keeps the old archive policy, report and flags. It returns
		// false on any exception; earlier writes, such as a created schedule or the report update,
		// stay.
		try {
			Object inputId = null, archivePolicyId = null, reportId = null, oldreportId = null;
			Boolean isDefault = null;
			String tableName = null;
			DataObject monitorDataObject = CommonUtil.getPersistence().constructDataObject();
			Long categoryId = Long.valueOf(json.getLong("categoryId"));
			Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
			String catType = catObj.getCategoryType();
			Row monitorRow = new Row("AUDReportConfig");
			Long time = Long.valueOf(System.currentTimeMillis());
			monitorRow.set("CATEGORY_ID", categoryId);
			monitorRow.set("CREATED_TIME", time);
			monitorRow.set("MODIFIED_TIME", time);
			monitorRow.set("DELETED", Boolean.valueOf(false));
			monitorRow.set("ORG_ID", orgId);
			// Read before any generated values are filled, REPORT_CONFIG_ID holds a
			// UniqueValueHolder. The action and cmdlet rows refer to it, so they point to the
			// monitor's id once all rows are added together.
			UniqueValueHolder monitorIdHolder = (UniqueValueHolder) monitorRow.get("REPORT_CONFIG_ID");
			String dependency = AuditCategoryHandler.getInstance().getCategoryObject(categoryId).getDependency();
			String finalDependency = dependency;
			// Action mappings and the combined dependency apply only to category type "1" requests
			// that include selectedActions. All others keep the category dependency.
			if ((catType.equals("1")) && (json.has("selectedActions"))) {
				finalDependency = addMonitorActions(monitorIdHolder, monitorDataObject,
						json.optString("selectedActions", null), dependency);
			}
			Long taskscheduleid = Long.valueOf(-1L);
			if (json.has("taskschedule")) {
				JSONObject taskjson = new JSONObject(json.optString("taskschedule", null));
				// Generated values are filled early so that createSchedule gets the monitor's id.
				// The schedule is created before the monitor row is saved.
				DBUtil.fillGeneratedValues(monitorRow);
				Long monitid = (Long) monitorRow.get("REPORT_CONFIG_ID");
				taskscheduleid = CustomReport.createSchedule(taskjson, monitid);
			}
			monitorRow.set("TASK_SCHEDULE", taskscheduleid);

			Hashtable selectedInputList = getInputs(categoryId, json, orgId);

			// An empty input selection falls back to the default inputs. Custom categories use
			// isDefault false, which means empty mailbox and public folder selections and no
			// Calendar folder.
			if (selectedInputList.isEmpty()) {
				if (!catType.equals("2")) {
					inputId = addDefaultInputs(categoryId, monitorDataObject);
				} else {
					inputId = addcustomDefaultInputs(monitorDataObject, false, orgId);
				}
			} else {
				inputId = InputManager.fillInputDataWithDO(monitorDataObject, selectedInputList);
			}
			// The edit path. The old report's name, title and dependency are saved at once, before
			// the rest of the rows are added.
			if (json.has("monitorId")) {
				DataObject reportConfigDO = AuditReportConfigView
						.getReportConfigDO(Long.valueOf(json.getLong("monitorId")));
				Row oldReportConfigRow = reportConfigDO.getRow("AUDReportConfig");
				Row oldReportRow = reportConfigDO.getRow("Reports");
				oldReportRow.set("REPORT_NAME", json.get("monitorName"));
				oldReportRow.set("TITLE", json.get("monitorName"));
				oldReportRow.set("DEPENDENCY", finalDependency);
				reportConfigDO.updateRow(oldReportRow);

				CommonUtil.getPersistence().update(reportConfigDO);
				archivePolicyId = oldReportConfigRow.get("ARCHIVE_POLICY_ID");
				oldreportId = oldReportConfigRow.get("REPORT_ID");
				reportId = oldreportId;
				monitorRow.set("CREATED_TIME", oldReportConfigRow.get("CREATED_TIME"));
				isDefault = (Boolean) oldReportConfigRow.get("IS_DEFAULT");
				monitorRow.set("IS_SCHEDULED", oldReportConfigRow.get("IS_SCHEDULED"));
				monitorRow.set("SCHEDULE_ID", oldReportConfigRow.get("SCHEDULE_ID"));
				monitorRow.set("IS_ENABLED", oldReportConfigRow.get("IS_ENABLED"));

				// Editing a category type "2" monitor builds a fresh report, report table, archive
				// policy and views. It keeps the old description, priority, listener and view
				// selector, and it clears IS_DEFAULT. processoldCustomReport deals with the old
				// report at the end.
				if (catType.equals("2")) {
					DBUtil.fillGeneratedValues(monitorRow);
					Long monitorId = (Long) monitorRow.get("REPORT_CONFIG_ID");
					tableName = createReportTable(categoryId, monitorId);
					Long subCatId = AuditCategoryHandler.getInstance().getCategoryObject(categoryId).getSubCategoryId();

					// The old report must have DESCRIPTION and HANDLER set, because toString is
					// called on both and a null would throw.
					String olddescription = oldReportRow.get("DESCRIPTION").toString();
					String oldreportHandler = oldReportRow.get("HANDLER").toString();
					String oldCvselectorHandler = oldReportRow.get("CV_SELECTOR") != null
							? oldReportRow.get("CV_SELECTOR").toString()
							: null;
					String oldreportListener = oldReportRow.get("LISTENER") != null
							? oldReportRow.get("LISTENER").toString()
							: AuditCategoryHandler.getListener(categoryId);
					// A handler that does not contain CustomReportsHandler is replaced with the
					// category's report handler.
					if (!oldreportHandler.contains("CustomReportsHandler")) {
						oldreportHandler = AuditCategoryHandler.getReportHandler(categoryId);
					}

					String archivePolicyName = "Audit" + monitorId;
					archivePolicyId = DBUtil.addArchivePolicy(archivePolicyName, tableName, Long.valueOf(500000L),
							monitorDataObject);

					Row reportRow = new Row("Reports");
					reportRow.set("DESCRIPTION", olddescription);
					reportRow.set("HANDLER", oldreportHandler);
					reportRow.set("REPORT_NAME", json.get("monitorName"));
					reportRow.set("TILE_NAME", "report");
					reportRow.set("DISPLAY_TYPE", "BOTH");
					reportRow.set("SUB_CATEGORY_ID", subCatId);
					reportRow.set("TASK_DEPENDENCY", "Custom");
					reportRow.set("REPORT_CATEGORY_ID", getReportCategoryId(subCatId));
					reportRow.set("LISTENER", oldreportListener);
					reportRow.set("CV_SELECTOR", oldCvselectorHandler);
					String searchTag = AuditCategoryHandler.getSearchTag(categoryId);
					reportRow.set("SEARCH_TAG", searchTag + json.get("monitorName"));
					Long oldcustomPriority = (Long) oldReportRow.get("PRIORITY");
					reportRow.set("PRIORITY", oldcustomPriority);

					reportRow.set("IS_INPUT_NEEDED", Boolean.valueOf(true));
					reportRow.set("DEPENDENCY", finalDependency);
					reportRow.set("TITLE", json.get("monitorName"));
					isDefault = Boolean.FALSE;

					Row metaRow = new Row("ERP_MetaTable");
					metaRow.set("TABLE_NAME", tableName);
					metaRow.set("LOOKUP_TABLE_NAME", tableName);

					reportId = reportRow.get("REPORT_ID");
					AuditCVGenerator.getInstance();
					AuditCVGenerator.populateElementMap(reportId, categoryId, monitorDataObject);
					AuditCVGenerator.getInstance();
					AuditCVGenerator.populateFilterMap(reportId, categoryId, monitorDataObject);
					AuditCVGenerator.getInstance();
					AuditCVGenerator.populateScheduleElementMap(reportId, categoryId, monitorDataObject);

					Long mailboxFoldercatid = AuditCategoryHandler
							.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_folder_message");
					Long mailboxFoldPermCatId = AuditCategoryHandler
							.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_folder_permission_message");
					Long unreadmailcatId = AuditCategoryHandler
							.getcategoryid("erp.audit.categories.category_name.Unread_Mails_Folder");
					Long unreadmailscatId = AuditCategoryHandler
							.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_subject_unreadmails");
					Long readMailsCatId = AuditCategoryHandler
							.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_subject_readmails");
					// These five categories get a grouping view named after the monitor. All
					// others get the category's default view.
					if ((categoryId.equals(mailboxFoldercatid)) || (categoryId.equals(mailboxFoldPermCatId))
							|| (categoryId.equals(unreadmailcatId)) || (categoryId.equals(unreadmailscatId))
							|| (categoryId.equals(readMailsCatId))) {
						AuditCVGenerator.getInstance();
						AuditCVGenerator.createGroupingView(reportId, categoryId, monitorDataObject,
								(String) json.get("monitorName"));
					} else {
						AuditCVGenerator.getInstance();
						AuditCVGenerator.createDefaultView(reportId, categoryId, monitorDataObject);
					}
					monitorDataObject.addRow(reportRow);
					monitorDataObject.addRow(metaRow);
				}
			} else {
				// The new-monitor path. Generated values are filled first, because the table name
				// and policy name both include the monitor id.
				DBUtil.fillGeneratedValues(monitorRow);
				Long monitorId = (Long) monitorRow.get("REPORT_CONFIG_ID");
				tableName = createReportTable(categoryId, monitorId);
				Long subCatId = AuditCategoryHandler.getInstance().getCategoryObject(categoryId).getSubCategoryId();
				String archivePolicyName = "Audit" + monitorId;
				archivePolicyId = DBUtil.addArchivePolicy(archivePolicyName, tableName, Long.valueOf(500000L),
						monitorDataObject);

				Row reportRow = new Row("Reports");
				reportRow.set("REPORT_NAME", json.get("monitorName"));
				reportRow.set("TILE_NAME", "report");
				reportRow.set("DISPLAY_TYPE", "BOTH");
				reportRow.set("SUB_CATEGORY_ID", subCatId);
				if (catType.equals("2")) {
					String searchTag = AuditCategoryHandler.getSearchTag(categoryId);
					String reportHandler = AuditCategoryHandler.getReportHandler(categoryId);
					String description = AuditCategoryHandler.getDescription(categoryId);
					String cv_selector = AuditCategoryHandler.getCvselector(categoryId);
					String listener = AuditCategoryHandler.getListener(categoryId);
					reportRow.set("SEARCH_TAG", searchTag + json.get("monitorName"));
					reportRow.set("HANDLER", reportHandler);
					reportRow.set("DESCRIPTION", description);
					reportRow.set("CV_SELECTOR", cv_selector);
					reportRow.set("LISTENER", listener);
					reportRow.set("TASK_DEPENDENCY", "Custom");
					// Custom reports take a priority below the lowest one already in the
					// sub-category, from getcustomPriority. Other reports take one above the
					// highest, from getPriority, and get the fixed default description key.
					reportRow.set("PRIORITY", Integer.valueOf(getcustomPriority(subCatId)));
				} else {
					reportRow.set("PRIORITY", Integer.valueOf(getPriority(subCatId)));
					reportRow.set("DESCRIPTION", "erp.audit.reports.default.description");
				}
				reportRow.set("REPORT_CATEGORY_ID", getReportCategoryId(subCatId));

				reportRow.set("IS_INPUT_NEEDED", Boolean.valueOf(true));
				reportRow.set("DEPENDENCY", finalDependency);
				reportRow.set("TITLE", json.get("monitorName"));
				isDefault = Boolean.FALSE;

				Row metaRow = new Row("ERP_MetaTable");
				metaRow.set("TABLE_NAME", tableName);
				metaRow.set("LOOKUP_TABLE_NAME", tableName);

				reportId = reportRow.get("REPORT_ID");
				AuditCVGenerator.getInstance();
				AuditCVGenerator.populateElementMap(reportId, categoryId, monitorDataObject);
				AuditCVGenerator.getInstance();
				AuditCVGenerator.populateFilterMap(reportId, categoryId, monitorDataObject);
				AuditCVGenerator.getInstance();
				AuditCVGenerator.populateScheduleElementMap(reportId, categoryId, monitorDataObject);

				Long mailboxFoldercatid = AuditCategoryHandler
						.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_folder_message");
				Long mailboxFoldPermCatId = AuditCategoryHandler
						.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_folder_permission_message");
				Long unreadmailcatId = AuditCategoryHandler
						.getcategoryid("erp.audit.categories.category_name.Unread_Mails_Folder");
				Long unreadmailscatId = AuditCategoryHandler
						.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_subject_unreadmails");
				Long readMailsCatId = AuditCategoryHandler
						.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_subject_readmails");
				if ((categoryId.equals(mailboxFoldercatid)) || (categoryId.equals(mailboxFoldPermCatId))
						|| (categoryId.equals(unreadmailcatId)) || (categoryId.equals(unreadmailscatId))
						|| (categoryId.equals(readMailsCatId))) {
					AuditCVGenerator.getInstance();
					AuditCVGenerator.createGroupingView(reportId, categoryId, monitorDataObject,
							(String) json.get("monitorName"));
				} else {
					AuditCVGenerator.getInstance();
					AuditCVGenerator.createDefaultView(reportId, categoryId, monitorDataObject);
				}
				monitorDataObject.addRow(reportRow);
				monitorDataObject.addRow(metaRow);
			}
			// On a non-custom edit this is the old report id. Otherwise it is the new Reports
			// row's generated id, which ties the config row to the report added in the same call.
			monitorRow.set("REPORT_ID", reportId);
			monitorRow.set("INPUT_ID", inputId);
			monitorRow.set("ARCHIVE_POLICY_ID", archivePolicyId);
			monitorRow.set("IS_DEFAULT", isDefault);
			
			if(json.has("gatheringInterval")) {
				monitorRow.set("GATHERING_INTERVAL", Long.valueOf(json.getLong("gatheringInterval")));
			}

			if (json.has("cmdletParams")) {
				JSONObject cmdJSON = (JSONObject) json.get("cmdletParams");
				addCmdletParameters(monitorDataObject, categoryId, monitorIdHolder, cmdJSON);
			}
			monitorDataObject.addRow(monitorRow);
			// Adds all rows to the database. The caches are reset only after this call succeeds.
			CommonUtil.getPersistence().add(monitorDataObject);
			CacheManager cm = CacheManager.getInstance();
			cm.resetCache("InputComponentCache");
			cm.resetCache("AUDReportCache");
			EmpUtil.emplog(2, "AuditReportConfigCreator: Reset InputComponentCache and AUDReportCache Completed");
			// The views get the table name, and the monitor is registered when it is new or has a
			// freshly built custom report. Every edit then calls updateMonitor with the old
			// monitor id.
			if (json.has("monitorId")) {
				if (catType.equals("2")) {
					AuditCVGenerator.getInstance();
					AuditCVGenerator.fillTableName(reportId, tableName, monitorDataObject.getRows("ReportCVMapping"));
					AuditMonitorProcessor.registerMonitors(orgId, monitorDataObject);
				}
				AuditMonitorProcessor.updateMonitor(Long.valueOf(json.getLong("monitorId")), monitorDataObject);
			} else {
				AuditCVGenerator.getInstance();
				AuditCVGenerator.fillTableName(reportId, tableName, monitorDataObject.getRows("ReportCVMapping"));
				AuditMonitorProcessor.registerMonitors(orgId, monitorDataObject);
			}
			DataObject contentGatheringKeywordsDataObject;
			// Keyword filters are added against the input data for component 9 (mailbox message
			// search) or component 10 (public folder message search). Any other category uses
			// input data id 0. A failure here is only printed, and saveMonitor still returns true.
			if (json.has("contentFilters")) {
				DBUtil.fillGeneratedValues(monitorRow);
				JSONObject filterjson = new JSONObject(json.optString("contentFilters", null));
				contentGatheringKeywordsDataObject = CommonUtil.getPersistence().constructDataObject();
				Long mailboxcontentcatid = AuditCategoryHandler
						.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_message_search");
				Long pfcontentcatid = AuditCategoryHandler
						.getcategoryid("erp.audit.audmonitor.monitor_name.public_folder_content_message_search");
				Long inputdataID = Long.valueOf(0L);
				Long inpid = (Long) monitorRow.get("INPUT_ID");
				if (categoryId.equals(mailboxcontentcatid)) {
					inputdataID = AuditCategoryHandler.getinputdataid(inpid, Long.valueOf(9L));
				}
				if (categoryId.equals(pfcontentcatid)) {
					inputdataID = AuditCategoryHandler.getinputdataid(inpid, Long.valueOf(10L));
				}
				try {
					CommonUtil.getPersistence().add(
							ContentUtil.addContentKeyword(contentGatheringKeywordsDataObject, filterjson, inputdataID));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// For a custom edit, the old monitor id, the new report id and the old report id are
			// passed on so the old custom report can be handled.
			if ((json.has("monitorId")) && (catType.equals("2"))) {
				DBUtil.fillGeneratedValues(monitorRow);
				Long newReportId = (Long) monitorRow.get("REPORT_ID");
				AuditReportConfigView.processoldCustomReport(Long.valueOf(json.getLong("monitorId")), newReportId,
						(Long) oldreportId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns one more than the highest PRIORITY among the reports in the sub-category, or 1 when
	 * there are none. For example, priorities 3, 7 and 5 give 8. A null PRIORITY throws to the
	 * caller.
	 */
	private static int getPriority(Long subCatId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("Reports", "SUB_CATEGORY_ID"), subCatId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("Reports", criteria);
		int priority = 0;
		Iterator iterator = dataObject.getRows("Reports");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			int oldPriority = ((Long) row.get("PRIORITY")).intValue();
			if (priority < oldPriority) {
				priority = oldPriority;
			}
		}
		return priority + 1;
	}

	/**
	 * Returns one less than the lowest PRIORITY in the sub-category, counting 1000 as a starting
	 * cap. For example, 1200 and 950 give 949, and an empty sub-category or one with only values
	 * above 1000 gives 999.
	 */
	private static int getcustomPriority(Long subCatId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("Reports", "SUB_CATEGORY_ID"), subCatId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("Reports", criteria);
		int priority = 1000;
		Iterator iterator = dataObject.getRows("Reports");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			int oldPriority = ((Long) row.get("PRIORITY")).intValue();
			if (priority > oldPriority) {
				priority = oldPriority;
			}
		}
		return priority - 1;
	}

	/**
	 * Follows the report to its sub-category and returns the category with the lowest PRIORITY_ID
	 * in it, read through the cached persistence. Any failure, including a report id with no row,
	 * is printed and gives null.
	 */
	public static Long getCategoryId(Long reportId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("Reports", criteria);
			Row row = dataObject.getRow("Reports");
			criteria = new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"),
					(Long) row.get("SUB_CATEGORY_ID"), QueryConstants.EQUAL);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDCategories"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.setCriteria(criteria);
			sq.addSortColumn(new SortColumn(Column.getColumn("AUDCategories", "PRIORITY_ID"), true));
			dataObject = CommonUtil.getCachedPersistence().get(sq);
			row = dataObject.getRow("AUDCategories");
			return (Long) row.get("CATEGORY_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The table name is built from the category's schema table. The table is created at once, and
	 * an error while creating it is thrown to the caller, which aborts the whole monitor being
	 * built.
	 */
	private static String createReportTable(Long categoryId, Long reportId) throws Exception {
		String schemaTable = AuditCategoryHandler.getInstance().getSchemaTable(categoryId);
		String reportTable = schemaTable + categoryId + reportId;
		AuditCategoryHandler.getInstance();
		AuditCategoryHandler.createReportTable(schemaTable, reportTable);
		return reportTable;
	}

	/**
	 * Returns the report category of the first ReportsSubCategory row for the sub-category. It
	 * returns 0 when there is no row or the query fails.
	 */
	public static Long getReportCategoryId(Long subCatId) {
		Long retVal = Long.valueOf(0L);
		try {
			Criteria cri = new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"), subCatId, QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("ReportsSubCategory", cri);
			Row row = dao.getFirstRow("ReportsSubCategory");
			if (row != null) {
				retVal = (Long) row.get("REPORT_CATEGORY_ID");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Reads all InputDataComponentMap rows through the cached persistence and filters them in
	 * memory by input id and component id. The last match wins, and the result is null when
	 * nothing matches or the read fails.
	 */
	public static Long getInputDataId(Long inputId, Long componentId) {
		Long inputDataId = null;
		Table InputDataComponentMap = Table.getTable("InputDataComponentMap");
		try {
			SelectQuery sqdata = new SelectQueryImpl(InputDataComponentMap);

			sqdata.addSelectColumn(Column.getColumn("InputDataComponentMap", "INPUT_DATA_ID"));
			sqdata.addSelectColumn(Column.getColumn("InputDataComponentMap", "INPUT_ID"));
			sqdata.addSelectColumn(Column.getColumn("InputDataComponentMap", "INPUT_COMPONENT_ID"));
			DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);
			Criteria c = new Criteria(Column.getColumn("InputDataComponentMap", "INPUT_ID"), inputId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("InputDataComponentMap", "INPUT_COMPONENT_ID"), componentId, QueryConstants.EQUAL));

			Iterator configItr = dataipDO.getRows("InputDataComponentMap", c);

			while (configItr.hasNext()) {
				Row configRow = (Row) configItr.next();
				inputDataId = (Long) configRow.get("INPUT_DATA_ID");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return inputDataId;
	}

	/**
	 * For each AUDCmdletParams row of the category with IS_APPLIED true, adds monitor mapping rows
	 * to origDO. Types 4 and 6 get one row with an empty VALUE. Every other type gets one row for
	 * each value marked IS_SET. For example, values A (set), B (not set) and C (set) give two
	 * rows.
	 */
	public static void createCmdletMonitorMap(DataObject origDO, DataObject cmdletDobj, DataObject cmdletValDobj,
			Long categoryId, Long monitorId) {
		try {
			Criteria paramCri = null;
			Criteria catIdCri = new Criteria(Column.getColumn("AUDCmdletParams", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			Iterator<Row> cmdletIter = cmdletDobj.getRows("AUDCmdletParams", catIdCri);

			while (cmdletIter.hasNext()) {
				Row cmdRow = cmdletIter.next();
				Long paramId = (Long) cmdRow.get("PARAM_ID");
				Integer type = (Integer) cmdRow.get("TYPE");
				Boolean isApplied = (Boolean) cmdRow.get("IS_APPLIED");

				if (isApplied) {
					if ((type != 4) && (type != 6)) {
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
					} else {
						Row monitorCmdMapRow = new Row("AUDMonitorCmdletMap");
						monitorCmdMapRow.set("REPORT_CONFIG_ID", monitorId);
						monitorCmdMapRow.set("PARAM_ID", paramId);
						monitorCmdMapRow.set("VALUE", "");
						origDO.addRow(monitorCmdMapRow);
					}

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each key of json is a cmdlet parameter id written as a number, for example {"21":"value"}.
	 * Each key adds one AUDMonitorCmdletMap row tied to the monitor id holder. A non-numeric key
	 * throws and ends the loop, but rows already added stay in monitorDataObject.
	 */
	public static void addCmdletParameters(DataObject monitorDataObject, Long categoryId, Object monitorIdHolder,
			JSONObject json) {
		try {
			Iterator keyIter = json.keys();

			while (keyIter.hasNext()) {
				String key = (String) keyIter.next();
				String value = json.optString(key, null);
				Long paramId = Long.valueOf(Long.parseLong(key));
				Row row = new Row("AUDMonitorCmdletMap");
				row.set("REPORT_CONFIG_ID", monitorIdHolder);
				row.set("PARAM_ID", paramId);

				// For a credential parameter the value must be JSON with username and pwd. The
				// password is saved in AudMbxCredentials at once, and only the username is kept as
				// the mapping's VALUE.
				if (isCredentialParam(paramId)) {
					JSONObject credJSON = new JSONObject(value);
					String username = credJSON.optString("username", null);
					String password = credJSON.optString("pwd", null);
					setCmdletMbxCredential(username, password);
					value = username;
				}
				row.set("VALUE", value);
				monitorDataObject.addRow(row);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true only when the parameter's TYPE is 7. Any exception while looking it up gives
	 * false.
	 */
	public static boolean isCredentialParam(Long paramId) {
		boolean retVal = false;
		try {
			Criteria cri = new Criteria(Column.getColumn("AUDCmdletParams", "PARAM_ID"), paramId, QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("AUDCmdletParams", cri);
			if (dao != null) {
				Row row = dao.getFirstRow("AUDCmdletParams");
				Integer type = (Integer) row.get("TYPE");
				if (type.intValue() == 7) {
					retVal = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Saves a password under a user name. The first row with that USER_NAME is updated; otherwise
	 * a new row with generated values is created. Both cases are saved with update, and errors are
	 * only printed.
	 */
	private static void setCmdletMbxCredential(String username, String password) {
		try {
			Criteria cri = new Criteria(Column.getColumn("AudMbxCredentials", "USER_NAME"), username, QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("AudMbxCredentials", cri);
			if ((dao != null) && (!dao.isEmpty())) {
				Row row = dao.getFirstRow("AudMbxCredentials");
				row.set("PASSWORD", password);
				dao.updateRow(row);
			} else {
				Row row = new Row("AudMbxCredentials");
				row.set("USER_NAME", username);
				row.set("PASSWORD", password);
				DBUtil.fillGeneratedValues(row);
				if (dao == null) {
					dao = CommonUtil.getPersistence().constructDataObject();
				}
				dao.addRow(row);
			}
			CommonUtil.getPersistence().update(dao);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the password of the first row with that user name. It returns an empty string when
	 * there is no row or the query fails.
	 */
	public static String getCmdletMbxPassword(String username) {
		String password = "";
		try {
			Criteria cri = new Criteria(Column.getColumn("AudMbxCredentials", "USER_NAME"), username, QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("AudMbxCredentials", cri);
			if ((dao != null) && (!dao.isEmpty())) {
				Row row = dao.getFirstRow("AudMbxCredentials");
				password = (String) row.get("PASSWORD");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return password;
	}

	/**
	 * Checks whether another live monitor already uses this name, ignoring case and deleted rows.
	 * When editing, the monitor itself is left out. For category type 3 the search covers all
	 * type-3 categories; otherwise it covers the sub-category of categoryId. For example, "LOGONS"
	 * already in the same sub-category makes "Logons" a duplicate.
	 */
	public static boolean isDuplicateReportName(JSONObject json) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDReportConfig"));
		sq.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
		Criteria cri = new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"),
				Column.getColumn("AUDCategories", "CATEGORY_ID"), QueryConstants.EQUAL);
		if (json.optLong("categoryType", 0L) == 3L) {
			cri = cri.and(
					new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"), json.get("categoryType"), QueryConstants.EQUAL));
		} else {
			cri = cri.and(new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"),
					AuditCategoryHandler.getSubCategoryId(Long.valueOf(json.getLong("categoryId"))), QueryConstants.EQUAL));
		}
		Join join = new Join("AUDReportConfig", "AUDCategories", cri, Join.INNER_JOIN);
		sq.addJoin(join);

		cri = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), Column.getColumn("Reports", "REPORT_ID"),
				QueryConstants.EQUAL);
		// The false flag makes the REPORT_NAME comparison case-insensitive.
		cri = cri.and(new Criteria(Column.getColumn("Reports", "REPORT_NAME"), json.get("monitorName"), QueryConstants.EQUAL, false));
		cri = cri.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
		if (json.has("monitorId")) {
			cri = cri.and(new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), json.get("monitorId"),
					QueryConstants.NOT_EQUAL));
		}
		join = new Join("AUDReportConfig", "Reports", cri, Join.INNER_JOIN);
		sq.addJoin(join);

		DataObject reportProfileDAO = CommonUtil.getPersistence().get(sq);
		// Any joined row counts as a duplicate.
		if (reportProfileDAO.size("AUDReportConfig") > 0) {
			return true;
		}
		return false;
	}
}
