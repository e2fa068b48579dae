// Stand-in for the maker's persistence framework (com.adventnet.ds.query): a query that renders to SQL (select or union).
package com.adventnet.ds.query;

public interface Query extends Cloneable, java.io.Serializable {
    Object clone();
}
