/*
 * Carries one document keyed by pk with a table of field values, an optional table of updated
 * values and an optional aggregation table, plus a flag that starts true. Constructors and setters
 * store the given tables by reference without copying, and getters return those same tables, so a
 * change made on either side shows on the other.
 */
package com.calvodex.erp.server.elasticsearch.bean;

import java.util.Hashtable;

public class ESDoc {
    private String pk;
    /**
     * java.util.Hashtable throws NullPointerException on null keys or values, so a missing field
     * has to be left out of the table rather than stored as null.
     */
    private Hashtable<String,Object> values;
    private Hashtable<String,Object> updatedValues;
    private Hashtable<String,Object> aggregationField;
    /**
     * Starts true, so every constructor without this argument leaves it true; only the flag-taking
     * constructors or setBulkProcessor turn it off.
     */
    private boolean isBulkProcessor = true;

    public ESDoc(String pk, Hashtable<String, Object> values) {
        this.pk = pk;
        this.values = values;
    }

    public ESDoc(String pk, Hashtable<String, Object> values,boolean isBulkProcessor){
        this.pk=pk;
        this.values=values;
        this.isBulkProcessor=isBulkProcessor;
    }

    public ESDoc(String pk, Hashtable<String, Object> values, Hashtable<String, Object> updatedValues) {
        this.pk = pk;
        this.values = values;
        this.updatedValues = updatedValues;
    }

    public ESDoc(String pk, Hashtable<String, Object> values, Hashtable<String, Object> updatedValues,boolean isBulkProcessor) {
        this.pk = pk;
        this.values = values;
        this.updatedValues = updatedValues;
        this.isBulkProcessor=isBulkProcessor;
    }

    /**
     * Leaves pk, values and updatedValues null, so readers of such an instance must handle null.
     */
    public ESDoc(Hashtable<String, Object> aggregationField) {
        this.aggregationField = aggregationField;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public Hashtable<String, Object> getValues() {
        return values;
    }

    public void setValues(Hashtable<String, Object> values) {
        this.values = values;
    }

    public Hashtable<String, Object> getUpdatedValues() {
        return updatedValues;
    }

    public void setUpdatedValues(Hashtable<String, Object> updatedValues) {
        this.updatedValues = updatedValues;
    }

    public Hashtable<String,Object> getAggregationField() {
        return aggregationField;
    }

    public void setAggregationField(Hashtable<String,Object> aggregationField) {
        this.aggregationField = aggregationField;
    }

    public boolean isBulkProcessor() {
        return isBulkProcessor;
    }

    public void setBulkProcessor(boolean bulkProcessor) {
        isBulkProcessor = bulkProcessor;
    }
}
