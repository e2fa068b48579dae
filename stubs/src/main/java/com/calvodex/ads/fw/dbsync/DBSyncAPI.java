// Stand-in for the maker's framework (com.calvodex.ads.fw.dbsync): the API /RestAPI/DBSync (a row of ADSProductAPIs)
// through which an integrated product hands this product its sync events, as its Publisher makes them (parameter EVENT:
// {"ROWS":[{MODULE_NAME, OPERATION, COLUMNS:[{NAME, VALUE, ORIGINAL_VALUE}]}]}): a partner registers so, with its
// ADSProducts row and its APIs (ADSProductAPIs, among them its HSKEY_AUTHENTICATOR). Each row goes to this product's
// Executor (product parameter DBSYNC_EXECUTOR_CLASS, by default the program's ERPExecutorImpl); the answer lists each
// row's result ({"RESULTS":[...]}, "Success" for a row applied).
package com.calvodex.ads.fw.dbsync;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class DBSyncAPI {
    private static final DBSyncAPI INSTANCE = new DBSyncAPI();

    public static DBSyncAPI getInstance() {
        return INSTANCE;
    }

    public void execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONArray rows = new JSONObject(request.getParameter("EVENT")).getJSONArray("ROWS");
        Executor executor = DBSyncModulesContainer.getExecutor();
        JSONArray results = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            results.put(executor.canExecute(row) ? executor.execute(row) : "Not executed");
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(new JSONObject().put("RESULTS", results).toString());
    }
}
