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

/**
 * Has only static methods and no fields, so calls share no in-memory state; data moves through the
 * persistence layer and the organization's stored credential.
 */
public class PrivilegeHandler
{

    /**
     * Returns the list of additional privileges needed by the organization's
     * configured user
     *
     * @param orgID
     * @return {@link List} of additional privileges
     */
    public static List<String> getRequiredPrivilege(Long orgID) throws Exception
    {
        Properties credentials = new Properties();
        // Fills the empty Properties in place; DOMAIN_NAME must then be present, because calling
        // toString on a missing value throws a NullPointerException that this method passes on.
        CredentialUtil.getOrganisationCredential(orgID, credentials);
        Properties domainDetails = new Properties();
        DomainUtil.getDomainDetails(credentials.get("DOMAIN_NAME").toString(), true, domainDetails);
        String userName = "";
        if (credentials.get("USER_NAME") != null)
        {
            userName = credentials.get("USER_NAME").toString();
        }
        else
        {
            // With no stored user, the account running the server process is checked instead.
            userName = System.getProperty("user.name");
        }
        return getRequiredPrivilege(userName, domainDetails, orgID);
    }

    /**
     * Returns the list of additional privileges needed by the given user
     *
     * @param userName
     * @param domainDetails
     * @param orgID
     * @return {@link List} of additional privileges
     */
    public static List<String> getRequiredPrivilege(String userName, Properties domainDetails, Long orgID) throws Exception
    {
        EmpUtil.logging(Level.INFO, "PrivilegeHandler.getRequiredPrivilege begins", "audit");
        List<String> requiredPrivilege = new ArrayList<String>();
        // The helper results go straight into the query, and each helper returns false on error,
        // so a failed check looks like no EMS or a single domain.
        Criteria privilegeCriteria = new Criteria(Column.getColumn("AuditPrivileges", "IS_EMS_INSTALLED"), isEMSInstalled(orgID), QueryConstants.EQUAL);
        Criteria multiDomainCriteria = new Criteria(Column.getColumn("AuditPrivileges", "IS_MULTI_DOMAIN"), isMultipleDomain(orgID), QueryConstants.EQUAL);
        DataObject auditPrivilegesDAO = CommonUtil.getPersistence().get("AuditPrivileges", multiDomainCriteria.and(privilegeCriteria));
        // Only the first matching row is read; with no row the list stays empty, which callers see
        // as nothing required.
        Row row = auditPrivilegesDAO.getFirstRow("AuditPrivileges");
        if (row != null)
        {
            String auditPrivilegeStr = (String) row.get("REQUIRED_PRIVILEGE");
            // For example, a stored value "A;B;C" with acquired groups [B] gives a result of [A,
            // C].
            String[] auditPrivileges = auditPrivilegeStr.split(";");
            int length = auditPrivileges.length;
            // Group membership is fetched once, before the loop, rather than once for each
            // privilege.
            List<String> acquiredPrivilege = getAcquiredPrivilege(userName, domainDetails);
            for (int i = 0; i < length; i++)
            {
                // List.contains uses String.equals, so a privilege counts as held only when a
                // group name matches it exactly, including case.
                if (!acquiredPrivilege.contains(auditPrivileges[i]))
                {
                    requiredPrivilege.add(auditPrivileges[i]);
                }
            }
        }
        EmpUtil.logging(Level.INFO, "PrivilegeHandler.getRequiredPrivilege ends" + requiredPrivilege, "audit");
        return requiredPrivilege;
    }

    /**
     * Returns the names of the groups the user is a member of
     *
     * @param userName
     * @param domainCredentials
     * @return {@link List} of group names
     */
    public static List<String> getAcquiredPrivilege(String userName, Properties domainCredentials)
    {
        List<String> retVal = new ArrayList<String>();
        try
        {
            EmpUtil.logging(Level.INFO, "PrivilegeHandler.getAcquiredPrivilege starts...", "audit");
            // The NativeException is handed to the gathering call and is not read again here.
            NativeException ne = new NativeException();
            // Three attributes are requested, but only "name" is used below.
            ArrayList<String> attributes = new ArrayList<String>();
            attributes.add("objectsid");
            attributes.add("distinguishedname");
            attributes.add("name");
            List<Properties> groupDetails = DefaultGatheringUtil.getGroupMembersForUser(userName, attributes, domainCredentials, ne);
            EmpUtil.logging(Level.INFO, "PrivilegeHandler.getAcquiredPrivilege..." + groupDetails, "audit");
            for (Iterator<Properties> groupDetailsIter = groupDetails.iterator(); groupDetailsIter.hasNext();)
            {
                Properties groupDetail = groupDetailsIter.next();
                EmpUtil.logging(Level.INFO, "PrivilegeHandler.getAcquiredPrivilege1..." + groupDetail.get("name").toString(), "audit");
                EmpUtil.logging(Level.INFO, "PrivilegeHandler.getAcquiredPrivilege2..." + groupDetail.getProperty("name"), "audit");
                // A group with no "name" throws a NullPointerException that the catch block below
                // absorbs; names already added are still returned.
                retVal.add(groupDetail.get("name").toString());
            }
            EmpUtil.logging(Level.INFO, "PrivilegeHandler.getAcquiredPrivilege ends..." + retVal, "audit");
        }
        catch (Exception ex)
        {
            // On any failure the caller gets an empty or partial list rather than an exception, so
            // getRequiredPrivilege then reports every configured privilege that isn't matched.
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns true if user credential updation is allowed
     *
     * @param orgID
     * @return (boolean) true if user credential updation is allowed
     */
    public static boolean showCredentialUpdateOption(Long orgID)
    {
        // The option is shown unless one of the checks below proves data has been collected.
        boolean retVal = true;
        try
        {
            // Checks run left to right and stop at the first true. An exception other than
            // DependencyException from the MAPI check skips the rest and leaves the option shown.
            if ((isMapiDataCollected(orgID)) || (isAuditDataCollected(ServerType.DomainController)) || (isAuditDataCollected(ServerType.ExchangeServer)))
            {
                retVal = false;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Sets the message informing about the user's credentials on the request
     *
     * @param request
     */
    public static void getPrivilegeMessage(HttpServletRequest request)
    {
        try
        {
            // A missing or non-numeric ORG_ID throws here; the catch block absorbs it and no
            // attributes are set.
            Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
            Properties credentials = new Properties();
            CredentialUtil.getOrganisationCredential(orgID, credentials);
            String userName = credentials.getProperty("USER_NAME");
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            if (userName != null)
            {
                // For DOMAIN_NAME "CORP" and USER_NAME "admin", the attribute becomes "CORP\admin"
                // including the surrounding double quotes.
                request.setAttribute("USER_NAME", "\"" + credentials.getProperty("DOMAIN_NAME") + "\\" + credentials.getProperty("USER_NAME") + "\"");
                request.setAttribute("MESSAGE", rb.getString("erp.audit.serverconfiguration.privilegepopup.credential_text"));
            }
            else
            {
                // No stored user name, so the server process account is shown with a message
                // saying no credential is available.
                request.setAttribute("USER_NAME", "\"" + System.getProperty("user.name") + "\"");
                request.setAttribute("MESSAGE", rb.getString("erp.audit.serverconfiguration.privilegepopup.credential_password_not_available_text"));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Validates the credential against AD and updates it in the database
     *
     * @param domainAndUserName
     * @param password
     * @param orgID
     * @return (boolean) true if the user was authenticated
     */
    public static Boolean validateAndUpdateCredential(String domainAndUserName, String password, Long orgID)
    {
        // Stays false when the organization row is missing, authentication fails or any exception
        // occurs.
        Boolean retVal = false;
        try
        {
            EmpUtil.logging(Level.INFO, "validateAndUpdateCredential method begins...", "audit");
            Criteria orgIDCriteria = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgID, QueryConstants.EQUAL);
            DataObject orgDAO = CommonUtil.getPersistence().get("Organizations", orgIDCriteria);
            Row orgRow = orgDAO.getFirstRow("Organizations");
            if (orgRow != null)
            {
                String domainName = "", userName = "";
                // The value is split at the first backslash, so "CORP\admin" gives domain "CORP"
                // and user "admin". Without a backslash, both stay empty strings.
                int backSlashindex = domainAndUserName.indexOf("\\");
                if (backSlashindex != -1)
                {
                    domainName = domainAndUserName.substring(0, backSlashindex);
                    userName = domainAndUserName.substring(backSlashindex + 1);
                }
                // A null USE_LDAPS value throws on unboxing, and the catch block turns that into a
                // false result.
                boolean isLDAPSEnabled = (Boolean) orgRow.get("USE_LDAPS");
                boolean authenticatADUser = DefaultGatheringUtil.authenticateADUser(domainName, userName, password, "false", null, isLDAPSEnabled);
                EmpUtil.logging(Level.FINE, "validateAndUpdateCredential authenticate user " + authenticatADUser, "audit");
                if (authenticatADUser)
                {
                    // The credential to overwrite is the one the organization row points to
                    // through CREDENTIAL_ID.
                    Criteria criIDCriteria = new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), orgRow.get("CREDENTIAL_ID"), QueryConstants.EQUAL);
                    DataObject criDAO = CommonUtil.getPersistence().get("CREDENTIALS", criIDCriteria);
                    Row criRow = criDAO.getFirstRow("CREDENTIALS");
                    if (criRow != null)
                    {
                        criRow.set("USER_NAME", userName);
                        criRow.set("DOMAIN_NAME", domainName);
                        criRow.set("PASSWORD", password);
                        // updateRow only marks the row as changed inside the DataObject; the
                        // persistence update on the next line is what writes it.
                        criDAO.updateRow(criRow);
                        CommonUtil.getPersistence().update(criDAO);
                    }
                    // The result reflects authentication only: it is true even when no CREDENTIALS
                    // row matched and nothing was stored.
                    retVal = true;
                    EmpUtil.logging(Level.INFO, "validateAndUpdateCredential method ends..." + retVal, "audit");
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns whether atleast one EMS is installed in the organization or not
     *
     * @param orgID
     * @return (boolean) if EMS is installed or not
     */
    private static boolean isEMSInstalled(Long orgID)
    {
        boolean retVal = false;
        try
        {
            HashMap<String, Object> inputs = new HashMap<String, Object>();
            inputs.put("orgId", orgID);
            // The "EMC" dependency handler answers through its "checkEMCInstallation" action,
            // which receives the organization ID under the key "orgId".
            retVal = DependencyChecker.getInstance().getHandler("EMC", null).checkActions("checkEMCInstallation", inputs, null);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns whether multiple domains are present within the organization or
     * not
     *
     * @param orgID
     * @return (boolean) if there is more than one domain
     */
    private static boolean isMultipleDomain(Long orgID)
    {
        boolean retVal = false;
        try
        {
            // More than one domain returned for the organization counts as multi-domain; an error
            // counts as a single domain.
            if (DomainUtil.getAllDomains(orgID, null).size() > 1)
            {
                retVal = true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns whether MAPI data is collected or not
     *
     * @param orgID
     * @return (boolean) if MAPI data is collected
     */
    private static boolean isMapiDataCollected(Long orgID) throws Exception
    {
        boolean retVal = false;
        try
        {
            DependencyHandler handler = DependencyChecker.getInstance().getHandler("MAPI", null);
            // The status comes back only through an exception: a normal return means false. Other
            // exception types reach the caller, as declared.
            handler.checkStatus(orgID, null);
        }
        catch (DependencyException de)
        {
            // The DependencyException carries whether MAPI data has been collected at least once.
            retVal = de.getDataCollectedOnce();
        }
        return retVal;
    }

    /**
     * Returns whether audit data is collected for the given server type or not
     *
     * @param serverType
     * @return (boolean) data is available or not; true if the check fails
     */
    private static boolean isAuditDataCollected(ServerType serverType)
    {
        try
        {
            // Matches status rows whose SERVER_TYPE equals the enum's toString value and whose
            // STATUS is true.
            Criteria serverTypeCri = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_TYPE"), serverType.toString(), QueryConstants.EQUAL);
            Criteria statusCri = new Criteria(Column.getColumn("ServerStatusTable", "STATUS"), true, QueryConstants.EQUAL);
            DataObject statusDAO = CommonUtil.getPersistence().get("ServerStatusTable", serverTypeCri.and(statusCri));
            if (!statusDAO.isEmpty())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Reached only after an exception, so a failed lookup counts as data collected and hides
        // the credential-update option.
        return true;
    }

    /**
     * Returns the actual privilege of the user
     *
     * @param orgID
     * @return {@link List} of actual privileges
     */
    public static List<String> getMembership(Long orgID) throws Exception
    {
        EmpUtil.logging(Level.INFO, "PrivilegeHandler - getMembership method begins...", "audit");
        Properties credentials = new Properties();
        CredentialUtil.getOrganisationCredential(orgID, credentials);
        // Uses the same user fallback as getRequiredPrivilege(Long), but returns the raw group
        // names without comparing them to the configured privileges.
        String userName = credentials.get("USER_NAME") != null ? credentials.get("USER_NAME").toString() : System.getProperty("user.name");
        Properties domainDetails = new Properties();
        // A missing DOMAIN_NAME throws a NullPointerException, which reaches the caller.
        DomainUtil.getDomainDetails(credentials.get("DOMAIN_NAME").toString(), true, domainDetails);
        List<String> acquiredPrivilege = getAcquiredPrivilege(userName, domainDetails);
        EmpUtil.logging(Level.INFO, "PrivilegeHandler - getMembership - userName : " + userName, "audit");
        EmpUtil.logging(Level.INFO, "PrivilegeHandler - getMembership method ends...", "audit");
        return acquiredPrivilege;
    }

}
