// Stand-in for the maker's persistence framework (com.adventnet.persistence.DefaultPreProcessor): the step before a
// patch's database changes; the framework's own part is the PostgreSQL version check, which needs nothing here.
package com.adventnet.persistence;

import java.util.Properties;

public class DefaultPreProcessor {
    public void installPatch(Properties properties) throws Exception { checkPostgresVersion(); }
    protected void checkPostgresVersion() { }
}
