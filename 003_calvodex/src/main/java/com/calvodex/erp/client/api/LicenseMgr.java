/*
 * Struts dispatch action for licenses. The default dispatch applies a license sent in the license
 * parameter, and getLicenseDetails reports the current license as JSON. Both put a single string
 * in the RESPONSE request attribute and forward to the result view. On any failure, that string is
 * the exception message instead.
 */
package com.calvodex.erp.client.api;

import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.erp.client.admin.LicenseUpgradeAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class LicenseMgr extends DispatchAction {

    private static Logger logger = Logger.getLogger("ADSLogger");
    private static final String SUCCESS = "Success";

    @Override
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String upgradeStatusMsg = null;
            // The raw license text from the request is passed to the LicenseManager along with the
            // product name. The manager supplies the file location that the upgrade reads.
            String licenseContent = request.getParameter("license");
            LicenseManager licenseManager = new LicenseManager("CalvoDex Exchange Reporter Plus", licenseContent);
            upgradeStatusMsg = LicenseUpgradeAction.upgradeLicense(request, licenseManager.getLicenseFileLocation());
            // Only the success message key is turned into the plain Success string. Any other key
            // from the upgrade is passed back as it stands.
            if (upgradeStatusMsg.equals("erp.license.text_license_upgraded_successfully")) {
                upgradeStatusMsg = SUCCESS;
            }
            request.setAttribute("RESPONSE", upgradeStatusMsg);
            logger.log(Level.INFO, "License upgrade staus - " + upgradeStatusMsg);
        } catch (Exception e) {
            // The failure is logged at INFO level, and the client still gets a normal forward to
            // result with the exception message as its body.
            logger.log(Level.INFO, "Exception while applying license : " + e);
            request.setAttribute("RESPONSE", e.getMessage());
        }
        return mapping.findForward("result");
    }

    public ActionForward getLicenseDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try 
        {
                new LicenseManager();
                JSONObject licenseDetails = LicenseManager.getLicenseDetails();
                JSONObject componentDetails = new JSONObject();
                // The Mailboxes component is stored as a JSON string. It is parsed a second time
                // to pull out NumberOfMailboxes, which is reported under a readable label. If the
                // entry is missing, this throws, and RESPONSE carries the error message instead.
                componentDetails.put("No. of Mailboxes", new JSONObject(LicenseManager.getComponentDetails().getString("Mailboxes")).get("NumberOfMailboxes"));
                // The component summary is nested under COMPONENT_DETAILS inside the license
                // details object before the whole object is sent as text.
                licenseDetails.put("COMPONENT_DETAILS", componentDetails);
                request.setAttribute("RESPONSE", licenseDetails.toString());
       } catch (Exception e) {
            request.setAttribute("RESPONSE", e.getMessage());
      }
        return mapping.findForward("result");

    }
}
