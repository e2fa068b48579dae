/*
 * Works out which audit privileges, held as group names, the account configured for an
 * organization still lacks, and handles showing and replacing that account's credentials.
 * getRequiredPrivilege and getMembership read the organization's credentials, load details for its
 * domain and pick a user name, falling back to the user running the JVM. Both then ask
 * getAcquiredPrivilege for the user's group names. getRequiredPrivilege also picks one
 * AuditPrivileges row by whether the "EMC" handler reports an installation and whether the
 * organization has any domains, and returns its listed privileges minus the groups already held.
 * Most methods catch exceptions, print the trace and return a default value.
 */
package com.calvodex.erp.server.datacollection.eventlog.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.ServerType;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
 * All auditing related privileges handled here.
 */
public class PrivilegeHandler
{
	/**
	 * Loaded once when the class initializes and used only by getPrivilegeMessage for its popup
	 * text.
	 */
	private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	
	/**
	 * Get the list of required privileges
	 * @param orgID - Domanin's organization ID
	 * @return ArrayList - List of privileges
	 * @throws Exception
	 */
	public static List<String> getRequiredPrivilege(Long orgID) throws Exception {
		
		// Get domain credentials
		Properties credentials = new Properties();
		// Fills the credentials in place; DOMAIN_NAME must be present, or the toString call below
		// throws NullPointerException out of this method.
		CredentialUtil.getOrganisationCredential(orgID, credentials);
		Properties domainDetails = new Properties();
		DomainUtil.getDomainDetails(credentials.get("DOMAIN_NAME").toString(), true, domainDetails);
			
		String userName = "";
		// With no stored user name, the account of the running JVM process is checked instead.
		if (credentials.get("USER_NAME") != null) {
			userName = credentials.get("USER_NAME").toString();
		}
		else {
			userName = System.getProperty("user.name");	
		}
		return getRequiredPrivilege(userName, domainDetails, orgID);
	}

	/**
	 * Get the list of required privileges to run Audit Engine
	 *  
	 * @param userName - User name
	 * @param domainDetails - Domain properties
	 * @param orgID - Organization ID
	 * @return List<String> - Returns the list privileges 
	 * @throws Exception
	 */
	public static List<String> getRequiredPrivilege(String userName, Properties domainDetails, Long orgID) throws Exception {
		EmpUtil.log( Level.INFO, "PrivilegeHandler.getRequiredPrivilege begins");
		List<String> requiredPrivilege = new ArrayList<String>();
		// Get required privilege.
	    Criteria privilegeCriteria = new Criteria( Column.getColumn("AuditPrivileges", "IS_EMS_INSTALLED"),
		    			isEMSInstalled(orgID),  0);
	    // Both flags are combined with and, so the row chosen depends on both the installation
	    // check and the domain check.
	    Criteria multiDomainCriteria = new Criteria( Column.getColumn("AuditPrivileges", "IS_MULTI_DOMAIN"),
    			isMultipleDomain(orgID),  0);
		DataObject auditPrivilegesDAO = CommonUtil.getPersistence().get("AuditPrivileges", multiDomainCriteria.and(privilegeCriteria));
		// Only the first matching row is used; with no row the returned list stays empty, meaning
		// nothing is reported as required.
		Row row = auditPrivilegesDAO.getFirstRow("AuditPrivileges");
		  
		if (row != null) {
			String auditPrivilegeStr = (String)row.get("REQUIRED_PRIVILEGE");
			// Privileges are separated by semicolons; for "A;B;C" when the user is already in
			// group B, the result is [A, C]. Matching uses exact, case-sensitive List.contains.
			String[] auditPrivileges = auditPrivilegeStr.split(";");
			int length = auditPrivileges.length;
			// Group lookup happens only when a privilege row exists, so a missing row also skips
			// the directory query.
			List<String> acquiredPrivilege = getAcquiredPrivilege(userName, domainDetails);
			for (int i = 0; i < length; i++) {
				if (! acquiredPrivilege.contains(auditPrivileges[i])) {
					requiredPrivilege.add(auditPrivileges[i]);
				}
			}
		}
		EmpUtil.log( Level.INFO, "PrivilegeHandler.getRequiredPrivilege ends" + requiredPrivilege);
		return requiredPrivilege;
	}
	
	/**
	 * Get the privileges (group memberships) the user already has.
	 * @return ArrayList - List of privileges
	 */
	public static List<String> getAcquiredPrivilege(String userName, Properties domainCredentials) {
		
		// Any failure below leaves this list empty or partly filled; an empty result makes every
		// privilege count as required in getRequiredPrivilege.
		List<String> retVal = new ArrayList<String>();
		
		try {
			EmpUtil.log( Level.INFO, "PrivilegeHandler.getAcquiredPrivilege starts...");
			NativeException ne = new NativeException();
			ArrayList<String> attributes = new ArrayList<String>();
			attributes.add("objectsid");
			attributes.add("distinguishedname");
			attributes.add("name");
			List<Properties> groupDetails = DefaultGatheringUtil.getGroupMembersForUser(userName, attributes, domainCredentials, ne);
			EmpUtil.log( Level.INFO, "PrivilegeHandler.getAcquiredPrivilege..." + groupDetails);
			Iterator<Properties> groupDetailsIter = groupDetails.iterator();
			while(groupDetailsIter.hasNext()) {
				Properties groupDetail = groupDetailsIter.next();
				// A group with no name throws here; the catch then returns only the names gathered
				// before it.
				EmpUtil.log( Level.INFO, "PrivilegeHandler.getAcquiredPrivilege1..." + groupDetail.get("name").toString());
				EmpUtil.log( Level.INFO, "PrivilegeHandler.getAcquiredPrivilege2..." + groupDetail.getProperty("name"));
				retVal.add(groupDetail.get("name").toString());
			}
			EmpUtil.log( Level.INFO, "PrivilegeHandler.getAcquiredPrivilege ends..." + retVal);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Starts true and turns false once MAPI data has been collected or either server type has a
	 * status row with STATUS true. Because isAuditDataCollected returns true on its own failure, a
	 * database error there also hides the option.
	 */
	public static boolean showCredentialUpdateOption(Long orgID){
		boolean retVal = true;
		try {
			if(isMapiDataCollected(orgID) || isAuditDataCollected(ServerType.DomainController) || isAuditDataCollected(ServerType.ExchangeServer)){
				retVal = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public static void  getPrivilegeMessage(HttpServletRequest request){
		try {
			// A missing or non-numeric ORG_ID throws, and the catch leaves the request without
			// either attribute.
			Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
			Properties credentials = new Properties();
			CredentialUtil.getOrganisationCredential(orgID, credentials);
			String userName = credentials.getProperty("USER_NAME");
			if(userName != null){
				request.setAttribute("USER_NAME", "\"" + credentials.getProperty("DOMAIN_NAME") + "\\" + credentials.getProperty("USER_NAME") + "\"");
				request.setAttribute("MESSAGE", rb.getString("erp.audit.serverconfiguration.privilegepopup.credential_text"));
			}
			else{
				request.setAttribute("USER_NAME", "\"" + System.getProperty("user.name") + "\"");
				request.setAttribute("MESSAGE", rb.getString("erp.audit.serverconfiguration.privilegepopup.credential_password_not_available_text"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true only when the organization row exists and the directory accepts the login. It
	 * is still true when no credential row was found to update. Every failure returns false.
	 */
	public static Boolean validateAndUpdateCredential(String domainAndUserName, String password, Long orgID) {
		Boolean retVal = false;
		try {
			EmpUtil.log( Level.INFO, "validateAndUpdateCredential method begins...");
			Criteria orgIDCriteria = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgID, 0);
			DataObject orgDAO = CommonUtil.getPersistence().get("Organizations", orgIDCriteria);
			Row orgRow = orgDAO.getFirstRow("Organizations");
			  
			if (orgRow != null) {
				String domainName = "";
				String userName = "";
				// The text is split at the first backslash: "CORP\admin" gives domain "CORP" and
				// user "admin". Without a backslash both stay empty strings and are still sent to
				// authentication.
				int backSlashindex = domainAndUserName.indexOf("\\");
				if(backSlashindex != -1){
					domainName = domainAndUserName.substring(0, backSlashindex);
					userName = domainAndUserName.substring(backSlashindex + 1);
				}
				boolean authenticatADUser = DefaultGatheringUtil.authenticateADUser(domainName, userName, password, "false");
				EmpUtil.log( Level.FINE, "validateAndUpdateCredential authenticate user " + authenticatADUser);
				if(authenticatADUser){
					// The credential row is reached through the CREDENTIAL_ID stored on the
					// organization row.
					Criteria criIDCriteria = new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), orgRow.get("CREDENTIAL_ID"), 0);
					DataObject criDAO = CommonUtil.getPersistence().get("CREDENTIALS", criIDCriteria);
					Row criRow = criDAO.getFirstRow("CREDENTIALS");
					if(criRow != null){
						criRow.set("USER_NAME", userName);
						criRow.set("DOMAIN_NAME", domainName);
						criRow.set("PASSWORD", password);
						criDAO.updateRow(criRow);
						CommonUtil.getPersistence().update(criDAO);
					}
					retVal = true;
					EmpUtil.log( Level.INFO, "validateAndUpdateCredential method ends..." + retVal);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Any failure in the handler lookup or check counts as not installed.
	 */
	private static boolean isEMSInstalled(Long orgID){
		boolean retVal = false;
		try {
			HashMap<String,Object> inputs = new HashMap<String,Object>();
			inputs.put("orgId",orgID);
			retVal = DependencyChecker.getInstance().getHandler("EMC").checkActions("checkEMCInstallation", inputs);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * True when getAllDomains returns at least one entry, so a single domain already gives true.
	 */
	private static boolean isMultipleDomain(Long orgID){
		boolean retVal = false;
		try {
			List  allCorrespondingBDomains = DomainUtil.getAllDomains(orgID);
			if(allCorrespondingBDomains.size() > 0){
				retVal = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * A normal return from checkStatus means false; the answer comes only from a
	 * DependencyException. Other exceptions propagate to the caller.
	 */
	private static boolean isMapiDataCollected(Long orgID) throws Exception{
		boolean retVal = false;
		try{
			DependencyHandler  handler = DependencyChecker.getInstance().getHandler("MAPI");
			handler.checkStatus(orgID,null);
		}catch(DependencyException de){
			retVal = de.getDataCollectedOnce();
		}
		return retVal;
	}
	
	/**
	 * True when any ServerStatusTable row has this server type and STATUS true. A query failure
	 * also returns true.
	 */
	private static boolean isAuditDataCollected(ServerType serverType) {
		try {
			Criteria serverTypeCri = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_TYPE"), serverType.toString(), 0);
			Criteria statusCri = new Criteria(Column.getColumn("ServerStatusTable", "STATUS"), true, 0);
			DataObject statusDAO = CommonUtil.getPersistence().get("ServerStatusTable", serverTypeCri.and(statusCri));
			if (!statusDAO.isEmpty()) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return true;
		}
	}

	/**
	 * Resolves the user the same way getRequiredPrivilege does, but returns every group name the
	 * user holds with no filtering.
	 */
	public static List<String> getMembership(Long orgID) throws Exception {
		EmpUtil.log( Level.INFO, "PrivilegeHandler - getMembership method begins...");
		// Get domain credentials
		Properties credentials = new Properties();
		CredentialUtil.getOrganisationCredential(orgID, credentials);
		String userName = "";
		if (credentials.get("USER_NAME") != null) {
			userName = credentials.get("USER_NAME").toString();
		}
		else {
			userName = System.getProperty("user.name");	
		}
		
		Properties domainDetails = new Properties();
		DomainUtil.getDomainDetails(credentials.get("DOMAIN_NAME").toString(), true, domainDetails);
		List<String> acquiredPrivilege = getAcquiredPrivilege(userName, domainDetails);
		EmpUtil.log( Level.INFO, "PrivilegeHandler - getMembership - userName : " + userName);
		EmpUtil.log( Level.INFO, "PrivilegeHandler - getMembership method ends...");
		return acquiredPrivilege;
	}
}
