/*
 * Checks each stored splitting policy for o365 indices and, when the newest index for that policy
 * reaches its document count, size or day-span threshold, asks the framework task to create a new
 * index. The three thresholds are tried in order and the first one met triggers the split, so at
 * most one split happens per policy per run. Any exception is logged and ends the whole run.
 */
package com.calvodex.erp.server.elasticsearch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.schedule.ESIndexSplitterTask;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStarter;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.metrics.stats.ParsedStats;
import org.json.JSONObject;

public class ESIndexSplitter {

    private static final Logger LOGGER = Logger.getLogger("ESLogger");

    public static void splitIndices() {
        try {
            //checking for o365 index size.
            ESStarter.checkForElasticSearchLock();

            // Only policy rows whose INDEX_NAME matches the o365 LIKE pattern are loaded, so
            // policies for other indices are never checked here.
            Criteria c = new Criteria(Column.getColumn("ADSESIndexSplittingPolicy", "INDEX_NAME"), "o365*", QueryConstants.LIKE);
            DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSESIndexSplittingPolicy", c);

            Iterator it = dataObject.getRows("ADSESIndexSplittingPolicy");

            while (it.hasNext()) {
                Row row = (Row) it.next();
                String statsIndex = (String) row.get("INDEX_NAME");
                // The policy stores a base name, so it is resolved to the latest split index and
                // statistics are taken from the index currently being written.
                statsIndex = ESIndexSplittingHandler.getLatestIndex(statsIndex);
                LOGGER.info("Checking stats of Index  for Splitting: - " + statsIndex);
                JSONObject statsObject = ESHandler.getIndicesStats(statsIndex);
                Long docsThreshold = (Long) row.get("DOCS_THRESHOLD");
                Double sizeThreshold = (Double) row.get("SIZE_THRESHOLD");
                Long daysThreshold = (Long) row.get("DAYS_THRESHOLD");
                String daysColumn = (String) row.get("DAYS_COLUMN");
                JSONObject indexSettings = row.get("INDEX_SETTINGS")!=null ? new JSONObject(row.get("INDEX_SETTINGS").toString()) : null;

                // A missing DOCS_COUNT counts as 0, so it can only meet a docs threshold of 0 or
                // less.
                if (docsThreshold != null && statsObject.optLong("DOCS_COUNT", 0L) >= docsThreshold) {
                    //if any one of stats matches the threshold, we do splitting.
                    LOGGER.info(statsIndex + " - Meets the Docs Threshold Limit. Going to create new index...");
                    splitting(statsIndex, indexSettings, daysColumn);
                } else if (sizeThreshold != null && statsObject.optLong("SIZE_IN_BYTES", 0L) >= sizeThreshold * Math.pow(1024, 3)) {
                    // SIZE_THRESHOLD is read in gigabytes, so a threshold of 2.5 means 2.5 × 1024³
                    // = 2,684,354,560 bytes of SIZE_IN_BYTES.
                    LOGGER.info(statsIndex + " - Meets the Size Threshold Limit. Going to create new index...");
                    splitting(statsIndex, indexSettings, daysColumn);
                } else if (daysThreshold != null && daysColumn != null) {
                    // The day check runs only when neither the docs nor the size check matched,
                    // and it needs both a days threshold and a date column.
                    ESRetriever esRetriever = ESHandler.getESRetriever(new String[]{statsIndex});
                    esRetriever.addAggregation(ESQueryUtil.getStatsAggregationBuilder(statsIndex, daysColumn));
                    esRetriever.search();
                    Aggregations aggregations = esRetriever.getAggregations();
                    // The stats aggregation is named after the index, so it is looked up by the
                    // same index name.
                    ParsedStats indexStats = aggregations.get(statsIndex); //As name of aggregation = Index name.
                    // Max and min are taken as epoch milliseconds, so diff is the time between the
                    // oldest and newest document.
                    long diff = (long) indexStats.getMax() - (long) indexStats.getMin();
                    // The count of whole days must be strictly greater than the threshold. For
                    // example, a span of 8 days (691,200,000 ms) gives 8, which splits at a
                    // threshold of 7 but not at 8. An empty or single-date index gives 0 and is
                    // skipped.
                    if(diff > 0 && (int) (diff / (24 * 3600 * 1000)) > daysThreshold) {
                        LOGGER.info(statsIndex + " - Meets the Days Threshold Limit. Going to create new index...");
                        splitting(statsIndex, indexSettings, daysColumn);
                    }
                }
            }
        } catch (Exception ex) {
            // Because the try wraps the loop, one failing policy stops the checks for all the rows
            // after it until the next run.
            LOGGER.log(Level.INFO, "Error while splitting indices : " + ex.getMessage(), ex);
        }
    }
    /**
     * Index creation is left to the framework task, together with the policy's settings, which are
     * null when INDEX_SETTINGS is empty.
     */
    public static void splitting(String indexName, JSONObject indexSettings, String datesColumn) throws Exception {
        ESIndexSplitterTask.createNewIndex(indexName, indexSettings);
    }
}
