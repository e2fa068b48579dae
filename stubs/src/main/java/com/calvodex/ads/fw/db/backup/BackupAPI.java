// Stand-in for the maker's framework (com.calvodex.ads.fw.db.backup.BackupAPI): backs up the product database with
// pg_dump (custom format) into the folder LOCATION, records it in ADSBackupDBAudit (STATUS 3 running, 1 done, 2 failed)
// and removes dumps in that folder older than DAYS_TO_OVERWRITE days. The connection comes from database_params.conf.
package com.calvodex.ads.fw.db.backup;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class BackupAPI {
    static final String PARTIAL = ".partial";
    static final String SUFFIX = ".dump";
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    public static synchronized void backupDB(JSONObject configuration) {
        String location = configuration.optString("LOCATION", null);
        if (location == null) { LOGGER.warning("Backup without LOCATION"); return; }
        DataObject audit = null;
        Row row = null;
        try {
            Properties product = CommonUtil.getProductDetails();
            row = new Row("ADSBackupDBAudit");
            row.set("PRODUCT_ID", CommonUtil.getProductId());
            String build = product == null ? null : product.getProperty("product.build_number");
            if (build != null) row.set("BUILD_NO", Long.valueOf(build.trim()));
            if (product != null) row.set("VERSION", product.getProperty("product.version"));
            row.set("BACKUP_LOCATION", location);
            row.set("BACKUP_STARTTIME", System.currentTimeMillis());
            row.set("STATUS", 3);
            audit = new WritableDataObject();
            audit.addRow(row);
            DataAccess.add(audit);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Backup audit row not written", e);
            audit = null;
        }
        int status = 2;
        long size = 0;
        try {
            File dir = new File(location);
            dir.mkdirs();
            String name = (CommonUtil.getProductName() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())).replaceAll("[^A-Za-z0-9_.-]", "_");
            File partial = new File(dir, name + SUFFIX + PARTIAL);
            Properties db = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
            URI uri = new URI(db.getProperty("url", "jdbc:postgresql://localhost:5432/erpdb").substring(5));
            String dbName = uri.getPath().substring(1);
            ProcessBuilder pb = new ProcessBuilder("pg_dump", "-h", uri.getHost() == null ? "localhost" : uri.getHost(),
                    "-p", String.valueOf(uri.getPort() < 0 ? 5432 : uri.getPort()), "-U", db.getProperty("username", "postgres"),
                    "-F", "c", "-f", partial.getPath(), dbName.contains("?") ? dbName.substring(0, dbName.indexOf('?')) : dbName);
            pb.environment().put("PGPASSWORD", db.getProperty("password", "postgres"));
            pb.redirectErrorStream(true).redirectOutput(new File(dir, name + ".log"));
            Process p = pb.start();
            if (p.waitFor() == 0) {
                File done = new File(dir, name + SUFFIX);
                if (partial.renameTo(done)) { status = 1; size = done.length(); new File(dir, name + ".log").delete(); }
            } else {
                partial.delete();
            }
            int days = configuration.optInt("DAYS_TO_OVERWRITE", 0);
            File[] old = days <= 0 ? null : dir.listFiles((d, n) -> n.endsWith(SUFFIX));
            if (old != null) for (File f : old)
                if (f.lastModified() < System.currentTimeMillis() - days * 86400000L) f.delete();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Database backup failed", e);
        }
        if (audit != null) {
            try {
                row.set("STATUS", status);
                row.set("FILE_SIZE", size);
                audit.updateRow(row);
                DataAccess.update(audit);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Backup audit row not updated", e);
            }
        }
    }
}
