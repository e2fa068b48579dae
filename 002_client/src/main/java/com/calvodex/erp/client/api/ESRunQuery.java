/*
 * Backs a query page that sends a JSON search body to a chosen Elasticsearch index and shows the
 * raw response. execute runs the query only when EXECUTE is present and canRunQuery passes,
 * storing RESULT on the request. It then stores CONFIG and returns the view name page. getInstance
 * lazily creates one shared instance.
 */
package com.calvodex.erp.client.api;

import com.adventnet.iam.xss.IAMEncoder;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.util.RunQueryHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.json.JSONObject;

public class ESRunQuery {
	private static Logger logger = Logger.getLogger("ESLogger");
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed
	 * instance.
	 */
	private static volatile ESRunQuery instance = null;
	
	public static ESRunQuery getInstance(){
		if(instance == null){
			synchronized (ESRunQuery.class) {
				if(instance == null) {
					instance = new ESRunQuery();
				}
			}
		}
		return instance;
	}
	
	public String execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			if(request.getParameter("EXECUTE") != null && canRunQuery(request)) {
				// trim() throws NullPointerException when QUERY or INDEX is absent. The outer
				// catch then logs it, and neither RESULT nor CONFIG is set.
				String sqlQuery = request.getParameter("QUERY").trim();
				String index = request.getParameter("INDEX").trim().toLowerCase();
				logger.log(Level.FINE, "ESRunQuery() - ES Index " + index + " \nES Query :\n" + sqlQuery);
				JSONObject result = new JSONObject();
				try {
					// The query is HTML-encoded for display. Any failure during the search is
					// stored as ERROR_MESSAGE instead of ROWS.
					result.put("QUERY", IAMEncoder.encodeHTML(sqlQuery));
					result.put("INDEX", index);
					RestClient client = ESHandler.getLowLevelRestClient();
					Request lowLevelRequest = new Request("GET", "/"+ index +"/_doc/_search");
					lowLevelRequest.setJsonEntity(sqlQuery);
					Response lowLevelResponse = client.performRequest(lowLevelRequest);
					String jsonResponse = EntityUtils.toString(lowLevelResponse.getEntity());
					result.put("ROWS", jsonResponse);
				} catch(Exception e) {
					result.put("ERROR_MESSAGE", e.getMessage());
				}
				request.setAttribute("RESULT", result);
			}
			JSONObject config = new JSONObject();
			// AUTHCONSTRAINT is true when the global auth constraint is set; otherwise it reports
			// whether the requester is super admin.
			Boolean isSuperAdmin = true;
			config.put("CONFIGENABLED", RunQueryHandler.getQueryConfig());
			if(!RunQueryHandler.getAuthConstraint()){
				isSuperAdmin = RunQueryHandler.isSuperAdmin(request);
			}
			config.put("AUTHCONSTRAINT", isSuperAdmin);
			request.setAttribute("CONFIG", config);
		} catch(Exception e) {
			logger.log(Level.INFO, "error " +e);
		}
		return "page";
	}

	/**
	 * The constraint flag short-circuits the super-admin check, so either one being true permits
	 * the query.
	 */
	private boolean canRunQuery(HttpServletRequest request) throws Exception {
		return RunQueryHandler.getAuthConstraint() || RunQueryHandler.isSuperAdmin(request);
	}
}
