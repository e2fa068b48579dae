/*
 * Turns aggregation descriptions (ESAggregation) and framework Criteria trees into Elasticsearch
 * builder objects: metric and bucket aggregations, composite value sources, pipeline aggregations
 * and bool queries. Every method is static and no state is shared between calls, but
 * getAggregationBuilder writes its rewritten script back into the ESAggregation it is given. For
 * queries, createESQueryBuilder walks the Criteria tree through its left and right children and
 * passes each leaf comparison to constructCriteria. constructCriteria maps the comparator to one
 * ESQueryUtil query wrapped in a single must or mustNot clause. Exceptions while building queries
 * are printed and swallowed, so callers receive an empty or partial bool query rather than an
 * error.
 */
package com.calvodex.erp.server.elasticsearch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil;
import com.calvodex.erp.server.elasticsearch.bean.aggregation.ESAggregation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.index.query.ScriptQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.PipelineAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.DateHistogramValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedDateHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.avg.AvgAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.max.MaxAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.min.MinAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.sum.SumAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.valuecount.ValueCountAggregationBuilder;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregatorBuilders;
import org.elasticsearch.search.sort.FieldSortBuilder;

public class ESQueryBuilder {
    /**
     * A null value and a String that is blank after trimming both count as empty, so "  " gives
     * false. Any other object, such as a Script, counts as present whatever it contains.
     */
    private static boolean isNotEmpty(Object obj){
        if(obj == null) return false;
        if(obj instanceof String && obj.toString().trim().length()==0) return false;
        return true;
    }

    /**
     * Builds one aggregation named by getAggregationName, picked by the operator. Pipeline
     * operators such as MIN_BUCKET fall to the default branch and give null, so they must go
     * through getPipelineAggregationBuilder instead.
     */
    public static AggregationBuilder getAggregationBuilder(ESAggregation aggregationDetails){
        // Make DecimalFormat patterns in the script use US symbols and more fraction digits
        if(isNotEmpty(aggregationDetails.getScript())) {
            // The rewritten text is stored back through setScript, so a later call on the same
            // ESAggregation starts from the already rewritten script. The single-argument Script
            // constructor keeps only the code text.
            String elasticSearchScript = aggregationDetails.getScript().getIdOrCode();
            // Both replaceAll calls use regexes, and "#'" has no special characters. Example:
            // "'#.##'" becomes "'#.##', new DecimalFormatSymbols(Locale.US)" here, and then
            // "'#.###########', new DecimalFormatSymbols(Locale.US)" on the next line, so 12.3456
            // keeps its four decimals instead of rounding to 12.35.
            elasticSearchScript = elasticSearchScript.replaceAll("#'","#', new DecimalFormatSymbols(Locale.US)");
            aggregationDetails.setScript(new Script(elasticSearchScript.replaceAll("#\\.##","#.###########")));
        }
        // In each metric case the script is set before the field, and each is set only when
        // present. When both are given, the builder carries both.
        switch (aggregationDetails.getOperator()) {
            case MAX -> {
                final MaxAggregationBuilder aggregationBuilder = AggregationBuilders.max(aggregationDetails.getAggregationName());
                if(isNotEmpty(aggregationDetails.getScript()))
                    aggregationBuilder.script(aggregationDetails.getScript());
                if(isNotEmpty(aggregationDetails.getAggregationFieldName()))
                    aggregationBuilder.field(aggregationDetails.getAggregationFieldName());
                return aggregationBuilder;
            }
            case MIN -> {
                final MinAggregationBuilder aggregationBuilder = AggregationBuilders.min(aggregationDetails.getAggregationName());
                if(isNotEmpty(aggregationDetails.getScript()))
                    aggregationBuilder.script(aggregationDetails.getScript());
                if(isNotEmpty(aggregationDetails.getAggregationFieldName()))
                    aggregationBuilder.field(aggregationDetails.getAggregationFieldName());
                return aggregationBuilder;
            }
            case AVG -> {
                final AvgAggregationBuilder aggregationBuilder = AggregationBuilders.avg(aggregationDetails.getAggregationName());
                if(isNotEmpty(aggregationDetails.getScript()))
                    aggregationBuilder.script(aggregationDetails.getScript());
                if(isNotEmpty(aggregationDetails.getAggregationFieldName()))
                    aggregationBuilder.field(aggregationDetails.getAggregationFieldName());
                return aggregationBuilder;
            }
            case SUM -> {
                final SumAggregationBuilder aggregationBuilder = AggregationBuilders.sum(aggregationDetails.getAggregationName());
                if(isNotEmpty(aggregationDetails.getScript()))
                    aggregationBuilder.script(aggregationDetails.getScript());
                if(isNotEmpty(aggregationDetails.getAggregationFieldName()))
                    aggregationBuilder.field(aggregationDetails.getAggregationFieldName());
                return aggregationBuilder;
            }
            case COUNT -> {
                final ValueCountAggregationBuilder aggregationBuilder = AggregationBuilders.count(aggregationDetails.getAggregationName());
                if(isNotEmpty(aggregationDetails.getScript()))
                    aggregationBuilder.script(aggregationDetails.getScript());
                if(isNotEmpty(aggregationDetails.getAggregationFieldName()))
                    aggregationBuilder.field(aggregationDetails.getAggregationFieldName());
                return aggregationBuilder;
            }
            case DATE_HISTOGRAM -> {
                // Unlike the metric cases, the field is set here whatever its value, and the
                // interval is set only when the field name is non-empty.
                final DateHistogramAggregationBuilder aggregationBuilder = AggregationBuilders.dateHistogram(aggregationDetails.getAggregationName()).field(aggregationDetails.getAggregationFieldName());
                if(isNotEmpty(aggregationDetails.getScript()))
                    aggregationBuilder.script(aggregationDetails.getScript());
                if(isNotEmpty(aggregationDetails.getAggregationFieldName()))
                    aggregationBuilder.interval(aggregationDetails.getDateAggregationInterval()*60*1000L);
                return aggregationBuilder;
            }
            case TERMS -> {
                // The field is set here whatever its value.
                final TermsAggregationBuilder aggregationBuilder = AggregationBuilders.terms(aggregationDetails.getAggregationName()).field(aggregationDetails.getAggregationFieldName());
                if(isNotEmpty(aggregationDetails.getScript()))
                    aggregationBuilder.script(aggregationDetails.getScript());
                // A pipeline size of 0 leaves the terms size unset, so Elasticsearch uses its
                // default bucket count. Any other value caps the number of term buckets returned.
                if(aggregationDetails.getPipelineSize()!=0)
                    aggregationBuilder.size(aggregationDetails.getPipelineSize());
                return aggregationBuilder;
            }
            case CARDINALITY -> {
                final CardinalityAggregationBuilder aggregationBuilder = AggregationBuilders.cardinality(aggregationDetails.getAggregationName());

                if (isNotEmpty(aggregationDetails.getScript()))
                    aggregationBuilder.script(aggregationDetails.getScript());
                if (isNotEmpty(aggregationDetails.getAggregationFieldName()))
                    aggregationBuilder.field(aggregationDetails.getAggregationFieldName());
                return aggregationBuilder;
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Walks the list in order. A DATE_HISTOGRAM or TERMS entry recurses into its sub-aggregation
     * list with a fresh, empty parsed object of the matching type, and the result replaces the
     * current aggregation. The first other operator returns at once. Example: [DATE_HISTOGRAM with
     * sub-list [TERMS with sub-list [MAX]]] returns a ParsedStringTerms, the type of the deepest
     * bucket level. An empty list returns the given aggregation unchanged. Sub-aggregation lists
     * must not be null, because the for-each loop dereferences them.
     */
    public static Aggregation getGroupBy(List<ESAggregation> aggregationDetailsList, Aggregation aggregation) {
        for(ESAggregation aggregationDetails:aggregationDetailsList) {
            switch (aggregationDetails.getOperator()) {
                case DATE_HISTOGRAM -> aggregation = getGroupBy(aggregationDetails.getSubAggregationDetailsList(), new ParsedDateHistogram());
                case TERMS -> aggregation = getGroupBy(aggregationDetails.getSubAggregationDetailsList(), new ParsedStringTerms());
                default -> {
                    return aggregation;
                }
            }
        }
        return aggregation;
    }

    /**
     * Builds one source for a composite aggregation. Only DATE_HISTOGRAM and TERMS are handled,
     * and every other operator gives null.
     */
    public static CompositeValuesSourceBuilder<?> getCompositeValuesSourceBuilder(ESAggregation aggregationDetails){
        switch (aggregationDetails.getOperator()){
            case DATE_HISTOGRAM -> {

                // When no histogram interval is given, buckets are one day wide.
                DateHistogramInterval dateHistogramInterval = DateHistogramInterval.DAY;
                if(aggregationDetails.getDateHistogramInterval()!=null) {
                    dateHistogramInterval = aggregationDetails.getDateHistogramInterval();
                }
                if(aggregationDetails.getDateFormat()!=null){
                    // The source is named after its field, so its key in composite results is the
                    // field name.
                    DateHistogramValuesSourceBuilder sourceBuilder= new DateHistogramValuesSourceBuilder(aggregationDetails.getAggregationFieldName());
                    sourceBuilder.field(aggregationDetails.getAggregationFieldName());
                    sourceBuilder.order(aggregationDetails.getSortOrder());
                    sourceBuilder.dateHistogramInterval(dateHistogramInterval);
                    sourceBuilder.format(aggregationDetails.getDateFormat());
                    if(aggregationDetails.getTimeZone()!=null) {
                        sourceBuilder.timeZone(aggregationDetails.getTimeZone());
                    }
                    return sourceBuilder;
                }
                // Without a date format, building is left to ESQueryUtil. The time zone, when
                // present, is passed after toTimeZone converts it.
                if(aggregationDetails.getTimeZone()!=null) {
                    return ESQueryUtil.getDateHistogramValuesSourceBuilder(aggregationDetails.getAggregationFieldName(), aggregationDetails.getSortOrder(), dateHistogramInterval, aggregationDetails.getTimeZone().toTimeZone());
                }
                return ESQueryUtil.getDateHistogramValuesSourceBuilder(aggregationDetails.getAggregationFieldName(), aggregationDetails.getSortOrder(), dateHistogramInterval);
            }
            case TERMS -> {
                return ESQueryUtil.getTermsValuesSourceBuilder(aggregationDetails.getAggregationFieldName(), aggregationDetails.getSortOrder());
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Each bucket-metric case uses the aggregation field name as its buckets path into sibling
     * aggregations. Operators with no case here give null.
     */
    public static PipelineAggregationBuilder getPipelineAggregationBuilder(ESAggregation aggregationDetails){
        PipelineAggregationBuilder pipelineAggregationBuilder = null;
        switch (aggregationDetails.getOperator()){
            case MIN_BUCKET -> pipelineAggregationBuilder = PipelineAggregatorBuilders.minBucket(aggregationDetails.getAggregationName(),aggregationDetails.getAggregationFieldName());
            case MAX_BUCKET -> pipelineAggregationBuilder = PipelineAggregatorBuilders.maxBucket(aggregationDetails.getAggregationName(),aggregationDetails.getAggregationFieldName());
            case SUM_BUCKET -> pipelineAggregationBuilder = PipelineAggregatorBuilders.sumBucket(aggregationDetails.getAggregationName(),aggregationDetails.getAggregationFieldName());
            case AVG_BUCKET -> pipelineAggregationBuilder = PipelineAggregatorBuilders.avgBucket(aggregationDetails.getAggregationName(),aggregationDetails.getAggregationFieldName());
            case BUCKET_SORT -> {
                // Bucket sorting always uses exactly one sort key: the aggregation field name, in
                // the configured order.
                FieldSortBuilder fieldSortBuilder = new FieldSortBuilder(aggregationDetails.getAggregationFieldName());
                fieldSortBuilder.order(aggregationDetails.getSortOrder());
                List<FieldSortBuilder> list = new ArrayList<>();
                list.add(fieldSortBuilder);
                // A bucket-sort size of 0 means no size is set, so the sort does not cut the
                // bucket count. A non-zero value keeps only that many buckets after sorting.
                if(aggregationDetails.getPipelineBucketSortSize()!=0) {
                    pipelineAggregationBuilder = PipelineAggregatorBuilders.bucketSort(aggregationDetails.getAggregationName(),list).size(aggregationDetails.getPipelineBucketSortSize());
                }
                else{
                    pipelineAggregationBuilder = PipelineAggregatorBuilders.bucketSort(aggregationDetails.getAggregationName(),list);
                }
            }
        }
        return pipelineAggregationBuilder;
    }

    /**
     * The list argument is not read, so this gives the same result as the single-argument
     * overload.
     */
    public static PipelineAggregationBuilder getPipelineAggregationBuilder(ESAggregation tempModel,List<ESAggregation> list)
    {
        return getPipelineAggregationBuilder(tempModel);
    }


    /**
     * A Criteria with a left child is treated as a compound node. One without a left child is
     * treated as a leaf and turned into a query from its column, value and comparator. The right
     * child, when present, is built by recursion whether or not the node was a leaf.
     */
    public static org.elasticsearch.index.query.BoolQueryBuilder createESQueryBuilder(Criteria criteria) throws Exception
    {
        org.elasticsearch.index.query.BoolQueryBuilder queryFirst = new org.elasticsearch.index.query.BoolQueryBuilder();
        org.elasticsearch.index.query.BoolQueryBuilder querySecond = new org.elasticsearch.index.query.BoolQueryBuilder();
        // Any exception in this block is printed and dropped. Each side then keeps whatever
        // builder it held, which is the empty initial one if the failure came before assignment.
        try
        {
            Criteria leftCri = criteria.getLeftCriteria();
            Criteria rightCri = criteria.getRightCriteria();
            if(leftCri != null){
                queryFirst = createESQueryBuilder(leftCri);
            }
            else{
                Column column = criteria.getColumn();
                queryFirst = constructCriteria(column.getColumnName(),criteria.getValue(), ESConstants.Operator.getOperator(criteria.getComparator()));
            }
            if(rightCri != null){
                querySecond = createESQueryBuilder(rightCri);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        org.elasticsearch.index.query.BoolQueryBuilder builder = null;

        // The two sides are combined only when the right side produced clauses and an operator is
        // set. Otherwise the left result is returned alone, so a right side that built nothing is
        // left out of the result.
        if(querySecond.hasClauses() && criteria.getOperator() != null) {

            // The operator must match " AND ", spaces included, ignoring case. Any other text,
            // such as " OR ", takes the should branch below.
            if (criteria.getOperator().equalsIgnoreCase(" AND ")) {
                if (queryFirst.hasClauses()) {
                    // This adds the right query as a must clause inside the left builder itself.
                    // For a AND b, the result is {must:[a, {must:[b]}]}.
                    builder = queryFirst.must(querySecond);
                } 
                else {
                    // If the left side built nothing, the right query stands alone instead of
                    // being nested.
                    builder = querySecond;
                }
            }
            else {
                // The should clauses get their own bool, which is wrapped in a must. If this
                // result later becomes a left side and receives must clauses, the shoulds stay
                // inside their own bool with at least one required. Putting them next to must
                // clauses instead would make them optional.
                org.elasticsearch.index.query.BoolQueryBuilder tempBuilder = new org.elasticsearch.index.query.BoolQueryBuilder();
                if (queryFirst.hasClauses()) {
                    tempBuilder.should(queryFirst);
                }
                tempBuilder.should(querySecond);
                builder = new org.elasticsearch.index.query.BoolQueryBuilder().must(tempBuilder);
            }
        }
        else{
            builder = queryFirst;
        }
        return builder;
    }

    /**
     * Returns a bool with at most one clause. The value must have the shape the operator expects:
     * a String for the text operators, an Object[] for IN and NOT_IN, and an Object[] of at least
     * two elements [low, high] for BETWEEN and NOT_BETWEEN. A wrong shape, a null operator or a
     * null SCRIPT value throws inside the try. The exception is caught, and the empty builder is
     * returned, which callers see as having no clauses.
     */
    public static org.elasticsearch.index.query.BoolQueryBuilder constructCriteria(String columnName, Object value, ESConstants.Operator op)
    {
        org.elasticsearch.index.query.BoolQueryBuilder builder = new org.elasticsearch.index.query.BoolQueryBuilder();
        try {	switch (op)
            {
                case LIKE:
                case CONTAINS:
                    builder = builder.must(ESQueryUtil.getContainsQueryBuilder(columnName,(String)value));
                    break;
                case NOT_LIKE:
                case NOT_CONTAINS:
                    builder = builder.mustNot(ESQueryUtil.getContainsQueryBuilder(columnName,(String)value));
                    break;
                case IN:
                    List<Object> listObj = new ArrayList<Object>();
                    // The array elements are copied into a list, because ESQueryUtil's terms
                    // helper takes a List.
                    Collections.addAll(listObj,(Object[]) value);
                    builder = builder.must(ESQueryUtil.getTermsQueryBuilder(columnName,listObj));
                    break;
                case NOT_IN:
                    List<Object> listAnti = new ArrayList<Object>();
                    Collections.addAll(listAnti,(Object[]) value);
                    builder = builder.mustNot(ESQueryUtil.getTermsQueryBuilder(columnName,listAnti));
                    break;
                case EQUAL:
                    builder = builder.must(ESQueryUtil.getTermQueryBuilder(columnName,value));
                    break;
                case NOT_EQUAL:
                    builder= builder.mustNot(ESQueryUtil.getTermQueryBuilder(columnName,value));
                    break;
                case BETWEEN:
                    Object[] obj = (Object[]) value;
                    // Only the first two elements are read. For {10, 20}, the range runs from 10
                    // to 20, with the bounds handled by ESQueryUtil.
                    builder =  builder.must(ESQueryUtil.getRangeQueryBuilder(columnName,obj[0],obj[1]));
                    break;
                case NOT_BETWEEN:
                    Object[] objNot = (Object[]) value;
                    builder =  builder.mustNot(ESQueryUtil.getRangeQueryBuilder(columnName,objNot[0],objNot[1]));
                    break;
                case LESS_THAN:
                    builder =  builder.must(ESQueryUtil.getLessThanRangeQueryBuilder(columnName,value));
                    break;
                case LESS_EQUAL:
                    builder =  builder.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder(columnName, value));
                    break;
                case GREATER_THAN:
                    builder =  builder.must(ESQueryUtil.getGreaterThanRangeQueryBuilder(columnName,value));
                    break;
                case GREATER_EQUAL:
                    builder =  builder.must(ESQueryUtil.getGreaterThanOrEqualToRangeQueryBuilder(columnName, value));
                    break;
                case STARTS_WITH:
                    builder =  builder.must(ESQueryUtil.getStartsWithQueryBuilder(columnName,(String)value));
                    break;
                case ENDS_WITH:
                    builder =  builder.must(ESQueryUtil.getEndsWithQueryBuilder(columnName,(String)value));
                    break;
                case MATCHES:
                    builder =  builder.must(ESQueryUtil.getMatchesQueryBuilder(columnName, value));
                    break;
                case SCRIPT:
                    // The value's string form becomes the source of an inline script query.
                    builder =  builder.must(new ScriptQueryBuilder(new Script(value.toString())));
                    break;
                // Operators without a case leave the builder empty, so createESQueryBuilder treats
                // this criterion as adding nothing.
                default:
                    break;
            }
        }
        catch(Exception ee)
        {
            // The builder is reassigned only after a helper call succeeds, so a failure here
            // leaves the empty builder to be returned.
            ee.printStackTrace();
        }
        return builder;
    }
}
