/*
 * Checks product user credentials against AAA account data loaded through AuthDBUtil for the
 * "System" service. A password check hashes the given password with the stored salt and algorithm
 * through AuthUtil and compares the result with the stored hash. Failures throw an Exception whose
 * message is a code, and the catch blocks replace it with the string form of ADSErrorHandler's
 * error object. isProductSuperAdmin builds on isValidProductUser and then looks for any role in
 * RoleConstants.SUPER_ADMIN_ROLES; isValidUser applies the same checks to any domain and can hand
 * off to the overridable authenticateADUser.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.delegation.role.RoleConstants;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.List;
import java.util.logging.Logger;

/**
 * This class is used to authenticate the product users using the encrypted java hashed passwords
 */
public class  ADSProductAuthenticator {

    protected static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Service name passed to every account lookup; protected so subclasses can read or change it.
     */
    protected static String service = "System";

    /**
     * True only if the credentials validate and the authorized roles hold at least one super-admin
     * role; a valid user without one gets false. Bad credentials arrive as the exception from
     * isValidProductUser, which returns true or throws.
     */
    public Boolean isProductSuperAdmin(String loginName, String password) throws Exception {
        try {
            if (isValidProductUser(loginName, password)) {
                // The account is loaded again after validation to read its roles.
                DataObject accountDO = AuthDBUtil.getAccountDO(loginName,  service, CommonUtil.getApplicationDomainName());
                List<String> rolesList = AuthDBUtil.getAuthorizedRoles(accountDO);
                for (String superAdminRole : RoleConstants.SUPER_ADMIN_ROLES) {
                    if (rolesList.contains(superAdminRole)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            throw (e);
        }
        return false;

    }

    public Boolean isValidProductUser(String loginName, String password) throws Exception {
        try {

            Row passwordRow = null;
            // Always looks up the application domain; isValidUser is the form that takes a domain.
            DataObject accountDO = AuthDBUtil.getAccountDO(loginName, service, CommonUtil.getApplicationDomainName());
            if (accountDO == null) {
                throw new Exception("00001000");
            }
            if (!accountDO.containsTable("AaaAccount")) {
                throw new Exception("00001000");
            } else if (!accountDO.containsTable("AaaPassword")) {
                throw new Exception("00001000");
            }
            Row pstatsRow = accountDO.getRow("AaaPasswordStatus");
            // An account whose password status is BADLOGIN is rejected before any password
            // comparison.
            if (pstatsRow != null && pstatsRow.get("STATUS").equals("BADLOGIN")) {
                throw new Exception("00002000");
            }
            passwordRow = accountDO.getFirstRow("AaaPassword");
            String passwordFromDb = (String) passwordRow.get("PASSWORD");
            String salt = (String) passwordRow.get("SALT");
            String algorithm = (String) passwordRow.get("ALGORITHM");
            // Hashes the given password with the row's own salt and algorithm, so the comparison
            // below is hash against hash.
            String encPassword  = AuthUtil.getEncryptedPassword(password, salt, algorithm);
            if (!passwordFromDb.equals(encPassword)) {
                throw new Exception("00003000");
            } else {
                return true;
            }
        } catch (Exception e) {
            // Every failure, coded or from the database layer, is rethrown with ADSErrorHandler's
            // error object as the message; the original exception is not attached as the cause.
            throw new Exception(ADSErrorHandler.getErrorObject(e.getMessage()).toString());
        }
    }

    /**
     * Checks an Active Directory password; here there is no directory to ask, so it always fails
     * with the bad-password code. Products that reach AD override it.
     */
    public boolean authenticateADUser(String loginName, String password, String domainName) throws Exception {
        throw new Exception("00003000");
    }

    /**
     * Like isValidProductUser, for the AAA account of loginName in domainName. Unless
     * skipPasswordCheck is set, the password is compared with the stored hash for the application
     * domain, and checked by authenticateADUser for any other domain.
     */
    public Boolean isValidUser(String loginName, String password, String domainName, boolean skipPasswordCheck) throws Exception {
        try {
            DataObject accountDO = AuthDBUtil.getAccountDO(loginName, service, domainName);
            if (accountDO == null || !accountDO.containsTable("AaaAccount")) {
                throw new Exception("00001000");
            }
            Row pstatsRow = accountDO.getRow("AaaPasswordStatus");
            // Putting the constant first means a null STATUS simply fails the test.
            if (pstatsRow != null && "BADLOGIN".equals(pstatsRow.get("STATUS"))) {
                throw new Exception("00002000");
            }
            // With skipPasswordCheck only existence and status are checked, and the password
            // argument is unused.
            if (skipPasswordCheck) {
                return true;
            }
            // Accounts outside the application domain are checked by authenticateADUser instead of
            // a stored hash; in this class that call throws.
            if (!CommonUtil.getApplicationDomainName().equals(domainName)) {
                return authenticateADUser(loginName, password, domainName);
            }
            if (!accountDO.containsTable("AaaPassword")) {
                throw new Exception("00001000");
            }
            Row passwordRow = accountDO.getFirstRow("AaaPassword");
            String encPassword = AuthUtil.getEncryptedPassword(password, (String) passwordRow.get("SALT"), (String) passwordRow.get("ALGORITHM"));
            if (!passwordRow.get("PASSWORD").equals(encPassword)) {
                throw new Exception("00003000");
            }
            return true;
        } catch (Exception e) {
            // Whatever authenticateADUser throws is converted here too.
            throw new Exception(ADSErrorHandler.getErrorObject(e.getMessage()).toString());
        }
    }

}
