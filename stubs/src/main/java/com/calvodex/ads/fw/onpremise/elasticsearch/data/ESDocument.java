// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument): one Elasticsearch
// document (index, type, optional id and source fields).
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import java.util.HashMap;
import java.util.Map;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;

public class ESDocument {
    private final String index, type, id;
    private Map<String, Object> source = new HashMap<String, Object>();

    public ESDocument(String index, String type) { this(index, type, null); }

    public ESDocument(String index, String type, String id) { this.index = index; this.type = type; this.id = id; }

    public void setDocSource(Map<String, ?> values) { source = new HashMap<String, Object>(values); }

    public Map<String, Object> getDocSource() { return source; }

    public String getIndex() { return index; }

    public String getType() { return type; }

    public String getId() { return id; }

    public IndexRequest toIndexRequest() {
        return (id == null ? new IndexRequest(index, type) : new IndexRequest(index, type, id)).source(source);
    }

    public static UpdateRequest upsertRequest(ESDocument create, ESDocument update) {
        return new UpdateRequest(update.index, update.type, update.id).doc(update.source).upsert(create.source);
    }
}
