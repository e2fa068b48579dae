/*
 * Handles the admin license-management requests as a Struts DispatchAction. It covers on-premise
 * Exchange servers, Office 365 accounts and a CSV import that sets the managed state of many
 * mailboxes at once. Methods that return a forward fill request attributes for the "license",
 * "showServer", "O365Account" or "importCSV" view. JSON methods write to the response and return
 * null so nothing more is rendered. The CSV import runs storeFile, isFieldPresent, getMbxNames,
 * processMailboxes and manageCacheMbxTable in order, and always ends with deleteImportedFile. The
 * last step updates both the persisted MANAGED column and the in-memory mailbox cache.
 */
package com.calvodex.erp.client.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.datacollection.eventlog.ServerType;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.o365.admin.O365LicenseUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.LogPathUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;
import com.calvodex.erp.server.util.O365AccountUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONObject;

/**
 * DispatchAction calls the public method named by the dispatch parameter configured for this
 * action, so every public method here keeps the standard execute signature.
 */
public class LicenseAction extends DispatchAction 
{ 
    /**
     * Loads the license page and, when an "action" parameter is present, first changes one
     * server's status so the details read afterwards already reflect the change.
     */
    public ActionForward fetchData (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        try{
            ResourceBundle rb = (ResourceBundle)ResourceBundleMgr.getInstance().getBundle(request.getLocale());
            DynaActionForm bean = (DynaActionForm) form;
            HashMap msgMap = null;
            String action = request.getParameter("action");
            if(action!=null){
                // serverId is parsed outside the inner try, so a missing or non-numeric value is
                // caught only by the outer catch. The license attributes are then never set, but
                // the "license" forward is still returned.
                Long serverId = Long.parseLong(request.getParameter("serverId"));
                try{
                    
                   // The map returned by updateServerStatus is exposed as "sStatusAutoClose" only
                   // when it is non-null; a null result leaves the page without a status message.
                   msgMap =  MBXLicenseUtil.updateServerStatus(action,serverId);
                   if(msgMap!=null){
                       request.setAttribute("sStatusAutoClose", msgMap); 
                   }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            
            request.setAttribute("LicenseDetails", LicenseUtil.getLicenseDetails(rb));
            request.setAttribute("organizationMap", LogPathUtil.getOrganizationMap());
            
            
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return mapping.findForward("license");
    }
 
    /**
     * Rebuilds the paged server list of one organization and can first apply a server status
     * change; orgId is required, since a parse failure skips every attribute.
     */
    public ActionForward fetchDataAjax (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        try{
            ResourceBundle rb = (ResourceBundle)ResourceBundleMgr.getInstance().getBundle(request.getLocale());
            DynaActionForm bean = (DynaActionForm) form;
            HashMap msgMap = null;
            Long orgId = Long.parseLong(request.getParameter("orgId"));
            String searchPattern = (String) bean.get("searchPattern");
            String action = request.getParameter("action");  
            int from = 0;
            // Page size is fixed at 6 rows; FROM_INDEX=12, for example, passes from=12 and range=6
            // to getServerDetails, while an absent FROM_INDEX starts at 0.
            int range = 6;
            if(request.getParameter("FROM_INDEX")!=null){
                from = Integer.parseInt(request.getParameter("FROM_INDEX"));
            }
            HttpSession session = request.getSession();
            if(action!=null){
                Long serverId = Long.parseLong(request.getParameter("serverId"));
                try{
                    
                   msgMap =  MBXLicenseUtil.updateServerStatus(action,serverId);
                   if(msgMap!=null){
                       // Unlike fetchData, the status result is stored under "statusMessage",
                       // which is the attribute the showServer view reads.
                       request.setAttribute("statusMessage", msgMap); 
                   }
                }
                catch(Exception e){
                    e.printStackTrace();
                } 
            }
            
            // A null pattern becomes "" before it is echoed and used, so the count query and the
            // detail query always receive the same non-null pattern.
            searchPattern = (searchPattern !=null)?searchPattern:"";
            request.setAttribute("searchPattern", searchPattern);
            // The session keeps the raw orgId string, not the parsed Long, for later requests.
            session.setAttribute("orgId", request.getParameter("orgId"));
            request.setAttribute("licenseDetails", LicenseUtil.getLicenseDetails(rb));
            request.setAttribute("organizationMap", LogPathUtil.getOrganizationMap());
            // Count and page details use the same orgId and pattern, which keeps the pager total
            // consistent with the rows shown.
            request.setAttribute("count", MBXLicenseUtil.getServerCount(orgId, searchPattern));
            request.setAttribute("ServerDetails", MBXLicenseUtil.getServerDetails(rb,orgId,searchPattern, from, range));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return mapping.findForward("showServer");
    }
    /**
     * Same paging as fetchDataAjax, minus the status change and the license summary; it only
     * refreshes the server list for the given orgId, search pattern and FROM_INDEX.
     */
    public ActionForward showServerList (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        try{
            ResourceBundle rb = (ResourceBundle)ResourceBundleMgr.getInstance().getBundle(request.getLocale());
            final DynaActionForm bean = (DynaActionForm) form;
            Long orgId = Long.parseLong(request.getParameter("orgId"));
            String searchPattern = (String) bean.get("searchPattern");
            int from = 0;
            int range = 6;
            if(request.getParameter("FROM_INDEX")!=null){
                from = Integer.parseInt(request.getParameter("FROM_INDEX"));
            }  
            final HttpSession session = request.getSession();
            session.setAttribute("orgId", request.getParameter("orgId"));
            searchPattern = (searchPattern !=null)?searchPattern:"";
            request.setAttribute("searchPattern", searchPattern);
            request.setAttribute("count", MBXLicenseUtil.getServerCount(orgId, searchPattern));
            request.setAttribute("ServerDetails", MBXLicenseUtil.getServerDetails(rb,orgId,searchPattern, from, range));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return mapping.findForward("showServer");
    }
    
    /**
     * Writes a three-field JSON summary of mailbox license usage and returns null because the
     * response body is already complete.
     */
    public ActionForward getCountAndStatusMessage (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        JSONObject licDetails = new JSONObject();
        JSONObject licData = new JSONObject();
        try{
            ResourceBundle rb = (ResourceBundle)ResourceBundleMgr.getInstance().getBundle(request.getLocale());
           licData = LicenseUtil.getLicenseDetailsjson(rb);
            // The values in licData are keyed by localized label text, so each lookup uses the
            // bundle string for the request locale; the output keys stay fixed English names
            // whatever the locale.
            licDetails.put("Mailbox_License_Availed",licData.get(rb.getString("erp.admin.licenseMgmt.status_msg_mailbox_license_availed")));
            licDetails.put("Managed_Mailbox",licData.get(rb.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox")));
            licDetails.put("Remaining_Mailbox_License",licData.get(rb.getString("erp.admin.licenseMgmt.status_msg_remaining_mailbox_license")));
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.print(licDetails.toString());
            }
            catch(Exception e){
                e.printStackTrace();
            }     
        return null;
    }
 
    /**
     * serverId is parsed before the try, so an invalid id throws out of this method instead of
     * being logged.
     */
    public ActionForward getManagedMailboxs (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
       Long serverId = Long.parseLong(request.getParameter("serverId")); 
       try{
          JSONObject managedMbxList  = MBXLicenseUtil.getManagedMailboxs(serverId);
          response.setContentType("application/json");
          PrintWriter out = response.getWriter();
          out.print(managedMbxList.toString());
       }
      catch(Exception e){
        e.printStackTrace();
    }
  return null;
    }
    
    /**
     * The raw "params" string is passed unchanged to updateManagedMailbox, which alone decides its
     * format; the resulting JSON message is written back as the response.
     */
    public ActionForward manageLicense (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        JSONObject msg = new JSONObject();
      String mailboxIDs = request.getParameter("params");
      Long serverId = Long.parseLong(request.getParameter("serverId"));
      
      try{
         msg  = MBXLicenseUtil.updateManagedMailbox(mailboxIDs,serverId);
          response.setContentType("application/json");
          PrintWriter out = response.getWriter();
          out.print(msg.toString());
      }
     catch(Exception e){
       e.printStackTrace();
   }
 return null;
}
    
    /*Returns the status of the organization's servers to the client as a JSON object*/
    public ActionForward checkServerStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        JSONObject serverStatDetails = new JSONObject();
        // orgId is parsed outside the try, so a bad value propagates rather than producing an
        // empty JSON body.
        Long orgId = Long.parseLong(request.getParameter("orgId"));
        try{
        serverStatDetails = MBXLicenseUtil.checkServerStatus(orgId);
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.print(serverStatDetails.toString());
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    
   
    /**
     * Enables or disables auditing and licensing for one Exchange server in three independent
     * steps: audit collectors, license state, then the ADMIN_ENABLED column. Each step has its own
     * try, so a failure in one does not stop the others but turns the final message into the
     * failure text.
     */
    public ActionForward manageAdminStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        ResourceBundle rb = (ResourceBundle)ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        boolean isSucc = true;
        String licAction = null;
        String action = "";
        boolean status = true;
        // -1 remains when parsing fails; getServerName is still called with it after the outer
        // catch, because that call sits outside all try blocks.
        Long serverId = -1L;
        try {
            serverId = Long.parseLong(request.getParameter("serverId"));
            // The version string becomes a float, and only servers above 14.0 get the PowerShell
            // collector toggled. A version of 15.1 toggles both PowerShell and event log; 14.0
            // toggles only the event log.
            float serverVer = new Float(ExchangeServerUtil.getServerVersion(serverId));
            action = request.getParameter("action");
            try {
                // A null action throws here and lands in the inner catch with licAction still
                // null. An unrecognised action does no toggling but still runs steps two and
                // three, with licAction null and status true.
                if(action.equalsIgnoreCase("Enable")) {
                    EmpUtil.emplog(2, "Enabling the exchange servers");
                    licAction = "Manage";
                    status = true;
                    if(serverVer > 14.0)
                        PowerShellServerDBHandler.enable(serverId);
                    EventLogServerDBHandler.enable(ServerType.ExchangeServer, serverId);
                    EmpUtil.emplog(2, "Successfully enabled the exchange server");
                }
                else if(action.equalsIgnoreCase("Disable")) {
                    EmpUtil.emplog(2, "Disabling the exchange server");
                    licAction = "UnManage";
                    status = false;
                   if(serverVer > 14.0)
                        PowerShellServerDBHandler.disable(serverId);
                    
                    EventLogServerDBHandler.disable(ServerType.ExchangeServer, serverId);
                    EmpUtil.emplog(2, "Successfully disabled the exchange server");
                }
            }
            catch(Exception ex) {
                EmpUtil.emplog(2, "Failed changing the Exchange Server status at auditing");
                isSucc = false;
                ex.printStackTrace();
            }

            try {
                EmpUtil.emplog(2, "Updating the license information action:"+licAction);
                // Uses the "Manage"/"UnManage" value chosen above; it is null when neither branch
                // ran.
                MBXLicenseUtil.updateServerStatus(licAction, serverId);
                EmpUtil.emplog(2, "Successfully updated the license information");
            }
            catch(Exception ex) {
                EmpUtil.emplog(2, "Failed changing the license information");
                isSucc = false;
                ex.printStackTrace();
            }

            try {
                EmpUtil.emplog(2, "Updating the admin status at servers table. Action:"+action);
                // Writes status into ADMIN_ENABLED of the Servers row selected by a criteria on
                // SERVER_ID with serverId.
                UpdateQuery query = new UpdateQueryImpl("Servers");
                query.setUpdateColumn("ADMIN_ENABLED", status);
                Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, 0);
                query.setCriteria(c);
                CommonUtil.getPersistence().update(query);
                EmpUtil.emplog(2, "Successfully updated the admin status at servers table. Action:"+action);
            }
            catch(Exception ex) {
                EmpUtil.emplog(2, "Failed to update the admin status at servers table. Action:"+action);
                isSucc = false;
                ex.printStackTrace();
            }
        } catch(Exception e) {
            EmpUtil.emplog(2, "Failed to update the admin status for the server");
            isSucc = false;
            e.printStackTrace();
        }
        String serverName = ExchangeServerUtil.getServerName(serverId);
        if(isSucc) {
            // The success key is built from the action text exactly as sent: "Enable" reads
            // ...success_Enable. ${SERVER_NAME} in that message is replaced by the server name.
            request.setAttribute("sStatusAutoClose", rb.getString("erp.admin.license_management.admin_status.success_"+action).replace("${SERVER_NAME}", serverName));
        }
        else {
            request.setAttribute("eStatusAutoClose", rb.getString("erp.admin.license_management.admin_status.failed")); 
        }
        // The license summary and organization map are reloaded after all three steps, so the page
        // shows the updated counts on success and on failure.
        request.setAttribute("LicenseDetails", LicenseUtil.getLicenseDetails(rb));
        request.setAttribute("organizationMap", LogPathUtil.getOrganizationMap());
        return mapping.findForward("license");
    }

	/**
	 * Excludes disabled mailboxes of one organization from licensing. The inner try covers the
	 * work, and the outer try covers building the result messages.
	 */
	public ActionForward excludeDisabledMailbox(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		ResourceBundle rb = (ResourceBundle)ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		boolean isSucc = true;
		try {
			try {
				EmpUtil.emplog(2, "Excluding disabled mailbox starts");
				Long orgId = Long.parseLong(request.getParameter("orgId"));
				
				int count = MBXLicenseUtil.disabledMailboxCount(orgId);
				
				// With no disabled mailboxes, nothing is changed and the page returns early with
				// an informational success-style message. A count of 0 or below never calls
				// excludeDisabledMailbox.
				if (count <= 0) {
		            request.setAttribute("LicenseDetails", LicenseUtil.getLicenseDetails(rb));
		            request.setAttribute("organizationMap", LogPathUtil.getOrganizationMap());
		            request.setAttribute("sStatusAutoClose", rb.getString("erp.admin.license_management.admin_status.no_disabled_mailbox"));
					EmpUtil.emplog(2, "excludeDisabledMailbox() - No Disabled Mailbox to exclude");
					return mapping.findForward("license");
				}
				
				MBXLicenseUtil.excludeDisabledMailbox(orgId);
				EmpUtil.emplog(2, "Excluding disabled mailbox ends");
			}
			catch(Exception ex) {
				// Any failure, including a bad orgId, only flips isSucc; the page is still rebuilt
				// below and shows the failure message.
				isSucc = false;
				EmpUtil.emplog(2, "FFailed to exclude disabled mailbox");
				ex.printStackTrace();
			}
			request.setAttribute("LicenseDetails", LicenseUtil.getLicenseDetails(rb));
			request.setAttribute("organizationMap", LogPathUtil.getOrganizationMap());
			if(isSucc) {
			    request.setAttribute("sStatusAutoClose",  rb.getString("erp.admin.license_management.admin_status.successfully_excluded_disabled_mailbox"));
			}
			else {
			    request.setAttribute("eStatusAutoClose", rb.getString("erp.admin.license_management.admin_status.exclude_mailbox_failed")); 
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("license");
	}
	
	/**
	 * Office 365 counterpart of fetchDataAjax: an optional manage/unmanage of one account, then a
	 * paged, searchable account list.
	 */
	public ActionForward getO365List (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try{
            String action = request.getParameter("action");
            HashMap msgMap = null;
            if(action != null) {
                Long accountId = Long.parseLong(request.getParameter("accountId"));
                try {
                    msgMap =  O365LicenseUtil.updateManageStatus(action, accountId);
                    if(msgMap!=null)  {
                        request.setAttribute("statusMessage", msgMap); 
                     }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            } 

            int from = 0;
            if(request.getParameter("FROM_INDEX") != null) {
                  from = Integer.parseInt(request.getParameter("FROM_INDEX"));
            }
            // Here the search pattern comes from the request parameter rather than the form bean,
            // and defaults to "" when absent.
            String searchPattern  = request.getParameter("searchPattern") != null ? request.getParameter("searchPattern"):"" ;
            request.setAttribute("searchPattern", searchPattern);
            request.setAttribute("defaultId", O365AccountUtil.getDefaultAccountId());
            request.setAttribute("count", O365LicenseUtil.getO365AccountCount(searchPattern));
            // The page size of 6 is passed as a literal, matching the on-premise server list.
            request.setAttribute("accountDetails",O365LicenseUtil.getO365AccountDetails(searchPattern,from,6));
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return mapping.findForward("O365Account");
    }
	
	/**
	 * Returns the managed-mailbox JSON of one Office 365 account; a bad accountId throws before
	 * the try.
	 */
	public ActionForward getO365ManagedMailbox(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		Long accountId = Long.parseLong(request.getParameter("accountId")); 
		try{
			JSONObject managedMbxList  = O365LicenseUtil.getManagedMailbox(accountId);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.print(managedMbxList.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Office 365 version of manageLicense, passing the raw "params" string and accountId to
	 * O365LicenseUtil.
	 */
	public ActionForward manageO365License(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		JSONObject msg = new JSONObject();
		String mailboxIDs = request.getParameter("params");
		Long accountId = Long.parseLong(request.getParameter("accountId"));

		try{
			msg  = O365LicenseUtil.updateManagedMailbox(mailboxIDs,accountId);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.print(msg.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/*Manage a mailbox with a csv file */
	 public ActionForward manageLicenseImportCSV(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
	        ResourceBundleMgr.getInstance().getBundle(request.getLocale());
	        DynaActionForm servForm = (DynaActionForm) form;
	        ArrayList<String> notProcessedMbx = new ArrayList<String>();
	        // "process" must be present: a null value throws at the comparison below, outside any
	        // try. Any value other than "manage" means unmanage.
	        String action = request.getParameter("process");
	        boolean isManage = false;
	        if (action.equalsIgnoreCase("manage")) {
	        	isManage = true;
	        }
	        // "OnPremise", compared case-insensitively, selects the Mailbox table and also accepts
	        // SAM_ACCOUNT_NAME; any other value selects O365Mailboxes.
	        String mbxType = request.getParameter("mbxType");
	        String tableName = "Mailbox";
	        String licensePath = null;
	        String licenseName = null;
	        String status = null;
	        String orgIDStr = request.getParameter("orgId");
	        // orgID defaults to 0 when absent; processMailboxes applies it only to the Mailbox
	        // table.
	        Long orgID = 0L;
	        if (orgIDStr != null) {
	        	orgID = Long.parseLong(orgIDStr);
	        }
	        FormFile file = (FormFile) servForm.get("csvBrowse");
	        licenseName = file.getFileName();
	        try {
	        // With no uploaded file name, nothing is stored or parsed, and status stays null for
	        // the view.
	        if(licenseName!=null) {
	            try {
	                licensePath = storeFile(licenseName, file);
	                String fields = "MAILBOX_EMAIL, MAILBOX_UPN";
	                if(mbxType.equalsIgnoreCase("OnPremise")) {
	                	tableName = "Mailbox";
	                	fields = fields+", SAM_ACCOUNT_NAME";
	                }
	                else {
	                	tableName = "O365Mailboxes";
	                }
	                // Files whose header row names none of the accepted columns are rejected
	                // before any row is read, and the message lists the accepted columns.
	                if(isFieldPresent(licensePath, mbxType)) {
		                try {
		                	ArrayList<String> mbxList = getMbxNames(licensePath);
		                	notProcessedMbx = processMailboxes(mbxList, isManage, tableName, orgID); 
		                	// notProcessedMbx holds the identifiers that matched no database row.
		                	// For example, 5 rows with 2 unmatched give "Unable to Manage below 2
		                	// mailbox(es)", and the 2 names are passed to the view.
		                	if(notProcessedMbx.size() < 1) {
		                		if (action.equalsIgnoreCase("manage")) {
		                			status = "Successfully managed all the mailbox(es)";
		                		}
		                		else {
		                			status = "Successfully Unmanaged all the mailbox(es)";
		                		}
		                	}
		                	else {
		                		if (action.equalsIgnoreCase("manage")) {
		                			status = "Unable to Manage below "+notProcessedMbx.size()+" mailbox(es)";
		                		}
		                		else {
		                			status = "Unable to Unmanage below "+notProcessedMbx.size()+" mailbox(es)";
		                		}
		                	}
		                }
		                catch(Exception ex) {
		                	// A parsing or database failure keeps notProcessedMbx empty and only
		                	// reports this generic status.
		                	status = "Failed to parse the file";
		                }
	                }
	                else {
	                	status = "Unable to Parse the file, since it does not contain any of these fields ("+fields+").";
	                }
	            } 
	            catch (Exception ex) {
	                ex.printStackTrace();
	                EmpUtil.log(3,"Exception while processing the csv file - " + licenseName );
	                // If storeFile itself threw, licensePath is still null and this delete does
	                // nothing.
	                deleteImportedFile(licensePath);
	            }
	        }
	        	request.setAttribute("status", status);
	        	request.setAttribute("orgId", orgID); 
	        	request.setAttribute("mbxType", mbxType);
	        	request.setAttribute("notProcessedMbx", notProcessedMbx);
	        	// The stored CSV is removed at the end of every request that reaches this point,
	        	// so files do not pile up in the license directory.
	        	deleteImportedFile(licensePath);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return mapping.findForward("importCSV");
	    }

	 	/**
	 	 * Checks only the first line: splits it on commas and returns true as soon as one column
	 	 * equals an accepted name, ignoring case. Names are not trimmed, so " MAILBOX_UPN" does
	 	 * not match. Any exception, such as an empty file where readLine returns null, is logged
	 	 * and yields false.
	 	 */
	 	private boolean isFieldPresent(String licensePath, String mbxType) {
	 		boolean isPresent = false;
	 		try {
	 			String line;
	 			String splitBy = ",";
	 			BufferedReader br = new BufferedReader(new FileReader(licensePath));
	 			line = br.readLine();
	 			String[] b = line.split(splitBy);
	 			String[] fields = {"MAILBOX_EMAIL", "MAILBOX_UPN", ""};
	 			if(mbxType.equalsIgnoreCase("OnPremise")) {
	 				fields[2] = "SAM_ACCOUNT_NAME";
	 			}
	 			int k = 0;
		 		for(int i=0; i < b.length; i++) {
		 			for(int j=0; j<fields.length; j++) {
		 				if(b[i].equalsIgnoreCase(fields[j])) {
		 					isPresent = true;
		 					break;
		 				}
		 			}
		 			if(isPresent) {
		 				break;
		 			}
		 		}	
		 		br.close();
	 		}catch(Exception ex) {
	 			ex.printStackTrace();
	 		}
	 		return isPresent;
	 	}
	 	
	    /**
	     * Writes the full upload into the "license" folder under the JVM working directory,
	     * creating the folder if needed and overwriting a file of the same name. The absolute path
	     * it returns is what the later steps read and delete.
	     */
	    private String storeFile(String licenseName, FormFile file) throws Exception {
	           FileOutputStream fout=null;
	        File saveFile = null;
	            try{
	                    byte[] fileBytes=file.getFileData();
	                    String currentDir = System.getProperty("user.dir");
	                    String saveDirString = new String( currentDir + File.separator + "license") ;
	                    File saveDir = new File(saveDirString);
	                    if(!saveDir.exists()) {
	                        saveDir.mkdirs();
	                    }
	                    // Only the bare file name is used, so the file stays inside the license directory
	                    saveFile =new File(saveDirString+File.separator+new File(licenseName).getName()); // Preparing the licence file object to store
	                    fout= new FileOutputStream(saveFile);
	                    fout.write(fileBytes);
	                    EmpUtil.log(2,"The License File "+licenseName+" stored successfully...");
	                    return saveFile.getAbsolutePath();
	            }
	            catch(FileNotFoundException e){
	                EmpUtil.log(3,"Exception while storing the licence file under license directory ");
	                throw e;
	            }
	            catch(IOException e){
	                EmpUtil.log(3,"Exception while storing the licence file under license directory ");
	                throw e;
	            }finally
	            {
	                // The stream is closed in finally on both the success path and the error path.
	                if(fout!=null){fout.close();}
	            }
	    }
	    
	   /**
	    * A null path is ignored. The boolean result of delete is not checked, so the "Deleted" log
	    * line appears whether or not the file was removed.
	    */
	   private void deleteImportedFile(String licensePath) throws Exception {
	       try{
	           if(licensePath!=null){
	               File f = new File(licensePath);
	               f.delete();
	               EmpUtil.log(2, "Deleted imported CSV file");
	           }
	       }
	       catch(Exception e){
	           EmpUtil.log(2, "Error while deleting the imported CSV file");
	           e.printStackTrace();
	       }
	   }
	   
	   /**
	    * Reads the identifiers from a stored CSV. The header is scanned for MAILBOX_EMAIL,
	    * MAILBOX_UPN and SAM_ACCOUNT_NAME, and their column positions are recorded in header
	    * order. Each data row then contributes the first non-empty value among those columns.
	    * Failures are logged and rethrown.
	    */
	   private ArrayList<String> getMbxNames(String licensePath) throws Exception {
			ArrayList<String> mbxList = new ArrayList<String>();
			String line = null;
			try {
				String splitBy = ",";   
				BufferedReader br = new BufferedReader(new FileReader(licensePath));
				line = br.readLine();            
				String[] b = line.split(splitBy);    
				String[] fields = {"MAILBOX_EMAIL", "MAILBOX_UPN", "SAM_ACCOUNT_NAME"};
				int [] indexArray = {-1,-1,-1};
				int k = 0;
				// For the header "MAILBOX_UPN,MAILBOX_EMAIL", indexArray becomes {0,1,-1}. A row
				// "a@x,b@x" then adds "a@x", and a row ",b@x" adds "b@x".
				for(int i=0; i < b.length; i++) {
					for(int j=0; j<3; j++) {
						if(b[i].equalsIgnoreCase(fields[j])) {
							indexArray[k++] = i;
						}
					}
				}
				line =  br.readLine();
				while(line != null) {
					// Commas inside double-quoted values are masked before the split, so such a
					// value stays in one column.
					line = escapeStrings(line);
					// String.split drops trailing empty strings, so a row like "a@x," yields one
					// element. If a recorded column lies beyond the row's end, the read throws and
					// the caller reports "Failed to parse the file".
					b = line.split(splitBy);
					for(k=0; k<3; k++) {
						if (indexArray[k] != -1) {
							// Rows whose recorded columns are all empty add nothing, so the list
							// never holds empty strings.
							if ((b[indexArray[k]] != null) && !b[indexArray[k]].isEmpty()){
								String str = b[indexArray[k]];
								str = unEscapeSpclChars(str);
								mbxList.add(str);
								break;
							}
						}
					}
					line = br.readLine();
				}
				br.close();
				return mbxList;
			} catch(Exception ex) {
				ex.printStackTrace();
				throw ex;
			}
		} 
	   /**
	    * Escapes the special characters first, then replaces every comma between each pair of
	    * double quotes with the marker S_P_L. For example, a,"b,c",d becomes a,"bS_P_Lc",d. An
	    * unmatched opening quote ends the scan, leaving the rest of the line as it is.
	    */
	   private String escapeStrings(String line) throws Exception {
			try {
				line = escapeSpclChars(line);
				int strtIndex = line.indexOf("\"");
				while(strtIndex!=-1) {
					int endIndex;
					if(strtIndex!=-1) {
						endIndex = line.indexOf("\"",strtIndex+1);
					}
					else {
						break;
					}
					if(endIndex!=-1) {
						String sub= line.substring(strtIndex,endIndex+1);
						String tmp = sub.replaceAll(",","S_P_L");
						line = line.substring(0,strtIndex)+tmp+line.substring(endIndex+1);
						strtIndex = line.indexOf("\"",endIndex+1);
					}
					else {
						break;
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
				throw ex;
			}
			return line;
		}
	   
	   /**
	    * Puts a backslash before each listed character. The pattern "\\(" matches a literal "("
	    * and the replacement "\\\\(" writes "\(", so "a(b)" becomes "a\(b\)". unEscapeSpclChars
	    * reverses this.
	    */
	   private String escapeSpclChars(String line) throws Exception {
			String[] spclChars = {"(", ")", "{", "}", "[", "]", "+", "*", "?", "<", ">"};
			try {
				for(int i=0; i < spclChars.length; i++) {
					line = line.replaceAll("\\" + spclChars[i], "\\\\" + spclChars[i]);
				}
			} catch(Exception e) {
				throw e;
			}
			return line;
		}
	   
	   	/**
	   	 * Literal (non-regex) replace removes the added backslashes, and S_P_L markers become
	   	 * commas again. For example, "a\(bS_P_Lc" returns "a(b,c".
	   	 */
	   	private String unEscapeSpclChars(String line) throws Exception {
			String[] spclChars = {"(", ")", "{", "}", "[", "]", "+", "*", "?", "<", ">"};
			try {
				for(int i=0; i < spclChars.length; i++) {
					line = line.replace("\\" + spclChars[i], spclChars[i]);
					line = line.replaceAll("S_P_L", ",");
				}
			} catch(Exception e) {
				throw e;
			}
			return line;
		}
	   	
		/**
		 * Loads the non-deleted rows whose email or UPN, and for the Mailbox table also SAM
		 * account name, are compared against the whole identifier array in one query. Only the
		 * Mailbox table is narrowed to orgID; the rows then go to manageCacheMbxTable.
		 */
		private ArrayList<String> processMailboxes(ArrayList<String> mbxList, boolean isManage, String tableName, Long orgID) throws Exception {
			ArrayList<String> notProcessedMbx = new ArrayList<String>();
			String[] mbx = mbxList.toArray(new String[mbxList.size()]);
			Criteria c = new Criteria(Column.getColumn(tableName, "DELETED"), false, 0);
			Criteria c1 = new Criteria(Column.getColumn(tableName, "MAILBOX_EMAIL"), mbx, 8).or(new Criteria(Column.getColumn(tableName, "MAILBOX_UPN"), mbx, 8));
			if(tableName.equalsIgnoreCase("Mailbox")) {
				c1 = c1.or(new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), mbx, 8));
				c1 = c1.and(new Criteria(Column.getColumn(tableName, "ORG_ID"), orgID, 0));
			}
			c = c.and(c1);
			DataObject dobj = CommonUtil.getPersistence().get(tableName, c);
			return manageCacheMbxTable(dobj, isManage, mbxList, tableName);
		}
		
		/**
		 * Sets MANAGED to flag on every fetched row and mirrors the change in the mailbox cache.
		 * It removes from mbxList the identifier each row matched, checking UPN first, then email,
		 * then SAM name, so the list returned holds only the unmatched input. The caller's list is
		 * changed in place, and an exception is logged with the list returned as it stands.
		 */
		private ArrayList<String> manageCacheMbxTable(DataObject dobj, boolean flag, ArrayList<String> mbxList, String tableName) throws Exception{
			try {
				CacheManager cm = CacheManager.getInstance();
				Hashtable mbxCache = null;
				String colName = ""; 
				// The table name decides both the cache and the id column: MailboxInputCache with
				// MAILBOX_ID, or o365MailboxManagedCache with O365MAILBOX_ID.
				if(tableName.equalsIgnoreCase("mailbox")) {
					mbxCache = (Hashtable)cm.getCache("MailboxInputCache");
					colName = "MAILBOX_ID";
				}
				else {
					mbxCache = (Hashtable)cm.getCache("o365MailboxManagedCache");
					colName = "O365MAILBOX_ID";
				}
				for(Iterator iterator = dobj.getRows(tableName); iterator.hasNext();) {
					Row mbxRow = (Row) iterator.next();
					mbxRow.set("MANAGED", flag);
					Long mbxId = (Long)mbxRow.get(colName);
					String mbxName = (String)mbxRow.get("MAILBOX_UPN");
					String mbxEmail = (String)mbxRow.get("MAILBOX_EMAIL");
					
					// For Office 365 rows samAcntName stays "", which never matches because
					// getMbxNames never adds empty strings.
					String samAcntName = "";
					if(tableName.equalsIgnoreCase("Mailbox")) {
						samAcntName = (String)mbxRow.get("SAM_ACCOUNT_NAME");
					}
					
					// ArrayList.remove drops only the first equal entry, so an identifier listed
					// twice in the CSV leaves its second copy reported as not processed.
					if(mbxList.contains(mbxName)) {
						mbxList.remove(mbxName);
					}
					else if(mbxList.contains(mbxEmail)) {
						mbxList.remove(mbxEmail);
					}
					else if(mbxList.contains(samAcntName)) {
						mbxList.remove(samAcntName);
					}
					// Cache entries are keyed by the id as a string, and each entry is a Hashtable
					// whose "MANAGED" value is set to flag.
					Hashtable cacheValue = (Hashtable) mbxCache.get(mbxId.toString());
		            if(cacheValue  == null) {
		                cacheValue = new Hashtable();
		            }
					cacheValue.put("MANAGED", flag);
					// Row changes are collected in the DataObject here and written to the database
					// together after the loop.
					dobj.updateRow(mbxRow);
				}
				CommonUtil.getPersistence().update(dobj); // SQL call to update is being done after finishing all the updates.
			} catch(Exception e) {
				e.printStackTrace();
			}
			return mbxList;
		}
}
