package com.calvodex.erp.server.sql;
import com.adventnet.db.migration.util.DBMigrationUtil;
import com.calvodex.erp.server.util.DBUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the post-migration rewrites on the destination database. It resets generated ID columns and
 * primary keys, and moves stored report SQL and filter values to SQL Server syntax (IDENTITY,
 * SWITCHOFFSET, CONVERT, STUFF ... FOR XML PATH, 1/0 in place of TRUE/FALSE).
 */
public class ChangeDBServer {

	/**
	 * Returns false as soon as any statement throws, after printing the stack trace, and every
	 * later step is skipped. This method issues no rollback, so steps that already ran are not
	 * undone here. A fixed-name DROP CONSTRAINT whose constraint is absent ends the run at that
	 * point.
	 */
	public boolean postMigrationTasks(Logger logger) {
		Connection connection = null;
		Statement statement = null;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		// Passed to every getTableList call as the database name.
		String dbName = "mssql";
		try {
			connection = DBMigrationUtil.getDestConnection();
			statement = connection.createStatement();
			ArrayList tableList = new ArrayList();
			logger.log(Level.INFO, "PostMigrationTasks RawSentTraf changes starts");
			tableList = this.getTableList(logger, "RawSentTraf", null, dbName);
			Iterator itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				// Order matters: the key constraint is dropped before its column, because SQL
				// Server will not drop a column that a constraint still references. Re-adding the
				// column then regenerates its values, and the old ID values are not kept.
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "RAW_SENT_TRAF_ID", connection);
				this.addColumn(tableName, "RAW_SENT_TRAF_ID", connection);
			}
			logger.log(Level.INFO, "PostMigrationTasks RawSentExtraTraf changes starts");
			tableList = this.getTableList(logger, "RawSentExtraTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "RAW_SENT_EXTRA_TRAF_ID", connection);
				this.addColumn(tableName, "RAW_SENT_EXTRA_TRAF_ID", connection);
			}
			logger.log(Level.INFO, "PostMigrationTasks RawRcvdTraf changes starts");
			tableList = this.getTableList(logger, "RawRcvdTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "RAW_RCVD_TRAF_ID", connection);
				this.addColumn(tableName, "RAW_RCVD_TRAF_ID", connection);
			}
			logger.log(Level.INFO, "PostMigrationTasks ExternalDomainTable changes starts");
			// The constraint name is fixed here, unlike the looked-up names in the loops above. If
			// it does not exist, the drop throws and the whole method returns false.
			statement.executeUpdate("ALTER TABLE ExternalDomainTable DROP CONSTRAINT ExternalDomain_PK");
			statement.executeUpdate("ALTER TABLE ExternalDomainTable DROP COLUMN EXTERNAL_DOMAIN_ID");
			// Adding the column as INT NOT NULL IDENTITY with an inline PRIMARY KEY numbers every
			// row again from 1 and restores the key under its old name in one statement.
			statement.executeUpdate(
					"ALTER TABLE ExternalDomainTable ADD EXTERNAL_DOMAIN_ID INT NOT NULL IDENTITY CONSTRAINT ExternalDomain_PK PRIMARY KEY");
			logger.log(Level.INFO, "PostMigrationTasks ExternalUserTable changes starts");
			statement.executeUpdate("ALTER TABLE ExternalUserTable DROP CONSTRAINT ExternalUserTable_PK");
			statement.executeUpdate("ALTER TABLE ExternalUserTable DROP COLUMN EXTERNAL_USER_ID");
			statement.executeUpdate(
					"ALTER TABLE ExternalUserTable ADD EXTERNAL_USER_ID INT NOT NULL IDENTITY CONSTRAINT ExternalUserTable_PK PRIMARY KEY");
			logger.log(Level.INFO, "PostMigrationTasks UnknownRcvdTraf changes starts");
			tableList = this.getTableList(logger, "UnknownRcvdTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "UNKNOWN_RCVD_TRAF_ID", connection);
				this.addColumn(tableName, "UNKNOWN_RCVD_TRAF_ID", connection);
			}
			tableList = this.getTableList(logger, "UnknownSentTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "UNKNOWN_SENT_TRAF_ID", connection);
				this.addColumn(tableName, "UNKNOWN_SENT_TRAF_ID", connection);
			}
			// An explicit query is passed here because a plain LIKE 'MailboxSentTraf%' would also
			// match the MailboxSentTrafDaily tables. Those are handled separately at 131 with
			// their own ID column. Only rows with DELETED=0 are included.
			tableList = this.getTableList(logger, "MailboxSentTraf",
					"select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like 'MailboxSentTraf%' and DELETED=0 and LOOKUP_TABLE_NAME not like 'MailboxSentTrafDaily%'",
					dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "MAILBOX_SENT_TRAF_ID", connection);
				this.addColumn(tableName, "MAILBOX_SENT_TRAF_ID", connection);
			}
			// Excludes the MailboxRcvdTrafDaily tables for the same reason; they are handled at
			// 149. The trailing space in the query text has no effect.
			tableList = this.getTableList(logger, "MailboxRcvdTraf",
					"select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like 'MailboxRcvdTraf%' and DELETED=0 and LOOKUP_TABLE_NAME not like 'MailboxRcvdTrafDaily%' ",
					dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "MAILBOX_RCVD_TRAF_ID", connection);
				this.addColumn(tableName, "MAILBOX_RCVD_TRAF_ID", connection);
			}
			tableList = this.getTableList(logger, "DistGroupSentTraf",
					"select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like 'DistGroupSentTraf%' and DELETED=0",
					dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "DIST_GROUP_SENT_TRAF_ID", connection);
				this.addColumn(tableName, "DIST_GROUP_SENT_TRAF_ID", connection);
			}
			tableList = this.getTableList(logger, "DistGroupRcvdTraf",
					"select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like 'DistGroupRcvdTraf%' and DELETED=0",
					dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "DIST_GROUP_RCVD_TRAF_ID", connection);
				this.addColumn(tableName, "DIST_GROUP_RCVD_TRAF_ID", connection);
			}
			tableList = this.getTableList(logger, "MailboxSentTrafDaily", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "MAILBOX_SENT_TRAF_DAILY_ID", connection);
				this.addColumn(tableName, "MAILBOX_SENT_TRAF_DAILY_ID", connection);
			}
			tableList = this.getTableList(logger, "NdrTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "NDR_TRAF_ID", connection);
				this.addColumn(tableName, "NDR_TRAF_ID", connection);
			}
			tableList = this.getTableList(logger, "MailboxRcvdTrafDaily", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "MAILBOX_RCVD_TRAF_DAILY_ID", connection);
				this.addColumn(tableName, "MAILBOX_RCVD_TRAF_DAILY_ID", connection);
			}
			tableList = this.getTableList(logger, "ServerToServerTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "SERVER_TO_SERVER_TRAF_ID", connection);
				this.addColumn(tableName, "SERVER_TO_SERVER_TRAF_ID", connection);
			}
			tableList = this.getTableList(logger, "ServerRcvdTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "SERVER_RCVD_TRAF_ID", connection);
				this.addColumn(tableName, "SERVER_RCVD_TRAF_ID", connection);
			}
			tableList = this.getTableList(logger, "ServerSentTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "SERVER_SENT_TRAF_ID", connection);
				this.addColumn(tableName, "SERVER_SENT_TRAF_ID", connection);
			}
			tableList = this.getTableList(logger, "DistGroupTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "DIST_GROUP_TRAF_ID", connection);
				this.addColumn(tableName, "DIST_GROUP_TRAF_ID", connection);
			}
			tableList = this.getTableList(logger, "CustomRecpTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "CUSTOM_RECP_TRAF_ID", connection);
				this.addColumn(tableName, "CUSTOM_RECP_TRAF_ID", connection);
			}
			statement.executeUpdate("ALTER TABLE OrgSummaryTraf DROP CONSTRAINT OrgSummaryTraf_PK");
			statement.executeUpdate("ALTER TABLE OrgSummaryTraf DROP COLUMN ORG_SUMMARY_TRAF_ID");
			statement.executeUpdate(
					"ALTER TABLE OrgSummaryTraf ADD ORG_SUMMARY_TRAF_ID INT NOT NULL IDENTITY CONSTRAINT OrgSummaryTraf_PK PRIMARY KEY");
			tableList = this.getTableList(logger, "OWA_Data", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "OWA_ID", connection);
				this.addColumn(tableName, "OWA_ID", connection);
			}
			statement.executeUpdate("ALTER TABLE Departments DROP CONSTRAINT Departments_PK");
			statement.executeUpdate("ALTER TABLE Departments DROP COLUMN DEPARTMENT_ID");
			statement.executeUpdate(
					"ALTER TABLE Departments ADD DEPARTMENT_ID INT NOT NULL IDENTITY CONSTRAINT Departments_PK PRIMARY KEY");
			tableList = this.getTableList(logger, "ActiveSync_Data", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "ActiveSync_ID", connection);
				this.addColumn(tableName, "ActiveSync_ID", connection);
			}
			tableList = this.getTableList(logger, "MailboxtoMailboxDelay", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "MAILBOX_TO_MAILBOX_DELAY_ID", connection);
				this.addColumn(tableName, "MAILBOX_TO_MAILBOX_DELAY_ID", connection);
			}
			logger.log(Level.INFO, "PostMigrationTasks EmailDelayCount changes starts");
			statement.executeUpdate("ALTER TABLE EmailDelayCount DROP CONSTRAINT EmailDelayCount_PK");
			statement.executeUpdate("ALTER TABLE EmailDelayCount DROP COLUMN EMAIL_DELAY_COUNT_ID");
			statement.executeUpdate(
					"ALTER TABLE EmailDelayCount ADD EMAIL_DELAY_COUNT_ID INT NOT NULL IDENTITY CONSTRAINT EmailDelayCount_PK PRIMARY KEY");
			logger.log(Level.INFO, "PostMigrationTasks RawDistGroupTraf changes starts");
			statement.executeUpdate("ALTER TABLE RawDistGroupTraf DROP CONSTRAINT RawDistGroupTraf_PK");
			statement.executeUpdate("ALTER TABLE RawDistGroupTraf DROP COLUMN DIST_GROUP_TRAF_ID");
			statement.executeUpdate(
					"ALTER TABLE RawDistGroupTraf ADD DIST_GROUP_TRAF_ID INT NOT NULL IDENTITY CONSTRAINT RawDistGroupTraf_PK PRIMARY KEY");
			logger.log(Level.INFO, "PostMigrationTasks RawPFTraf changes starts");
			// The constraint is dropped and recreated under the same name RawPFTraff_PK, so both
			// statements must keep the name in step.
			statement.executeUpdate("ALTER TABLE RawPFTraf DROP CONSTRAINT RawPFTraff_PK");
			statement.executeUpdate("ALTER TABLE RawPFTraf DROP COLUMN PF_TRAF_ID");
			statement.executeUpdate(
					"ALTER TABLE RawPFTraf ADD PF_TRAF_ID INT NOT NULL IDENTITY CONSTRAINT RawPFTraff_PK PRIMARY KEY");
			logger.log(Level.INFO, "PostMigrationTasks deleting Cvconfig and other tables starts");

			logger.log(Level.INFO, "PostMigrationTasks dashboardpinnedreports");
			// Must run before the UVHValues deletes below. Those deletes remove the rows matching
			// '%GraphOptions%', so the patterns of pinned graphs are copied out here while they
			// still exist. CREATE TABLE fails if the table already exists, which makes a second
			// run stop at this line.
			statement.executeUpdate("CREATE TABLE DashboardPinnedReportsPattern (PATTERN VARCHAR(100),GENVALUES BIGINT )");
			rs= statement.executeQuery("select graph_id from DashboardPinnedReports ");
			Hashtable hashTableList = new Hashtable();
			ArrayList graphOpts = new ArrayList();
		
			// All graph IDs are read before any lookup, so this result set is fully consumed
			// before rs is reassigned to the lookup queries below. getLong gives 0 for a NULL
			// graph_id, and 0 is then looked up like any other ID.
			while(rs.next()){
				Long graphOptId = rs .getLong(1);
				graphOpts.add(graphOptId);
			}
			String pattern;
			itr = graphOpts.iterator();
			while (itr.hasNext()) {
				Long graphOptId = (Long)itr.next();
				pattern=null;
				preparedStatement = connection
							.prepareStatement("select PATTERN from UVHValues where table_name= 'GraphOptions' and genvalues =?");
					preparedStatement.setLong(1, graphOptId);
					
					rs = preparedStatement.executeQuery();
				
					// If several UVHValues rows match, the last one read wins. If none match,
					// pattern stays null and the graph is not recorded.
					while (rs.next()) {
						pattern = rs.getString(1);
						
					}
					// Hashtable rejects null values, so this check is required. A graph ID pinned
					// twice collapses into one entry because put overwrites.
					if(pattern != null)
					{
						hashTableList.put(graphOptId, pattern);
					}
					
					preparedStatement.close();
			}
			itr = hashTableList.entrySet().iterator();
			
			while(itr.hasNext() )
			{
				
			Map.Entry key = (Map.Entry) itr.next();
			
			preparedStatement = connection
					.prepareStatement("insert into DashboardPinnedReportsPattern values(?,?)");
			// Column order follows the CREATE TABLE above: PATTERN first, GENVALUES second.
			preparedStatement.setString(1,key.getValue().toString());
			preparedStatement.setLong(2, (Long)key.getKey());
			preparedStatement.executeUpdate();
			
			preparedStatement.close();
			}
		
			logger.log(Level.INFO, "PostMigrationTasks dashboardpinnedreports ended");
			// Keeps every CVConfig row referenced by ReportDefaultViews or GroupByFieldConfig
			// exports, by reports in categories 8, 9, 11, 12 or 14, or by an es_enabled mapping.
			// Every other view is deleted.
			statement.executeUpdate(
							"delete from CVConfig where CV_ID not in ((select distinct CV_ID from ReportDefaultViews) Union (select distinct EXPORT_CV_ID from GroupByFieldConfig) Union (select CV_ID from ReportCVMapping where report_id in (select REPORT_ID from reports where REPORT_CATEGORY_ID in (8,9,11,12,14)) UNION (select distinct cvconfig.cv_id from cvconfig, reportcvmapping where cvconfig.cv_id = reportcvmapping .cv_id and reportcvmapping.es_enabled=1)))");
					statement.executeUpdate("delete from AggregationTables");
					statement.executeUpdate("delete from SelectSQLString");
			// Rows whose TABLE_NAME contains 'Skype' are always kept by these three deletes.
			statement
							.executeUpdate(
									"delete from UVHValues where (PATTERN like '%GraphOptions%' or PATTERN like '%CVConfig%' or PATTERN like '%TableViewConfig%' or PATTERN like '%SQLQuery%' or PATTERN like '%StatisticsTable%'  or PATTERN like '%ColumnConfiguration%')  and (TABLE_NAME not like '%Skype%')");
			statement
							.executeUpdate(
									"delete from UVHValues where (PATTERN like '%InMemory:in_memory_id%' or PATTERN like '%SelectSQLString:Query_id%' or PATTERN like '%InMemoryGroupBy:Inmemory_group_by_id%') and (TABLE_NAME not like '%Skype%')");
			statement
							.executeUpdate(
									"delete from UVHValues where (PATTERN like '%ReportsDataProvider:UNIQUE_ID%'  or PATTERN like '%HomeGraphs:home_graphs_id%' or PATTERN like '%GraphOptions:graph_opt_id%') and (TABLE_NAME not like '%Skype%')");
			logger.log(Level.INFO, "PostMigrationTasks deleting Cvconfig and other tables starts ends");
			statement
					.executeUpdate("update ColumnConfiguration set columnname = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}'')))' where COLUMNALIAS like 'TIME_GENERATED'");
			statement
					.executeUpdate("update ColumnConfiguration set columnname = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,LAST_FULL_BACKUP), ''\u0024{QUERY_TIME_ZONE}'')))' where COLUMNALIAS like 'LAST_FULL_BACKUP'");
			statement
					.executeUpdate("update ColumnConfiguration set columnname = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,LAST_COPY_BACKUP), ''\u0024{QUERY_TIME_ZONE}'')))' where COLUMNALIAS like 'LAST_COPY_BACKUP'");
			statement
					.executeUpdate("update ColumnConfiguration set columnname = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,LAST_INCREMENTAL_BACKUP), ''\u0024{QUERY_TIME_ZONE}'')))' where COLUMNALIAS like 'LAST_INCREMENTAL_BACKUP'");
			statement
					.executeUpdate("update ColumnConfiguration set columnname = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,LAST_DIFFERENTIAL_BACKUP), ''\u0024{QUERY_TIME_ZONE}'')))' where COLUMNALIAS like 'LAST_DIFFERENTIAL_BACKUP'");

			logger.log(Level.INFO, "PostMigrationTasks audit report handling starts");
			statement.executeUpdate("update ColumnConfiguration set COLUMNALIAS = 'LogonType' where DISPLAYNAME like 'erp.report.common.column_heading_text_logon_type'");


			// STUFF(..., 1, 2, '') removes the leading ", " that FOR XML PATH('') concatenation
			// leaves. Example: ", Read, Write" becomes "Read, Write". Rows are chosen by
			// COUNT_SQL_STRING: without 'TEMP' they get this grouped form, and with 'TEMP' they
			// get the DISTINCT form at 337. The space after PFAdminPermission in the pattern keeps
			// it from matching other names that start with it.
			statement
					.executeUpdate("update SQLQuery set SQL_STRING = 'with pfap as (SELECT PFAdminPermission.PUBLIC_FOLDER_ID, PublicFolderProperties.FOLDER_NAME, PFAdminPermission.USER_PFADMINPERMISSION, STUFF((select ('', ''+rights) from PFAdminRights where RIGHTS_ID in (Select RIGHTS_ID from PFAdminPermission xt where xt.USER_PFADMINPERMISSION = PFAdminPermission.USER_PFADMINPERMISSION and xt.PUBLIC_FOLDER_ID = PFAdminPermission.PUBLIC_FOLDER_ID) FOR XML PATH('''')) , 1 , 2 , '''' ) AS RIGHTS ,stuff((select ('', '' +CAST(RIGHTS_ID as VARCHAR)) from PFAdminPermission xt where xt.USER_PFADMINPERMISSION = PFAdminPermission.USER_PFADMINPERMISSION and xt.PUBLIC_FOLDER_ID = PFAdminPermission.PUBLIC_FOLDER_ID for xml path('''')), 1, 2, '''') AS rights_modified ,stuff((select ('', '' +CAST(IS_INHERITED AS VARCHAR)) from PFAdminPermission xt where xt.USER_PFADMINPERMISSION = PFAdminPermission.USER_PFADMINPERMISSION and xt.PUBLIC_FOLDER_ID = PFAdminPermission.PUBLIC_FOLDER_ID for xml path('''')), 1, 2, '''') AS IS_INHERITED ,stuff((select ('', '' + CAST([DENY] AS VARCHAR)) from PFAdminPermission xt where xt.USER_PFADMINPERMISSION = PFAdminPermission.USER_PFADMINPERMISSION and xt.PUBLIC_FOLDER_ID = PFAdminPermission.PUBLIC_FOLDER_ID for xml path('''')), 1, 2, '''') AS [deny] FROM PublicFolderProperties INNER JOIN PFAdminPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFAdminPermission.PUBLIC_FOLDER_ID INNER JOIN PFAdminRights ON PFAdminRights.RIGHTS_ID=PFAdminPermission.RIGHTS_ID WHERE PFAdminPermission.ORG_ID=${orgId} AND PFAdminPermission.DELETED=0 AND \u0024{FILTER} AND \u0024{SCRITERIA} GROUP BY PFAdminPermission.PUBLIC_FOLDER_ID,USER_PFADMINPERMISSION,PublicFolderProperties.FOLDER_NAME ) \u0024{INSERT_COUNT_START} select PUBLIC_FOLDER_ID ,FOLDER_NAME,cast(stuff((select (''; '' +RIGHTS) from pfap xt where xt.PUBLIC_FOLDER_ID = pfap.PUBLIC_FOLDER_ID for xml path('''')), 1, 1, '''') as varchar(1000)) AS RIGHTS ,cast(stuff((select (''; '' +USER_PFADMINPERMISSION) from pfap xt where xt.PUBLIC_FOLDER_ID = pfap.PUBLIC_FOLDER_ID for xml path('''')), 1, 2, '''') as varchar(1000)) AS USER_PFADMINPERMISSION ,cast(stuff((select (''; '' + CAST([deny] AS VARCHAR)) from pfap xt where xt.PUBLIC_FOLDER_ID = pfap.PUBLIC_FOLDER_ID for xml path('''')), 1, 2, '''') as varchar(1000)) AS [deny] ,cast(stuff((select (''; '' + CAST(IS_INHERITED AS VARCHAR)) from pfap xt where xt.PUBLIC_FOLDER_ID = pfap.PUBLIC_FOLDER_ID for xml path('''')), 1, 2, '''') as varchar(1000)) AS IS_INHERITED from pfap group by PUBLIC_FOLDER_ID,FOLDER_NAME \u0024{INSERT_COUNT_END}', COUNT_SQL_STRING = 'SELECT COUNT(DISTINCT PUBLIC_FOLDER_ID) AS COUNTVALUE FROM PFAdminPermission INNER JOIN PFAdminRights ON PFAdminRights.RIGHTS_ID=PFAdminPermission.RIGHTS_ID WHERE PFAdminPermission.ORG_ID=${orgId} AND PFAdminPermission.DELETED=0 AND \u0024{FILTER} AND \u0024{SCRITERIA}' where COUNT_SQL_STRING like '%PFAdminPermission %' AND COUNT_SQL_STRING  not like '%TEMP%'");
					statement
							.executeUpdate("update SQLQuery set SQL_STRING = 'with pfap as (SELECT PFClientPermission.PUBLIC_FOLDER_ID, PublicFolderProperties.FOLDER_NAME, USER_PFCLIENTPERMISSION, STUFF((select  ('', ''+rights) from PFClientRights where RIGHTS_ID in  (Select RIGHTS_ID from PFClientPermission xt where xt.USER_PFCLIENTPERMISSION = PFClientPermission.USER_PFCLIENTPERMISSION and xt.PUBLIC_FOLDER_ID = PFClientPermission.PUBLIC_FOLDER_ID) FOR XML PATH('''')), 1 , 2 , '''' ) as RIGHTS FROM PublicFolderProperties INNER JOIN PFClientPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFClientPermission.PUBLIC_FOLDER_ID INNER JOIN PFClientRights ON PFClientRights.RIGHTS_ID=PFClientPermission.RIGHTS_ID WHERE PublicFolderProperties.ORG_ID=${orgId} AND PFClientPermission.DELETED=0 AND \u0024{FILTER} AND \u0024{SCRITERIA} GROUP BY PFClientPermission.PUBLIC_FOLDER_ID,USER_PFCLIENTPERMISSION,PublicFolderProperties.FOLDER_NAME ) \u0024{INSERT_COUNT_START} select  PUBLIC_FOLDER_ID, FOLDER_NAME ,cast(stuff((select (''; '' +RIGHTS) as [text()] from pfap xt where xt.PUBLIC_FOLDER_ID = pfap.PUBLIC_FOLDER_ID for xml path('''')), 1, 1, '''') as varchar(1000)) AS RIGHTS ,cast(stuff((select (''; '' +USER_PFCLIENTPERMISSION) as [text()] from pfap xt where xt.PUBLIC_FOLDER_ID = pfap.PUBLIC_FOLDER_ID for xml path('''')), 1, 1, '''') as varchar(1000)) AS USER_PFCLIENTPERMISSION from pfap group by PUBLIC_FOLDER_ID,FOLDER_NAME \u0024{INSERT_COUNT_END}', COUNT_SQL_STRING = 'SELECT COUNT(DISTINCT PUBLIC_FOLDER_ID) AS COUNTVALUE FROM PFClientPermission INNER JOIN PFClientRights ON PFClientRights.RIGHTS_ID=PFClientPermission.RIGHTS_ID WHERE PFClientPermission.ORG_ID=${orgId} AND PFClientPermission.DELETED=0 AND \u0024{FILTER} AND \u0024{SCRITERIA}' where COUNT_SQL_STRING like '%PFClientPermission %' AND COUNT_SQL_STRING  not like '%TEMP%'");
					statement
							.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT DISTINCT PublicFolderProperties.FOLDER_NAME, PFAdminPermission.USER_PFADMINPERMISSION, PFAdminRights.RIGHTS, (case when [deny]=1 then 0 else 1 end) as DENY_PFADMINPERMISSION, (case when IS_INHERITED=1 then 1 else 0 end) as IS_INHERITED, PublicFolderProperties.PUBLIC_FOLDER_ID FROM PublicFolderProperties INNER JOIN PFAdminPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFAdminPermission.PUBLIC_FOLDER_ID INNER JOIN PFAdminRights ON PFAdminRights.RIGHTS_ID=PFAdminPermission.RIGHTS_ID WHERE PFAdminPermission.ORG_ID=${orgId} AND PFAdminPermission.DELETED=0 AND \u0024{FILTER} AND \u0024{SCRITERIA}', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT DISTINCT PublicFolderProperties.FOLDER_NAME, PFAdminPermission.USER_PFADMINPERMISSION, PFAdminRights.RIGHTS, (case when [deny]=1 then 0 else 1 end) as DENY_PFADMINPERMISSION, (case when IS_INHERITED=1 then 1 else 0 end) as IS_INHERITED, PublicFolderProperties.PUBLIC_FOLDER_ID FROM PublicFolderProperties INNER JOIN PFAdminPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFAdminPermission.PUBLIC_FOLDER_ID INNER JOIN PFAdminRights ON PFAdminRights.RIGHTS_ID=PFAdminPermission.RIGHTS_ID WHERE PFAdminPermission.ORG_ID=${orgId} AND PFAdminPermission.DELETED=0 AND \u0024{FILTER} AND \u0024{SCRITERIA}) AS TEMP' where COUNT_SQL_STRING like '%PFAdminPermission %' AND COUNT_SQL_STRING like '%TEMP%'");
					statement
							.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT DISTINCT PublicFolderProperties.FOLDER_NAME, PFClientPermission.USER_PFCLIENTPERMISSION, PFClientRights.RIGHTS, PublicFolderProperties.PUBLIC_FOLDER_ID FROM PublicFolderProperties INNER JOIN PFClientPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFClientPermission.PUBLIC_FOLDER_ID INNER JOIN PFClientRights ON PFClientRights.RIGHTS_ID=PFClientPermission.RIGHTS_ID WHERE PFClientPermission.ORG_ID=${orgId} AND PFClientPermission.DELETED=0 AND \u0024{FILTER} AND \u0024{SCRITERIA}', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT DISTINCT PublicFolderProperties.FOLDER_NAME, PFClientPermission.USER_PFCLIENTPERMISSION, PFClientRights.RIGHTS, PublicFolderProperties.PUBLIC_FOLDER_ID FROM PublicFolderProperties INNER JOIN PFClientPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFClientPermission.PUBLIC_FOLDER_ID INNER JOIN PFClientRights ON PFClientRights.RIGHTS_ID=PFClientPermission.RIGHTS_ID WHERE PFClientPermission.ORG_ID=${orgId} AND PFClientPermission.DELETED=0 AND \u0024{FILTER} AND \u0024{SCRITERIA}) AS TEMP' where COUNT_SQL_STRING like '%PFClientPermission %' AND COUNT_SQL_STRING like '%TEMP%'");
					updateCustomReports(logger);
			statement
					.executeUpdate(
							"update ColumnConfiguration set COLUMNNAME='COUNT((case when EVENT_ID=1016 then ''True'' else null end))' where columnname like '%1016%'");
			statement
					.executeUpdate(
							"update ColumnConfiguration set COLUMNNAME='COUNT((case when EVENT_ID=1009 then ''True'' else null end))' where columnname like '%1009%'");
			statement
					.executeUpdate(
							"update ColumnConfiguration set COLUMNALIAS = 'StoreAction' where DISPLAYNAME like 'erp.audit.AUDRuleVariables.variable_display_name.Event_ID' and COLUMNINDEX = 3");
			statement
					.executeUpdate(
							"update ColumnConfiguration set COLUMNALIAS = 'StoreAction' where DISPLAYNAME like 'erp.audit.AUDRuleVariables.variable_display_name.Event_ID' and COLUMNINDEX = 5 and VISIBLE = 2");
			// These two PermissionTransformer updates must stay ahead of the next two. Once
			// COLUMNNAME becomes 'CONVERT(ntext,...)', the exact 'ATTRIBUTES_NEW_VALUE' and
			// 'ATTRIBUTES_OLD_VALUE' matches below no longer hit those rows. Reversing the order
			// would give them VARCHAR(8000) instead.
			statement
					.executeUpdate("update columnconfiguration set COLUMNNAME='CONVERT(ntext,ATTRIBUTES_OLD_VALUE)',COLUMNALIAS='ATTRIBUTES_OLD_VALUE',SORTENABLED=0 where transformer like '%transformers.PermissionTransformer%' and columnname like 'ATTRIBUTES_OLD_VALUE'");
			statement
					.executeUpdate("update columnconfiguration set COLUMNNAME='CONVERT(ntext,ATTRIBUTES_NEW_VALUE)',COLUMNALIAS='ATTRIBUTES_NEW_VALUE',SORTENABLED=0 where transformer like '%transformers.PermissionTransformer%' and columnname like 'ATTRIBUTES_NEW_VALUE'");
			statement
					.executeUpdate("update ColumnConfiguration set COLUMNNAME='CONVERT(VARCHAR(8000),ATTRIBUTES_NEW_VALUE)', COLUMNALIAS = 'ATTRIBUTES_NEW_VALUE' where COLUMNNAME like 'ATTRIBUTES_NEW_VALUE'");
			statement
					.executeUpdate("update ColumnConfiguration set COLUMNNAME='CONVERT(VARCHAR(8000),ATTRIBUTES_OLD_VALUE)', COLUMNALIAS = 'ATTRIBUTES_OLD_VALUE' where COLUMNNAME like 'ATTRIBUTES_OLD_VALUE'");
			// The 1024.0 literals force decimal division. With integers the result would be
			// truncated. Example: SIZE 2147483648 / 1073741824.0 = 2.000, and 1610612736 gives
			// 1.500. The matched text is the old '::numeric' cast form, so once a row has been
			// rewritten it is not matched again.
			statement
					.executeUpdate("update ColumnConfiguration set COLUMNNAME='CONVERT(DECIMAL(38,3),ROUND(SIZE/(1024.0*1024.0*1024.0),3))' where COLUMNNAME like 'ROUND(SIZE/(1024*1024*1024)::numeric,3)'");
			statement
					.executeUpdate("update ColumnConfiguration set COLUMNNAME='CONVERT(DECIMAL(38,3),ROUND(TOTAL_VOLUME/(1024.0*1024.0*1024.0),3))' where COLUMNNAME like 'ROUND(TOTAL_VOLUME/(1024*1024*1024)::numeric,3)'");
			statement
					.executeUpdate("update ColumnConfiguration set COLUMNNAME='CONVERT(DECIMAL(38,3),ROUND(FREE_SPACE/(1024.0*1024.0*1024.0),3))' where COLUMNNAME like 'ROUND(FREE_SPACE/(1024*1024*1024)::numeric,3)'");
			// FOLDER_SIZE is divided by 1048576, so 1572864 becomes 1.500. Only the exact old
			// 'cast(... as varchar)' text is matched.
			statement
					.executeUpdate("update ColumnConfiguration set COLUMNNAME='CONVERT(DECIMAL(38,3),ROUND(FOLDER_SIZE/(1024.0*1024.0),3))' where COLUMNNAME like 'cast(ROUND(FOLDER_SIZE/(1024*1024)::numeric,3) as varchar)'");
			// The WHERE clause matches the exact old query text. A row that has already been
			// rewritten, or differs by even one character, is left unchanged.
			statement
					.executeUpdate("update GraphVsTable set query='SELECT CAST(ALERT_OBJECT_NAME as VARCHAR) as ALERT_OBJECT_NAME,ALERT_MESSAGE,TIMESTAMP FROM AudAlerts WHERE ALERT_OBJECT_TYPE IN (''Server'') AND ORG_ID=\u0024{orgId} AND TIMESTAMP BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND CAST(ALERT_OBJECT_NAME as VARCHAR) = \u0024{DashboardObjectId}' where query='SELECT ALERT_OBJECT_NAME,ALERT_MESSAGE,TIMESTAMP FROM AudAlerts WHERE ALERT_OBJECT_TYPE IN (''Server'') AND ORG_ID=\u0024{orgId} AND TIMESTAMP BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND ALERT_OBJECT_NAME = \u0024{DashboardObjectId}'");
			statement
					.executeUpdate("update GraphVsTable set query='SELECT CAST(ALERT_OBJECT_NAME as VARCHAR) as ALERT_OBJECT_NAME,ALERT_MESSAGE,TIMESTAMP FROM AudAlerts WHERE ALERT_OBJECT_TYPE IN (''TargetDatabase'') AND ORG_ID=\u0024{orgId} AND TIMESTAMP BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND CAST(ALERT_OBJECT_NAME as VARCHAR) = \u0024{DashboardObjectId}' where query='SELECT ALERT_OBJECT_NAME,ALERT_MESSAGE,TIMESTAMP FROM AudAlerts WHERE ALERT_OBJECT_TYPE IN (''TargetDatabase'') AND ORG_ID=\u0024{orgId} AND TIMESTAMP BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND ALERT_OBJECT_NAME = \u0024{DashboardObjectId}'");
			// Applies only to views named 'Summary View' or 'Pivot View'.
			statement
					.executeUpdate("update sqlquery set count_sql_string = 'SELECT COUNT(*) FROM (SELECT DISTINCT \u0024{GROUP_BY} FROM ( \u0024{UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} AND \u0024{SCRITERIA}) AS TEMP' where cv_id in (select CV_ID from CVConfig where CV_NAME like 'Summary View' or CV_NAME like 'Pivot View')");
			// Each SQLQuery update below sees the text left by the updates before it, so their
			// order decides which rewrite a row ends with. NO_OF_MESSAGES rows are handled in this
			// group. The group starting at 391 takes the rows without it, so the two groups never
			// touch the same row.
			statement
					.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select %RIGHT_START%DATENAME(%GRANULARITY_FUNC%,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))%RIGHT_END% as GRANULARITY, NO_OF_MESSAGES from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where cv_id in (Select CV_ID from CVConfig where CV_ID in ((select distinct CV_ID from ReportDefaultViews) Union (select CV_ID from ReportCVMapping where report_id in (select REPORT_ID from reports where REPORT_CATEGORY_ID in (8,9)))) and CV_NAME like 'Periodic View') and union_sql_string like '%table_name%' and (SQL_STRING like '%NO_OF_MESSAGES%')");
			// RIGHT('0' + x, 2) pads the hour to two characters, so 7 becomes "07" and 23 stays
			// "23". The same padding is applied to day of month at 382.
			statement
					.executeUpdate("update SQLQuery set sql_string = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select RIGHT(''0'' + CONVERT(VARCHAR(2), DATENAME(hh,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))), 2) as GRANULARITY, NO_OF_MESSAGES from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where (SQL_STRING like '%HOUR%' or SQL_STRING like '%HH24%')  and (SQL_STRING like '%NO_OF_MESSAGES%')");
			statement
					.executeUpdate("update SQLQuery set sql_string = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select DATENAME(dw,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}'')))))) as GRANULARITY, NO_OF_MESSAGES from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where (SQL_STRING like '%DAYNAME%' or SQL_STRING like '%DAY%')  and (SQL_STRING like '%NO_OF_MESSAGES%')");
			statement
					.executeUpdate("update SQLQuery set sql_string = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select RIGHT(''0'' + CONVERT(VARCHAR(2), DATENAME(dd,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))), 2) as GRANULARITY, NO_OF_MESSAGES from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where (SQL_STRING like '%DAYOFMONTH%' or SQL_STRING like '%DD%')  and (SQL_STRING like '%NO_OF_MESSAGES%')");
			statement
					.executeUpdate("update SQLQuery set sql_string = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select DATENAME(mm,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}'')))))) as GRANULARITY, NO_OF_MESSAGES from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where (SQL_STRING like '%MONTHNAME%' or SQL_STRING like '%MONTH%')  and (SQL_STRING like '%NO_OF_MESSAGES%')");

					statement.executeUpdate("update scheduleelement set DEFAULT_INPUT_VALUE = 'DistributionGroups.Auth_To_Sendto IN (1, 0)' where NAME='distributionlistFeatures' and TYPE='select'");
				statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'DistributionGroups.Auth_To_Sendto IN (1, 0)' where client_value='erp.report.common.select_element_client_All'");
				statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'DistributionGroups.Auth_To_Sendto IN (1)' where client_value='erp.report.common.select_element_client_Sender_Need_Auth'");
				statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'DistributionGroups.Auth_To_Sendto IN (0)' where client_value='erp.report.common.select_element_client_Server_Dont_Need_Auth'");
					// Limited to 'Periodic View' rows that belong to default views or to reports
					// in categories 8 and 9 and whose union SQL mentions table_name. The
					// %RIGHT_START%, %GRANULARITY_FUNC% and %RIGHT_END% tokens are stored as
					// literal text.
					statement
					.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select %RIGHT_START%DATENAME(%GRANULARITY_FUNC%,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))%RIGHT_END% as GRANULARITY from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where cv_id in (Select CV_ID from CVConfig where CV_ID in ((select distinct CV_ID from ReportDefaultViews) Union (select CV_ID from ReportCVMapping where report_id in (select REPORT_ID from reports where REPORT_CATEGORY_ID in (8,9)))) and CV_NAME like 'Periodic View') and union_sql_string like '%table_name%' and (SQL_STRING not like '%NO_OF_MESSAGES%')");
					statement
					.executeUpdate("update SQLQuery set count_sql_string = 'SELECT count(DISTINCT(GRANULARITY)) FROM ( SELECT * FROM (select %RIGHT_START%DATENAME(%GRANULARITY_FUNC%,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))%RIGHT_END% as GRANULARITY from ( \u0024{UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable' where cv_id in (Select CV_ID from CVConfig where CV_ID in ((select distinct CV_ID from ReportDefaultViews) Union (select CV_ID from ReportCVMapping where report_id in (select REPORT_ID from reports where REPORT_CATEGORY_ID in (8,9)))) and CV_NAME like 'Periodic View') and union_sql_string like '%table_name%'");
					statement.executeUpdate("update SQLQuery set sql_string = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select RIGHT(''0'' + CONVERT(VARCHAR(2), DATENAME(hh,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))), 2) as GRANULARITY from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where (SQL_STRING like '%HOUR%' or SQL_STRING like '%HH24%')  and (SQL_STRING not like '%NO_OF_MESSAGES%')");
				// No other condition is combined with the OR, so every count query containing HOUR
				// or HH24 is replaced, whether or not it has NO_OF_MESSAGES.
				statement
					.executeUpdate("update SQLQuery set count_sql_string = 'SELECT count(DISTINCT(GRANULARITY)) FROM ( SELECT * FROM (select RIGHT(''0'' + CONVERT(VARCHAR(2), DATENAME(hh,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))), 2) as GRANULARITY from ( \u0024{UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable' where count_sql_string like '%HOUR%' or count_sql_string like '%HH24%'");
				statement
						.executeUpdate("update SQLQuery set sql_string = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select DATENAME(dw,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}'')))))) as GRANULARITY from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where (SQL_STRING like '%DAYNAME%' or SQL_STRING like '%DAY%')  and (SQL_STRING not like '%NO_OF_MESSAGES%')");
				statement
					.executeUpdate("update SQLQuery set count_sql_string = 'SELECT count(DISTINCT(GRANULARITY)) FROM ( SELECT * FROM (select DATENAME(dw,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}'')))))) as GRANULARITY from ( \u0024{UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable' where count_sql_string like '%DAYNAME%' or count_sql_string like '%DAY%'");
				statement
						.executeUpdate("update SQLQuery set sql_string = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select RIGHT(''0'' + CONVERT(VARCHAR(2), DATENAME(dd,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))), 2) as GRANULARITY from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where (SQL_STRING like '%DAYOFMONTH%' or SQL_STRING like '%DD%')  and (SQL_STRING not like '%NO_OF_MESSAGES%')");
				statement
					.executeUpdate("update SQLQuery set count_sql_string = 'SELECT count(DISTINCT(GRANULARITY)) FROM ( SELECT * FROM (select RIGHT(''0'' + CONVERT(VARCHAR(2), DATENAME(dd,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))), 2) as GRANULARITY from ( \u0024{UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable' where count_sql_string like '%DAYOFMONTH%' or count_sql_string like '%DD%'");
					// The extra '%GRANULARITY%' condition limits the monthly rewrite to queries
					// that already produce a GRANULARITY column.
					statement
							.executeUpdate("update SQLQuery set sql_string = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select DATENAME(mm,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}'')))))) as GRANULARITY from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where (SQL_STRING like '%MONTHNAME%' or SQL_STRING like '%MONTH%') and (SQL_STRING like '%GRANULARITY%') and (SQL_STRING not like '%NO_OF_MESSAGES%')");
				statement
					.executeUpdate("update SQLQuery set count_sql_string = 'SELECT count(DISTINCT(GRANULARITY)) FROM ( SELECT * FROM (select DATENAME(mm,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}'')))))) as GRANULARITY from ( \u0024{UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable' where (count_sql_string like '%MONTHNAME%' or count_sql_string like '%MONTH%') and (count_sql_string like '%GRANULARITY%')");
			
			
			// Room tables and Skype archive policies are left out here and in the ARC lookup
			// below.
			rs = statement.executeQuery("select TABLENAME from ArchivePolicy where TABLENAME not like '%Room%' and ARCHIVE_POLICY_NAME not like 'Skype%'");
			tableList = new ArrayList();
			while (rs.next()) {
				String s=rs.getString(1);
				tableList.add(s);
			}
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				// Archive tables get a constraint name in the form <table>_pkey. The same name is
				// passed to addColumn, so dropPrimaryKey and addColumn must agree on it.
				this.dropPrimaryKey(tableName, tableName + "_pkey", connection);
				this.dropColumn(tableName, "UNIQUE_ID", connection);
				this.addColumn(tableName, "UNIQUE_ID", tableName + "_pkey", connection);
			}
			

			// Collects the live (deleted = 0) ARC lookup tables belonging to the same archive
			// tables, so they get the same UNIQUE_ID reset.
			rs = statement.executeQuery("select LOOKUP_TABLE_NAME from erp_metatable where deleted = 0 and TABLE_NAME in (select TABLENAME from ArchivePolicy where TABLENAME not like '%Room%' and ARCHIVE_POLICY_NAME not like 'Skype%')  and lookup_table_name like 'ARC%'");
			tableList=new ArrayList();
			while(rs.next())
			{
				String s= rs.getString(1);
				tableList.add(s);
			}

			itr = tableList.iterator();
			String constraintName=null;
			PreparedStatement ps2=null;
			while(itr.hasNext()){
				String tableName = itr.next().toString();
				constraintName=null;
				
					preparedStatement = connection
							.prepareStatement("SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE TABLE_NAME = ?");
					preparedStatement.setString(1, tableName);
					rs = preparedStatement.executeQuery();
					// Only the first constraint row is read, and there is no filter on constraint
					// type or ordering. Whatever constraint comes back first is dropped and
					// recreated as the primary key on UNIQUE_ID.
					if(rs.next())
					{
						constraintName = rs.getString(1);	
					}
			
					if(constraintName!=null)
					{
						this.dropPrimaryKey(tableName, constraintName, connection);
						this.dropColumn(tableName, "UNIQUE_ID", connection);
			
						// Table identifiers cannot be bound as parameters, so the name is
						// formatted into the DDL text. IDENTITY(1,1) numbers the existing rows
						// again from 1 in steps of 1.
						ps2=connection.prepareStatement(String.format("alter table %s add UNIQUE_ID BIGINT IDENTITY(1,1)",tableName));
						ps2.executeUpdate();
						ps2.close();
					
						// The key is added in a separate statement after the column exists, and it
						// reuses the name of the dropped constraint.
						ps2=connection.prepareStatement(String.format("alter table %s add CONSTRAINT %s PRIMARY KEY (UNIQUE_ID)"
								,tableName,constraintName));
						ps2.executeUpdate();
						ps2.close();
					}
					else{
						this.dropColumn(tableName, "UNIQUE_ID", connection);
						ps2=connection.prepareStatement(String.format("alter table %s add UNIQUE_ID BIGINT IDENTITY(1,1)",tableName));
						ps2.executeUpdate();
						ps2.close();
					}
				}

				
			
			logger.log(Level.INFO, "PostMigrationTasks audit report handling ends");
			// T-SQL has no TRUE/FALSE literals, so stored filter fragments use 1 and 0.
			statement.executeUpdate("update ElementDBQueryMap set ELEMENT_DBQUERY = 'DistributionGroups.Auth_To_Sendto IN (1, 0)' where ELEMENT_NAME like '%distributionlistFeatures%'  and ELEMENT_VALUE like 'all'");
			statement.executeUpdate("update ElementDBQueryMap set ELEMENT_DBQUERY = 'DistributionGroups.Auth_To_Sendto IN (0)' where ELEMENT_NAME like '%distributionlistFeatures%'  and ELEMENT_VALUE like 'Server_Dont_Need_Auth'");
			statement.executeUpdate("update ElementDBQueryMap set ELEMENT_DBQUERY = 'DistributionGroups.Auth_To_Sendto IN (1)' where ELEMENT_NAME like '%distributionlistFeatures%'  and ELEMENT_VALUE like 'Sender_Need_Auth'");
			
			statement.executeUpdate("update ElementDBQueryMap set ELEMENT_DBQUERY = 'MailboxInboxRules.ENABLED IN (1, 0)' where ELEMENT_NAME like '%ruleStatus%'  and ELEMENT_VALUE like 'all'");
			statement.executeUpdate("update ElementDBQueryMap set ELEMENT_DBQUERY = 'MailboxInboxRules.ENABLED IN (0)' where ELEMENT_NAME like '%ruleStatus%'  and ELEMENT_VALUE like 'disabled'");
			statement.executeUpdate("update ElementDBQueryMap set ELEMENT_DBQUERY = 'MailboxInboxRules.ENABLED IN (1)' where ELEMENT_NAME like '%ruleStatus%'  and ELEMENT_VALUE like 'enabled'");

			statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'DistributionGroups.Auth_To_Sendto IN (1, 0)' where  client_value='erp.report.common.select_element_client_All'");
			statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'DistributionGroups.Auth_To_Sendto IN (1)' where client_value='erp.report.common.select_element_client_Sender_Need_Auth'");
			statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'DistributionGroups.Auth_To_Sendto IN (0)' where client_value='erp.report.common.select_element_client_Server_Dont_Need_Auth'");
			statement.executeUpdate("update ScheduleElement set default_input_value = 'DistributionGroups.Auth_To_Sendto IN (1, 0)' where name like '%distributionlistFeatures%'  and type='select'");

			// Only rows still holding the old TRUE/FALSE text are changed for the 'all' choice.
			statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'MailboxInboxRules.ENABLED IN (1, 0)' where server_value = 'MailboxInboxRules.ENABLED IN (TRUE, FALSE)' and client_value='erp.report.common.select_element_client_text_all'");
			statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'MailboxInboxRules.ENABLED IN (1)' where client_value='erp.report.common.select_element_client_text_rule_enabled'");
			statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'MailboxInboxRules.ENABLED IN (0)' where client_value='erp.report.common.select_element_client_text_rule_disabled'");
			statement.executeUpdate("update ScheduleElement set default_input_value = 'MailboxInboxRules.ENABLED IN (1, 0)' where name like '%ruleStatus%'  and type='select'");
			
			// Also rewrites filter values already saved in report schedules, so existing schedules
			// keep producing valid SQL.
			statement.executeUpdate("update ReportSchedulerInput set param_value = 'DistributionGroups.Auth_To_Sendto IN (1, 0)' where  param_value like 'DistributionGroups.Auth_To_Sendto IN (TRUE, FALSE)'");
			statement.executeUpdate("update ReportSchedulerInput set param_value = 'DistributionGroups.Auth_To_Sendto IN (1)' where param_value like 'DistributionGroups.Auth_To_Sendto IN (TRUE)'");
			statement.executeUpdate("update ReportSchedulerInput set param_value = 'DistributionGroups.Auth_To_Sendto IN (0)' where param_value like 'DistributionGroups.Auth_To_Sendto IN (FALSE)'");

			// Sets the alias to NULL for every row whose alias matches 'ERROR'.
			statement.executeUpdate("update columnconfiguration set COLUMNNAME='ERROR',COLUMNALIAS=null where COLUMNALIAS like 'ERROR'");
			logger.log(Level.INFO, "PostMigrationTasks report element ends");
			// This runs last, so the MSSQL_COLDSTART row is written only when every earlier step
			// has succeeded.
			statement.executeUpdate("insert into SystemParams values(100,'MSSQL_COLDSTART','true')");
			logger.log(Level.INFO, "PostMigrationTasks inserting data into SystemParams");
		} catch (Exception e) {

			e.printStackTrace();
			return false;
		} finally {
			// Only the most recent preparedStatement can still be open here, because each earlier
			// one is closed inside its loop. A failure while closing it is swallowed so that the
			// remaining resources are still released.
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception e) {
					preparedStatement = null;
				}
			}
			// Receives whichever result set rs last pointed to, along with the shared statement
			// and the connection.
			DBUtil.safeClose(rs,statement,connection);
		
		}

		return true;
	}


}
