/*
 * Runs report jobs on threads of their own: each job runs a native command and turns every record
 * that comes back into database rows for a shared write queue. init reads the report definition
 * row and builds the per-table key, attribute and column maps. The setters supply the generation,
 * account and login ids, and executeTask stores the credentials and flags and then starts the
 * thread. The subclass run method registers with the queue, passes this object as the record
 * callback, records a final status, waits for the queue and then completes the report. The static
 * domains and reportsRunning maps are shared by every listener in the JVM.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.powershell.NativeListener;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.reports.ReportTask;
import com.calvodex.o365.server.reports.db.DBQueue;
import com.calvodex.o365.server.reports.db.DataHandler;
import com.calvodex.o365.server.reports.handler.AttributeHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractListener extends Thread implements NativeListener,ReportTask
{
    protected String baseTableName = null, resultTableName = null;
    /**
     * generationId keys the queue entries and the O365ReportGenerationDetails row, and loginId is
     * the user key that subclasses pass to removeRunningReport, so run reads both and they must be
     * set before executeTask starts the thread.
     */
    protected Long reportId = null,generationId=null,loginId=null,sessionId = null;
    protected O365CredentialProvider.O365Credential credentials=null;
    protected String title = null, displayName=null;
    /**
     * A single queue instance shared by all listeners; rows from different reports are kept apart
     * only by generationId.
     */
    protected DBQueue queue = DBQueue.getInstance();
    /**
     * isStopInvoked is set by stopReport and read by setErrorMessage (status STOPPED) and by
     * completeReport (no license step).
     */
    protected boolean isCompleted = true, isStopInvoked = false;
    /**
     * When false, neither updateQueue nor completedAction waits for the queue to drain.
     */
    protected boolean updateDetails = true;
    protected ArrayList dataList = null;
    public String tableKey = null;
    public String dataKey = null;
    /**
     * Maps domain name to domain id. init fills it only for the O365_MAILBOXES report, this class
     * only adds entries, and updateData attaches the whole map to every record as O365_DOMAINS.
     */
    public static JSONObject domains = new JSONObject();
    protected Long accountId = null;
    /**
     * Nested as userId, then accountId, then "<reportId>_GRAPH" or "<reportId>_REPORT", then
     * "Started". The static methods below maintain it.
     */
    public static JSONObject reportsRunning = new JSONObject(); //No I18N
    private static Logger reportLogger = Logger.getLogger("O365Logger");
    private static Logger nativeLogger = Logger.getLogger("NativeLogger");
    /**
     * Maps a lowercased table name to the ordered attribute names whose values are hashed into an
     * id. Only tables keyed by HASH_ID get an entry.
     */
    protected JSONObject uniqueKeys = new JSONObject();
    /**
     * Holds one object per result table of the report. It is loaded in init, walked by updateData
     * and by the getId fallback, and handed to the queue in getQueueProps.
     */
    private JSONArray tableDetails = new JSONArray();
    /**
     * Both maps are keyed by lowercased result table name: the first maps each column to its
     * source attribute, and the next holds the ordered column list used to build rows.
     */
    private HashMap<String,Hashtable> attributesMap = new HashMap<String,Hashtable>();
    private HashMap<String,ArrayList> columnsMap = new HashMap<String,ArrayList>();
    /**
     * executeTask replaces this with the full task properties; ACTIVITY_DETAILS in it triggers the
     * audit updates.
     */
    protected JSONObject reportProps = new JSONObject();
    protected Boolean isGraph = false;
    /**
     * Holds the last status written by setErrorMessage, so completeReport can tell whether the run
     * ended in SUCCESS.
     */
    private String auditStatus = null;
    public AbstractListener()
    {
        super();
        dataList = new ArrayList();
    }

    /**
     * Gets its result by reading the task properties and starting the thread. The Long casts need
     * the values stored as Long, and any exception before start is printed, so the thread then
     * never runs.
     */
    @Override
    public void executeTask(JSONObject prop){
        try{
            credentials=(O365CredentialProvider.O365Credential)prop.get("CREDENTIALS");
            reportProps = prop;
            accountId=(Long)prop.get("O365_ACCOUNT_ID"); //No I18N
            reportId=(Long)prop.get("REPORT_ID"); //No I18N
            sessionId = prop.getLong("SESSION_ID");
            isGraph = prop.getBoolean("IS_GRAPH");
            // The thread name includes title, which init sets, so init should come first for a
            // readable name.
            this.setName("RId : "+reportId+" :"+title+" SId :" +sessionId);
            this.start();
        }catch (Exception ex){ex.printStackTrace();}
    }

    @Override
    public void init(Row r){
       // Only the base table name is lowercased here; it is later used as a map key and as the
       // queue table name.
       this.baseTableName = ((String)r.get("BASE_TABLE_NAME")).toLowerCase();
       this.resultTableName = (String)r.get("RESULT_TABLE_NAME");
       this.reportId = (Long)r.get("REPORT_ID");
       this.title = (String) r.get("REPORT_NAME");
       this.displayName = (String) r.get("DISPLAY_NAME");
       this.tableKey = ((String)r.get("OBJECT_IDENTIFIER_COLUMN_NAME"));
       this.dataKey = ((String)r.get("OBJECT_IDENTIFIER_ATTRIB_NAME"));
       // Only the mailbox report loads the domain cache. A later init for the same report puts the
       // same keys again, which overwrites their ids.
       if(title.equalsIgnoreCase("O365_MAILBOXES")){
        try{
            Criteria crit =null;
            DataObject obj = CommonUtil.getPersistence().get("O365Domains",crit);
            if(!obj.isEmpty()){
                Iterator iterator = obj.getRows("O365Domains");
                while(iterator.hasNext()){
                    Row row = (Row)iterator.next();
                    domains.put((String)row.get("DOMAIN_NAME"),(Long)row.get("O365_DOMAIN_ID"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
       }
       // The false flag passed here is also passed to getTableColumns below.
       tableDetails = AttributeHandler.getTableDetails(reportId,false);
        int i;
        try{
            for(i=0;i<tableDetails.length();i++){
                JSONObject tableDetail = tableDetails.getJSONObject(i);
                String tableName= tableDetail.getString("RESULT_TABLE_NAME").toLowerCase();
                // A table without its own identifier column falls back to the report-level key
                // column.
                String keyCol = tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME") ? tableDetail.getString("OBJECT_IDENTIFIER_COLUMN_NAME") :  tableKey;
                reportLogger.log(Level.INFO, "Key column ::"+keyCol);
                // Only hash-keyed tables need the list of unique attributes that getId
                // concatenates and hashes.
                if(keyCol.equalsIgnoreCase("HASH_ID")){
                    JSONArray tableUniqueKeys = new JSONArray();
                    DataSet dataSet = null;
                    Connection connection = null;
                    try {
                        // Selects the attribute names of the columns flagged IS_UNIQUE_ID_ATTRIB
                        // for this report and table. The ascending sort on UNIQUE_ID_ATTRIB_INDEX
                        // fixes the concatenation order, so the same record always hashes to the
                        // same id.
                        SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportColumnDetails")); //No I18N
                        query.addJoin(new Join(Table.getTable("O365ReportColumnDetails"), Table.getTable("O365AttributeDetails"), new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN)); //No I18N
                        Criteria crit = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL); //No I18N
                        crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableName, QueryConstants.EQUAL, false)); //No I18N
                        crit = crit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_UNIQUE_ID_ATTRIB"), true, QueryConstants.EQUAL)); //No I18N
                        query.addSelectColumn(Column.getColumn("O365AttributeDetails", "ATTRIB_NAME")); //No I18N
                        query.addSortColumn(new SortColumn("O365ReportColumnDetails", "UNIQUE_ID_ATTRIB_INDEX", true)); //No I18N
                        query.setCriteria(crit);
                        RelationalAPI relationalAPI = RelationalAPI.getInstance();
                        connection = relationalAPI.getConnection();
                        reportLogger.info("unique select query ::" + relationalAPI.getSelectSQL(query));
                        dataSet = relationalAPI.executeQuery(query, connection);
                        while (dataSet.next()) {
                            String attribName = dataSet.getAsString("ATTRIB_NAME"); //No I18N
                            tableUniqueKeys.put(attribName);
                            reportLogger.log(Level.INFO, "Adding unique column ::" + attribName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The connection and data set are released even when the query fails.
                        DBUtil.safeClose(connection, dataSet);
                    }
                    // This runs after the try block, so a failed query still stores an empty or
                    // partial list for the table.
                    uniqueKeys.put(tableName.toLowerCase(),tableUniqueKeys);
                }
                attributesMap.put(tableName.toLowerCase(), AttributeHandler.getTableAttributes(reportId,tableName));
                columnsMap.put(tableName.toLowerCase(), AttributeHandler.getTableColumns(reportId,tableName,false));
            }
        }catch (Exception e){e.printStackTrace();}
    }
    /**
     * Gathers what the queue needs to write this generation's rows. resultHandling is always
     * "add", and tableDetails is passed as the same object, not a copy.
     */
    public Hashtable getQueueProps(){
        Hashtable tableProps = new Hashtable();
        tableProps.put("baseTableName",baseTableName); //No I18N
        tableProps.put("resultTableName",resultTableName); //No I18N
        tableProps.put("generationId",generationId); //No I18N
        tableProps.put("resultHandling","add"); //No I18N
        tableProps.put("tableKey",tableKey);  //No I18N
        tableProps.put("dataKey",dataKey);  //No I18N
        tableProps.put("reportId",reportId);  //No I18N
        tableProps.put("tableDetails",tableDetails);  //No I18N
        return tableProps;
    }

    /**
     * Creates any missing user or account level, then marks the report as Started. Example: user
     * 5, account 7, graph report 12 on an empty map gives {"5":{"7":{"12_GRAPH":"Started"}}}; a
     * second call for report 13 as a report adds "13_REPORT" under the same account.
     */
    public static void setRunningReports(Long userId, Long accountId, Long repId, Boolean isGraph){
        String type = isGraph ? "_GRAPH" : "_REPORT";
        if(reportsRunning.has(userId.toString())){
            try{
                JSONObject userReport = reportsRunning.getJSONObject(userId.toString());
                if(userReport.has(accountId.toString())){
                    JSONObject accntReport = userReport.getJSONObject(accountId.toString());
                    accntReport.put(repId.toString()+type,"Started");
                    userReport.put(accountId.toString(),accntReport);
                }
                else{
                    JSONObject accntReport = new JSONObject();
                    accntReport.put(repId.toString()+type,"Started");
                    userReport.put(accountId.toString(),accntReport);
                }
                reportsRunning.put(userId.toString(),userReport);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        else{
            try{
                JSONObject userReport=new JSONObject();
                JSONObject accntReport = new JSONObject();
                accntReport.put(repId.toString()+type,"Started");
                userReport.put(accountId.toString(),accntReport);
                reportsRunning.put(userId.toString(),userReport);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Removes only the single report key. Account and user objects left empty stay in the map, and
     * unknown ids do nothing.
     */
    public static void removeRunningReport(Long userId, Long accountId, Long repId, Boolean isGraph){
        String type = isGraph ? "_GRAPH" : "_REPORT";
        if(reportsRunning.has(userId.toString())){
            try{
                JSONObject userReport = reportsRunning.getJSONObject(userId.toString());
                if(userReport.has(accountId.toString())){
                    JSONObject accntReport = userReport.getJSONObject(accountId.toString());
                    if(accntReport.has(repId.toString()+type)){
                        accntReport.remove(repId.toString()+type);
                        userReport.put(accountId.toString(),accntReport);
                        reportsRunning.put(userId.toString(),userReport);
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Polls every 100 ms until the queue reports this generation complete, with no time limit. An
     * interrupted sleep is printed and polling goes on.
     */
    protected void updateQueue(){
        if(this.updateDetails) {
            while (true) {
                if (!queue.isCompleted(generationId))
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                else
                    break;
            }
        }
    }
    /**
     * Waits for the queue (when updateDetails allows it) before setting isCompleted.
     */
    protected void completedAction(){
        if(this.updateDetails) {
            updateQueue();
        }
        isCompleted = true;
    }
   /**
    * Record callback from the native handler, and data must be a Hashtable. The three builders are
    * filled by getId with the table, key column and attribute that produced the id, and a record
    * without an id is dropped.
    */
   @Override
   public void updateData(Object data) {
       try {
           StringBuilder table= new StringBuilder();
           StringBuilder column=new StringBuilder();
           StringBuilder attrib=new StringBuilder();
           String id = getId((Hashtable) data,table,column,attrib);
           if (id != null) {
               Hashtable hash = (Hashtable) data;
               JSONObject dataObject = new JSONObject(hash);
               Hashtable tableRowMap = new Hashtable();
               updateData(dataObject, id, tableRowMap,table.toString(),column.toString(),attrib.toString());
               // Every table's row list for this record goes to the queue under one id, so all of
               // them are stored against the same object key.
               queue.add(generationId, id, tableRowMap,table.toString().toLowerCase());
           }
       } catch (Exception e) {
           e.printStackTrace();
       }
   }
   /**
    * Builds at most one Row per result table from the record. Each column's value comes from its
    * mapped attribute through DataHandler, and tableRowMap gets an entry for every table, even
    * when the list is empty.
    */
   public void updateData(JSONObject dataObject, String guid, Hashtable tableRowMap,String table,String column,String attrib){
        try{
            reportLogger.log(Level.FINE,"dataObject :: {0}",dataObject);
            int i;
            for(i=0;i<tableDetails.length();i++){
                JSONObject tableDetail = tableDetails.getJSONObject(i);
                String tableName= tableDetail.getString("RESULT_TABLE_NAME").toLowerCase();
                // This local tableKey shadows the field and falls back to it when the table has no
                // identifier column of its own.
                String tableKey = tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME") ? tableDetail.getString("OBJECT_IDENTIFIER_COLUMN_NAME") : this.tableKey;
                Hashtable attributeMap = (Hashtable)attributesMap.get(tableName);
                ArrayList columnList = (ArrayList)columnsMap.get(tableName);
                ArrayList rowList = new ArrayList();
                Row r = null;
                // The account id and domain map are added to the record so that DataHandler can
                // read them when it derives column values.
                dataObject.put("O365_ACCOUNT_ID",accountId); //No I18N
                dataObject.put("O365_DOMAINS",domains); //No I18N
                    int j;
                    for(j = 0;j<columnList.size();j++){
                        String columnName = (String)columnList.get(j);
                        String attributeName = (String)attributeMap.get(columnName);
                        if (r == null) {
                            r = new Row(tableName);
                        }
                        // DATA_TYPE is overwritten for each column with that column's SQL type, so
                        // each value is converted for the column being filled.
                        dataObject.put("DATA_TYPE",r.getColumnType(columnName)); //No I18N
                        // HASH_ID columns are never filled from attributes. The table's key column
                        // gets the computed id only when the key column that matched in getId was
                        // HASH_ID; otherwise the HASH_ID column stays unset.
                        if(!columnName.equalsIgnoreCase("HASH_ID")) {
                            Object dbValue = DataHandler.getDBCustomizedValues(columnName,attributeName,dataObject);
                            r.set(columnName,dbValue);
                        }
                        else if(column.equalsIgnoreCase("HASH_ID")){
                            r.set(tableKey,guid);
                        }
                    }

                    // r stays null only when the column list is empty, so such a table gets an
                    // empty list.
                    if(r!=null)
                        rowList.add(r);
                tableRowMap.put(tableName,rowList);
            }
        }catch (Exception e){e.printStackTrace();}
    }
    /**
     * The branch follows the keyColumn argument. Ids are lowercased, so later matching ignores
     * case.
     */
    protected String getId(Hashtable data,String baseTable,String keyColumn,String keyAttrib){
        String id=null;
        if(keyColumn.equalsIgnoreCase("HASH_ID")){
            try{
                JSONArray tableUniqueKeys = uniqueKeys.getJSONArray(baseTable.toLowerCase());
                int j;
                StringBuilder sb = new StringBuilder();
                // This writes the account id into the caller's record, which lets it serve as a
                // unique key and also carries it into the JSON that updateData builds later.
                data.put("o365accountid",accountId); //No I18N
                for(j=0;j<tableUniqueKeys.length();j++){
                    String uniqueKey = tableUniqueKeys.getString(j);
                    // Values are joined in the order given by UNIQUE_ID_ATTRIB_INDEX, with no
                    // separator. Example: keys [UserId, o365accountid] with values "u1" and 42
                    // hash the string "u142".
                    String value = data.get(uniqueKey).toString();
                    // A unique key named DATE with an empty value yields no id, so the record is
                    // dropped.
                    if(tableUniqueKeys.get(j).toString().equalsIgnoreCase("DATE")){
                        if(value ==null || value.equalsIgnoreCase("")){
                            return null;
                        }
                    }
                    sb.append(value);
                }
                // sha256Hex returns 64 lowercase hex characters, so this early return needs no
                // lowercasing.
                id = DigestUtils.sha256Hex(sb.toString());
                return id;
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        else{
        	// A DATE key holds epoch milliseconds as text, and the id is the Timestamp string form
        	// in the JVM time zone. A non-numeric value throws NumberFormatException, which this
        	// method doesn't catch.
        	if(keyColumn.equalsIgnoreCase("DATE")) {
        		String dateString =(String)data.get(keyAttrib);
        		if(dateString != null && !dateString.isEmpty()) {
    			Timestamp tstmp = new Timestamp(Long.parseLong(dateString));
    			id = String.valueOf(tstmp);
        		}
        	}else
            id = (String)data.get(keyAttrib);
        }
        if(id==null)
            return null;
        return id.toLowerCase();
    }
    /**
     * Tries the report's own key first. If that gives a null or blank id, it tries each table
     * detail that names both an identifier column and an attribute, in order, and stops at the
     * first non-blank id. The table, column and attribute behind the id are appended to the
     * builders, which stay empty when nothing matches.
     */
    protected String getId(Hashtable data,StringBuilder table,StringBuilder keyColumn,StringBuilder keyAttrib) {
        String id = null;
        id = getId(data,baseTableName,tableKey,dataKey);
        if (id == null || id.trim().length() == 0) {
            int i;
            for (i = 0; i < tableDetails.length(); i++) {
                try {
                    JSONObject tableDetail = tableDetails.getJSONObject(i);
                    if (tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME") && tableDetail.has("OBJECT_IDENTIFIER_ATTRIB_NAME")) {
                        if (tableDetail.get("OBJECT_IDENTIFIER_COLUMN_NAME") == null || tableDetail.get("OBJECT_IDENTIFIER_ATTRIB_NAME") == null)
                            continue;
                        String sTableName = tableDetail.getString("RESULT_TABLE_NAME");
                        String sTableKey = tableDetail.getString("OBJECT_IDENTIFIER_COLUMN_NAME");
                        String sDataKey = tableDetail.getString("OBJECT_IDENTIFIER_ATTRIB_NAME");
                        id = getId(data, sTableName, sTableKey, sDataKey);
                        if (id != null && id.trim().length()>0) {
                            table.append(sTableName);
                            keyColumn.append(sTableKey);
                            keyAttrib.append(sDataKey);
                            break;
                        }
                    }
                }catch(Exception e){e.printStackTrace();}
            }
        }
        else{
            table.append(baseTableName);
            keyColumn.append(tableKey);
            keyAttrib.append(dataKey);
        }
        return id;
    }
    /**
     * Adds the current thread id to the message so that lines from parallel report threads can be
     * told apart.
     */
    public static void log(Level level,String message){
        nativeLogger.log(level,"Thread ID: "+Thread.currentThread().getId()+" : "+message);
    }
    /**
     * Codes 1 to 4 map to FINE, INFO, WARNING and SEVERE; any other code logs nothing.
     */
    public static void log(int level, String message) throws Exception {
        if(level == 1){
            nativeLogger.log(Level.FINE,"Thread ID: "+Thread.currentThread().getId()+" : "+message);
        }
        else if(level == 2){
            nativeLogger.log(Level.INFO,"Thread ID: "+Thread.currentThread().getId()+" : "+message);
        }
        else if(level == 3){
            nativeLogger.log(Level.WARNING,"Thread ID: "+Thread.currentThread().getId()+" : "+message);
        }
        else if(level == 4){
            nativeLogger.log(Level.SEVERE,"Thread ID: "+Thread.currentThread().getId()+" : "+message);
        }

    }
    @Override
    public Long getGenerationId(){
        return generationId;
    }
    @Override
    public void setGenerationId(Long id){
        generationId=id;
    }
    public String getErrorMessage(){
        return null;
    }
    public Long getAccountId(){return accountId;}
    @Override
    public void setAccountId(Long id){
        accountId=id;
    }
    public Long getLoginId(){
        return loginId;
    }
    @Override
    public void setLoginId(Long id){
        loginId=id;
    }
    public String getResultTableName(){
        return resultTableName;
    }
    /**
     * Runs last in a report: the optional license step, then the success audit, then the queue is
     * closed for this generation.
     */
    public void completeReport(){
        reportLogger.log(Level.INFO,"Completing report-"+title+"REPORT_ID:"+reportId);
        try{
            if((title.equalsIgnoreCase("ALL_USERS")||title.equalsIgnoreCase("O365_MAILBOXES")) && !isStopInvoked) {
                String ptType = ProductHandler.getParam("LICENSE_MANAGED", accountId, null, "false"); //No I18N
                // LICENSE_MANAGED defaults to "false" when unset, so user license management runs
                // unless the account parameter says otherwise.
                if (ptType.equals("false")) {    //No I18N
                    ManageLicenseHandler.manageAllUsers(accountId);    //No I18N
                }
            }
            // In the subclasses this runs after setErrorMessage, so this status replaces the one
            // written there only when that one was SUCCESS.
            if(reportProps.has("ACTIVITY_DETAILS") && (auditStatus == null || auditStatus.equals("SUCCESS"))) {
                JSONObject activity = reportProps.getJSONObject("ACTIVITY_DETAILS"); //No I18N
                activity.put("TARGET", displayName); //No I18N
                updateAuditDetails(activity, "o365.delegation.hdt_audit.success");
            }
        }catch(Exception e){
            // Any failure in the license step or in the audit update is logged only at FINE, and
            // the queue is still stopped below.
            log(Level.FINE,"Not managing all users due to ::"+e.getMessage());
        }
        queue.stopReportQueue(generationId);
    }
    @Override
    public void stopReport(){
        isStopInvoked = true;
    }
    @Override
    public void setErrorMessage(Long generationId, JSONObject error){
        try{
            String status ;
            if(error!=null)
                status  = error.getString("NATIVE_ERROR_MESSAGE"); //No I18N
            else if(isStopInvoked)
                status  = "STOPPED"; //No I18N
            else
                status  = "SUCCESS"; //No I18N
            setGenerationStatus(this.generationId, status);
            auditStatus = status;
            if(reportProps.has("ACTIVITY_DETAILS") ) {
                JSONObject activity = reportProps.getJSONObject("ACTIVITY_DETAILS"); //No I18N
                activity.put("TARGET", displayName); //No I18N
                updateAuditDetails(activity, status);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * Sets the status and the current time as GENERATION_END_TIME on the generation row whose id
     * matches. Failures are printed, not thrown.
     */
    public static void setGenerationStatus(Long generationId, String status){
        try{
            Criteria c = new Criteria(Column.getColumn("O365ReportGenerationDetails","REPORT_GENERATION_ID"),generationId,QueryConstants.EQUAL); //No I18N
            UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportGenerationDetails"); //No I18N
            updateQuery.setCriteria(c);
            updateQuery.setUpdateColumn("STATUS",status); //No I18N
            updateQuery.setUpdateColumn("GENERATION_END_TIME",System.currentTimeMillis()); //No I18N
            CommonUtil.getPersistenceLite().update(updateQuery);
        }catch(Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Overwrites STATUS in the caller's activity object before sending it, so the object keeps the
     * last status written.
     */
    public static void updateAuditDetails(JSONObject activity, String status) {
        try {
            activity.put("STATUS", status); //No I18N
            HDTAuditHandler.updateHDDAudit(activity,false);
        } catch (Exception e) {e.printStackTrace();}
    }
}
