/*
 * Declares controls for real-time event collection: stopping it, recording the latest event, and
 * resetting its status and error code.
 */
package com.calvodex.erp.server.datacollection.eventlog.model;

public interface RealTimeEventController {

    boolean terminate();

    void updateLastEvent(Object information);

    void resetStatusAndErrorCode();
}
