/*
 * Contract for reducing nested event tables to one row and vetting a row before it is added.
 */
package com.calvodex.erp.server.monitor.eventlog.configuration;

import java.util.Hashtable;

public interface ActionEventTable {

    public Hashtable getEventTable(Hashtable _corrvalEventList);

    public boolean canAddData(String _eventRemarks, Hashtable _hshtableEventListRowTable);

}
