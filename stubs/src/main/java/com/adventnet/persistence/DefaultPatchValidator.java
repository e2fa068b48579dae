// Stand-in for the maker's persistence framework (com.adventnet.persistence.DefaultPatchValidator): checks before a
// patch is applied. The server counts as down when the install's HTTP port (the HTTP connector of server.home's
// conf/server.xml, which the host records at its start) is free.
package com.adventnet.persistence;

import com.adventnet.tools.update.XmlData;
import com.calvodex.erp.start.util.SDInstallUtil;
import java.net.ServerSocket;
import java.sql.Connection;

public class DefaultPatchValidator {
    public boolean allowProductUpgrade(Connection connection, XmlData patch) { return true; }

    protected boolean isServerDown() {
        try (ServerSocket s = new ServerSocket(SDInstallUtil.getWebServerPort())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
