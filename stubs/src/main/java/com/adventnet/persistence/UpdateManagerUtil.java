// Stand-in for the maker's persistence framework (com.adventnet.persistence.UpdateManagerUtil): the install a patch
// step works on (the "home" execution property, else server.home) and its modules (table Module).
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.Properties;

public class UpdateManagerUtil {
    private static String serverDir;

    public static void init(Properties executionProperties) { serverDir = executionProperties.getProperty("home"); }
    public static String getServerDir() { return serverDir != null ? serverDir : PersistenceInitializer.getServerHome(); }
    public static DataObject getAllModuleDO() throws DataAccessException { return DataAccess.get("Module", (Criteria) null); }
}
