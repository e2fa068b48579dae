/*
 * Handles two global-search requests that return JSON: one saves a user's favourite searches, and
 * the other returns either those favourites or the full search tree. Both parse the JSON string in
 * the "params" request parameter, create a new GlobalSearchHandler for the call and write the
 * result with CommonUtil.setResponseText. Any exception sends {"isSuccess": false} through
 * writeFailure. getInstance lazily creates one shared instance.
 */
package com.calvodex.erp.client.globalsearch;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.globalsearch.GlobalSearchHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalSearchAction {
	/**
	 * The field is volatile so a thread that reads it outside the lock sees a fully constructed
	 * object.
	 */
	private static volatile GlobalSearchAction instance = null;
	
	public GlobalSearchAction() {}
	
	/**
	 * The null check runs twice: once without the lock for speed, and again inside it so two
	 * racing threads cannot each create an instance.
	 */
	public static GlobalSearchAction getInstance() {
        if(instance == null) {
            synchronized (GlobalSearchAction.class ) {
                if (instance == null) {
                    instance = new GlobalSearchAction();
                }
            }
        }
        return instance;
    }
	/**
	 * A missing or malformed "params" value throws while it is parsed, so the client gets the
	 * failure response.
	 */
	public void updateFavourites(HttpServletRequest request, HttpServletResponse response) {
			try{
				JSONObject reqParams = new JSONObject(request.getParameter("params"));
				Long userId = AuthUtil.getUserCredential().getUserId();
				GlobalSearchHandler gs = new GlobalSearchHandler();
				
				gs.updateFavoritesSearch(reqParams, userId);
				// This line is reached only if updateFavoritesSearch returned without throwing.
				boolean isSuccess = true;
				JSONObject responseJSON = new JSONObject();
				responseJSON.put("isSuccess",isSuccess);
				CommonUtil.setResponseText(response, responseJSON.toString());
			} 
			catch(Exception e) {
					e.printStackTrace();
					writeFailure(response);
			}
	}

	/**
	 * Exceptions raised while writing the failure body are printed and swallowed, so the catch
	 * blocks that call this method never throw.
	 */
	private void writeFailure(HttpServletResponse response) {
			try {
				JSONObject responseJSON = new JSONObject();
				responseJSON.put("isSuccess", false);
				CommonUtil.setResponseText(response, responseJSON.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	}
	
	public void getGlobalSearchData(HttpServletRequest request, HttpServletResponse response) {
			
			try{
			ResourceBundle rb=I18N.getInstance().getBundle(request);		
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
				// productId is read before the branch, so a request without it fails on both
				// paths, even though only the favourites path passes it on.
				long productId=reqParams.getLong("productId");
			// When isFreqSearch is absent or false, the request falls through to the tree path.
			if(reqParams.has("isFreqSearch") && reqParams.getBoolean("isFreqSearch")){
			JSONObject responseJSON = new JSONObject();
			Long userId = AuthUtil.getUserCredential().getUserId();
			GlobalSearchHandler gs = new GlobalSearchHandler();
			JSONObject favreports = gs.getFavoriteSearches(rb , userId, productId);
			responseJSON.put("favReports", favreports);
			CommonUtil.setResponseText(response, responseJSON.toString());
			// The return stops the tree response from being written after the favourites response.
			return;
			}
			GlobalSearchHandler gs = new GlobalSearchHandler();
			JSONArray arr = gs.getGlobalSearchData(request);
			JSONObject responseJSON = new JSONObject();				
			responseJSON.put("treeList", arr);
			CommonUtil.setResponseText(response, responseJSON.toString());
			}
		 
			catch (Exception e) {
				e.printStackTrace();
				writeFailure(response);
			}
	}
}
