// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever): builds one search
// (query, fields, sort, paging, aggregations) over some indices and runs it.
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.PipelineAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ESRetriever {
    private final String[] indices;
    private SearchSourceBuilder source = new SearchSourceBuilder();
    private SearchResponse response;

    public ESRetriever(String[] indices) { this.indices = indices; }

    public void setQuery(QueryBuilder query) { source.query(query); }

    public void setFields(String[] includes, String[] excludes) { source.fetchSource(includes, excludes); }

    public void addSortField(String field, boolean ascending) { source.sort(field, ascending ? SortOrder.ASC : SortOrder.DESC); }

    public void setRange(int from, int size) { source.from(from).size(size); }

    public void setSearchAfter(Object[] values) { source.searchAfter(values); }

    public void addAggregation(AggregationBuilder aggregation) { source.aggregation(aggregation); }

    public void addAggregation(PipelineAggregationBuilder aggregation) { source.aggregation(aggregation); }

    public SearchSourceBuilder getSearchSourceBuilder() { return source; }

    public void setSearchSourceBuilder(SearchSourceBuilder source) { this.source = source; }

    public void search() throws IOException {
        response = ESHandler.getRestClient().search(new SearchRequest(indices).source(source), RequestOptions.DEFAULT);
    }

    /** Aggregations of the last search, or null before one ran. */
    public Aggregations getAggregations() { return response == null ? null : response.getAggregations(); }

    public ArrayList<SearchHit> searchAndRetrieve() throws IOException {
        search();
        return new ArrayList<SearchHit>(Arrays.asList(response.getHits().getHits()));
    }

    public ArrayList<Map<String, Object>> searchAndRetrieveAsList() throws IOException {
        ArrayList<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (SearchHit hit : searchAndRetrieve()) out.add(hit.getSourceAsMap());
        return out;
    }

    /** Number of documents matching the query. */
    public long getResultSize() throws IOException {
        CountRequest req = new CountRequest(indices);
        if (source.query() != null) req.source(new SearchSourceBuilder().query(source.query()));
        return ESHandler.getRestClient().count(req, RequestOptions.DEFAULT).getCount();
    }

    /** The document with this id, or null. */
    public ESDocument getDoc(String index, String id) throws IOException {
        GetResponse r = ESHandler.getRestClient().get(new GetRequest(index, "_doc", id), RequestOptions.DEFAULT);
        if (!r.isExists()) return null;
        ESDocument doc = new ESDocument(index, r.getType(), r.getId());
        doc.setDocSource(r.getSourceAsMap());
        return doc;
    }
}
