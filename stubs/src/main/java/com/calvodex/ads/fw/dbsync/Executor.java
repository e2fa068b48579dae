// Stand-in for the maker's framework (com.calvodex.ads.fw.dbsync.Executor): applies a received sync row locally.
package com.calvodex.ads.fw.dbsync;

import org.json.JSONObject;

public interface Executor {
    boolean canExecute(JSONObject jsonRow);

    String execute(JSONObject jsonRow);
}
