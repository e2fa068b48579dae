// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStarter): checks that the
// Elasticsearch node is up before index maintenance; throws when it does not answer.
package com.calvodex.ads.fw.onpremise.elasticsearch.startup;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;

public class ESStarter {
    public static void checkForElasticSearchLock() throws Exception {
        ESHandler.startESNode();
    }
}
