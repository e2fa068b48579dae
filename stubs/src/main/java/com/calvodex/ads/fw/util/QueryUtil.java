// Stand-in for the maker's framework SQL helper com.calvodex.ads.fw.util.QueryUtil: runs one SQL
// statement on the product database; answers the update count (-1 for a query).
package com.calvodex.ads.fw.util;

import java.sql.Connection;
import java.sql.Statement;

public class QueryUtil {
    public static int executeQuery(String sql) throws Exception {
        try (Connection c = FwDb.connection(); Statement st = c.createStatement()) {
            return st.execute(sql) ? -1 : st.getUpdateCount();
        }
    }
}
