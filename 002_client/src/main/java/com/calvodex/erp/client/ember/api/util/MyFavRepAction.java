/*
 * Handles requests for favourite reports and categories by passing JSON from the params parameter,
 * or an id, to MyFavRepHandler. The outcome goes into the RESPONSE request attribute rather than
 * being written to the response. Each method that returns a value returns "result"; deleteReport
 * returns nothing and only sets the attribute.
 */
package com.calvodex.erp.client.ember.api.util;

import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFavRepAction {

	/**
	 * Shared instance built lazily by getInstance with double-checked locking; volatile makes the
	 * finished object visible to other threads.
	 */
	private static volatile MyFavRepAction instance = null;
	
	public MyFavRepAction() {
		
	}

	public static MyFavRepAction getInstance(){
		if(instance==null){
			synchronized(MyFavRepAction.class){
				if(instance==null){
					instance = new MyFavRepAction();
				}
			}
		}
		return instance;
	}
	
	/**
	 * A missing params value, or any exception from parsing or saving, sets RESPONSE to FAILURE.
	 * The exception is swallowed, so callers learn the outcome only from that attribute.
	 * addCategory and addReport follow the same pattern.
	 */
	public String saveLayout(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String paramString = request.getParameter("params");
		try {
			if(paramString!=null){
				JSONObject json = new JSONObject(paramString);
				MyFavRepHandler.saveLayout(json);
				request.setAttribute("RESPONSE", "SUCCESS");
			}else{
				request.setAttribute("RESPONSE","FAILURE");
			}
		} catch (Exception e) {
			request.setAttribute("RESPONSE","FAILURE");
		}
		return "result";
	}
	
	public String addCategory(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String paramString = request.getParameter("params");
		try {
			if(paramString!=null){
				JSONObject json = new JSONObject(paramString);
				MyFavRepHandler.addCategory(json);
				request.setAttribute("RESPONSE", "SUCCESS");
			}else{
				request.setAttribute("RESPONSE","FAILURE");
			}
		} catch (Exception e) {
			request.setAttribute("RESPONSE","FAILURE");
		}
		return "result";
	}

	public String addReport(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String paramString = request.getParameter("params");
		try {
			if(paramString!=null){
				JSONObject json = new JSONObject(paramString);
				MyFavRepHandler.addReport(json);
				request.setAttribute("RESPONSE", "SUCCESS");
			}else{
				request.setAttribute("RESPONSE","FAILURE");
			}
		} catch (Exception e) {
			request.setAttribute("RESPONSE","FAILURE");
		}
		return "result";
	}

	/**
	 * A favRepId parameter takes priority and is parsed as a long, so a value such as "abc" ends
	 * in FAILURE. Without it, the reportId string is passed on as it is, even when null.
	 */
	public void deleteReport(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try {
			String favRepID = request.getParameter("favRepId");
			if(favRepID!=null){
				MyFavRepHandler.deleteReport(Long.parseLong(favRepID));
			}else{
				String reportId = request.getParameter("reportId");
				MyFavRepHandler.deleteReport(reportId);
			}
			request.setAttribute("RESPONSE", "SUCCESS");
		} catch (Exception e) {
			request.setAttribute("RESPONSE","FAILURE");
		}
	}

	/**
	 * Unlike the save methods, exceptions here propagate, and RESPONSE carries the data-source
	 * JSON itself rather than a status word.
	 */
	public String getDataSource(HttpServletRequest request,HttpServletResponse response) throws Exception{
JSONObject reqParams = request.getParameter("params")!=null?new JSONObject(request.getParameter("params")):null;
		
		JSONObject json = MyFavRepHandler.getDataSource();
		
		// The presence of the isEmber key alone, whatever its value, switches on the conversion of
		// both lists to JSONArray so they serialise as JSON arrays.
		if(reqParams != null && reqParams.has("isEmber"))
		{
			// These casts expect the handler to have stored catObj and repObj as ArrayList
			// instances; any other type throws ClassCastException.
			ArrayList<JSONObject> catObj = (ArrayList<JSONObject>) json.get("catObj");
			ArrayList<JSONObject> repObj = (ArrayList<JSONObject>) json.get("repObj");
			JSONArray catObjJsonArray = new JSONArray(catObj);
			JSONArray repObjJsonArray = new JSONArray(repObj);
			json.put("catObj", catObjJsonArray);
			json.put("repObj", repObjJsonArray);
		}
		
		request.setAttribute("RESPONSE", json.toString());
		return "result";
	}

	public String getCategoryList(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONArray json = MyFavRepHandler.getAllCategoryList();
		request.setAttribute("RESPONSE", json.toString());
		return "result";
	}
}
