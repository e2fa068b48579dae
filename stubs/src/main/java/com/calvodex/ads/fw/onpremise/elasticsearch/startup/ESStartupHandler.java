// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler): state of the
// Elasticsearch node. The node is not a process of this program, so there are no locks to remove and no process to kill.
package com.calvodex.ads.fw.onpremise.elasticsearch.startup;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;

public class ESStartupHandler {
    public static boolean isESRunning() { return ESHandler.ping(); }

    public static void closeClient() { ESHandler.closeClient(); }

    public static void removeAllLocksOnClient() { }

    public static void killESIfRunning() { }
}
