// Stand-in for the maker's persistence framework (com.adventnet.ds.query): comparators and join types used in Criteria and Join.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0, NOT_EQUAL = 1, LIKE = 2, NOT_LIKE = 3, GREATER_EQUAL = 4, GREATER_THAN = 5, LESS_EQUAL = 6,
        LESS_THAN = 7, IN = 8, NOT_IN = 9, STARTS_WITH = 10, ENDS_WITH = 11, CONTAINS = 12, NOT_CONTAINS = 13,
        BETWEEN = 14, NOT_BETWEEN = 15;
    int LEFT_JOIN = 1, INNER_JOIN = 2;
}
