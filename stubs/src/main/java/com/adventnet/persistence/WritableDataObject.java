// Stand-in for the maker's persistence framework (com.adventnet.persistence): the DataObject callers build and change.
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
    public WritableDataObject() { }
    public WritableDataObject(DataObject d) { append(d); }
    public WritableDataObject(java.util.Iterator rows) { while (rows.hasNext()) addRow((Row) rows.next()); }
}
