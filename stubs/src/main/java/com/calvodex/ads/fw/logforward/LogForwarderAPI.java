// Stand-in for the maker's framework (com.calvodex.ads.fw.logforward.LogForwarderAPI): base of a product's log forwarder,
// a Runnable that sends queued audit messages to the configured targets.
package com.calvodex.ads.fw.logforward;

public abstract class LogForwarderAPI implements Runnable {
}
