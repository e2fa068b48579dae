// Stand-in for the maker's persistence framework (com.adventnet.db.util): SQL query templates kept by key in
// server.home/conf/query-templates.properties (key=SQL with ${name} placeholders).
package com.adventnet.db.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.PersistenceInitializer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

public class SelectQueryStringUtil {
    public static String replaceAllTemplatesForKey(String key, Map templateValues) throws QueryConstructionException {
        File f = new File(PersistenceInitializer.getServerHome(), "conf/query-templates.properties");
        Properties p = new Properties();
        if (f.isFile()) try (InputStream in = new FileInputStream(f)) { p.load(in); } catch (IOException e) { throw new QueryConstructionException("Cannot read " + f, e); }
        String sql = p.getProperty(key);
        if (sql == null) throw new QueryConstructionException("No query template for key " + key + " in " + f);
        return RelationalAPI.fillTemplate(sql, templateValues);
    }
}
