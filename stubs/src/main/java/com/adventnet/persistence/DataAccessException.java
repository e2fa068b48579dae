// Stand-in for the maker's persistence framework (com.adventnet.persistence): thrown when a database operation fails.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(String msg) { super(msg); }
    public DataAccessException(Throwable cause) { super(cause); }
    public DataAccessException(String msg, Throwable cause) { super(msg, cause); }
}
