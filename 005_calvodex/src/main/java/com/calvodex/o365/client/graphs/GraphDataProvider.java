/*
 * Fetches chart data for a layout component from GraphHandler and reduces it to the fields the
 * chart generator reads: a gtype chart kind and a translated axis_title. Errors are reported in
 * the returned model under eSTATUS rather than thrown.
 */
package com.calvodex.o365.client.graphs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.o365.server.graphs.GraphHandler;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class GraphDataProvider
  implements ComponentDataProvider
{
  private boolean isDataAvailable = false;
  
  public GraphDataProvider() {}
  
  public boolean isDataAvailable() { return this.isDataAvailable; }
  
  public JSONObject getDataModel(HttpServletRequest request, JSONObject dataModel)
  {
    try
    {
      ADSResourceBundle rb = I18N.getInstance().getBundle();
      
      boolean isSize = false;
      boolean isDateTime = false;
      boolean isRealtime = false;
      boolean isReportRunning = false;
      boolean for_report = false;
      
      // The caller's model is passed wrapped under DATA_MODEL, and the handler's reply replaces
      // dataModel, so every later key is written to the reply rather than the original.
      JSONObject requestDetails = new JSONObject();
      requestDetails.put("DATA_MODEL", dataModel);
      JSONObject model = new JSONObject();
      try {
        dataModel = GraphHandler.getGraphData(requestDetails);
        if (dataModel.has("GRAPH_DATA_MODEL")) {
          model = dataModel.getJSONObject("GRAPH_DATA_MODEL");
        } else {
          dataModel.put("eSTATUS", "o365.charts.no_data_available");
        }
      } catch (Exception e) {
        // If getGraphData throws, dataModel is still the caller's object, so eSTATUS lands on it
        // and model stays empty, which skips the type and title steps.
        dataModel.put("eSTATUS", e.getMessage());
      }
      
      // Type codes map 0 to bar, 1 and 2 to column, 3 to pie and 4 to line; any other code leaves
      // gtype unset, which GraphGenerator renders as a column chart.
      if (model.has("type"))
      {
        if (model.getLong("type") == 0L) {
          dataModel.put("gtype", "bar");
        }
        if (model.getLong("type") == 1L) {
          dataModel.put("gtype", "column");
        }
        if (model.getLong("type") == 2L) {
          dataModel.put("gtype", "column");
        }
        if (model.getLong("type") == 3L) {
          dataModel.put("gtype", "pie");
        }
        if (model.getLong("type") == 4L) {
          dataModel.put("gtype", "line");
        }
      }
      if (model.has("axis_title"))
      {
        // axis_title arrives as a resource key and is stored as its translated text.
        dataModel.put("axis_title", rb.getString(model.getString("axis_title")));
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    
    return dataModel;
  }
}
