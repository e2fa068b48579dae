/*
 * Command-line tool that lists the groups a domain user belongs to, using a native library for the
 * lookup. main first calls initializeLogger, which must run before any logging because logger
 * starts null. It then gathers a global catalog or domain plus credentials, either from the
 * arguments or from the default organization row in a local MySQL database. Only when both are
 * found does it call checkGroupMemberships, which passes them to the native checkPrivileges and
 * logs the returned groups.
 */
package com.calvodex.erp.server.util;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PrivilegeCheck {
	
	private static Logger logger  = null;
	
	static{
		// Runs once when the class is loaded; if the native library cannot be found, loading the
		// class fails and no method here can be used.
		System.loadLibrary("CalvoDexExPrivilegeCheck");
	}

	// Native Method for Retrieving User Group Information
	private native List<String> checkPrivileges(String gc, Properties domainCredentials);
	
	/**
	 * Requires initializeLogger to have run first, otherwise logger is still null.
	 */
	public static void privilegelog(String message) {
		logger.log(Level.INFO, message);
	}

	public static void initializeLogger() {
		String productHome = System.getProperty("user.dir");
		String logDir = productHome + File.separator + ".." + File.separator + "logs";
		String logFilename = logDir + File.separator + "Privilege.txt";
		logger = Logger.getLogger(PrivilegeCheck.class.getName());
	}

	/**
	 * Failures are printed and not rethrown, including errors from the native call or a null group
	 * list, so main still ends normally.
	 */
	public static void checkGroupMemberships(String gc, Properties domainCredentials) {
		try {
			PrivilegeCheck pc = new PrivilegeCheck();
			List<String> groupList = pc.checkPrivileges(gc, domainCredentials);
			logger.log(Level.INFO, "UserName: " + domainCredentials.get("USER_NAME"));
			logger.log(Level.INFO, "DomainName: " + domainCredentials.get("DOMAIN_NAME"));
			if (!groupList.isEmpty()) {
				logger.log(Level.INFO, "The following are the list of groups in which the above user is a member:");
				for (int i = 0; i < groupList.size(); i++) {
					// The int sum is evaluated before string concatenation, so index 0 prints as
					// "1. ".
					logger.log(Level.INFO, i + 1 + ". " + groupList.get(i));
				}
			} else {
				logger.log(Level.INFO, "This user is not a member of any group");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		initializeLogger();
		logger.log(Level.INFO, "Starting privilege check...");
		String gc = null;
		Properties domainCredentials = new Properties();
		if (args.length > 0) {
			// Command Line Arguments
			logger.log(Level.INFO, "Checking Privilages for the User Supplied Credentials...");
			gc = args[0];					// GLOBAL_CATALOG_OR_DOMAIN
			String userNameString = args.length > 1 ? args[1] : "";// USER_NAME
			int backSlashindex = userNameString.indexOf("\\");
			String userName = "";
			String domainName = "";
	
			// Without a backslash or a third argument the properties stay empty, so the final
			// check skips the group lookup.
			if (backSlashindex != -1 && args.length > 2) {
				userName = userNameString.substring(backSlashindex + 1);
				domainName = userNameString.substring(0, backSlashindex);
	
				String password = args[2]; // Password of the above user
				// Set Credentials in Properties
				domainCredentials.put("USER_NAME", userName);
				domainCredentials.put("PASSWORD", password);
				domainCredentials.put("DOMAIN_NAME", domainName);
			} else {
				logger.log(Level.WARNING, "Invalid UserName Format");
			}
		} else {
			logger.log(Level.INFO, "Checking Privilages for the Default Organization Credentials...");
			// MySQL DB URL 
			String url = "jdbc:mysql://localhost:33309/";
			// Database name to access 
			String dbName = "erp";
			String driver = "com.mysql.jdbc.Driver";
			String userName = "root";
			String password = "";
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
			try {
				// Load the MySQL JDBC driver
				Class.forName(driver).newInstance();
				// Open a connection
				connection = DriverManager.getConnection(
						url + dbName, userName,	password);
				// Execute a query to retrieve Default Organization Credentials
				statement = connection.createStatement();
				String query = new String("SELECT GLOBAL_CATALOG,USER_NAME,AES_DECRYPT(PASSWORD) AS PASSWORD,DOMAIN_NAME FROM Organizations INNER JOIN CREDENTIALS ON Organizations.CREDENTIAL_ID=CREDENTIALS.CREDENTIAL_ID WHERE Organizations.IS_DEFAULT=true");
				// Extract result from query
				resultSet = statement.executeQuery(query);
				// Only the first default organization row is used.
				if (resultSet.next()) {
					// Retrieve global catalog
					gc = resultSet.getString("GLOBAL_CATALOG");
					// Set Credentials in Properties
					domainCredentials.put("USER_NAME", resultSet.getString("USER_NAME"));
					domainCredentials.put("PASSWORD", resultSet.getString("PASSWORD"));
					domainCredentials.put("DOMAIN_NAME", resultSet.getString("DOMAIN_NAME"));
				} else {
					logger.log(Level.WARNING, "Default Organization not found");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Resources are closed in reverse order of opening.
				try {
					if (resultSet != null)
						resultSet.close();
					if (statement != null)
						statement.close();
					if (connection != null)
						connection.close();
				} catch (SQLException se) {
					// do nothing
				}
			}
		}

		// gc stays null and the properties stay empty whenever no credentials were found, on
		// either path.
		if (gc != null && !domainCredentials.isEmpty()) {
			// User Credentials Found...
			checkGroupMemberships(gc, domainCredentials);
		}
	}
}
