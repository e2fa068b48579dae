/*
 * Authenticates a login either against locally stored password hashes or against a directory
 * server, then prepares the HTTP session. authenticate splits the login into user and domain, and
 * the domain then picks the path: the ERP_AUTHENTICATION domain compares hashes, while any other
 * domain binds through the superclass. Both paths run isValidAccount first. After success,
 * setSessionAttributes stores the login id, applies date and time formats and sets the idle
 * timeout. Error messages stay resource bundle keys until authenticate translates them.
 */
package com.calvodex.erp.server.authentication;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.lm.ADAuthenticator;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class EMPADAuthenticator extends ADAuthenticator {
	
	public static final String ERP_AUTHENTICATION="ERP Authentication"; // Domain name used for normal (non-domain) authentication accounts.
	
	/**
	 * loginName, domainName, password, serviceName, request, accountDO and logger are not declared
	 * here and come from the superclass; this method rewrites loginName and domainName in place.
	 */
	@SuppressWarnings("unchecked")
	public boolean authenticate() throws LoginException {
		
		EmpUtil.emplog(2, "Authentication Started...");

		boolean result = false;
		ResourceBundle rb =ResourceBundleMgr.getInstance().getBundle(request);		
		
		
		int backSlashindex = loginName.indexOf("\\");
		int atIndex = loginName.indexOf("@");

		if (backSlashindex != -1) {
			domainName = loginName.substring(0, backSlashindex);
			loginName = loginName.substring(backSlashindex+1);

			try{
				Persistence per = (Persistence) BeanUtil.lookup("Persistence");
				Criteria c = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName.toUpperCase(), 0,false);
				DataObject dao= per.get("Domains",c);
				Row rw=dao.getRow("Domains");
				domainName=(String) rw.get("DOMAIN_NAME");
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if(atIndex != -1) {
			domainName = loginName.substring(atIndex+1);
			loginName = loginName.substring(0, atIndex);
		}
		
		EmpUtil.emplog(1, "User Name : "+loginName);
		EmpUtil.emplog(1, "Domain Name : "+domainName);		

		if (domainName.equals(ERP_AUTHENTICATION)){
			
			EmpUtil.emplog(2, "Normal Authentication");
			
			logger.log(Level.INFO, "Authenticate invoked with loginName [{0}]",loginName);
			
			Row passwordRow=null;
						
			try {
				accountDO = UserHandler.getAccountDO(loginName,serviceName, ERP_AUTHENTICATION);					
				 isValidAccount(accountDO);

				Row pwdRow = accountDO.getFirstRow("AaaPassword");
				String pwdFrmDB=(String)pwdRow.get("PASSWORD");
				String salt = (String)pwdRow.get("SALT");
				// The supplied password is hashed with the stored salt and algorithm, and the
				// result must equal the stored hash exactly.
				String encPwd = AuthUtil.getEncryptedPassword(password, salt, (String)pwdRow.get("ALGORITHM"));
				result=pwdFrmDB.equals(encPwd);
				if(!result) { 
					// The message is a bundle key; the catch below resolves it to localized text,
					// as it does for keys thrown by isValidAccount.
					throw new LoginException("erp.login.authentication_error_invalid_loginName_or_password");
				}
			} catch (DataAccessException dae) {		
				dae.printStackTrace();
				throw new LoginException(rb.getString("erp.login.authentication_error_invalid_loginName_or_password"));
			} catch (LoginException e) {
				throw new LoginException(rb.getString(e.getMessage()));
			}
		}else{
			
			EmpUtil.emplog(2, "Domain Authentication");
			
			String serverName= DefaultGatheringUtil.getGCNameForNetBiosName(domainName);
			
			EmpUtil.emplog(1, "Server Name : "+serverName);
			
			try {
				accountDO = UserHandler.getAccountDO(loginName,serviceName, domainName);
					isValidAccount(accountDO);				
					try {
						result=super.authenticateUser(serverName, domainName, loginName, password, false);						
					}catch (Exception e) {
						e.printStackTrace();
					}
					if(!result) {		
						throw new LoginException("erp.login.authentication_error_invalid_loginName_or_password");
					}	
			}catch (DataAccessException dae) {		
				dae.printStackTrace();
				throw new LoginException(rb.getString("erp.login.authentication_error_invalid_loginName_or_password"));
			} catch (LoginException e) {
				throw new LoginException(rb.getString(e.getMessage()));
			}
		}

		try {
			// Runs only after either path succeeded. A message that is a bundle key is translated;
			// any other message, including null, passes through unchanged.
			setSessionAttributes(accountDO, request);
		} catch (LoginException e) {
			String msg = e.getMessage();
			throw new LoginException(msg != null && rb.containsKey(msg) ? rb.getString(msg) : msg);
		}

		return result;

		
	}
	/**
	 * Validates the fetched account data object; also used by the SSO login.
	 * 
	 * @param accountDO
	 * @return
	 * @throws LoginException
	 */
	public static boolean isValidAccount(DataObject accountDO) throws LoginException {		
		// Returns true or throws. The checks run in order, so the first missing table, a DISABLED
		// status, or an algorithm other than MD5 or bcrypt decides the message key. The keys are
		// left untranslated for callers to resolve.
		try {
			
			if (accountDO == null)
				throw new PAMException(
						"erp.login.authentication_error_account_DO_fetched_is_null");
			
			if (!accountDO.containsTable("AaaAccount"))
				throw new LoginException("erp.login.authentication_error_no_such_account_configured_for_the_user");
			
			if (!accountDO.containsTable("AaaPassword"))
				throw new LoginException("erp.login.authentication_error_no_password_configured_for_this_account");
			
			if (!accountDO.containsTable("AaaUserStatus"))
				throw new LoginException("erp.login.authentication_error_no_such_user_is_configured");
			Row userStatusRow = accountDO.getRow("AaaUserStatus");
			String userStatus = (String) userStatusRow.get("STATUS");

			if ("DISABLED".equalsIgnoreCase(userStatus))
				throw new LoginException("erp.login.authentication_error_user_is_disabled_in_exchange_reporter_plus");
			Row passwordRow = accountDO.getFirstRow("AaaPassword");
			String algorithm = (String) passwordRow.get("ALGORITHM");
			
			if (algorithm == null || (!algorithm.equals("MD5") && ! algorithm.equals("bcrypt"))) {
				throw new PAMException(
						"erp.login.authentication_error_unknown_algorithm_only_MD5_is_supported");
			}
		} catch (DataAccessException dae) {
			// A data access failure while reading the rows is reported as an unconfigured account.
			dae.printStackTrace();
			throw new LoginException("erp.login.authentication_error_no_such_account_configured_for_the_user");
		}

		return true;
	}
	public static void setSessionAttributes(DataObject accountDO,HttpServletRequest request) throws LoginException{
		// The login id is stored under AAA_LOGIN_ID and then drives the format and timeout
		// lookups. Any failure, including a missing AaaLogin row, becomes a LoginException
		// carrying the original message.
		HttpSession session = request.getSession();
		try {
			Row loginRow = accountDO.getRow("AaaLogin");
			Long loginId = (Long)loginRow.get("LOGIN_ID");
			session.setAttribute("AAA_LOGIN_ID", loginId);

			setDateTimeFormats(loginId);
			setSessionExpiryTime(request, loginId);
		} catch (Exception e) {
			throw new LoginException(e.getMessage());
		}
	}
	/**
	 * set the session expiry time(in minutes)
	 * @param request
	 * @param loginId
	 */
	public static void setSessionExpiryTime(HttpServletRequest request,Long loginId) {
		HttpSession session = request.getSession();
		String timeOut = DateTimeFormatUtil.getSessionExpiryTime(loginId);
		int sessionTime = Integer.parseInt(timeOut);
		// The value is configured in minutes, so "30" gives 1800 seconds. Zero or negative values
		// pass unchanged, which the Servlet API treats as no timeout: "-1" stays -1, and the log
		// shows -1/60 = 0 mins. A non-numeric value throws NumberFormatException.
		if(sessionTime > 0) {
			sessionTime = sessionTime * 60; 	// Converting into seconds
		}
		session.setMaxInactiveInterval(sessionTime);
		logger.log(Level.INFO,"Maximum idle time for the session" + loginId +" will be "+sessionTime/60 +" mins");
	}
	public static void setDateTimeFormats(Long loginId){
		Hashtable dateTimeFormats = DateTimeFormatUtil.getDateTimeFormats(loginId);
		String dateFormat = (String)dateTimeFormats.get("dateFormat");
		String timeFormat = (String)dateTimeFormats.get("timeFormat");
		TimeUtil.setDateFormat(dateFormat);
		TimeUtil.setTimeFormat(timeFormat);
	}

}
