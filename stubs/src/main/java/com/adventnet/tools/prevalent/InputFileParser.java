// Stand-in for the maker's licence library (com.adventnet.tools.prevalent.InputFileParser): parses a licence file. The
// licence format is the maker's and not readable by this build, so every file is rejected.
package com.adventnet.tools.prevalent;

public class InputFileParser {
    public InputFileParser(String licenseFile) throws Exception {
        throw new Exception("Cannot read licence file " + licenseFile);
    }

    public DataClass getDataClass() { return null; }
}
