// Stand-in for the maker's framework (com.calvodex.ads.fw.dbsync.Publisher): builds a sync event of changed rows for the
// integrated products.
package com.calvodex.ads.fw.dbsync;

import org.json.JSONObject;

public interface Publisher {
    /** Starts a row of a sync module; operation 1 add, 2 update, 3 delete. */
    void createRow(String moduleName, int operation);

    void addColumn(String name, String value, String originalValue);

    void addRowtoEvent();

    /** The rows added so far as {"ROWS":[{"MODULE_NAME","OPERATION","COLUMNS":[{"NAME","VALUE","ORIGINAL_VALUE"}]}]}; starts a new event. */
    JSONObject getEventToPublish();
}
