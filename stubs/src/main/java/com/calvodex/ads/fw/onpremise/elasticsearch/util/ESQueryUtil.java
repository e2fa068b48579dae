// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil): builders of the
// queries and aggregations the product's criteria translate to.
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.DateHistogramValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.sort.SortOrder;
import org.joda.time.DateTimeZone;

public class ESQueryUtil {
    private static String wild(String v) { return v.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?"); }

    public static QueryBuilder getContainsQueryBuilder(String field, String value) { return QueryBuilders.wildcardQuery(field, "*" + wild(value) + "*"); }

    public static QueryBuilder getStartsWithQueryBuilder(String field, String value) { return QueryBuilders.prefixQuery(field, value); }

    public static QueryBuilder getEndsWithQueryBuilder(String field, String value) { return QueryBuilders.wildcardQuery(field, "*" + wild(value)); }

    public static QueryBuilder getMatchesQueryBuilder(String field, Object pattern) { return QueryBuilders.regexpQuery(field, String.valueOf(pattern)); }

    public static QueryBuilder getTermQueryBuilder(String field, Object value) { return QueryBuilders.termQuery(field, value); }

    public static QueryBuilder getTermsQueryBuilder(String field, List<Object> values) { return QueryBuilders.termsQuery(field, values); }

    /** from <= field <= to. */
    public static QueryBuilder getRangeQueryBuilder(String field, Object from, Object to) { return QueryBuilders.rangeQuery(field).gte(from).lte(to); }

    public static QueryBuilder getLessThanRangeQueryBuilder(String field, Object value) { return QueryBuilders.rangeQuery(field).lt(value); }

    public static QueryBuilder getLessThanOrEqualToRangeQueryBuilder(String field, Object value) { return QueryBuilders.rangeQuery(field).lte(value); }

    public static QueryBuilder getGreaterThanRangeQueryBuilder(String field, Object value) { return QueryBuilders.rangeQuery(field).gt(value); }

    public static QueryBuilder getGreaterThanOrEqualToRangeQueryBuilder(String field, Object value) { return QueryBuilders.rangeQuery(field).gte(value); }

    /** Stats (min, max, avg...) of the field, named name. */
    public static AggregationBuilder getStatsAggregationBuilder(String name, String field) { return AggregationBuilders.stats(name).field(field); }

    /** A composite aggregation of size buckets, resuming after afterKey when it is not null. */
    public static AggregationBuilder getCompositeAggregationBuilder(String name, List<CompositeValuesSourceBuilder<?>> sources, int size, Map<String, Object> afterKey) {
        CompositeAggregationBuilder b = new CompositeAggregationBuilder(name, sources).size(size);
        if (afterKey != null) b.aggregateAfter(afterKey);
        return b;
    }

    public static CompositeValuesSourceBuilder<?> getDateHistogramValuesSourceBuilder(String field, SortOrder order, DateHistogramInterval interval) {
        return new DateHistogramValuesSourceBuilder(field).field(field).order(order).dateHistogramInterval(interval);
    }

    public static CompositeValuesSourceBuilder<?> getDateHistogramValuesSourceBuilder(String field, SortOrder order, DateHistogramInterval interval, TimeZone timeZone) {
        return new DateHistogramValuesSourceBuilder(field).field(field).order(order).dateHistogramInterval(interval).timeZone(DateTimeZone.forTimeZone(timeZone));
    }

    public static CompositeValuesSourceBuilder<?> getTermsValuesSourceBuilder(String field, SortOrder order) {
        return new TermsValuesSourceBuilder(field).field(field).order(order);
    }
}
