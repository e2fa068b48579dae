/*
 * Serves admin screens that show and change where a server keeps its logs and where each store
 * keeps its edb and stm paths. Each public method parses a JSON string from the "queryParams"
 * request parameter, calls StorePathUtil or LogPathUtil, and writes the result through
 * JsonResponse. All callers share one lazily created instance, which holds no per-request state.
 * Each method catches and prints its own exceptions, so when a step before the send throws, that
 * method writes nothing to the response.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.LogPathUtil;
import com.calvodex.erp.server.util.StorePathUtil;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogStorePathHandler {

	protected static Logger logger=Logger.getLogger("ERPLogger");
	/**
	 * Volatile is needed for the double-checked locking in getInstance, so another thread never
	 * sees a partly constructed instance.
	 */
	private static volatile LogStorePathHandler instance=null;

	public static LogStorePathHandler getInstance() {
		// The outer check skips the lock once the instance exists; the inner check stops two
		// threads that both saw null from each creating one.
		if(instance == null){
			synchronized (LogStorePathHandler.class) {
				if(instance == null){
					instance = new LogStorePathHandler();
				}
			}
		}
		return instance;
	}

	private LogStorePathHandler(){}
	
	public void getServersList(HttpServletRequest request, HttpServletResponse response) {
		try{
			JSONObject retVal=new JSONObject();
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			// The org id is read as text and parsed, so "12" gives 12; a non-numeric value throws
			// and the request gets no reply.
			Long orgId=new Long(reqParams.getString("orgId"));
			Long serverId=null;
			// The server id is optional; when it is absent, the default server is chosen below.
			if(reqParams.has("serverId"))	serverId=reqParams.getLong("serverId");
			
			Map<Long,String> serverMap=StorePathUtil.getServerMap(orgId);
			JSONObject serverObj=APIUtil.getInstance().mapToJsonObj(serverMap);
			// When the map converts to null, the reply is just "{}", with neither a selected
			// server nor a list.
			if(serverObj!=null){
				// The default server is looked up only when servers exist and the caller gave no
				// server id.
				if(serverId==null)	serverId=StorePathUtil.getDefaultServerId(orgId);
				retVal.put("selectedServer", serverId);
				retVal.put("serversList", serverObj);
			}
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void getStoresList(HttpServletRequest request, HttpServletResponse response) {
		try{
			ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject retVal=new JSONObject();
			JSONObject logPaths=new JSONObject();
			JSONArray storePaths=new JSONArray();
			
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			// The server id is required here; a missing key throws a JSONException and nothing is
			// sent.
			Long serverId=reqParams.getLong("serverId");
			
			//get the store paths
			List<Map<String, Object>> storePathsList=StorePathUtil.getStorePaths(serverId);
			storePaths=APIUtil.getInstance().listToJSONArray(storePathsList);
			
			// The column headers pair a fixed id with a display name localized for the request's
			// bundle, and their order in the array is the column order.
			JSONArray columnNames=new JSONArray();
			JSONObject columnObj=new JSONObject();
			columnObj.put("id","STORE_NAME");
			columnObj.put("DISPLAYNAME",rb.getString("erp.admin.storePath.column_heading_text_information_store_name"));
			columnNames.put(columnObj);
			// A new object is needed for each column because JSONArray.put keeps the reference;
			// reusing one object would make every entry show the last column.
			columnObj=new JSONObject();
			columnObj.put("id","EDB_PATH");
			columnObj.put("DISPLAYNAME",rb.getString("erp.admin.storePath.column_heading_text_edb_path"));
			columnNames.put(columnObj);
			columnObj=new JSONObject();
			columnObj.put("id","STM_PATH");
			columnObj.put("DISPLAYNAME",rb.getString("erp.admin.storePath.column_heading_text_stm_path"));
			columnNames.put(columnObj);

			Map<String, Object> logPathsMap=LogPathUtil.getLogPaths(serverId);
			logPaths=APIUtil.getInstance().stringMapToJsonObj(logPathsMap);
			
			retVal.put("logPaths",logPaths);
			retVal.put("storePathCols",columnNames);
			retVal.put("storePathList",storePaths);
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	//to update the log path of the given server
	public void updateLogPath(HttpServletRequest request, HttpServletResponse response) {
		try {
			ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			Long serverId=reqParams.getLong("serverId");
			JSONObject obj=new JSONObject();
			// The path goes to the util as a one-entry object keyed by the client's "id", so
			// {"id":"X","logPath":"D:\\logs"} becomes {"X":"D:\\logs"}.
			obj.put(reqParams.getString("id"),reqParams.getString("logPath"));
			String msg = LogPathUtil.updateLogPath(rb, serverId, obj);
			// The util's message is sent as it is, without being wrapped in a JSON object.
			JsonResponse.getInstance().sendResponse(response, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	//to update the edb and stm paths of the given store
	public void updateStorePath(HttpServletRequest request, HttpServletResponse response) {
		try {
			ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			// The store id arrives as text and is parsed to a Long; non-numeric input throws and
			// no reply is sent.
			Long storeId=new Long(reqParams.getString("storeId"));
			String storeType=reqParams.getString("storeType");
			String edbPath=reqParams.getString("edbPath");
			String stmPath=reqParams.getString("stmPath");
			String msg = StorePathUtil.updateStorePath(rb, storeId, storeType,edbPath,stmPath);
			JsonResponse.getInstance().sendResponse(response, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
