/*
 * Produces report rows and row counts from Elasticsearch for a saved query that ESUtils loads by
 * its id, either as plain document search or as composite aggregation buckets. Each path reads a
 * select value and a DB filter through ReportParams, turns them into criteria with
 * ESUtils.getESCriteria, counts first, then fetches one page through ESQueryResult. It then shapes
 * hits or buckets into JSON cells for the UI or into value lists for export. ReportParams is
 * shared, mutable state: the sort column, row count, from index and after-key are written back
 * into it, so callers see those changes. Many methods print and swallow exceptions, returning an
 * empty map or zero.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.ds.query.Criteria;
import com.calvodex.erp.server.elasticsearch.ESConstants;
import com.calvodex.erp.server.elasticsearch.ESMultiAggregationQueryResult;
import com.calvodex.erp.server.elasticsearch.ESQueryResult;
import com.calvodex.erp.server.elasticsearch.ESUtils;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.elasticsearch.bean.ESQuery;
import com.calvodex.erp.server.elasticsearch.bean.aggregation.ESAggregation;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so nothing is kept between calls except what is written
 * into the ReportParams passed in.
 */
public class ESQueryAPI {

	/**
	 * Counts before fetching, so an empty report never runs the page query. The returned map
	 * carries the rows under "resultList" and, if present, "afterKey"; the finally block adds
	 * "count" even after a caught exception. On the multi-search branch the map returned is the
	 * one from getMultiSearchResult, which sets its own count; the finally block then writes into
	 * rowsList, which is not returned.
	 */
	public static HashMap<String, Object> getRowsEmber(ResourceBundle resourceBundle, long cvId, List<ColumnConfiguration> columnConfigurationList, ReportParams reportParams, boolean isLinkNeeded) {
		HashMap<String, Object> rowsList = new HashMap<>();
		Integer count = 0;
		try {
				ESQuery esQuery = ESUtils.getESQuery(cvId);
				
				if(!esQuery.isMultiSearch()) {
					String value = getESSelectValueFromDB(esQuery, reportParams);
					String esDBFilter = getESFilterValueFromDB(esQuery, reportParams);
					Criteria criteria = ESUtils.getESCriteria(esQuery, value, reportParams, esDBFilter);
					if(esQuery.isAggregate()) {
						// For aggregate queries the count is the number of composite buckets, not
						// the number of matching documents.
						count = getReportAggregateRowsCount(esQuery, reportParams, criteria);
						if(count > 0) {
							rowsList = getAggregationsRows(esQuery, resourceBundle, columnConfigurationList, reportParams, isLinkNeeded, criteria);
						}
					}
					else {
						count = getRowsCount(esQuery, reportParams, criteria);
						if(count > 0) {
							// Stored before the fetch because executeESQuery copies this value
							// into the ESQueryResult it builds.
							reportParams.setReportRowCount(count);
							rowsList = executeESQuery(esQuery, resourceBundle, reportParams, columnConfigurationList, isLinkNeeded, criteria);
						}
					}
				}
				else {
					return getMultiSearchResult(esQuery, resourceBundle, columnConfigurationList, isLinkNeeded, reportParams);	
				}
		} 
		catch(Exception ex) {
			// A failure leaves rowsList as whatever it held at that moment, often empty, and the
			// caller still gets a count.
			ex.printStackTrace();
		}
		finally {
			rowsList.put("count", count);
		}
		
		return rowsList;
	}
	
	/**
	 * Builds the same criteria as getRowsEmber but has no multi-search check and returns only the
	 * count; any exception is printed and yields 0, so nothing is actually thrown.
	 */
	public static Integer getRowsCountEmber(long cvId, ReportParams reportParams) throws Exception {
		Integer resultCount = 0;
		try {
			ESQuery esQuery = ESUtils.getESQuery(cvId);
			String value = getESSelectValueFromDB(esQuery, reportParams);
			String esDBFilter = getESFilterValueFromDB(esQuery, reportParams);
			Criteria criteria = ESUtils.getESCriteria(esQuery, value, reportParams, esDBFilter);
			if(esQuery.isAggregate()) {
				resultCount = getReportAggregateRowsCount(esQuery, reportParams, criteria);
			}
			else {
				resultCount = getRowsCount(esQuery, reportParams, criteria);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return resultCount;
	}
	
	public static Integer getRowsCount(ESQuery esQuery, ReportParams reportParams) throws Exception {
		try {
			// Passing null makes the three-argument overload build criteria with no select value
			// and no DB filter, unlike the Ember paths, which read both first.
			return getRowsCount(esQuery, reportParams, null);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * The criteria is typed Object so either an adventnet Criteria or an Elasticsearch
	 * BoolQueryBuilder can be passed; any other type is ignored and no filter is set. Only
	 * getRowCount is read from the result.
	 */
	public static Integer getRowsCount(ESQuery esQuery, ReportParams reportParams, Object criteria) {
		try {
			// Built with zero from index, range and previous index; the reverse flag still comes
			// from the params.
			ESQueryResult queryResult = new ESQueryResult(esQuery.getIndexName(), 0, 0, 0, reportParams.isReverse());
			if(criteria == null) {
				criteria = ESUtils.getESCriteria(esQuery, null, reportParams, null);
			}

			if (criteria instanceof Criteria) {
				queryResult.setCriteria((Criteria) criteria);
			}
			else if (criteria instanceof BoolQueryBuilder) {
				queryResult.setQueryBuilder((BoolQueryBuilder) criteria);
			}
			
			// Sort column, order and after-key are applied even though only the count is used.
			queryResult.setSearchHitConfigurations(reportParams.getSortColumn(), ESUtils.getSortOrder(reportParams.getSortOrder()), reportParams.getAfterKey());		
			queryResult.executeQuery();
			return queryResult.getRowCount();
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}
	
	public static Integer getReportAggregateRowsCount(ESQuery esQuery, ReportParams reportParams) throws Exception {
		return getReportAggregateRowsCount(esQuery, reportParams, null);
	}
	
	/**
	 * Unlike getRowsCount, a null criteria here is rebuilt with both the select value and the DB
	 * filter, so both counts match the filters used by the row fetch.
	 */
	public static Integer getReportAggregateRowsCount(ESQuery esQuery, ReportParams reportParams, Object criteria) throws Exception {
		try {
			if(criteria == null) {
				String value = getESSelectValueFromDB(esQuery, reportParams);
				String esDBFilter = getESFilterValueFromDB(esQuery, reportParams);
				criteria = ESUtils.getESCriteria(esQuery, value, reportParams, esDBFilter);
			}
			
			return getReportAggregateRowsCount(esQuery, reportParams.getTimeZone(), criteria);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return 0;
	}

	/**
	 * Runs the composite aggregation over the index's aggregation order with from index 1, range
	 * Integer.MAX_VALUE and no after-key or sub-aggregations, then counts the returned buckets.
	 * Exceptions are not caught here; the Object overload above catches them.
	 */
	public static int getReportAggregateRowsCount(ESQuery esQuery, String timeZone, Object criteria) throws Exception {
		String aggregationOrder = esQuery.getIndexAggregationOrder();
		List<ESAggregation> compositeAggregationList = ESUtils.createCompositeAggregationList(aggregationOrder, timeZone);
		ESQueryResult queryResult = executeCompositeAggregation(esQuery.getIndexName(), criteria, 1, Integer.MAX_VALUE, false, null, compositeAggregationList, null);
		return queryResult.getCompositeAggregationRowCount(compositeAggregationList);
	}
	
	public static HashMap<String, Object> executeESQuery(ESQuery esQuery, ResourceBundle resourceBundle, ReportParams reportParams, List<ColumnConfiguration> columnConfigurationList, boolean isLinkNeeded) throws Exception {
		return executeESQuery(esQuery, resourceBundle, reportParams, columnConfigurationList, isLinkNeeded, null);
	}
	
	/**
	 * Fetches one page of documents using the params' from index, range, previous index and
	 * reverse flag, then converts the hits with getRows.
	 */
	public static HashMap<String, Object> executeESQuery(ESQuery esQuery, ResourceBundle resourceBundle, ReportParams reportParams, List<ColumnConfiguration> columnConfigurationList, boolean isLinkNeeded, Object criteria) throws Exception {
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		List<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
		try {
			ESQueryResult queryResult = new ESQueryResult(esQuery.getIndexName(), reportParams.getFromIndex(), reportParams.getRange(), reportParams.getPreviousIndex(), reportParams.isReverse());
			queryResult.setColumns(columnConfigurationList);
			if(criteria == null) {
				String selectorVal = getESSelectValueFromDB(esQuery, reportParams);
				String esDBFilter = getESFilterValueFromDB(esQuery, reportParams);
				criteria = ESUtils.getESCriteria(esQuery, selectorVal, reportParams, esDBFilter);
			}

			if (criteria instanceof Criteria) {
				queryResult.setCriteria((Criteria) criteria);
			}
			else if (criteria instanceof BoolQueryBuilder) {
				queryResult.setQueryBuilder((BoolQueryBuilder) criteria);
			}
			
			// Replaces a UI sort alias with the ES field name: with sort column "Amount" and an ES
			// column aliased "Amount" named "total_amount", the params now hold "total_amount".
			// This changes the caller's ReportParams, and only the first matching ES column is
			// used.
			for (ColumnConfiguration columnConfiguration : columnConfigurationList) {
				if (columnConfiguration.isES() && reportParams.getSortColumn() != null && columnConfiguration.getColumnAlias() != null &&
						reportParams.getSortColumn().equalsIgnoreCase(columnConfiguration.getColumnAlias())) {
					reportParams.setSortColumn(columnConfiguration.getColumnName());
					break;
				}
			}
			queryResult.setReportRowCount(reportParams.getReportRowCount());
			queryResult.setSearchHitConfigurations(reportParams.getSortColumn(), ESUtils.getSortOrder(reportParams.getSortOrder()), reportParams.getAfterKey());
			queryResult.executeQuery();
			List<SearchHit> resultListSearchHit = queryResult.getSearchHitList();
			resultMap = getRows(resultListSearchHit, columnConfigurationList, resourceBundle, reportParams.getInputValues(), isLinkNeeded, reportParams.isForExport());
			// The after-key is returned so a caller can pass it back through setAfterKey for the
			// next page, as getESAllResults does.
			resultMap.put("afterKey", queryResult.getAfterKeyMap());
			return resultMap;
		} 
		catch (Exception ex) {
			// On failure the map has no "resultList" key; getESAllResults relies on that to detect
			// a failed page.
			ex.printStackTrace();
		}
		return resultMap;
	}

	/**
	 * Returns rows under "resultList" in one of two shapes: for display, one JSONObject per hit
	 * with a UI cell per column; for export, one list of transformed values per hit in column
	 * order. Fields missing from a hit's source are passed on as null.
	 */
	public static HashMap<String, Object> getRows(List<SearchHit> resultListSearchHit, List<ColumnConfiguration> columnConfigurationList, ResourceBundle resourceBundle, Map<String, String> inputValues, boolean isLinkNeeded, boolean isExport) {
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		List<JSONObject> rowsList = new ArrayList<JSONObject>();
		try {
			int pos = 0;
			if(!isExport) {
				while(resultListSearchHit.size() > pos) {
					JSONObject obj = new JSONObject();
					SearchHit searchHit = resultListSearchHit.get(pos);
					Map<String, Object> sourceMap = searchHit.getSourceAsMap();
					for(ColumnConfiguration columnConfiguration : columnConfigurationList) {
						// The adjusted configuration from ESUtils supplies the field name, alias
						// and formatting for this cell; the loop variable is rebound, and the list
						// is not touched here.
						columnConfiguration = ESUtils.getColumnConfigurationChanges(columnConfiguration);
						Object val = sourceMap.get(columnConfiguration.getColumnName());	
						val = ESUtils.transformESValues(resourceBundle, columnConfiguration, inputValues, val, false, isLinkNeeded, columnConfigurationList, null);
						JSONObject colObj = ESUtils.getESJsonUIObject(columnConfiguration, val, isLinkNeeded);
						// The alias, when set, takes precedence over the column name as the cell
						// key.
						if(obj.has(columnConfiguration.getColumnName())){
							obj.put(columnConfiguration.getColumnAlias(), colObj);
						}
						else {
							if(columnConfiguration.getColumnAlias() != null) {
								obj.put(columnConfiguration.getColumnAlias(), colObj);
							}
							else {
								obj.put(columnConfiguration.getColumnName(), colObj);	
							}
						}
					}
					rowsList.add(obj);
					pos++;
				}
				resultMap.put("resultList", rowsList);
			}
			else {
				List<List<Object>> totalList = new ArrayList<List<Object>>();
				while(resultListSearchHit.size() > pos) {
					List<Object> colObj = new ArrayList<Object>();
					SearchHit searchHit = resultListSearchHit.get(pos);
					Map<String, Object> sourceMap = searchHit.getSourceAsMap();
					for(ColumnConfiguration columnConfiguration : columnConfigurationList) {
						columnConfiguration = ESUtils.getColumnConfigurationChanges(columnConfiguration);
						Object val = sourceMap.get(columnConfiguration.getColumnName());
						// Export values go through integer parsing before the transform, and the
						// transform is told it is an export (true).
						val = ESUtils.parseNonDecimalValueIntoInteger(val);
						val = ESUtils.transformESValues(resourceBundle, columnConfiguration, inputValues, val, true, isLinkNeeded, columnConfigurationList, null);
						colObj.add(val);
					}
					totalList.add(colObj);
					pos++;
				}
				resultMap.put("resultList", totalList);
			}
		} 
		catch (Exception ex) {
			// If a row fails, no "resultList" is put and the map comes back empty.
			ex.printStackTrace();
		}
		return resultMap;
	}
	
	/**
	 * Lower-level fetch that returns the raw SearchHit list with no value transformation. The
	 * previous index is set equal to the from index and reverse is off.
	 */
	public static HashMap<String, Object> executeQuery(ESQuery esQuery, List<ColumnConfiguration> columnConfigurationList, Criteria criteria, int fromIndex, int range, Map<String, Object> afterKeyMap, String sortColumn, SortOrder sortOrder) {
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		try {
			ESQueryResult queryResult = new ESQueryResult(esQuery.getIndexName(), fromIndex, range, fromIndex, false);
			queryResult.setColumns(columnConfigurationList);
			queryResult.setCriteria(criteria);
			queryResult.setSearchHitConfigurations(sortColumn, sortOrder, afterKeyMap);
			queryResult.executeQuery();
			resultMap.put("afterKey", queryResult.getAfterKeyMap());
			List<SearchHit> resultListSearchHit = queryResult.getSearchHitList();
			resultMap.put("resultList", resultListSearchHit);
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return resultMap;
	}
	
	/**
	 * Count-only query for a prepared Criteria, with zero paging values and no after-key.
	 */
	public static Integer getRowCount(ESQuery esQuery, Criteria criteria, String sortColumn, SortOrder sortOrder) {
		try {
			ESQueryResult queryResult = new ESQueryResult(esQuery.getIndexName(), 0, 0, 0, false);
			queryResult.setCriteria(criteria);
			queryResult.setSearchHitConfigurations(sortColumn, sortOrder, null);
			
			queryResult.executeQuery();
			return queryResult.getRowCount();
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}
	
	public static HashMap<String, Object> getAggregationsRows(ESQuery esQuery, ResourceBundle resourceBundle, List<ColumnConfiguration> columnConfigurationList, ReportParams reportParams, boolean isLinkNeeded, Criteria criteria) throws Exception {
		// Multi-search queries are routed to getMultiSearchResult regardless of the criteria
		// passed.
		if(esQuery.isMultiSearch()) {
			return getMultiSearchResult(esQuery, resourceBundle, columnConfigurationList, isLinkNeeded, reportParams);	
		}
		else {
			HashMap<String, Object> resultMap = new HashMap<>();
			List<HashMap<String, Object>> resultList = new ArrayList<HashMap<String, Object>>();
			try {
				if(criteria == null) {
					String value = getESSelectValueFromDB(esQuery, reportParams);
					String esDBFilter = getESFilterValueFromDB(esQuery, reportParams);
					criteria = ESUtils.getESCriteria(esQuery, value, reportParams, esDBFilter);
				}
				// If the index has no aggregation order, the helper returns null, the next line
				// throws, and the catch leaves an empty map.
				ESQueryResult queryResult = getCompositeAggregationQueryResult(esQuery, columnConfigurationList, criteria, reportParams.getSortColumn(), reportParams.getSortOrder(), reportParams.getEsBucketSortLimit(), reportParams.getFromIndex(), reportParams.getRange(), reportParams.getAfterKey(), reportParams.isReverse(), reportParams.getTimeZone());
				List<HashMap<String, Object>> resultMapList = queryResult.getCompositeAggregationResult(queryResult.getAggregations());
				resultMap = getAggregationResultMap(resourceBundle, reportParams, columnConfigurationList, isLinkNeeded, resultMapList);
				resultMap.put("afterKey", queryResult.getAfterKeyMap());
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			}
			return resultMap;
		}
	}
		
	/**
	 * Reads each bucket map by column alias first, then by column name, and writes "-" when
	 * neither is present. For export it returns lists of values; for display it returns JSONObject
	 * rows under "resultList".
	 */
	public static HashMap<String, Object> getAggregationResultMap(ResourceBundle resourceBundle, ReportParams reportParams, List<ColumnConfiguration> columnConfigurationList, boolean isLinkNeeded, List<HashMap<String, Object>> resultMapList) {
		HashMap<String, Object> resultMap = new HashMap<>();
		List<JSONObject> rowsList = new ArrayList<JSONObject>();
		try {
			if(reportParams.isForExport()) {
				List<List<Object>> totalList = new ArrayList<List<Object>>();
				for (int position = 0; position<resultMapList.size(); position++) {
					HashMap<String, Object> map = resultMapList.get(position);
					List<Object> colObj = new ArrayList<Object>();
					for (ColumnConfiguration columnConfiguration : columnConfigurationList) {
						columnConfiguration = ESUtils.getColumnConfigurationChanges(columnConfiguration);
						if(map.get(columnConfiguration.getColumnAlias())==null && map.get(columnConfiguration.getColumnName())==null) {
							colObj.add("-");
						}
						else {
							Object val = map.get(columnConfiguration.getColumnAlias());
							if(val == null) {
								val = map.get(columnConfiguration.getColumnName());
							}
							// A column with an additional alias is combined with the bucket value
							// stored under that alias, which getCompositeAggregationQueryResult
							// requested as an extra aggregation.
							if(columnConfiguration.getAdditionalColumnAlias() != null) {
								val = ESUtils.evaluateAdditionalColumnOperations(columnConfiguration, val, map.get(columnConfiguration.getAdditionalColumnAlias()));
							}
							val = ESUtils.parseNonDecimalValueIntoInteger(val);
							// Formatting is skipped only for a column named DATE when the input
							// value "isDisabledDateFormat" is "true". For a DATE column the
							// input-values map is read, so it must not be null.
							if(!columnConfiguration.getColumnName().equalsIgnoreCase("DATE") || reportParams.getInputValues().get("isDisabledDateFormat")==null || !reportParams.getInputValues().get("isDisabledDateFormat").equalsIgnoreCase("true")) {
								val = ESUtils.transformESValues(resourceBundle, columnConfiguration, reportParams.getInputValues(), val, reportParams.isForExport(), isLinkNeeded, columnConfigurationList, null);
							}
							colObj.add(val);
						}
					}
					totalList.add(colObj);
				}
				resultMap.put("resultList", totalList);
				return resultMap;
			}
			else {
				for (int position = 0; position<resultMapList.size(); position++) {
					HashMap<String, Object> map = resultMapList.get(position);
					JSONObject obj = new JSONObject();
					for (ColumnConfiguration columnConfiguration : columnConfigurationList) {
						JSONObject colObj = new JSONObject();
						columnConfiguration = ESUtils.getColumnConfigurationChanges(columnConfiguration);
						if (map.get(columnConfiguration.getColumnAlias()) == null && map.get(columnConfiguration.getColumnName()) == null) {
							colObj.put("value", "-");
						}
						else {
							Object val = map.get(columnConfiguration.getColumnAlias());
							if(val == null) {
								val = map.get(columnConfiguration.getColumnName());
							}
							if(columnConfiguration.getAdditionalColumnAlias() != null) {
								val = ESUtils.evaluateAdditionalColumnOperations(columnConfiguration, val, map.get(columnConfiguration.getAdditionalColumnAlias()));
							}
							// Without the transform flag the cell holds only the raw value under
							// "value". With it, the cell is the UI object, and "value" is
							// overwritten unless the transformed value is itself a JSONObject.
							if (reportParams.isTransform() && (!columnConfiguration.getColumnName().equalsIgnoreCase("DATE") || reportParams.getInputValues().get("isDisabledDateFormat")==null || !reportParams.getInputValues().get("isDisabledDateFormat").equalsIgnoreCase("true"))) {
								val = ESUtils.transformESValues(resourceBundle, columnConfiguration, reportParams.getInputValues(), val, reportParams.isForExport(), isLinkNeeded, columnConfigurationList, map);
								colObj = ESUtils.getESJsonUIObject(columnConfiguration, val, isLinkNeeded);
							}
							if(!(val instanceof JSONObject)) {
								colObj.put("value", val);
							}
						}
						// Cells with no entries are left out, and rows with no cells are dropped.
						if(colObj.length() > 0) {
							obj.put(columnConfiguration.getColumnAlias() != null ? columnConfiguration.getColumnAlias() : columnConfiguration.getColumnName() , colObj);	
						}
					}
					if(obj.length() > 0) {
						rowsList.add(obj);
					}
				}	
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached only by the display branch or after an exception. A failed export therefore
		// returns an empty JSONObject list rather than value lists.
		resultMap.put("resultList", rowsList);
		return resultMap;
	}
	
	/**
	 * Returns the raw bucket maps with no sort, no bucket-sort limit and no reverse. Since the
	 * sort column is null, the bucket-sort branch in the helper is never taken here.
	 */
	public static Map<String, Object> getCompositeAggregationRawResult(ESQuery esQuery, List<ColumnConfiguration> columnConfigurationList, Criteria criteria, int fromIndex, int range, Map<String, Object> afterKeyMap, String timeZone) throws Exception {
		Map<String, Object> resultObj = new HashMap<String, Object>();
		ESQueryResult queryResult = getCompositeAggregationQueryResult(esQuery, columnConfigurationList, criteria, null, null, 0, fromIndex, range, afterKeyMap, false, timeZone);
		resultObj.put("resultList", queryResult.getCompositeAggregationResult(queryResult.getAggregations()));
		resultObj.put("afterKey", queryResult.getAfterKeyMap());
		return resultObj;
	}
	
	/**
	 * Builds the sub-aggregations from ES columns and picks how to sort. If the sort alias belongs
	 * to an ES column, a bucket_sort pipeline aggregation sorts the buckets. Otherwise the
	 * composite sources are ordered by the matching non-ES column's field name. Returns null when
	 * the index has no aggregation order.
	 */
	private static ESQueryResult getCompositeAggregationQueryResult(ESQuery esQuery, List<ColumnConfiguration> columnConfigurationList, Criteria criteria, String sortColumn, String sortOrder, int esBucketSortLimit, int fromIndex, int range, Map<String, Object> afterKeyMap, boolean isReverse, String timeZone) throws Exception {
		String aggregationOrder = esQuery.getIndexAggregationOrder();
		String compositeSortColumn = null;
		SortOrder compositeSortOrder = null;
		if (aggregationOrder != null) {
			List<ESAggregation> aggregationDetailsList = new ArrayList<ESAggregation>();
			boolean isESSortColumn = false;
			if (columnConfigurationList != null) {
				for (ColumnConfiguration columnConfiguration : columnConfigurationList) {
					if (columnConfiguration.isES()) {
						ESAggregation aggregationDetails = ESUtils.createAggregationDetailsFromColumnConfig(columnConfiguration);
						if(aggregationDetails != null) {
							aggregationDetailsList.add(aggregationDetails);
						}
						// The extra column gets its own aggregation under the additional alias so
						// getAggregationResultMap can read its value from the same bucket.
						if(columnConfiguration.getAdditionalColumn() != null) {
							ColumnConfiguration configuration = new ColumnConfiguration();
							configuration.setColumnName(columnConfiguration.getAdditionalColumn());
							configuration.setColumnAlias(columnConfiguration.getAdditionalColumnAlias());
							ESAggregation additionalAgg = ESUtils.createAggregationDetailsFromColumnConfig(configuration);
							aggregationDetailsList.add(additionalAgg);
						}
						// ES columns are expected to have a non-null alias, since it is compared
						// without a null check.
						if(!isESSortColumn && columnConfiguration.getColumnAlias().equalsIgnoreCase(sortColumn)) {
							isESSortColumn = true;
						}
					}
					else {
						columnConfiguration = ESUtils.getColumnConfigurationChanges(columnConfiguration);
						// The last non-ES column whose alias matches the sort column sets the
						// composite sort field.
						if(!isESSortColumn && columnConfiguration.getColumnAlias()!=null && columnConfiguration.getColumnAlias().equalsIgnoreCase(sortColumn)) {
							compositeSortColumn = columnConfiguration.getColumnName();
						}	
					}
				}
			}
			if(isESSortColumn) {
				ESAggregation esAggregation = new ESAggregation();
				esAggregation.setAggregationFieldName(sortColumn);
				esAggregation.setAggregationName("bucketsorting");
				esAggregation.setPipelineAggregation(true);
				esAggregation.setOperator(ESConstants.Operator.BUCKET_SORT);				
				// Reached only when an ES column matched, so sortOrder must be non-null here;
				// anything other than DESC sorts ascending.
				if (sortOrder.equalsIgnoreCase("DESC")) {
					esAggregation.setSortOrder(SortOrder.DESC);
				}
				else {
					esAggregation.setSortOrder(SortOrder.ASC);
				}
				// Zero means no limit: the pipeline size is left unset.
				if(esBucketSortLimit!=0) {
					esAggregation.setPipelineBucketSortSize(esBucketSortLimit);
				}
				aggregationDetailsList.add(esAggregation);
			}
			else {
				// With no matching non-ES column, compositeSortColumn stays null and only this
				// order is passed on.
				compositeSortOrder = ESUtils.getSortOrder(sortOrder);
			}
				List<ESAggregation> compositeAggregationList = ESUtils.createCompositeAggregationList(aggregationOrder, timeZone, compositeSortColumn, compositeSortOrder);
				return executeCompositeAggregation(esQuery.getIndexName(), criteria, fromIndex, range, isReverse, afterKeyMap, compositeAggregationList, aggregationDetailsList);
		}
		return null;
	}
	
	/**
	 * The previous index is fixed at 0. The after-key, which may be null, must be set before the
	 * composite aggregation is created, so the request can resume from it. search() is used here
	 * rather than executeQuery().
	 */
	private static ESQueryResult executeCompositeAggregation(String indexName, Object criteria, int fromIndex, int range, boolean isReverse, Map<String, Object> afterKeyMap, List<ESAggregation> compositeAggregationList, List<ESAggregation> aggregationList) throws Exception {
		ESQueryResult queryResult = new ESQueryResult(indexName, fromIndex, range, 0, isReverse);
		if (criteria instanceof Criteria) {
			queryResult.setCriteria((Criteria) criteria);
		}
		else if (criteria instanceof BoolQueryBuilder) {
			queryResult.setQueryBuilder((BoolQueryBuilder) criteria);
		}
		queryResult.setAfterKeyMap(afterKeyMap);
		queryResult.createCompositeAggregation("AggregationList", compositeAggregationList, aggregationList);
		queryResult.search();
		return queryResult;
	}
	
	public static String getESSelectValueFromDB(ESQuery esQuery, ReportParams reportParams) throws Exception {
		// Passes false for the flag argument and uses the org, filter, search criteria and input
		// values from the params.
		return ESUtils.getESSelectValueFromDB(esQuery, reportParams.getOrgId(), reportParams.getFilterCriteria(), reportParams.getSearchCriteria(), false, reportParams.getInputValues());
	}
	
	public static String getESFilterValueFromDB(ESQuery esQuery, ReportParams reportParams) throws Exception {
		return ESUtils.getESFilterValueFromDB(esQuery, reportParams.getOrgId(), reportParams.getFilterCriteria(), reportParams.getInputValues());
	}
	
	/**
	 * Get the Aggregation results which contains only pipeline/bucket aggregations
	 */
	public static HashMap<String, Object> getReportStatistics(long cvId, String statisticsQuery, List<ColumnConfiguration> columnConfigurationList, ReportParams reportParams) {
		// Runs one search with no paging that carries the ES column aggregations plus those
		// derived from the aggregation order and statisticsQuery. It returns the pipeline result
		// under "result" and the aggregation definitions under "list". Without an aggregation
		// order the map stays empty.
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		try {
			ESQuery esQuery = ESUtils.getESQuery(cvId);
			String value = getESSelectValueFromDB(esQuery, reportParams);
			String esDBFilter = getESFilterValueFromDB(esQuery, reportParams);
			String aggregationOrder = esQuery.getIndexAggregationOrder();
			if (aggregationOrder != null) {
				List<ESAggregation> aggregationDetailsList = new ArrayList<ESAggregation>();
				for (ColumnConfiguration columnConfiguration : columnConfigurationList) {
					if (columnConfiguration.isES()) {
						ESAggregation aggregationDetails = ESUtils.createAggregationDetailsFromColumnConfig(columnConfiguration);
						if(aggregationDetails != null) {
							aggregationDetailsList.add(aggregationDetails);
						}
					}
				}
				aggregationDetailsList = ESUtils.createAggregationDetailsFromIndexAggregationOrder(esQuery.getIndexAggregationOrder(), statisticsQuery, aggregationDetailsList, reportParams.getTimeZone());
				Criteria criteria = ESUtils.getESCriteria(esQuery, value, reportParams, esDBFilter);
				ESQueryResult queryResult = new ESQueryResult(esQuery.getIndexName());
				queryResult.createAggregationBuilder(aggregationDetailsList);
				queryResult.setCriteria(criteria);
				queryResult.search();
				resultMap.put("result", queryResult.getPipelineAggregationResult());
				resultMap.put("list", aggregationDetailsList);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			
		}
		return resultMap;
	}
	
	
	/**
	 * Wraps one field and one operator as single-entry collections; the value is read back by
	 * alias.
	 */
	public static Object getSingleAggregation(String indexName, String alias, String field, ESConstants.Operator operator, Criteria criteria) throws Exception {
		HashMap<String, String> fieldsMap = new HashMap<String, String>();
		fieldsMap.put(alias, field);
		Map<String, Object> aggregationResultMap = getMultipleAggregations(indexName, fieldsMap, Collections.singletonList(operator), criteria);
		return aggregationResultMap.get(alias);
	}
	
	/**
	 * The i-th operator goes with the i-th entry in the map's iteration order, so operators must
	 * have at least as many elements as the map has entries.
	 */
	public static Map<String, Object> getMultipleAggregations(String indexName, HashMap<String, String> aliasWithFields, List<ESConstants.Operator> operators, Criteria criteria) throws Exception {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		ESQueryResult esQueryResult = new ESQueryResult(indexName, 0, 0);
		int position = 0;
		for(Map.Entry<String,String> field : aliasWithFields.entrySet()) {
			esQueryResult.addAggregation(operators.get(position++), field.getValue(), field.getKey(), null);
		}
		esQueryResult.setCriteria(criteria);
		esQueryResult.executeQuery();
		resultMap = esQueryResult.getAggregationResultMap();						
		return resultMap;		
	}
	
	/**
	 * Fetches every row by paging in steps of 2999 from index 1, forwarding each page's after-key
	 * into the next request. With a count of 6000, pages start at 1, 3000 and 5999, and the loop
	 * stops at 8998. With singleColumnName set, it returns that column's "value" strings joined
	 * with commas, which needs display rows rather than export lists.
	 */
	public static Object getESAllResults(Long orgId, String indexName, boolean isAggregation, String esCriteria, List<ColumnConfiguration> esColumnConfigurationList, String sortColumn, boolean isForExport, String singleColumnName) throws Exception {
		HashMap<String,Object> resultMap = new HashMap<String,Object>();
		List<JSONObject> resultList = new ArrayList<JSONObject>();
		List<List<Object>> exportList = new ArrayList<List<Object>>();
		StringBuilder singleValue = new StringBuilder();

		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		ESQuery esQuery = new ESQuery();
		esQuery.setIndexName(indexName);
		esQuery.setIndexCriteria(esCriteria);
		esQuery.setAggregate(isAggregation);
		
		int startCount = 1;
		int range = 2999;
		
		ReportParams reportParams = new ReportParams();
		reportParams.setOrgId(orgId);
		reportParams.setFromIndex(startCount);
		reportParams.setRange(range);
		reportParams.setReverse(false);
		reportParams.setForExport(isForExport);
		
		if(sortColumn!=null){
			reportParams.setSortColumn(sortColumn);
		}
		// Criteria come only from the esCriteria string set on the ad-hoc ESQuery, with no select
		// value or DB filter.
		Criteria criteria = ESUtils.getESCriteria(esQuery, null, reportParams, null);
		
		int resultCount = 0;
		if(isAggregation) {
			resultCount = getReportAggregateRowsCount(esQuery, reportParams, criteria);
		}
		else {
			resultCount = getRowsCount(esQuery, reportParams, criteria);
		}
		
		while(resultCount >= startCount) {
			resultMap = getESResult(esQuery, resourceBundle, esColumnConfigurationList, reportParams, criteria);
			if(resultMap.get("resultList") == null) {
				// Both fetch paths leave out "resultList" when their search fails, so a failed
				// page stops the whole loop instead of returning partial data.
				throw new Exception("Search request failed while fetching report rows from index " + indexName);
			}
			
			if(resultMap.get("afterKey") != null) {
				reportParams.setAfterKey((Map<String, Object>) resultMap.get("afterKey"));
			}
			
			if(singleColumnName == null) {
				if(isForExport) {
					List<List<Object>> list = (List<List<Object>>) resultMap.get("resultList");
					exportList.addAll(list);
				}
				else {
					List<JSONObject> list = (List<JSONObject>) resultMap.get("resultList");
					resultList.addAll(list);
				}
			}
			else {
				List<JSONObject> list = (List<JSONObject>) resultMap.get("resultList");
				for(int pos = 0; pos < list.size(); pos++) {
					if(singleValue.toString().length() > 0) {
						singleValue.append(",");
					}
					// Each row must contain a JSONObject cell under singleColumnName that has a
					// "value" key.
					singleValue.append(((JSONObject) list.get(pos).get(singleColumnName)).getString("value"));	
				}
			}
			
			startCount = startCount + range;
			reportParams.setFromIndex(startCount);
		}
		
		if(singleColumnName == null) {
			if(isForExport) {
				return exportList;	
			}
			return resultList;
		}
		else {
			return singleValue.toString();
		}
	}
	
	/**
	 * Chooses bucket rows or document rows by the query's aggregate flag, always without links.
	 */
	public static HashMap<String, Object> getESResult(ESQuery esQuery, ResourceBundle resourceBundle, List<ColumnConfiguration> esColumnConfigurationList, ReportParams reportParams, Criteria criteria) throws Exception {
		HashMap<String,Object> resultMap = new HashMap<String,Object>();

		if(esQuery.isAggregate()) {
			resultMap = getAggregationsRows(esQuery, resourceBundle, esColumnConfigurationList, reportParams, false, criteria);
		} 
		else {
			resultMap = executeESQuery(esQuery, resourceBundle, reportParams, esColumnConfigurationList, false, criteria);
		}
		return resultMap;
	}
	
	/**
	 * Sends one search request per ES column, using the "index" and "criteria" keys of that
	 * column's multi-search JSON, and runs them together. The combined result becomes a single
	 * row. The select value is computed once, before the loop changes esQuery's index and
	 * criteria, so afterwards esQuery holds the last ES column's settings.
	 */
	public static HashMap<String, Object> getMultiSearchResult(ESQuery esQuery, ResourceBundle resourceBundle, List<ColumnConfiguration> columnConfigurationList, boolean isLinkNeeded, ReportParams reportParams) throws Exception {
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		ESMultiAggregationQueryResult multiAggregationQueryResult = new ESMultiAggregationQueryResult();
		String value = getESSelectValueFromDB(esQuery, reportParams);
		for(ColumnConfiguration columnConfiguration : columnConfigurationList) {
			if(columnConfiguration.isES()) {
				ESAggregation aggregationDetails = ESUtils.createAggregationDetailsFromColumnConfig(columnConfiguration);
				JSONObject multiSearchDetails = new JSONObject(columnConfiguration.getMultiSearch());
				String indexName = multiSearchDetails.getString("index");
				String criteriaString = multiSearchDetails.getString("criteria");
				esQuery.setIndexName(indexName);
				esQuery.setIndexCriteria(criteriaString);
				Criteria criteria = ESUtils.getESCriteria(esQuery, value, reportParams, null);
				multiAggregationQueryResult.addSearchRequest(indexName, criteria, aggregationDetails);	
			}
		}
		multiAggregationQueryResult.execute();
		HashMap<String, Object> result = multiAggregationQueryResult.getResult();

		List<HashMap<String, Object>> resultMapList = new ArrayList<HashMap<String, Object>>();
		resultMapList.add(result);
		resultMap = getAggregationResultMap(resourceBundle, reportParams, columnConfigurationList, isLinkNeeded, resultMapList);
		// The count is 1 when the combined result has any entry and 0 otherwise, matching the
		// single row built above.
		resultMap.put("count", result.size() > 0 ? 1 : 0);
		return resultMap;
	}
}
