/*
 * Applies a new license file and rebuilds the session's authorization object. upgradeLicense
 * validates the file against the license installed under server.home. On success it copies the
 * file, compares used mailbox or server counts with the licensed count, and trims managed users of
 * other modules. On failure it picks an expired or invalid-file message key from the file's expiry
 * date. In both cases it updates the license parameters and stores a new ERPAuthObject under
 * "ERP_AUTH_OBJ", built from a fixed role for a server-based license and from the login otherwise.
 * The two bundle methods pull this product's component license out of an XML bundle and pass its
 * location to upgradeLicense.
 */
package com.calvodex.erp.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.skype.server.license.LicenseHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class LicenseUpgradeAction {

	public static String upgradeLicense(HttpServletRequest request, String licensePath){
		// This holds a message key, not display text, and it is what the caller gets back.
		String upgradeStatus = "";
		try {
			String productHomeDir = System.getProperty("server.home");
			String oldLicenseType = LicenseUtil.getLicenseType();	
			// This is captured before the new file is applied, because later calls may answer
			// differently; near the end it decides whether SSO technicians are disabled.
			boolean isERPBasedOldLicense = LicenseUtil.isErpServerBasedLicense();
			String existinglicensedir = productHomeDir + File.separator;
			String newlicensedir = licensePath;
			LUtil.setLicenseDir("lib");
			CMDClass cmd = new CMDClass();
			boolean success = false;
			Wield w = Wield.getInstance();
			Validation valid = Validation.getInstance();
			// This is the first user listed in the new file; an empty list makes elementAt throw,
			// which the outer catch turns into the failure key.
			String user = (String)(String)cmd.getUserList(newlicensedir).elementAt(0);
			// Only when this returns true is the new file copied over the existing license.
			success = w.doValidation(existinglicensedir,user,newlicensedir,false,true);
			if (success) {
				valid.copyLicenseFile(existinglicensedir,newlicensedir);
				w.validateInvoke("CalvoDex Exchange Reporter Plus");
				upgradeStatus = "erp.license.text_license_upgraded_successfully";
				// Mailbox counts are the default and are replaced by server counts for a
				// server-based license; for example, licensed 100 with 120 used goes to the
				// over-limit branch below.
				long licenseCount = Long.parseLong(LicenseUtil.getMailboxLicenseCount());
				long usedLicenseCount = MBXLicenseUtil.getManagedMailboxCount(null);
				if (LicenseUtil.isErpServerBasedLicense()) {
					licenseCount = Long.parseLong(LicenseUtil.getServerLicenseCount());
					usedLicenseCount = MBXLicenseUtil.getManagedServerCount(null);
				}
				// Only an old type of "F" triggers applyNewLicense, which runs before the counts
				// are reconciled.
				if(oldLicenseType.equals("F")) {
					EmpUtil.log(2, "Free License: Going to upgrade License");
					MBXLicenseUtil.applyNewLicense();
					EmpUtil.log(2, "Free License: License upgraded");
				}
				// Within the limit, the exceeded flag and status message are cleared and
				// upgradeLicense runs only for a server-based license; over the limit, it always
				// runs.
				if(usedLicenseCount <= licenseCount) {
					//License Updated
					CommonUtil.updateSymParameter("EXCEEDED_LICENSE", "false");
					StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_COUNT_REACHED", false, true, new JSONObject());
					LicenseUtil.setLicenseCountMsg("LICENSE_UPDATED");
					if(LicenseUtil.isErpServerBasedLicense()) {
						MBXLicenseUtil.upgradeLicense();
					}
				}else{
					MBXLicenseUtil.upgradeLicense();
				}
				// Each module gets its own try so that a failure in one does not stop the other or
				// the steps after it.
				try{
					if(!LicenseUtil.isErpServerBasedLicense() && ManageLicenseHandler.getManagedUsersCount() > licenseCount){
						ManageLicenseHandler.manageAllUsers(null);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				try{
					// parseInt throws on a non-numeric count, and the local catch keeps the
					// upgrade going.
					int skypeLicenseCount = Integer.parseInt(LicenseHandler.getLicenseCount());
					if(com.calvodex.skype.server.license.LicenseUtil.getManagedUserCount(null) > skypeLicenseCount){
						com.calvodex.skype.server.license.LicenseUtil.manageUsers();
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				// The comparison ignores case, so every type string other than "Enterprise"
				// triggers the criteria-based handling.
				if (!LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise")) {
					LicenseUtil.manageLicenseBasedOnCriteria();
				}
			}else{		
				w.validateInvoke("CalvoDex Exchange Reporter Plus");
				String licenseFile = null;
				String expiryDate = null;
				File file = new File(newlicensedir);
				// A relative path is resolved against the JVM working directory before parsing.
				if(!file.isAbsolute()) {
					licenseFile = file.getAbsolutePath();
				}
				else {
					licenseFile = newlicensedir;
				}
				InputFileParser parser = null;
				// An unparsable file returns at once, skipping the parameter and session updates
				// below.
				try {
					parser = new InputFileParser(licenseFile);
				}
				catch(Exception exp) {
					upgradeStatus = "erp.license.text_please_enter_a_valid_license_file";
					return upgradeStatus;
				}
				DataClass data = parser.getDataClass(); 
				User us = data.getUserObject(user);
				if(us!=null){
					expiryDate = us.getExpiryDate();
				}	
				Calendar cal = Calendar.getInstance();
				// The fixed-width, zero-padded format makes string order match date order, so
				// compareTo works as a date comparison.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String currDate = sdf.format(cal.getTime());
				// The expired key is chosen only when expiry is strictly before today; a file
				// expiring today gets the invalid-file key.
				if(expiryDate.compareTo(currDate) < 0) {
					upgradeStatus = "erp.license.text_license_expired";
				}else{
					upgradeStatus = "erp.license.text_please_enter_a_valid_license_file";
				}
			}
			// This runs after both successful and failed validation, as long as the file parsed.
			CommonUtil.updateSymParameter("IS_AUDIT_ENABLED_LICENSE", String.valueOf(LicenseUtil.getAuditLicenseStatus()));
			// This branch follows the license now in effect, not isERPBasedOldLicense.
			if(LicenseUtil.isErpServerBasedLicense()) {
				CommonUtil.updateSymParameter("IS_ERP_LIMITED_FEATURE", "true");
				// A server-based license always gets role 3, with the ADS role id read from the
				// UVHValues row whose PATTERN is the given string.
				ERPAuthObject authObject = new ERPAuthObject(3L);
				Criteria criteria = new Criteria(Column.getColumn("UVHValues", "PATTERN"), "ADSRoles:ROLE_ID:4", 0);
				DataObject dObj = CommonUtil.getPersistenceLite().get("UVHValues",criteria);
				Row row = dObj.getRow("UVHValues");
				Long adsRoleId = (Long)row.get("GENVALUES");
				authObject.setADSRoleId(adsRoleId);
				
				request.getSession().setAttribute("ERP_AUTH_OBJ", authObject);
				MBXLicenseUtil.clearMyReports(authObject);
				return upgradeStatus;
			}
			else {
				CommonUtil.updateSymParameter("IS_ERP_LIMITED_FEATURE", "false");
				// These defaults stand when the session already holds a login id; userId then
				// stays 1 and is still passed to setDelgatedTenants.
				Long loginId=1L;
				Long adsRoleId=1L;
				Long userId = 1L;
				// With no login in the session, the user is resolved from the userName,
				// isProductUser and domainName request parameters.
				if(request.getSession().getAttribute("AAA_LOGIN_ID") == null) {
					String userName = request.getParameter("userName");
					String isProductUser = request.getParameter("isProductUser");
					String domainFlatName = null;
					// Product users take the application domain name; others use the NETBIOS name
					// of the given domain, or null if it is absent.
					if("true".equalsIgnoreCase(isProductUser)) {
						domainFlatName = com.calvodex.ads.fw.util.CommonUtil.getApplicationDomainName();
					}
					else {
						domainFlatName = DomainUtil.getDomainDetails(request.getParameter("domainName")).optString("DOMAIN_NETBIOS_NAME", null);
					}
					userId = AuthUtil.getUserId(userName, domainFlatName);
					Criteria cri = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId,0);
					DataObject  dataObject = CommonUtil.getPersistence().get("ADSTechnicianDelegatedRoles",cri);
					// The first delegated role row supplies the ADS role; without one, it stays 1.
					if(!dataObject.isEmpty()){
						Row delegatedRoleRow = dataObject.getFirstRow("ADSTechnicianDelegatedRoles");
						adsRoleId = (Long)delegatedRoleRow.get("ROLE_ID");
					}
					
					loginId=com.calvodex.ads.fw.util.CommonUtil.getLoginId(userId, domainFlatName);
				}else{
					loginId = (Long)request.getSession().getAttribute("AAA_LOGIN_ID");
				}
				Map<String, Object> userMap = UserHandler.getUserDetails(loginId);
				Long roleId=(Long)userMap.get("ROLE_ID");
				ERPAuthObject authObject = new ERPAuthObject(roleId);
				// Reports, categories, menus, dashboards and Skype reports are keyed by adsRoleId;
				// organizations and forests by loginId; tenants by userId.
				authObject.setDelgatedReports(adsRoleId);
				authObject.setDelgatedCategories(adsRoleId);
				authObject.setDelgatedMenus(adsRoleId);
				authObject.setDelgatedDashboards(adsRoleId);
				authObject.setDelgatedHomeDashboards(adsRoleId);
				authObject.setDelgatedSkypeReports(adsRoleId);
				authObject.setDelgatedOrganizations(loginId);
				authObject.setDelgatedTenants(userId);
				authObject.setDelgatedForests(loginId);
				authObject.setADSRoleId(adsRoleId);
				
				request.getSession().setAttribute("ERP_AUTH_OBJ", authObject);
				if(isERPBasedOldLicense) {
					UserHandler.disableAllTechniciansCreatedForSSO();
				}
				return upgradeStatus;
			}
		} catch (Exception ex) {
			// Any exception yields this key, and steps already run, such as a copied file or
			// updated parameters, are not undone.
			upgradeStatus = "erp.license.text_license_is_not_applied_properly_please_contact_sales@zohocorp.com";
			try {
				EmpUtil.log(3, "Exception while applying the license file ");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return upgradeStatus;
	}

	/**
	 * Returns null when the bundle lacks this product's component or an exception occurs;
	 * otherwise it returns upgradeLicense's key.
	 */
	public static String upgradeAD360License(HttpServletRequest request, String licensePath){
		String upgradeStatus = null;
		try{
			LicenseXMLParser xmlParser = new LicenseXMLParser(licensePath);
			if(xmlParser.isComponentPresent("CalvoDex Exchange Reporter Plus")){
				EmpUtil.log(2, "AD360 License : ERP License is available! Going to upgrade ERP");
				String erpLicense=xmlParser.getComponentLicense("CalvoDex Exchange Reporter Plus");
				LicenseManager licenseManager = new LicenseManager("CalvoDex Exchange Reporter Plus", erpLicense);
				// upgradeLicense receives the file location that LicenseManager reports for the
				// extracted component license.
				upgradeStatus = upgradeLicense(request, licenseManager.getLicenseFileLocation());
			}
		}catch(Exception ex){
			try{ 
				EmpUtil.log(2, "Exception while applying AD360 license!");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return upgradeStatus;
	}
	
	/**
	 * Works the same as upgradeAD360License, with only the log text differing, and returns null in
	 * the same cases.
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
