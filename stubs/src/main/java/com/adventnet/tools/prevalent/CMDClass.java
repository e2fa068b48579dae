// Stand-in for the maker's licence library (com.adventnet.tools.prevalent.CMDClass): lists the users a licence file is
// issued to. The licence format is the maker's and not readable by this build, so no user is found.
package com.adventnet.tools.prevalent;

import java.util.Vector;

public class CMDClass {
    public Vector getUserList(String licenseFile) { return new Vector(); }
}
