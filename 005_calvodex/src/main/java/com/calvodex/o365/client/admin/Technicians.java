/*
 * Struts endpoints for managing technicians: listing, detailed view, adding, role changes, bulk
 * actions, password change, deletion, report export and export-settings updates with an optional
 * logo upload. Each method reads its input from request parameters, usually JSON. It passes the
 * work to server-side handlers and writes a JSON reply with CommonUtil.setResponseText, using
 * sSTATUS for success and eSTATUS for failure. The two export methods instead hand the request and
 * response to HDTExportHandler. Deletion goes through isPermissionAllowed, which refuses by
 * throwing rather than by returning false.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ChangePasswordHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.delegation.HDTExportHandler;

import java.io.File;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DispatchAction sends each request to the public method named by the mapping's configured
 * parameter, so these method names are part of the client contract.
 */
public class Technicians extends DispatchAction
{	
	public ActionForward getTechnicianSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject requestObject = null;
			// A missing or whitespace-only TECHNICIAN_DETAILS becomes an empty JSONObject, so
			// getTechnicians always gets a non-null filter.
			if(request.getParameter("TECHNICIAN_DETAILS")!= null && !request.getParameter("TECHNICIAN_DETAILS").trim().isEmpty()){
				requestObject = new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
			}
			else {
				requestObject = new JSONObject();
			}
			// Roles, accounts, auth types and the product auth constant are merged into the
			// technician page so the client gets everything for the screen in one reply.
			JSONArray roles = RoleHandler.getRoles();
			JSONArray accounts = Office365Handler.getAccounts();
			JSONArray authentications = TechnicianUserHandler.getAuthentications();
			JSONObject dataModel = TechnicianUserHandler.getTechnicians(requestObject);
			dataModel.put("ROLE_DETAILS",roles);
			dataModel.put("ACCOUNT_DETAILS", accounts);
			dataModel.put("AUTH_TYPES", authentications);
			dataModel.put("PRODUCT_AUTH",AuthConstants.O365_AUTHENTICATION);
			CommonUtil.setResponseText(response, dataModel.toString());
		}catch (Exception e) {
			e.printStackTrace();
			// Only this getter sets HTTP 500 on failure; the other read and export methods just
			// log and leave the status unchanged.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return mapping.findForward(null);
	}
	
	public ActionForward getDetailedView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject requestObject = null;
			// Only null is checked here, so an empty string makes the JSONObject constructor
			// throw, and a missing parameter passes null to getDetailedTechnician.
			if(request.getParameter("TECHNICIAN_DETAILS")!= null){
				requestObject = new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
			}
			// On any exception nothing is written, so the client gets an empty body.
			JSONObject dataModel = TechnicianUserHandler.getDetailedTechnician(requestObject);
			dataModel.put("ACCOUNT_DETAILS", Office365Handler.getAccounts());
			CommonUtil.setResponseText(response, dataModel.toString());
		}catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	public ActionForward addTechnician(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject status = new JSONObject();
		try{
			// A parse failure or handler exception lands in the catch, and its message is returned
			// as eSTATUS.MESSAGE.
			JSONObject technicianDetails =new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
			JSONArray errors = TechnicianUserHandler.addTechnician(technicianDetails);
			// The handler returns one entry per technician that failed; with 2 entries, the bundle
			// text is filled with "2" and the entries go out as TECH_STATUS.
			if(errors.length() > 0) {
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				JSONObject eStatus = new JSONObject();
				eStatus.put("MESSAGE", rb.handleGetObject("o365.license.count_exceeded.unable_to_add", new String[]{String.valueOf(errors.length())}));
				eStatus.put("TECH_STATUS", errors);
				status.put("eSTATUS", eStatus);
			}
			else {
				status.put("sSTATUS", "o365.admin.technicians.user_added_success");
			}
		}
		catch(Exception e) {
			// Here eSTATUS is an object with MESSAGE, but changeRole and manageActions put a plain
			// string under eSTATUS in their catch, so clients must handle both shapes.
			status.put("eSTATUS", new JSONObject().put("MESSAGE", e.getMessage()));
		}
		CommonUtil.setResponseText(response,status.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward changeRole(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject status = new JSONObject();
		try{
			JSONObject technicianDetails =new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
			// Same reply shape as addTechnician, with the failure count filled into the
			// edit-technician message.
			JSONArray errors = TechnicianUserHandler.updateTechnician(technicianDetails);
			if(errors.length() > 0) {
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				JSONObject eStatus = new JSONObject();
				eStatus.put("MESSAGE", rb.handleGetObject("o365.delegation.edit_technician.exception", new String[]{String.valueOf(errors.length())}));
				eStatus.put("TECH_STATUS", errors);
				status.put("eSTATUS", eStatus);
			}
			else {
				status.put("sSTATUS", "o365.admin.technicians.user_updated_success");
			}
		}
		catch(Exception e){
			status.put("eSTATUS", e.getMessage());
		}
		CommonUtil.setResponseText(response,status.toString());
		return mapping.findForward(null);
	}
	
public ActionForward manageActions(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject status = new JSONObject();
		try{
			JSONObject params =new JSONObject(request.getParameter("PARAMS"));
			// Fails early if the technician list is missing
			params.getJSONArray("TECHNICIAN_DETAILS");
			// A JSONException from the check above reaches the catch, and its message is sent as a
			// plain eSTATUS string.
			JSONArray errors = TechnicianUserHandler.manageActions(params);
			if(errors.length() > 0) {
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				JSONObject eStatus = new JSONObject();
				eStatus.put("MESSAGE", rb.handleGetObject("o365.delegation.edit_technician.exception", new String[]{String.valueOf(errors.length())}));
				eStatus.put("TECH_STATUS", errors);
				status.put("eSTATUS", eStatus);
			}
			else {
				status.put("sSTATUS", "o365.admin.technicians.user_updated_success");
			}
		}
		catch(Exception e){
			status.put("eSTATUS", e.getMessage());
		}
		CommonUtil.setResponseText(response,status.toString());
		return mapping.findForward(null);
	}

	public ActionForward changePassword(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb= I18N.getInstance().getBundle();
		try {
			JSONObject technicianDetails =new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
			// getLong throws if USER_ID is absent or not numeric, which ends in the catch.
			Long userId = technicianDetails.getLong("USER_ID");
			String oldPass = null;
			Credential cred = AuthUtil.getUserCredential();
			Long adminUserId=RoleHandler.getDefaultAdminUserId();
			// Only the default admin may change passwords; any other caller gets the failure key
			// without an exception.
			if(cred.getUserId().equals(adminUserId)) {
				// The old password is required only when the default admin changes their own
				// password; for any other target, oldPass stays null.
				if(adminUserId.equals(userId)) {
					oldPass = technicianDetails.getString("OLD_PASSWORD");
				}
				String userName = technicianDetails.getString("USER_NAME");
				String newPassword = technicianDetails.getString("PASSWORD");
				String domainName = technicianDetails.getString("DOMAIN_NAME");
				ChangePasswordHandler.changePassword(userName, domainName, oldPass, newPassword);
				// The success text is localized with the user name filled in.
				status.put("sSTATUS", rb.handleGetObject("o365.admin.technicians.pwd_changed_success",new String[]{userName}));
			}
			else {
				status.put("eSTATUS", "o365.admin.personalize.failed_change_pwd");
			}
		}
		catch(Exception e){
			e.printStackTrace();
			status.put("eSTATUS",e.getMessage());
		}
		CommonUtil.setResponseText(response,status.toString());
		return mapping.findForward(null);	
	}
	
	public ActionForward deleteTechnician(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			// parseLong throws NumberFormatException when USER_ID is missing or not a number, and
			// its message becomes eSTATUS.
			Long userId = Long.parseLong(request.getParameter("USER_ID"));
			// isPermissionAllowed never returns false, so its refusal arrives as an exception
			// whose message is an i18n key sent in eSTATUS.
			if(isPermissionAllowed(userId)) {
				TechnicianUserHandler.deleteTechnician(userId);
				status.put("sSTATUS", "o365.admin.technicians.user_deleted_success");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			status.put("eSTATUS",e.getMessage());
		}
		CommonUtil.setResponseText(response,status.toString());
		return mapping.findForward(null);	
	}

	/**
	 * The default-admin check runs first, so when the default admin targets their own account the
	 * default-user message wins.
	 */
	public static Boolean isPermissionAllowed(Long userId) throws Exception {
		Credential cred = AuthUtil.getUserCredential();
		if(userId.equals(RoleHandler.getDefaultAdminUserId())) {
			throw new Exception("o365.admin.technicians.no_permission_modify_default_user");
		}
		if(userId.equals(cred.getUserId())) {
			throw new Exception("o365.admin.technicians.no_permission_modify_logged_in_user");
		}
		return true;
	}
	
	public ActionForward exportReport(ActionMapping mapping,ActionForm actionform,HttpServletRequest request, HttpServletResponse response)throws Exception{
		try {
			JSONObject exportObj = new JSONObject();
			if(request.getParameter("TECHNICIAN_DETAILS") != null) {
				// The search filter is nested under SEARCH_OBJECT, unlike exportDetailedReport.
				exportObj.put("SEARCH_OBJECT", new JSONObject(request.getParameter("TECHNICIAN_DETAILS")));
			}
			exportObj.put("IS_EXPORT",request.getParameter("IS_EXPORT"));
			exportObj.put("FILE_FORMAT",request.getParameter("FILE_FORMAT")); 
			exportObj.put("MAIL_SETTINGS",request.getParameter("MAIL_SETTINGS")); 
			exportObj.put("IS_EXPORT",request.getParameter("IS_EXPORT")); 
			exportObj.put("CLASS_NAME","com.calvodex.o365.server.admin.TechnicianUserHandler");
			// Export columns are looked up for the current user, read back with getLong from the
			// id stored just above.
			exportObj.put("USER_ID",AuthUtil.getUserCredential().getUserId());
			// The cast to Object fixes the put(String, Object) overload at compile time.
			exportObj.put("EXPORT_COLUMNS",(Object) TableSetterHandler.getExportColumns("HDT_CONFIG",exportObj.getLong("USER_ID")));
			exportObj.put("TABLE_NAME","HDT_CONFIG");
			HDTExportHandler.exportReport(exportObj, request, response);
		}
		catch(Exception e) {
			// Failures are only logged, and this method writes nothing to the response itself.
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	public ActionForward exportDetailedReport(ActionMapping mapping,ActionForm actionform,HttpServletRequest request, HttpServletResponse response)throws Exception{
		try {
			JSONObject exportObj = new JSONObject();
			if(request.getParameter("TECHNICIAN_DETAILS") != null) {
				// The client JSON becomes the export object itself, so its filter fields sit at
				// the top level. Later puts overwrite same-named keys; for example, a client-sent
				// USER_ID is replaced by the current user's id.
				exportObj = new JSONObject(request.getParameter("TECHNICIAN_DETAILS"));
			}
			exportObj.put("DETAILED_VIEW", true);
			exportObj.put("IS_EXPORT",request.getParameter("IS_EXPORT"));
			exportObj.put("FILE_FORMAT",request.getParameter("FILE_FORMAT")); 
			exportObj.put("MAIL_SETTINGS",request.getParameter("MAIL_SETTINGS")); 
			exportObj.put("IS_EXPORT",request.getParameter("IS_EXPORT")); 
			exportObj.put("CLASS_NAME","com.calvodex.o365.server.admin.TechnicianUserHandler");
			exportObj.put("USER_ID",AuthUtil.getUserCredential().getUserId());
			exportObj.put("EXPORT_COLUMNS",(Object) TableSetterHandler.getExportColumns("HDT_DETAILS",exportObj.getLong("USER_ID")));
			exportObj.put("TABLE_NAME","HDT_DETAILS");
			HDTExportHandler.exportReport(exportObj, request, response);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	public ActionForward exportSettings(ActionMapping actionmapping,ActionForm actionform,HttpServletRequest request, HttpServletResponse response)throws Exception{
		JSONObject status = new JSONObject();
		JSONObject settings = new JSONObject();
		ADSResourceBundle rb=I18N.getInstance().getBundle();
		// The message is resolved up front so every failure, validation included, returns the same
		// localized text.
		String msg =rb.getString("o365.admin.personalize.failed_to_update");
		try {
			settings.put("CUSTOM_DESC", request.getParameter("DESCRIPTION"));
			// ALL_HEADER counts as true whenever the parameter is present at all, whatever its
			// value.
			if(request.getParameter("ALL_HEADER")!= null) {
				settings.put("ALL_HEADER", true);
			}
			else {
				settings.put("ALL_HEADER", false);
			}
			// The form must be a DynaActionForm with UPLOADED_FILE; a size of 0 means no file was
			// chosen, and LOGO_PATH is left out of the update.
			FormFile browsedFile = (FormFile) ((DynaActionForm)actionform).get("UPLOADED_FILE");
			if(browsedFile.getFileSize() != 0){		
				String serverHome = System.getProperty("user.dir");
				// The reports directory is resolved relative to the JVM working directory.
				String directory = serverHome+File.separator+".."+File.separator+"webapps"+File.separator+"o365"+File.separator+"webclient"+File.separator+"images"+File.separator+"reports";
				// getName drops any directory part of the client file name, and the millisecond
				// prefix keeps uploads apart; for example, "a/b/logo.png" becomes
				// "<millis>_logo.png".
				String fileName = System.currentTimeMillis()+"_"+new File(browsedFile.getFileName()).getName();
				// Locale.ENGLISH keeps lower-casing the same whatever the server's default locale.
				String lowerName = fileName.toLowerCase(Locale.ENGLISH);
				// Only png, jpg, jpeg, gif and bmp endings are accepted; anything else fails with
				// the generic message.
				if(!(lowerName.endsWith(".png") || lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".gif") || lowerName.endsWith(".bmp"))) {
					throw new Exception(msg);
				}
				File targetFile = new File(directory, fileName).getCanonicalFile();
				// After canonical resolution, the file's parent must be exactly the reports
				// directory, or the upload is refused before anything is stored.
				if(!new File(directory).getCanonicalFile().equals(targetFile.getParentFile())) {
					throw new Exception(msg);
				}
				PersonalizeHandler.storeFile(browsedFile, directory, fileName);
				// A web-relative path is stored so pages can load the logo by URL rather than by
				// file system path.
				String fileDir = "/webclient/images/reports/"+fileName;
				settings.put("LOGO_PATH", fileDir);
			}
			String table =request.getParameter("TABLE_NAME");
			// The row in O365TableSetters whose TABLE_SETTER_NAME equals the TABLE_NAME parameter
			// is updated; a false result from updateRow gives the failure key instead of an
			// exception.
			Criteria crit = new Criteria(Column.getColumn("O365TableSetters", "TABLE_SETTER_NAME"),table,QueryConstants.EQUAL);
			if(CommonUtil.updateRow("O365TableSetters", crit, settings)) {
				status.put("sSTATUS", "o365.admin.personalize.updated_success");
			}
			else {
				status.put("eSTATUS", "o365.admin.personalize.updated_failure");
			}
		}
		catch(Exception e) {
			status.put("eSTATUS",msg);
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response,status.toString());
		return actionmapping.findForward(null);
	}
}
