/*
 * Struts dispatch actions that apply a license, report license details and upgrade a license from
 * an uploaded file. Each handler writes its result straight into the response body through
 * CommonUtil.setResponseText and then returns mapping.findForward(null). getLicenseDetails and
 * getLicenseComponentDetails both read the same details from LicenseManager. They reshape them in
 * different ways: one into normalized component objects, the other into a flat map of localized
 * labels to counts. upgrade answers with a script that updates a status element in the parent
 * window.
 */
package com.calvodex.o365.client.license;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.license.LicenseHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONObject;

public class LicenseAction extends DispatchAction {

    /**
     * Runs when no dispatch method is named. It builds a license from the "license" parameter,
     * applies it, and answers "Success" or the exception message.
     */
    @Override
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String upgradeStatusMsg = null;
            String licenseContent = request.getParameter("license");
            String parentAppLicense = request.getParameter("parentAppLicense");
            LicenseManager licenseManager = new LicenseManager("Office365 Manager Plus", licenseContent);
            LicenseHandler.applyLicense(licenseManager, "Office365 Manager Plus");
            // The parent license is stored only after applyLicense returns. If applying throws,
            // this step is skipped, and a null or empty parameter is ignored.
            if(parentAppLicense != null && !parentAppLicense.isEmpty())
            	LicenseManager.storeParentAppLicense(parentAppLicense);
            upgradeStatusMsg = "Success";
            CommonUtil.setResponseText(response, upgradeStatusMsg);
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtil.setResponseText(response, e.getMessage());
        }
        return mapping.findForward(null);
    }

    /**
     * Each component in COMPONENT_DETAILS is held as a JSON string and parsed here. The Mailboxes
     * case adds the Users object inside COMPONENT_DETAILS, while the Users case copies it to the
     * top level. Every other component is added to the top level under an upper-case key.
     */
    public ActionForward getLicenseDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            ADSResourceBundle rb=I18N.getInstance().getBundle();
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            // The raw LICENSE_TYPE value is used as a resource bundle key and replaced by its
            // localized text.
            licenseDetails.put("LICENSE_TYPE", rb.getString(licenseDetails.getString("LICENSE_TYPE")));
            JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
            // Mailboxes wins over Users. Its count is mirrored under the user key, so
            // {"NumberOfMailboxes":500} becomes {"NumberOfMailboxes":500,"NumberOfUsers":500}.
            if(componentDetails.has("Mailboxes")){
                JSONObject licenseObject = new JSONObject(componentDetails.getString("Mailboxes"));
                licenseObject.put("NumberOfUsers", licenseObject.get("NumberOfMailboxes"));
                componentDetails.put("Users", licenseObject);
            }
            else if(componentDetails.has("Users")){
                licenseDetails.put("Users", new JSONObject(componentDetails.getString("Users")));
            }

            if(componentDetails.has("Technicians")){
            	licenseDetails.put("TECHNICIANS", new JSONObject(componentDetails.getString("Technicians")));
        	}
        	else if(componentDetails.has("HelpDeskUsers")){
	            JSONObject technicians = new JSONObject(componentDetails.getString("HelpDeskUsers"));
	            technicians.put("NumberOfTechnicians", technicians.getLong("NumberOfUsers"));
	           	licenseDetails.put("TECHNICIANS", technicians);
        	}
        	
        	// Domains wins over Tenants, and NumberOfDomains is mirrored into NumberOfTenants. A
        	// value that is not numeric throws and ends the method.
        	if(componentDetails.has("Domains")){
            	JSONObject tenants = new JSONObject(componentDetails.getString("Domains"));
            	tenants.put("NumberOfTenants", tenants.getLong("NumberOfDomains"));
            	licenseDetails.put("TENANTS", tenants);
        	}
        	else if(componentDetails.has("Tenants")){
            	licenseDetails.put("TENANTS", new JSONObject(componentDetails.getString("Tenants")));
        	}
        	
        	if(componentDetails.has("OWA")) {
        		licenseDetails.put("OWA", new JSONObject(componentDetails.getString("OWA")));
        	}
        	
            CommonUtil.setResponseText(response, licenseDetails.toString());
        } catch (Exception e) {
            // On failure the exception is only printed, and no response text is written.
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Replaces COMPONENT_DETAILS with an object keyed by localized labels, each holding a count
     * string.
     */
    public ActionForward getLicenseComponentDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            ADSResourceBundle rb=I18N.getInstance().getBundle();
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            licenseDetails.put("LICENSE_TYPE", rb.getString(licenseDetails.getString("LICENSE_TYPE")));
            JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
            JSONObject uiLicenseComponents = new JSONObject();

            // Stays "0" when the license has neither Users nor Mailboxes.
            String numberOfMailBoxes="0";

            // Here Users is checked before Mailboxes, the reverse of getLicenseDetails.
            if(componentDetails.has("Users")) {
                numberOfMailBoxes = new JSONObject(componentDetails.getString("Users")).getString("NumberOfUsers");
            }
            else if(componentDetails.has("Mailboxes")) {
                numberOfMailBoxes = new JSONObject(componentDetails.getString("Mailboxes")).getString("NumberOfMailboxes");
            }

            // Domains overrides any user count found above. For example, Users 100 with Domains 5
            // gives the users label "Unlimited" and the tenants label "5".
            if(componentDetails.has("Domains")){
                numberOfMailBoxes = "Unlimited";
                uiLicenseComponents.put(rb.getString("o365.header.tab_component.license.no_of_tenants"), new JSONObject(componentDetails.getString("Domains")).getString("NumberOfDomains"));
            }

            if(componentDetails.has("HelpDeskUsers")){
                uiLicenseComponents.put(rb.getString("o365.header.tab_component.license.no_of_technician"), new JSONObject(componentDetails.getString("HelpDeskUsers")).getString("NumberOfUsers"));
            }

            // The users entry is always written, even when no user component exists.
            uiLicenseComponents.put(rb.getString("o365.header.tab_component.license.no_of_users"), numberOfMailBoxes);
            licenseDetails.put("COMPONENT_DETAILS", uiLicenseComponents);

            CommonUtil.setResponseText(response, licenseDetails.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Builds a script for the parent window. It first clears the status element's hide and alert
     * classes, then adds either a success or a danger message.
     */
    public ActionForward upgrade(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String status = null;
        ADSResourceBundle rb=I18N.getInstance().getBundle();
        try {
            // The reset prefix is built before the upload is read, so the failure branch still
            // emits it.
            status =  "<script>" +
                    " window.parent.$('#UPGRADE_LICENSE_STATUS').removeClass('hide');"+
                    " window.parent.$('#UPGRADE_LICENSE_STATUS').removeClass('alert-success');"+
                    " window.parent.$('#UPGRADE_LICENSE_STATUS').removeClass('alert-danger');";
            // The form must be a DynaActionForm holding UPLOADED_FILE. A failed cast or upgrade
            // falls into the catch below.
            FormFile browsedLicenseFile = (FormFile) ((DynaActionForm) form).get("UPLOADED_FILE");

            LicenseHandler.upgrade(browsedLicenseFile);
            status = status + "window.parent.$('#UPGRADE_LICENSE_STATUS').html('"+rb.getString("o365.header.tab_component.license.lic_appiled_success")+"');" ;
            status = status + "window.parent.$('#UPGRADE_LICENSE_STATUS').addClass('alert-success');";

        } catch (Exception e) {
            // Any exception, whatever its cause, shows the invalid-license message.
            status = status + "window.parent.$('#UPGRADE_LICENSE_STATUS').html('"+rb.getString("o365.header.tab_component.license.invalid_lic_file")+"');" ;
            status = status + "window.parent.$('#UPGRADE_LICENSE_STATUS').addClass('alert-danger');";
            
            e.printStackTrace();
        }

        // The closing tag is appended after either branch.
        status = status + "</script>";
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
}
