// Stand-in for the maker's framework (com.calvodex.ads.fw.db.util.DBUtil): closing of JDBC/DataSet resources and the
// size of a table (PostgreSQL pg_total_relation_size, in bytes).
package com.calvodex.ads.fw.db.util;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DBUtil {
    /** Closes each non-null argument (result sets, data sets, statements, connections) and ignores errors. */
    public static void safeClose(Object... resources) {
        for (Object r : resources) {
            if (r == null) continue;
            try {
                if (r instanceof AutoCloseable) ((AutoCloseable) r).close();
                else r.getClass().getMethod("close").invoke(r);
            } catch (Exception e) {
                // already closed or not closable
            }
        }
    }

    public static Long getTableSize(String tableName) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT pg_total_relation_size(to_regclass(?))")) {
            ps.setString(1, tableName.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        }
    }
}
