package com.calvodex.erp.server.sql;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.archive.Backup;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;
import java.io.File;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Migration and cleanup helpers. Lookups go through the destination connection or RelationalAPI,
 * but every drop goes through the source connection obtained in dropTable.
 */
public class ChangeDBServer {
    private Properties destDBProps = new Properties();

    /**
     * Uses OR, so a row qualifies on either the view name or the union string.
     */
    public Hashtable getTableList(String cvName, String unionString, Logger logger) {
        return getTableList(cvName, unionString, logger, "OR");
    }

    /**
     * Returns query id (column 1) mapped to the text after the first ':' in column 5. Any failure,
     * including a null operator, returns whatever was collected so far, possibly empty.
     */
    public Hashtable getTableList(String cvName, String unionString, Logger logger, String operator) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        String query = null;
        String s = null;
        String tableName = null;
        Hashtable hashTableList = new Hashtable();
        try {
            logger.log(Level.INFO, "getTableList starts");
            connection = DBMigrationUtil.getDestConnection();
            query = "select * from sqlquery" + " where cv_id in (select CV_ID from cvconfig " + " where cv_name like ?) " + " ";
            // Only "AND", in any case, narrows the match; every other value gives OR.
            if (operator.equalsIgnoreCase("AND")){
                query += "AND ";
            }else{
                query += "OR ";
            }
            query += "UNION_SQL_STRING like ?";
            preparedStatement = connection.prepareStatement(query);
            // cvName is bound as given, so the caller supplies any LIKE wildcards.
            preparedStatement.setString(1, cvName);
            // Wrapped in '%' so unionString matches anywhere in UNION_SQL_STRING.
            preparedStatement.setString(2, '%'+unionString+'%');
            rs = preparedStatement.executeQuery();
            while (rs.next()){
                s = rs.getString(5);
                // Keeps the text between the first ':' and the last character, e.g. "U:ACCOUNTS)"
                // gives "ACCOUNTS". With no ':' it keeps everything but the last character, and a
                // null value ends the loop through the catch.
                tableName = s.substring(s.indexOf(":")+1, s.length()-1);
                // A repeated id overwrites the earlier entry.
                hashTableList.put(rs.getString(1), tableName);
            }
            logger.log(Level.INFO, "getTableList ends: " + hashTableList);
        }catch (Exception e){
            e.printStackTrace();
            return hashTableList;
        } finally {
            DBUtil.safeClose(rs, preparedStatement, connection);
        }
        return hashTableList;
    }

    public static boolean isSSLEnabled() throws Exception {
        String connectionURL = getPropertyValue("url");

        // Any "ssl=" in the URL counts, whatever its value, so "ssl=false" also returns true.
        if (connectionURL.indexOf("ssl=") != -1) {
            return true;
        }
        return false;
    }

    public void initializeDB(String db, Properties destDbProps, Logger logger) throws Exception {
        logger.log(Level.INFO, "Manually InitializingDB started");
        // Merged, not replaced, so keys from earlier calls stay unless overwritten.
        destDBProps.putAll(destDbProps);
        DBMigrationUtil.initializeMickeyForMigration(db, destDBProps);
        logger.log(Level.INFO, "InitializingDB Ended");
    }

    public void stopDB(Logger logger) throws Exception {
        // The system property or destination props can request shutdown. The destination is
        // stopped only when the source is stopped too.
        if (Boolean.getBoolean("shutdown.db") || Boolean.valueOf(destDBProps.getProperty("shutdown.db", "false"))) {
            logger.log(Level.INFO, "StopDB Shutting down source database.");
            PersistenceInitializer.stopDB();
            if (destDBProps.getProperty("StartDBServer", "false").equalsIgnoreCase("true")) {
                logger.log(Level.INFO, "StopDB Shutting down destination database.");
                // Set before the destination stop call, which runs after the source stop.
                System.setProperty("stopscript", "true");
                PersistenceInitializer.stopDB(destDBProps,DBMigrationUtil.getDestDBAdapter());
            }
        }
    }

    public void cleanUpTask(Logger logger) throws Exception {
        // cleanTempTables runs after the drops so it sees the tables they leave. Each step catches
        // its own exceptions, so one failure does not skip the others.
        try {
            cleanupNonMickeyArchivedTables(logger);
            cleanupAuditTables(logger);
            cleanTempTables(logger);
            cleanUpMonitoringTables(logger);
        } catch (Exception exp)
        {
            exp.printStackTrace();
        }
    }


    public void cleanupNonMickeyArchivedTables(Logger logger){
        logger.log(Level.INFO, "cleanUp NonMickeyTables started");
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        Connection connection = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();
            connection = relapi.getConnection();
            java.util.List<String> tobeRemoved = new ArrayList<String>();
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            String sql = null;
            // SQL Server needs an explicit ESCAPE for '\_' to mean a literal underscore. Otherwise
            // '_' would match any character. Both forms select names starting with "arc_".
            if (dbServerName.equalsIgnoreCase("mssql")) {
                // Tables known to tabledetails, archivetabledetails or the ERP_MetaTable lookup
                // list are kept.
                sql = "select table_name from information_schema.tables where LOWER(table_name) not in "
                        + " (select LOWER(table_name) from tabledetails "
                        + "union (select LOWER(archived_tablename) from archivetabledetails "
                        + "union (select LOOKUP_TABLE_NAME from ERP_MetaTable)))"
                        + " and Lower(table_name) like  'arc\\_%' escape '\\'";
            } else {
                sql = "select table_name from information_schema.tables where LOWER(table_name) not in "
                        + " (select LOWER(table_name) from tabledetails "
                        + "union (select LOWER(archived_tablename) from archivetabledetails "
                        + "union (select LOOKUP_TABLE_NAME from ERP_MetaTable)))"
                        + " and Lower(table_name) like  'arc\\_%'";
            }
            preparedStatement = connection.prepareStatement(sql);
            rs = preparedStatement.executeQuery();
            while(rs.next()){
                String tableName = rs.getString(1);
                tobeRemoved.add(tableName);
            }
            logger.log(Level.INFO, "size of tables to be removed" + tobeRemoved.size());
            String backupDir = System.getProperty("server.home") + File.separator + "archive" + File.separator + "nonMickeyTableBackup";
            // The backup directory is only created when there is something to back up. A failed
            // mkdirs is only logged.
            if (tobeRemoved.size() > 0) {
                File folder = new File(backupDir);
                if (!folder.exists()) {
                    logger.log(Level.INFO, "Backup dir not exists");
                    if (folder.mkdirs()) {
                        logger.log(Level.INFO, "Backup dir created successfully");
                    }else{
                        logger.log(Level.INFO, "Backup dir creattion failed");
                    }
                }else{
                    logger.log(Level.INFO, "Backup dir already exists");
                }
            }
            ArrayList<String> fileNameList = new ArrayList<String>();
            for (String tableName: tobeRemoved) {
                fileNameList.add(tableName + ".csv");
                // Backup precedes the drop, but backupTable swallows its own errors, so a table is
                // dropped even when its CSV was not written.
                backupTable(logger, tableName, backupDir, tableName);
            }
            if (fileNameList.size() > 0) {
                // The millisecond suffix keeps zips from repeated runs apart.
                Backup.createZipFile(backupDir, "NonMickeyTables_" + System.currentTimeMillis(), fileNameList);
            }
            for (String tableName: tobeRemoved){
                logger.log(Level.INFO, "cleanUpNonMickeyTables Deleting tables..." +   tableName);
                dropTable(tableName);
            }
        } catch(Exception e){
            logger.log(Level.INFO, "Exception in cleanUpNonMickeyTables " + e);
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, preparedStatement, connection);
        }
        logger.log(Level.INFO, "cleanUp NonMickeyTables ended");
    }

    /**
     * Every exception, including the no-space one, is caught here and only logged, so callers
     * never see a failure. A non-null csvName replaces the table name in the file name.
     */
    public void backupTable(Logger logger, String table, String backupDir, String csvName) throws Exception{
        try{
            logger.log(Level.INFO, "Backup table :" + table);
            Path path = Paths.get(backupDir);
            FileStore fileStore = Files.getFileStore(path);
            Long tableSize = com.calvodex.ads.fw.db.util.DBUtil.getTableSize(table);
            if (fileStore.getUsableSpace() < tableSize) {
                throw new Exception("erp_admin_archive_settings_run_now_no_space");
            }
            String fileName = backupDir + File.separator +  table + ".csv";
            if(csvName != null){
                fileName = backupDir + File.separator +  csvName + ".csv";
            }
            // UNC paths starting with "\\" are left alone. Other paths get every backslash doubled
            // for the generated query, e.g. C:\a\b becomes C:\\a\\b.
            if (!fileName.startsWith("\\\\")) {
                fileName = fileName.replace("\\", "\\\\");
            }
            QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
            String dumpDataQuery = qr.dumpDataQuery(table, null, fileName, ",", "\\n",  "\"");
            logger.log(Level.INFO, "Backup table Query:" + dumpDataQuery);
            // The generator signals failure through a "CopyException" prefix in the returned text
            // rather than by throwing.
            if (dumpDataQuery.startsWith("CopyException")) {
                throw new Exception(dumpDataQuery);
            }
        } catch(Exception e){
                logger.log(Level.INFO, "Exception occured in tabelebackup for: " + table, e);
        }
    }

    public void cleanUpMonitoringTables(Logger logger){
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        Connection connection = null;
        logger.log(Level.INFO, "cleanUp MonitoringTables started");

        //Regex to get monitoring table names
        String cleanUpMintoringTables = "connectivitymonitor|healthmonitor|testexchangesearchmonitor|adminauditlog|allmails|distributionlistaudit|MailboxPropertiesAudit|DagFailoverAudit|MailboxPermissionAudit|MailboxLogonAudit|MailboxAuditLogging";
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();
            connection = relapi.getConnection();
            java.util.List<String> tobeRemoved = new ArrayList<String>();
            // The REGEXP is unanchored, so any table whose name contains one of these words
            // matches. Tables registered in tabledetails are left alone.
            logger.log(Level.INFO, "SELECT TABLE_NAME FROM information_schema.tables WHERE TABLE_NAME REGEXP '"+cleanUpMintoringTables+"|AdvancedMailboxAuditLogging' and table_name  not in (SELECT table_name FROM tabledetails WHERE table_name REGEXP '"+cleanUpMintoringTables+"|AdvancedMailboxAuditLogging');");
            preparedStatement = connection.prepareStatement("SELECT TABLE_NAME FROM information_schema.tables WHERE TABLE_NAME REGEXP '"+cleanUpMintoringTables+"|AdvancedMailboxAuditLogging' and table_name  not in (SELECT table_name FROM tabledetails WHERE table_name REGEXP '"+cleanUpMintoringTables+"|AdvancedMailboxAuditLogging')");
            rs = preparedStatement.executeQuery();
            while(rs.next()){
                String tableName = rs.getString(1);
                tobeRemoved.add(tableName.toLowerCase());
            }
            logger.log(Level.INFO, "size of tables to be removed" + tobeRemoved.size());
            for(int i=0; i<tobeRemoved.size();i++){
                logger.log(Level.INFO, "cleanUpMonitoringTables Deleting tables..." +   tobeRemoved.get(i));
                dropTable(tobeRemoved.get(i).toString());
            }
        } catch(Exception e){
            logger.log(Level.INFO, "Exception in cleanUpMonitoringTables " + e);
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, preparedStatement, connection);
        }
        logger.log(Level.INFO, "cleanUpMonitoringTables finished");
    }

    public void cleanTempTables(Logger logger){
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        Connection connection = null;
        logger.log(Level.INFO, "cleanTempTables started");
        try{
            RelationalAPI relapi = RelationalAPI.getInstance();
            connection = relapi.getConnection();
            java.util.List<String> tables = new ArrayList<String>();
            java.util.List<String> tobeRemoved = new ArrayList<String>();
            RelationalAPI relAPI = RelationalAPI.getInstance();
            // Names are lowercased so the contains check below ignores case.
            tables = relAPI.getDBAdapter().getTables(connection);
            for(int i=0; i<tables.size();i++){
                String tableName = tables.get(i);
                tables.set(i, tableName.toLowerCase());
            }
            // Only rows with ISTEMPLATE '0' are checked against the real tables.
            preparedStatement = connection.prepareStatement("SELECT TABLE_NAME FROM TABLEDETAILS WHERE ISTEMPLATE='0'");
            rs = preparedStatement.executeQuery();
            while(rs.next()){
                String tableName = rs.getString(1);
                if (!tables.contains(tableName.toLowerCase())) {
                    tobeRemoved.add(tableName);
                }
            }
            // One placeholder per name, e.g. three names give "IN (?,?,?)". With none, the
            // statement "IN ()" is prepared but never executed.
            StringBuilder delString = new StringBuilder("DELETE FROM TABLEDETAILS WHERE TABLE_NAME IN (");
            for(int i=0; i<tobeRemoved.size();i++){
                if (i > 0) {
                    delString.append(",");
                }
                delString.append("?");
            }
            delString.append(")");
            preparedStatement = connection.prepareStatement(delString.toString());
            for(int i=0; i<tobeRemoved.size();i++){
                preparedStatement.setString(i+1,tobeRemoved.get(i).toString());
            }
            if(tobeRemoved.size()>0) {
                logger.log(Level.INFO, "cleanTempTables - removing the table details entry for :" + tobeRemoved +  " as these tables are not present in DB");
                preparedStatement.executeUpdate();
            }
        } catch(Exception e){
            logger.log(Level.INFO, "Exception in cleanTempTables " + e);
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, preparedStatement, connection);
        }
        logger.log(Level.INFO, "cleanTempTables finished");
    }

    //to clean the Archive tables and policies for Audit that have no report configuration.
    public void cleanupAuditTables(Logger logger){
        logger.log(Level.INFO, "Starting cleaning Audit tables...");
        try{
            Criteria cri = new Criteria(com.adventnet.ds.query.Column.getColumn("ArchivePolicy","ARCHIVE_POLICY_NAME"), "Audit", 10);
            DataObject dobj = DataAccess.get("ArchivePolicy", cri);
            // All report configs are loaded once and searched in memory for each policy.
            DataObject reportDObj = DataAccess.get("AUDReportConfig", (Criteria) null);
            Iterator iterator = dobj.getRows("ArchivePolicy");
            while (iterator.hasNext()) {
                Row arcRow = (Row) iterator.next();
                Criteria arcCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("AUDReportConfig", "ARCHIVE_POLICY_ID"), arcRow.get("ARCHIVE_POLICY_ID"), 0);
                Row reportRow = reportDObj.getRow("AUDReportConfig", arcCriteria);
                // A policy with no report config is removed in order: its archived tables and
                // their rows, its main table, its ERP_MetaTable row, then the policy row itself.
                if (reportRow == null) {
                    Criteria crit = new Criteria(com.adventnet.ds.query.Column.getColumn("ArchiveTableDetails", "ARCHIVE_POLICY_ID"), arcRow.get("ARCHIVE_POLICY_ID"), 0);
                    DataObject arcDO = DataAccess.get("ArchiveTableDetails", crit);
                    Iterator iter = arcDO.getRows("ArchiveTableDetails", crit);
                    while (iter.hasNext()) {
                        Row arcTable = (Row) iter.next();
                        // Each drop is guarded on its own, so one failed drop does not stop the
                        // rest. The detail rows are still deleted afterwards.
                        try {
                            logger.log(Level.INFO, "Deleting tables..." + arcTable.get("ARCHIVED_TABLENAME").toString());
                            dropTable(arcTable.get("ARCHIVED_TABLENAME").toString());
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    DataAccess.delete(crit);
                    logger.log(Level.INFO, "Deleting tables..." + arcRow.get("TABLENAME").toString());
                    DataAccess.dropTable(arcRow.get("TABLENAME").toString());
                    Criteria metaTable = new Criteria(com.adventnet.ds.query.Column.getColumn("ERP_MetaTable", "TABLE_NAME"),arcRow.get("TABLENAME").toString() , 0);
                    DataAccess.delete(metaTable);
                    Criteria arcPolicy = new Criteria(com.adventnet.ds.query.Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"),arcRow.get("ARCHIVE_POLICY_ID") , 0);
                    DataAccess.delete(arcPolicy);
                }
            }
        }catch(Exception e){
                logger.log(Level.INFO, "Exception in Cleaning Audit tables " + e);
                e.printStackTrace();
        }
        logger.log(Level.INFO, "Cleaning Audit tables Ended...");
    }

    private void dropTable(String tableName) {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            conn = DBMigrationUtil.getSrcConnection();
            // The name is formatted into the statement text, because a table name cannot be bound
            // as a JDBC parameter.
            String query = String.format("drop table %s;", tableName);
            stmt = conn.prepareStatement(query);
            stmt.executeUpdate();
        } catch (Exception e) {
            // Errors are only printed, so callers cannot tell whether the table was dropped.
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, stmt, conn);
        }
    }
}
