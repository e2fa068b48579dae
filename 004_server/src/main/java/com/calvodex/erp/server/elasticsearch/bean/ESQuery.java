/*
 * Holds the query settings for one index: its name, stored query and filter strings, aggregation
 * order, and switches for table query, aggregation and multi-search. Values pass through plain
 * getters and setters with no checks and no derived state, so callers read back exactly what was
 * stored.
 */
package com.calvodex.erp.server.elasticsearch.bean;

public class ESQuery {
    /**
     * Both ids are primitive longs, so an unset id reads as 0.
     */
    private long esQueryId;
    private long cvId;
    private String indexName;
    private String tableQuery;
    /**
     * The three boolean switches start false; their setters take an argument named without the is
     * prefix and assign it directly.
     */
    private boolean isESTableQuery;
    private boolean isAggregate;
    private String indexAggregationOrder;
    private String tableESSelector;
    private String indexCriteria;
    private String dbFilterQuery;
    private String tableESFilter;
    private boolean isMultiSearch;


    /**
     * Leaves all strings null, both ids 0 and every switch false.
     */
    public ESQuery() {
    }

    /**
     * The index name comes first and the aggregation order second, although the body assigns them
     * in the opposite order; only these two fields are filled, and isAggregate stays false even
     * when an order is given.
     */
    public ESQuery(String indexName, String indexAggregationOrder) {
        this.indexAggregationOrder = indexAggregationOrder;
        this.indexName = indexName;
    }

    public long getEsQueryId() {
        return esQueryId;
    }

    public void setEsQueryId(long esQueryId) {
        this.esQueryId = esQueryId;
    }

    public long getCvId() {
        return cvId;
    }

    public void setCvId(long cvId) {
        this.cvId = cvId;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getTableQuery() {
        return tableQuery;
    }

    public void setTableQuery(String tableQuery) {
        this.tableQuery = tableQuery;
    }

    public boolean isAggregate() {
        return isAggregate;
    }

    public void setAggregate(boolean aggregate) {
        isAggregate = aggregate;
    }

    public String getIndexAggregationOrder() {
        return indexAggregationOrder;
    }

    public void setIndexAggregationOrder(String indexAggregationOrder) {
        this.indexAggregationOrder = indexAggregationOrder;
    }

    public String getTableESSelector() {
        return tableESSelector;
    }

    public void setTableESSelector(String tableESSelector) {
        this.tableESSelector = tableESSelector;
    }

    public String getIndexCriteria() {
        return indexCriteria;
    }

    public void setIndexCriteria(String indexCriteria) {
        this.indexCriteria = indexCriteria;
    }

    public boolean isESTableQuery() {
        return isESTableQuery;
    }

    public void setESTableQuery(boolean isESTableQuery) {
        this.isESTableQuery = isESTableQuery;
    }

    public String getDbFilterQuery() {
        return dbFilterQuery;
    }

    public void setDbFilterQuery(String dbFilterQuery) {
        this.dbFilterQuery = dbFilterQuery;
    }

    public String getTableESFilter() {
        return tableESFilter;
    }

    public void setTableESFilter(String tableESFilter) {
        this.tableESFilter = tableESFilter;
    }

    public boolean isMultiSearch() {
        return isMultiSearch;
    }

    public void setMultiSearch(boolean multiSearch) {
        isMultiSearch = multiSearch;
    }
}
