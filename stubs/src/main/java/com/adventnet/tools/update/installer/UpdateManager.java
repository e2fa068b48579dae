// Stand-in for the maker's update manager (com.adventnet.tools.update.installer.UpdateManager): settings of the
// install being patched: its build region (product.build_region of conf/product.conf) and the update-manager
// configuration (no keystore password is configured in this build).
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.UpdateManagerUtil;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Properties;

public class UpdateManager {
    public static class InstanceConfig {
        public String getKeyStorePassword() { return null; }
    }

    public static InstanceConfig getInstanceConfig() { return new InstanceConfig(); }

    public static String getRegion() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "product.conf").toFile())) {
            p.load(in);
        } catch (Exception e) {
            return "";
        }
        return p.getProperty("product.build_region", "");
    }
}
