// Stand-in for the maker's update manager (com.adventnet.tools.update.UpdateManagerUtil): the product home the patch
// tool works on, and the parent window of its dialogs (none: no update-manager window runs in this build).
package com.adventnet.tools.update;

import com.adventnet.persistence.PersistenceInitializer;
import java.awt.Component;

public class UpdateManagerUtil {
    public static String getHomeDirectory() { return System.getProperty("product.home", PersistenceInitializer.getServerHome()); }
    public static Component getParent() { return null; }
}
