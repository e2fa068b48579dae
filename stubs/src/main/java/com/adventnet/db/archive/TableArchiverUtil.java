// Stand-in for the maker's persistence framework (com.adventnet.db.archive): table archiving by policy (table
// ArchivePolicy: TABLENAME, THRESHOLD in rows). When the table holds more rows than the threshold, it is renamed to an
// archive table, an empty table of the same shape takes its place, the archive is recorded in ArchiveTableDetails and
// handed to the storage adapter (configuration value "StorageAdapter", a StorageAdapter class name).
package com.adventnet.db.archive;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.*;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;

public class TableArchiverUtil {
    private static final String DEFAULT_STORAGE = "com.calvodex.erp.server.audit.archive.ERPStorageAdapter";

    public static Row getPolicy(Long policyId) throws DataAccessException {
        return DataAccess.get("ArchivePolicy", new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), policyId, QueryConstants.EQUAL)).getFirstRow("ArchivePolicy");
    }

    /** Policies are read from the database each time; nothing is kept to reload. */
    public static void reinitialiseArchive() { }

    public static void startArchive(Long policyId) throws Exception {
        Row policy = getPolicy(policyId);
        if (policy == null) throw new DataAccessException("No archive policy " + policyId);
        String table = (String) policy.get("TABLENAME");
        long threshold = ((Number) policy.get("THRESHOLD")).longValue();
        String archived = table + "_arc" + System.currentTimeMillis();
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + SQLGenerator.id(table))) {
                rs.next();
                if (rs.getLong(1) <= threshold) return;
            }
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
            c.setAutoCommit(false);
            try {
                st.execute("ALTER TABLE " + SQLGenerator.id(table) + " RENAME TO " + SQLGenerator.id(archived));
                st.execute("CREATE TABLE " + SQLGenerator.id(table) + " (LIKE " + SQLGenerator.id(archived) + " INCLUDING ALL)");
                for (ColumnDefinition cd : td.getColumnList()) if (cd.getUniqueValueGeneration() != null)
                    st.execute("DO $$ BEGIN EXECUTE 'ALTER SEQUENCE ' || pg_get_serial_sequence(" + SQLGenerator.literal(archived.toLowerCase()) + ", "
                        + SQLGenerator.literal(cd.getColumnName().toLowerCase()) + ") || ' OWNED BY " + table.toLowerCase() + "." + cd.getColumnName().toLowerCase() + "'; END $$");
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                throw e;
            }
        } finally {
            MetaDataUtil.removeTableDefinition(table);
        }
        Row r = new Row("ArchiveTableDetails");
        r.set("ARCHIVED_TABLENAME", archived);
        r.set("ACTUAL_TABLENAME", table);
        r.set("ARCHIVE_POLICY_ID", policyId);
        r.set("ARCHIVED_DATE", new java.sql.Timestamp(System.currentTimeMillis()));
        DataObject d = new WritableDataObject();
        d.addRow(r);
        DataAccess.add(d);
        String cls = PersistenceInitializer.getConfigurationValue("StorageAdapter");
        ((StorageAdapter) Class.forName(cls == null ? DEFAULT_STORAGE : cls).getDeclaredConstructor().newInstance())
            .moveArchiveTables(Collections.singletonList(archived));
    }
}
