/*
 * Serves a graph request in two steps. GraphDataProvider fills the params object in place from the
 * request to build the data model, and GraphGenerator turns that model into chart options, which
 * are returned.
 */
package com.calvodex.erp.client.ember.api.graph;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphHandler {
    
    protected static Logger logger = Logger.getLogger("ERPLogger");
    
    public static JSONObject getGraph(HttpServletRequest request, JSONObject params) throws Exception {
        JSONObject graph = new JSONObject();
        String callClass = "com.calvodex.erp.client.ember.api.graph.GraphDataProvider";
        String genClass = "com.calvodex.erp.client.ember.api.graph.GraphGenerator";
        JSONObject dataModel = getDataModel(callClass, request, params);
        graph = generateGraph(genClass, dataModel);
        if(graph.getJSONObject("data").has("columns") && graph.getJSONObject("data").getJSONArray("columns").length() < 1){
            graph.getJSONObject("data").put("columns",new JSONArray());
        }
        return graph;
    }
    
    /**
     * Uses GraphDataProvider, whose failures arrive wrapped in a RuntimeException.
     */
    public static JSONObject getDataModel(String callClass, HttpServletRequest request, JSONObject params) throws Exception {
        GraphDataProvider gd = new GraphDataProvider();
        JSONObject dataModel = gd.getDataModel(request, params);
        return dataModel;
    }
    
    /**
     * Calls generate without resource bundles, so the model must already hold localized graphType,
     * ylabel, graphTitle and GRAPH_COLUMN_NAME values.
     */
    public static JSONObject generateGraph(String callClass, JSONObject dataModel) throws Exception{
        GraphGenerator gd = new GraphGenerator();
        JSONObject graph = gd.generate(dataModel);
        return graph;
    }
}
