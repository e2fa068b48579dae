// Stand-in for the maker's update manager (com.adventnet.tools.update.PrePostProcessInterface): a step run before or
// after a patch is applied (install/revert answer 1 for success, 9 for failure).
package com.adventnet.tools.update;

import java.util.Properties;

public interface PrePostProcessInterface {
    int install(Properties executionProperties);
    int revert(Properties executionProperties);
    String getErrorMsg();
    Object[] getFilesToModify();
    boolean isFilesToBeBackedUp();
}
