package com.calvodex.erp.server.elasticsearch.bean.aggregation;

import com.calvodex.erp.server.elasticsearch.ESConstants;

import java.util.List;

import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.sort.SortOrder;
import org.joda.time.DateTimeZone;

/**
 * Describes one Elasticsearch aggregation of a report query: its kind (operator), name and field
 * or script, the aggregations nested under it, and the settings of date histograms (interval,
 * format, time zone), composite sources (sort order) and pipeline aggregations (bucket sort and
 * sizes).
 */
public class ESAggregation {

	private ESConstants.Operator operator;
	private String aggregationName;
	private String aggregationFieldName;
	private Script script;
	private List<ESAggregation> subAggregationDetailsList;
	private DateHistogramInterval dateHistogramInterval;
	private long dateAggregationInterval;
	private String dateFormat;
	private DateTimeZone timeZone;
	private SortOrder sortOrder;
	private boolean pipelineAggregation;
	private int pipelineSize;
	private int pipelineBucketSortSize;

	public ESConstants.Operator getOperator() {
		return operator;
	}

	public void setOperator(ESConstants.Operator operator) {
		this.operator = operator;
	}

	public String getAggregationName() {
		return aggregationName;
	}

	public void setAggregationName(String aggregationName) {
		this.aggregationName = aggregationName;
	}

	public String getAggregationFieldName() {
		return aggregationFieldName;
	}

	public void setAggregationFieldName(String aggregationFieldName) {
		this.aggregationFieldName = aggregationFieldName;
	}

	public Script getScript() {
		return script;
	}

	public void setScript(Script script) {
		this.script = script;
	}

	public List<ESAggregation> getSubAggregationDetailsList() {
		return subAggregationDetailsList;
	}

	public void setSubAggregationDetailsList(List<ESAggregation> subAggregationDetailsList) {
		this.subAggregationDetailsList = subAggregationDetailsList;
	}

	public DateHistogramInterval getDateHistogramInterval() {
		return dateHistogramInterval;
	}

	public void setDateHistogramInterval(DateHistogramInterval dateHistogramInterval) {
		this.dateHistogramInterval = dateHistogramInterval;
	}

	/**
	 * Interval of a date histogram in minutes.
	 */
	public long getDateAggregationInterval() {
		return dateAggregationInterval;
	}

	public void setDateAggregationInterval(long dateAggregationInterval) {
		this.dateAggregationInterval = dateAggregationInterval;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public DateTimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(DateTimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean isPipelineAggregation() {
		return pipelineAggregation;
	}

	public void setPipelineAggregation(boolean pipelineAggregation) {
		this.pipelineAggregation = pipelineAggregation;
	}

	/**
	 * Bucket count of a terms aggregation under a pipeline; 0 keeps the default.
	 */
	public int getPipelineSize() {
		return pipelineSize;
	}

	public void setPipelineSize(int pipelineSize) {
		this.pipelineSize = pipelineSize;
	}

	/**
	 * Bucket count a bucket sort keeps; 0 keeps all.
	 */
	public int getPipelineBucketSortSize() {
		return pipelineBucketSortSize;
	}

	public void setPipelineBucketSortSize(int pipelineBucketSortSize) {
		this.pipelineBucketSortSize = pipelineBucketSortSize;
	}
}
