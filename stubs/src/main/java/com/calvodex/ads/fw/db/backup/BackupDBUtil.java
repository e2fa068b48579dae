// Stand-in for the maker's framework (com.calvodex.ads.fw.db.backup.BackupDBUtil): helpers of the database backup.
package com.calvodex.ads.fw.db.backup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackupDBUtil {
    /** Backup audit entries, newest first (by backupTime). */
    public static JSONArray doSort(JSONArray backups) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < backups.length(); i++) list.add(backups.getJSONObject(i));
        list.sort((a, b) -> Long.compare(b.optLong("backupTime"), a.optLong("backupTime")));
        return new JSONArray(list);
    }

    /** Removes the unfinished dump files (*.partial, see BackupAPI) left in a backup folder. */
    public static void deleteFailedBackupFile(String location) {
        File[] files = location == null ? null : new File(location).listFiles((d, n) -> n.endsWith(BackupAPI.PARTIAL));
        if (files != null) for (File f : files) f.delete();
    }
}
