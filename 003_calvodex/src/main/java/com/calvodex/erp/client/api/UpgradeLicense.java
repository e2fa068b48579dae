/*
 * Struts action that applies a license posted in the license parameter and returns the outcome in
 * the RESPONSE request attribute. It then forwards to result. The steps match the default dispatch
 * of LicenseMgr, but nothing is logged here.
 */
package com.calvodex.erp.client.api;

import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.erp.client.admin.LicenseUpgradeAction;

import java.io.File;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpgradeLicense extends Action {

    private static Logger out = Logger.getLogger("ADSLogger");
    private static final String SUCCESS = "Success";

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            String licenseContent = request.getParameter("license");
            String serverHome = System.getProperty("user.dir");
            new String(serverHome + File.separator + "license");
            LicenseManager licenseManager = new LicenseManager("CalvoDex Exchange Reporter Plus", licenseContent);
            // The upgrade reads the license from the file location that LicenseManager reports for
            // the posted content.
            String upgradeStatus = LicenseUpgradeAction.upgradeLicense(request, licenseManager.getLicenseFileLocation());
            // Only the success message key becomes Success. Any other status key is returned
            // unchanged to the caller.
            if (upgradeStatus.equals("erp.license.text_license_upgraded_successfully")) {
                upgradeStatus = SUCCESS;
            }
            request.setAttribute("RESPONSE", upgradeStatus);
        } catch (Exception e) {
            // Any failure, including a null status from the upgrade, ends with the exception
            // message in RESPONSE and the usual result forward.
            request.setAttribute("RESPONSE", e.getMessage());
        }
        return mapping.findForward("result");

    }
}
