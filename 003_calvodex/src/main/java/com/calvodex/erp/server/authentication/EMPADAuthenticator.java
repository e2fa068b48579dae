/*
 * Authenticates a login either against the product's own password store or against Active
 * Directory, building on ADAuthenticator. It first splits the inherited loginName into user and
 * domain, and the domain then chooses the branch. Both branches load the account object, require
 * its account and status rows, and reject disabled users. The local branch compares salted MD5
 * hashes, while the domain branch hands the password to the superclass check against the domain's
 * global catalog server. Failures raise LoginException with a message localized to the request's
 * locale.
 */
package com.calvodex.erp.server.authentication;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.lm.ADAuthenticator;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;

public class EMPADAuthenticator extends ADAuthenticator {
	
	public EMPADAuthenticator() {

	}

	
	/**
	 * Reads and rewrites the inherited loginName and domainName fields and sets the inherited
	 * accountDO, so the split below must run before either branch uses them.
	 */
	@Override
	public boolean authenticate() throws LoginException {
		
		EmpUtil.emplog(2, "Authentication Started...");
		
		boolean result = false;
		
		final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(
				request.getLocale());
		// A backslash wins over an at sign: "CORP\jdoe" gives domain CORP and user jdoe, while
		// "jdoe@corp" gives domain corp and user jdoe; a name with neither keeps the domain
		// already set.
		int backSlashindex = loginName.indexOf("\\");
		int atIndex = loginName.indexOf("@");
		if (backSlashindex != -1) {
			domainName = loginName.substring(0, backSlashindex);
			loginName = loginName.substring(backSlashindex + 1);
			try {
				// The NetBIOS prefix is replaced by the DOMAIN_NAME of the Domains row whose
				// NetBIOS name matches it upper-cased; if the lookup fails, the trace is printed
				// and the NetBIOS name stays as the domain.
				Persistence per = (Persistence)BeanUtil.lookup("Persistence");
				Criteria c = new Criteria(Column.getColumn("Domains","DOMAIN_NETBIOS_NAME"), domainName.toUpperCase(),0,false);
				DataObject dao = per.get("Domains",c);
				Row rw = dao.getRow("Domains");
				domainName = (String) rw.get("DOMAIN_NAME");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (atIndex != -1) {
			domainName = loginName.substring(atIndex + 1);
			loginName = loginName.substring(0, atIndex);
		}
		
		EmpUtil.emplog(1, "User Name : " + loginName);
		EmpUtil.emplog(1, "Domain Name : " + domainName);
		
		// The reserved name "ERP Authentication" selects the product's own password store; any
		// other domain goes to the directory branch.
		if(domainName.equals("ERP Authentication")) {
			
			EmpUtil.emplog(2, "Normal Authentication");
		logger.log(Level.INFO, "Authenticate invoked with loginName [{0}]",
				loginName);
		Row passwordRow = null;
		try {
			accountDO = AuthDBUtil.getAccountDO(loginName, serviceName);
			if (accountDO == null) {
				throw new PAMException(
						rb
								.getString("erp.login.authentication_error_account_DO_fetched_is_null"));
			}
			// Each required table must be present in the account object, and a missing one ends
			// the login with its own localized message before any row is read.
			if (!accountDO.containsTable("AaaAccount")) {
				throw new LoginException(
						rb
								.getString("erp.login.authentication_error_no_such_account_configured_for_the_user"));
			}
			if (!accountDO.containsTable("AaaPassword")) {
				throw new LoginException(
						rb
								.getString("erp.login.authentication_error_no_password_configured_for_this_account"));
			}
			if (!accountDO.containsTable("AaaUserStatus")) {
				throw new LoginException(
						rb
								.getString("erp.login.authentication_error_no_such_user_is_configured"));
			}
			Row userStatusRow = accountDO.getRow("AaaUserStatus");
			String userStatus = (String) userStatusRow
					.get("STATUS");
			// The status match ignores case, so any casing of DISABLED blocks the login before the
			// password is checked.
			if ("DISABLED".equalsIgnoreCase(userStatus)) {
				throw new LoginException(
						rb
								.getString("erp.login.authentication_error_user_is_disabled_in_exchange_reporter_plus"));
			}
			passwordRow = accountDO.getFirstRow("AaaPassword");
			String passwordFromDb = (String) passwordRow
					.get("PASSWORD");
			String salt = (String) passwordRow.get("SALT");
			String algorithm = (String) passwordRow
					.get("ALGORITHM");
			// A null algorithm is rejected as well as any value other than MD5.
			if (algorithm == null
					|| !algorithm.equals("MD5")) {
				throw new PAMException(
						rb
								.getString("erp.login.authentication_error_unknown_algorithm_only_MD5_is_supported"));
			}
			// The typed password is hashed with the stored salt and compared as a string to the
			// stored hash; a mismatch throws, so true is returned only on an exact match.
			String encPassword = AuthUtil.getEncryptedPassword(password, salt);
			result = passwordFromDb.equals(encPassword);
			if (!result) {
				logger.log(Level.FINEST, "Comparing encrypted passwords : ");
				throw new LoginException(
						rb
								.getString("erp.login.authentication_error_invalid_loginName_or_password"));
			}
		} catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		} else {
			
			EmpUtil.emplog(2, "Domain Authentication");
			
			DefaultGatheringUtil df = new DefaultGatheringUtil();
			// The domain's global catalog server name is passed to the superclass check below.
			String serverName = df.getGCName(domainName);
			
			EmpUtil.emplog(1, "Server Name : " + serverName);
			
			try {
				// The account lookup is also scoped to the domain, and no AaaPassword row is
				// required because the directory checks the password.
				accountDO = AuthDBUtil.getAccountDO(loginName, serviceName,domainName);
				if (accountDO == null) {
					throw new PAMException(
							rb
									.getString("erp.login.authentication_error_account_DO_fetched_is_null"));
				}
				if (!accountDO.containsTable("AaaAccount")) {
					throw new LoginException(
							rb
									.getString("erp.login.authentication_error_no_such_account_configured_for_the_user"));
				}
				if (!accountDO.containsTable("AaaUserStatus")) {
					throw new LoginException(
							rb
									.getString("erp.login.authentication_error_no_such_user_is_configured"));
				}
				Row userStatusRow = accountDO.getRow("AaaUserStatus");
				String userStatus = (String) userStatusRow
						.get("STATUS");
				if ("DISABLED".equalsIgnoreCase(userStatus)) {
					throw new LoginException(
							rb
									.getString("erp.login.authentication_error_user_is_disabled_in_exchange_reporter_plus"));
				}
				// Any exception from the directory check is printed and leaves result false, which
				// then becomes the invalid-password LoginException.
				try {
					result = super.authenticateUser(serverName, domainName, loginName, password,false);
				}catch(Exception e){
					e.printStackTrace();
				}
				if (!result) {
					throw new LoginException(
							rb
									.getString("erp.login.authentication_error_invalid_loginName_or_password"));
				}
			} catch (DataAccessException dae) {
				dae.printStackTrace();
			}
		}
		// False is returned only after a DataAccessException was caught; the other paths that
		// leave result false throw instead.
		return result;
	}
	
}
