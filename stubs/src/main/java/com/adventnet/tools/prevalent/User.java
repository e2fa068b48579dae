// Stand-in for the maker's licence library (com.adventnet.tools.prevalent.User): a licensed user of a licence file.
package com.adventnet.tools.prevalent;

public interface User {
    /** "yyyy-MM-dd". */
    String getExpiryDate();
}
