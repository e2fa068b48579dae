// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.elasticsearch.cluster.ClusterActions): stopping the
// product's Elasticsearch cluster. The node here is run outside the program and is shared, so it is left running.
package com.calvodex.ads.fw.onpremise.elasticsearch.cluster;

import java.util.logging.Logger;

public class ClusterActions {
    public static void stopCluster(String productTag) {
        Logger.getLogger("ESLogger").info("Elasticsearch cluster of " + productTag + " is not managed by this program; left running");
    }
}
