/*
 * Backs the support and feedback features. It builds a log archive and uploads it with the user's
 * message, returns product details, the server home directory and RSS feeds, and records a product
 * rating or a later reminder time. The rating values are kept as product parameters through
 * CommonUtil: updateRating and askMeLater write them, and the static isRated and
 * isProductUsedEfficiently read them so other actions can decide whether to prompt for a rating.
 * Results are sent as small JSON objects whose sSTATUS or eSTATUS keys carry i18n message keys.
 */
package com.calvodex.o365.client.common;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.CompressLogFiles;
import com.calvodex.ads.fw.util.FeedParserUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.ScheduleReportsHandler;
import com.calvodex.o365.server.metrack.METrackHandler;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class SupportAction extends DispatchAction {

	/**
	 * The two flags record how far the process got, so the catch block can pick the matching
	 * failure message.
	 */
	public ActionForward compressLogs(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception {
		JSONObject log = new JSONObject();
		boolean isGenerated = false;
		boolean uploaded = false;
		try{	
			String homeDir = System.getProperty("server.dir");
			// The archive directory is the logs\archive folder under the server.dir system
			// property, joined with backslash separators.
			String zipDir = homeDir + "\\logs\\archive";
			String supportFile = CompressLogFiles.compress(homeDir, zipDir);		
			String fromAddress = request.getParameter("FROM_ADDRESS");
			String userMessage = request.getParameter("MAIL_CONTENT");
			String messageSubject= request.getParameter("SUBJECT") != null ? request.getParameter("SUBJECT") : "";

			// A null file name from compress means no archive was produced, so the upload is not
			// attempted.
			if (supportFile != null) {
				isGenerated = true;
				uploaded = UploadAction.uploadSupportFile(request,zipDir + "\\" + supportFile,fromAddress, userMessage,messageSubject);
			}
			// Exactly one status key is set: the generate failure, the upload failure, or success,
			// checked in that order.
			if (!isGenerated) {
				log.put("eSTATUS", "o365.support.could_not_generate_zip");
			} else if (!uploaded) {				
				log.put("eSTATUS", "o365.support.could_not_upload_zip");
			} else {
				log.put("sSTATUS", "o365.support.upload_succes");		
			}
		}catch(Exception e){
			e.printStackTrace();
			// If the exception came after the archive was built, it is reported as an upload
			// failure, otherwise as a generation failure.
			log.put("eSTATUS", isGenerated ? "o365.support.could_not_upload_zip" : "o365.support.could_not_generate_zip");
		}
		CommonUtil.setResponseText(response, log.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward getProductDetails(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		try{
			Properties props = CommonUtil.getProductDetails();
			JSONObject productDetails = JSONUtil.getJSONObject(props);
			CommonUtil.setResponseText(response, productDetails.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	
	public ActionForward getHomeDirectory(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject resp = new JSONObject();
		try{
			// If server.dir is unset, org.json's put with a null value leaves out the key and the
			// response is {}.
			final String homeDir = System.getProperty("server.dir");
			resp.put("home", homeDir);
			CommonUtil.setResponseText(response, resp.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	public ActionForward updateRating(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		try{
			String rating = request.getParameter("PRODUCT_RATING");
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "PRODUCT_RATING", rating);
			// Clearing the reminder time means a stored rating is no longer paired with a pending
			// "ask later" time.
			CommonUtil.removeProductParam(CommonUtil.getProductId(), "PRODUCT_RATING_LATER_TIME");
			JSONObject status = new JSONObject();
			status.put("sSTATUS", "o365.footer.feedback.thank_you_for_feedback");
			CommonUtil.setResponseText(response, status.toString());			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	public ActionForward askMeLater(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		try{
			// Ten days in milliseconds: 10 × 24 × 60 × 60 × 1000 = 864,000,000, which is added to
			// the current time. The value is stored as a string and parsed back in
			// isProductUsedEfficiently.
			Long time = System.currentTimeMillis() + 10 * 24 * 60 * 60 * 1000;
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "PRODUCT_RATING_LATER_TIME", time.toString());			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	/**
	 * Any stored PRODUCT_RATING value, including an empty string, counts as rated.
	 */
	public static boolean isRated() throws Exception{
		return (CommonUtil.getProductParamValue("PRODUCT_RATING") != null) ? true : false;
	}
	
	/**
	 * Decides whether to prompt for a rating. The user must have at least two schedulers and at
	 * least ten report generations, and any pending reminder time must already have passed. Any
	 * exception leaves the result false.
	 */
	public static boolean isProductUsedEfficiently(){
		boolean isNeeded = false;
		try{
			JSONObject productParams = CommonUtil.getProductParamValue(CommonUtil.getProductId());			
			Long userId = AuthUtil.getUserCredential().getUserId();
			Long noOfReportGeneration = METrackHandler.getInstance().getNumberOfReportGeneration();			
			JSONArray noOfSchedulers = ScheduleReportsHandler.getSchedulers(userId,null);			
			// Example: with 3 schedulers and 12 generations the check passes. With 1 scheduler, or
			// 9 generations, the result stays false whatever the reminder time is.
			if( noOfSchedulers != null && noOfSchedulers.length() >= 2 && noOfReportGeneration >= 10 ){		
					if( !productParams.has("PRODUCT_RATING_LATER_TIME") ){	
							isNeeded = true;
					}
					else{
						Long todayTime = System.currentTimeMillis();
						Long productRatingLaterTime = Long.parseLong(productParams.getString("PRODUCT_RATING_LATER_TIME"));						
						// The prompt reappears once the current time reaches the stored time,
						// including exactly at it.
						if( todayTime >= productRatingLaterTime ){	
							isNeeded = true;
						}
						else
							isNeeded = false;
					}
			}	
		}		 
		catch(Exception e){
			e.printStackTrace();
		}
		return isNeeded;
	}
	
	public ActionForward loadFeeds(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject resp = new JSONObject();
		try{
			String url = request.getParameter("URL");
			// The URL is passed to the ERP SupportAction check before fetching. If that call
			// throws, FEEDS is never set and the response is {}.
			com.calvodex.erp.client.ember.api.support.SupportAction.checkFeedURL(url);
			resp.put("FEEDS", FeedParserUtil.getRSSAsJSON(url));									
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, resp.toString());
		return mapping.findForward(null);
	}
}
