// Stand-in for the maker's licence library (com.adventnet.tools.prevalent.ConsoleOut): console output of its tools.
package com.adventnet.tools.prevalent;

public class ConsoleOut {
    public static void println(String line) { System.out.println(line); }
}
