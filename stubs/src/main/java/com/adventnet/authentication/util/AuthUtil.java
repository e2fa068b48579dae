// Stand-in for the maker's authentication framework (com.adventnet.authentication.util.AuthUtil): the current request's
// Credential (a ThreadLocal the host's servlet filter sets with setUserCredential and clears with flushCredentials),
// password hashing for the AaaPassword table (bcrypt through jbcrypt, where SALT holds the bcrypt salt or names the
// stored hash that carries it; otherwise Base64 of the named digest, MD5 by default, of password + SALT), password changes and reversible encryption.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.framework.utils.crypto.CryptoUtil;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import org.mindrot.jbcrypt.BCrypt;

public class AuthUtil {
    private static final ThreadLocal<Credential> CURRENT = new ThreadLocal<>();

    public static Credential getUserCredential() { return CURRENT.get(); }
    public static void setUserCredential(Credential credential) { CURRENT.set(credential); }
    public static void flushCredentials() { CURRENT.remove(); }

    /** The stand-in's WritableCredential already is a Credential. */
    public static Credential transform(WritableCredential credential) { return credential; }

    public static Object createInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** AaaLogin.USER_ID of the login (name and domain compared ignoring case); throws when there is no such login. */
    public static Long getUserId(String loginName, String domainName) throws Exception {
        DataObject d = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
            .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false)));
        Row r = d.getFirstRow("AaaLogin");
        if (r == null) throw new Exception("No user " + loginName + " in domain " + domainName);
        return (Long) r.get("USER_ID");
    }

    /** The algorithm of the stored password with this SALT (as its writer stored it); for a new salt, bcrypt for a bcrypt salt ($2a$...), else MD5. */
    public static String getEncryptedPassword(String password, String salt) {
        return getEncryptedPassword(password, salt, storedAlgorithm(salt));
    }

    private static String storedAlgorithm(String salt) {
        try {
            DataObject d = DataAccess.get("AaaPassword", new Criteria(Column.getColumn("AaaPassword", "SALT"), salt, QueryConstants.EQUAL));
            if (!d.isEmpty() && d.getFirstRow("AaaPassword").get("ALGORITHM") != null) return (String) d.getFirstRow("AaaPassword").get("ALGORITHM");
        } catch (Exception e) {
            // no stored password to follow
        }
        return salt != null && salt.startsWith("$2") ? "bcrypt" : "MD5";
    }

    /** The value stored in AaaPassword.PASSWORD for this password, SALT and ALGORITHM; null when they cannot be hashed. */
    public static String getEncryptedPassword(String password, String salt, String algorithm) {
        if (password == null) return null;
        try {
            if ("bcrypt".equalsIgnoreCase(algorithm)) return BCrypt.hashpw(password, salt.startsWith("$2") ? salt : storedBcryptHash(salt));
            MessageDigest md = MessageDigest.getInstance(algorithm == null ? "MD5" : algorithm);
            return Base64.getEncoder().encodeToString(md.digest((password + (salt == null ? "" : salt)).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /** A SALT that is not a bcrypt salt holds it in a form only the maker's library reads (ResetERPPassword writes one):
     *  the bcrypt salt is then the one that the hash stored with that SALT carries. */
    private static String storedBcryptHash(String salt) throws Exception {
        DataObject d = DataAccess.get("AaaPassword", new Criteria(Column.getColumn("AaaPassword", "SALT"), salt, QueryConstants.EQUAL)
            .and(new Criteria(Column.getColumn("AaaPassword", "ALGORITHM"), "bcrypt", QueryConstants.EQUAL)));
        return d.isEmpty() ? salt : (String) d.getFirstRow("AaaPassword").get("PASSWORD");
    }

    /** Changes the login's password after checking the old one. */
    public static void changePassword(String loginName, String serviceName, String oldPassword, String newPassword, String domainName) throws Exception {
        setPassword(loginName, serviceName, domainName, oldPassword, newPassword, true);
    }

    /** Changes another login's password; the old one is checked only when given. */
    public static void changePasswordForUser(String loginName, String serviceName, String oldPassword, String newPassword, String domainName) throws Exception {
        setPassword(loginName, serviceName, domainName, oldPassword, newPassword, oldPassword != null);
    }

    private static void setPassword(String loginName, String serviceName, String domainName, String oldPassword, String newPassword, boolean check) throws Exception {
        Row account = AuthDBUtil.getAccountDO(loginName, serviceName, domainName).getFirstRow("AaaPassword");
        if (account == null) throw new Exception("No password is configured for " + loginName + " in domain " + domainName);
        DataObject d = DataAccess.get("AaaPassword", new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), account.get("PASSWORD_ID"), QueryConstants.EQUAL));
        Row pwd = d.getFirstRow("AaaPassword");
        String salt = (String) pwd.get("SALT"), algorithm = (String) pwd.get("ALGORITHM");
        if (check && !String.valueOf(pwd.get("PASSWORD")).equals(getEncryptedPassword(oldPassword, salt, algorithm)))
            throw new Exception("The old password is incorrect");
        String hash = getEncryptedPassword(newPassword, salt, algorithm);
        if (hash == null) throw new Exception("Cannot hash the password with algorithm " + algorithm);
        pwd.set("PASSWORD", hash);
        d.updateRow(pwd);
        DataAccess.update(d);
    }

    public static String encryptString(String plain) { return CryptoUtil.encrypt(plain); }
    public static String decryptString(String encrypted) { return CryptoUtil.decrypt(encrypted); }
}
