/*
 * Runs Elasticsearch searches and aggregations against one index through an ESRetriever, and turns
 * the parsed responses into plain maps and lists. A caller sets columns and a query, then
 * configures either hit paging (setSearchHitConfigurations, then executeQuery) or aggregations
 * (then search), and reads the results afterwards. Hit paging uses search_after: afterKeyMap
 * carries sort values under CURRENT_PAGE, NEXT_PAGE and PREVIOUS_PAGE between requests, and a
 * backward move can replay earlier pages with fresh instances to rebuild those keys. Composite
 * aggregations keep their after key in the same field. Every setting builds up on the one
 * retriever, so the order of calls decides what the next search sends.
 */
package com.calvodex.erp.server.elasticsearch;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.elasticsearch.bean.aggregation.ESAggregation;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.PipelineAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregation;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedDateHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedLongTerms;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.metrics.NumericMetricsAggregation;
import org.elasticsearch.search.aggregations.metrics.avg.ParsedAvg;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.cardinality.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.ParsedCardinality;
import org.elasticsearch.search.aggregations.metrics.max.ParsedMax;
import org.elasticsearch.search.aggregations.metrics.min.ParsedMin;
import org.elasticsearch.search.aggregations.metrics.sum.ParsedSum;
import org.elasticsearch.search.aggregations.metrics.valuecount.ParsedValueCount;
import org.elasticsearch.search.aggregations.pipeline.ParsedSimpleValue;
import org.elasticsearch.search.aggregations.pipeline.bucketmetrics.ParsedBucketMetricValue;
import org.elasticsearch.search.aggregations.support.ValueType;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ESQueryResult {
    /**
     * Shared manager, consulted before each search so a stopped Elasticsearch node is detected
     * instead of being queried.
     */
    private ESManager esManager = ESManager.getInstance();
    private ESRetriever esRetriever;
    private String indexName;
    private QueryBuilder queryBuilder;
    /**
     * Hits of the last executeQuery; it briefly holds range+1 rows before the extra row is
     * trimmed.
     */
    private List<SearchHit> searchHitArrayList = new ArrayList<>();
    /**
     * Paging state shared with the caller: for hit paging, the three page keys map to arrays of
     * sort values; after a composite aggregation, it is that aggregation's after key.
     */
    private Map<String, Object> afterKeyMap;
    private List<String> selectColumns = new ArrayList<>();
    /**
     * Row position where the requested page starts; any value of 1 or less is treated as the first
     * page.
     */
    private int fromIndex;
    private int previousIndex;
    /**
     * Page size; also the composite aggregation size and the step used when replaying pages.
     */
    private int range;
    /**
     * Total row count supplied by the caller; a backward move checks it to decide whether the page
     * keys must be rebuilt.
     */
    private int reportRowCount;
    private boolean isReverse;
    private boolean isLast;
    private String sortColumn;
    private SortOrder sortOrder;
    /**
     * Used only to localise the message thrown when Elasticsearch is not running.
     */
    private ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

    /**
     * Forward paging from fromIndex with pages of range rows; isReverse stays false.
     */
    public ESQueryResult(String indexName, int fromIndex, int range) {
        this.indexName = indexName;
        this.fromIndex = fromIndex;
        this.range = range;
        setEsRetriever();
    }

    /**
     * Sets isReverse when the caller moves to an earlier page, so getSearchAfter and
     * setSearchAfter take their backward branches.
     */
    public ESQueryResult(String indexName, int fromIndex, int range, int previousIndex, boolean isReverse) {
        this.indexName = indexName;
        this.fromIndex = fromIndex;
        this.range = range;
        this.isReverse = isReverse;
        this.previousIndex = previousIndex;
        setEsRetriever();
    }

    /**
     * Leaves fromIndex and range at 0, which suits plain aggregation or delete calls; with range
     * 0, setSearchAfter records no keys.
     */
    public ESQueryResult(String indexName) {
        this.indexName = indexName;
        setEsRetriever();
    }

    /**
     * The retriever is bound to the lower-cased index name, the same form used by getAfterKey and
     * deleteData.
     */
    private void setEsRetriever(){
        esRetriever = ESHandler.getESRetriever(new String[]{indexName.toLowerCase()});
    }

    public ESRetriever getEsRetriever() {
        return esRetriever;
    }

    /**
     * Only columns flagged as Elasticsearch columns are requested; a null list still clears the
     * selection and sends an empty field array. The second, empty array is passed unchanged on
     * each call.
     */
    public void setColumns(List<ColumnConfiguration> columnConfigurationList) {
        selectColumns.clear();
        if (columnConfigurationList != null) {
            for(ColumnConfiguration columnConfiguration: columnConfigurationList){
                if(columnConfiguration.isES()){
                    selectColumns.add(columnConfiguration.getColumnName());
                }
            }
        }
        esRetriever.setFields(selectColumns.toArray(new String[0]), new String[0]);
    }

    public Map<String, Object> getAfterKeyMap() {
        return afterKeyMap;
    }

    public void setAfterKeyMap(Map<String, Object> afterKeyMap) {
        this.afterKeyMap = afterKeyMap;
    }

    public int getFromIndex() {
        return fromIndex;
    }

    public void setFromIndex(int fromIndex) {
        this.fromIndex = fromIndex;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public boolean isReverse() {
        return isReverse;
    }

    public void setReverse(boolean reverse) {
        isReverse = reverse;
    }

    public int getReportRowCount() {
        return reportRowCount;
    }

    public void setReportRowCount(int reportRowCount) {
        this.reportRowCount = reportRowCount;
    }

    /**
     * Call after setColumns and before executeQuery, with reportRowCount and fromIndex already
     * set, because getSearchAfter reads them. sortOrder must be non-null. HASH_ID is always added
     * after the optional sort column, so rows with equal sort values still have a strict order and
     * each sort-values array is a usable search_after point.
     */
    public void setSearchHitConfigurations(String sortColumn, SortOrder sortOrder, Map<String, Object> afterKeyMap){
        this.afterKeyMap = afterKeyMap;
        this.sortColumn = sortColumn;
        this.sortOrder = sortOrder;
        boolean isAsc = true;
        if(sortOrder.equals(SortOrder.DESC)){
            isAsc = false;
        }
        if (sortColumn != null) {
            esRetriever.addSortField(sortColumn, isAsc);
        }
        // One row beyond the page is requested: setSearchAfter can then record a key from the full
        // page, and executeQuery drops the extra row afterwards.
        esRetriever.setRange(0, range+1);
        esRetriever.addSortField("HASH_ID", isAsc);
        Object[] searchAfter = getSearchAfter();
        if(searchAfter != null){
            esRetriever.setSearchAfter(searchAfter);
        }
    }

    /**
     * Picks the sort values to continue from, or null for the first page or when no keys are
     * known. Going forward it uses NEXT_PAGE. Going backward it uses PREVIOUS_PAGE, unless
     * fromIndex+range reaches reportRowCount. In that case it replays up to fromIndex and adopts
     * the rebuilt map. Example: fromIndex 91, range 10, reportRowCount 95 gives 101 >= 95, so the
     * replayed keys are used.
     */
    public Object[] getSearchAfter(){
        if(afterKeyMap != null && fromIndex > 1){
            if(isReverse){
                if(fromIndex + range >= reportRowCount){
                    Map<String, Object> keyMap = getPaginatedAfterKey();
                    if(keyMap != null){
                        setAfterKeyMap(keyMap);
                        return (Object[])keyMap.get("NEXT_PAGE");
                    }
                }
                else{
                    if(afterKeyMap.get("PREVIOUS_PAGE") != null){
                        // Keys may be stored either as an ArrayList or as an Object[]; both are
                        // returned as an array so setSearchAfter on the retriever receives the
                        // same shape.
                        if(afterKeyMap.get("PREVIOUS_PAGE") instanceof ArrayList){
                            return ((ArrayList)afterKeyMap.get("PREVIOUS_PAGE")).toArray();
                        }
                        return (Object[])afterKeyMap.get("PREVIOUS_PAGE");
                    }
                }
            }
            else{
                if(afterKeyMap.get("NEXT_PAGE") != null){
                    if(afterKeyMap.get("NEXT_PAGE") instanceof ArrayList){
                        return ((ArrayList)afterKeyMap.get("NEXT_PAGE")).toArray();
                    }
                    return (Object[])afterKeyMap.get("NEXT_PAGE");
                }
            }
            return null;
        }
        else {
            return null;
        }
    }

    // Replays the pages from the first one up to fromIndex to rebuild the search-after keys.
    public Map<String, Object> getPaginatedAfterKey(){
        Map<String, Object> keyMap = null;
        for(int start = 1;start<fromIndex;start+=range){
            // isReverse is false here, so the replayed instances never replay again themselves.
            ESQueryResult queryResult = new ESQueryResult(indexName, start, range, start, false);
            queryResult.setReportRowCount(reportRowCount);
            // The map from the previous page is passed in and then updated in place by that
            // instance's setSearchAfter, so one map object is carried through the loop.
            queryResult.setSearchHitConfigurations(sortColumn, sortOrder, keyMap);
            queryResult.setQueryBuilder(queryBuilder);
            try {
                queryResult.executeQuery();
                keyMap = queryResult.getAfterKeyMap();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return keyMap;
    }

    /**
     * Runs right after the hits arrive and before the extra row is trimmed, so index range-1 is
     * the last row of the current page. A zero range returns early and leaves the keys as they
     * were.
     */
    public void setSearchAfter(){
        if(range == 0){
            return;
        }
        if(afterKeyMap == null){
            afterKeyMap = new HashMap<>();
        }
        // Going backward shifts every key one page later and then rebuilds PREVIOUS_PAGE by
        // replaying up to fromIndex. The replay's CURRENT_PAGE is the key that reached the page
        // before the one now shown.
        if(isReverse){
            afterKeyMap.put("NEXT_PAGE", afterKeyMap.get("CURRENT_PAGE"));
            afterKeyMap.put("CURRENT_PAGE", afterKeyMap.get("PREVIOUS_PAGE"));
            Map<String, Object> keyMap = getPaginatedAfterKey();
            afterKeyMap.put("PREVIOUS_PAGE", keyMap != null ? keyMap.get("CURRENT_PAGE") : null);
        }
        else{
            // On the first page, CURRENT_PAGE takes the first hit's sort values, and NEXT_PAGE is
            // set only if a full page came back.
            if(fromIndex <= 1){
                afterKeyMap.put("CURRENT_PAGE", searchHitArrayList.get(0).getSortValues());
                if(searchHitArrayList.size() >= range){
                    afterKeyMap.put("NEXT_PAGE", searchHitArrayList.get(range-1).getSortValues());
                }
            }
            else{
                // Moving forward, the old current key becomes the previous one and the key that
                // fetched this page becomes current. NEXT_PAGE changes only when the page is full,
                // so on a short last page it keeps its old value.
                afterKeyMap.put("PREVIOUS_PAGE", afterKeyMap.get("CURRENT_PAGE"));
                afterKeyMap.put("CURRENT_PAGE", afterKeyMap.get("NEXT_PAGE"));
                if(searchHitArrayList.size() >= range){
                    afterKeyMap.put("NEXT_PAGE", searchHitArrayList.get(range-1).getSortValues());
                }
            }
        }
    }

    /**
     * Every exception is printed here and rethrown, including the one for Elasticsearch not
     * running.
     */
    public void executeQuery() throws Exception {
        // Unlike search, this throws when Elasticsearch is down, using the localised message.
        try {
            if (!esManager.isESRunning()) {
                throw new Exception(rb.getString("erp.elasticsearch.error.not_running"));
            } else {
                searchHitArrayList = esRetriever.searchAndRetrieve();
                setSearchAfter();
                // Trims the extra row requested in setSearchHitConfigurations, so callers see at
                // most range hits.
                if(searchHitArrayList.size() > range){
                    searchHitArrayList.remove(searchHitArrayList.size() - 1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    public List<SearchHit> getSearchHitList() {
        return searchHitArrayList;
    }

    /**
     * This drops the last element when more than range rows came back, because one row more than
     * the page was requested.
     */
    public ArrayList<Map<String, Object>> getSearchList() throws Exception {
        // Issues its own search through the retriever, separate from executeQuery, and returns
        // rows as field maps.
        ArrayList<Map<String, Object>> searchList = esRetriever.searchAndRetrieveAsList();
        if(searchList != null && searchList.size() > range){
            searchList.remove(searchList.size() - 1);
        }
        return searchList;
    }

    /**
     * Builds a composite aggregation whose sources follow the order of compositeAggregationList,
     * with page size range. Pipeline entries become pipeline sub-aggregations and all other
     * entries become regular ones. Set the query first, because getAfterKey may run its own search
     * with it when going backward.
     */
    public void createCompositeAggregation(String aggName,List<ESAggregation> compositeAggregationList,List<ESAggregation> aggregationList) throws Exception {
        List<CompositeValuesSourceBuilder<?>> compositeValuesSourceBuilderList = new ArrayList();
        for (int position = 0;position < compositeAggregationList.size();position++) {
            ESAggregation aggregationDetails = compositeAggregationList.get(position);
            CompositeValuesSourceBuilder compositeValuesSourceBuilder =ESQueryBuilder.getCompositeValuesSourceBuilder(aggregationDetails);
            compositeValuesSourceBuilderList.add(compositeValuesSourceBuilder);
        }
        // The after key is resolved before the builder is created, because it is passed into the
        // builder as its start point.
        afterKeyMap = getAfterKey(compositeValuesSourceBuilderList);
        CompositeAggregationBuilder compositeAggregationBuilder = (CompositeAggregationBuilder) ESQueryUtil.getCompositeAggregationBuilder(aggName, compositeValuesSourceBuilderList, range, afterKeyMap);
        if (aggregationList != null) {
            for (int position = 0;position < aggregationList.size();position++) {
                ESAggregation aggregationDetails = aggregationList.get(position);
                if(aggregationDetails.isPipelineAggregation()){
                    PipelineAggregationBuilder pipelineAggregationBuilder = ESQueryBuilder.getPipelineAggregationBuilder(aggregationDetails);
                    compositeAggregationBuilder.subAggregation(pipelineAggregationBuilder);
                }
                else{
                    AggregationBuilder aggregationBuilder = ESQueryBuilder.getAggregationBuilder(aggregationDetails);
                    compositeAggregationBuilder.subAggregation(aggregationBuilder);
                }
            }
        }
        esRetriever.addAggregation(compositeAggregationBuilder);
    }

    /**
     * Reads only the first aggregation of the response. It stores that composite aggregation's
     * after key in afterKeyMap, ready for the next forward page. Each bucket becomes one map
     * holding its source keys and its sub-aggregation values.
     */
    public List<HashMap<String, Object>> getCompositeAggregationResult(Aggregations aggregations) {
        List<HashMap<String, Object>> resultList = new ArrayList();
        if(aggregations != null){
            List<Aggregation> aggregationsList = aggregations.asList();
            Aggregation aggregation = aggregationsList.get(0);
            if(aggregation instanceof CompositeAggregation){
                ParsedComposite parsedComposite = (ParsedComposite)aggregation;
                List<ParsedComposite.ParsedBucket> bucketList = parsedComposite.getBuckets();
                afterKeyMap = parsedComposite.afterKey();
                for(int position = 0;position < bucketList.size();position++){
                    ParsedComposite.ParsedBucket parsedBucket = bucketList.get(position);
                    HashMap<String, Object> hashMap = new HashMap();
                    Aggregations parsedBucketAggregations = parsedBucket.getAggregations();
                    Map<String, Object> keys = parsedBucket.getKey();
                    for(Map.Entry<String, Object> obj : keys.entrySet()){
                        Object value = obj.getValue();
                        hashMap.put(obj.getKey(), value);
                    }
                    for (Aggregation parsedBucketAggregation : parsedBucketAggregations) {
                        // String-terms sub-aggregations are flattened to their keys joined by
                        // semicolons, for example buckets "A" then "B" give "A;B".
                        if(parsedBucketAggregation instanceof ParsedStringTerms){
                            StringBuilder concatString = new StringBuilder();
                            List<ParsedStringTerms.ParsedBucket> parsedBuckets = (List) ((ParsedStringTerms) parsedBucketAggregation).getBuckets();
                            for (ParsedStringTerms.ParsedBucket bucket : parsedBuckets) {
                                if(concatString.length() > 0){
                                    concatString.append(";").append(bucket.getKey());
                                }
                                else{
                                    concatString = new StringBuilder(bucket.getKey() + "");
                                }
                            }
                            hashMap.put(parsedBucketAggregation.getName(), concatString.toString());
                        }
                        else {
                            // Sub-aggregation types that getAggregationValue does not handle
                            // return null and are left out of the row.
                            Object[] values = getAggregationValue(parsedBucketAggregation);
                            if (values != null) {
                                hashMap.put(values[0].toString(), values[1]);
                            }
                        }
                    }
                    resultList.add(hashMap);
                }
            }
        }
        return resultList;
    }

    /**
     * Returns null on the first page. Going forward it reuses the after key stored from the
     * previous response. Going backward it runs a separate unpaged composite search of
     * fromIndex+range buckets and takes the key of the bucket just before the target row. Example:
     * fromIndex 21 takes list index 19, the 20th bucket, so the next page begins at bucket 21.
     */
    public Map<String, Object> getAfterKey(List<CompositeValuesSourceBuilder<?>> compositeValuesSourceBuilderList) throws Exception {
        if(fromIndex <= 1){
            return null;
        }
        if(isReverse){
            Map<String, Object> returnKey = null;
            ESRetriever retriever = ESHandler.getESRetriever(new String[]{indexName.toLowerCase()});
            CompositeAggregationBuilder compositeAggregationBuilder = (CompositeAggregationBuilder) ESQueryUtil.getCompositeAggregationBuilder("AfterKeyFinder", compositeValuesSourceBuilderList, fromIndex + range, null);
            retriever.addAggregation(compositeAggregationBuilder);
            // Uses the stored query, so setQueryBuilder or setCriteria must run before the
            // aggregation is created.
            retriever.setQuery(queryBuilder);
            retriever.search();
            List<Aggregation> aggregationsList = retriever.getAggregations().asList();
            Aggregation aggregation = aggregationsList.get(0);
            if(aggregation instanceof CompositeAggregation){
                ParsedComposite parsedComposite = (ParsedComposite)aggregation;
                List<ParsedComposite.ParsedBucket> bucketList = parsedComposite.getBuckets();
                ParsedComposite.ParsedBucket parsedBucket = bucketList.get(fromIndex-2);
                returnKey = parsedBucket.getKey();
            }
            return returnKey;
        }
        else {
            return afterKeyMap;
        }
    }

    /**
     * Wraps one metric in an ESAggregation and adds it at the top level; operators for which
     * ESQueryBuilder returns no builder are skipped.
     */
    public void addAggregation(ESConstants.Operator type, String columnName,String columnAlias, Script script){
        ESAggregation aggregationDetails = new ESAggregation();
        aggregationDetails.setOperator(type);
        aggregationDetails.setAggregationName(columnAlias);
        aggregationDetails.setAggregationFieldName(columnName);
        aggregationDetails.setScript(script);
        AggregationBuilder aggregationBuilder = ESQueryBuilder.getAggregationBuilder(aggregationDetails);
        if(aggregationBuilder != null){
            esRetriever.addAggregation(aggregationBuilder);
        }
    }

    /**
     * Pipeline entries are added at the top level and receive the whole list; every other entry is
     * built with its nested sub-aggregations.
     */
    public void createAggregationBuilder(List<ESAggregation> list) {
        for (ESAggregation aggregationDetails : list) {
            if(aggregationDetails.isPipelineAggregation()){
                PipelineAggregationBuilder tempPipelineBuilder = ESQueryBuilder.getPipelineAggregationBuilder(aggregationDetails, list);
                esRetriever.addAggregation(tempPipelineBuilder);
            }
            else{
                createAggregationBuilder(aggregationDetails);
            }
        }
    }

    public void createAggregationBuilder( ESAggregation aggregationDetails) {
        AggregationBuilder aggregationBuilder = ESQueryBuilder.getAggregationBuilder(aggregationDetails);
        aggregationBuilder = createSubAggregationBuilder(aggregationDetails.getSubAggregationDetailsList(),aggregationBuilder);
        esRetriever.addAggregation(aggregationBuilder);
    }
    /**
     * Attaches each detail as a sub-aggregation of the given builder. Deeper nesting is followed
     * only for DATE_HISTOGRAM and TERMS operators, so a nested list under any other operator is
     * ignored. Pipeline entries receive their sibling list.
     */
    private AggregationBuilder createSubAggregationBuilder(List<ESAggregation> aggregationDetailsList,AggregationBuilder aggregationBuilder){
        if(aggregationDetailsList != null){
            for(ESAggregation tempModel : aggregationDetailsList){
                if (tempModel.isPipelineAggregation()) {
                    PipelineAggregationBuilder tempPipelineBuilder = ESQueryBuilder.getPipelineAggregationBuilder(tempModel, aggregationDetailsList);
                    aggregationBuilder.subAggregation(tempPipelineBuilder);
                }
                else {
                    AggregationBuilder tempBuilder = ESQueryBuilder.getAggregationBuilder(tempModel);
                    if(tempModel.getSubAggregationDetailsList() != null && (tempModel.getOperator() == ESConstants.Operator.DATE_HISTOGRAM || tempModel.getOperator() == ESConstants.Operator.TERMS)){
                        tempBuilder = createSubAggregationBuilder(tempModel.getSubAggregationDetailsList(), tempBuilder);
                    }
                    aggregationBuilder.subAggregation(tempBuilder);
                }
            }
        }
        return aggregationBuilder;
    }

    /**
     * Collects name-to-value pairs for top-level metric and pipeline results, skipping string
     * terms, long terms and date histogram bucket aggregations.
     */
    public HashMap<String, Object> getPipelineAggregationResult() {
        HashMap<String, Object> result = new HashMap<>();
        for(Aggregation aggregation : getAggregations()) {
            if (!(aggregation instanceof ParsedStringTerms) && !(aggregation instanceof ParsedLongTerms) && !(aggregation instanceof ParsedDateHistogram)) {
                Object[] values = getAggregationValue(aggregation);
                result.put((String) values[0], values[1]);
            }
        }
        return result;
    }

    public List<HashMap<String, Object>> getAggregationResult(ESAggregation aggregationDetails) {
        List<ESAggregation> aggregationDetailsList = new ArrayList<>();
        aggregationDetailsList.add(aggregationDetails);
        return getAggregationResult(aggregationDetailsList);
    }

    public List<HashMap<String, Object>> getAggregationResult(List<ESAggregation> aggregationDetailsList) {
        return getAggregationResult(aggregationDetailsList, ESQueryBuilder.getGroupBy(aggregationDetailsList, null));
    }

    /**
     * Pairs the i-th returned aggregation with the i-th detail by position. With no group-by, each
     * top-level aggregation gives one map. Otherwise rows are added to resultList inside
     * constructAggregationResponse and the returned maps are not kept.
     */
    private List<HashMap<String, Object>> getAggregationResult(List<ESAggregation> aggregationDetailsList, Aggregation groupBy) {
        List<HashMap<String, Object>> resultList = new ArrayList<>();
        HashMap<String, Object> resultMap;
        List<Aggregation> aggregationsList = getAggregations().asList();
        for (int pos = 0; pos < aggregationsList.size(); pos++) {
            resultMap = constructAggregationResponse(aggregationsList.get(pos), aggregationDetailsList.get(pos), new HashMap<>(), groupBy, resultList);
            if (groupBy == null) {
                resultList.add(resultMap);
            }
        }
        return resultList;
    }

    /**
     * Walks a bucket tree depth-first. Each bucket writes its key under the aggregation name into
     * the shared map, clones it, and fills the clone from sub-aggregations paired by position with
     * getSubAggregationDetailsList, which must be non-null here. Example: terms DEPT with buckets
     * HR and IT, each holding a sum SALARY and a string-terms group-by, gives rows {DEPT:HR,
     * SALARY:…} and {DEPT:IT, SALARY:…}.
     */
    private HashMap<String, Object> constructAggregationResponse(Aggregation aggregation, ESAggregation aggregationDetails, HashMap<String, Object> hashMap, Aggregation groupBy, List<HashMap<String, Object>> resultList) {
        if (aggregation instanceof ParsedStringTerms) {
            List<ParsedStringTerms.ParsedBucket> parsedBuckets = (List) ((ParsedStringTerms) aggregation).getBuckets();
            for (ParsedStringTerms.ParsedBucket bucket : parsedBuckets) {
                HashMap<String, Object> tempMap;
                hashMap.put(aggregationDetails.getAggregationName(), bucket.getKey());
                // The clone keeps each bucket's row separate while the outer map is overwritten
                // for the next bucket.
                tempMap = (HashMap<String, Object>) hashMap.clone();
                for (int pos = 0; pos < aggregationDetails.getSubAggregationDetailsList().size(); pos++) {
                    tempMap = constructAggregationResponse(bucket.getAggregations().asList().get(pos), aggregationDetails.getSubAggregationDetailsList().get(pos), tempMap, groupBy, resultList);
                }
                // The group-by is matched by class, not by identity, so any string-terms level
                // adds a row when the group-by is a string-terms aggregation.
                if (groupBy instanceof ParsedStringTerms) {
                    resultList.add(tempMap);
                }
            }
        } else if (aggregation instanceof ParsedDateHistogram) {
            List<ParsedDateHistogram.ParsedBucket> parsedBuckets = (List) ((ParsedDateHistogram) aggregation).getBuckets();
            for (ParsedDateHistogram.ParsedBucket bucket : parsedBuckets) {
                HashMap<String, Object> tempMap;
                // Date buckets are keyed by their formatted string rather than by the raw key.
                hashMap.put(aggregationDetails.getAggregationName(), bucket.getKeyAsString());
                tempMap = (HashMap<String, Object>) hashMap.clone();
                for (int pos = 0; pos < aggregationDetails.getSubAggregationDetailsList().size(); pos++) {
                    tempMap = constructAggregationResponse(bucket.getAggregations().asList().get(pos), aggregationDetails.getSubAggregationDetailsList().get(pos), tempMap, groupBy, resultList);
                }
                if (groupBy instanceof ParsedDateHistogram) {
                    resultList.add(tempMap);
                }
            }
        } else {
            // Leaf metrics are written into the map passed in, which is the bucket's clone when
            // called from a bucket loop.
            Object[] values = getAggregationValue(aggregation);
            hashMap.put((String) values[0], values[1]);
        }
        return hashMap;
    }

    /**
     * Returns a two-element array of aggregation name and value, or null for unhandled types. Max
     * and Min named DATE, in any case, return the formatted string when one is present, otherwise
     * the number. Pipeline simple and bucket-metric values are returned as strings.
     */
    public static Object[] getAggregationValue(Aggregation aggregation){
        if (aggregation instanceof ParsedSum) {
            return new Object[]{aggregation.getName(), ((ParsedSum) aggregation).getValue()};
        } else if (aggregation instanceof ParsedCardinality) {
            return new Object[]{aggregation.getName(), ((ParsedCardinality) aggregation).getValue()};
        } else if (aggregation instanceof ParsedValueCount) {
            return new Object[]{aggregation.getName(), ((ParsedValueCount) aggregation).getValue()};
        } else if (aggregation instanceof ParsedMax) {
            if(aggregation.getName().equalsIgnoreCase("DATE") && ((ParsedMax) aggregation).getValueAsString() != null){
                return new Object[]{aggregation.getName(), ((ParsedMax) aggregation).getValueAsString()};
            }
            return new Object[]{aggregation.getName(), ((ParsedMax) aggregation).getValue()};
        } else if (aggregation instanceof ParsedMin) {
            if(aggregation.getName().equalsIgnoreCase("DATE") && ((ParsedMin) aggregation).getValueAsString() != null){
                return new Object[]{aggregation.getName(), ((ParsedMin) aggregation).getValueAsString()};
            }
            return new Object[]{aggregation.getName(), ((ParsedMin) aggregation).getValue()};
        } else if (aggregation instanceof ParsedAvg) {
            return new Object[]{aggregation.getName(), ((ParsedAvg) aggregation).getValue()};
        } else if (aggregation instanceof ParsedSimpleValue) {
            ParsedSimpleValue simpleValue = (ParsedSimpleValue) aggregation;
            return new Object[]{aggregation.getName(), ((ParsedSimpleValue) aggregation).getValueAsString()};
        }
        else if (aggregation instanceof ParsedBucketMetricValue) {
            return new Object[]{aggregation.getName(), ((ParsedBucketMetricValue) aggregation).getValueAsString()};
        }
        return null;
    }

    /**
     * The query is stored as well as applied, because page replays, the backward after-key search
     * and deleteData reuse it.
     */
    public void setQueryBuilder(QueryBuilder queryBuilder){
        this.queryBuilder = queryBuilder;
        esRetriever.setQuery(queryBuilder);
    }

    /**
     * A null criteria leaves the current query unchanged.
     */
    public void setCriteria(Criteria criteria) throws Exception {
        if(criteria!=null){
            setQueryBuilder(ESQueryBuilder.createESQueryBuilder(criteria));
        }
    }

    /**
     * When Elasticsearch is down it does not search, and failures are only printed. Callers should
     * therefore be ready for getAggregations to return nothing.
     */
    public void search() throws Exception {
        try {
            if (esManager.isESRunning()) {
                esRetriever.search();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Aggregations getAggregations() {
        return esRetriever.getAggregations();
    }

    /**
     * Keeps only single-value numeric metrics, keyed by name; values come from the library's
     * value().
     */
    public HashMap<String, Object> getAggregationResultMap() throws Exception {
        HashMap<String, Object> resultMap = new HashMap<>();
        Aggregations aggregations = getAggregations();
        for(Aggregation aggregation : aggregations){
            if(aggregation instanceof NumericMetricsAggregation.SingleValue){
                NumericMetricsAggregation.SingleValue agg = aggregations.get(aggregation.getName());
                resultMap.put(aggregation.getName(), agg.value());
            }
        }
        return resultMap;
    }

    /**
     * A failure gives 0; the long result size is narrowed to int.
     */
    public Integer getRowCount() {
        try {
            return (int) esRetriever.getResultSize();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Counts distinct composite keys by adding a temporary cardinality aggregation, RESULT_COUNT,
     * whose script joins each source value with a space inside a list literal. The retriever's
     * search source is copied first and restored after the search, so the temporary aggregation is
     * not sent again by later searches.
     */
    public int getCompositeAggregationRowCount(List<ESAggregation> compositeAggregationList) throws Exception {
        SearchSourceBuilder searchSourceBuilder = esRetriever.getSearchSourceBuilder().copyWithNewSlice(null);
        CardinalityAggregationBuilder builder = new CardinalityAggregationBuilder("RESULT_COUNT", ValueType.LONG);
        StringBuilder scriptCode = new StringBuilder("[");
        for (int position = 0;position < compositeAggregationList.size();position++) {
            ESAggregation aggDetails = compositeAggregationList.get(position);
            if(aggDetails.getDateHistogramInterval() != null){
                int offSet = 0;
                if(aggDetails.getTimeZone() != null){
                    // Raw offset in minutes; daylight saving is not applied. Example: a +05:30
                    // zone gives 19,800,000 / 60000 = 330.
                    offSet = aggDetails.getTimeZone().toTimeZone().getRawOffset()/60000;
                }
                // Date sources are shifted by the offset and formatted to the bucket width: DAY
                // gives a local date, HOUR gives yyyy-MM-dd HH, 30 minutes adds :30 or :00
                // depending on whether the minute is over 29, and 1 minute gives yyyy-MM-dd HH:mm.
                if(aggDetails.getDateHistogramInterval().equals(DateHistogramInterval.DAY)){
                    scriptCode.append("(doc['").append(aggDetails.getAggregationFieldName()).append("'].date.plusMinutes(").append(offSet).append(").toLocalDate())");
                }
                else if(aggDetails.getDateHistogramInterval().equals(DateHistogramInterval.HOUR)){
                    scriptCode.append("LocalDateTime.of(LocalDate.of(Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('yyyy')), Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('MM')), Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('dd'))),LocalTime.of(Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('HH')), Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('mm')))).plusMinutes(").append(offSet).append(").format(DateTimeFormatter.ofPattern('yyyy-MM-dd HH'))");
                }
                else if(aggDetails.getDateHistogramInterval().equals(DateHistogramInterval.minutes(30))){
                    scriptCode.append("LocalDateTime.of(LocalDate.of(Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('yyyy')), Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('MM')), Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('dd'))),LocalTime.of(Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('HH')), Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('mm')))).plusMinutes(").append(offSet).append(").format(DateTimeFormatter.ofPattern('yyyy-MM-dd HH'))").append(" + (Integer.parseInt(LocalDateTime.of(LocalDate.of(Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('yyyy')), Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('MM')), Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('dd'))),LocalTime.of(Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('HH')), Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('mm')))).plusMinutes(").append(offSet).append(").format(DateTimeFormatter.ofPattern('mm'))) > 29 ? ':30' : ':00')");
                }
                else if(aggDetails.getDateHistogramInterval().equals(DateHistogramInterval.minutes(1))){
                    scriptCode.append("LocalDateTime.of(LocalDate.of(Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('yyyy')), Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('MM')), Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('dd'))),LocalTime.of(Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('HH')), Integer.parseInt(doc['").append(aggDetails.getAggregationFieldName()).append("'].value.toString('mm')))).plusMinutes(").append(offSet).append(").format(DateTimeFormatter.ofPattern('yyyy-MM-dd HH:mm'))");
                }
            }
            else{
                scriptCode.append("doc['").append(aggDetails.getAggregationFieldName()).append("'].value");
            }
            // The separator is added between sources only. Example for plain field A then a DAY
            // field D with offset 330: [doc['A'].value+'
            // '+(doc['D'].date.plusMinutes(330).toLocalDate())].
            if(position < compositeAggregationList.size()-1){
                scriptCode.append("+' '+");
            }
        }
        scriptCode.append("]");
        builder.script(new Script(scriptCode.toString()));
        esRetriever.addAggregation(builder);
        search();
        esRetriever.setSearchSourceBuilder(searchSourceBuilder);
        if(esRetriever.getAggregations() != null){
            Cardinality result = esRetriever.getAggregations().get("RESULT_COUNT");
            // The cardinality value is narrowed to int.
            int count = (int) result.getValue();
            return count;
        }
        else{
            return 0;
        }
    }

    /**
     * Deletes every document matching the stored query, then refreshes the index so later searches
     * no longer see them. Failures are printed, not thrown.
     */
    public void deleteData(){
        try {
            long deleted = ESHandler.deleteByQuery(queryBuilder, new String[]{indexName.toLowerCase()});
            ESHandler.refreshIndices(new String[]{indexName.toLowerCase()});
            EmpUtil.log(Level.INFO, "Deleted Data count : "+deleted);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
