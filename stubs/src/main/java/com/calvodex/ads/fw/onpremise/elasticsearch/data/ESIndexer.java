// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer): a bulk indexer (the
// client's BulkProcessor: 1000 requests or 5 s per bulk) that counts bulks in flight so callers can wait for them.
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.unit.TimeValue;

public class ESIndexer {
    private static final Logger LOGGER = Logger.getLogger("ESLogger");
    private final String name;
    private final AtomicInteger inFlight = new AtomicInteger();
    private final BulkProcessor bulk;

    public ESIndexer(String name) {
        this.name = name;
        BulkProcessor.Listener listener = new BulkProcessor.Listener() {
            public void beforeBulk(long id, BulkRequest request) { inFlight.incrementAndGet(); }

            public void afterBulk(long id, BulkRequest request, BulkResponse response) {
                if (response.hasFailures()) LOGGER.info("Bulk " + ESIndexer.this.name + ": " + response.buildFailureMessage());
                done();
            }

            public void afterBulk(long id, BulkRequest request, Throwable failure) {
                LOGGER.log(Level.INFO, "Bulk " + ESIndexer.this.name + " failed", failure);
                done();
            }
        };
        bulk = BulkProcessor.builder((request, l) -> ESHandler.getRestClient().bulkAsync(request, RequestOptions.DEFAULT, l), listener)
                .setBulkActions(1000).setFlushInterval(TimeValue.timeValueSeconds(5)).setConcurrentRequests(1).build();
    }

    private void done() {
        synchronized (inFlight) { inFlight.decrementAndGet(); inFlight.notifyAll(); }
    }

    public void indexRecord(ESDocument doc) { bulk.add(doc.toIndexRequest()); }

    public void upsertRecord(ESDocument createDoc, ESDocument updateDoc) { bulk.add(ESDocument.upsertRequest(createDoc, updateDoc)); }

    public void flush() { bulk.flush(); }

    /** Waits until no bulk is in flight (at most 10 minutes). */
    public void waitForCompletion() {
        long end = System.currentTimeMillis() + 600000;
        synchronized (inFlight) {
            while (inFlight.get() > 0 && System.currentTimeMillis() < end) {
                try { inFlight.wait(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
        }
    }

    /** Sends what is queued and waits up to waitingTime ms for the bulks to finish. */
    public void awaitDestroy(long waitingTime) throws InterruptedException {
        bulk.awaitClose(waitingTime, TimeUnit.MILLISECONDS);
    }

    public void destroy() { bulk.close(); }
}
