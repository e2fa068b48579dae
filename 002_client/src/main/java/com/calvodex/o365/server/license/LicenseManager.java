package com.calvodex.o365.server.license;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The Office 365 module's view of the applied licence, read from the framework's licence
 * manager. No licence is created here: whatever the framework reports (an unlicensed install
 * included) is what the module follows.
 */
public class LicenseManager {

	private static Logger logger = Logger.getLogger("O365Logger");
	private static final LicenseManager INSTANCE = new LicenseManager();

	/**
	 * True when the applied licence is another product's (for example AD360 or Log360) rather
	 * than this product's own; then every recipient counts, not only the managed ones.
	 */
	public boolean nonProductLicense = LicenseHandler.nonProductLicense;

	public static LicenseManager getInstance() {
		INSTANCE.nonProductLicense = LicenseHandler.nonProductLicense;
		return INSTANCE;
	}

	/**
	 * Re-reads the applied licence after it changed outside the module (a parent product's
	 * licence applied in the Exchange module): the licensed product name and whether it is this
	 * product's own, then disables technicians beyond the licensed count.
	 */
	public void updateLicenseDetails() {
		try {
			JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
			String licensedProduct = licenseDetails.optString("PRODUCT_NAME", null);
			if (licensedProduct != null) {
				LicenseHandler.licenseName = licensedProduct;
				LicenseHandler.nonProductLicense = !licensedProduct.equalsIgnoreCase(CommonUtil.getProductName()) && !licensedProduct.contains("Office365 Manager Plus");
			}
			nonProductLicense = LicenseHandler.nonProductLicense;
			ManageLicenseHandler.manageTechnicians();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to update the licence details", e);
		}
	}
}
