// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler): index, search and admin
// calls on an Elasticsearch 6.x node through the registry's REST clients. The node is not started by the program: its
// address is the system property es.url, else http.port/network.host in server.home/elasticsearch/config/
// elasticsearch.yml, else http://localhost:9200, and startESNode() throws when no node answers there.
package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.index.reindex.ReindexRequest;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.yaml.snakeyaml.Yaml;

public class ESHandler {
    private static final Logger LOGGER = Logger.getLogger("ESLogger");
    private static RestHighLevelClient client;
    private static ESIndexer defaultIndexer;

    /** Base URL of the node, e.g. http://localhost:9200. */
    public static String getURL() {
        String url = System.getProperty("es.url");
        if (url != null) return url;
        File yml = new File(System.getProperty("server.home", "."), "elasticsearch/config/elasticsearch.yml");
        String host = "localhost", port = "9200";
        if (yml.isFile()) {
            try (InputStream in = new FileInputStream(yml)) {
                Object o = new Yaml().load(in);
                if (o instanceof Map) {
                    Map<?, ?> m = (Map<?, ?>) o;
                    if (m.get("http.port") != null) port = m.get("http.port").toString().split("-")[0];
                    if (m.get("network.host") != null && !m.get("network.host").toString().startsWith("_")) host = m.get("network.host").toString();
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Cannot read " + yml, e);
            }
        }
        return "http://" + host + ":" + port;
    }

    public static synchronized RestHighLevelClient getRestClient() {
        if (client == null) client = new RestHighLevelClient(RestClient.builder(HttpHost.create(getURL())));
        return client;
    }

    public static RestClient getLowLevelRestClient() { return getRestClient().getLowLevelClient(); }

    public static synchronized void closeClient() {
        if (client == null) return;
        try { client.close(); } catch (IOException e) { LOGGER.log(Level.INFO, "Closing the Elasticsearch client failed", e); }
        client = null;
    }

    public static boolean ping() {
        try { return getRestClient().ping(RequestOptions.DEFAULT); } catch (Exception e) { return false; }
    }

    public static void startESNode() throws Exception {
        if (!ping()) throw new IOException("No Elasticsearch node answers at " + getURL());
    }

    /** Puts the index templates of an XML file: each element with a name attribute holds one template as JSON. */
    public static void indexTemplate(String xmlPath) throws Exception {
        File f = new File(xmlPath);
        if (!f.isFile()) { LOGGER.warning("No Elasticsearch template file " + xmlPath); return; }
        NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            String json = e.getTextContent().trim();
            if (e.hasAttribute("name") && json.startsWith("{"))
                getRestClient().indices().putTemplate(new PutIndexTemplateRequest(e.getAttribute("name")).source(json, XContentType.JSON), RequestOptions.DEFAULT);
        }
    }

    /** settings: index settings, or a body with "settings"/"mappings"; null for defaults. */
    public static void createIndex(String indexName, JSONObject settings, boolean ignoreIfExists) throws Exception {
        if (ignoreIfExists && isIndexExists(new String[]{indexName})) return;
        CreateIndexRequest req = new CreateIndexRequest(indexName);
        if (settings != null && (settings.has("settings") || settings.has("mappings"))) req.source(settings.toString(), XContentType.JSON);
        else if (settings != null) req.settings(settings.toString(), XContentType.JSON);
        getRestClient().indices().create(req, RequestOptions.DEFAULT);
    }

    public static boolean isIndexExists(String[] indices) throws Exception {
        return getRestClient().indices().exists(new GetIndexRequest().indices(indices), RequestOptions.DEFAULT);
    }

    /** Existing indices matching the names or patterns. */
    public static List<String> getIndices(String[] patterns) throws Exception {
        GetIndexRequest req = new GetIndexRequest().indices(patterns).indicesOptions(IndicesOptions.lenientExpandOpen());
        return new ArrayList<String>(Arrays.asList(getRestClient().indices().get(req, RequestOptions.DEFAULT).getIndices()));
    }

    public static void deleteIndex(String[] indices) throws Exception {
        getRestClient().indices().delete(new DeleteIndexRequest(indices), RequestOptions.DEFAULT);
    }

    public static void refreshIndices(String[] indices) {
        try {
            getRestClient().indices().refresh(new RefreshRequest(indices), RequestOptions.DEFAULT);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Refresh of " + Arrays.toString(indices) + " failed: " + e.getMessage());
        }
    }

    public static void reindex(String destIndex, String[] sourceIndices) throws Exception {
        ReindexRequest req = new ReindexRequest().setSourceIndices(sourceIndices).setDestIndex(destIndex).setRefresh(true);
        getRestClient().reindex(req, RequestOptions.DEFAULT);
    }

    /** Deletes the matching documents and returns how many. */
    public static long deleteByQuery(QueryBuilder query, String[] indices) throws Exception {
        DeleteByQueryRequest req = new DeleteByQueryRequest(indices).setQuery(query).setRefresh(true);
        return getRestClient().deleteByQuery(req, RequestOptions.DEFAULT).getDeleted();
    }

    /** DOCS_COUNT and SIZE_IN_BYTES of the index's primary shards. */
    public static JSONObject getIndicesStats(String index) throws Exception {
        String body = EntityUtils.toString(getLowLevelRestClient().performRequest(new Request("GET", "/" + index + "/_stats/docs,store")).getEntity());
        JSONObject primaries = new JSONObject(body).getJSONObject("_all").getJSONObject("primaries");
        return new JSONObject().put("DOCS_COUNT", primaries.getJSONObject("docs").getLong("count"))
                .put("SIZE_IN_BYTES", primaries.getJSONObject("store").getLong("size_in_bytes"));
    }

    /** Sets (value null: removes) an index setting; false when the node refuses or cannot be reached. */
    public static boolean updateSettings(String key, String value, String[] indices) {
        try {
            Settings.Builder s = value == null ? Settings.builder().putNull(key) : Settings.builder().put(key, value);
            return getRestClient().indices().putSettings(new UpdateSettingsRequest(indices).settings(s), RequestOptions.DEFAULT).isAcknowledged();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Updating " + key + " failed: " + e.getMessage());
            return false;
        }
    }

    public static ESRetriever getESRetriever(String[] indices) { return new ESRetriever(indices); }

    public static ESIndexer getESIndexer(String name) { return new ESIndexer(name); }

    private static synchronized ESIndexer defaultIndexer() {
        if (defaultIndexer == null) defaultIndexer = new ESIndexer("Default");
        return defaultIndexer;
    }

    /** Queues the document on the shared bulk indexer. */
    public static void indexRecord(ESDocument doc) { defaultIndexer().indexRecord(doc); }

    /** Indexes the document at once and returns its id. */
    public static String indexSingleRecord(ESDocument doc) throws Exception {
        IndexRequest req = doc.toIndexRequest();
        return getRestClient().index(req, RequestOptions.DEFAULT).getId();
    }

    /** Updates the document with updateDoc's fields, creating it from createDoc when it does not exist. */
    public static void upsertRecord(ESDocument createDoc, ESDocument updateDoc) throws Exception {
        getRestClient().update(ESDocument.upsertRequest(createDoc, updateDoc), RequestOptions.DEFAULT);
    }

    public static synchronized void destroyDefaultIndexer() {
        if (defaultIndexer != null) defaultIndexer.destroy();
        defaultIndexer = null;
    }
}
