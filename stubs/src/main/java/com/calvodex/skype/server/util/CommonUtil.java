// Stand-in for the Skype for Business module (com.calvodex.skype.server.util.CommonUtil): row counts of its tables.
package com.calvodex.skype.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;

public class CommonUtil {
    /** Rows of the table matching the Criteria (all when null); 0 when the table cannot be read. */
    public static long getCount(String tableName, Criteria criteria) {
        try {
            return Math.max(0, DataAccess.get(tableName, criteria).size(tableName));
        } catch (Exception e) {
            return 0;
        }
    }
}
