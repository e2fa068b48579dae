/*
 * Fills a graph component's data model: resolves an org id from domainName in the same way as the
 * alert provider, then copies every key of each map that HomeUtil returns for the graph id into
 * the model. It also adds the request locale's resource bundle and the server name. The model
 * passed in is changed in place and returned. Errors are printed, and the partly filled model is
 * still returned.
 */
package com.calvodex.erp.client.home;

import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class GraphDataProvider implements ComponentDataProvider {
	
	/**
	 * Becomes true only once getDataModel reaches its end without an exception, because the model
	 * always holds resourceBundle by then.
	 */
	private boolean isDataAvailable = false;

	@Override
	public boolean isDataAvailable() {
		return isDataAvailable;
	}

	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject dataModel) {

		try {
			// getLong throws when componentId is absent, which jumps to the catch, so the flag
			// stays false and the model is returned as it came in.
			Long graphId = dataModel.getLong("componentId");
			
			if(dataModel.has("domainName")) {
				String domainName = dataModel.getString("domainName");
				
				JSONObject domainDetails = DomainUtil.getDomainDetails(domainName);
				if(domainDetails.length()!=0)
					domainName = domainDetails.getString("DOMAIN_NAME");
				
				dataModel.put("orgId", DomainUtil.getDomainOrgId(domainName));
			}			
			
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(
					request.getLocale());
			ArrayList<Hashtable<String, Object>> homeGraphMapList = HomeUtil
					.getHomeGraphMapList(rb, graphId);

			// Maps are merged in list order, so a key present in several maps ends up with the
			// value from the last one.
			for (int i = 0; i < homeGraphMapList.size(); i++) {
				Hashtable graph = (Hashtable) homeGraphMapList.get(i);
				Enumeration e = graph.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					dataModel.put(key, graph.get(key));
				}
			}
			// The ResourceBundle object itself is stored in the model, not its strings.
			dataModel.put("resourceBundle", rb);
			dataModel.put("SERVER_NAME", request.getServerName());
			
			if(dataModel.length()>0)
				isDataAvailable = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataModel;
	}

}
