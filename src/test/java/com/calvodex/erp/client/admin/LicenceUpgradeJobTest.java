/*
 * Checks that a licence file presented to the upgrade entries is refused and leaves the install's
 * licence state as it was. One test calls the LicenseUpgradeAction methods directly on an XML file
 * written to a temp path. The other uploads through the console's two upload forms, checks that
 * each upload was stored under license/ in the working directory, and deletes it.
 */
package com.calvodex.erp.client.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.testutil.WebConsole;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import org.junit.Test;

/** Applying a licence file (LicenseUpgradeAction.upgradeLicense, behind /licensemgmt/upgrade). No key is valid here. */
public class LicenceUpgradeJobTest {

	@Test
	public void uploadedLicenceIsRefusedAndTheInstallStaysFree() throws Exception {
		File lic = File.createTempFile("t1-licence", ".xml");
		lic.deleteOnExit();
		// A well-formed licence document; the tests expect the licence check to refuse it.
		Files.write(lic.toPath(), ("<?xml version=\"1.0\"?><License><User name=\"Acme\"><Product name=\"CalvoDex Exchange Reporter Plus\""
			+ " type=\"R\" expiry=\"2099-12-31\" mailboxes=\"500\"/></User></License>").getBytes("UTF-8"));
		// Read before the upgrade so the end can show the attempt left the exceeded-licence
		// parameter unchanged.
		String exceeded = CommonUtil.getSymParameter("EXCEEDED_LICENSE");
		ApiSession s = new ApiSession();
		String status = LicenseUpgradeAction.upgradeLicense(s.request("/licensemgmt/upgrade", new HashMap<>()), lic.getPath());
		assertNotEquals("erp.license.text_license_upgraded_successfully", status);
		// Both product-specific upgrade variants answer null for this file.
		assertTrue(LicenseUpgradeAction.upgradeAD360License(s.request("/licensemgmt/upgrade", new HashMap<>()), lic.getPath()) == null);
		assertTrue(LicenseUpgradeAction.upgradeLog360License(s.request("/licensemgmt/upgrade", new HashMap<>()), lic.getPath()) == null);
		// The install's licence type must still be "F" after all three attempts.
		assertEquals("F", LicenseUtil.getLicenseType());
		assertEquals(exceeded, CommonUtil.getSymParameter("EXCEEDED_LICENSE"));
	}

	/** The console's upload form: the file reaches the licence check, which refuses it. */
	@Test
	public void licenceUploadedThroughTheConsoleIsRefused() throws Exception {
		WebConsole console = new WebConsole();
		console.login("admin", "admin");
		String answer = console.upload("/exchange/api/json/licensemgmt/upgrade", "browse", "t1-licence.xml", ("<?xml version=\"1.0\"?><License><User name=\"Acme\">"
			+ "<Product name=\"CalvoDex Exchange Reporter Plus\" type=\"R\" expiry=\"2099-12-31\"/></User></License>").getBytes("UTF-8")).body();
		// The upload is written to license/ under the working directory, so the file exists even
		// though the check refuses it.
		File stored = new File(System.getProperty("user.dir"), "license/t1-licence.xml");
		assertTrue(answer, stored.isFile());
		stored.delete();
		// The refusal comes back in an answer containing eSTATUS.
		assertTrue(answer, answer.contains("eSTATUS"));
		// the Office 365 page's upload (Struts form field UPLOADED_FILE) reaches its licence check, which refuses it
		answer = console.upload("/RestAPI/WC/License?operation=upgrade&userName=admin&isProductUser=true", "UPLOADED_FILE", "t1-o365licence.xml",
			"<?xml version=\"1.0\"?><License/>".getBytes("UTF-8")).body();
		stored = new File(System.getProperty("user.dir"), "license/t1-o365licence.xml");
		assertTrue(answer, stored.isFile());
		stored.delete();
		// invalid_lic_file is the Office 365 check's answer to the empty License element.
		assertTrue(answer, answer.contains("invalid_lic_file"));
		assertEquals("F", LicenseUtil.getLicenseType());
	}
}
