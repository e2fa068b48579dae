// Stand-in for the maker's usage-tracking client (com.me.tools.zcutil.ApplicationData): usage records by form name.
package com.me.tools.zcutil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class ApplicationData {
    private final Map<String, Vector> records = new LinkedHashMap<>();

    public void addRecords(String formName, Vector rows) {
        if (rows != null) records.computeIfAbsent(formName, k -> new Vector()).addAll(rows);
    }
}
