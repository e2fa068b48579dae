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
 * This class holds steps run on the destination database after migration.
 */
public class ChangeDBServer {

    /**
     * This method applies every post-migration change to the destination connection in a fixed
     * order. It returns true only if no step threw, and false at the first exception.
     */
    public boolean postgresPostMigrationTasks(Logger logger) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        PreparedStatement p = null;
        String dbName = "postgres";
        try {
            conn = DBMigrationUtil.getDestConnection();
            stmt = conn.createStatement();
            ArrayList tableList = new ArrayList();
            Iterator itr = null;
            logger.log(Level.INFO, "postgresPostMigrationTasks RawSentTraf changes starts");
            tableList = getTableList(logger, "RawSentTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                // The drop must come before the add because the same column name is reused. Adding
                // first would fail on a duplicate column.
                dropColumn(tableName, "RAW_SENT_TRAF_ID", conn);
                addPostgresColumn(tableName, "RAW_SENT_TRAF_ID", conn);
            }

            logger.log(Level.INFO, "postgresPostMigrationTasks RawSentExtraTraf changes starts");
            tableList = getTableList(logger, "RawSentExtraTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "RAW_SENT_EXTRA_TRAF_ID", conn);
                addPostgresColumn(tableName, "RAW_SENT_EXTRA_TRAF_ID", conn);
            }

            logger.log(Level.INFO, "postgresPostMigrationTasks RawRcvdTraf changes starts");
            tableList = getTableList(logger, "RawRcvdTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "RAW_RCVD_TRAF_ID", conn);
                addPostgresColumn(tableName, "RAW_RCVD_TRAF_ID", conn);
            }

            logger.log(Level.INFO, "postgresPostMigrationTasks ExternalDomainTable changes starts");
            stmt.executeUpdate("ALTER TABLE ExternalDomainTable DROP COLUMN EXTERNAL_DOMAIN_ID");
            // In PostgreSQL, adding a SERIAL column fills existing rows from a new sequence. The
            // old ID values are therefore replaced, and anything holding the previous IDs no
            // longer matches. The DROP throws if the column is absent, which aborts the rest of
            // the method.
            stmt.executeUpdate("ALTER TABLE ExternalDomainTable ADD  COLUMN EXTERNAL_DOMAIN_ID SERIAL PRIMARY KEY");

            logger.log(Level.INFO, "postgresPostMigrationTasks ExternalUserTable changes starts");
            stmt.executeUpdate("ALTER TABLE ExternalUserTable DROP COLUMN EXTERNAL_USER_ID");
            stmt.executeUpdate("ALTER TABLE ExternalUserTable ADD COLUMN  EXTERNAL_USER_ID SERIAL PRIMARY KEY");

            logger.log(Level.INFO, "postgresPostMigrationTasks UnknownRcvdTraf changes starts");
            tableList = getTableList(logger, "UnknownRcvdTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "UNKNOWN_RCVD_TRAF_ID", conn);
                addPostgresColumn(tableName, "UNKNOWN_RCVD_TRAF_ID", conn);
            }
            tableList=getTableList(logger, "UnknownSentTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "UNKNOWN_SENT_TRAF_ID", conn);
                addPostgresColumn(tableName, "UNKNOWN_SENT_TRAF_ID", conn);
            }
             // The Daily tables also start with MailboxSentTraf but carry
             // MAILBOX_SENT_TRAF_DAILY_ID. They are excluded here and handled separately with
             // their own column name.
             tableList = getTableList(logger, "MailboxSentTraf", "select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like 'MailboxSentTraf%' and DELETED=false and LOOKUP_TABLE_NAME not like 'MailboxSentTrafDaily%'", dbName);
            
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "MAILBOX_SENT_TRAF_ID", conn);
                addPostgresColumn(tableName, "MAILBOX_SENT_TRAF_ID", conn);
            }
              // The Daily tables are excluded for the same reason as the sent tables above. They
              // are rebuilt with MAILBOX_RCVD_TRAF_DAILY_ID further down.
              tableList = getTableList(logger, "MailboxRcvdTraf", "select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like 'MailboxRcvdTraf%' and DELETED=false and LOOKUP_TABLE_NAME not like 'MailboxRcvdTrafDaily%' ", dbName);

            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "MAILBOX_RCVD_TRAF_ID", conn);
                addPostgresColumn(tableName, "MAILBOX_RCVD_TRAF_ID", conn);
            }
              tableList = getTableList(logger, "DistGroupSentTraf", "select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like 'DistGroupSentTraf%' and DELETED=false", dbName);

            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "DIST_GROUP_SENT_TRAF_ID", conn);
                addPostgresColumn(tableName, "DIST_GROUP_SENT_TRAF_ID", conn);
            }
             tableList = getTableList(logger, "DistGroupRcvdTraf", "select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like 'DistGroupRcvdTraf%' and DELETED=false ", dbName);
              itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "DIST_GROUP_RCVD_TRAF_ID", conn);
                addPostgresColumn(tableName, "DIST_GROUP_RCVD_TRAF_ID", conn);
            }

            tableList = getTableList(logger, "MailboxSentTrafDaily", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "MAILBOX_SENT_TRAF_DAILY_ID", conn);
                addPostgresColumn(tableName, "MAILBOX_SENT_TRAF_DAILY_ID", conn);
            }
            tableList = getTableList(logger, "NdrTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "NDR_TRAF_ID", conn);
                addPostgresColumn(tableName, "NDR_TRAF_ID", conn);
            }
            tableList = getTableList(logger, "MailboxRcvdTrafDaily", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "MAILBOX_RCVD_TRAF_DAILY_ID", conn);
                addPostgresColumn(tableName, "MAILBOX_RCVD_TRAF_DAILY_ID", conn);
            }
            tableList = getTableList(logger, "ServerToServerTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "SERVER_TO_SERVER_TRAF_ID", conn);
                addPostgresColumn(tableName, "SERVER_TO_SERVER_TRAF_ID", conn);
            }
            tableList = getTableList(logger, "ServerRcvdTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "SERVER_RCVD_TRAF_ID", conn);
                addPostgresColumn(tableName, "SERVER_RCVD_TRAF_ID", conn);
            }
            tableList = getTableList(logger, "ServerSentTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "SERVER_SENT_TRAF_ID", conn);
                addPostgresColumn(tableName, "SERVER_SENT_TRAF_ID", conn);
            }
            tableList = getTableList(logger, "DistGroupTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "DIST_GROUP_TRAF_ID", conn);
                addPostgresColumn(tableName, "DIST_GROUP_TRAF_ID", conn);
            }
            tableList = getTableList(logger, "CustomRecpTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "CUSTOM_RECP_TRAF_ID", conn);
                addPostgresColumn(tableName, "CUSTOM_RECP_TRAF_ID", conn);
            }

            stmt.executeUpdate("ALTER TABLE OrgSummaryTraf DROP COLUMN ORG_SUMMARY_TRAF_ID");
            stmt.executeUpdate("ALTER TABLE OrgSummaryTraf ADD COLUMN ORG_SUMMARY_TRAF_ID SERIAL PRIMARY KEY");
            tableList = getTableList(logger, "OWA_Data", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "OWA_ID", conn);
                addPostgresColumn(tableName, "OWA_ID", conn);
            }
           
          stmt.executeUpdate("ALTER TABLE Departments DROP COLUMN DEPARTMENT_ID"); 
          stmt.executeUpdate("ALTER TABLE Departments ADD COLUMN DEPARTMENT_ID SERIAL PRIMARY KEY");

            tableList = getTableList(logger, "ActiveSync_Data", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "ActiveSync_ID", conn);
                addPostgresColumn(tableName, "ActiveSync_ID", conn);
            }
        
            tableList = getTableList(logger, "MailboxtoMailboxDelay", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "MAILBOX_TO_MAILBOX_DELAY_ID", conn);
                addPostgresColumn(tableName, "MAILBOX_TO_MAILBOX_DELAY_ID", conn);
            }
            
            logger.log(Level.INFO, "postgresPostMigrationTasks EmailDelayCount changes starts");

            stmt.executeUpdate("ALTER TABLE EmailDelayCount DROP COLUMN EMAIL_DELAY_COUNT_ID");
            stmt.executeUpdate("ALTER TABLE EmailDelayCount ADD COLUMN EMAIL_DELAY_COUNT_ID SERIAL PRIMARY KEY");

            logger.log(Level.INFO, "postgresPostMigrationTasks RawDistGroupTraf changes starts");
            // RawDistGroupTraf reuses the DIST_GROUP_TRAF_ID name of the DistGroupTraf tables but
            // is a single table altered by name.
            stmt.executeUpdate("ALTER TABLE RawDistGroupTraf DROP COLUMN DIST_GROUP_TRAF_ID");
            stmt.executeUpdate("ALTER TABLE RawDistGroupTraf ADD COLUMN DIST_GROUP_TRAF_ID SERIAL PRIMARY KEY");

            logger.log(Level.INFO, "postgresPostMigrationTasks RawPFTraf changes starts");
            stmt.executeUpdate("ALTER TABLE RawPFTraf DROP COLUMN PF_TRAF_ID");
            stmt.executeUpdate("ALTER TABLE RawPFTraf ADD COLUMN PF_TRAF_ID SERIAL PRIMARY KEY");
            
            logger.log(Level.INFO, "postgresPostMigrationTasks deleting Cvconfig and other tables starts");

            //dashboardpinnedreports changes
            logger.log(Level.INFO, "PostMigrationTasks dashboardpinnedreports");
            // This CREATE has no IF NOT EXISTS. If the table already exists, the statement throws,
            // the method returns false, and every step after this one is skipped.
            stmt.executeUpdate("CREATE TABLE DashboardPinnedReportsPattern (PATTERN VARCHAR(100),GENVALUES BIGINT )");
            // The patterns are copied out here, before UVHValues is cleaned further down. Those
            // deletes remove every row whose PATTERN contains GraphOptions, so moving this block
            // after them would leave DashboardPinnedReportsPattern empty.
            rs=stmt.executeQuery("select graph_id from DashboardPinnedReports ");
            // Keying by graph id collapses duplicate pins of the same graph into one pattern row.
            Hashtable<Long, String> hashTableList = new Hashtable();
            Long graphOptId = null;
            ArrayList graphOpts = new ArrayList();
            // All graph ids are read into memory first because rs is reassigned to each inner
            // query below. Iterating the outer result set directly would lose it after the first
            // lookup. JDBC getLong returns 0 for SQL NULL, so a null graph_id is looked up as 0.
            while (rs.next()) {
                graphOptId = rs.getLong(1);
                graphOpts.add(graphOptId);
                }
            itr = graphOpts.iterator();
            String pattern = null;
            while (itr.hasNext()) {
                graphOptId = (Long) itr.next();
                pattern = null;
                // pattern is reset for every id, so an id with no UVHValues row is skipped instead
                // of reusing the previous id's pattern.
                p = conn.prepareStatement("select PATTERN from UVHValues where table_name= 'GraphOptions' and genvalues =?");
                p.setLong(1, graphOptId);
                rs = p.executeQuery();
                // If several rows match, the last one read is kept. Without ORDER BY, which row
                // that is depends on the database.
                while (rs.next()) {
                        pattern = rs.getString(1);
                }
                if (pattern != null) {
                    hashTableList.put(graphOptId, pattern);
                }
            }
                itr = hashTableList.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry key = (Map.Entry) itr.next();
                    p = conn.prepareStatement("insert into DashboardPinnedReportsPattern values(?,?)");
                    p.setString(1, (String) key.getValue());
                    p.setLong(2, (Long) key.getKey());
                    p.executeUpdate();
                    p.close();
                }
            

            logger.log(Level.INFO, "PostMigrationTasks dashboardpinnedreports ended");

         
             // Views are kept if they are referenced by default views, by GroupByFieldConfig
             // exports, by reports in categories 8, 9, 11, 12 or 14, or by an es_enabled mapping.
             // Under standard SQL, if any selected id is NULL, NOT IN matches nothing and no row
             // is deleted.
             stmt.executeUpdate("delete from CVConfig where CV_ID not in ((select distinct CV_ID from ReportDefaultViews) Union (select distinct EXPORT_CV_ID from GroupByFieldConfig) Union (select CV_ID from ReportCVMapping where report_id in (select REPORT_ID from reports where REPORT_CATEGORY_ID in (8,9,11,12,14))) UNION (select distinct cvconfig.cv_id from cvconfig, reportcvmapping where cvconfig.cv_id = reportcvmapping .cv_id and reportcvmapping.es_enabled=true))");
             stmt.executeUpdate("delete from AggregationTables");
             stmt.executeUpdate("delete from SelectSQLString");
             // Rows whose TABLE_NAME contains Skype are kept by all three UVHValues deletes.
             stmt.executeUpdate("delete from UVHValues where (PATTERN like '%GraphOptions%' or PATTERN like '%CVConfig%' or PATTERN like '%TableViewConfig%' or PATTERN like '%SQLQuery%' or PATTERN like '%StatisticsTable%'  or PATTERN like '%ColumnConfiguration%') and (TABLE_NAME not like '%Skype%')");
             stmt.executeUpdate("delete from UVHValues where (PATTERN like '%InMemory:in_memory_id%' or PATTERN like '%SelectSQLString:Query_id%' or PATTERN like '%InMemoryGroupBy:Inmemory_group_by_id%') and (TABLE_NAME not like '%Skype%')");
             stmt.executeUpdate("delete from UVHValues where (PATTERN like '%ReportsDataProvider:UNIQUE_ID%'  or PATTERN like '%HomeGraphs:home_graphs_id%' or PATTERN like '%GraphOptions:graph_opt_id%') and (TABLE_NAME not like '%Skype%')");

            logger.log(Level.INFO, "postgresPostMigrationTasks deleting Cvconfig and other tables starts ends");

            //others timestamp changes

            stmt.executeUpdate("update ColumnConfiguration set columnname = '(SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where COLUMNALIAS like 'TIME_GENERATED'");
            stmt.executeUpdate("update ColumnConfiguration set columnname = '(SELECT (LAST_FULL_BACKUP AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where COLUMNALIAS like 'LAST_FULL_BACKUP'");
            stmt.executeUpdate("update ColumnConfiguration set columnname = '(SELECT (LAST_COPY_BACKUP AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where COLUMNALIAS like 'LAST_COPY_BACKUP'");
            stmt.executeUpdate("update ColumnConfiguration set columnname = '(SELECT (LAST_INCREMENTAL_BACKUP AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where COLUMNALIAS like 'LAST_INCREMENTAL_BACKUP'");
            stmt.executeUpdate("update ColumnConfiguration set columnname = '(SELECT (LAST_DIFFERENTIAL_BACKUP AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where COLUMNALIAS like 'LAST_DIFFERENTIAL_BACKUP'");
               
            logger.log(Level.INFO, "postgresPostMigrationTasks audit report handling starts");


            stmt.executeUpdate("update ColumnConfiguration set COLUMNALIAS = 'LogonType' where DISPLAYNAME like 'erp.report.common.column_heading_text_logon_type'");
            // This update and the one further below split rows on whether COUNT_SQL_STRING
            // contains TEMP. The text written here ends in AS TEST and AS COUNTVALUE, with no
            // TEMP, so a row changed here is never matched again by the TEMP update. The space in
            // '%PFAdminPermission %' requires a space after the table name.
            stmt.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT PUBLIC_FOLDER_ID, FOLDER_NAME, string_agg(USER_PFADMINPERMISSION, '';'') AS USER_PFADMINPERMISSION, string_agg(RIGHTS, '';'') AS RIGHTS, array_to_string(array_agg(DENY), '';'')AS DENY, array_to_string(array_agg(IS_INHERITED ), '';'') AS IS_INHERITED FROM ( SELECT PFAdminPermission.PUBLIC_FOLDER_ID, PublicFolderProperties.FOLDER_NAME,USER_PFADMINPERMISSION,string_agg(DISTINCT RIGHTS, '','') AS RIGHTS ,array_to_string(array_agg(DENY), '','')AS DENY , array_to_string(array_agg(IS_INHERITED), '','') AS IS_INHERITED FROM PublicFolderProperties INNER JOIN PFAdminPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFAdminPermission.PUBLIC_FOLDER_ID INNER JOIN PFAdminRights ON PFAdminRights.RIGHTS_ID=PFAdminPermission.RIGHTS_ID WHERE PFAdminPermission.ORG_ID=${orgId} AND PFAdminPermission.DELETED=false AND ${FILTER} AND ${SCRITERIA} ${GROUP_BY} ) AS TEST GROUP BY PUBLIC_FOLDER_ID,FOLDER_NAME', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM ( SELECT PUBLIC_FOLDER_ID FROM (SELECT DISTINCT ${GROUP_BY} FROM PublicFolderProperties INNER JOIN PFAdminPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFAdminPermission.PUBLIC_FOLDER_ID INNER JOIN PFAdminRights ON PFAdminRights.RIGHTS_ID=PFAdminPermission.RIGHTS_ID WHERE PFAdminPermission.ORG_ID=${orgId} AND PFAdminPermission.DELETED=false AND ${FILTER} AND ${SCRITERIA} ) AS TEST GROUP BY PUBLIC_FOLDER_ID,FOLDER_NAME) AS COUNTVALUE' where COUNT_SQL_STRING like '%PFAdminPermission %' AND COUNT_SQL_STRING  not like '%TEMP%'");
            stmt.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT PUBLIC_FOLDER_ID, FOLDER_NAME,  string_agg(USER_PFCLIENTPERMISSION, '';'') AS USER_PFCLIENTPERMISSION, string_agg(RIGHTS, '';'') AS RIGHTS FROM ( SELECT PFClientPermission.PUBLIC_FOLDER_ID, PublicFolderProperties.FOLDER_NAME, USER_PFCLIENTPERMISSION, string_agg(DISTINCT RIGHTS, '','') AS RIGHTS FROM PublicFolderProperties INNER JOIN PFClientPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFClientPermission.PUBLIC_FOLDER_ID INNER JOIN PFClientRights ON PFClientRights.RIGHTS_ID=PFClientPermission.RIGHTS_ID WHERE PFClientPermission.ORG_ID=${orgId} AND PFClientPermission.DELETED=false AND ${FILTER} AND ${SCRITERIA} ${GROUP_BY} ) AS TEST GROUP BY PUBLIC_FOLDER_ID,FOLDER_NAME', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM ( SELECT PUBLIC_FOLDER_ID FROM (SELECT DISTINCT ${GROUP_BY} FROM PublicFolderProperties INNER JOIN PFClientPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFClientPermission.PUBLIC_FOLDER_ID INNER JOIN PFClientRights ON PFClientRights.RIGHTS_ID=PFClientPermission.RIGHTS_ID WHERE PFClientPermission.ORG_ID=${orgId} AND PFClientPermission.DELETED=false AND ${FILTER} AND ${SCRITERIA} ) AS TEST GROUP BY PUBLIC_FOLDER_ID,FOLDER_NAME ) AS COUNTVALUE' where COUNT_SQL_STRING like '%PFClientPermission %' AND COUNT_SQL_STRING  not like '%TEMP%'");

            // The text written here ends in AS TEMP, so it stays in the TEMP group if run again.
            stmt.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT DISTINCT PublicFolderProperties.FOLDER_NAME, PFAdminPermission.USER_PFADMINPERMISSION, PFAdminRights.RIGHTS, (case when (DENY&amp;1)=1 then ''False'' else ''True'' end) as DENY_PFADMINPERMISSION, (case when (IS_INHERITED&amp;1)=1 then ''True'' else ''False'' end) as IS_INHERITED FROM PublicFolderProperties INNER JOIN PFAdminPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFAdminPermission.PUBLIC_FOLDER_ID INNER JOIN PFAdminRights ON PFAdminRights.RIGHTS_ID=PFAdminPermission.RIGHTS_ID WHERE PFAdminPermission.ORG_ID=${orgId} AND PFAdminPermission.DELETED=false AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT DISTINCT PublicFolderProperties.FOLDER_NAME, PFAdminPermission.USER_PFADMINPERMISSION, PFAdminRights.RIGHTS, (case when (DENY&amp;1)=1 then ''False'' else ''True'' end) as DENY_PFADMINPERMISSION, (case when (IS_INHERITED&amp;1)=1 then ''True'' else ''False'' end) as IS_INHERITED, PublicFolderProperties.PUBLIC_FOLDER_ID FROM PublicFolderProperties INNER JOIN PFAdminPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFAdminPermission.PUBLIC_FOLDER_ID INNER JOIN PFAdminRights ON PFAdminRights.RIGHTS_ID=PFAdminPermission.RIGHTS_ID WHERE PFAdminPermission.ORG_ID=${orgId} AND PFAdminPermission.DELETED=false AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where COUNT_SQL_STRING like '%PFAdminPermission %' AND COUNT_SQL_STRING like '%TEMP%'");
            stmt.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT DISTINCT PublicFolderProperties.FOLDER_NAME, PFClientPermission.USER_PFCLIENTPERMISSION, PFClientRights.RIGHTS FROM PublicFolderProperties INNER JOIN PFClientPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFClientPermission.PUBLIC_FOLDER_ID INNER JOIN PFClientRights ON PFClientRights.RIGHTS_ID=PFClientPermission.RIGHTS_ID WHERE PFClientPermission.ORG_ID=${orgId} AND PFClientPermission.DELETED=false AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT DISTINCT PublicFolderProperties.FOLDER_NAME, PFClientPermission.USER_PFCLIENTPERMISSION, PFClientRights.RIGHTS FROM PublicFolderProperties INNER JOIN PFClientPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFClientPermission.PUBLIC_FOLDER_ID INNER JOIN PFClientRights ON PFClientRights.RIGHTS_ID=PFClientPermission.RIGHTS_ID WHERE PFClientPermission.ORG_ID=${orgId} AND PFClientPermission.DELETED=false AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where COUNT_SQL_STRING like '%PFClientPermission %' AND COUNT_SQL_STRING like '%TEMP%'");

            postgresUpdateCustomReports(logger);


            //update colum name
            stmt.executeUpdate("update ColumnConfiguration set COLUMNNAME='COUNT((case when EVENT_ID=1016 then ''True'' else null end))' where columnname like '%1016%'");
            stmt.executeUpdate("update ColumnConfiguration set COLUMNNAME='COUNT((case when EVENT_ID=1009 then ''True'' else null end))' where columnname like '%1009%'");

            stmt.executeUpdate("update ColumnConfiguration set COLUMNALIAS = 'StoreAction' where DISPLAYNAME like 'erp.audit.AUDRuleVariables.variable_display_name.Event_ID' and COLUMNINDEX = 3");
            // Index 3 is changed regardless of VISIBLE, while index 5 is changed only when VISIBLE
            // = 2.
            stmt.executeUpdate("update ColumnConfiguration set COLUMNALIAS = 'StoreAction' where DISPLAYNAME like 'erp.audit.AUDRuleVariables.variable_display_name.Event_ID' and COLUMNINDEX = 5 and VISIBLE = 2");

            // Casting the divisor to numeric keeps the fraction. For example, SIZE 1610612736
            // divided by 1073741824 gives 1.500 rather than the integer result 1. The product
            // 1024*1024*1024 = 1073741824 fits in a 32-bit int.
            stmt.executeUpdate("update ColumnConfiguration set COLUMNNAME='ROUND(SIZE/(1024*1024*1024)::numeric,3)' where COLUMNNAME like 'ROUND((SIZE)/(1024*1024*1024),3)'");
            stmt.executeUpdate("update ColumnConfiguration set COLUMNNAME='ROUND(TOTAL_VOLUME/(1024*1024*1024)::numeric,3)' where COLUMNNAME like 'ROUND((TOTAL_VOLUME)/(1024*1024*1024),3)'");
            stmt.executeUpdate("update ColumnConfiguration set COLUMNNAME='ROUND(FREE_SPACE/(1024*1024*1024)::numeric,3)' where COLUMNNAME like 'ROUND((FREE_SPACE)/(1024*1024*1024),3)'");
            stmt.executeUpdate("update ColumnConfiguration set COLUMNNAME='cast(ROUND(FOLDER_SIZE/(1024*1024)::numeric,3) as varchar)' where COLUMNNAME like 'cast(ROUND(FOLDER_SIZE/(1024*1024),3) as char)'");

            //cast isssues
            stmt.executeUpdate("update GraphVsTable set query='SELECT CAST(ALERT_OBJECT_NAME as VARCHAR) as ALERT_OBJECT_NAME,ALERT_MESSAGE,TIMESTAMP FROM AudAlerts WHERE ALERT_OBJECT_TYPE IN (''Server'') AND ORG_ID=${orgId} AND TIMESTAMP BETWEEN ''${FROM}'' AND ''${TO}'' AND CAST(ALERT_OBJECT_NAME as VARCHAR) = ${DashboardObjectId}' where query='SELECT ALERT_OBJECT_NAME,ALERT_MESSAGE,TIMESTAMP FROM AudAlerts WHERE ALERT_OBJECT_TYPE IN (''Server'') AND ORG_ID=${orgId} AND TIMESTAMP BETWEEN ''${FROM}'' AND ''${TO}'' AND ALERT_OBJECT_NAME = ${DashboardObjectId}'");
            stmt.executeUpdate("update GraphVsTable set query='SELECT CAST(ALERT_OBJECT_NAME as VARCHAR) as ALERT_OBJECT_NAME,ALERT_MESSAGE,TIMESTAMP FROM AudAlerts WHERE ALERT_OBJECT_TYPE IN (''TargetDatabase'') AND ORG_ID=${orgId} AND TIMESTAMP BETWEEN ''${FROM}'' AND ''${TO}'' AND CAST(ALERT_OBJECT_NAME as VARCHAR) = ${DashboardObjectId}' where query='SELECT ALERT_OBJECT_NAME,ALERT_MESSAGE,TIMESTAMP FROM AudAlerts WHERE ALERT_OBJECT_TYPE IN (''TargetDatabase'') AND ORG_ID=${orgId} AND TIMESTAMP BETWEEN ''${FROM}'' AND ''${TO}'' AND ALERT_OBJECT_NAME = ${DashboardObjectId}'");

            //summary view changes
            stmt.executeUpdate("update sqlquery set count_sql_string = 'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( ${UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where cv_id in (select CV_ID from CVConfig where CV_NAME like 'Summary View' or CV_NAME like 'Pivot View')");

            //audit log count query change
            stmt.executeUpdate("update  sqlquery set count_sql_string='SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( ${UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} AND ${SCRITERIA}) AS TEMP'  where (group_by = 'MAILBOX_NAME'  or group_by ='CALLER_DOMAIN_NAME' or group_by = 'CALLER_USER_NAME'  or group_by ='SERVER_NAME') and (union_sql_string like '%AdminAuditLog%' or union_sql_string like '%MailboxLogonAudit%' or union_sql_string like '%MailboxAuditLogging%')");

            // This update and the one written without NO_OF_MESSAGES split Periodic View rows by
            // that token. The text written here still contains NO_OF_MESSAGES, so the later update
            // does not touch these rows.
            stmt.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''%GRANULARITY_FUNC%'') as GRANULARITY, NO_OF_MESSAGES from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where cv_id in (Select CV_ID from CVConfig where CV_ID in (select distinct CV_ID from ReportDefaultViews Union select CV_ID from ReportCVMapping where report_id in (select REPORT_ID from reports where REPORT_CATEGORY_ID in (8,9))) and CV_NAME like 'Periodic View') and union_sql_string like '%table_name%' and (SQL_STRING like '%NO_OF_MESSAGES%')");
            // These granularity updates are not limited to Periodic View. They rewrite any
            // SQLQuery row whose text contains the listed substrings. Each replacement text
            // contains only its own format token among HOUR, HH24, DAY, DD and MONTH. A rewritten
            // row is therefore not picked up by a later statement, and a row whose old text
            // matches several patterns keeps the first matching format.
            stmt.executeUpdate("update SQLQuery set sql_string = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''HH24'') as GRANULARITY, NO_OF_MESSAGES from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where (SQL_STRING like '%HOUR%' or SQL_STRING like '%HH24%')  and (SQL_STRING like '%NO_OF_MESSAGES%')");

            // PostgreSQL LIKE is case-sensitive and '%DAY%' also matches DAYOFMONTH. Rows
            // containing DAYOFMONTH are therefore taken here before the DD update runs.
            stmt.executeUpdate("update SQLQuery set sql_string = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''DAY'') as GRANULARITY, NO_OF_MESSAGES from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where (SQL_STRING like '%DAYNAME%' or SQL_STRING like '%DAY%')  and (SQL_STRING like '%NO_OF_MESSAGES%')");
            stmt.executeUpdate("update SQLQuery set sql_string = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''DD'') as GRANULARITY, NO_OF_MESSAGES from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where (SQL_STRING like '%DAYOFMONTH%' or SQL_STRING like '%DD%')  and (SQL_STRING like '%NO_OF_MESSAGES%')");
            stmt.executeUpdate("update SQLQuery set sql_string = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''MONTH'') as GRANULARITY, NO_OF_MESSAGES from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where (SQL_STRING like '%MONTHNAME%' or SQL_STRING like '%MONTH%')  and (SQL_STRING like '%NO_OF_MESSAGES%')");

            stmt.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''%GRANULARITY_FUNC%'') as GRANULARITY from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where cv_id in (Select CV_ID from CVConfig where CV_ID in (select distinct CV_ID from ReportDefaultViews Union select CV_ID from ReportCVMapping where report_id in (select REPORT_ID from reports where REPORT_CATEGORY_ID in (8,9))) and CV_NAME like 'Periodic View') and union_sql_string like '%table_name%' and (SQL_STRING not like '%NO_OF_MESSAGES%')");

            stmt.executeUpdate("update SQLQuery set count_sql_string = 'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''%GRANULARITY_FUNC%'') as GRANULARITY from ( ${UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA} ) as TempTable) AS TEMP' where cv_id in (Select CV_ID from CVConfig where CV_ID in (select distinct CV_ID from ReportDefaultViews Union select CV_ID from ReportCVMapping where report_id in (select REPORT_ID from reports where REPORT_CATEGORY_ID in (8,9))) and CV_NAME like 'Periodic View') and union_sql_string like '%table_name%'");
            stmt.executeUpdate("update SQLQuery set sql_string = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''HH24'') as GRANULARITY from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where (SQL_STRING like '%HOUR%' or SQL_STRING like '%HH24%')  and (SQL_STRING not like '%NO_OF_MESSAGES%')");
            // Unlike the SQL_STRING updates, the count updates have no NO_OF_MESSAGES condition,
            // so both kinds of row get the same count text.
            stmt.executeUpdate("update SQLQuery set count_sql_string = 'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''HH24'') as GRANULARITY from ( ${UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA} ) as TempTable) AS TEMP' where count_sql_string like '%HOUR%' or count_sql_string like '%HH24%'");

            stmt.executeUpdate("update SQLQuery set sql_string = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''DAY'') as GRANULARITY from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where (SQL_STRING like '%DAYNAME%' or SQL_STRING like '%DAY%')  and (SQL_STRING not like '%NO_OF_MESSAGES%')");
            stmt.executeUpdate("update SQLQuery set count_sql_string = 'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''DAY'') as GRANULARITY from ( ${UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA} ) as TempTable) AS TEMP' where count_sql_string like '%DAYNAME%' or count_sql_string like '%DAY%'");

            stmt.executeUpdate("update SQLQuery set sql_string = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''DD'') as GRANULARITY from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where (SQL_STRING like '%DAYOFMONTH%' or SQL_STRING like '%DD%')  and (SQL_STRING not like '%NO_OF_MESSAGES%')");
            stmt.executeUpdate("update SQLQuery set count_sql_string = 'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''DD'') as GRANULARITY from ( ${UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable) AS TEMP' where count_sql_string like '%DAYOFMONTH%' or count_sql_string like '%DD%'");

            // The extra GRANULARITY condition limits the MONTH rewrite to rows that already
            // contain that token.
            stmt.executeUpdate("update SQLQuery set sql_string = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''MONTH'') as GRANULARITY from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where (SQL_STRING like '%MONTHNAME%' or SQL_STRING like '%MONTH%') and (SQL_STRING like '%GRANULARITY%') and (SQL_STRING not like '%NO_OF_MESSAGES%')");
            stmt.executeUpdate("update SQLQuery set count_sql_string = 'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''MONTH'') as GRANULARITY from ( ${UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA} ) as TempTable) AS TEMP' where (count_sql_string like '%MONTHNAME%' or count_sql_string like '%MONTH%') and (count_sql_string like '%GRANULARITY%')");

            //archived data
            rs = stmt.executeQuery("select TABLENAME from ArchivePolicy where TABLENAME not like '%Room%' and ARCHIVE_POLICY_NAME not like 'Skype%'");
            // The names are collected first, so the ALTERs run only after the result set has been
            // read in full.
            tableList = new ArrayList();
            String s = null;
            while (rs.next()) {
                s = rs.getString(1);
                tableList.add(s);
            }
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                dropColumn(tableName, "UNIQUE_ID", conn);
                addPostgresColumn(tableName, "UNIQUE_ID", conn);
            }
            logger.log(Level.INFO, "postgresPostMigrationTasks audit report handling ends");
            logger.log(Level.INFO, "postgresPostMigrationTasks  arc tables  handling starts");
            // re-create the UNIQUE_ID column on the archive tables
             rs = stmt.executeQuery("select LOOKUP_TABLE_NAME from erp_metatable where deleted = false and TABLE_NAME in (select TABLENAME from ArchivePolicy where TABLENAME not like '%Room%' and ARCHIVE_POLICY_NAME not like 'Skype%')  and lookup_table_name like 'ARC%'");
            tableList = new ArrayList();
            while (rs.next()) {
                s = rs.getString(1);
                tableList.add(s);
            }
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                dropColumn(tableName, "UNIQUE_ID", conn);
                // Table names cannot be bound as JDBC parameters, so the name read from
                // erp_metatable is formatted into the DDL. PostgreSQL folds an unquoted name to
                // lower case. ARC tables get UNIQUE_ID as a plain SERIAL, with no primary key
                // added here.
                p = conn.prepareStatement(String.format("alter table %s add COLUMN UNIQUE_ID SERIAL", tableName));
                p.executeUpdate();
                p.close();
            }

            logger.log(Level.INFO, "postgresPostMigrationTasks  arc tables  handling ends");

            // In Java, "\\n" becomes \n in the SQL. Inside E'...' this is a newline, so the stored
            // expression regexp_replace(ERROR,E'[\n\r]+','','g') removes every run of CR and LF
            // characters.
            stmt.executeUpdate("update columnconfiguration set COLUMNNAME='regexp_replace(ERROR,E''[\\n\\r]+'','''',''g'')',COLUMNALIAS='ERROR' where COLUMNALIAS like 'ERROR'");

            logger.log(Level.INFO, "postgresPostMigrationTasks report element ends");


            // This runs last, so the row is written only when every earlier step completed without
            // an exception.
            stmt.executeUpdate("insert into SystemParams values(101,'PGSQL_COLDSTART','true')");
            logger.log(Level.INFO, "postgresPostMigrationTasks inserting data into SystemParams");
       
        } catch (Exception e) {
            // Any exception ends the whole run at the failing step, and no later step executes.
            // The caller only sees false, and the stack trace goes to standard error rather than
            // to the logger.
            e.printStackTrace();
            return false;
        } finally {
            // p holds the last prepared statement opened. Under JDBC, closing an already closed
            // statement has no effect, so the second close after the loops is harmless.
            if (p!=null) {
                try {
                    p.close();
                } catch (Exception exe) {
                    p = null;
                }
            }

            DBUtil.safeClose(rs, stmt, conn);
        }
        return true;

    }
   
}
