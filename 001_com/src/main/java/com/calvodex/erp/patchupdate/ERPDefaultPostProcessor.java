/*
 * Applies an in-place product patch. installPatch reads the current build number from
 * conf/product.conf, renames the per-database XML configuration files, and hands over to the
 * framework's DefaultPostProcessor.installPatch. It then copies the 64-bit native and bin files
 * into place, runs the migration steps gated on the old build number, removes SERVER folders from
 * the patch directories, and finally writes the new build number, version, locale and region into
 * product.conf. The other methods are migration helpers; they work through the persistence
 * DataAccess/DataObject API, through raw JDBC statements, or by editing properties, YAML and XML
 * files. No state is shared beyond the logger, and product.conf is reopened by getBuildProperty
 * and setBuildProperty on every call. Order matters: the build number is read before every gated
 * step and written after all of them, and the file renames run before the superclass install.
 */
package com.calvodex.erp.patchupdate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.erp.server.audit.AuditReportConfigCreator;
import com.calvodex.erp.server.postgres.ECTagGenerator;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.XMLTransformer;
import com.calvodex.o365.server.db.ColumnDataType;
import com.zoho.mickey.tools.ChangePassword;
import com.zoho.mickey.tools.crypto.ECTagModifierUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Hooks into the persistence framework's patch flow by overriding installPatch,
 * getTransactionTimeoutInSeconds and loadPersonalities. Most helpers catch and log their own
 * exceptions, so one failing migration step does not abort the rest of the patch. Helpers that
 * take an explicit connection or table name build their SQL by string concatenation, so they
 * expect table and column names that are already known to the schema.
 */
public class ERPDefaultPostProcessor extends DefaultPostProcessor {
    
    /**
     * The one instance field, used by every non-static method for progress and error logging.
     * getPrimaryKey instead logs to a Logger passed in by its caller.
     */
    Logger logger = Logger.getLogger(ERPDefaultPostProcessor.class.getName());
    
    /**
     * Returns the timeout the framework uses for the DO-XML transaction. It starts at 2400 seconds
     * and can only be raised through patch.do_xml_transaction_timeout in conf/patch.conf under the
     * product home. For example, 3600 gives 3600, while 1200 is logged and ignored, leaving 2400.
     * A missing file, a missing key, an unreadable file or a non-numeric value also leave 2400,
     * because the catch below absorbs the IOException or NumberFormatException.
     */
    @Override
    public int getTransactionTimeoutInSeconds() {
        int defaultTimeout = 2400;
        try {
            String patchConfigFilePath = PPMUtil.getProductHome() + File.separator + "conf" + File.separator + "patch.conf";
            File patchConfig = new File(patchConfigFilePath);
            Properties patchProperties = new Properties();
            if (patchConfig.exists()) {
                logger.log(Level.INFO, "Custom patch conf present.");
                try (InputStream patchStream = Files.newInputStream(patchConfig.toPath())) {
                    patchProperties.load(patchStream);
                }
                String transactionTimeOut = patchProperties.getProperty("patch.do_xml_transaction_timeout");
                if (transactionTimeOut != null) {
                    logger.log(Level.INFO, "DO-XML changes transaction time out changed to :: " + transactionTimeOut);
                    int customTimeout = Integer.parseInt(transactionTimeOut);
                    // The comparison is strict, so a custom value equal to 2400 falls into the
                    // else branch; it is logged as too low, but the result is the same.
                    if (customTimeout > defaultTimeout) {
                        defaultTimeout = customTimeout;
                    } else {
                        logger.log(Level.INFO, "DO-XML changes transaction custom time out value " + customTimeout + " is less than default time out value " + defaultTimeout + ". So, setting default time out value");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while loading patch conf", e);
        }
        return defaultTimeout;
    }
    
    /**
     * Resolves the install root from the product.home system property and falls back to
     * server.home. Returns null when neither is set. installPatch, getBuildProperty,
     * setBuildProperty and copyBin_x64 repeat this lookup inline instead of calling this method.
     */
    public String getProductHome() {
        String productHome = System.getProperty("product.home");
        if (productHome == null) {
            productHome = System.getProperty("server.home");
        }
        return productHome;
    }
    
    /**
     * Entry point called by the update framework. The build number is read from product.conf
     * before anything is written, so every bNo gate below sees the build being upgraded from.
     * product.conf is stamped with 5802 only at the very end. A missing or non-numeric
     * product.build_number makes Long.valueOf throw a NumberFormatException here, which aborts the
     * whole install before any change is made.
     */
    @Override
    public void installPatch(Properties properties) throws Exception {
        logger.log(Level.INFO, "Entering ERPDefaultPostProcessor install");
        String buildNumber = ERPDefaultPostProcessor.getBuildProperty("product.build_number");
        Long bNo = Long.valueOf(buildNumber);
        
        logger.log(Level.INFO, "ERPDefaultPostProcessor :: Build Number->" + bNo);

        String productHome = System.getProperty("product.home");
        if (productHome == null) {
            productHome = System.getProperty("server.home");
        }
        // Runs before super.installPatch, so the per-database XML files under conf/erp already
        // have their final names when the base installation proceeds. Failures inside
        // preInstallChanges are only printed and do not stop the install.
        preInstallChanges();
        super.installPatch(properties);
        
        //Coping x64 natives dll
        String srcPath = productHome + File.separator + "lib" + File.separator + "native" + File.separator + "system64";
        String destPath = productHome + File.separator + "lib" + File.separator + "native";
        // Both copy passes write into lib/native: first the system64 files, then the 64bit files.
        // A file name present in both folders ends up with the 64bit copy because it is written
        // last. copyNative_x64 does nothing unless product.processor_architecture in product.conf
        // is 64.
        copyNative_x64(srcPath, destPath);
        //Coping x64 natives library
        srcPath = productHome + File.separator + "lib"
                + File.separator + "native" + File.separator + "64bit";
        destPath = productHome + File.separator + "lib" + File.separator + "native";
        copyNative_x64(srcPath, destPath);
        // Same architecture check, but copies bin/system64 into bin.
        copyBin_x64();
        // Steps for installs older than build 5801. They remove the AD sync results for
        // adgroup/distmembers and, on MSSQL only, reset the task history column layout. An install
        // already at 5801 skips this block but still runs the 5802 block below.
        if (bNo < 5801) {
            PPMUtil.deleteADSAdSyncResults("adgroup", "distmembers");
            String dbType = PersistenceInitializer.getConfigurationValue("DBName");
            if ("mssql".equalsIgnoreCase(dbType)) {
                this.updateColumnConfigurationsForTaskHistory();
            }
        }

        // Steps for installs older than 5802. They set use.template.bulk.settings to false in the
        // search engine's custom properties and, on MSSQL, mark one audit custom report as HTML.
        // At 5802 or above both gated blocks are skipped, so rerunning the patch on an upgraded
        // install only repeats the file copies, the SERVER folder cleanup and the property writes.
        if (bNo < 5802) {
            updateESProperties("use.template.bulk.settings", "false");
            
            if (PersistenceInitializer.getConfigurationValue("DBName").equalsIgnoreCase("mssql")) {
                PPMUtil.updateCustomReportisHTML("erp.audit.audmonitor.monitor_name.mailbox_content_folder_message", true);
            }
        }
        // Runs after super.installPatch has finished. That way the SERVER folders inside the patch
        // directories are removed only once the framework no longer needs them for this install.
        deleteLibFolderFromPatch();
        // These writes come last so the gates above were evaluated against the old values. Each
        // setBuildProperty call reloads and rewrites product.conf on its own; if the file is
        // absent, the call silently does nothing.
        setBuildProperty("product.default_locale", "en_us");
        setBuildProperty("product.build_number", "5802");
        setBuildProperty("product.version", "5.8");
        // The region comes from the update installer's UpdateManager.getRegion and is stored as
        // product.build_region alongside the other build keys.
        setBuildProperty("product.build_region", UpdateManager.getRegion());
    }
    
    /**
     * Sets one key in elasticsearch/config/ADSFElasticSearch_custom.properties under the product
     * home. The file is created when missing, as long as its folder exists. Existing keys are kept
     * because the file is loaded first. Properties.store then rewrites the whole file with a
     * timestamp comment line, dropping any original comments and key order. Errors are logged at
     * SEVERE without a stack trace.
     */
    private void updateESProperties(String propertyName, String propertyValue) {
        try {
            String filePath = PPMUtil.getProductHome() + File.separator + "elasticsearch" + File.separator + "config" + File.separator + "ADSFElasticSearch_custom.properties";
            Properties properties = new Properties();
            File esPropsFile = new File(filePath);
            if (esPropsFile.exists()) {
                try (FileInputStream fis = new FileInputStream(esPropsFile)) {
                    properties.load(fis);
                }
            }
            properties.setProperty(propertyName, propertyValue);
            
            try (FileOutputStream fos = new FileOutputStream(esPropsFile)) {
                properties.store(fos, null);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in ADSFElasticSearch_custom.properties: " + e);
        }
    }
    
    /**
     * Resets COLUMNINDEX and VISIBLE for nine task history columns. The rows are found indirectly:
     * UVHValues maps each PATTERN string to a value in GENVALUES, and that value is the
     * COLUMN_CONF_ID of the ColumnConfiguration row to change. The declared throws clause never
     * fires, because every exception is caught and logged at INFO with its message only.
     */
    public void updateColumnConfigurationsForTaskHistory() throws Exception {
        try {
            logger.log(Level.INFO, "updating ColumnConfiguration starts.. ");
            Map<String, int[]> columnConfigMap = new HashMap<>();
            // Each entry maps a pattern to the pair {COLUMNINDEX, VISIBLE}. For example, the
            // pattern ending 999994 gets column index 8 with VISIBLE 2, and the one ending 999995
            // gets index 9 with VISIBLE 3.
            columnConfigMap.put("ColumnConfiguration:column_conf_id:999991", new int[]{1, 2});
            columnConfigMap.put("ColumnConfiguration:column_conf_id:999992", new int[]{2, 3});
            columnConfigMap.put("ColumnConfiguration:column_conf_id:999994", new int[]{8, 2});
            columnConfigMap.put("ColumnConfiguration:column_conf_id:999995", new int[]{9, 3});
            columnConfigMap.put("ColumnConfiguration:column_conf_id:999996", new int[]{3, 2});
            columnConfigMap.put("ColumnConfiguration:column_conf_id:999993", new int[]{7, 2});
            columnConfigMap.put("ColumnConfiguration:column_conf_id:999997", new int[]{4, 2});
            columnConfigMap.put("ColumnConfiguration:column_conf_id:999998", new int[]{5, 2});
            columnConfigMap.put("ColumnConfiguration:column_conf_id:999999", new int[]{6, 2});
            Criteria uvhCriteria = new Criteria(Column.getColumn("UVHValues", "PATTERN"), columnConfigMap.keySet().toArray(), QueryConstants.IN);
            DataObject uvhDO = DataAccess.get("UVHValues", uvhCriteria);
            // If none of the nine patterns exists in this install, there is nothing to map, and
            // ColumnConfiguration is left untouched.
            if (uvhDO == null || uvhDO.isEmpty()) {
                return;
            }
            
            Map<Object, int[]> confIdToUpdateMap = new HashMap<>();
            Iterator<Row> uvhItr = uvhDO.getRows("UVHValues");
            while (uvhItr.hasNext()) {
                Row uvhRow = uvhItr.next();
                String pattern = (String) uvhRow.get("PATTERN");
                Object columnConfId = uvhRow.get("GENVALUES");
                // Keyed by the GENVALUES object itself. The later lookup by COLUMN_CONF_ID
                // therefore only finds an entry when both values are of a type that compares
                // equal.
                confIdToUpdateMap.put(columnConfId, columnConfigMap.get(pattern));
            }
            
            Criteria columnCriteria = new Criteria(Column.getColumn("ColumnConfiguration", "COLUMN_CONF_ID"), confIdToUpdateMap.keySet().toArray(), QueryConstants.IN);
            DataObject columnDO = DataAccess.get("ColumnConfiguration", columnCriteria);
            if (columnDO == null || columnDO.isEmpty()) {
                return;
            }
            
            Iterator<Row> columnItr = columnDO.getRows("ColumnConfiguration");
            while (columnItr.hasNext()) {
                Row columnRow = columnItr.next();
                Object columnConfId = columnRow.get("COLUMN_CONF_ID");
                int[] values = confIdToUpdateMap.get(columnConfId);
                // Skips any row whose id has no pair in the map. Matched rows are only changed in
                // memory here; all of them are persisted together by the single DataAccess.update
                // after the loop.
                if (values == null) {
                    continue;
                }
                columnRow.set("COLUMNINDEX", values[0]);
                columnRow.set("VISIBLE", values[1]);
                columnDO.updateRow(columnRow);
            }
            DataAccess.update(columnDO);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while updating ColumnConfiguration  errorMessage: " + e.getMessage());
        }
    }

    /**
     * Recomputes LINK_NAME for every ADSAuthCredentials row from its AUTH_CREDENTIAL_NAME through
     * CredentialHandler.getLinkName, then saves all rows in one DataAccess.update. The null
     * criteria fetches the whole table, and an empty table only logs a message. Any failure,
     * including a name that is not a String, is caught before the update, so no row is saved. The
     * closing log line is written in every case.
     */
    private void updateCredentialLinkName() {
        try {
            logger.log(Level.INFO, "Starting updateCredentialLinkName method to update credential LINK_NAME");
            DataObject authCredentialDO = DataAccess.get("ADSAuthCredentials", (Criteria) null);
            if (!authCredentialDO.isEmpty()) {
                Iterator<Row> authCredentialRows = authCredentialDO.getRows("ADSAuthCredentials");
                while (authCredentialRows.hasNext()) {
                    Row authCredentialRow = authCredentialRows.next();
                    Object authCredentialName = authCredentialRow.get("AUTH_CREDENTIAL_NAME");
                    String linkName = CredentialHandler.getLinkName((String) authCredentialName);
                    authCredentialRow.set("LINK_NAME", linkName);
                    authCredentialDO.updateRow(authCredentialRow);
                }
                DataAccess.update(authCredentialDO);
            } else {
                logger.log(Level.INFO, "No Credentials Associated with this Org");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Unexpected error occured in updateCredentialLinkName()->", e);
        }
        logger.log(Level.INFO, "Ending updateCredentialLinkName method");
    }
    
    /**
     * Builds a fixed JSON text with two top-level keys, AzureCloud and AzureChinaCloud. Each maps
     * to an array of two entries of the form {resourceAppId, resourceAccess:[{id, type:"Role"}]}.
     * The two cloud sections have the same first entry and differ only in the id of the second
     * entry's role. The text is assembled piece by piece, so any edit must keep the braces and
     * brackets balanced.
     */
    public static String getPermissionsUpdateAsString() {
        StringBuilder permissions = new StringBuilder();
        permissions.append("{");
        permissions.append("\"AzureCloud\": [");
        permissions.append("  {\"resourceAppId\": \"00000002-0000-0ff1-ce00-000000000000\",");
        permissions.append("   \"resourceAccess\": [{\"id\": \"dc50a0fb-09a3-484d-be87-e023b12c6440\", \"type\": \"Role\"}]");
        permissions.append("},");
        permissions.append("  {\"resourceAppId\": \"00000003-0000-0000-c000-000000000000\",");
        permissions.append("   \"resourceAccess\": [");
        permissions.append("     {\"id\": \"ee353f83-55ef-4b78-82da-555bfa2b4b95\", \"type\": \"Role\"}");
        // The two sections close differently: here with "]}]," and below with "]}" followed by
        // "]". Both still close the inner access array, the entry object and the outer array, so
        // the result is valid JSON.
        permissions.append("]}],");
        permissions.append("\"AzureChinaCloud\": [");
        permissions.append("  {\"resourceAppId\": \"00000002-0000-0ff1-ce00-000000000000\",");
        permissions.append("   \"resourceAccess\": [{\"id\": \"dc50a0fb-09a3-484d-be87-e023b12c6440\", \"type\": \"Role\"}]");
        permissions.append("},");
        permissions.append("  {\"resourceAppId\": \"00000003-0000-0000-c000-000000000000\",");
        permissions.append("   \"resourceAccess\": [");
        permissions.append("     {\"id\": \"1c6eb3e1-b096-4a03-b949-d4f9395b2755\", \"type\": \"Role\"}");
        permissions.append("   ]}");
        permissions.append("]");
        permissions.append("}");
        return permissions.toString();
    }
    
    /**
     * Adds a nullable NCHAR SENSITIVITY_LABEL_EVENT_DATA column, max length 2000, to each table
     * registered in TableDetails whose name starts with O365SharePointAuditLogs. The NOT_EQUAL
     * criterion excludes the base table itself. For example, a name such as
     * O365SharePointAuditLogs2 qualifies, but O365SharePointAuditLogs does not.
     */
    private void createSensitiveLabelColumnForSplitTables() {
        logger.log(Level.INFO, "Going to add SENSITIVITY_LABEL_EVENT_DATA column to O365SharePointAuditLogs tables");
        try {
            DataObject dataObject = DataAccess.get("TableDetails", new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "O365SharePointAuditLogs", QueryConstants.STARTS_WITH)
                            .and(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "O365SharePointAuditLogs", QueryConstants.NOT_EQUAL)));
            if (!dataObject.isEmpty()) {
                // One ColumnDefinition is reused for every ALTER. The try block surrounds the
                // whole loop, so an exception from any alterTable call skips all remaining tables;
                // it is logged at SEVERE.
                ColumnDefinition columnDefinition = new ColumnDefinition();
                columnDefinition.setColumnName("SENSITIVITY_LABEL_EVENT_DATA");
                columnDefinition.setDataType("NCHAR");
                columnDefinition.setMaxLength(2000);
                columnDefinition.setNullable(true);
                Iterator<Row> tableRows = dataObject.getRows("TableDetails");
                while (tableRows.hasNext()) {
                    Row tableRow = tableRows.next();
                    String tableName = (String) tableRow.get("TABLE_NAME");
                    AlterTableQuery alterTableQuery = new AlterTableQueryImpl(tableName);
                    alterTableQuery.addColumn(columnDefinition);
                    DataAccess.alterTable(alterTableQuery);
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected error occurred in createSensitiveLabelColumnForSplitTables() ", e);
        }
    }

    /**
     * This method prefixes the custom logo url with "../" in O365SystemDefaults
     */
    private void updateProductLogoPath() {
        // Reads LOGO_URL from SystemParams and, when it is not the default logo, writes it with a
        // "../" prefix into LOGO_PATH. For example, custom/logo.png becomes ../custom/logo.png.
        // The value is always read from SystemParams, never from O365SystemDefaults, so running
        // this again writes the same value rather than adding another prefix.
        try {
            String logoPath = "";
            SelectQuery query = new SelectQueryImpl(Table.getTable("SystemParams"));
            query.setCriteria(new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "LOGO_URL", QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn("SystemParams", "*"));

            DataObject dObj = CommonUtil.getPersistenceLite().get(query);

            if (dObj.getRows("SystemParams").hasNext()) {
                Row row = dObj.getFirstRow("SystemParams");
                logoPath = (String) row.get("PARAM_VALUE");
            }

            if (!logoPath.equalsIgnoreCase("images/erp-logo-w.png")) {
                UpdateQuery updateQuery = new UpdateQueryImpl("O365SystemDefaults");
                // The UpdateQuery has no criteria, so every O365SystemDefaults row receives the
                // same prefixed path.
                updateQuery.setUpdateColumn("LOGO_PATH", "../" + logoPath);
                CommonUtil.getPersistenceLite().update(updateQuery);
            }
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected error occurred in updateProductLogoPath() ", e);
        }
    }

    /**
     * This method moves the TENANT_ID params of the O365 accounts to O365AccountConfiguration.TENANT_GUID
     */
    private void updateTenantGUIDs() {
        // Copies each account's TENANT_ID param into O365AccountConfiguration.TENANT_GUID, then
        // deletes those params. count records only the accounts actually updated and appears in
        // the log.
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
            // Although this is a LEFT_JOIN, the criteria on O365ProductParams.PARAM_NAME keeps
            // only accounts that have a TENANT_ID param. In practice it selects the same rows as
            // an inner join.
            query.addJoin(new Join("O365AccountConfiguration", "O365ProductParams", new String[]{"O365_ACCOUNT_ID"},
                    new String[]{"O365_ACCOUNT_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "ACCOUNT_NAME"));
            query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "TENANT_GUID"));
            query.addSelectColumn(Column.getColumn("O365ProductParams", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("O365ProductParams", "O365_ACCOUNT_ID", "PARAMS_O365_ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("O365ProductParams", "PARAM_NAME"));
            query.addSelectColumn(Column.getColumn("O365ProductParams", "PARAM_VALUE"));
            Criteria criteria = new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "TENANT_ID", QueryConstants.EQUAL);
            query.setCriteria(criteria);

            DataObject dataObject = DataAccess.get(query);
            if(!dataObject.isEmpty()){
                Iterator rows = dataObject.getRows("O365ProductParams");
                while(rows.hasNext()){
                    Row paramsRow = (Row) rows.next();
                    Long accountId = (Long) paramsRow.get("O365_ACCOUNT_ID");
                    String paramValue = (String) paramsRow.get("PARAM_VALUE");
                    // The account row is looked up in the same fetched DataObject instead of
                    // querying again. A null PARAM_VALUE or a missing account row is skipped and
                    // not counted.
                    Row accountRow = dataObject.getRow("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"),
                            accountId, QueryConstants.EQUAL));

                    if(accountRow != null && paramValue != null){
                        accountRow.set("TENANT_GUID", paramValue);
                        dataObject.updateRow(accountRow);
                        count = count + 1;
                    }
                }
                // All account rows are saved before the TENANT_ID params are deleted with the same
                // criteria, so the GUIDs are copied before their source rows disappear. If the
                // update throws, the delete is never reached and the params stay in place for
                // another attempt.
                DataAccess.update(dataObject);
                logger.log(Level.INFO, "updateTenantGUIDs:: Successfully updated Tenant GUIDs for "+ count + " tenants.");

                DataAccess.delete("O365ProductParams", criteria);
                logger.log(Level.INFO, "updateTenantGUIDs:: Successfully deleted Tenant GUIDs from O365ProductParams");
            }
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected error occurred in updateTenantGUIDs() ", e);
        }
    }

    /*
     * This method drops the temp tables created for the base tables of the active O365 reports.
     */
    public void deleteTempTables() {
        // Finds the physical temp tables derived from the base tables of active reports and drops
        // each one through DBUtil.dropTable. A single Statement runs every lookup on a connection
        // opened here, and the connection is closed in finally.
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            logger.log(Level.INFO,"deleteTempTables Started");
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            stmt = connection.createStatement();
            // Selects reports with DEPRECATION_STATUS 0 and no RESULT_TABLE_INDEX_NAME.
            // Distinctness applies to the (BASE_TABLE_NAME, REPORT_ID) pair, so the same base name
            // can be returned more than once. A later pass for a repeated name finds only the
            // tables the earlier pass left behind.
            SelectQuery query0 = new SelectQueryImpl(new Table("O365Reports"));
            query0.setDistinct(true);
            Column col0 = Column.getColumn("O365Reports","BASE_TABLE_NAME");
            Column col1 = Column.getColumn("O365Reports","REPORT_ID");
            query0.addSelectColumn(col0);
            query0.addSelectColumn(col1);

            Column col2 = Column.getColumn("O365Reports","DEPRECATION_STATUS");
            Criteria crit0 = new Criteria(col2, 0,QueryConstants.EQUAL);
            Column col3 = Column.getColumn("O365Reports","RESULT_TABLE_INDEX_NAME");
            Criteria crit1 = new Criteria(col3, null,QueryConstants.EQUAL);
            query0.setCriteria(crit0.and(crit1));

            DataObject dataObject = CommonUtil.getPersistence().get(query0);
            Iterator<Row> itr = dataObject.getRows("O365Reports");
             while(itr.hasNext()) {
                 Row baseTableName = itr.next();
                 String sqlString;
                 // Matches tables named after the lowercased base name followed by an underscore
                 // and anything else. The underscore is escaped because it is a single-character
                 // wildcard in LIKE: as [_] in SQL Server and as \_ elsewhere. For example, base
                 // O365Mailboxes matches o365mailboxes_1 but neither o365mailboxes itself nor
                 // o365mailboxesx1.
                 if (PersistenceInitializer.getConfigurationValue("DBName").equalsIgnoreCase("mssql")) {
                      sqlString = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE '" + baseTableName.get("BASE_TABLE_NAME").toString().toLowerCase() + "[_]%'";
                 } else {
                      sqlString = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE '" + baseTableName.get("BASE_TABLE_NAME").toString().toLowerCase() + "\\_%'";
                 }
                // Every executeQuery on the shared Statement closes the ResultSet from the
                // previous iteration, so only the last rs is still open when finally runs.
                rs = stmt.executeQuery(sqlString);
                while (rs.next()) {
                    String tableName = rs.getString(1);
                    logger.log(Level.INFO,"Processing for " + tableName);
                    DBUtil.dropTable(tableName);
                    logger.log(Level.INFO,"Completed for " + tableName);
                }
             }
            logger.log(Level.INFO,"deleteTempTables Completed");
        } catch (Exception e) {
            // Any failure ends the whole pass: base names after the failing one are not processed,
            // and the exception is logged at INFO.
            logger.log(Level.INFO,e.getMessage(),e);
        } finally
        {
            try {
                if(stmt != null) {
                    stmt.close();
                }
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }
            try {
                if(connection != null) {
                    connection.close();
                }
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }
            try {
                if(rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     *  This method removes the O365DeltaQueryDetails entries of the given reports.
     */

    private void removeDeltaEntriesForReports(String[] reportNames)
    {
        try
        {
            // Collects the REPORT_IDs of the named reports from O365Reports. Their
            // O365DeltaQueryDetails rows are then deleted through removeRowFromTable. The IN
            // criteria is always non-null, so the guard in removeRowFromTable passes.
            DataObject reportsObject = DataAccess.get("O365Reports",new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), reportNames, QueryConstants.IN));
            Iterator rows = reportsObject.getRows("O365Reports");
            Object[] reportIds = new Object[reportNames.length];
            int i = 0;
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                reportIds[i] = row.get("REPORT_ID");
                i++;
            }
            removeRowFromTable("O365DeltaQueryDetails", new Criteria(Column.getColumn("O365DeltaQueryDetails", "REPORT_ID"), reportIds, QueryConstants.IN));
        } catch (Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * This method takes tableName and criteria as parameter and executes the delete query on it.
     * A null criteria is rejected with an exception.
     */
    private void removeRowFromTable(String tableName, Criteria criteria) throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
        if (criteria != null) {
            deleteQuery.setCriteria(criteria);
            DataAccess.delete(deleteQuery);
            // Logged after the delete, using the SQL RelationalAPI generates for the same query,
            // so the log shows the exact WHERE clause that ran.
            logger.log(Level.INFO, "Executed a delete query :" + RelationalAPI.getInstance().getDeleteSQL(deleteQuery));
        } else {
            throw new Exception(" Tried to execute a delete query without where condition ");
        }
    }

    /**
     *  This method sets RESULT_TABLE_COLUMN to AUDIT_LOG_ID in the result table details
     *  of the reports saved from the OneDrive reports.
     */
    private void updateReportTableDetailsForSavedReports(){
        try{
            // The OneDrive report names whose derived reports are updated. Adding a name here
            // extends the update to reports saved from that report too.
            String[] reports = {"ONEDRIVE_FILESDOWNLOADED", "ONEDRIVE_FILEUPLOADS", "ONEDRIVE_FILEOPERATIONS",
                    "ONEDRIVE_FILESMOVED", "ONEDRIVE_FILESRENAMED" , "ONEDRIVE_EVENTSLOG", "ONEDRIVE_FILESDELETED",
                    "ONEDRIVE_FILESACCESSED", "ONEDRIVE_FILESMODIFIED", "ONEDRIVE_DOWNLOAD_SYNC", "ONEDRIVE_UPLOAD_SYNC",
                    "OD_MANAGED_SYNC", "OD_UNMANAGED_SYNC", "OD_ACCESS_REQUEST", "OD_ANONYMOUS_LINK", "OD_COMPANY_LINK",
                    "OD_SHARING_INVITATION", "OD_SHARING_REVOKED"};

            // The criteria is on PARENT_REPORT_NAME, so a table detail row is updated only when
            // its report's parent is one of the listed names.
            Criteria criteria = new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reports, QueryConstants.IN);

            UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportTableDetails");
            // The inner join to O365Reports on REPORT_ID is what lets a criteria on O365Reports
            // filter the O365ReportTableDetails rows being updated. Every matching detail row gets
            // AUDIT_LOG_ID as its RESULT_TABLE_COLUMN.
            updateQuery.addJoin(new Join("O365ReportTableDetails", "O365Reports", new String[] {"REPORT_ID"}, new String[] {"REPORT_ID"}, Join.INNER_JOIN));
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("RESULT_TABLE_COLUMN","AUDIT_LOG_ID");
            DataAccess.update(updateQuery);

        } catch (Exception ex){
            logger.log(Level.SEVERE, "Exception in updateReportTableDetailsForSavedReports()", ex);
        }
    }

    /**
     * This method adds extendedProperties to the reports saved from the Send As / Send On Behalf reports,
     * so that the join with O365Recipients includes the generation id criteria.
     */
    private void updateSendAsReportsExtProperties(){
        try
        {
            Criteria criteria =  new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), new String[]{"GROUP_SEND_AS", "USERS_SEND_AS",
                    "GROUP_SEND_ON_BEHALF", "USERS_SEND_ON_BEHALF", "RECIPIENT_SEND_AS"}, QueryConstants.IN);
            // Restricted to saved reports (IS_SAVED_REPORT true) whose parent is one of the five
            // send-as or send-on-behalf reports. The parent reports themselves are not changed by
            // this query.
            criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL));

            UpdateQuery updateQuery = new UpdateQueryImpl("O365Reports");
            updateQuery.setCriteria(criteria);
            // Replaces EXTENDED_PROPERTIES entirely with this one JSON object. Any other keys
            // previously stored there for the matching reports are not kept.
            updateQuery.setUpdateColumn("EXTENDED_PROPERTIES", "{\"INCLUDE_GENERATION_ID_CRITERIA_FOR_JOIN_TABLE\":{\"TABLE_NAME\":\"O365Recipients\",\"COLUMN_NAME\":\"GENERATION_ID\",\"REPORT_NAME\":\"EX_RECIPIENTS\"}}");
            DataAccess.update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in updateSendAsReportsExtProperties()",e);
        }
    }

    /**
     *  This method updates the join details of the reports saved from the Sweep Rules report
     */
    private void updateReportTableDetailsForSweepRules()
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("O365Reports","PARENT_REPORT_NAME"),"SWEEP_RULES",QueryConstants.EQUAL);
            // Both conditions must hold: the report's parent is SWEEP_RULES, and the table detail
            // row is the one for O365SweepRules. Other table detail rows of the same reports keep
            // their join settings.
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportTableDetails","RESULT_TABLE_NAME"),"O365SweepRules",QueryConstants.EQUAL));
            UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportTableDetails");
            // As in updateReportTableDetailsForSavedReports, the join lets the O365Reports
            // condition filter which detail rows are updated. All three join fields are written by
            // one UPDATE.
            updateQuery.addJoin(new Join("O365ReportTableDetails","O365Reports",new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},Join.INNER_JOIN));
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("JOIN_TABLE_NAME","O365ObjectReportResult");
            updateQuery.setUpdateColumn("JOIN_COLUMN","OBJECT_ID");
            updateQuery.setUpdateColumn("JOIN_TYPE",1);
            DataAccess.update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Unexpected error occurred while executing updateReportTableDetailsForSweepRules",e);
        }
    }

    /**
     * This method updates the generationIds for all the accounts,
     * regarding Sweep Rules. Updates directly with latest successfull generationId.
     */
    private void updateSweepRulesGenerationID()
    {
        try
        {
            // Walks every account and points its O365SweepRules rows at the latest successful
            // SWEEP_RULES generation for that account. The report id is looked up once and reused
            // in each account's criteria.
            DataObject dataObject = DataAccess.get("O365AccountConfiguration", (Criteria) null);
            Long sweepRulesReportId = (Long) DataAccess.get("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), "SWEEP_RULES", QueryConstants.EQUAL)).getRow("O365Reports").get("REPORT_ID");
            if (!dataObject.isEmpty()) {
                Iterator<Row> rowIterator = dataObject.getRows("O365AccountConfiguration");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    Long accountId = (Long) row.get("O365_ACCOUNT_ID");
                    Criteria genCriteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                    genCriteria = genCriteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), sweepRulesReportId, QueryConstants.EQUAL));
                    genCriteria = genCriteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.EQUAL));
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
                    selectQuery.setCriteria(genCriteria);
                    // Sorting by GENERATION_TIME descending with Range(0, 1) returns only the
                    // newest successful generation for this account and report. For example,
                    // successful runs at times 10 and 20 yield the REPORT_GENERATION_ID of the run
                    // at 20.
                    selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"), false));
                    selectQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"));
                    selectQuery.setRange(new Range(0, 1));
                    Row generationRow = DataAccess.get(selectQuery).getRow("O365ReportGenerationDetails");
                    // Accounts without any successful sweep rules generation are left unchanged.
                    // Otherwise every O365SweepRules row of the account gets that generation id in
                    // one UPDATE per account.
                    if (generationRow != null) {
                        Long generationId = (Long) generationRow.get("REPORT_GENERATION_ID");
                        UpdateQuery updateQuery = new UpdateQueryImpl("O365SweepRules");
                        updateQuery.setCriteria(new Criteria(Column.getColumn("O365SweepRules", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
                        updateQuery.setUpdateColumn("GENERATION_ID", generationId);
                        DataAccess.update(updateQuery);
                        logger.log(Level.INFO, "Sweep rules generation Id updated for the account: " + accountId);
                    }
                }
            }
        } catch (Exception e) {
            // The try block surrounds the whole account loop, so an exception for one account
            // stops the remaining accounts. Updates already issued for earlier accounts stay
            // applied.
            logger.log(Level.SEVERE,"Unexpected error occurred while executing updateSweepRulesGenerationID",e);
        }
    }

    /**
     *  This method converts the filters of the manage license configurations to the new format
     */
    private void updateManageLicenseSchedule() {
        try {
            // Walks every O365ManageLicenseConfig row, parses FILTER_PARAMS as JSON and converts
            // the ML_CONTAINER and UML_CONTAINER filter arrays. Rows with a null FILTER_PARAMS are
            // skipped. Only rows where a conversion happened are marked as updated, and one
            // DataAccess.update after the loop persists them all.
            DataObject obj = DataAccess.get("O365ManageLicenseConfig", (Criteria) null);
            Iterator<Row> rows = obj.getRows("O365ManageLicenseConfig");
            while (rows.hasNext()) {
                boolean modified = false;
                Row row = rows.next();
                String filterParams = (String) row.get("FILTER_PARAMS");
                if (filterParams != null) {
                    JSONObject filter = new JSONObject(filterParams);
                    // has() is checked first so getJSONArray is never called for an absent key.
                    // Each container is converted independently, and a change in either one sets
                    // modified.
                    if (filter.has("ML_CONTAINER") && updateManageLicenseFilter(filter.getJSONArray("ML_CONTAINER"))) {
                        modified = true;
                    }
                    if (filter.has("UML_CONTAINER") && updateManageLicenseFilter(filter.getJSONArray("UML_CONTAINER"))) {
                        modified = true;
                        }
                        if (modified) {
                            // The JSONObject that updateManageLicenseFilter changed in place is
                            // stored back, not the original string.
                            row.set("FILTER_PARAMS", filter);
                            obj.updateRow(row);
                        }
                    }
                }

                DataAccess.update(obj);
            } catch (Exception e) {
                // A malformed FILTER_PARAMS in any row throws before DataAccess.update, so changes
                // to earlier rows are not saved either.
                logger.log(Level.SEVERE, "Exception while updating the manage license schedule", e);
            }
        }

        /**
         * This method converts the selected objects of the IN / NOT IN group and UPN filters
         * to the new selected objects format. Returns true if any filter was changed.
         */
        private boolean updateManageLicenseFilter(JSONArray jsonArray) {
            // Edits each filter object in place. The array is the one held inside the caller's
            // JSONObject, which is how the caller sees the changes. A filter missing COLUMN_TYPE
            // or QUERY_CONSTANT makes getLong or getInt throw a JSONException up to the caller.
            boolean modified = false;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject filter = jsonArray.getJSONObject(i);
                Long columnType = filter.getLong("COLUMN_TYPE");
                int queryConstants = filter.getInt("QUERY_CONSTANT");
                // Only filters with QUERY_CONSTANT 8 or 9 whose COLUMN_TYPE equals the groups or
                // the UPN IN type are converted. Every other filter is left exactly as it was.
                if (queryConstants == 8 || queryConstants == 9) {
                    if (columnType.longValue() == ColumnDataType.MNG_LIC_GROUPS_IN_QUERY.getColumnDataType()) {
                        // modified is set before the list is converted, so a filter with an empty
                        // SELECTED_OBJECTS array still counts as changed and still gets the new
                        // keys.
                        modified = true;
                        JSONArray selectedObjects = filter.getJSONArray("SELECTED_OBJECTS");
                        JSONArray modifiedSelectedObjects = new JSONArray();
                        for (int j = 0; j < selectedObjects.length(); j++) {
                            JSONObject selectedObject = selectedObjects.getJSONObject(j);
                            String serverValue = selectedObject.getString("SERVER_VALUE");
                            String clientValue = selectedObject.getString("CLIENT_VALUE");

                            // Each SERVER_VALUE/CLIENT_VALUE pair becomes one object. For example,
                            // {SERVER_VALUE:"g1", CLIENT_VALUE:"Sales"} becomes {DATA:["Sales"],
                            // UNIQUE_DISPLAY_VALUE:"Sales", PK:"g1", TARGET_TYPE:"GROUPS",
                            // selected:true}.
                            JSONObject modifiedSelectedObject = new JSONObject();
                            modifiedSelectedObject.put("DATA", new JSONArray().put(clientValue));
                            modifiedSelectedObject.put("UNIQUE_DISPLAY_VALUE", clientValue);
                            modifiedSelectedObject.put("PK", serverValue);
                            modifiedSelectedObject.put("TARGET_TYPE", "GROUPS");
                            modifiedSelectedObject.put("selected", true);

                            modifiedSelectedObjects.put(modifiedSelectedObject);
                        }
                        // selectedObjects holds the converted list wrapped in one more array,
                        // while FILTER_VALUE holds the list directly. SELECTED_OBJECTS is then
                        // removed, so a second run over the same filter finds no SELECTED_OBJECTS
                        // and getJSONArray throws a JSONException.
                        filter.put("selectedObjects", new JSONArray().put(modifiedSelectedObjects));
                        filter.put("FILTER_VALUE", modifiedSelectedObjects);
                        filter.remove("SELECTED_OBJECTS");
                    } else if (columnType.longValue() == ColumnDataType.MNG_LIC_UPN_IN_QUERY.getColumnDataType()) {
                        modified = true;
                        JSONArray selectedObjects = filter.getJSONArray("SELECTED_OBJECTS");
                        JSONArray modifiedSelectedObjects = new JSONArray();
                        for (int j = 0; j < selectedObjects.length(); j++) {
                            JSONObject selectedObject = selectedObjects.getJSONObject(j);
                            String serverValue = selectedObject.getString("SERVER_VALUE");
                            String clientValue = selectedObject.getString("CLIENT_VALUE");

                            JSONObject modifiedSelectedObject = new JSONObject();
                            modifiedSelectedObject.put("DATA", new JSONArray().put(clientValue));
                            modifiedSelectedObject.put("UNIQUE_DISPLAY_VALUE", clientValue);
                            modifiedSelectedObject.put("PK", serverValue);
                            modifiedSelectedObject.put("TARGET_TYPE", "USERS");
                            modifiedSelectedObject.put("selected", true);

                            modifiedSelectedObjects.put(modifiedSelectedObject);
                        }
                        filter.put("selectedObjects", new JSONArray().put(modifiedSelectedObjects));
                        filter.put("FILTER_VALUE", modifiedSelectedObjects);
                        filter.remove("SELECTED_OBJECTS");
                    }
                }
            }
            return modified;
        }
        
         /**
          * On MSSQL only, gives each archive table listed in ArchivePolicy a primary key named
          * <table>_pkey on UNIQUE_ID, after dropping the constraint it currently has under another
          * name. Tables whose name contains Room or starts with Skype are excluded. Other
          * databases skip the method entirely.
          */
         private void updatePKConstraintNameForArchiveTables() {
        try {
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            boolean isMSSQL = dbServerName.equalsIgnoreCase("mssql");
            if (isMSSQL) {
                DataObject dataObject = CommonUtil.getPersistence().get("ArchivePolicy", (Criteria) null);
                Iterator<Row> archivePolicyItr = dataObject.getRows("ArchivePolicy");
                StringBuilder archiveTablesArray = new StringBuilder();
                while (archivePolicyItr.hasNext()) {
                    Row archiveTableRow = archivePolicyItr.next();
                    String tableName = archiveTableRow.get("TABLENAME").toString();
                    // Excluded names never enter the IN list, so those tables keep their existing
                    // constraints.
                    if (tableName.contains("Room") || tableName.startsWith("Skype")) {
                        continue;
                    }
                    archiveTablesArray.append('\'');
                    archiveTablesArray.append(tableName);
                    archiveTablesArray.append('\'');
                    archiveTablesArray.append(',');
                }
                // Removes the trailing comma; for example, tables A and B give 'A','B'. If
                // ArchivePolicy is empty or every row was excluded, there is no comma, lastIndexOf
                // returns -1, deleteCharAt throws, and the outer catch ends the method.
                archiveTablesArray.deleteCharAt(archiveTablesArray.lastIndexOf(","));
                // Returns each listed table that has a constraint whose name does not end in
                // _pkey, and also each table with no constraint at all, which the left join
                // reports with a null CONSTRAINT_NAME. %% is String.format's escape for a literal
                // percent sign. Tables already carrying a _pkey constraint are not returned, so a
                // rerun skips them.
                String query = String.format("SELECT INFO_TABLES.TABLE_NAME, CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLES AS INFO_TABLES LEFT JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS AS INFO_CONSTRAINTS ON INFO_TABLES.TABLE_NAME = INFO_CONSTRAINTS.TABLE_NAME WHERE INFO_TABLES.TABLE_NAME IN (%s) AND (CONSTRAINT_NAME NOT LIKE '%%_pkey' OR INFO_CONSTRAINTS.TABLE_NAME IS NULL);", archiveTablesArray);
                Connection conn = null;
                Statement selectStmt = null;
                Statement updateStmt = null;
                ResultSet resultSet = null;
                try {
                    conn = RelationalAPI.getInstance().getConnection();
                    selectStmt = conn.createStatement();
                    // A second Statement is needed because running the ALTERs on selectStmt would
                    // close the resultSet still being iterated.
                    updateStmt = conn.createStatement();
                    resultSet = selectStmt.executeQuery(query);
                    while (resultSet.next()) {
                        String tableName = resultSet.getString(1);
                        String constraintName = resultSet.getString(2);
                        try {
                            logger.log(Level.INFO, "Constraint drop started for " + tableName + " with constraint " + constraintName);
                            // A null constraint name means the table has no constraint, so only
                            // the ADD runs. For example, a table ArchiveX ends up with
                            // ArchiveX_pkey as PRIMARY KEY (UNIQUE_ID).
                            if (constraintName != null) {
                                query = "alter table " + tableName + " drop CONSTRAINT " + constraintName;
                                updateStmt.executeUpdate(query);
                            }
                            logger.log(Level.INFO, "New Constraint creation started for " + tableName + " with constraint " + tableName + "_pkey");
                            query = "alter table " + tableName + " add CONSTRAINT " + tableName + "_pkey PRIMARY KEY (UNIQUE_ID)";
                            updateStmt.executeUpdate(query);
                            logger.log(Level.INFO, "Constraint Update completed for " + tableName + " with constraint " + tableName + "_pkey");
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Error occured in Updating Constraint for table: " + tableName, e);
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error occured in updatePKConstraintNameForArchiveTables()", e);
                    e.printStackTrace();
                } finally {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                    if (selectStmt != null) {
                        selectStmt.close();
                    }
                    if (updateStmt != null) {
                        updateStmt.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Error occured in updatePKConstraintNameForArchiveTables()1", e);
        }
    }
        /**
         * Comments out each line of conf/database_params.conf under server.dir whose trimmed text
         * starts with superuser_pass, by prefixing #. The whole file is read into memory first and
         * written back only after a complete read, so a read error leaves the file as it was. A
         * rerun changes nothing, because the commented lines now start with #.
         */
        private void removeSuperUserPass() {
        try {
            logger.log(Level.INFO, "Starting removeSuperUserPass()");
            String databaseParamsPath = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "database_params.conf";
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new FileReader(databaseParamsPath))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().startsWith("superuser_pass")) {
                        line = "#" + line;
                        logger.log(Level.INFO, "superuser_pass found and commented");
                    }
                    lines.add(line);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error reading the databaseparams file", e);
                // Do not overwrite the file with partial content
                return;
            }

            // Files.write rewrites every collected line in UTF-8, each followed by the platform
            // line separator, replacing the original file contents.
            Files.write(Paths.get(databaseParamsPath), lines);
            logger.log(Level.INFO, "removeSuperUserPass() completed");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occured in removeSuperUserPass()", e);
        }
    }
        
    private void updateSkypeColumnVisibility() {
        logger.log(Level.INFO, "Starting updateSkypeColumnVisibility");
        try {
            // Joins SkypeColumnConfiguration to SkypeCVConfig on CV_ID to find the
            // count(UNIQUE_ID) column of the IM Activities Summary view. The SQL is logged before
            // the fetch so the exact selection is visible.
            SelectQuery query = new SelectQueryImpl(Table.getTable("SkypeColumnConfiguration"));
            query.addSelectColumn(Column.getColumn("SkypeColumnConfiguration", "*"));
            query.addSelectColumn(Column.getColumn("SkypeCVConfig", "*"));
            query.addJoin(new Join("SkypeColumnConfiguration","SkypeCVConfig", new String[]{"CV_ID"}, new String[]{"CV_ID"} , Join.INNER_JOIN));
            Criteria criteria =  new Criteria(Column.getColumn("SkypeCVConfig", "CV_NAME"), "IM Activities Summary",  QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("SkypeColumnConfiguration", "COLUMNNAME"), "count(UNIQUE_ID)",  QueryConstants.EQUAL));
            query.setCriteria(criteria);
            logger.log(Level.INFO, "SkypeColumnConfiguration Row that need to be updated " + RelationalAPI.getInstance().getSelectSQL(query));
            DataObject dObj = CommonUtil.getPersistenceLite().get(query);
            if(dObj != null) {
                // Only the first matching row has VISIBLE set to 1, even if the join returns
                // several. Errors are only printed, and the closing log line is written either
                // way.
                Row r = dObj.getFirstRow("SkypeColumnConfiguration");
                logger.log(Level.INFO, "SkypeColumnConfiguration Row that need to be updated " + r);
                if(r != null) {
                    r.set("VISIBLE", 1);
                    dObj.updateRow(r);
                    CommonUtil.getPersistenceLite().update(dObj);
                }
            }
    } catch (Exception e) {
        e.printStackTrace();
    }
    logger.log(Level.INFO, "Ending updateSkypeColumnVisibility");
    }

    private void deleteZohoCreatorProps()
    {
        try
        {
            // Deletes this properties file under server.dir/conf when it loads successfully but
            // has no ID key; a file that contains ID is kept. A missing file makes
            // Files.newInputStream throw NoSuchFileException, which is logged at SEVERE.
            String zcFileDir = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "ZohoCreator.properties";
            Properties zcProps = new Properties();
            try (InputStream zcStream = Files.newInputStream(Paths.get(zcFileDir))) {
                zcProps.load(zcStream);
            }
            if (!zcProps.containsKey("ID"))
            {
                File zcFile = new File(zcFileDir);
                if (zcFile.delete())
                {
                    logger.log(Level.INFO,"ZohoCreator.properties deleted successfully");
                }
                else
                {
                    logger.log(Level.INFO,"Failed to delete ZohoCreator.properties");
                }
            }
        } catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exceprion occured in deleteZohoCreatorProps", e);
        }
    }

    /**
     * Records one successful upgrade in O365PPMUpgradeDetails for toBuild, with UPDATED_TIME in
     * epoch milliseconds and UPGRADE_TYPE 0. If a row for the same TO_BUILD already exists,
     * nothing is added, so repeated runs for one target build keep a single record. The throws
     * clause never fires, because every exception is caught and logged.
     */
    private void addO365PPMUpgradeDetails(int updatedBuild,int toBuild) throws Exception
    {
        logger.log(Level.INFO, "Entering addO365PPMUpgradeDetails");
        try
        {
            DataObject dataObject = DataAccess.get("O365PPMUpgradeDetails",new Criteria(Column.getColumn("O365PPMUpgradeDetails","TO_BUILD"),toBuild,QueryConstants.EQUAL));
            if(dataObject.isEmpty())
            {
                Row row = new Row("O365PPMUpgradeDetails");
                row.set("UPDATED_BUILD",updatedBuild);
                row.set("TO_BUILD",toBuild);
                row.set("UPDATED_TIME",System.currentTimeMillis());
                row.set("IS_SUCCESS",true);
                row.set("UPGRADE_TYPE",0);
                dataObject.addRow(row);
                DataAccess.add(dataObject);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,"Unexpected error occured in addO365PPMUpgradeDetails ", e);
        }
        logger.log(Level.INFO, "Exiting addO365PPMUpgradeDetails");
    }
    /**
     * On Postgres only, replaces the ECTag using the key from ECTagGenerator.getUniqueKey through
     * ECTagModifierUtil.modifyECTag. Persistence configurations are reloaded first, so DBName
     * reflects the configuration files as they are now. Other databases log and return; failures
     * only print a stack trace.
     */
    private void updateEcTag() {
        try {
            logger.log(Level.INFO, "Going to modify ECTag...");
            PersistenceInitializer.loadPersistenceConfigurations();
            String dbType = PersistenceInitializer.getConfigurationValue("DBName");
            if (!dbType.equalsIgnoreCase("postgres")) {
                logger.log(Level.INFO, "ECTag modification skipped, since " + dbType + " not supported.");
                return;
            }
            ECTagModifierUtil.modifyECTag(ECTagGenerator.getUniqueKey());
            logger.log(Level.INFO, "ECTag modified successfully.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
        
        /**
         * Runs only against the bundled database. It changes the superuser password first and the
         * ERP user's password second, each to a random value. The two calls are independent and
         * each catches its own errors, so a failure of the first does not prevent the second.
         */
        private void updateInBuildDBUsersPassword() {
        logger.log(Level.INFO, "Started updateInBuildDBUsersPasswords");
        try {
            if (RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {
                updateSuperUserPassword();
                updateUserPassword();
            } else {
                logger.log(Level.INFO, "Going to skip password change as database used is not inbuild database");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while changing database users password to random", ex);
        }

    }

    /**
     * Changes the postgres superuser password to a fresh value from
     * PersistenceUtil.generateRandomPassword, using ChangePassword with the current database
     * adapter. The current password passed in is the built-in one unless the lookup below replaces
     * it.
     */
    private void updateSuperUserPassword() {
        try {
            logger.log(Level.INFO, "Going to change database super user password");
            String superUserName = "postgres";
            String superUserPass = "<DEFAULT_SUPERUSER_PASSWORD>";
            String newPassword = PersistenceUtil.generateRandomPassword();
            // Use the superuser password stored in the database when it differs from the default one.
            String Dbpassword = PostgresUtil.getSuperUserPasswordFromDB();
            if(Dbpassword != null && !Dbpassword.equals(superUserPass)) {
                logger.log(Level.INFO, "Changing Password for user Postgres as password does not match");
                superUserPass = Dbpassword;
            }
            DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
            // The audit step runs only after ChangePassword reports success. A failed change
            // leaves DBCredentialsAudit untouched and is only logged at INFO.
            if (ChangePassword.changePassword(dbAdapter, superUserName, superUserPass, newPassword)) {
                logger.log(Level.INFO, "DB Super user password change succeeded");
                Criteria superUserPassCriteria = new Criteria(Column.getColumn("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL);
                DataObject superUserPassDataObj = CommonUtil.getPersistence().get("DBCredentialsAudit", superUserPassCriteria);
                // A row is inserted only when no postgres row exists yet. An existing row is not
                // updated with newPassword, so DBCredentialsAudit holds the password from the
                // first successful rotation only.
                if (superUserPassDataObj.isEmpty()) {
                    logger.log(Level.INFO, "DB superUserPassDataObj is Empty");
                    DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                    Row row = new Row("DBCredentialsAudit");
                    row.set("USERNAME", "postgres");
                    row.set("PASSWORD", newPassword);
                    row.set("LAST_MODIFIED_TIME", new Timestamp(System.currentTimeMillis()));
                    dataObject.addRow(row);
                    CommonUtil.getPersistence().add(dataObject);
                    logger.log(Level.INFO, "Super User Password updated in DB");
                }
            } else {
                logger.log(Level.INFO, "DB Super user password change failed");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while changing Super user password to random", ex);
        }
    }

    /**
     * This method changes the password of the bundled postgres ERP user to a random one.
     */
    private void updateUserPassword() {
        try {
            // Reloads the configurations before reading DBName, and only Postgres proceeds. Unlike
            // the superuser change, the current ERP user password is always taken as the built-in
            // value. The new random password is only passed to ChangePassword and is not stored by
            // this method.
            PersistenceInitializer.loadPersistenceConfigurations();
            String dbName = PersistenceInitializer.getConfigurationValue("DBName");
            if (dbName.equalsIgnoreCase("postgres")) {
            logger.log(Level.INFO, "Going to change database ERP user password");
            String erpUserName = "exchangereporter";
            String erpUserPass = "<DEFAULT_ERP_USER_PASSWORD>";
            String newPassword = PersistenceUtil.generateRandomPassword();
            DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
            if (ChangePassword.changePassword(dbAdapter, erpUserName, erpUserPass, newPassword)) {
                    logger.log(Level.INFO, "DB user password change succeeded");
                } else {
                    logger.log(Level.INFO, "DB user password change failed");
            }
            } else {
                logger.log(Level.INFO, "ERP user password change skipped");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while changing user password to random", ex);
        }
    }

    /**
     * This method sets the archive size to null where it is 0 and the archive state is not set.
     */
    private void updateArchiveSize() {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ArchiveMailbox");
            updateQuery.setUpdateColumn("ARCHIVE_SIZE", null);
            // Both conditions must hold. A row with size 0 and a null state becomes null and null,
            // while a row with size 0 and a non-null ARCHIVE_STATE keeps its 0.
            updateQuery.setCriteria(new Criteria(Column.getColumn("ArchiveMailbox", "ARCHIVE_SIZE"), 0L, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ArchiveMailbox", "ARCHIVE_STATE"), null, QueryConstants.EQUAL)));
            CommonUtil.getPersistenceLite().update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error occurred in updateArchiveSize()", e);
        }

    }

    /**
     * Removes the entry of IS_TECH_SYNC_COMPLETE if AD 360 is integrated
     */
    private void removeTechnicianSyncParamEntry() {
        try {
            // Written with full class names because this file imports a different CommonUtil from
            // the server util package. The product param is removed only when the integration
            // check returns true.
            if (com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated("CalvoDex AD360")) {
                com.calvodex.ads.fw.util.CommonUtil.removeProductParam(com.calvodex.ads.fw.util.CommonUtil.getProductId(), "IS_TECH_SYNC_COMPLETE");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error occurred in removeTechnicianSyncParamEntry() ", e);
        }
    }

    /**
     * This method adds the ARCHIVE_SIZE column to all the lookup tables of MailboxDaily.
     */
    public void altermailboxdaily() {
        Connection conn = null;
        String query = null;
        try {
            logger.log(Level.INFO, "altermailboxdaily started");
            conn = RelationalAPI.getInstance().getConnection();
            // Selects the non-deleted ERP_MetaTable rows for MailboxDaily whose LOOKUP_TABLE_NAME
            // differs from MailboxDaily. Only those lookup tables are altered, never MailboxDaily
            // itself.
            Criteria cri = new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), false, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("ERP_MetaTable", "TABLE_NAME"), "MailboxDaily", QueryConstants.EQUAL));
            cri= cri.and(new Criteria(Column.getColumn("ERP_MetaTable", "LOOKUP_TABLE_NAME"), "MailboxDaily", QueryConstants.NOT_EQUAL));
            DataObject dao = CommonUtil.getPersistence().get("ERP_MetaTable", cri);
            if (dao != null && !dao.isEmpty()) {
                Iterator<Row> iter = dao.getRows("ERP_MetaTable");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    if (row != null) {
                        String tablename = (String) row.get("LOOKUP_TABLE_NAME");
                        // DBName is read again for every row. SQL Server's ALTER TABLE ADD takes
                        // no COLUMN keyword, while the other databases use ADD COLUMN; both forms
                        // add a nullable BIGINT ARCHIVE_SIZE.
                        String dbType = PersistenceInitializer.getConfigurationValue("DBName");
                        if ("mssql".equalsIgnoreCase(dbType)) {
                            query = "ALTER TABLE " + tablename + " ADD ARCHIVE_SIZE BIGINT";
                        } else {
                            query = "ALTER TABLE " + tablename + " ADD COLUMN ARCHIVE_SIZE BIGINT";
                        }
                        // All ALTERs share the single connection opened above, which is closed in
                        // finally. executequery swallows its own errors, so a table that already
                        // has the column only prints a stack trace and the loop continues.
                        this.executequery(conn, query);
                    }
                }
            }
            logger.log(Level.INFO, "altermailboxdaily completed successfully");
        } catch (Exception e) {
            logger.log(Level.INFO, "Error occured in altermailboxdaily()");
            e.printStackTrace();
        } finally {

            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                conn = null;
                ex.printStackTrace();
            }
        }
    }

    /**
     * Method to update column configurations for the MS SQL version of ERP
     */
    private void updateMssqlColumnConfiguration() {
        logger.log(Level.INFO, "updating ColumnConfiguration starts.. ");
        try {
            String dbType = PersistenceInitializer.getConfigurationValue("DBName");
            if ("mssql".equalsIgnoreCase(dbType)) {
                // On MSSQL only, for each of the three columns, ColumnConfiguration rows whose
                // COLUMNNAME is the expression CONVERT(VARCHAR(8000),<column>) are reset to the
                // bare column name, and COLUMNALIAS gets the same name. For example,
                // CONVERT(VARCHAR(8000),DEST_FOLDER_PATH) becomes DEST_FOLDER_PATH. One UPDATE is
                // issued per column.
                String columnNames[] = {"SOURCE_ITEM_SUBJECT_LIST",
                    "DEST_FOLDER_PATH",
                    "SRC_FOLDER_PATH_LIST"
                };
                for (int i = 0; i < columnNames.length; i++) {
                    String columnName = columnNames[i];
                    UpdateQuery updateQuery = new UpdateQueryImpl("ColumnConfiguration");
                    updateQuery.setCriteria(new Criteria(Column.getColumn("ColumnConfiguration", "COLUMNNAME"), "CONVERT(VARCHAR(8000)," + columnName + ")", QueryConstants.EQUAL));
                    updateQuery.setUpdateColumn("COLUMNALIAS", columnName);
                    updateQuery.setUpdateColumn("COLUMNNAME", columnName);
                    DataAccess.update(updateQuery);
                }
            }
            logger.log(Level.INFO, "updating ColumnConfiguration ends.. ");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while updating ColumnConfiguration  errorMessage: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * This method appends the TLSv1.2 protocol lines to the elasticsearch yaml file if they are missing
     */
    public void appendLinesToYaml(String productHome) {
        try {
            String filePath = productHome + File.separator + "elasticsearch" + File.separator + "config" + File.separator + "elasticsearch.yml";
            // Read the file and check if the lines already exist
            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // Any existing line containing [TLSv1.2] turns the append off, so running this again
            // does not duplicate the two settings. The file is still rewritten in both cases, with
            // every line ending in a newline character.
            Boolean updateFile = true;
            // Read the contents of the file
            while ((line = reader.readLine()) != null) {
                if (line.contains("[TLSv1.2]")) {
                    updateFile = false;
                }
                stringBuilder.append(line).append("\n");
            }
            reader.close();
            if (updateFile) {

                // Restrict the HTTP and transport layers to TLSv1.2. They are appended after all
                // existing content, at the end of the YAML file.
                String line1 = "searchguard.ssl.http.enabled_protocols: [TLSv1.2]";
                String line2 = "searchguard.ssl.transport.enabled_protocols: [TLSv1.2]";

                // Append the new lines to the content
                stringBuilder.append(line1).append("\n");
                stringBuilder.append(line2).append("\n");
            }
            // Write the updated content back to the file
            BufferedWriter writer = new BufferedWriter(new FileWriter(filePath));
            writer.write(stringBuilder.toString());
            writer.close();

        } catch (IOException e) {
            logger.log(Level.INFO, "Error occurred in appendLinesToYaml() ", e);
        }
    }

    /**
     * This method creates a list of new monitors that need to be created in case of an upgrade
     */
    public void createNewMonitors(ArrayList<String> monitorNameList, String type, Boolean criteria) {
        try {
            logger.log(Level.INFO, "Creating new monitor starts : " + monitorNameList);
            String fileName = "";
            // The file is conf/erp/monitor/DefaultMonitors.xml when type is monitoring (ignoring
            // case) and conf/erp/audit/monitor.xml for any other value. The backslashes in the
            // literal are Windows path separators.
            if (type.equalsIgnoreCase("monitoring")) {
                fileName = System.getProperty("server.dir") + File.separator + "conf\\erp\\monitor\\DefaultMonitors.xml";
            } else {
                fileName = System.getProperty("server.dir") + File.separator + "conf\\erp\\audit\\monitor.xml";
            }
            Persistence persistence = CommonUtil.getPersistence();
            DataObject orgDataObj = persistence.get("Organizations", (Criteria) null);
            Iterator iterator = orgDataObj.getRows("Organizations");
            while (iterator.hasNext()) {
                Row tempRow = (Row) iterator.next();
                Long orgID = (Long) tempRow.get("ORG_ID");
                // Each organization filters its own shallow copy of the requested names, so one
                // organization's server-based pruning never affects the next.
                ArrayList<String> tempMonitorNameList = (ArrayList<String>) monitorNameList.clone();
                boolean isServerSupport = true;
                //when criteria is false, the monitors are filtered by the server versions of the org
                if (!criteria) {
                    // Counts the organization's servers whose SERVER_VERSION contains 15 (stored
                    // in server13) and 14 (stored in server10). For example, one version 15 server
                    // and no version 14 server keep only the monitors without the _10 suffix; the
                    // reverse keeps only the _10 monitors; both kinds keep the whole list.
                    int server13 = CommonUtil.getCount("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), 15, QueryConstants.CONTAINS)));
                    int server10 = CommonUtil.getCount("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), 14, QueryConstants.CONTAINS)));

                    //If there are no matching servers, no need to add any monitors.
                    if (server13 == 0 && server10 == 0) {
                        tempMonitorNameList = new ArrayList<>();
                        isServerSupport = false;
                    } else {
                        //without version 14 servers, the monitors which end with _10 will be removed.
                        if (server10 == 0) {
                            tempMonitorNameList.removeIf(monitorName1 -> monitorName1.endsWith("_10"));
                        }

                        //without version 15 servers, only the monitors which end with _10 are kept.
                        if (server13 == 0) {
                            tempMonitorNameList.removeIf(monitorName1 -> !(monitorName1.endsWith("_10")));
                        }
                    }
                }
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // The XML is parsed again for each organization, because the removals below change
                // the document and each organization needs its own filtered copy.
                Document document = factory.newDocumentBuilder().parse(fileName);
                Element rootElement = document.getDocumentElement();
                NodeList nodeList = document.getElementsByTagName("Reports");
                
                // Removing a node shrinks the live NodeList from getElementsByTagName, so j is
                // decremented to look at the same index again. For example, with titles A, B and C
                // and only C wanted: A is removed at j=0, B moves to 0 and is removed, then C
                // moves to 0 and is kept.
                for (int j = 0; j < nodeList.getLength(); j++) {
                    Element element = (Element) nodeList.item(j);
                    String monitorName = element.getAttribute("title");
                    if (!tempMonitorNameList.contains(monitorName)) {
                        rootElement.removeChild(element);
                        j--;
                    }
                }
                InputStream inputStream = new XMLTransformer().convertToSAX(document);
                InputSource inputSource = new InputSource(inputStream);
                // The filtered DOM is turned into SAX input and then into a DataObject, so only
                // the kept Reports elements reach AuditReportConfigCreator.
                DataObject dataObject = Xml2DoConverter.transform(inputSource);
                // skip the orgs without matching servers
                if(!criteria && !isServerSupport){
                    continue;
                }
                // Monitors are created per organization from its filtered DataObject. The only
                // catch is outside the loop, so an exception for one organization means no later
                // organization is processed.
                AuditReportConfigCreator.createDefaultMonitors(orgID, dataObject, true, null);
            }
            logger.log(Level.INFO, "Creating new monitor ends :" + monitorNameList);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * This method is called in post patch to delete the SERVER folder present under the patch directories,
     * so that the jars in it are not parsed.
     */
    private void deleteLibFolderFromPatch() {
        try {
            logger.log(Level.INFO, "deleteLibFolderFromPatch() -> Going to check and delete SERVER folder under Patch directory");
            String patchFolder = PPMUtil.getProductHome() + File.separator + "Patch";
            File patch = new File(patchFolder);
            if (patch.exists()) {
                // Looks only at entries of the Patch folder whose name contains the fixed product
                // string. listFiles also returns plain files, but a plain file has no SERVER
                // child, so the exists check skips it.
                File[] directories = patch.listFiles((File file, String filename) -> {
                    if (filename.contains("CalvoDex_Exchange_Reporter_Plus")) {
                        return true;
                    }
                    return false;
                });
                
                for (File dir : directories) {
                    File libPath = new File(dir.getAbsolutePath() + File.separator + "SERVER");
                    if (libPath.exists()) {
                        logger.log(Level.INFO, "deleteLibFolderFromPatch() -> Deleting files/folder " + libPath.getAbsolutePath());
                        // Deletion failures are caught per directory, so one SERVER folder that
                        // cannot be removed does not stop the others.
                        try {
                            FileUtils.deleteDirectory(libPath);
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Error in deleteLibFolderFromPatch() ", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error occurred in deleteLibFolderFromPatch() ", e);
        }
    }

    /**
     * This method updates the class names of SyslogForwarder and SplunkForwarder to their new packages.
     */
    private void updateLogForwarderClazz(){
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSLogForwardConfig");
            // Rewrites FORWARDER_CLASS from the old syslog forwarder class name to the one under
            // the onpremise.logging package. Rows that already hold the new name are not matched,
            // so a rerun changes nothing.
            updateQuery.setCriteria(new Criteria(Column.getColumn("ADSLogForwardConfig", "FORWARDER_CLASS"), "com.calvodex.ads.fw.logforward.impl.SyslogForwarder", QueryConstants.EQUAL, false));
            updateQuery.setUpdateColumn("FORWARDER_CLASS", "com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SyslogForwarder");
            DataAccess.update(updateQuery);

            // A separate query handles the Splunk forwarder. If the first update throws, this one
            // is skipped, and only a WARNING without the exception is logged.
            updateQuery = new UpdateQueryImpl("ADSLogForwardConfig");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ADSLogForwardConfig", "FORWARDER_CLASS"), "com.calvodex.ads.fw.logforward.impl.SplunkForwarder", QueryConstants.EQUAL, false));
            updateQuery.setUpdateColumn("FORWARDER_CLASS", "com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SplunkForwarder");
            DataAccess.update(updateQuery);
        }catch (Exception e){
            logger.log(Level.WARNING,"Error in updating the log forwarding class");
        }

    }
    /**
     * This method executes the given update query on the given connection.
     */
    public void executequery(Connection conn, String query) {
        Statement stmt = null;
        try {

            logger.log(Level.INFO, "executing query: " + query);
            stmt = conn.createStatement();
            // Failures are printed and swallowed, so the caller cannot tell whether the statement
            // ran. Only the Statement is closed here; the connection stays open and belongs to the
            // caller.
            stmt.executeUpdate(query);
            logger.log(Level.INFO, "Query execution completed");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                stmt = null;
                e.printStackTrace();
            }
        }
    }
    /**
     * Drops one table over a fresh connection with a raw DROP TABLE whose text includes a trailing
     * semicolon. Errors from the DROP itself are printed and swallowed; only an exception while
     * closing the statement or connection leaves through the throws clause.
     */
    public void dropTable(String tableName) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        String query = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();

            query = "DROP TABLE " + tableName + ";";
            logger.log(Level.INFO, "executing query: " + query);
            stmt.executeUpdate(query);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }
    private void dropTemporaryTables() {
        try {
            // The raw information_schema cleanup runs first. Then every table registered in
            // TableDetails whose name contains _temp_1 is dropped through DataAccess, each in its
            // own try so one failure does not stop the rest.
            dropNonMickeyTempTables();
            logger.log(Level.INFO,"dropTemporaryTable Starts...");
            String table = "_temp_1";
            SelectQuery sq = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("TableDetails"));
            sq.addSelectColumn(Column.getColumn(null,"*"));
            Criteria c = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"),table,QueryConstants.CONTAINS);
            sq.setCriteria(c);
            DataObject dropTables = DataAccess.get(sq);
            Iterator<Row> iterator = dropTables.getRows("TableDetails");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                try {
                    DataAccess.dropTable(row.get("TABLE_NAME").toString());
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
            logger.log(Level.INFO,"dropTemporaryTable ends...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * This method drops the tables whose names contain one of:
     * externaluser_temp_1, externaldomain_temp_1, externaluser_1, externaldomain_1, rawrcvdtraf_1, rawsenttraf_1
     * */
    private void dropNonMickeyTempTables() throws Exception{
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            logger.log(Level.INFO,"dropNonMickeyTempTables starts");
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            // Each fragment is matched with a percent sign on both sides, so it can appear
            // anywhere in a table name. The underscores also act as LIKE wildcards, so
            // externaluser_1 matches externaluserx1 as well.
            String[] tables = {"externaluser_temp_1","externaldomain_temp_1","externaluser_1","externaldomain_1","rawrcvdtraf_1","rawsenttraf_1"};
            for (int i = 0; i < tables.length; i++) {
                int cnt = 0;
                String query = "SELECT table_name FROM information_schema.tables WHERE table_name like '%" + tables[i] + "%'";
                rs = stmt.executeQuery(query);
                while (rs.next()) {
                    // dropTable opens its own connection for each drop, so this shared statement's
                    // result set keeps being read while tables disappear. JDBC looks up the
                    // TABLE_NAME label without regard to case, so it matches the lowercase
                    // table_name column selected.
                    dropTable(rs.getString("TABLE_NAME"));
                }
            }
            logger.log(Level.INFO,"dropNonMickeyTempTables ends");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Converts an XML data file into a DataObject and adds its rows through DataAccess. Any
     * conversion or insert error is only printed, so the caller cannot detect a failed load.
     */
    private void loadXmlToDB(String xmlFile){
        logger.log(Level.INFO,"loadXmlToDB: "+xmlFile);
        try {
            DataObject dataObj = Xml2DoConverter.transform(xmlFile);
            DataAccess.add(dataObj);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     *To update the PowerShellMonitor table to avoid TestUserMissing error
     */
    public static void updateTestUserMissingError() {
        try {
            // Clears STATUS and ERROR_CODE to null on every PowerShellMonitor row whose ERROR_CODE
            // is 409. Rows with any other error code are not touched.
            UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellMonitor");
            updateQuery.setUpdateColumn("STATUS", null);
            updateQuery.setUpdateColumn("ERROR_CODE", null);
            Criteria c = new Criteria(Column.getColumn("PowerShellMonitor", "ERROR_CODE"), 409, QueryConstants.EQUAL);
            updateQuery.setCriteria(c);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method creates a list of new custom reports that are newly added
     */
    public void createNewCustomReports(ArrayList<String> monitorNameList) {
        try {
            logger.log(Level.INFO, "Creating new custom reports starts");
            String fileName = System.getProperty("server.dir") + File.separator + "conf\\erp\\DefaultCustomReports.xml";
            Persistence persistence = CommonUtil.getPersistence();
            DataObject orgDataObj = persistence.get("Organizations", (Criteria) null);
            Iterator iterator = orgDataObj.getRows("Organizations");
            while (iterator.hasNext()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                Document document = factory.newDocumentBuilder().parse(fileName);
                Element rootElement = document.getDocumentElement();
                NodeList nodeList = document.getElementsByTagName("Reports");
                
                // As in createNewMonitors, j-- compensates for the live NodeList shrinking after
                // each removal.
                for (int j = 0; j < nodeList.getLength(); j++) {
                    Element element = (Element) nodeList.item(j);
                    String monitorName = element.getAttribute("title");
                    if (!monitorNameList.contains(monitorName)) {
                        rootElement.removeChild(element);
                        j--;
                    }
                }
                InputStream inputStream = new XMLTransformer().convertToSAX(document);
                InputSource inputSource = new InputSource(inputStream);
                DataObject dataObject = Xml2DoConverter.transform(inputSource);
                // The organization row is taken after the document is built. Each loop pass still
                // consumes exactly one organization, so each filtered document is paired with one
                // ORG_ID.
                Row tempRow = (Row) iterator.next();
                Long orgID = (Long) tempRow.get("ORG_ID");
                AuditReportConfigCreator.createDefaultMonitors(orgID, dataObject, true,null);
            }
            logger.log(Level.INFO, "Creating new custom reports ends");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void preInstallChanges() {
        try {
            logger.log(Level.INFO, "Pre InstallChanges Starts");
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            logger.log(Level.INFO, "Database Server Name:" + dbServerName);
            // A null DBName skips all renaming. On Postgres nothing is renamed, because the files
            // with the base names already serve Postgres; the other branches move those files
            // aside under _postgres names.
            if (dbServerName != null) {
                if (dbServerName.equalsIgnoreCase("postgres")) {
                    //Do Nothing
                } else {
                    String[] oldName;
                    String[] newName;
                    if (dbServerName.equalsIgnoreCase("mssql")) {
                        // Names pair with newName by index. Each base file is first moved aside to
                        // its _postgres name, then the _mssql file takes the base name; for
                        // example, column-configuration.xml goes to
                        // column-configuration_postgres.xml, then column-configuration_mssql.xml
                        // goes to column-configuration.xml. The order inside each array matters,
                        // because the second rename needs the base name freed by the first.
                        // in-memory.xml is moved to in-memory_mysql_postgres.xml.
                        oldName = new String[]{"column-configuration.xml", "column-configuration_mssql.xml", "cv-config.xml", "cv-config_mssql.xml", "element.xml", "element_mssql.xml", "schedule-element.xml", "schedule-element_mssql.xml", "aggregation-table.xml", "aggregation-table_mssql.xml", "column-report-navigation-map.xml", "column-report-navigation-map_mssql.xml", "in-memory.xml", "in-memory_mssql.xml"};
                        newName = new String[]{"column-configuration_postgres.xml", "column-configuration.xml", "cv-config_postgres.xml", "cv-config.xml", "element_postgres.xml", "element.xml", "schedule-element_postgres.xml", "schedule-element.xml", "aggregation-table_postgres.xml", "aggregation-table.xml", "column-report-navigation-map_postgres.xml", "column-report-navigation-map.xml", "in-memory_mysql_postgres.xml", "in-memory.xml"};
                    } else {
                        // MySQL and any other non-Postgres value take this path: the same two-step
                        // renames for six files using the _mysql variants. in-memory.xml is not
                        // touched on this path.
                        oldName = new String[]{"column-configuration.xml", "column-configuration_mysql.xml", "cv-config.xml", "cv-config_mysql.xml", "element.xml", "element_mysql.xml", "schedule-element.xml", "schedule-element_mysql.xml", "aggregation-table.xml", "aggregation-table_mysql.xml", "column-report-navigation-map.xml", "column-report-navigation-map_mysql.xml"};
                        newName = new String[]{"column-configuration_postgres.xml", "column-configuration.xml", "cv-config_postgres.xml", "cv-config.xml", "element_postgres.xml", "element.xml", "schedule-element_postgres.xml", "schedule-element.xml", "aggregation-table_postgres.xml", "aggregation-table.xml", "column-report-navigation-map_postgres.xml", "column-report-navigation-map.xml"};
                    }

                    String filePath = System.getProperty("server.dir")+ File.separator+"conf" + File.separator+"erp"+ File.separator;
                    renameXmlFiles(oldName, newName, filePath);
                }
            }
            logger.log(Level.INFO, "Pre InstallChanges Ends");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames filePath + oldFileName[i] to filePath + newName[i] for each index i. newName must be
     * at least as long as oldFileName; otherwise indexing throws, the catch prints it, and the
     * remaining renames are skipped.
     */
    private void renameXmlFiles(String[] oldFileName, String[] newName, String filePath) {
        try {
            logger.log(Level.INFO, "Rename filePath:" + filePath);
            int i = 0;
           
            for (Object oldName : oldFileName) {
                boolean status;
                File oldFileObject = new File(filePath + oldName);
                File newFileObject = new File(filePath +newName[i]);
                logger.log(Level.INFO, "oldFileObject: " + oldFileObject);
                logger.log(Level.INFO, "newFileObject: " + newFileObject);
                status = oldFileObject.renameTo(newFileObject);
                logger.log(Level.INFO, "File Object Renamed Status: " + status);
                // On platforms where renameTo fails because the target exists, the existing target
                // is deleted, but only when the source is also present, and then the rename is
                // retried. If the source is missing, the retry fails again and the existing target
                // stays in place.
                if (status == false) {
                    logger.log(Level.INFO,oldFileObject + "not renamed");
                    if (newFileObject.exists()) {
                        logger.log(Level.INFO,newName[i] + "already exists");
                        if (oldFileObject.exists()) {
                            logger.log(Level.INFO,oldName + "exists");
                            status = newFileObject.delete();
                            logger.log(Level.INFO,"Delete status" + status);
                        }
                        status = oldFileObject.renameTo(newFileObject);
                        logger.log(Level.INFO,"Rename status:" + status);
                    }
                }
                i++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same rename-with-retry as the three-argument overload, but source and target names resolve
     * against separate directories, so files can move between folders. File.renameTo may not move
     * a file across file systems; such a failure shows only as a false status in the log.
     */
    private void renameXmlFiles(String[] oldFileName, String[] newName, String oldFilePath, String newFilePath) {
        try {
            logger.log(Level.INFO, "Rename oldFilePath:" + oldFilePath);
            logger.log(Level.INFO, "Rename newFilePath:" + newFilePath);
            int i = 0;
            
            for (Object oldName : oldFileName) {
                boolean status;
                File oldFileObject = new File(oldFilePath + oldName);
                File newFileObject = new File(newFilePath + newName[i]);
                logger.log(Level.INFO, "oldFileObject: " + oldFileObject);
                logger.log(Level.INFO, "newFileObject: " + newFileObject);
                status = oldFileObject.renameTo(newFileObject);
                logger.log(Level.INFO, "File Object Renamed Status: " + status);
                if (status == false) {
                    logger.log(Level.INFO,oldFileObject + "not renamed");
                    if (newFileObject.exists()) {
                        logger.log(Level.INFO,newName[i] + "already exists");
                        if (oldFileObject.exists()) {
                            logger.log(Level.INFO,oldName + "exists");
                            status = newFileObject.delete();
                            logger.log(Level.INFO,"Delete status" + status);
                        }

                        status = oldFileObject.renameTo(newFileObject);
                        logger.log(Level.INFO,"Rename status:" + status);
                    }
                }
                logger.log(Level.INFO,"rename finished:");
                i++;
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads one key from conf/product.conf under product.home, or server.home if that is unset.
     * Returns null when the file exists but lacks the key. When the file is missing or unreadable,
     * the initial new String() is returned instead. installPatch parses the result with
     * Long.valueOf.
     */
    public static String getBuildProperty(String buildProperty) {
        String propertyValue = new String();
        String productHome = System.getProperty("product.home");
        if (productHome == null) {
            productHome = System.getProperty("server.home");
        }
        String fileHome = productHome + File.separator + "conf";
        Properties installProp = new Properties();
        File installFile;
        try {
            installFile = new File(fileHome + File.separator + "product.conf");
            if (installFile.exists()) {
                try (FileInputStream fis = new FileInputStream(installFile)) {
                    installProp.load(fis);
                }
                propertyValue = installProp.getProperty(buildProperty);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return propertyValue;
    }

    /**
     * Load, modify and store of conf/product.conf. Other keys are kept, but Properties.store
     * rewrites the file with a timestamp comment and without the original comments or key order. A
     * missing file is not created, so the change is silently skipped.
     */
    private static void setBuildProperty(String buildProperty, String value) {
        String propertyValue = new String();
        String productHome = System.getProperty("product.home");
        if (productHome == null) {
            productHome = System.getProperty("server.home");
        }
        String fileHome = productHome + File.separator + "conf";
        Properties installProp = new Properties();
        File installFile;
        try {
            installFile = new File(fileHome + File.separator + "product.conf");
            if (installFile.exists()) {
                try (FileInputStream fis = new FileInputStream(installFile)) {
                    installProp.load(fis);
                }
                installProp.setProperty(buildProperty, value);
                try (FileOutputStream fos = new FileOutputStream(installFile)) {
                    installProp.store(fos, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each entry directly under srcPath into destPath under the same name, but only when
     * product.processor_architecture in product.conf is 64. Subfolders are not copied recursively:
     * copyFile cannot open a folder as a stream, so they are logged as not copied. A missing
     * source folder is only logged.
     */
    public void copyNative_x64(String srcPath, String destPath) {
        try {
            String productArchitecture = ERPDefaultPostProcessor.getBuildProperty("product.processor_architecture");
            if (productArchitecture != null && productArchitecture.equals("64")) {
                logger.log(Level.INFO, "Copying 64 bit Native Folder");
                File srcFile = new File(srcPath);
                File destFile = new File(destPath);
                if (srcFile.exists()) {
                    String[] filesExists = srcFile.list();
                    for (int i = 0; i < filesExists.length; i++) {
                        boolean copied = copyFile(new File(srcFile, filesExists[i]), new File(destFile, filesExists[i]));
                        if (copied == false) {
                            logger.log(Level.INFO,"File not copied::" + (filesExists[i]));
                        }
                    }
                } else {
                    logger.log(Level.INFO,"Directory :" + srcPath + " does not exists..");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same architecture check and flat copy as copyNative_x64, with fixed folders: bin/system64
     * under the product home is copied into bin.
     */
    private void copyBin_x64() {
        try {
            String processorArchitecture = getBuildProperty("product.processor_architecture");
            if (processorArchitecture != null && processorArchitecture.equals("64")) {
                logger.log(Level.INFO, "Copying 64 bit Bin folder..");
                String productHome = System.getProperty("product.home");
                if (productHome == null) {
                    productHome = System.getProperty("server.home");
                }
                String srcPath = productHome + File.separator + "bin" + File.separator + "system64";

                String destPath = productHome + File.separator + "bin";
                File srcFile = new File(srcPath);
                File destFile = new File(destPath);
                if (srcFile.exists()) {
                    String[] filesExists = srcFile.list();
                    for (int i = 0; i < filesExists.length; i++) {
                        boolean copied = copyFile(new File(srcFile, filesExists[i]), new File(destFile, filesExists[i]));
                        if (copied == false) {
                            logger.log(Level.INFO,"File not copied::" + (filesExists[i]));
                        }
                    }
                } else {
                    logger.log(Level.INFO,"Directory :" + srcPath + " does not exists..");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams in to out in 10 KB chunks, creating or overwriting out. Returns true when in does
     * not exist, since nothing is attempted then; returns false only when opening, reading or
     * writing throws. A failure while closing the streams is logged, but the result is still true.
     */
    public boolean copyFile(File in, File out) {
        int BUFFER = 10 * 1024;
        FileInputStream input = null;
        FileOutputStream output = null;
        BufferedInputStream binput = null;
        try {
            byte[] data = new byte[BUFFER];
            if (in.exists()) {
                input = new FileInputStream(in);
                output = new FileOutputStream(out);
                binput = new BufferedInputStream(input, BUFFER);
                int count;
                // read returns -1 at end of stream. The last chunk can be shorter than BUFFER, so
                // only count bytes are written each time.
                while ((count = binput.read(data, 0, BUFFER)) != -1) {
                    output.write(data, 0, count);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
                if (binput != null) {
                    binput.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO,"Exception has occured while closing the streams :" + e);
            }
        }
        return true;
    }

    /**
     * Brings every lookup table of schemaTable up to the schema table's column set. For each table
     * from getTableList, any schema column the table's metadata lacks is added with the same name,
     * description, type, max length and nullability. Defaults and constraints are not copied. One
     * ALTER per table carries all of its missing columns.
     */
    private void addNewColumns(final String schemaTable) {
        logger.log(Level.INFO,"addNewColumns starts for table :" + schemaTable);
        try {
            TableDefinition schemaTableDef = MetaDataUtil.getTableDefinitionByName(schemaTable);
            ArrayList<String> tableList = this.getTableList(schemaTable);
            List columnList = schemaTableDef.getColumnList();
            for (int i = 0; i < tableList.size(); i++) {
                String tableName = tableList.get(i);
                AlterTableQueryImpl altQry = new AlterTableQueryImpl(tableName);
                TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                boolean runQuery = false;
                for (int j = 0; j < columnList.size(); j++) {
                    ColumnDefinition colDef = (ColumnDefinition) columnList.get(j);
                    String colName = colDef.getColumnName();
                    if (!tableDef.hasColumn(colName)) {
                        ColumnDefinition tempColDef = new ColumnDefinition();
                        tempColDef.setColumnName(colDef.getColumnName());
                        tempColDef.setDescription(colDef.getDescription());
                        tempColDef.setDataType(colDef.getDataType());
                        tempColDef.setMaxLength(colDef.getMaxLength());
                        tempColDef.setNullable(colDef.isNullable());
                        altQry.addColumn(tempColDef);
                        runQuery = true;
                    }
                }
                // Only tables with at least one missing column are altered. An exception on any
                // table ends the loop, and later tables are left as they were.
                if (runQuery) {
                    CommonUtil.getPersistence().alterTable(altQry);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logger.log(Level.INFO,"addNewColumns end for table :" + schemaTable);
    }

    /**
     * Returns LOOKUP_TABLE_NAME from each non-deleted ERP_MetaTable row whose TABLE_NAME starts
     * with schemaTable. Because this is a prefix match, other tables sharing the prefix are
     * included too. On error, the names collected so far are returned, which may be an empty list.
     */
    private ArrayList<String> getTableList(String schemaTable) {
        logger.log(Level.INFO,"getTableList starts for schema table :" + schemaTable);
        ArrayList<String> retVal = new ArrayList<String>();
        try {
            Criteria cri = new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), false, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("ERP_MetaTable", "TABLE_NAME"), schemaTable, QueryConstants.STARTS_WITH));
            DataObject dao = CommonUtil.getPersistence().get("ERP_MetaTable", cri);
            if (dao != null && !dao.isEmpty()) {
                Iterator<Row> iter = dao.getRows("ERP_MetaTable");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    if (row != null) {
                        retVal.add((String) row.get("LOOKUP_TABLE_NAME"));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logger.log(Level.INFO,"getTableList ends tableList :" + retVal);
        return retVal;
    }

    private void setAutoIncrement(String tableName, String pkColumnName) {
        logger.log(Level.INFO,"Entering setAutoIncrement tableName: " + tableName + " pkColumnName:" + pkColumnName);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String query = null;
        try {

            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            // Postgres path: creates a sequence named <table>_<pk>_sq that starts one above the
            // current maximum, makes it the column default, and ties the sequence to the column.
            // For example, a maximum of 41 gives a sequence starting at 42, and an empty table
            // (maximum null) starts at 1. A rerun fails at CREATE SEQUENCE because the name
            // exists, and the catch skips the later statements.
            if (PersistenceInitializer.getConfigurationValue("DBName").equals("postgres")) {
                logger.log(Level.INFO,"setAutoIncrement for postgres");
                String maxValue = "";
                Long maxLongValue = 0L;
                query = "select max(" + pkColumnName + ") as maxValue from " + tableName;
                logger.log(Level.INFO,"executing query: " + query);
                rs = stmt.executeQuery(query);
                // An aggregate without GROUP BY always returns exactly one row, so this loop body
                // runs once.
                while (rs.next()) {
                    maxValue = rs.getString("maxValue");
                    if (maxValue == null) {
                        maxValue = "0";
                    }
                }
                maxLongValue = Long.parseLong(maxValue) + 1;
                logger.log(Level.INFO,"setAutoIncrement maxValue " + maxLongValue);
                String sqName = tableName + "_" + pkColumnName + "_sq";
                query = "CREATE SEQUENCE " + sqName + " start " + maxLongValue + " INCREMENT BY 1";
                logger.log(Level.INFO,"executing query: " + query);
                stmt.executeUpdate(query);
                query = "ALTER TABLE " + tableName + " ALTER COLUMN " + pkColumnName + " set default nextval('" + sqName + "')";
                logger.log(Level.INFO,"executing query: " + query);
                stmt.executeUpdate(query);
                query = "ALTER SEQUENCE " + sqName + " OWNED BY " + tableName + "." + pkColumnName;
                logger.log(Level.INFO,"executing query: " + query);
                stmt.executeUpdate(query);
            } else if (PersistenceInitializer.getConfigurationValue("DBName").equals("mysql")) {
                logger.log(Level.INFO,"setAutoIncrement for mysql");
                query = "ALTER TABLE " + tableName + " MODIFY COLUMN " + pkColumnName + " BIGINT(19) NOT NULL AUTO_INCREMENT";
                logger.log(Level.INFO,"executing query: " + query);
                stmt.executeUpdate(query);
            } else if (PersistenceInitializer.getConfigurationValue("DBName").equals("mssql")) {
                logger.log(Level.INFO,"setAutoIncrement for mssql");
                // RawDistGroupTraf is dropped and recreated in one batch with an IDENTITY key, its
                // other columns and three indexes, so its existing rows are discarded.
                if ("RawDistGroupTraf".equalsIgnoreCase(tableName)) {
                    query = "drop table RawDistGroupTraf;" + "create table RawDistGroupTraf(" + "DIST_GROUP_TRAF_ID BIGINT IDENTITY(1,1) constraint [RawDistGroupTraf_PK] PRIMARY KEY," + "USER_DISTGROUPTRAF VARCHAR(255),DIST_GROUP VARCHAR(255),DATE DATETIME,VOL_OF_MSGS BIGINT DEFAULT 0," + "MESSAGE_SUBJECT VARCHAR(500));" + "CREATE INDEX RawDistGroupTraf_Idx1 ON RawDistGroupTraf(USER_DISTGROUPTRAF); " + "CREATE INDEX RawDistGroupTraf_Idx2 ON RawDistGroupTraf(DIST_GROUP); " + "CREATE INDEX RawDistGroupTraf_Idx3 ON RawDistGroupTraf(DATE)";
                    logger.log(Level.INFO,"executing query: " + query);
                    stmt.executeUpdate(query);
                } else {
                    // Other MSSQL tables: the constraint name found by getPrimaryKey is dropped,
                    // then the key column, and an INT IDENTITY column with the same name is added
                    // as primary key <table>_PK. Existing rows receive new key numbers counting
                    // from 1.
                    String pkName = getPrimaryKey(logger, tableName);
                    stmt.executeUpdate("ALTER TABLE " + tableName + " DROP CONSTRAINT " + pkName);
                    stmt.executeUpdate("ALTER TABLE " + tableName + " DROP COLUMN " + pkColumnName);
                    stmt.executeUpdate("ALTER TABLE " + tableName + " ADD " + pkColumnName + " INT NOT NULL IDENTITY " + "CONSTRAINT " + tableName + "_PK PRIMARY KEY");

                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        logger.log(Level.INFO,"Leaving setAutoIncrement");
    }

    private void updateCmdletParams() {
        try {
            logger.log(Level.INFO,"updateCmdletParams starts");
            DataObject cmdletDobj = CommonUtil.getPersistence().get("AUDCmdletParams", (Criteria) null);
            DataObject cmdletValDobj = CommonUtil.getPersistence().get("AUDCmdletParamValue", (Criteria) null);
            DataObject newDao = CommonUtil.getPersistence().constructDataObject();
            DataObject monitorParamMapDao = CommonUtil.getPersistence().get("AUDMonitorCmdletMap", (Criteria) null);
            // The old AUDMonitorCmdletMap rows are cleared and saved first, while the new map is
            // saved only at the end. A failure in between leaves the table without mappings.
            monitorParamMapDao.deleteRows("AUDMonitorCmdletMap", (Criteria) null);
            CommonUtil.getPersistence().update(monitorParamMapDao);
            SelectQueryImpl sql = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("AUDReportConfig"));
            sql.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
            sql.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
            sql.addSelectColumn(Column.getColumn("AUDReportConfig", "DELETED"));
            sql.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_ID"));
            sql.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_TYPE"));
            Join join = new Join("AUDReportConfig", "AUDCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN);
            sql.addJoin(join);
            Criteria cri = new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL);
            // Only non-deleted AUDReportConfig rows whose category has CATEGORY_TYPE 3 are treated
            // as monitors. Each one gets its mappings built into newDao by
            // AuditReportConfigCreator.createCmdletMonitorMap, using the full cmdlet param and
            // value tables loaded above.
            cri = cri.and(new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"), 3, QueryConstants.EQUAL));
            sql.setCriteria(cri);
            DataObject monitorDao = CommonUtil.getPersistence().get(sql);
            Iterator<Row> iter = monitorDao.getRows("AUDReportConfig");
            while (iter.hasNext()) {
                final Row row = iter.next();
                Long monitorId = (Long) row.get("REPORT_CONFIG_ID");
                Long categoryId = (Long) row.get("CATEGORY_ID");
                AuditReportConfigCreator.createCmdletMonitorMap(newDao, cmdletDobj, cmdletValDobj, categoryId, monitorId);
            }
            CommonUtil.getPersistence().update(newDao);
            logger.log(Level.INFO,"updateCmdletParams ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Points every InputDataComponentMap row of the named category's monitors at that category's
     * current input component. The category id comes from the first AUDCategories row with that
     * name, and the new component id from the first CategoryInputMap row of the category. Each
     * AUDReportConfig row of the category contributes its INPUT_ID. The whole map table is loaded
     * once, filtered in memory per INPUT_ID, and saved in one update.
     */
    private void updateInputDataComponentMap(String categoryName) {
        try {
            logger.log(Level.INFO,"updateInputDataComponentMap starts");
            Criteria catCri = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_NAME"), categoryName, QueryConstants.EQUAL);
            DataObject catDao = CommonUtil.getPersistence().get("AUDCategories", catCri);
            if (catDao != null) {
                Row catRow = catDao.getFirstRow("AUDCategories");
                Long catId = (Long) catRow.get("CATEGORY_ID");
                Criteria inputCri = new Criteria(Column.getColumn("CategoryInputMap", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
                DataObject inputDao = CommonUtil.getPersistence().get("CategoryInputMap", inputCri);
                Criteria monitorCri = new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
                DataObject monitorDao = CommonUtil.getPersistence().get("AUDReportConfig", monitorCri);
                if (inputDao != null && monitorDao != null) {
                    Row inputRow = inputDao.getFirstRow("CategoryInputMap");
                    Long newInputCompId = (Long) inputRow.get("INPUT_COMPONENT_ID");
                    DataObject iDataCompMapDao = CommonUtil.getPersistence().get("InputDataComponentMap", (Criteria) null);
                    if (iDataCompMapDao != null) {
                        Iterator<Row> monitorIter = monitorDao.getRows("AUDReportConfig");
                        while (monitorIter.hasNext()) {
                            final Row row = monitorIter.next();
                            Long inputId = (Long) row.get("INPUT_ID");
                            Criteria iDataCompMapCri = new Criteria(Column.getColumn("InputDataComponentMap", "INPUT_ID"), inputId, QueryConstants.EQUAL);
                            Iterator<Row> iDataCompIter = iDataCompMapDao.getRows("InputDataComponentMap", iDataCompMapCri);
                            while (iDataCompIter.hasNext()) {
                                Row iDataCompRow = iDataCompIter.next();
                                iDataCompRow.set("INPUT_COMPONENT_ID", newInputCompId);
                                iDataCompMapDao.updateRow(iDataCompRow);
                            }
                        }
                        CommonUtil.getPersistence().update(iDataCompMapDao);
                    }
                }
            }
            logger.log(Level.INFO,"updateInputDataComponentMap ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Makes sure each non-deleted monitor has a ReportFilterMap row for every default filter of
     * its category. The join on CATEGORY_ID puts rows from both tables into one DataObject, and
     * each default filter row is matched back to its category's monitors in memory. A
     * REPORT_ID/FILTER_ID pair already in ReportFilterMap is skipped, and the map is written only
     * when at least one row was added.
     */
    private void createMonitoringFilters() {
        try {
            logger.log(Level.INFO,"createMonitoringFilters starts");
            boolean isChanged = false;
            SelectQueryImpl sql = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("AUDReportConfig"));
            sql.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
            sql.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
            sql.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
            sql.addSelectColumn(Column.getColumn("AUDReportConfig", "DELETED"));
            sql.addSelectColumn(Column.getColumn("ReportDefaultFilters", "CATEGORY_ID"));
            sql.addSelectColumn(Column.getColumn("ReportDefaultFilters", "FILTER_ID"));
            sql.addSelectColumn(Column.getColumn("ReportDefaultFilters", "PRIORITY"));
            Join join = new Join("AUDReportConfig", "ReportDefaultFilters", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN);
            sql.addJoin(join);
            Criteria cri = new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL);
            sql.setCriteria(cri);
            DataObject filterDao = CommonUtil.getPersistence().get("ReportFilterMap", (Criteria) null);
            DataObject dao = CommonUtil.getPersistence().get(sql);
            if (dao != null) {
                Iterator<Row> filterIter = dao.getRows("ReportDefaultFilters");
                while (filterIter.hasNext()) {
                    final Row filterRow = filterIter.next();
                    Long catId = (Long) filterRow.get("CATEGORY_ID");
                    Long filterId = (Long) filterRow.get("FILTER_ID");
                    Integer priority = (Integer) filterRow.get("PRIORITY");
                    Criteria catCri = new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
                    Iterator<Row> monitorIter = dao.getRows("AUDReportConfig", catCri);
                    while (monitorIter.hasNext()) {
                        final Row monitorRow = monitorIter.next();
                        Long reportId = (Long) monitorRow.get("REPORT_ID");
                        Criteria filterCri = new Criteria(Column.getColumn("ReportFilterMap", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                        filterCri = filterCri.and(new Criteria(Column.getColumn("ReportFilterMap", "FILTER_ID"), filterId, QueryConstants.EQUAL));
                        // For example, a category with default filters 5 and 6 and two monitors
                        // yields up to four new rows, each copying that filter's PRIORITY; fewer
                        // are added when some pairs already exist.
                        final Row row = filterDao.getRow("ReportFilterMap", filterCri);
                        if (row == null) {
                            Row newRow = new Row("ReportFilterMap");
                            newRow.set("REPORT_ID", reportId);
                            newRow.set("FILTER_ID", filterId);
                            newRow.set("PRIORITY", priority);
                            filterDao.addRow(newRow);
                            isChanged = true;
                        }
                    }
                }
            }
            if (isChanged) {
                CommonUtil.getPersistence().update(filterDao);
            }
            logger.log(Level.INFO,"createMonitoringFilters ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Switches every transport-guarantee value in webapps/erp/WEB-INF/web.xml under homeDir. With
     * CONFIDENTIAL, NONE values are changed; with NONE, CONFIDENTIAL values are changed; any other
     * argument changes nothing. Comparisons ignore case but not surrounding whitespace, and the
     * file is rewritten through writeToFile only if a value changed.
     */
    private void updateSSLSettings(final String transportGuaranteeString, final String homeDir) {
        try {
            logger.log(Level.INFO,"addconfidential starts");
            final String fileName = homeDir + "\\" + "webapps\\erp\\WEB-INF\\web.xml";
            Element rootElement = null;
            final File logFile = new File(homeDir + "\\" + "webapps\\erp\\WEB-INF\\web.xml");
            boolean check = false;
            logger.log(Level.INFO,"logFileName:   " + logFile.getName());
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder builder = factory.newDocumentBuilder();
            final Document document = builder.parse(logFile);
            rootElement = document.getDocumentElement();
            logger.log(Level.INFO," RootElementName:" + rootElement.getTagName());
            final NodeList childNodelist = rootElement.getElementsByTagName("transport-guarantee");
            final int childNodelistlength = childNodelist.getLength();
            logger.log(Level.INFO,
                    "ChildNodelist \t:" + childNodelist);
            logger.log(Level.INFO,
                    "ChildNodelist length  :" + childNodelistlength);
            for (int i = 0; i < childNodelistlength; i++) {
                final Node childNode = childNodelist.item(i);
                final String childNodeName = childNode.getNodeName();
                logger.log(Level.INFO,
                        "ChildNodeName    :" + childNodeName);
                if (childNodeName.equalsIgnoreCase("transport-guarantee")) {
                    final NodeList subChildNodelist = childNode.getChildNodes();
                    final int subChildNodelistlength = subChildNodelist.getLength();
                    logger.log(Level.INFO,
                            "subChildNodelist \t:" + subChildNodelist);
                    logger.log(Level.INFO,
                            "subChildNodelist length  :" + subChildNodelistlength);
                    for (int j = 0; j < subChildNodelistlength; j++) {
                        final Node subChildNode = subChildNodelist.item(j);
                        final String subChildNodeName = subChildNode.getNodeName();
                        final String subChildNodeValue = subChildNode.getNodeValue();
                        logger.log(Level.INFO,
                                "subChildNodeName    :" + subChildNodeName);
                        logger.log(Level.INFO,
                                "subChildNodeValue   :" + subChildNodeValue);
                        if (transportGuaranteeString.equalsIgnoreCase("CONFIDENTIAL") && subChildNodeValue.equalsIgnoreCase("NONE")) {
                            logger.log(Level.INFO,"Changing The Node value to CONFIDENTIAL...");
                            subChildNode.setNodeValue("CONFIDENTIAL");
                            check = true;
                        } else if (transportGuaranteeString.equalsIgnoreCase("NONE") && subChildNodeValue.equalsIgnoreCase("CONFIDENTIAL")) {
                            logger.log(Level.INFO,"Changing The Node value to NONE...");
                            subChildNode.setNodeValue("NONE");
                            check = true;
                        }
                    }
                }
            }
            if (check) {
                this.writeToFile(rootElement, fileName);
            }
            logger.log(Level.INFO,"addconfidential finished");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes rootElement with an identity Transformer, indentation on, overwriting fileName.
     * Only the root element's subtree is the source, so nodes outside it, such as a DOCTYPE or
     * leading comments, are not written back.
     */
    private void writeToFile(final Element rootElement, final String fileName) {
        try {
            logger.log(Level.INFO,"writeToFile starts");
            final TransformerFactory fac = TransformerFactory.newInstance();
            final Transformer trans = fac.newTransformer();
            trans.setOutputProperty("indent", "yes");
            final DOMSource domSource = new DOMSource(rootElement);
            final FileWriter writer = new FileWriter(new File(fileName));
            final StreamResult streamResult = new StreamResult(writer);
            trans.transform(domSource, streamResult);
            if (writer != null) {
                writer.flush();
                writer.close();
            }
            logger.log(Level.INFO,"writeToFile2 Finished");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds an ErrorReportValve with showReport and showServerInfo set to false under Host in
     * conf/server.xml, then writes the file through writeToFile. No existing Valve is checked for
     * first, so running this again adds another one.
     */
    private void rewriteServerXml() {
        try {
            logger.log(Level.INFO, "Updating server.xml");
            final String xml_path = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "server.xml";
            final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            final Document doc = docBuilder.parse(new File(xml_path));
            final Element rootElement = doc.getDocumentElement();
            NodeList nList = rootElement.getElementsByTagName("Host");
            Element data = doc.createElement("Valve");
            data.setAttribute("className", "org.apache.catalina.valves.ErrorReportValve");
            data.setAttribute("showReport", "false");
            data.setAttribute("showServerInfo", "false");
            for (int j = 0; j < nList.getLength(); j++) {
                Node nl = nList.item(j);
                logger.log(Level.INFO, "Going to add new Valve.. ");
                nl.appendChild(data);
            }
            writeToFile(rootElement, xml_path);
            logger.log(Level.INFO, "server.xml updated successfully.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method return the primary key for the table passed
     */
    public String getPrimaryKey(Logger logger, String tableName) {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        String pk = null;
        try {
            logger.log(Level.INFO, "getPrimaryKey: " + tableName);
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();

            // Filters on constraint_type 'Primary Key' and matches table_name with LIKE on the
            // bare name, so an underscore in the name acts as a wildcard. When several rows match,
            // the last one read wins; when none match, null is returned.
            rs = statement.executeQuery("select CONSTRAINT_NAME from information_schema.table_constraints where constraint_type = 'Primary Key' and table_name like '" + tableName + "'");
            while (rs.next()) {
                pk = rs.getString(1);
            }
            logger.log(Level.INFO, "getPrimaryKey ends: " + pk);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, statement, connection);
        }
        return pk;
    }

    /**
     * This method adds the EditPassword user property for the operator technicians that have no user property yet
     */

    public void addaaaUserPropertyForTechnicians() {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            logger.log(Level.INFO, "addaaaUserPropertyForTechnicians:: started ");
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            // Collects the user ids of technicians holding any role whose name contains Operator;
            // the percent signs make it a substring match.
            String Query = "select user_id from adsTechnicianDelegatedRoles inner join adsroles on adsroles.role_id=adsTechnicianDelegatedRoles.role_id where role_name like '%Operator%'";
            logger.log(Level.INFO, "addaaaUserPropertyForTechnicians:: query to get the user_id " + Query);
            rs = statement.executeQuery(Query);
            ArrayList<Integer> arrayList = new ArrayList<Integer>();
            // All ids are collected first because the same Statement is reused below, and each new
            // executeQuery closes the previous ResultSet.
            if (rs != null) {
                while (rs.next()) {
                    int user_id = rs.getInt("USER_ID");
                    arrayList.add(user_id);
                }
            }
            for (int i = 0; i < arrayList.size(); i++) {
                int user_id = arrayList.get(i);
                String propertyQuery = "select * from aaauserproperty where user_id=" + user_id;
                logger.log(Level.INFO, "addaaaUserPropertyForTechnicians::propertyCheckQuery " + propertyQuery);
                rs = statement.executeQuery(propertyQuery);
                // A user with any aaauserproperty row, not only EditPassword, is skipped. Only
                // users with no properties at all receive the EditPassword=true row.
                if (!rs.next()) {
                    String insertionQuery = "insert into aaauserproperty (USER_ID,PROP_NAME,PROP_VALUE) values (" + user_id + ", 'EditPassword','true')";
                    logger.log(Level.INFO, "addaaaUserPropertyForTechnicians::insertionQuery " + insertionQuery);
                    statement.executeUpdate(insertionQuery);
                }
            }
            logger.log(Level.INFO, "addaaaUserPropertyForTechnicians:: ended ");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, statement, connection);
        }
    }

    /**
     * Merges keyValues into an existing properties file: the file is loaded, each entry overwrites
     * or adds its key, and the whole set is stored back. A missing file makes getProperties throw
     * before anything is written. Failures are logged at INFO with the message only.
     */
    private void updatePropertiesFile(String fileName, Map<String, String> keyValues) {
        try {
            Properties properties = getProperties(fileName);
            for (Map.Entry<String, String> values : keyValues.entrySet()) {
                properties.setProperty(values.getKey(), values.getValue());
            }
            savePropertiesFile(fileName, properties);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while updating property file " + fileName + " errorMessage: " + e.getMessage());
        }
    }

    /**
     * Loads fileName and throws FileNotFoundException when it is missing. The stream is closed in
     * finally even if load fails.
     */
    private Properties getProperties(String fileName) throws Exception {
        File file = null;
        FileInputStream inputStream = null;
        Properties properties =  new Properties();
        try {
            file = new File(fileName);
            inputStream = new FileInputStream(file);
            properties.load(inputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return properties;
    }
    /**
     * Overwrites fileName with the given properties. A missing file is created, but its folder
     * must already exist.
     */
    private void savePropertiesFile (String fileName, Properties properties) throws Exception {
        try (FileOutputStream outputStream = new FileOutputStream(fileName)){
            properties.store(outputStream, null);
        }
    }
    
    /**
     * Loads persistence personality definitions. The core configuration found next to
     * DataDictionary on the classpath comes first, then one configuration per installed module
     * from conf/<module name> under server.home. Sorting by MODULEORDER ascending fixes the load
     * order between modules, and server.home is used here without the product.home fallback found
     * elsewhere in this file.
     */
    @Override
    protected void loadPersonalities() throws Exception {
        // Class.getResource with a relative name resolves against DataDictionary's own package, so
        // the file must sit in that package's classpath location.
        URL persURL = DataDictionary.class.getResource("conf/personality-configuration.xml");
        PersonalityConfigurationUtil.initializePersonalityConfiguration("Persistence", persURL);

        DataObject modules = UpdateManagerUtil.getAllModuleDO();
        modules.sortRows("Module", new SortColumn[]{new SortColumn("Module", "MODULEORDER", true)});
        Iterator moduleItr = modules.getRows("Module");
        while (moduleItr.hasNext()) {
            Row moduleRow = (Row) moduleItr.next();
            String moduleName = (String) moduleRow.get("MODULENAME");
            Path moduleDir = Paths.get(System.getProperty("server.home"), "conf", moduleName);
            PersistenceInitializer.loadPersonality(moduleName, moduleDir.toString());
        }
    }

    private void hideELAAndM365InAppsPane () {
        CommonUtil.updateIsVisibleStatus(false);
    }

    private void migrateSKUAssignedAttribute() {
        logger.log(Level.INFO, "Updating O365Mailboxes.SKU_ASSIGNED column to O365Users.IS_LICENSED column");
        try {
            // The reports to migrate. A report is affected when any of these names is its
            // REPORT_NAME or its PARENT_REPORT_NAME, so reports saved from them are included.
            String[] reportNames = {"ARCHIVE_MAILBOXES", "ARCHIVE_MAILBOXES_SIZE", "DISABLED_ARCHIVE_MAILBOXES", "DISCONNECTED_MAILBOXES", "EQUIPMENT_MAILBOXES", "EX_ONLINE_LICENSED", "EX_ONLINE_UNLICENSED", "HIDDEN_MAILBOXES", "INACTIVE_MAILBOXES", "INACTIVE_SHARED_MAILBOXES", "INACTIVE_SHARED_MAILBOXES_RECEIVETIME", "INACTIVE_SHARED_MAILBOXES_SENDTIME", "INACTIVE_USERS", "INBOX_RULES", "MAILBOX_ATTACHMENTS", "MAILBOX_AUDITING",
                    "MAILBOX_AUTO_REPLY_CONFIGURATION", "MAILBOX_DELIVERY_INFO", "MAILBOX_FORWARD_TO", "MAILBOX_FORWARD_TO_EXTERNAL", "MAILBOX_FORWARD_TO_INTERNAL", "MAILBOX_JUNK_MAIL_CONFIGURATION", "MAILBOX_LITIGATION_HOLD", "MAILBOX_MESSAGE_CONFIGURATION", "MAILBOX_MOBILE_DEVICES", "MAILBOX_RESTRICTIONS_INFO", "MAILBOX_RETENTION_POLICY", "MAILBOX_SIZE", "MAILBOX_SIZE_QUOTA",
                    "MAILBOX_SIZE_RESTRICTIONS", "MAILBOX_STORAGE_INFO", "MAILBOX_WITHOUT_DELEGATES", "MAILBOX_WITHOUT_FORWARD_TO", "MAILBOX_WITHOUT_INBOX_RULE", "MAILBOX_WITHOUT_SWEEP_RULES", "MAILTIP_SETTINGS", "MBX_AND_PERMISSIONS", "MBX_WITH_EMPTY_DELETED_ITEMS_ON_LOGOFF", "NEVER_LOGGED_ON_EXCHANGE_USERS", "O365_MAILBOXES", "OWA_LOGON_USERS", "RECENT_MAILBOXES",
                    "ROOM_BOOKING", "ROOM_BOOKING_USAGE", "ROOM_MAILBOXES", "SHARED_MAILBOXES", "SHARED_MBX_AND_PERMISSIONS", "SWEEP_RULES", "USER_WITHOUT_PHOTO", "USER_WITH_PHOTO"};
            List<Long> affectedReportIds = new ArrayList<>();
            Criteria criteria = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), reportNames, QueryConstants.IN);
            criteria = criteria.or(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportNames, QueryConstants.IN));
            DataObject obj = DataAccess.get("O365Reports", criteria);
            Iterator<Row> rows = obj.getRows("O365Reports");
            while (rows.hasNext()) {
                Row row = rows.next();
                affectedReportIds.add((Long) row.get("REPORT_ID"));
            }
            // Step one repoints the report column metadata for SKU_ASSIGNED at
            // O365Users.IS_LICENSED with data type 3003.
            UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportColumnDetails");
            Criteria updateCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), affectedReportIds.toArray(), QueryConstants.IN);
            updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), "SKU_ASSIGNED", QueryConstants.EQUAL));
            updateQuery.setCriteria(updateCriteria);
            updateQuery.setUpdateColumn("RESULT_TABLE_NAME", "O365Users");
            updateQuery.setUpdateColumn("RESULT_COLUMN_NAME", "IS_LICENSED");
            updateQuery.setUpdateColumn("COLUMN_DATA_TYPE", "3003");
            DataAccess.update(updateQuery);
            // Step two handles saved custom filters. Only rows with a DB_FILTER_VALUE are read;
            // each is parsed as a JSON array, and every filter on SKU_ASSIGNED (ignoring case)
            // gets the new column, table and type. Every fetched row is written back, whether or
            // not any of its filters changed.
            Criteria customParamCriteria = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), affectedReportIds.toArray(), QueryConstants.IN);
            customParamCriteria = customParamCriteria.and(new Criteria(Column.getColumn("O365ReportCustomParams", "DB_FILTER_VALUE"), null, QueryConstants.NOT_EQUAL));
            DataObject customParamsObj = DataAccess.get("O365ReportCustomParams", customParamCriteria);
            if (!customParamsObj.isEmpty()) {
                Iterator<Row> customParams = customParamsObj.getRows("O365ReportCustomParams");
                while (customParams.hasNext()) {
                    Row params = customParams.next();
                    // Each array element must be an object with a COLUMN_NAME key. Otherwise
                    // getJSONObject or getString throws, and the migration stops at the outer
                    // catch, after step one has already been committed.
                    JSONArray dbFilterValue = new JSONArray(params.get("DB_FILTER_VALUE").toString());
                    for (int i = 0; i < dbFilterValue.length(); i++) {
                        JSONObject filter = dbFilterValue.getJSONObject(i);
                        String columnName = filter.getString("COLUMN_NAME");
                        if (columnName.equalsIgnoreCase("SKU_ASSIGNED")) {
                            filter.put("COLUMN_NAME", "IS_LICENSED");
                            filter.put("TABLE_NAME", "O365Users");
                            filter.put("COLUMN_TYPE", "3003");
                        }
                    }
                    params.set("DB_FILTER_VALUE", dbFilterValue);
                    customParamsObj.updateRow(params);
                }
                DataAccess.update(customParamsObj);
            }
            // Step three applies the same JSON rewrite to the FILTER_ARRAY params of schedules
            // that include an affected report; the join to O365ScheduleReportIds is what links a
            // param row to its REPORT_ID.
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ScheduleReportParams"));
            query.addJoin(new Join("O365ScheduleReportParams", "O365ScheduleReportIds", new String[]{"SCHEDULE_REPORT_MAPPING_ID"}, new String[]{"SCHEDULE_REPORT_MAPPING_ID"}, Join.INNER_JOIN));
            Criteria scheduleCriteria = new Criteria(Column.getColumn("O365ScheduleReportIds", "REPORT_ID"), affectedReportIds.toArray(), QueryConstants.IN);
            scheduleCriteria = scheduleCriteria.and(new Criteria(Column.getColumn("O365ScheduleReportParams", "PARAM_NAME"), "FILTER_ARRAY", QueryConstants.EQUAL));
            query.setCriteria(scheduleCriteria);
            query.addSelectColumn(Column.getColumn("O365ScheduleReportParams", "*"));
            DataObject scheduleObj = DataAccess.get(query);
            if (!scheduleObj.isEmpty()) {
                Iterator<Row> scheduleParams = scheduleObj.getRows("O365ScheduleReportParams");
                while (scheduleParams.hasNext()) {
                    Row params = scheduleParams.next();
                    JSONArray dbFilterValue = new JSONArray(params.get("PARAM_VALUE").toString());
                    for (int i = 0; i < dbFilterValue.length(); i++) {
                        JSONObject filter = dbFilterValue.getJSONObject(i);
                        String columnName = filter.getString("COLUMN_NAME");
                        if (columnName.equalsIgnoreCase("SKU_ASSIGNED")) {
                            filter.put("COLUMN_NAME", "IS_LICENSED");
                            filter.put("TABLE_NAME", "O365Users");
                            filter.put("COLUMN_TYPE", "3003");
                        }
                    }
                    params.set("PARAM_VALUE", dbFilterValue);
                    scheduleObj.updateRow(params);
                }
                DataAccess.update(scheduleObj);
            }
            // Step four moves automation conditions on O365Mailboxes.SKU_ASSIGNED to
            // O365Users.IS_LICENSED. Each step commits on its own, so a failure part-way leaves
            // the earlier steps applied.
            UpdateQuery automationUpdateQuery = new UpdateQueryImpl("O365Conditions");
            Criteria automationUpdateCriteria = new Criteria(Column.getColumn("O365Conditions", "TABLE_NAME"), "O365Mailboxes", QueryConstants.EQUAL);
            automationUpdateCriteria = automationUpdateCriteria.and(new Criteria(Column.getColumn("O365Conditions", "COLUMN_NAME"), "SKU_ASSIGNED", QueryConstants.EQUAL));
            automationUpdateQuery.setCriteria(automationUpdateCriteria);
            automationUpdateQuery.setUpdateColumn("TABLE_NAME", "O365Users");
            automationUpdateQuery.setUpdateColumn("COLUMN_NAME", "IS_LICENSED");
            automationUpdateQuery.setUpdateColumn("DATA_TYPE", "3003");
            DataAccess.update(automationUpdateQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in migrateSKUAssignedAttribute", e);
        }
    }
}
