/*
 * Shows the product license state and applies uploaded license files, as a Struts dispatch action.
 * loadDetails reads the current license from the Validation singleton and LicenseUtil, localises
 * the labels and puts them on the request for the "licenseUpgrade" view. upgrade saves the
 * uploaded file under a "license" folder in the working directory and applies it with
 * upgradeLicense. If that fails, it tries to pull a component license out of a bundled XML
 * license. It then re-runs loadDetails so the same page shows the new state. Status values travel
 * as resource-bundle keys and are localised only in upgrade.
 */
package com.calvodex.erp.client.admin;

import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.User;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.util.status.StatusMessageHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.o365.admin.O365LicenseUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONObject;

public class LicenseUpgradeAction extends DispatchAction{

	/**
	 * Any exception is printed and swallowed, so the forward always happens, possibly with only
	 * the attributes set before the failure.
	 */
	public ActionForward loadDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		try {
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			Validation validation = Validation.getInstance();
			String licenseType = validation.getUserType();
			String productName = validation.getProductName();
			long noOfDays = validation.getEvaluationDays();
			String productExpiryDate = validation.getEvaluationExpiryDate();
			String licenseTypeStr = LicenseUtil.getLicenseTypeString();
			String productVersion = LicenseUtil.getProductVersion();
			String productArchitecture = CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE");
			// The stored architecture value gets a suffix, so "64" is shown as "64 Bit".
			productArchitecture = productArchitecture + " Bit";
			String upgradeMsg = "";
			// This holds the day count, which only the trial branch publishes; the free branch
			// swaps it for the localised "never" without publishing it.
			String noOfDaysToGo = String.valueOf(noOfDays);
			String licensedTo = validation.getCompanyName();
			
			// An "Enterprise" type string is relabelled with the professional text before it is
			// used in the registered-version label.
			if(licenseTypeStr.equalsIgnoreCase("Enterprise")){
					licenseTypeStr = resourceBundle.getString("erp.license.text_professional");
			} 
			
			// Only the codes "T", "F" and "R" are handled; a null or other code is published raw
			// with an empty upgrade message.
			if (licenseType != null && licenseType.equals("T")) {
				licenseType = resourceBundle.getString("erp.license.text_evaluation_edition_trial_version");
				upgradeMsg = resourceBundle.getString("erp.license.text_extend_your_trial_period_or_upgrade_to_the_registered_version_of_this_software_by_supplying_a_valid_license_file_obtained_from") +" ";
				request.setAttribute("noOfDaysToGo", noOfDaysToGo);
			} else if (licenseType != null && licenseType.equals("F")) {
				licenseType = resourceBundle.getString("erp.license.text_free_license");
				noOfDaysToGo = resourceBundle.getString("erp.license.text_never");
				Properties props = validation.getModuleProperties("Mailboxes");
                String numberOfMailboxes = props.getProperty("NumberOfMailboxes");
                upgradeMsg = resourceBundle.getString("erp.license.text_upgrade_to_registered_version_of_this_software_by_supplying_a_valid_license_file_obtained_from") +" ";
				request.setAttribute("numberOfMailboxes", numberOfMailboxes);
			} else if (licenseType != null && licenseType.equals("R")) {								
				licenseType = licenseTypeStr+" - "+resourceBundle.getString("erp.license.text_registered_version");
				Properties props = validation.getModuleProperties("Mailboxes");
				String numberOfMailboxes = props.getProperty("NumberOfMailboxes");
				// An unlimited mailbox count leaves only renewal to offer; any finite count also
				// suggests buying more mailboxes.
				if(numberOfMailboxes.equals("unlimited")){
					upgradeMsg = resourceBundle.getString("erp.license.text_renew_the_subscription_by_supplying_a_valid_license_file_obtained_from") +" ";
				}else{
					upgradeMsg = resourceBundle.getString("erp.license.text_upgrade_exchange_reporter_plus_to_manage_more_mailboxes_or_renew_the_subscription_supply_a_valid_license_file_obtained_from") +" ";
				}
				Calendar cal = Calendar.getInstance();
				// The expiry is reformatted as "MMM dd, yyyy" only when it has exactly three
				// space-separated numeric tokens read as year, month and day; any other shape is
				// published unchanged.
				StringTokenizer stt = new StringTokenizer(productExpiryDate, " ");
				if (stt.countTokens() == 3)
				{
					int yyyy = Integer.parseInt(stt.nextToken());
					int mm = Integer.parseInt(stt.nextToken());
					int dd = Integer.parseInt(stt.nextToken());
					cal.set(yyyy, mm, dd);
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
					productExpiryDate = sdf.format(cal.getTime());
				}
				request.setAttribute("productExpiryDate", productExpiryDate);
				request.setAttribute("licensedTo", licensedTo);
				request.setAttribute("numberOfMailboxes", numberOfMailboxes);
			} 
			
			// The demo flag becomes the string "true" or "false" for the view; only "true" adds
			// the restricted-mode message.
			String isDemoMode = String.valueOf(LicenseUtil.isDemo());
			request.setAttribute("isDemoMode", isDemoMode);
			if(isDemoMode.equals("true")){
				request.setAttribute("demoModeMessage", resourceBundle.getString("erp.license.text_running_in_restricted_mode"));
			}
			
			request.setAttribute("licenseType", licenseType);
			request.setAttribute("upgradeMsg", upgradeMsg);
			request.setAttribute("productName", productName);
			request.setAttribute("productVersion", productVersion);
			request.setAttribute("productArchitecture", productArchitecture);
			request.setAttribute("buildNumber", LicenseUtil.getBuildNumber());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return mapping.findForward("licenseUpgrade");
	}

	/**
	 * Takes the upload from the form's "browse" field and always ends by rendering loadDetails.
	 */
	public ActionForward upgrade(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		try {
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			DynaActionForm dynForm = (DynaActionForm) form;
			String fileName = null;
			String licensePath = null;
			String upgradeStatus = null;
			FormFile formFile = (FormFile) dynForm.get("browse");
			fileName = formFile.getFileName();
			// A missing file name skips storing and reports the contact-support key.
			if (fileName != null) {
				try {
					// A storage failure is only logged; licensePath stays null, so no apply is
					// attempted and upgradeStatus stays unset.
					licensePath = storeFile(fileName, formFile);
				} catch (Exception ex) {
					EmpUtil.log(3, "Exception while storing the license file ");
				}
			} else {
				upgradeStatus = "erp.license.text_license_is_not_applied_properly_please_contact_sales@zohocorp.com";
			}
			if (licensePath != null) {
				upgradeStatus = LicenseUpgradeAction.upgradeLicense(request, licensePath);
				String successStatus = "erp.license.text_license_upgraded_successfully";
				// Fall back to the AD360 bundled license when the plain license could not be applied
				if(!upgradeStatus.equals(successStatus)){
					// The fallback returns null when the component is absent or it fails, and null
					// never equals the success key, so the first failure key is kept.
					if(successStatus.equals(upgradeAD360License(request, licensePath))){
						upgradeStatus = successStatus;
					}
				}
			} 
			// upgradeStatus holds a bundle key, which is resolved to display text here.
			request.setAttribute("upgradestatus", resourceBundle.getString(upgradeStatus));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Re-running loadDetails makes the page reflect the license that was just applied.
		return loadDetails(mapping, form, request, response);
	}

	
	/**
	 * Validates the license file at licensePath against the installed license under the
	 * "server.home" directory and copies it in on success. It returns a bundle key: success,
	 * expired, invalid or contact-support.
	 */
	public static String upgradeLicense(HttpServletRequest request, String licensePath) {

		String upgradeStatus = "";
		boolean success = false;
		
		try {
			String productHomeDir = System.getProperty("server.home");
			// The old type is read before anything is applied, so a move away from the free
			// license can be detected afterwards.
			String oldLicenseType = LicenseUtil.getLicenseType();
			String existinglicensedir = productHomeDir + File.separator;
			String newlicensedir = licensePath;
			// The license directory is set to "lib" before CMDClass and Wield read any license
			// data.
			LUtil.setLicenseDir("lib");		
			CMDClass cmd = new CMDClass();
			success = false;
			Wield w = Wield.getInstance();
			Validation valid = Validation.getInstance();
			// The first user in the new file drives both the validation and the later expiry
			// lookup; an empty user list throws and ends in the contact-support key.
			String user = (String) cmd.getUserList(newlicensedir).elementAt(0);	
			success = w.doValidation(existinglicensedir, user, newlicensedir, false, true);
			if (success) {
				valid.copyLicenseFile(existinglicensedir, newlicensedir);
				// validateInvoke runs on both branches; on this one it runs after the new file has
				// been copied in.
				w.validateInvoke("CalvoDex Exchange Reporter Plus");
				upgradeStatus = "erp.license.text_license_upgraded_successfully";
				
				long licenseCount = Long.parseLong(LicenseUtil.getMailboxLicenseCount());
				// Only a move from the free license ("F") calls applyNewLicense.
				if(oldLicenseType.equals("F")) {
				    EmpUtil.log(2, "Free License: Going to upgrade License");
				    MBXLicenseUtil.applyNewLicense();
				    EmpUtil.log(2, "Free License: License upgraded");
				}
		        // Both managed-mailbox counts are added and compared with the new limit. For
		        // example, 40 + 50 = 90 against a limit of 100 clears the exceeded flag and the
		        // count status message. A total of 120 hands over to
		        // MBXLicenseUtil.upgradeLicense.
		        if((MBXLicenseUtil.getManagedMailboxCount(null)+O365LicenseUtil.getManagedMailboxCount(null)) <= licenseCount ) {
		            CommonUtil.updateSymParameter("EXCEEDED_LICENSE", "false");
		            StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_COUNT_REACHED", false, true, new JSONObject());
		            LicenseUtil.setLicenseCountMsg("LICENSE_UPDATED");
		        }else {
		            MBXLicenseUtil.upgradeLicense();
		        }	        
			} else {
				// Validation failed, so the file is parsed again only to pick the key: unparsable
				// gives invalid, past expiry gives expired, and anything else gives invalid.
				w.validateInvoke("CalvoDex Exchange Reporter Plus");
				String licenseFile = null;
				String expiryDate = null; 
				File file = new File(newlicensedir);
				// A relative path is resolved against the working directory before parsing.
				if (!file.isAbsolute()) {				  
					licenseFile = file.getAbsolutePath();
				}else{
					licenseFile = newlicensedir;
				}
				InputFileParser parser = null;
				try{
					parser = new InputFileParser(licenseFile);
				}catch (Exception exp) {
					upgradeStatus = "erp.license.text_please_enter_a_valid_license_file";
					return upgradeStatus;					
				}
				DataClass data = parser.getDataClass();
				User us = data.getUserObject(user);
				if (us != null) {
					expiryDate = us.getExpiryDate();
				}
				Calendar cal = Calendar.getInstance();
				// The expiry is compared with today as plain strings; with fixed-width
				// year-month-day text, string order matches date order.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String currDate = sdf.format(cal.getTime());
				if (expiryDate.compareTo(currDate) < 0){
					upgradeStatus = "erp.license.text_license_expired";
					return upgradeStatus;
				}
				upgradeStatus = "erp.license.text_please_enter_a_valid_license_file";
				return upgradeStatus;
			}
		} catch (Exception ex) {
			// Any exception yields the contact-support key; logging has its own try so a logging
			// failure cannot escape.
			upgradeStatus = "erp.license.text_license_is_not_applied_properly_please_contact_sales@zohocorp.com";
			try {
				EmpUtil.log(3, "Exception while applying the license file ");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return upgradeStatus; 
	}
	
	/**
	 * Treats the upload as a bundled XML license. If the component is listed, it extracts that
	 * license and applies the file at the LicenseManager location through upgradeLicense. It
	 * returns null when the component is absent or any step throws.
	 */
	public static String upgradeAD360License(HttpServletRequest request, String licensePath) {
		String upgradeStatus = null;
		try {
			LicenseXMLParser xmlParser = new LicenseXMLParser(licensePath);
			if (xmlParser.isComponentPresent("CalvoDex Exchange Reporter Plus")) {
				EmpUtil.log(2, "AD360 License : ERP License is available! Going to upgrade ERP");
				String erpLicense = xmlParser.getComponentLicense("CalvoDex Exchange Reporter Plus");
				LicenseManager licenseManager = new LicenseManager("CalvoDex Exchange Reporter Plus", erpLicense);
				upgradeStatus = upgradeLicense(request, licenseManager.getLicenseFileLocation());
			}
		} catch (Exception ex) {
			try {
				EmpUtil.log(2, "Exception while applying AD360 license!");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return upgradeStatus;
	}
	
	/**
	 * Writes the upload's bytes into a "license" folder under the working directory and returns
	 * the absolute path; a file with the same name is overwritten.
	 */
	private String storeFile(String fileName, FormFile formFile) throws Exception {
		FileOutputStream fout = null;
		File saveFile = null;
		try {
			byte[] file = formFile.getFileData();

			String currentPath = System.getProperty("user.dir");
			String directory = new String(currentPath + File.separator + "license");
			File saveDir = new File(directory);
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}

			// Only the last name component is kept, so "../x/lic.xml" is saved as "lic.xml".
			saveFile = new File(saveDir, new File(fileName).getName());
			// The canonical parent check catches names that getName leaves unsafe. For example,
			// ".." resolves above saveDir, so the parents differ and an IOException is thrown.
			File parentDir = saveFile.getCanonicalFile().getParentFile();
			if (parentDir == null || !parentDir.equals(saveDir.getCanonicalFile())) {
				throw new IOException("Invalid license file name " + fileName);
			}
			fout = new FileOutputStream(saveFile);
			fout.write(file);
			fout.close();
			EmpUtil.log(2, "The License File " + fileName + " stored successfully...");
			return saveFile.getAbsolutePath();
		} catch (FileNotFoundException ex) {
			EmpUtil.log(3, "Exception while storing the licence file under license directory ");
			throw ex;
		} catch (IOException ex) {
			EmpUtil.log(3, "Exception while storing the licence file under license directory ");
			throw ex;
		}
	}


	/**
	 * Does the same extraction and apply as upgradeAD360License, differing only in log text; it
	 * returns null when the component is absent or on error.
	 */
	public static String upgradeLog360License(HttpServletRequest request, String licensePath){
		String upgradeStatus = null;
		try{
			LicenseXMLParser xmlParser = new LicenseXMLParser(licensePath);
			if(xmlParser.isComponentPresent("CalvoDex Exchange Reporter Plus")){
				EmpUtil.log(2, "Log360 License : ERP License is available! Going to upgrade ERP");
				String erpLicense=xmlParser.getComponentLicense("CalvoDex Exchange Reporter Plus");
				LicenseManager licenseManager = new LicenseManager("CalvoDex Exchange Reporter Plus", erpLicense);
				upgradeStatus = upgradeLicense(request, licenseManager.getLicenseFileLocation());
			}
		}catch(Exception ex){
			try{
				EmpUtil.log(2, "Exception while applying Log360 license!");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return upgradeStatus;
	}	
}
