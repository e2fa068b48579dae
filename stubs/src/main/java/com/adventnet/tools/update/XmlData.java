// Stand-in for the maker's update manager (com.adventnet.tools.update.XmlData): the description of a patch.
package com.adventnet.tools.update;

public class XmlData {
}
