/*
 * Builds a chart JSON for a request by fetching a data model from GraphDataProvider and handing it
 * to GraphGenerator, then post-processes the generated "data.columns" array. For each column,
 * entries of its "data" array that are pairs whose text contains one of four fixed response-time
 * bucket labels get that label swapped for the localized string from the resource bundle, keeping
 * the numeric second element. The two helper methods build the concrete provider and generator
 * themselves, whatever class name string they receive.
 */
package com.calvodex.erp.client.ember.api.graph;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphHandler
{
    protected static Logger logger = Logger.getLogger("ERPLogger");

    public static JSONObject getGraph(HttpServletRequest request, JSONObject params) throws Exception
    {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject graph = new JSONObject();
        String callClass = "com.calvodex.erp.client.ember.api.graph.GraphDataProvider";
        String genClass = "com.calvodex.erp.client.ember.api.graph.GraphGenerator";
        JSONObject dataModel = getDataModel(callClass, request, params);
        graph = generateGraph(genClass, dataModel);
        // An existing but empty "columns" is replaced by a fresh empty array; otherwise, including
        // when "columns" is absent, the relabelling runs inside the try, where a missing key
        // throws, is printed, and the graph is returned as generated. A missing "data" object
        // throws here, outside the try, to the caller.
        if(graph.getJSONObject("data").has("columns") && graph.getJSONObject("data").getJSONArray("columns").length() < 1)
        {
            graph.getJSONObject("data").put("columns",new JSONArray());
        }
        else
        {
            try{
                JSONArray columns = graph.getJSONObject("data").getJSONArray("columns");
                for(int pos=0; pos<columns.length(); pos++)
                {
                    JSONArray arr = columns.getJSONObject(pos).getJSONArray("data");
                    // Entries are copied into a mutable list so matched pairs can be replaced by
                    // index before the array is rebuilt.
                    ArrayList<Object> list = new ArrayList<>();
                    for(int itr=0; itr<arr.length(); itr++)
                    {
                        if(arr.get(itr) != null)
                        {
                            list.add(arr.get(itr));
                        }
                    }
                    for(int itr=0; itr<list.size(); itr++)
                    {
                        if(list.get(itr) instanceof JSONArray)
                        {
                            JSONArray temp = (JSONArray)list.get(itr);
                            // A non-numeric second element throws and ends the whole loop via the
                            // catch; columns already rewritten stay rewritten because they are
                            // modified in place.
                            int val = temp.getInt(1);
                            temp = new JSONArray();
                            // Matching uses the pair's whole string form, so ["Less than 2 sec",7]
                            // becomes [localized label,7]; pairs matching no label are left as
                            // they were.
                            if(list.get(itr).toString().contains("Less than 1 sec")){
                                temp.put(rb.getString("erp.report.graph.less_than_1_sec"));
                                temp.put(val);
                                list.set(itr, temp);
                            }
                            else if(list.get(itr).toString().contains("Less than 2 sec")){
                                temp.put(rb.getString("erp.report.graph.less_than_2_sec"));
                                temp.put(val);
                                list.set(itr, temp);
                            }
                            else if(list.get(itr).toString().contains("Less than 5 sec")){
                                temp.put(rb.getString("erp.report.graph.less_than_5_sec"));
                                temp.put(val);
                                list.set(itr, temp);
                            }
                            else if(list.get(itr).toString().contains("Greater than 5 sec")){
                                temp.put(rb.getString("erp.report.graph.greater_than_5_sec"));
                                temp.put(val);
                                list.set(itr, temp);
                            }
                        }
                    }
                    arr = new JSONArray(list);
                    columns.getJSONObject(pos).put("data", arr);
                    graph.getJSONObject("data").put("columns", columns);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return graph;
    }

    /**
     * Always constructs a new GraphDataProvider; callClass does not affect which class is used.
     */
    public static JSONObject getDataModel(String callClass, HttpServletRequest request, JSONObject q) throws Exception
    {
        GraphDataProvider gd = new GraphDataProvider();
        return gd.getDataModel(request,q);
    }

    /**
     * Always constructs a new GraphGenerator; callClass does not affect which class is used.
     */
    public static JSONObject generateGraph(String callClass, JSONObject dataModel) throws Exception
    {
        GraphGenerator gd = new GraphGenerator();
        return gd.generate(dataModel);
    }

}
