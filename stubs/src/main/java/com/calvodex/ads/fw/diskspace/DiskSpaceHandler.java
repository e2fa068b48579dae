// Stand-in for the maker's framework (com.calvodex.ads.fw.diskspace.DiskSpaceHandler): space of the drive holding the
// product (server.home), in bytes.
package com.calvodex.ads.fw.diskspace;

import java.io.File;
import org.json.JSONObject;

public class DiskSpaceHandler {
    public static JSONObject getDriveSpaceDetails() {
        File home = new File(System.getProperty("server.home", ".")).getAbsoluteFile();
        JSONObject o = new JSONObject();
        o.put("DRIVE", home.toPath().getRoot().toString());
        o.put("TOTAL_SPACE", home.getTotalSpace());
        o.put("FREE_SPACE", home.getUsableSpace());
        o.put("USED_SPACE", home.getTotalSpace() - home.getFreeSpace());
        return o;
    }
}
