/*
 * Holds the admin password actions. When main gets the argument restorePassword, it writes a fixed
 * hash and salt straight into the 'admin' login's password row with SQL. The two changePassword
 * overloads take the service name from the current session's credential and pass the change on to
 * AuthUtil.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.QueryUtil;

import java.io.PrintWriter;

public class ChangePasswordHandler {

	public static void main(String[] args) throws Exception{
  		if(args.length > 0 && null != args[0] && args[0].equals("restorePassword")){
  			restorePassword();
  		}
  	}

	// Resets the default admin account's password back to 'admin'
	private static void restorePassword() throws Exception{
		PrintWriter pw = new PrintWriter(System.out, true);
		try {
			// The nested subqueries go from AAALogin to AAAAccount to AAAAccPassword to reach the
			// single AAAPassword row. The domain name comes from the application setting and is
			// put into the SQL text.
			String query = "update  AAAPassword SET  PASSWORD='Ok9/TiU3MyTL9WXKngktTV==',SALT='12345678' where password_id= (select PASSWORD_ID from AAAAccPassword where ACCOUNT_ID=(select ACCOUNT_ID from AAAAccount where LOGIN_ID=(select LOGIN_ID from AAALogin where NAME='admin' and DOMAINNAME='"+CommonUtil.getApplicationDomainName()+"')))";
			QueryUtil.executeQuery(query);
			pw.println("Password Changed to 'admin'.");
		} catch (Exception e) {
			pw.println("Password not Changed."+e);
			throw new Exception(e);
		}
	}

	public static void changePassword(String oldPass, String newPass) throws Exception {
		// Login, service and domain all come from the session, so this overload changes only the
		// caller's own password.
		Credential credential = AuthUtil.getUserCredential();
		String serviceName = credential.getServiceName();
		String loginName = credential.getLoginName();
		String domainName = credential.getDomainName();
		AuthUtil.changePassword(loginName, serviceName, oldPass, newPass, domainName);
	}

	public static void changePassword(String loginName, String domainName, String oldPass, String newPass) throws Exception {
		// Only the service name comes from the session; the login and domain come from the caller,
		// so any named account can be targeted.
		Credential credential = AuthUtil.getUserCredential();
		String serviceName = credential.getServiceName();
		AuthUtil.changePasswordForUser(loginName, serviceName, oldPass, newPass, domainName);
	}
}
