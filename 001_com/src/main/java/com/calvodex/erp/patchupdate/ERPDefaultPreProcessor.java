/*
 * Stops the patch install if the server is running, runs the base install, then applies one-time
 * cleanups chosen by the build number read from conf/product.conf. Each cleanup runs only when the
 * installed build is below its threshold: JSON-driven table and UVHValues cleanup below 5601,
 * dropping an empty Schedule_PIDX below 5704, Elasticsearch data-path handling below 5709, and
 * adding a PostgreSQL SSL response timeout below 5720. The steps share no state but the build
 * number, and each catches its own errors so one failure leaves the later steps running.
 */
package com.calvodex.erp.patchupdate;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPreProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class ERPDefaultPreProcessor extends DefaultPreProcessor{
    /**
     * Named after DefaultPreProcessor rather than this class, so these messages are logged under
     * the parent's logger name.
     */
    private static Logger logger = Logger.getLogger(DefaultPreProcessor.class.getName());

    public ERPDefaultPreProcessor()
    {
    }

    /**
     * Empty override, so whatever version check the base class performs here is skipped for this
     * product.
     */
    @Override
    protected void checkPostgresVersion() {
    }

    @Override
    public  void installPatch(Properties property) throws Exception
    {
        logger.log(Level.INFO,"Entering into :: ERPDefaultPreProcessor :: installPatch properties ");
        // Placeholder only: it is overwritten from product.conf before any comparison uses it.
        Long bNo  = new Long(4100);
        String dirToUnzip= UpdateManagerUtil.getHomeDirectory();
        ERPDefaultPatchValidator patchVal = new ERPDefaultPatchValidator();
        // A false result for the home directory aborts the install before the base install or any
        // cleanup has run.
        if(!patchVal.checkERPServerRunningStatus(dirToUnzip))
        {
            throw new Exception("Product Running: Please shutdown/stop the server before applying the patch.");
        }
        
        // The base install runs outside the try, so its failure aborts the whole install and none
        // of the build-gated steps run.
        super.installPatch(property);
        try
        {
            // If product.conf is missing or lacks this key, parsing below throws and the catch
            // skips every build-gated step.
            String buildNumber= getBuildProperty("product.build_number");
            bNo = Long.valueOf(buildNumber);

            // Thresholds are independent, so an older build runs several steps in this order.
            // Example: build 5650 skips this step but runs the 5704, 5709 and 5720 steps.
            if(Integer.parseInt(buildNumber) < 5601)
            {
                applyDBChanges();
                // The list goes into an IN criterion, so the repeated O365RestAPIURLPaths entry
                // matches the same rows once.
                deleteUVHValues(new String[]{"O365MonitorParameters","O365ReportMgmtActionMenus","O365TableArchivePolicy","O365MgmtOperations","O365RestAPIURLs","O365MonitorLHSPanelMenus","O365MgmtQLMenus","O365MonitorProfileDetails","O365MonitorProfileColumnDetails","O365RestAPIURLPaths","O365MgmtTasks","O365MgmtLHSPanelMenus","O365RestAPIURLCommonParams","O365RestAPIURLPaths","O365ReportRestAPIs","O365ProfileRestAPIs","O365MgmtRestAPIs","O365MgmtOperationVsRestApis","O365MgmtRestAPIVsParam","O365RestAPIURLPathParams","O365ReportRestAPIPathParamValues","O365ReportRestAPIRules"});
            }

            if(bNo < 5704L)
            {
                checkAndDeleteSchedulePIDXTable();
            }

            if(bNo < 5709)
            {
                handleESNewDataFolderPath(bNo);
            }
            if(bNo<5720){
                updatePgDbConnectionTimeout();
            }

            logger.log(Level.INFO,"Entering into :: ERPDefaultPreProcessor");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads DBChangeDetails.json under product.home, falling back to server.home, and does nothing
     * when the file is absent. The file is deleted only after every truncate and delete succeeds,
     * so on any failure it stays in place and the logged status shows the last stage reached.
     */
    private void applyDBChanges() {
        logger.log(Level.INFO,"apply DB Changes");
        String productHome = System.getProperty("product.home");

        if (productHome == null) {
            productHome = System.getProperty("server.home");
        }
        Path fileSource = Paths.get(productHome+"\\conf\\o365\\temp\\DBChangeDetails.json");
        logger.log(Level.INFO,"Entering into :: path :"+fileSource.toString());

        if(Files.exists(fileSource)) {

            logger.log(Level.INFO,"applyDBChanges Start");

            // Advances STARTED, TABLES_TRUNCATE_DONE, COMPLETED; the final log reports how far the
            // run got.
            String status = "STARTED";

            JSONArray truncatedTables = new JSONArray();
            JSONObject tablesVsDeletedRows = new JSONObject();

            try {

                // Strips every space, tab and newline before parsing, including spaces inside JSON
                // string values, so table names and patterns must contain none.
                String fileContent = new String(Files.readAllBytes(fileSource)).replace("\n", "").replace("\t", "").replace(" ", "");
                JSONObject dbChangesDetails = new JSONObject(fileContent);

                JSONArray tablesToTruncate = dbChangesDetails.getJSONArray("TABLES_TO_TRUNCATE");
                for (int i = 0; i < tablesToTruncate.length(); i++) {
                    // A null criteria deletes every row of the listed table.
                    DataAccess.delete(tablesToTruncate.getString(i), (Criteria) null);
                    truncatedTables.put(tablesToTruncate.getString(i));
                }
                status = "TABLES_TRUNCATE_DONE";

                JSONObject tableVsKeysTobeDeletedFromTable = dbChangesDetails.getJSONObject("TABLES_VS_KEYS_TO_BE_DELETED");
                JSONObject tableVsUniqueIdColName = dbChangesDetails.getJSONObject("TABLES_VS_UNIQUE_ID_COLUMN");
                // org.json returns null names for an empty object; the loop below then throws,
                // leaving the file in place and the status at TABLES_TRUNCATE_DONE.
                JSONArray tables = tableVsKeysTobeDeletedFromTable.names();

                // Loads the UVHValues rows for all affected tables once. Each table's rows are
                // then filtered in memory by TABLE_NAME and PATTERN.
                DataObject dObj = DataAccess.get("UVHValues", new Criteria(new Column("UVHValues", "TABLE_NAME"), JSONUtil.getStringArray(tables), QueryConstants.IN));
                for (int i = 0; i < tables.length(); i++) {
                    String tableName = tables.getString(i);
                    JSONArray deletedRows = new JSONArray();
                    // Keeps only this table's UVHValues rows whose PATTERN is one of its listed
                    // keys.
                    Iterator<Row> itr = dObj.getRows("UVHValues", new Criteria(new Column("UVHValues", "PATTERN"), JSONUtil.getStringArray(tableVsKeysTobeDeletedFromTable.getJSONArray(tableName)), QueryConstants.IN).and(new Criteria(new Column("UVHValues", "TABLE_NAME"), tableName, QueryConstants.EQUAL)));
                    logger.log(Level.INFO,"tableVsKeysTobeDeletedFromTable ->  " +JSONUtil.getStringArray(tableVsKeysTobeDeletedFromTable.getJSONArray(tableName)).toString());
                    logger.log(Level.INFO,"Criteria ->  " +new Criteria(new Column("UVHValues", "PATTERN"), JSONUtil.getStringArray(tableVsKeysTobeDeletedFromTable.getJSONArray(tableName)), QueryConstants.IN));

                    List<Long> uniqueIdsListToDelete = new ArrayList<>();
                    while (itr.hasNext()) {
                        Row uvhRow = itr.next();
                        // GENVALUES holds the generated id of the matching row in the target
                        // table; it must be a Long or the cast fails.
                        uniqueIdsListToDelete.add((Long) uvhRow.get("GENVALUES"));
                        logger.log(Level.INFO,"uhvRow ->" +uvhRow.get("PATTERN"));
                        deletedRows.put(uvhRow.get("PATTERN"));
                    }

                    DeleteQuery query = new DeleteQueryImpl(tableName);
                    // Deletes rows whose unique-id column, named per table in
                    // TABLES_VS_UNIQUE_ID_COLUMN, holds one of the collected ids. Example: a
                    // UVHValues row (TABLE_NAME X, PATTERN p1, GENVALUES 17) with p1 listed for X
                    // removes the X row with id 17; the UVHValues row itself is kept.
                    query.setCriteria(new Criteria(Column.getColumn(tableName, tableVsUniqueIdColName.getString(tableName)), uniqueIdsListToDelete.toArray(),QueryConstants.IN));
                    DataAccess.delete(query);

                    tablesVsDeletedRows.put(tableName, deletedRows);
                }

                // Removing the file marks the changes as applied, so it happens only after all
                // deletes.
                Files.delete(fileSource);
                status = "COMPLETED";

                logger.log(Level.INFO,"XML handling old entry rows deleted from DB");
            }catch(Exception e) {
                e.printStackTrace();
            }
            logger.log(Level.INFO,"\nTABLES_TRUNCATED: "+truncatedTables);
            logger.log(Level.INFO,"TABLES_VS_DELETED_ROWS: "+tablesVsDeletedRows);
            logger.log(Level.INFO,"applyDBChanges Ends with STATUS-{0}",status);
        }
    }
    
    /**
     * Rewrites database_params.conf under server.dir, adding or resetting sslResponseTimeout=90000
     * on the PostgreSQL url line. Running it again leaves the same value, since an existing
     * timeout is replaced rather than appended twice.
     */
    public void updatePgDbConnectionTimeout(){
        logger.log(Level.INFO,"Entering into:: updatePgDbConnectionTimeout");
        try
        {
        String pattern = System.getProperty("server.dir") + File.separator +"conf"+File.separator+ "database_params.conf";
            List<String> lines = new ArrayList<>();
            boolean readSuccessful = false;
            try (BufferedReader reader = new BufferedReader(new FileReader(pattern))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only trimmed lines starting with url and mentioning postgresql are changed;
                    // every other line is copied unchanged so the rewrite preserves the rest of
                    // the file.
                    if (line.trim().startsWith("url") && line.contains("postgresql")) {
                        logger.log(Level.INFO,"Old Url::"+line);
                        String []url=line.split("\\?");
                        // With no query string, the timeout parameter becomes the query. An
                        // existing timeout value is replaced, and otherwise the timeout is
                        // appended. Other parameters on that URL are kept.
                        if(url.length==1){
                             line=url[0]+"?sslResponseTimeout=90000";
                        }else if(url[1].contains("sslResponseTimeout")){
                             line=url[0]+"?"+url[1].replaceAll("sslResponseTimeout=[^&]*","sslResponseTimeout=90000");
                        }else{
                             line=line+"&sslResponseTimeout=90000";
                        }
                              logger.log(Level.INFO,"Updated Url::"+line);
                    }
                    lines.add(line);
                }
                readSuccessful = true;
            }catch (Exception e){
                logger.log(Level.SEVERE,"Error reading the databaseparams file",e);
            }
            // Only rewrite the file when it was read completely, so a failed read cannot truncate it
            if (readSuccessful) {
                // Overwrites the whole file with the collected lines, using the platform default
                // charset.
                java.nio.file.Files.write(Paths.get(pattern), lines);
                logger.log(Level.SEVERE,"Database params successfully updated");
            }

                  
        }catch (Exception ex){
            logger.log(Level.INFO,"Error occured in updatePgDbConnectionTimeout",ex);
        }
     logger.log(Level.INFO,"Completed :: updatePgDbConnectionTimeout");

    }

    /**
     * The criteria refers only to UVHValues columns, so the rows removed are UVHValues entries
     * whose TABLE_NAME is one of the given tables. Errors are printed and not rethrown.
     */
    public void deleteUVHValues(String[] tables){
        logger.log(Level.INFO,"Entering into:: deleteUVHValues");
        try{
            Criteria cri= new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), tables, QueryConstants.IN);
            DataAccess.delete(cri);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Treats each entry in tableNames as a prefix: TableDetails rows whose TABLE_NAME starts with
     * it are looked up, so every table sharing that prefix has the named column resized. The
     * column match ignores case and stops at the first hit. The definition is cloned so the size
     * is changed only through the alter query, and a failure on one table is printed while the
     * remaining tables are still processed.
     */
    private void alterColumnSize(String[] tableNames, String columnName, int columnSize) throws Exception {
        try {
            for (int i = 0; i < tableNames.length; i++) {
                String tableName = tableNames[i];
                SelectQuery sq = new SelectQueryImpl(Table.getTable("TableDetails"));
                Column col = Column.getColumn("TableDetails", "TABLE_NAME");
                sq.addSelectColumn(col);
                col = Column.getColumn("TableDetails", "TABLE_ID");
                sq.addSelectColumn(col);
                Criteria c1 = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.STARTS_WITH);
                sq.setCriteria(c1);

                DataObject tableDAO = DataAccess.get(sq);
                for (Iterator iterator = tableDAO.getRows("TableDetails"); iterator.hasNext();) {
                    try {
                        AlterTableQueryImpl altQry = null;
                        Row row = (Row) iterator.next();
                        String dynamicTableName = (String) row.get("TABLE_NAME");
                        TableDefinition dynamicTableNameDef = MetaDataUtil.getTableDefinitionByName(dynamicTableName);
                        List<ColumnDefinition> columnList = dynamicTableNameDef.getColumnList();
                        for (int j = 0; j < columnList.size(); j++) {
                            ColumnDefinition colDef = (ColumnDefinition) columnList.get(j).clone();
                            String colName = colDef.getColumnName();
                            if (colName.equalsIgnoreCase(columnName)) {
                                altQry = new AlterTableQueryImpl(dynamicTableName);
                                logger.log(Level.INFO,"alterColumnSize() - tableName : " + dynamicTableName + " columnName : " + columnName + " current columnSize : " + colDef.getMaxLength() + " Going to set columnSize: " + columnSize);
                                colDef.setMaxLength(columnSize);
                                altQry.modifyColumn(colName, colDef);
                                break;
                            }
                        }
                        // Null means the table has no such column, so no alter is issued for it.
                        if (altQry != null) {
                            DataAccess.alterTable(altQry);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads conf/product.conf under product.home, or server.home when that property is unset.
     * Returns the property value, null when the key is absent, or an empty String when the file is
     * missing or cannot be read.
     */
    public static String getBuildProperty(String buildProperty)
	{
		String propertyValue= new String();
		String productHome= System.getProperty("product.home");
		if(productHome == null)
		{
			productHome = System.getProperty("server.home");
		}
		String fileHome= productHome+File.separator+"conf";
        try
        {
        	Properties installProp = new Properties();
            File installFile = new File(fileHome + File.separator + "product.conf");
            if (installFile.exists()) {
			    try (FileInputStream installStream = new FileInputStream(installFile)) {
			        installProp.load(installStream);
			    }
            	propertyValue = installProp.getProperty(buildProperty);
            }
        }catch(Exception e){e.printStackTrace();}
        return propertyValue;
			 
	}
    
    /**
     * Drops Schedule_PIDX only when its definition exists and it holds no rows; a table with data
     * is kept. Errors are logged and not rethrown.
     */
    private void checkAndDeleteSchedulePIDXTable() {
        
        logger.log(Level.INFO,"checkAndDeleteSchedulePIDXTable starts");
        
        try {
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName("Schedule_PIDX");

            if(tableDefinition != null) {
                DataObject dataObject = DataAccess.get("Schedule_PIDX",(Criteria)null);

                if(dataObject.isEmpty()) {
                    logger.log(Level.INFO,"Schedule_PIDX table exists so going to delete the table");
                    DataAccess.dropTable("Schedule_PIDX");
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO,"Error occurred in checkAndDeleteSchedulePIDXTable()-> ",e);
        }

        logger.log(Level.INFO,"checkAndDeleteSchedulePIDXTable ends");
    }
    /**
     * Acts only when the ELASTICSEARCH feature is enabled. It compares SYSTEMPARAMS
     * BASE_BUILD_NUMBER with the current build to either record data-path handling flags or move
     * the data folder. Any other combination of builds does nothing.
     */
    private void handleESNewDataFolderPath(Long currentBuildNumber){
        try{
            Criteria esEnabledCriteria = new Criteria(Column.getColumn("ADSFeatures", "FEATURE_NAME"), "ELASTICSEARCH", QueryConstants.EQUAL).and( new Criteria(Column.getColumn("ADSFeatures", "IS_ENABLED"), true, QueryConstants.EQUAL));
            DataObject adsFeatures = DataAccess.get("ADSFeatures", esEnabledCriteria);
            if(!adsFeatures.isEmpty()){
                DataObject systemParams = DataAccess.get("SYSTEMPARAMS", new Criteria(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), "BASE_BUILD_NUMBER", QueryConstants.EQUAL));
                Long baseBuildNumber = null;
                if(!systemParams.isEmpty()){
                    // The first matching row is used; a non-numeric value throws and the outer
                    // catch logs it.
                    baseBuildNumber = Long.parseLong(systemParams.getRow("SYSTEMPARAMS").get("PARAM_VALUE").toString());
                }else{
                    logger.log(Level.INFO,"Base build number isn't available. so, considering base build as before 5708");
                }
                // Example: base 5700 and current 5708 take this branch, as does an unknown base
                // with current 5708. Base 5708 fails here because 5708 < 5708 is false, and goes
                // to the move branch. Current 5705 does nothing.
                if((baseBuildNumber!=null && baseBuildNumber < 5708 && currentBuildNumber==5708) || (baseBuildNumber == null && currentBuildNumber==5708)){
                    logger.log(Level.INFO,"Checking if ES has two data paths.");
                    org.yaml.snakeyaml.DumperOptions dumperOptions = new DumperOptions();
                    org.yaml.snakeyaml.Yaml yaml = new Yaml(dumperOptions);
                    Map esYml = null;
                    
                    String elasticsearchYmlFilePath = System.getProperty("server.dir")+File.separator+"elasticsearch"+File.separator+"config"+File.separator+"elasticsearch.yml";
                    logger.log(Level.INFO, "ES yml path :: "+elasticsearchYmlFilePath);
                    try(InputStream inputStream = new FileInputStream(elasticsearchYmlFilePath)) {
                         esYml = yaml.loadAs(inputStream, Map.class);
                    }catch(Exception e){
                        logger.log(Level.WARNING, "Error while reading elasticsearch.yml file");
                    }
                    
                    if(esYml != null){
                        logger.log(Level.INFO, "YML Data : "+esYml);
                        // path.data must be a YAML list. A scalar fails the cast and an absent key
                        // fails at size(); either error reaches the outer catch.
                        ArrayList dataPath = (ArrayList) esYml.get("path.data");
                        JSONObject esHandlingParam = new JSONObject();
                        boolean migrationHandlingRequired = true;
                        // Two paths ask for a merge and one non-default path asks for a reindex.
                        // Exactly ./../data needs nothing. An empty list or more than two paths
                        // still records a row, holding an empty JSON object.
                        if(dataPath.size() == 2){                            
                            logger.log(Level.INFO, "ES new data path already added."+dataPath);
                            esHandlingParam.put("REQUIRE_REINDEX", false);
                            esHandlingParam.put("REQUIRE_MERGE", true);
                            esHandlingParam.put("TWO_DATA_PATH_ADDED", true);
                            esHandlingParam.put("CHANGE_ES_PATH_FOR_MERGE", true);
                        }else if(dataPath.size() == 1){
                            String path = dataPath.get(0).toString();
                            if(path.equalsIgnoreCase("./../data")){
                                migrationHandlingRequired = false;
                                logger.log(Level.INFO, "Data path is already reverted to original path for this build. So, No ES Data path handling is not required.");
                            }else{
                              esHandlingParam.put("REQUIRE_REINDEX", true);
                              esHandlingParam.put("CHANGE_ES_PATH_FOR_REINDEX", true);                             
                            }                           
                        }
                        
                        if(migrationHandlingRequired){
                           logger.log(Level.INFO, "Adding ES new data folder handling params to systemparams table");
                           Row row = new Row("SYSTEMPARAMS");
                           row.set("PARAM_NAME", "ES_NEW_DATA_FOLDER_HANDLING");
                           row.set("PARAM_VALUE", esHandlingParam.toString());
                           DataObject writableDO = new WritableDataObject();
                           writableDO.addRow(row);
                           // Inserted as a new SYSTEMPARAMS row under ES_NEW_DATA_FOLDER_HANDLING,
                           // holding the flags as a JSON string.
                           DataAccess.add(writableDO); 
                        }                    
                    }else{
                        logger.log(Level.INFO, "Error while reading elastisearch.yml file. So, unable to proceed further.");
                    }                                                    
                }else if(baseBuildNumber != null && baseBuildNumber == 5708L){
                    String newESDataFolderPath = System.getProperty("server.dir") + File.separator + "elasticsearch"
                            + File.separator + "elasticsearch" + File.separator + "data";
                    String oldESDataFolderPath = System.getProperty("server.dir") + File.separator + "elasticsearch" + File.separator + "data";
                    try{
                        File sourceFolder = new File(newESDataFolderPath);
                        File destFolder = new File(oldESDataFolderPath);
                        // Moves the nested elasticsearch/elasticsearch/data folder back to
                        // elasticsearch/data. Commons IO refuses when the destination already
                        // exists, which is logged by the first catch.
                        FileUtils.moveDirectory(sourceFolder, destFolder);
                    }catch(FileExistsException fileExistsException){
                        logger.log(Level.WARNING, "Destination path is already available. So, Unable to move file..",fileExistsException);
                    }catch(Exception e){
                        logger.log(Level.WARNING,"Error while moving ES data path", e);
                    }
                }
            }
        }catch(Exception e){
            logger.log(Level.WARNING, "Error while handling es new data folder",e);
        }
    }
}
