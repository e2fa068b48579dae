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

/**
 * Utility to fetch a user's Group and their respective Domain details
 * arguments:
 * 1. no arguments - membership lookup for the credentials of the DEFAULT organization
 * 2. args[0] - global catalog
 * 3. args[1] - user name with domain prefix (DOMAIN\\user)
 * 4. args[2] - password
 */
public class PrivilegeCheck {
	
	static {
		// Loaded when the class initializes, so if the library is not on java.library.path the
		// class fails to load before main runs.
		System.loadLibrary("CalvoDexExPrivilegeCheck");
	}

	/**
	 * Implemented in the native library. The loop in checkGroupMemberships assumes it returns a
	 * non-null list.
	 */
	private native List<String> checkPrivileges(String gc, Properties domainCredentials);
	private static Logger logger = null;
	
	public static void privilegelog( String logtxt )
	{
		// Requires initializeLogger to have run first, because logger stays null until then.
		logger.log(Level.INFO,logtxt);
	}
	
	/**
	 * Method that initializes the logger
	 */
	public static void initializeLogger() {
		String productHome = System.getProperty("user.dir");
		String logDir = productHome + File.separator + ".." + File.separator + "logs";
		String logFilename = logDir + File.separator  + "Privilege.txt";
		
		// logFilename is not used yet; messages go to the default handlers
		logger = Logger.getLogger(PrivilegeCheck.class.getName());
	}
	
	/**
	 * displays the group membership details for a particular user
	 * @param gc - Global Catalog
	 * @param domainCredentials - Username, Password, Domain
	 */
	public static void checkGroupMemberships(String gc, Properties domainCredentials) {

		try
		{
			PrivilegeCheck pc = new PrivilegeCheck();  
			List<String> groupList = pc.checkPrivileges(gc,domainCredentials);
			logger.log(Level.INFO,"UserName: "+domainCredentials.get("USER_NAME"));
			logger.log(Level.INFO,"DomainName: "+domainCredentials.get("DOMAIN_NAME"));
			if (!groupList.isEmpty()) {
				logger.log(Level.INFO,"The following are the list of groups in which the above user is a member:");
			   for (int i = 0; i < groupList.size(); i++) {
					logger.log(Level.INFO,(i+1) + ". " + groupList.get(i));
				}
		    } else {
				logger.log(Level.INFO,"This user is not a member of any group");
		    }
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * main function that invokes the group membership check
	 * @param args
	 */
	public static void main(String args[]) {
		
		String gc = null;
		Properties domainCredentials = new Properties();

		initializeLogger();
		logger.log(Level.INFO,"Starting privilege check...");
		
		// Any argument selects the command-line credentials. A missing user name or password is
		// logged as an invalid user name.
		if (args.length > 0) {
			logger.log(Level.INFO,"Checking Privilages for the User Supplied Credentials...");
			gc = args[0];
			String userNameString = args.length > 1 ? args[1] : "";
			int backSlashindex = userNameString.indexOf("\\");
			String userName = "";
			String domainName = "";
			// Splits at the first backslash, so CORP\jdoe gives domain CORP and user jdoe. Without
			// a backslash no credentials are stored and the check below is skipped.
			if(backSlashindex != -1 && args.length > 2)
			{
				userName = userNameString.substring(backSlashindex+1);
				domainName = userNameString.substring(0, backSlashindex);
				String password = args[2];
				domainCredentials.put("USER_NAME", userName);
				domainCredentials.put("PASSWORD", password);
				domainCredentials.put("DOMAIN_NAME", domainName);
			}
			else
			{
				logger.log(Level.WARNING,"Invalid UserName Format");
			}
		} 

		else {
			logger.log(Level.INFO,"Checking Privilages for the Default Organization Credentials...");
			String url = "jdbc:mysql://localhost:33309/";
			String dbName = "erp";
			String driver = "com.mysql.jdbc.Driver";
			String userName = "root"; 
			String password = "";
			
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
			
			try 
			{
				Class.forName(driver).newInstance();
				connection = DriverManager.getConnection(url+dbName,userName,password);
				statement = connection.createStatement();
				String query = new String("SELECT GLOBAL_CATALOG,USER_NAME,AES_DECRYPT(PASSWORD) AS PASSWORD,DOMAIN_NAME FROM Organizations INNER JOIN CREDENTIALS ON Organizations.CREDENTIAL_ID=CREDENTIALS.CREDENTIAL_ID WHERE Organizations.IS_DEFAULT=true");
				resultSet = statement.executeQuery(query);
				// Only the first default organization row is used.
				if( resultSet.next() )
				{					
					gc = resultSet.getString("GLOBAL_CATALOG");
					domainCredentials.put("USER_NAME", resultSet.getString("USER_NAME"));
					domainCredentials.put("PASSWORD", resultSet.getString("PASSWORD"));
					domainCredentials.put("DOMAIN_NAME",resultSet.getString("DOMAIN_NAME") );
				}
				else
					logger.log(Level.WARNING,"Default Organization not found");
			} 
			catch (Exception connException) 
			{
				connException.printStackTrace();
			} 
			finally{
				// Closes in reverse order of opening.
				try{
					if (resultSet != null)
						resultSet.close();
					if (statement != null)
						statement.close();
					if (connection != null)
						connection.close();					
				
				}catch (SQLException excp){

				}

			}
	    }
		// Runs only when both a global catalog and credentials were obtained; otherwise the
		// program ends after logging the warning.
		if (gc != null && !domainCredentials.isEmpty()) {
		    checkGroupMemberships(gc,domainCredentials);
		}
		
	}
}
