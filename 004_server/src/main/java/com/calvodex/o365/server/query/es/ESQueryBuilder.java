package com.calvodex.o365.server.query.es;

import com.adventnet.ds.query.Criteria;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * Elasticsearch queries for the Office 365 indices.
 */
public class ESQueryBuilder {

	/**
	 * The bool query equal to the criteria tree, built the way the Exchange module builds its ES
	 * queries (column names become field names).
	 */
	public static QueryBuilder toESCriteria(Criteria criteria) throws Exception {
		return com.calvodex.erp.server.elasticsearch.ESQueryBuilder.createESQueryBuilder(criteria);
	}
}
