/*
 * Declares a callback that takes thread information as a plain Object and reports a module name.
 */
package com.calvodex.erp.server.datacollection.eventlog.model;

public interface EventLogCallbackHandler {
    void update(Object threadInfo);

    String moduleName();
}
