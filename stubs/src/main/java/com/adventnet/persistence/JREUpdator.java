// Stand-in for the maker's persistence framework (com.adventnet.persistence.JREUpdator): the patch-tool launcher used
// when the JRE is updated.
package com.adventnet.persistence;

import java.util.List;
import java.util.Properties;

public class JREUpdator {
    /** Adds JVM options or classpath to the command that starts the patch tool. */
    protected void appendAdditionalOptionsToInvokePPM(List<String> command, Properties properties) { }
}
