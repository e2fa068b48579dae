// Stand-in for the maker's persistence framework (com.adventnet.persistence.UMPreInvoke): the step before the update
// manager applies a patch. The patch tool itself is not part of this build, so the framework's part has nothing to do
// and reports success (1).
package com.adventnet.persistence;

import java.util.List;
import java.util.Properties;

public class UMPreInvoke {
    public int install(Properties properties) { return 1; }
    /** Adds JVM options or classpath to the command that starts the patch tool. */
    protected void appendAdditionalOptionsToInvokePPM(List<String> command, Properties properties) { }
}
