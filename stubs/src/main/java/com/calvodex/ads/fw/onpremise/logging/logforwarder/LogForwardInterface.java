// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.logging.logforwarder.LogForwardInterface): sends one
// audit message to a log forwarding target described by its config (LogForwardHandler.getLogForwarderConfig).
package com.calvodex.ads.fw.onpremise.logging.logforwarder;

import java.util.HashMap;

public interface LogForwardInterface {
    boolean sendMessage(HashMap message, HashMap config);

    /** time: when the event happened, epoch milliseconds. */
    boolean sendMessage(HashMap message, HashMap config, Long time);
}
