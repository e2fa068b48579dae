// Stand-in for the maker's licence library (com.adventnet.tools.prevalent.DataClass): the users of a parsed licence file.
package com.adventnet.tools.prevalent;

public interface DataClass {
    User getUserObject(String user);
}
