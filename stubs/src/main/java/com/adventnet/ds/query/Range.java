// Stand-in for the maker's persistence framework (com.adventnet.ds.query): row window of a select: start index (1 = first row; 0 too) and number of rows.
package com.adventnet.ds.query;

public class Range implements java.io.Serializable {
    final int startIndex, numOfRows;
    public Range(int startIndex, int numOfRows) { this.startIndex = startIndex; this.numOfRows = numOfRows; }
    public int getStartIndex() { return startIndex; }
    public int getNumberOfObjects() { return numOfRows; }
}
