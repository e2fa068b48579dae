// Stand-in for the maker's persistence framework (com.adventnet.persistence.DefaultPostProcessor): the step after a
// patch's files are in place; the framework's own part is loading the modules' personalities.
package com.adventnet.persistence;

import java.util.Properties;

public class DefaultPostProcessor {
    public int getTransactionTimeoutInSeconds() { return 2400; }
    public void installPatch(Properties properties) throws Exception { loadPersonalities(); }
    protected void loadPersonalities() throws Exception { }
}
