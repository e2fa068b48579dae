// Stand-in for the maker's persistence framework (com.adventnet.persistence.migration.DefaultDOXMLChangeListener):
// hooks around applying the changes of a data XML file; by default every file is applied, in order of preference 0.
package com.adventnet.persistence.migration;

import com.adventnet.persistence.DataObject;

public class DefaultDOXMLChangeListener {
    public boolean preInvoke(String xmlFileName, XmlChangeNotifyObject change) throws Exception { return true; }
    public void postInvoke(String xmlFileName, DataObject committed) throws Exception { }
    public boolean skipXML(String xmlFileName) throws Exception { return false; }
    public int getPreference(String xmlFileName) { return 0; }
}
