/*
 * Reads and saves business hours for the logged-in user, whose id always comes from AuthUtil's
 * current credential. A read falls back to CommonUtil.setBusinessHours when nothing is stored, and
 * a failed read answers 500 if nothing has been written yet. A save adds USER_ID to the client's
 * JSON before storing it, then always audits and replies with sSTATUS or eSTATUS, never
 * rethrowing.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.BusinessHoursHandler;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class BusinessHours {
	private static volatile BusinessHours instance = null;
	private static Logger logger = Logger.getLogger("ERPLogger"); 
	public static Long loginId=1L;
	
	private BusinessHours() {}
	public static BusinessHours getInstance() {
		if (instance == null) {
			synchronized (ProductSettings.class) {
				if (instance == null) {
					instance = new BusinessHours();
				}
			}
		}
		return instance;
	}
	
	public void getBusinessHours(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject dataModel =null;
		try{
			Long userId= AuthUtil.getUserCredential().getUserId();
			dataModel = new JSONObject();	
			dataModel.put("UI_COMPONENT", BusinessHoursHandler.getUIComponents());
			JSONObject businessSettings = BusinessHoursHandler.getBusinessHours(userId);
			// A null result means no stored settings, so defaults are created for the user and
			// returned instead.
			if(businessSettings == null){
				businessSettings = CommonUtil.setBusinessHours(userId);
			}
			dataModel.put("BUSINESS_HOURS", businessSettings);
			JsonResponse.getInstance().sendResponse(response, dataModel.toString());
		}catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception:"+e, e);	
			// sendError is only possible while the response is uncommitted; otherwise the failure
			// is just logged.
			if(!response.isCommitted()){
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		
	
	}
	
	public void setBusinessHours(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject status= new JSONObject();
		JSONObject action = new JSONObject();
		ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
		try{
			
			action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_BUSINESS_HOURS);
	    	action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
	    	action.put("MESSAGE", RB.getString("erp.delegation.activity.business_hours"));
	    	
			// The BUSINESS_HOURS parameter must be a JSON object string; the user id is added
			// before it is passed to the handler.
			JSONObject businessSettings = new JSONObject(request.getParameter("BUSINESS_HOURS")); 
			Long userId= AuthUtil.getUserCredential().getUserId();
			businessSettings.put("USER_ID", userId);
			BusinessHoursHandler.setBusinessHours(businessSettings);
			String msgStatus=RB.getString("erp.admin.business_hrs_updated_success");
			action.put("STATUS",msgStatus);
			status.put("sSTATUS", msgStatus);
		}catch(Exception e)
		{
			logger.log(Level.INFO,"Exception:"+e);	
			action.put("STATUS",e.getMessage());
			// The client gets a fixed localized failure message, while the audit keeps the raw
			// exception message.
			status.put("eSTATUS", RB.getString("erp.admin.business_hrs_failed_to_save_stgs"));	
		}
		HDTAuditHandler.updateHDDAudit(action, false);
		JsonResponse.getInstance().sendResponse(response, status.toString());
	
	}
}
