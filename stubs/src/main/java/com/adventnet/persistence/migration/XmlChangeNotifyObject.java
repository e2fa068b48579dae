// Stand-in for the maker's persistence framework (com.adventnet.persistence.migration.XmlChangeNotifyObject): the rows
// of a data XML file already in the database and the changes a patch's version of the file makes to them.
package com.adventnet.persistence.migration;

import com.adventnet.persistence.DataObject;

public class XmlChangeNotifyObject {
    private final DataObject existingXMLDO;
    private DataObject xmlDiffDO;

    public XmlChangeNotifyObject(DataObject existingXMLDO, DataObject xmlDiffDO) { this.existingXMLDO = existingXMLDO; this.xmlDiffDO = xmlDiffDO; }

    public DataObject getExistingXMLDO() { return existingXMLDO; }
    public DataObject getXMLDiffDO() { return xmlDiffDO; }
    public void setXMLDiffDO(DataObject diff) { xmlDiffDO = diff; }
}
