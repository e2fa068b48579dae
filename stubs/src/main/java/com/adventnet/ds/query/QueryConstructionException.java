// Stand-in for the maker's persistence framework (com.adventnet.ds.query): thrown when a query cannot be turned into SQL.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
    public QueryConstructionException(String msg) { super(msg); }
    public QueryConstructionException(String msg, Throwable cause) { super(msg, cause); }
}
