package com.calvodex.o365.server.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import javax.security.auth.login.LoginException;

/**
 * Checks the password of a product (local) account against its stored hash, the way the
 * framework's own login module does.
 */
public class MickeyAuthenticator {

	/**
	 * True when the password hashes, with the stored salt and algorithm, to the stored password.
	 * Otherwise throws LoginException with the invalid user name or password key.
	 */
	public static boolean authenticate(String loginName, String password, String domainName, String serviceName) throws LoginException {
		try {
			DataObject accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
			if (accountDO != null && accountDO.containsTable("AaaPassword") && password != null) {
				Row passwordRow = accountDO.getFirstRow("AaaPassword");
				String stored = (String) passwordRow.get("PASSWORD");
				String encrypted = AuthUtil.getEncryptedPassword(password, (String) passwordRow.get("SALT"), (String) passwordRow.get("ALGORITHM"));
				if (stored != null && stored.equals(encrypted)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		throw new LoginException("o365.login.authentication_error_invalid_username_password");
	}
}
