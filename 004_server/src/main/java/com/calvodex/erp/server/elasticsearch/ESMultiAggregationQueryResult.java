package com.calvodex.erp.server.elasticsearch;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.erp.server.elasticsearch.bean.aggregation.ESAggregation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Collects one aggregation search per index and filter, then runs them one after another on the
 * shared REST client, storing each response's first aggregation as a name/value entry in a map.
 * The call order is addSearchRequest as often as needed, then execute, then getResult.
 */
public class ESMultiAggregationQueryResult {
    private final List<SearchRequest> searchRequestBuilderList;
    private final HashMap<String, Object> resultObj;
    private ESManager esManager = ESManager.getInstance();

    private static final Logger LOGGER = Logger.getLogger("ESLogger");

    public ESMultiAggregationQueryResult() {
        searchRequestBuilderList = new ArrayList<>();
        resultObj = new HashMap<>();
    }

    /**
     * A QueryBuilder is used as given and a Criteria is converted. Any other type, including null,
     * leaves queryBuilder null, so the request is sent without a query of its own.
     */
    public void addSearchRequest(String indexName, Object criteria, ESAggregation aggDetails) throws Exception {
        QueryBuilder queryBuilder = null;
            if(criteria instanceof QueryBuilder)
                queryBuilder = (QueryBuilder) criteria;
            else if(criteria instanceof Criteria)
                queryBuilder = ESQueryBuilder.createESQueryBuilder((Criteria)criteria);
            //Generate AggregationBuilder
            AggregationBuilder aggregationBuilder = ESQueryBuilder.getAggregationBuilder(aggDetails);

            //Generate SearchSourceBuilder. Used to built ES Query.
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.query(queryBuilder);
            searchSourceBuilder.aggregation(aggregationBuilder);

            SearchRequest searchRequest = new SearchRequest();
            searchRequest.indices(indexName);
            searchRequest.source(searchSourceBuilder);

        searchRequestBuilderList.add(searchRequest);
    }

    /**
     * Execute the generated ES Query
     *
     * @throws Exception Exception
     */
    public void execute() throws Exception {
        try {
            // When ES is not running nothing is searched and the result map stays as it was.
            if (esManager.isESRunning()) {

                for (SearchRequest searchRequest : searchRequestBuilderList) {
                    LOGGER.log(Level.FINE, "ES MultiAggregation Query " + searchRequest.toString());
                    SearchResponse response = ESHandler.getRestClient().search(searchRequest, RequestOptions.DEFAULT);

                    // Only the first aggregation of each response is read. Its name is the key, so
                    // a later request with the same aggregation name overwrites the earlier value.
                    if (response.getAggregations() != null && response.getAggregations().asList().size() > 0) {
                        Aggregation agg = response.getAggregations().asList().get(0);
                        Object[] result = ESQueryResult.getAggregationValue(agg);
                        resultObj.put(result[0].toString(), result[1]);
                    }
                }
            }
        } catch (Exception ex) {
            // Exceptions are printed and rethrown, so the caller knows the result is incomplete.
            ex.printStackTrace();
            // Results stored before the failing request stay in the map.
            throw ex;
        }
    }

    /**
     * The live map is returned, so values from repeated execute calls accumulate in it.
     */
    public HashMap<String, Object> getResult() throws Exception {
        return resultObj;
    }
}
