/*
 * Serves the report-profile screens as a Struts DispatchAction, where each public method handles
 * one dispatched request. Each handler reads plain or JSON request parameters, passes them to
 * ProfileHandler, ProfileExportHandler, PersonalizeHandler or the audit handler, and writes a JSON
 * string straight to the response with CommonUtil.setResponseText. Handlers return
 * mapping.findForward(null), so no page is forwarded to after the body is written. Failures are
 * caught and printed; most handlers then send an eSTATUS message key, while some send nothing.
 * getCategoryActions and getProfileClassification narrow results for non-admin users with
 * delegatedReportProfiles, which filters a profile-to-accounts map down to one account.
 */
package com.calvodex.o365.client.profiles;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.profiles.export.ProfileExportHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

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

public class ProfileAction extends DispatchAction {
	
	/// Get the different report profiles for the Administrator page in o365
	public ActionForward getProfiles(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		try {
			// A missing CRITERIA parameter makes the JSONObject constructor throw, so the catch
			// block answers with the failure key instead.
			JSONObject crit =new JSONObject(request.getParameter("CRITERIA"));
			  // The caller's user id from the current credential is put into the same object that
			  // is handed to the handler.
			  crit.put("USER_ID",AuthUtil.getUserCredential().getUserId());
			ProfileHandler.getProfiles(crit);
			// The response is the criteria object itself after the handler call, so whatever the
			// handler adds to crit is what the client receives.
			CommonUtil.setResponseText(response, ((JSONObject) crit).toString());
		}catch(Exception e) {
			e.printStackTrace();
			JSONObject status = new JSONObject();
			status.put("eSTATUS", "o365.admin.personalize.failed_to_update");
			CommonUtil.setResponseText(response, status.toString());
		}
		
		// The body is already written, so a null forward keeps Struts from rendering a page.
		return mapping.findForward(null);
	}
	
	public ActionForward getProfileDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
				
		JSONObject profileDetails  = new JSONObject();
		
		try {
			 // A missing parameter fails on toString and a non-numeric one fails in Long.valueOf;
			 // both reach the catch block.
			 profileDetails.put("REPORT_PROFILE_ID", Long.valueOf(request.getParameter("REPORT_PROFILE_ID").toString()));
			 // The handler adds its results to profileDetails, and that object is the response.
			 ProfileHandler.getProfileDetails(profileDetails);
		}catch(Exception e) {
			profileDetails.put("eSTATUS", "o365.admin.personalize.failed_to_update");
			e.printStackTrace();
		}
		
		// This runs outside the try, so on failure the client gets whatever was already in
		// profileDetails plus eSTATUS.
		CommonUtil.setResponseText(response, profileDetails.toString());
		return mapping.findForward(null);
		
	}
	
	public ActionForward getProfileMacros(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// Starting with an empty array means any failure still returns "[]" rather than an empty
		// body.
		JSONArray macros = new JSONArray();
		
		try {
			 macros =ProfileHandler.getProfileMacros(Long.valueOf(request.getParameter("PROFILE_ID").toString()));
		}catch(Exception e) {e.printStackTrace();}
		
		CommonUtil.setResponseText(response, macros.toString());
		return mapping.findForward(null);
	}
	/// Saves the export settings (description, header option and logo) of a report profile
	public ActionForward exportSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		JSONObject status = new JSONObject();
        JSONObject settings = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        // Unlike the other handlers, the catch path here sends resolved message text from the
        // resource bundle rather than a bare key.
        String msg = rb.getString("o365.admin.personalize.failed_to_update");
		try {
			
			// A missing desc parameter throws here, and the whole save falls to the catch block.
			settings.put("CUSTOM_DESCRIPTION", request.getParameter("desc").toString());
			
			// Only the presence of the include parameter matters; any value, even "false", sets
			// ALL_HEADER to true.
			if(request.getParameter("include") != null) {
				settings.put("ALL_HEADER", true);
			}else settings.put("ALL_HEADER", false);
			
			//Copying the image
			FormFile browsedFile = (FormFile)((DynaActionForm)form).get("UPLOADED_FILE");
			// A size of zero means no logo was chosen, so CUSTOM_LOGO_PATH is left out of settings
			// entirely.
			if(browsedFile.getFileSize() != 0) {
				
				 browsedFile.getContentType();
				 
				 // The target folder is built relative to the process working directory, as
				 // user.dir/../webapps/o365/webclient/images/reports.
				 String serverHome = System.getProperty("user.dir");
				 String directory = new String(serverHome+File.separator+".."+File.separator+"webapps"+File.separator+"o365"+File.separator+"webclient"+File.separator+"images"+File.separator+"reports");
				 // getName keeps only the last path segment of the client file name, and the
				 // millisecond prefix keeps repeated uploads apart; for example "a/b/logo.png"
				 // becomes "123_logo.png".
				 String fileName = System.currentTimeMillis()+"_"+new File(browsedFile.getFileName()).getName();
				 File targetFile = new File(directory, fileName);
				 // The canonical path must sit inside the reports folder plus a separator, so a
				 // name that resolves outside that folder is rejected before anything is stored.
				 if(!targetFile.getCanonicalPath().startsWith(new File(directory).getCanonicalPath()+File.separator)) {
					 throw new IllegalArgumentException("Invalid file name: "+browsedFile.getFileName());
				 }
				 // The pattern must match the whole name and ignores case, so "logo.PNG" passes
				 // and "logo.png.txt" fails; both checks run before storeFile, so a rejected
				 // upload writes nothing.
				 if(!fileName.matches("(?i).*\\.(png|jpe?g|gif|bmp)")) {
					 throw new IllegalArgumentException("Invalid file type: "+browsedFile.getFileName());
				 }
				 
				 PersonalizeHandler.storeFile(browsedFile, directory, fileName);
	                		 
				 // A web-relative path is saved rather than the disk path, so pages can load the
				 // logo from the webapp root.
				 String fileDir =  "/webclient/images/reports/"+fileName;
				 settings.put("CUSTOM_LOGO_PATH", fileDir);
			}
			Long reportProfileId = Long.parseLong(request.getParameter("REPORT_PROFILE_ID"));
			settings.put("REPORT_PROFILE_ID",reportProfileId);
			
		
			// Settings are kept as at most one row per report profile and are looked up by
			// REPORT_PROFILE_ID.
			Criteria crit = new Criteria(Column.getColumn("O365ProfileCustomSettings", "REPORT_PROFILE_ID"),reportProfileId, QueryConstants.EQUAL);
			
			DataObject dataObject = CommonUtil.getPersistence().get("O365ProfileCustomSettings", crit);

			Boolean result = false;
			
			// With no existing row a new one is inserted; otherwise the row found by the same
			// criteria is updated with the settings keys.
			if(dataObject.isEmpty()){
				// A non-null return from addJSONToTable is taken as a successful insert.
				if(CommonUtil.addJSONToTable("O365ProfileCustomSettings", "REPORT_PROFILE_ID", settings) !=null) {
					result = true;
				}
			} else {
				if(CommonUtil.updateRow("O365ProfileCustomSettings", crit, settings) == true) {
					result = true;
				}
			}
			
			if(result){
	       		status.put("sSTATUS", "o365.admin.personalize.updated_success");
	        } else{
	       		status.put("eSTATUS", "o365.admin.personalize.updated_failure");
	        }
	
		} catch(Exception e) {
        	status.put("eSTATUS", msg);
            e.printStackTrace();
        }
		
		CommonUtil.setResponseText(response, status.toString());
		
		return mapping.findForward(null);
	}
	
	public ActionForward getProfileCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		try {
			String service = request.getParameter("O365_SERVICE");			
			JSONArray categories = ProfileHandler.getProfileCategory(service);
			CommonUtil.setResponseText(response, categories.toString());
		}catch(Exception e) {e.printStackTrace();}
		
		return mapping.findForward(null);
	}
	
	// Get the category actions, limited to the delegated profiles for non admin users
	public ActionForward getCategoryActions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		try {
			HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
			JSONObject categories;
			
			JSONObject requestDetails = new JSONObject(request.getParameter("CRITERIA"));
			// When CRITERIA has no O365_ACCOUNT_ID, the default account is used.
			Long accountId =requestDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
			// Super admins of the account and default admins get a null filter, so the handler is
			// not restricted.
			if(authObject.isSuperAdmin(accountId)||  authObject.isDefaultAdmin)
			{
                // Actions for superadmin or default admin
				categories = ProfileHandler.getProfileActions(requestDetails,null);		
            }
			else
			{
				// Account specific actions for the non superadmin delegated user
				
				ArrayList actions = delegatedReportProfiles(authObject.paramsVsAccountId,accountId);			
				// Non-admin callers pass the profile ids that delegatedReportProfiles picks from
				// paramsVsAccountId for this account; that list is empty rather than null when
				// nothing matches.
				categories = ProfileHandler.getProfileActions(requestDetails,actions);
			}	
			CommonUtil.setResponseText(response, categories.toString());
		}catch(Exception e) {e.printStackTrace();}
		
		return mapping.findForward(null);
	}

	public ActionForward addReportProfile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		JSONObject status = new JSONObject();
        
		try {
			JSONObject profileDetails = new JSONObject(request.getParameter("PROFILE_DETAILS"));
			Boolean isEdit = false;
			
			// Boolean.valueOf accepts only "true", in any case; a missing or other value takes the
			// add path.
			if(request.getParameter("IS_EDIT")!=null && Boolean.valueOf(request.getParameter("IS_EDIT")))
			{
				isEdit = true;
				ProfileHandler.editReportProfile(profileDetails);
				status.put("sSTATUS", "o365.admin.report_profiles.success_modify");

			}
			else
			{
				ProfileHandler.addReportProfile(profileDetails);
				status.put("sSTATUS", "o365.admin.report_profiles.success_add");

			}			
			JSONObject activity = new JSONObject();
			// A missing IS_ALERT reads as false, so the activity is logged under the audit
			// category.
			activity.put("CATEGORY_ID", profileDetails.optBoolean("IS_ALERT") ? HDTAuditHandler.ACTIVITY_ALERT : HDTAuditHandler.ACTIVITY_AUDIT);
			activity.put("ACTIVITY_TYPE_ID",isEdit ? HDTAuditHandler.EDITED : HDTAuditHandler.ADDED);
			// getString throws if REPORT_PROFILE_NAME, ACCOUNT_NAME or EXTENDED_PROPERTIES is
			// absent; the profile is already saved by then, so the response carries both sSTATUS
			// and eSTATUS.
			activity.put("TARGET", profileDetails.getString("REPORT_PROFILE_NAME"));
			activity.put("O365_ACCOUNT_NAME",profileDetails.getString("ACCOUNT_NAME"));
			
			if(isEdit)
			{
				activity.put("STATUS","o365.admin.report_profiles.success_modify");
			}
			else
			{
				activity.put("STATUS","o365.admin.report_profiles.success_add");
			}
			
			activity.put("EXTENDED_PROPERTIES", profileDetails.getString("EXTENDED_PROPERTIES"));
			HDTAuditHandler.updateHDDAudit(activity, false);
		}catch(Exception e) {
			status.put("eSTATUS", "o365.admin.personalize.failed_to_update");
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}
	
	// Get the different report profiles for the Reports page in o365
	public ActionForward getReportProfiles(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		try {
			// Same flow as getProfiles, except that a failure here writes no response body.
			JSONObject crit =new JSONObject(request.getParameter("CRITERIA"));
			  crit.put("USER_ID",AuthUtil.getUserCredential().getUserId());
			ProfileHandler.getProfiles(crit);			
			CommonUtil.setResponseText(response, ((JSONObject) crit).toString());
		}catch(Exception e) {e.printStackTrace();}
		
		return mapping.findForward(null);
	}
	
	
	public ActionForward getProfileClassification(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		try {
			JSONObject categories;
			
			HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
			Long accountId;
			
			// An explicit O365_ACCOUNT_ID must parse as a long; without it the default account is
			// used.
			if(request.getParameter("O365_ACCOUNT_ID") != null)
			{
				accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
			}
			else accountId= Office365Handler.getDefaultAccountId();
			
			if(authObject.isSuperAdmin(accountId) ||  authObject.isDefaultAdmin) {
                //Display for superadmin or default admin	  
				categories = ProfileHandler.getProfileClassification(null);
			}
			else {
				//Display for non superadmin or non default admin		
				ArrayList actions = delegatedReportProfiles(authObject.profilesVsAccountId,accountId);
				// The delegated list comes from profilesVsAccountId; a null filter on the admin
				// branch means all classifications.
				categories = ProfileHandler.getProfileClassification(actions);
			}
			CommonUtil.setResponseText(response, categories.toString());
		}catch(Exception e) {e.printStackTrace();}
		
		return mapping.findForward(null);
	}
	
	public ActionForward getTarget(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		try {
			JSONObject targetProps = new JSONObject(request.getParameter("REQUEST_DETAILS"));
			JSONObject target ;
			// Only "TARGETS", in any case, selects the profile-target table; any other value
			// selects the caller table, and a missing TARGET throws.
			if(targetProps.getString("TARGET").equalsIgnoreCase("TARGETS")) {
				
				targetProps.put("SELECT_TABLE", "O365ReportProfileVsTarget"); 
			}
			else {
				
				targetProps.put("SELECT_TABLE", "O365ReportProfileVsCaller"); 
			}
			
			if(targetProps.has("TARGET_TYPE") && !targetProps.getString("TARGET_TYPE").equalsIgnoreCase("ALL")) {
				
				// For a specific type, "USERS" maps to O365Users/OBJECT_ID and any other value
				// maps to O365Groups/GROUP_ID.
				targetProps.put("TABLE_NAME", (targetProps.getString("TARGET_TYPE").equalsIgnoreCase("USERS")? "O365Users" : "O365Groups"));
				targetProps.put("TABLE_COLUMN", (targetProps.getString("TARGET_TYPE").equalsIgnoreCase("USERS")? "OBJECT_ID" : "GROUP_ID"));
				
				 target =  ProfileHandler.getAccountUsers(targetProps);
			}
			else {
				// For ALL or no type, users are queried first; ALL_TARGET_TYPES is passed on to
				// the handler in both queries.
				targetProps.put("ALL_TARGET_TYPES", true);
				targetProps.put("TABLE_NAME", "O365Users");
				targetProps.put("TARGET_TYPE", "USERS");
				targetProps.put("TABLE_COLUMN", "OBJECT_ID");
				//Getting the users list
				target =  ProfileHandler.getAccountUsers(targetProps);
					
				//Getting the groups list
				JSONObject groupTarget = new JSONObject(targetProps.toString());
				// The group query works on a copy made through toString, so its changes do not
				// alter targetProps.
				groupTarget.put("ALL_TARGET_TYPES", true);
				groupTarget.put("TABLE_NAME", "O365Groups");
				groupTarget.put("TARGET_TYPE", "GROUPS");
				groupTarget.put("TABLE_COLUMN", "GROUP_ID");
					
				JSONObject targetGroups =  ProfileHandler.getAccountUsers(groupTarget);
					
				// Group results are always returned under the "USERS" key, the same key used for
				// user results, so both end up in one list.
				if(targetGroups.has("USERS")) {
					if(target.has("USERS")) {
						String userJsonString = target.optJSONArray("USERS").toString();
						String groupJsonString = targetGroups.optJSONArray("USERS").toString();
						// The two arrays are joined as text by dropping the first array's closing
						// bracket and the second's opening one; for example "[a,b]" and "[c]" give
						// "[a,b,c]".
						target.put("USERS",new JSONArray(userJsonString.substring(0, userJsonString.length()-1)+","+groupJsonString.substring(1)));
					}
					else target.put("USERS", targetGroups.optJSONArray("USERS"));
				}
			}
			CommonUtil.setResponseText(response, target.toString());
		}catch(Exception e) {e.printStackTrace();}
		
		return mapping.findForward(null);
	}

	public ActionForward enableDisableDeleteProfile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		JSONObject status = new JSONObject();
		
		try {
			// PROFILE_IDS must be a JSON array text; anything else throws and yields the failure
			// key.
			JSONArray profileIds = new JSONArray(request.getParameter("PROFILE_IDS"));
			JSONObject activity = new JSONObject();
			
			// IS_DELETE is checked first, so a request that also carries ENABLE only deletes.
			if(request.getParameter("IS_DELETE")!=null && Boolean.valueOf(request.getParameter("IS_DELETE")))
			{
				activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
				activity.put("STATUS", "o365.admin.report_profiles.success_delete");
				//Deleting profile
				ProfileHandler.deleteProfiles(profileIds,activity);
				
				status.put("sSTATUS", "o365.admin.report_profiles.success_delete");
			}
			else if (request.getParameter("ENABLE") != null) {
				// ENABLE equal to "true" in any case enables the profiles, and any other value
				// disables them.
				Boolean isEnable = Boolean.valueOf(request.getParameter("ENABLE"));
				
				//Enabling or Disabling profiles
				ProfileHandler.enableDisableProfiles(profileIds,isEnable);
				
				// With neither IS_DELETE=true nor ENABLE, no branch runs and the response is an
				// empty JSON object.
				status.put("sSTATUS", "o365.admin.report_profiles.success_update");
			}
		}catch(Exception e) {
			status.put("eSTATUS", "o365.admin.personalize.failed_to_update");
			e.printStackTrace();
		}
		
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	} 
	
public ActionForward getColumnDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		try {
			 JSONObject auditData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
			 // The handler fills the parsed object in place, and that object is echoed back as the
			 // response.
			 ProfileHandler.getUIComponents(auditData);
			 CommonUtil.setResponseText(response, auditData.toString());
		}catch(Exception e) {e.printStackTrace();}
		
		return mapping.findForward(null);
	} 

public ActionForward customizeColumns(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	
	try {
		 JSONObject auditData = new JSONObject(request.getParameter("CUSTOMIZE_COLUMN"));
		 // The column choices are passed as-is, and the same object, possibly changed by the
		 // handler, is returned.
		 ProfileHandler.customizeColumns(auditData);
		 CommonUtil.setResponseText(response, auditData.toString());
	}catch(Exception e) {e.printStackTrace();}
	
	return mapping.findForward(null);
}

public ActionForward resetCustomizeColumns(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	
	JSONObject status = new JSONObject();
	try {
			
		// A missing or non-numeric id fails here and yields the failed_to_restore key.
		Long reportProfileId = Long.parseLong(request.getParameter("REPORT_PROFILE_ID"));
		
			ProfileHandler.resetCustomizeColumn(reportProfileId);
	
		  status.put("sSTATUS", "o365.admin.personalize.restored_success");

	}catch(Exception e) {
		 status.put("eSTATUS", "o365.admin.personalize.failed_to_restore");
		e.printStackTrace();
	}
	
	CommonUtil.setResponseText(response, status.toString());
	return mapping.findForward(null);
}
public ActionForward createNewView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	
	try {
		 JSONObject auditData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
		 // Like the other view handlers, the parsed PROFILE_DETAILS object is both the handler's
		 // input and the response body.
		 ProfileHandler.createNewView(auditData);
		 CommonUtil.setResponseText(response, auditData.toString());
	}catch(Exception e) {e.printStackTrace();}
	
	return mapping.findForward(null);
}

public ActionForward getCustomViews(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	
	try {
		
		 JSONObject auditData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
		 // Views found by the handler are returned inside the object that was sent in.
		 ProfileHandler.getCustomViews(auditData);

		 CommonUtil.setResponseText(response, auditData.toString());
	}catch(Exception e) {e.printStackTrace();}
	
	return mapping.findForward(null);
}


public ActionForward deleteCustomView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	
	try {
		 JSONObject auditData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
		 // Failures are only printed, so the client gets no body in that case.
		 ProfileHandler.deleteCustomView(auditData);
		 CommonUtil.setResponseText(response, auditData.toString());
	}catch(Exception e) {e.printStackTrace();}
	
	return mapping.findForward(null);
}

public ActionForward exportReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	try {
		 JSONObject auditData = new JSONObject(request.getParameter("PROFILE_DETAILS"));
		 // The caller's user id is added for the export handler alongside the profile details.
		 auditData.put("USER_ID",AuthUtil.getUserCredential().getUserId());
		 // putOpt skips null values, so SVG is set only when the request carries that parameter.
		 auditData.putOpt("SVG",  request.getParameter("SVG"));

		 // Alert exports always use the profile id looked up for ALL_ALERT, replacing any
		 // PROFILE_ID the client sent.
		 if(auditData.optBoolean("IS_ALERT")){
			 //Don't export all columns
			 auditData.put("ALL_COLUMNS", false);
			 auditData.put("PROFILE_ID", ProfileHandler.getProfileId("ALL_ALERT"));
		 }
		 // The export handler is given the response and writes the output itself, which is why the
		 // null forward follows.
		 ProfileExportHandler.exportReport(auditData,request,response);
	}catch(Exception e) {e.printStackTrace();}
	
	return mapping.findForward(null);
	
}
	
	/**
	 * Maps each profile id to the set of account ids it is delegated for and returns the ids that
	 * match accountId or the all-accounts marker. For example, {5:{10}, 6:{-1}, 7:{11}} with
	 * account 10 gives [5, 6]. A null map gives an empty list, never null.
	 */
	public static ArrayList delegatedReportProfiles(HashMap profileAccounts,Long accountId) throws Exception
	{
		ArrayList actions = new ArrayList();
		
		if(profileAccounts != null)
		{		
			// The keys are copied into a list and visited in the map's key order, which fixes the
			// order of the result.
			ArrayList profileIds = new ArrayList(profileAccounts.keySet());
			for(Object profileId : profileIds)
			{
				// Each value must be a non-null Set; a null set makes the ArrayList constructor
				// throw, and the exception is passed to the caller.
				ArrayList<Long> accounts = new ArrayList(((Set)profileAccounts.get(profileId)));
				//Returns if profile is applicable for ALL accounts or if the profile is specific to an account
				if(accounts.contains(accountId) || accounts.contains(-1l))
				{
					// Keys must be Long values, or this cast throws ClassCastException.
					actions.add((Long)profileId);
				}
			}
		}
		
		return actions;
	}
	
}
