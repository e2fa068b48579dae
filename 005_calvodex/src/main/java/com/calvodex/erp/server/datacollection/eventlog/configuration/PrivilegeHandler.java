/*
 * Works out which audit privileges an organisation's configured account still lacks, and manages
 * that account's credential for the audit setup screens. The account comes from the organisation
 * credential, or from the JVM's user when no user name is stored. Its domain group names, fetched
 * through DefaultGatheringUtil, count as the privileges it holds. The needed privileges come from
 * one AuditPrivileges row, chosen by whether EMS is installed and whether the organisation has
 * more than one domain. Other methods decide whether the credential may be changed, fill request
 * attributes for the privilege prompt, and authenticate and store a replacement credential.
 */
package com.calvodex.erp.server.datacollection.eventlog.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

public class PrivilegeHandler {

    public static List<String> getRequiredPrivilege(Long orgID) throws Exception {

        Properties checkCredential = new Properties();
        CredentialUtil.getOrganisationCredential(orgID, checkCredential);
        Properties domainDetails = new Properties();
        DomainUtil.getDomainDetails(checkCredential.get("DOMAIN_NAME").toString(), true, domainDetails);

        String userName = "";

        if (checkCredential.get("USER_NAME") != null) {

            userName = checkCredential.get("USER_NAME").toString();
        } else {


            // Without a stored user name, the account the JVM runs under is checked instead, which
            // is also the name getPrivilegeMessage shows in that case.
            userName = System.getProperty("user.name");
        }
        return getRequiredPrivilege(userName, domainDetails, orgID);

    }

    /**
     * Returns the entries of REQUIRED_PRIVILEGE, split on ';', that are not among the user's group
     * names, matched exactly and case-sensitively. For example, "A;B;C" with groups [B] gives [A,
     * C]. If no AuditPrivileges row matches both flags, the list is empty.
     */
    public static List<String> getRequiredPrivilege(String userName, Properties domainDetails, Long orgID) throws Exception {

        EmpUtil.log(Level.INFO, "PrivilegeHandler.getRequiredPrivilege begins");
        List<String> requiredPrivilege = new ArrayList<String>();

        // Both flags must match the same row, so a lookup finds a row only where the table holds
        // one for that pair of EMS and multi-domain values.
        Criteria requiredPriCriteria = new Criteria(Column.getColumn("AuditPrivileges", "IS_EMS_INSTALLED"), isEMSInstalled(orgID), QueryConstants.EQUAL);        
        Criteria dominCriteria = new Criteria(Column.getColumn("AuditPrivileges", "IS_MULTI_DOMAIN"), isMultipleDomain(orgID), QueryConstants.EQUAL);

        DataObject auditPrivilegesDAO = CommonUtil.getPersistence().get("AuditPrivileges", dominCriteria.and(requiredPriCriteria));
        Row row = auditPrivilegesDAO.getFirstRow("AuditPrivileges");
        if (row != null) {
            String auditPrivilegeStr = (String) row.get("REQUIRED_PRIVILEGE");
            String[] auditPrivileges = auditPrivilegeStr.split(";");
            int length = auditPrivileges.length;
            // Groups are fetched only when a row exists, and only once for the whole loop.
            List<String> acquiredPrivilege = getAcquiredPrivilege(userName, domainDetails);
            for (int i = 0; i < length; i++) {
                if (!acquiredPrivilege.contains(auditPrivileges[i])) {
                    requiredPrivilege.add(auditPrivileges[i]);
                }
            }
        }

        EmpUtil.log(Level.INFO, "PrivilegeHandler.getRequiredPrivilege ends" + requiredPrivilege);
        return requiredPrivilege;
    }

    /**
     * Returns the name attribute of each group the user belongs to. Any failure is logged and the
     * names gathered so far are returned, so an empty list can mean no groups or an error. In
     * either case getRequiredPrivilege then reports every privilege as missing.
     */
    public static List<String> getAcquiredPrivilege(String userName, Properties domainCredentials) {
        List<String> retVal = new ArrayList<String>();
        try {
            EmpUtil.log(Level.INFO, "PrivilegeHandler.getAcquiredPrivilege starts...");
            NativeException ne = new NativeException();
            ArrayList<String> attributes = new ArrayList<String>();
            attributes.add("objectsid");
            attributes.add("distinguishedname");
            attributes.add("name");
            List<Properties> groupDetails = DefaultGatheringUtil.getGroupMembersForUser(userName, attributes, domainCredentials, ne);

            EmpUtil.log(Level.INFO, "PrivilegeHandler.getAcquiredPrivilege..." + groupDetails);
            Iterator<Properties> groupDetailsIter = groupDetails.iterator();
            while (groupDetailsIter.hasNext()) {

                Properties groupDetail = groupDetailsIter.next();
                EmpUtil.log(Level.INFO, "PrivilegeHandler.getAcquiredPrivilege1..." + groupDetail.get("name").toString());
                EmpUtil.log(Level.INFO, "PrivilegeHandler.getAcquiredPrivilege2..." + groupDetail.getProperty("name"));
                retVal.add(groupDetail.get("name").toString());
            }

            EmpUtil.log(Level.INFO, "PrivilegeHandler.getAcquiredPrivilege ends..." + retVal);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retVal;
    }

    /**
     * Returns false, which hides the option, once MAPI data has been collected or domain
     * controller or Exchange audit data is active. The checks stop at the first true. An exception
     * leaves the result true, but isAuditDataCollected itself answers true when its own query
     * fails.
     */
    public static boolean showCredentialUpdateOption(Long orgID) {

        boolean retVal = true;
        try {
            if (isMapiDataCollected(orgID) || isAuditDataCollected(ServerType.DomainController) || isAuditDataCollected(ServerType.ExchangeServer)) {
                retVal = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retVal;
    }

    /**
     * Fills the USER_NAME and MESSAGE request attributes for the privilege prompt. With a stored
     * user name, USER_NAME is the quoted domain and user pair: domain corp and user admin give
     * "corp\admin" with the quotes. Otherwise it is the quoted JVM user, with the message for a
     * missing credential. A missing or non-numeric ORG_ID throws inside the try, so no attribute
     * is set.
     */
    public static void getPrivilegeMessage(HttpServletRequest request) {
        try {
            Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
            Properties credentialDetails = new Properties();
            CredentialUtil.getOrganisationCredential(orgID, credentialDetails);
            String userName = credentialDetails.getProperty("USER_NAME");

            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            if (userName != null) {
                request.setAttribute("USER_NAME", "\"" + credentialDetails.getProperty("DOMAIN_NAME") + "\\" + credentialDetails.getProperty("USER_NAME") + "\"");
                request.setAttribute("MESSAGE", rb.getString("erp.audit.serverconfiguration.privilegepopup.credential_text"));
            } else {
                request.setAttribute("USER_NAME", "\"" + System.getProperty("user.name") + "\"");
                request.setAttribute("MESSAGE", rb.getString("erp.audit.serverconfiguration.privilegepopup.credential_password_not_available_text"));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Boolean validateAndUpdateCredential(String domainAndUserName, String password, Long orgID) {
        Boolean retVal = false;
        try {

            EmpUtil.log(Level.INFO, "validateAndUpdateCredential method begins...");

            Criteria orgCriteria = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgID, QueryConstants.EQUAL);
            DataObject orgDAO = CommonUtil.getPersistence().get("Organizations", orgCriteria);
            Row orgRow = orgDAO.getFirstRow("Organizations");
            if (orgRow != null) {
                String domainName = "";
                String userName = "";

                int backSlashindex = domainAndUserName.indexOf("\\");
                if (backSlashindex != -1) {
                    domainName = domainAndUserName.substring(0, backSlashindex);
                    userName = domainAndUserName.substring(backSlashindex + 1);
                }
                boolean authenticatADUser = DefaultGatheringUtil.authenticateADUser(domainName, userName, password, "false");
                EmpUtil.log(Level.FINE, "validateAndUpdateCredential authenticate user " + authenticatADUser);
                if (authenticatADUser) {
                    // The row is reached through the organisation's CREDENTIAL_ID, so the existing
                    // credential record is overwritten in place rather than a new one being added.
                    Criteria credentialCriteria = new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), orgRow.get("CREDENTIAL_ID"), QueryConstants.EQUAL);
                    DataObject credentialDAO = CommonUtil.getPersistence().get("CREDENTIALS", credentialCriteria);
                    Row credentialRow = credentialDAO.getFirstRow("CREDENTIALS");
                    if (credentialRow != null) {
                        credentialRow.set("USER_NAME", userName);
                        credentialRow.set("DOMAIN_NAME", domainName);
                        credentialRow.set("PASSWORD", password);
                        credentialDAO.updateRow(credentialRow);
                        // Writes the changed DataObject back through the persistence layer.
                        CommonUtil.getPersistence().update(credentialDAO);
                    }
                    retVal = true;
                    EmpUtil.log(Level.INFO, "validateAndUpdateCredential method ends..." + retVal);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return retVal;
    }

    /**
     * Asks the EMC dependency handler's checkEMCInstallation action about this organisation. Any
     * failure counts as not installed, which selects the non-EMS privilege row.
     */
    private static boolean isEMSInstalled(Long orgID) {
        boolean retVal = false;
        try {
            HashMap<String, Object> inputs = new HashMap<String, Object>();
            inputs.put("orgId", orgID);
            retVal = DependencyChecker.getInstance().getHandler("EMC").checkActions("checkEMCInstallation", inputs);            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * True only with two or more domains; one, none or a failed lookup gives false.
     */
    private static boolean isMultipleDomain(Long orgID) {
        boolean retVal = false;
        try {
            if (DomainUtil.getAllDomains(orgID).size() > 1) {
                retVal = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * checkStatus reports an unmet dependency by throwing DependencyException, which carries
     * whether data was collected once. If it returns normally the result is false. Exceptions of
     * other types propagate to the caller.
     */
    private static boolean isMapiDataCollected(Long orgID) throws Exception {
        boolean retVal = false;
        try {
            DependencyHandler handler = DependencyChecker.getInstance().getHandler("MAPI");
            handler.checkStatus(orgID, null);
        } catch (DependencyException de) {
            // If its not the first data collection. 
            retVal = de.getDataCollectedOnce();
        }

        return retVal;
    }

    /**
     * True when any ServerStatusTable row of this server type has STATUS true. A query failure
     * also returns true, so an error hides the credential update option rather than showing it.
     */
    private static boolean isAuditDataCollected(ServerType serverType) {
        try {
            Criteria serverTypeCri = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_TYPE"), serverType.toString(), QueryConstants.EQUAL);

            Criteria statusCri = new Criteria(Column.getColumn("ServerStatusTable", "STATUS"), true, QueryConstants.EQUAL);
            DataObject statusDAO = CommonUtil.getPersistence().get("ServerStatusTable", serverTypeCri.and(statusCri));
            if (!statusDAO.isEmpty()) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Resolves the account the same way as getRequiredPrivilege(Long), but returns all of its
     * group names instead of only the missing privileges.
     */
    public static List<String> getMembership(Long orgID) throws Exception {

        EmpUtil.log(Level.INFO, "PrivilegeHandler - getMembership method begins...");
        Properties credentials = new Properties();
        CredentialUtil.getOrganisationCredential(orgID, credentials);
        String userName = credentials.get("USER_NAME") != null ? credentials.get("USER_NAME").toString() : System.getProperty("user.name");
        Properties domainDetails = new Properties();
        DomainUtil.getDomainDetails(credentials.get("DOMAIN_NAME").toString(), true, domainDetails);
        List<String> acquiredPrivilege = getAcquiredPrivilege(userName, domainDetails);
        EmpUtil.log(Level.INFO, "PrivilegeHandler - getMembership - userName : " + userName);
        EmpUtil.log(Level.INFO, "PrivilegeHandler - getMembership method ends...");
        return acquiredPrivilege;
    }
}
