package com.calvodex.erp.server.elasticsearch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.erp.server.elasticsearch.bean.ESDoc;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Singleton that caches each report's ES_ENABLED flag from the Reports table and sends documents
 * to Elasticsearch through a bulk indexer, the default handler or single-document indexing.
 */
public class ESDataHandler {

    /**
     * ESDataHandler singleton ESDataHandler object
     */
    private static volatile ESDataHandler esDataHandler = null;

    public static final Object SYNC = new Object();

    /**
     * When false, getInstance never builds the instance and returns whatever is stored, which may
     * be null.
     */
    public static boolean doubleCheck = true;

    private static final Logger LOGGER = Logger.getLogger("GatheringLogger");

    private Hashtable<Long, Boolean> esEnabledReports = new Hashtable<>();

    private ESDataHandler() {
        populateReports();
    }

    /**
     * Retrieves the single instance of ESDataHandler class
     *
     * @return ESDataHandler
     */
    public static ESDataHandler getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both passed it from each building an instance.
        if (doubleCheck && esDataHandler == null) {
            synchronized (SYNC) {
                if (esDataHandler == null) {
                    esDataHandler = new ESDataHandler();
                }
            }
        }
        return esDataHandler;
    }

    public boolean isESEnabledReport(long reportId) {
        // The null check runs first because unboxing a missing entry would throw; reports not in
        // the table count as not ES-enabled.
        return esEnabledReports.get(reportId) != null && ESManager.getInstance().isESEnabled() && esEnabledReports.get(reportId);
    }

    /**
     * The criteria carry true only when the report is flagged and ES is enabled globally,
     * otherwise false.
     */
    public Criteria getESEnabledCriteria(long reportId) {
        Criteria esEnabledCriteria;
        if (isESEnabledReport(reportId)) {
            esEnabledCriteria = new Criteria(Column.getColumn("ReportCVMapping", "ES_ENABLED"), true, QueryConstants.EQUAL);
        } else {
            esEnabledCriteria = new Criteria(Column.getColumn("ReportCVMapping", "ES_ENABLED"), false, QueryConstants.EQUAL);
        }

        return esEnabledCriteria;
    }

    /**
     * Populate and update ES Enabled Reports Hashtable
     */
    private void populateReports() {
        // Called only from the constructor, so later changes to Reports are not seen by this
        // instance. Any failure is printed and swallowed, leaving the map partly filled.
        try {
            Table reports = Table.getTable("Reports");
            SelectQuery sq = new SelectQueryImpl(reports);
            Column col = Column.getColumn(null, "*");
            sq.addSelectColumn(col);
            DataObject dO = CommonUtil.getPersistence().get(sq);
            Iterator<Row> it = dO.getRows("Reports");

            while (it.hasNext()) {
                Row row = it.next();
                // Hashtable rejects null values, so a row with a null ES_ENABLED is skipped and
                // that report counts as not ES-enabled.
                Boolean esEnabled = (Boolean) row.get("ES_ENABLED");
                if (esEnabled != null) {
                    esEnabledReports.put(Long.parseLong(row.get("REPORT_ID").toString()), esEnabled);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Add a new item, if the ESDocument primary key is null, else update the already existing item
     *
     * @param indexName Name of the Index
     * @param esDoc     ESDocument Object
     * @throws Exception Exception
     */
    public void addOrUpdate(String indexName, ESDoc esDoc) throws Exception {
        addOrUpdate(indexName, esDoc, null);
    }

    /**
     * Without a pk, a new document is indexed. With a pk and non-empty updated values, the bulk
     * path upserts: the full values create the document and the updated values update it. The
     * non-bulk path always indexes the full values and ignores esIndexer.
     */
    public void addOrUpdate(String indexName, ESDoc esDoc, ESIndexer esIndexer) throws Exception {
        try {
            //A Separate document object is used for Updates. Whether create document and update document are separated or not depends on whether
            //some updated values are provided (to update existing documents) or not (adding a new document).
            ESDocument createDocument, updateDocument = null;

            // A trailing '*' is dropped and the name is resolved to the latest split index and
            // lowercased. For example, "logs*" resolves from "logs". An empty name throws
            // StringIndexOutOfBoundsException.
            indexName = getIndexName(indexName);

            if (esDoc.getPk() == null) {
                createDocument = new ESDocument(indexName, "_doc");
                createDocument.setDocSource(esDoc.getValues());
            } else {
                createDocument = new ESDocument(indexName, "_doc", esDoc.getPk());
                createDocument.setDocSource(esDoc.getValues());

                //Creating Update Document only if update values are available
                if (esDoc.getUpdatedValues() != null && esDoc.getUpdatedValues().size() > 0) {
                    updateDocument = new ESDocument(indexName, "_doc", esDoc.getPk());
                    updateDocument.setDocSource(esDoc.getUpdatedValues());
                }
            }

            //If record needs to be added with BulkProcessor or ES Single Indexing
            if (esDoc.isBulkProcessor()) {
                // updateDocument is set only when a pk exists, so an upsert always targets a known
                // id.
                if (updateDocument != null) {
                    upsertRecord(createDocument, updateDocument, esIndexer);
                } else if (esIndexer != null) {
                    esIndexer.indexRecord(createDocument);
                } else {
                    ESHandler.indexRecord(createDocument);
                }
            } else {
                addSingleRecord(createDocument);
            }
        } catch (Exception ex) {
            // The error is logged at FINE and rethrown, so the caller decides whether the failure
            // is fatal.
            LOGGER.log(Level.FINE, "ESDataHandler addOrUpdate error occured while adding to ES. " + ex.getMessage());
            throw ex;
        }
    }

    public void addRecord(ESIndexer esIndexer, String indexName, Hashtable<String, Object> values) {
        // A trailing '*' is not stripped here. The document always goes through the given indexer,
        // so esIndexer must not be null.
        indexName = ESIndexSplittingHandler.getLatestIndex(indexName).toLowerCase();
        ESDocument esDoc = new ESDocument(indexName, "_doc");
        esDoc.setDocSource(values);

        esIndexer.indexRecord(esDoc);
    }


    /**
     * Add or update a new single document. If the pk is empty or null, the content is added to the index as a new document, else it is updated
     *
     * @param esDoc ESDocument Object
     * @throws Exception Exception
     */
    private String addSingleRecord(ESDocument esDoc) throws Exception {
        try {
            return ESHandler.indexSingleRecord(esDoc);
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "ESDataHandler addSingleRecord error occured while adding to ES. " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Upsert a document, using the same document for both create and update
     *
     * @param esDoc ESDocument Object
     * @throws Exception Exception
     */
    private void upsertRecord(ESDocument esDoc, ESIndexer esIndexer) throws Exception {
        upsertRecord(esDoc, esDoc, esIndexer);
    }

    private void upsertRecord(ESDocument esCreateDoc, ESDocument esUpdateDoc, ESIndexer esIndexer) throws Exception {
        try {
            if (esIndexer != null) {
                esIndexer.upsertRecord(esCreateDoc, esUpdateDoc);
            } else {
                ESHandler.upsertRecord(esCreateDoc, esUpdateDoc);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "ESDataHandler upsertRecord error occured while adding to ES. " + ex.getMessage());
            throw ex;
        }
    }

    private String getIndexName(String indexName) throws Exception {

        if (indexName.charAt(indexName.length() - 1) == '*') {
            indexName = indexName.substring(0, indexName.length() - 1);
        }
        return ESIndexSplittingHandler.getLatestIndex(indexName).toLowerCase();
    }

    /**
     * Get a document by its id
     *
     * @param indexName Name of the Index
     * @param id        Document id
     * @return ESDocument Object
     * @throws Exception Exception
     */
    private ESDocument getDocById(String indexName, String id) throws Exception {
        ESRetriever esRetriever = ESHandler.getESRetriever(new String[]{indexName});
        return esRetriever.getDoc(indexName, id);
    }

    public ESIndexer getCustomESIndexer(String listenerName) throws Exception{
        return ESHandler.getESIndexer(listenerName);
    }

    /**
     * SHA-256 hex hash of the concatenated strings
     *
     * @param val String[]
     * @return Hashed String
     * @throws Exception Exception
     */
    public String hashValues(String[] val) throws Exception {
        // No separator is used, so {"ab","c"} and {"a","bc"} give the same hash. A null element is
        // appended as "null", and an empty array hashes the empty string.
        StringBuilder sb = new StringBuilder();
        for (String s : val) {
            sb.append(s);
        }
        return DigestUtils.sha256Hex(sb.toString());
    }

    public void awaitClose(long waitingTime, ESIndexer esIndexer) {
        try {
            esIndexer.awaitDestroy(waitingTime);
        } catch (InterruptedException exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred while waiting for BulkProcessor status");
            // The interrupt flag is restored so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    public void flushBulkRequestsAndWait(ESIndexer esIndexer) {
        if(esIndexer!= null) {
            // Flushing first sends the queued bulk requests, so the wait covers them. A null
            // indexer does nothing.
            esIndexer.flush();
            esIndexer.waitForCompletion();
        }
    }
}
