// Stand-in for the maker's persistence framework (com.adventnet.persistence.DefaultPatchValidator): checks before a
// patch is applied. The server counts as down when its HTTP port (system property http.port, default 8080) is free.
package com.adventnet.persistence;

import com.adventnet.tools.update.XmlData;
import java.net.ServerSocket;
import java.sql.Connection;

public class DefaultPatchValidator {
    public boolean allowProductUpgrade(Connection connection, XmlData patch) { return true; }

    protected boolean isServerDown() {
        try (ServerSocket s = new ServerSocket(Integer.getInteger("http.port", 8080))) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
