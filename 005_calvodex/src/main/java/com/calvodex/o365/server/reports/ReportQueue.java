/*
 * Batches object ids and row data pushed in by producers, and on a background thread writes each
 * batch to the database, then records the ids as report results. addToQueue runs under both this
 * object's monitor and the obj lock. It files each id per table in tableIdListMap and in the
 * "guids" entry of generationProps, and merges the rows into the row map for the current
 * generation. The thread started by the constructor wakes every 300 ms, or earlier once 500 ids
 * are pending. process then swaps out the pending maps, hands rows and ids to DBHandler, and
 * writes result ids through ReportHandler. setProps must run before the first batch is processed,
 * because the table key, result table and separate id columns come from it.
 */
package com.calvodex.o365.server.reports;

import com.calvodex.o365.server.reports.db.DBHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportQueue extends Thread
{
    public static Logger reportLogger = Logger.getLogger("ReportLogger");

    /**
     * Key column name passed to DBHandler and used as the id column for merged results; the value
     * DOMAIN_NAME skips result writing entirely.
     */
    protected String tableKey               = null;
    /**
     * Set by shutDown after a final flush; the run loop reads it between cycles, and once it is
     * set isCompleted reports true whatever is still pending.
     */
    private boolean shutDown                = false;
    /**
     * Ids waiting for the next flush, keyed by table name; process swaps in a fresh table so
     * producers can keep adding while the old batch is written.
     */
    private Hashtable <String, ArrayList<String>> tableIdListMap      = null;
    private Hashtable tableRowMap           = null;
    /**
     * Row lists per table, grouped under the generation id that was current when they were queued;
     * process removes the current generation's entry and passes it to DBHandler.
     */
    private Hashtable genIdRowMap           = null;
    private Object obj                      = new Object();
    /**
     * Running sum of the number of tables (not ids) in each flushed batch, used only for logging.
     */
    private int totalCount                  = 0 ;
    /**
     * Holds "resultHandling" from setProps and the "guids" table of ids per table for the current
     * generation; process removes "guids" and addToQueue recreates it.
     */
    private Hashtable <String, Object> generationProps = null;
    private String baseTableName            = null;
    private Long generationID=null;
    /**
     * Lower-cased result table name to the column that identifies its objects; ids for these
     * tables are written as results under their own column instead of tableKey.
     */
    private HashMap<String, String> sepColumnTableVsColumns = new HashMap<String, String>();
    private String resultTableName;
    /**
     * False from the first queued id until updateResult finds that no new ids arrived during the
     * flush.
     */
    private boolean isCompleted;
    private JSONArray tableDetails;

    public ReportQueue()
    {

        reportLogger.log(Level.INFO, "Initialiazing Report Queue");
        tableIdListMap      = new  Hashtable<String, ArrayList<String>>();
        tableRowMap         = new  Hashtable();
        genIdRowMap          = new  Hashtable();
        generationProps     = new  Hashtable();
        // The worker thread starts before the constructor returns, so it may already be polling
        // before setProps runs; process returns early while nothing is queued.
        start();
    }

    /**
     * Returns true after shutdown; otherwise false while the generation still has unflushed ids,
     * and else the flag that updateResult and setProps set.
     */
    public boolean isCompleted(){
        if(shutDown){
            if(getInnerCollectionLength(tableIdListMap)>0)
                reportLogger.log(Level.INFO, "BUG : shut down called " + tableIdListMap.keys());

            return true;
        }
        Hashtable<String, ArrayList<String>> guids = (Hashtable) generationProps.get("guids");
        if ( guids != null && getInnerCollectionLength(guids) > 0){
            return false;
        }else{
           return isCompleted;
        }
    }

    public void shutDown()
    {
        // Flushes pending ids on the caller's thread before setting the flag, so the worker stops
        // after its current cycle without losing ids queued before this call.
        process();
        shutDown = true;
    }

    /**
     * Stores the generation's configuration and resets isCompleted to true until ids arrive; a new
     * empty "guids" table replaces any earlier one.
     */
    public void setProps(Long generationId, Hashtable props){
        this.baseTableName = (String) props.get("baseTableName");
        this.tableKey = (String) props.get("tableKey");
        this.resultTableName = (String)props.get("resultTableName");
        this.isCompleted=true;
        this.tableDetails = (JSONArray)props.get("tableDetails");
        generationProps.put("resultHandling", props.get("resultHandling"));
        generationProps.put("guids",new Hashtable<String,ArrayList<String>>());
        try {
            for(int i =0;i<this.tableDetails.length();i++){
                JSONObject tableDetail = this.tableDetails.getJSONObject(i);
                // For example, a detail whose RESULT_TABLE_NAME is "Mailboxes" and which has an
                // OBJECT_IDENTIFIER_COLUMN_NAME is stored under "mailboxes", so later lookups
                // ignore case.
                if(tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME") && tableDetail.get("OBJECT_IDENTIFIER_COLUMN_NAME") != null){
                    sepColumnTableVsColumns.put(tableDetail.getString("RESULT_TABLE_NAME").toLowerCase(), tableDetail.getString("OBJECT_IDENTIFIER_COLUMN_NAME"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.generationID=generationId;
    }

    /**
     * Blocks the caller on this object's monitor for up to t milliseconds, or until addToQueue
     * calls notifyAll; an interruption is printed and the caller simply carries on.
     */
    public synchronized void waitForUpdate(long t)
    {
        try
        {
            super.wait(t);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private boolean hasSeperateIdColumn(String table){
        return sepColumnTableVsColumns.containsKey(table.toLowerCase());
    }

    /**
     * The method's own monitor is needed for notifyAll below, and the inner obj lock is the one
     * process takes, so an add and a flush never interleave; rows are grouped by the generation id
     * from setProps, not by the first argument.
     */
    public synchronized void addToQueue(Long generatio,String guid , Hashtable map , String table)
    {
        synchronized(obj)   //obj for 'tableRowMap, 'tableIdListMap'
        {
            // A table with its own id column gets the id only under itself; otherwise the id goes
            // under every table in map that lacks one, e.g. table "a", map keys "a" and "b" where
            // "b" has its own column, files the id under "a" only.
            if(hasSeperateIdColumn(table)){
                addToInnerCollection(tableIdListMap, table, guid);
            }else {
                for (Enumeration enumeration = map.keys(); enumeration.hasMoreElements();) {
                    String tableName = (String) enumeration.nextElement();
                    if(!hasSeperateIdColumn(tableName))
                        addToInnerCollection(tableIdListMap,tableName,guid);
                }
            }


            Hashtable genIdtableRowMap =(Hashtable) genIdRowMap.get(this.generationID);
            if(genIdtableRowMap == null){
                genIdtableRowMap = new Hashtable();
                genIdRowMap.put(this.generationID,genIdtableRowMap);
            }
            // Rows are merged into both the per-batch and the per-generation map; duplicate rows
            // are kept, unlike ids.
            addToQueue(map, tableRowMap);
            addToQueue(map,(Hashtable) genIdtableRowMap);
            genIdRowMap.put(this.generationID,genIdtableRowMap);
            Hashtable<String, ArrayList<String>> guids = (Hashtable) generationProps.get("guids");
            if(guids == null){
                guids = new Hashtable<String, ArrayList<String>>();
                generationProps.put("guids",guids);
            }

            this.isCompleted=false;


            Enumeration enumeration = map.keys();
            // The same per-table filing is repeated for the generation's "guids" table, which
            // isCompleted and updateResult consult.
            if(hasSeperateIdColumn(table)){
                addToInnerCollection(guids, table, guid);
            }else {

                while (enumeration.hasMoreElements()){
                    String tableName = (String) enumeration.nextElement();
                    if(!hasSeperateIdColumn(tableName))
                        addToInnerCollection(guids, tableName, guid);
                }

            }

            // Wakes the worker early once 500 or more ids are pending across all tables, e.g. 300
            // under one table plus 200 under another.
            if(getInnerCollectionLength(tableIdListMap)>=500)
            {
                reportLogger.log(Level.FINE, "guidlist greater than 500");
                notifyAll();
            }
        }
    }

    /**
     * Appends each table's row list from map onto the same table's list in tableRowMap, creating
     * that list on first use; every value in map must be an ArrayList.
     */
    private void addToQueue ( Hashtable map, Hashtable tableRowMap  ){
        for (Enumeration enumeration = map.keys(); enumeration.hasMoreElements();)
        {
            String tableName = (String)enumeration.nextElement();
            ArrayList source = (ArrayList)map.get(tableName);
            ArrayList destination = (ArrayList)tableRowMap.get(tableName);
            if(destination == null)
            {
                destination = new ArrayList();
                tableRowMap.put(tableName, destination);
            }
            destination.addAll(source);
        }
    }

    /**
     * Runs on the worker thread each cycle and once from shutDown; with nothing pending it returns
     * without touching the generation's state.
     */
    public void process()
    {
        try
        {
            Hashtable <String, ArrayList<String>> batchTableIdListMap = null;
            Hashtable genIdMap = new Hashtable();
            synchronized(obj)
            {
                if(getInnerCollectionLength(tableIdListMap)==0)
                    return;

                // The pending maps are replaced under the lock so producers resume on empty maps;
                // the database write still happens inside the lock, while result writing happens
                // after it is released.
                batchTableIdListMap  = tableIdListMap;
                tableIdListMap = new  Hashtable<String, ArrayList<String>>();
                tableRowMap = new Hashtable();
                Hashtable<String, ArrayList<String>> guidList = (Hashtable) generationProps.remove("guids");
                if(guidList!=null){
                    genIdMap.put(this.generationID, guidList);
                }
                Hashtable genTableRowMap = (Hashtable) genIdRowMap.remove(this.generationID);
                DBHandler.addOrUpdate(baseTableName, tableKey, guidList,genTableRowMap, this.tableDetails);
            }

            totalCount += batchTableIdListMap.size();
            processResult(genIdMap);
            reportLogger.log(Level.FINE, "Completing the Updation with the total count of "+totalCount);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * genGuidMap holds at most the single entry process put in it, for the generation id at flush
     * time.
     */
    private void processResult(Hashtable genGuidMap)
    {
        Enumeration e = genGuidMap.keys();
        while(e.hasMoreElements())
        {
            Long generationId = (Long) e.nextElement();
            Hashtable <String, ArrayList<String>> guidList = (Hashtable) genGuidMap.get(generationId) ;

            if (guidList != null) {
                updateResult(generationId, guidList);
            }

        }
    }

    /**
     * For a DOMAIN_NAME key nothing is written and only the completion check runs. Otherwise, ids
     * from tables with their own id column are written per table, and the rest are merged into one
     * set so that an id seen under several tables is written once.
     */
    private void updateResult(Long generationId,Hashtable <String, ArrayList<String>> guids)
    {

        String resultHandling =(String) generationProps.get("resultHandling");
        String objectType = (String) generationProps.get("objectType");

        Enumeration <String>tableIdListEnum = (Enumeration<String>)guids.keys();

        if(!tableKey.equalsIgnoreCase("DOMAIN_NAME")){
            HashSet<String> Guids = new HashSet<String>();
            while(tableIdListEnum.hasMoreElements())
            {
                String tableName = tableIdListEnum.nextElement();
                ArrayList<String> idList = guids.get(tableName);
                if(hasSeperateIdColumn(tableName)){
                    ReportHandler.addReportResultList(generationId, resultTableName,idList, sepColumnTableVsColumns.get(tableName.toLowerCase()), objectType);
                }else {
                    Guids.addAll(idList);
                }


            }
            // resultHandling chooses plain insertion or ReportHandler's check-then-add; any other
            // value writes nothing for the merged ids.
            if(resultHandling.equalsIgnoreCase("add"))
            {
                ReportHandler.addReportResultList(generationId, resultTableName, Guids, tableKey, objectType);
            }
            else if(resultHandling.equalsIgnoreCase("addOrUpdate"))
            {
                ReportHandler.checkAndAddReportResultList(generationId, resultTableName, tableKey, Guids);
            }
        }


        // process removed "guids", so it is missing here unless addToQueue queued new ids during
        // the write, in which case isCompleted stays false.
        synchronized(obj){
            Hashtable <String, ArrayList<String>> guidList = (Hashtable ) generationProps.get("guids") ;

            if (guidList == null || getInnerCollectionLength(guidList)== 0 ) {
                this.isCompleted=true;
            }
        }
    }

    public void checkAndProcess()
    {

        waitForUpdate(300);
        process();
    }

    /**
     * The flag is read only between cycles, so after it is set the thread may still finish one
     * more wait-and-flush.
     */
    public void run()
    {
        try
        {
            while(!shutDown)
            {
                checkAndProcess();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Counts ids across all tables, e.g. {a=[x,y], b=[x]} gives 3; every key must map to a
     * non-null list.
     */
    public static long getInnerCollectionLength(Hashtable <String, ArrayList<String>> innerCollectionTable){
        long size = 0;
        for(Enumeration <String>tableIdListEnum = (Enumeration<String>)innerCollectionTable.keys(); tableIdListEnum.hasMoreElements();){
            String key = tableIdListEnum.nextElement();
            size += innerCollectionTable.get(key).size();
        }
        return size;
    }

    /**
     * Adds value under key unless that list already holds it, so each id appears once per table;
     * the contains check scans the whole list.
     */
    public static void addToInnerCollection(Hashtable <String, ArrayList<String>> collectionToAdd, String key, String value){
        if(collectionToAdd.containsKey(key)){
            ArrayList<String> innerCollection = collectionToAdd.get(key);
            if(!innerCollection.contains(value)){
                innerCollection.add(value);
            }
        }else{
            ArrayList<String> innerCollection = new ArrayList<String>();
            innerCollection.add(value);
            collectionToAdd.put(key, innerCollection);
        }
    }
}
