/*
 * Walks a three-level nested table of events and returns one event row, or null as soon as any row
 * carries event id 1013. canAddData accepts only a non-null row, so passing it that null result
 * gives false.
 */
package com.calvodex.erp.server.monitor.eventlog.configuration;

import java.util.Enumeration;
import java.util.Hashtable;

public class NonOwnerActionEventTable implements ActionEventTable {


    
    @Override
    public Hashtable getEventTable(Hashtable _corrvalEventList) {
        Enumeration corrvalEnum = null;
        Hashtable remarksEventTable = null;
        Enumeration remarksEnum = null;
        Hashtable replicaWiseEventsTable = null;
        Enumeration eventRowTableKeys = null;
        Object obj = null;
        Object owner = null;
        int eventId = 0;
        Hashtable hshtableEventRow = new Hashtable();
        // Null or empty input skips the walk and returns the empty Hashtable created above, which
        // canAddData accepts.
        if(_corrvalEventList != null && !_corrvalEventList.isEmpty() ) {
            corrvalEnum = _corrvalEventList.keys();
            while (corrvalEnum.hasMoreElements()) {
                obj = corrvalEnum.nextElement();
                remarksEventTable = (Hashtable) _corrvalEventList.get(obj);
                remarksEnum = remarksEventTable.keys();
                while (remarksEnum.hasMoreElements()) {
                    owner = remarksEnum.nextElement();
                    replicaWiseEventsTable = (Hashtable) remarksEventTable.get(owner);
                    eventRowTableKeys = replicaWiseEventsTable.keys();
                    while (eventRowTableKeys.hasMoreElements()) {
                        obj = eventRowTableKeys.nextElement();
                        hshtableEventRow = (Hashtable) replicaWiseEventsTable.get(obj);
                        // Every row must hold EVENT_ID as an Integer; a missing value or a value
                        // of another type throws.
                        eventId = ((Integer) hshtableEventRow.get("EVENT_ID")).intValue();
                        // any event with id 1013 makes the whole table unusable
                        if(eventId == 1013){
                           return null;
                        }
                   }
                }
            }
        }
        // Returns the last row visited. Hashtable enumeration order is unspecified, so with
        // several rows, which one comes back can vary.
        return hshtableEventRow;
    }

    @Override
    public boolean canAddData(String _strRemarks, Hashtable _hshtableEventRow) {
        return canAddData(_hshtableEventRow);
    }

    public boolean canAddData(Hashtable _hshtableEventRow) {

        if (_hshtableEventRow != null) {
            return true;
        } else {
            return false;
        }

    }

}
