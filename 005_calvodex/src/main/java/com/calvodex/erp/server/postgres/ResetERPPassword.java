/*
 * A command-line maintenance tool. main reads the database connection settings from
 * SERVER_HOME/conf/database_params.conf, decrypts the stored password and loads the JDBC driver.
 * It then uses its first argument to choose one action: reset the admin password row, unmanage a
 * gathering task, or dump database statistics to a log file. Each action runs through a static
 * helper that opens its own JDBC connection from the URL, user and password passed in, and closes
 * it before returning. main prints its success message only when the chosen helper returned true.
 */
package com.calvodex.erp.server.postgres;

import com.zoho.framework.utils.crypto.EnDecrypt;
import com.zoho.framework.utils.crypto.EnDecryptImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class ResetERPPassword {
	private String separator;

	public ResetERPPassword() {
		this.separator = File.separator;
	}

	/**
	 * Expects the action name in args[0], matched without regard to case against ResetPassword,
	 * removeTask and DBInfo. The SERVER_HOME system property locates the config file.
	 */
	public static void main(final String[] args) throws Exception {
		final PrintWriter out = new PrintWriter(System.out, true);
		final String filePath = System.getProperty("SERVER_HOME") + File.separator + "conf" + File.separator + "database_params.conf";
		FileInputStream fis = null;
		final Properties dbPro = new Properties();
		// A missing or unreadable config file is only printed. The Properties then stay empty and
		// the lookups below return null.
		try {
			fis = new FileInputStream(new File(filePath));
			dbPro.load(fis);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (fis != null) {
			    fis.close();
			}
		}
		final String methodToCall = args[0];
		final String connectionURL = dbPro.getProperty("url");
		final String user = dbPro.getProperty("username");
		String pwd = dbPro.getProperty("password");
		final String database = dbPro.getProperty("dbadapter");
		// The password is stored encrypted in the config file and is decrypted only when the key
		// is present. Otherwise null is passed on to DriverManager as the password.
		if (pwd != null) {
			EnDecrypt enDecrypt = new EnDecryptImpl();
			pwd = enDecrypt.decrypt(pwd);		
		}
		final String driverName = dbPro.getProperty("drivername");
		// Loading the driver class by name registers it with DriverManager before any helper calls
		// getConnection.
		Class.forName(driverName);
		String message = null;
		// retVal starts true. An action name that matches no branch runs no query and still
		// reaches the final check.
		boolean retVal = true;
		if (methodToCall.equalsIgnoreCase("ResetPassword")) {
			// Overwrites the stored admin password (PASSWORD_ID 1) with the default bcrypt hash
			String updateQry = null;
			// The adapter class name from the config selects the SQL dialect. SQL Server gets a 0x
			// binary literal for the salt; any other adapter gets a quoted string starting with
			// \x.
			if (database.equalsIgnoreCase("com.adventnet.db.adapter.mssql.MssqlDBAdapter")) {
				updateQry = "UPDATE AaaPassword SET  ALGORITHM='bcrypt',PASSWORD='$2a$12$aoHqTSe54yUAnjXQ7dSB7.9M3yaD4WBlO4tu99Sksnb2mSo.gH.My' , SALT= 0x004F9C0281383874BDF1C828DC9CACBB010000005FA02C59642D1460BC088583BD53DCA07DF83F8A12057A829B91D883BC916E197C65DA7B9D76F023DC10E103888A6BA8FF11AB91882A3C79285FCB6B6932EE1ADBA3B0F2838F8B89CD4E9E32A1FD434D42BFC74FDD0D601CBF1D9C4BCB9A04EF WHERE ( (AaaPassword.PASSWORD_ID = 1) )";
				retVal = executeUpdateQuery(connectionURL, user, pwd, updateQry,out);
			} else { 
				updateQry = "update aaapassword set algorithm='bcrypt', password='$2a$12$6phQAZ0H6JtgdRtzyEnxietN7cG8OP7boXaELpnPVG1X7Qj3YTFcS', salt='\\xc30c040901025459df756ecbd2fdd24e01cbcaa14640f308b071c334c31243b30a8aee0b0aa032da9e7c2c4172ae3e6e7cd9477bc4564dc1783d81aac60520d723ab12da3b41bf72fa52c78047f4b79011baf103ce59421a4282647a0dc9' where PASSWORD_ID=1";
				retVal = executeUpdateQuery(connectionURL, user, pwd, updateQry,out);
			}
			// The message is set even when the update failed, but it is printed only if retVal is
			// true.
			message = "Reset admin password - Successfully Executed !!!";
		}
		else if (methodToCall.equalsIgnoreCase("removeTask")) {
			// getDBBooleanValue gives 0 for the jTDS driver and the literal false otherwise, so
			// one statement serves both databases. Matching rows are marked unmanaged, not
			// deleted.
			final String query = "update GatheringTask SET MANAGED=" + getDBBooleanValue("false", driverName) + " where TASK_DISPLAY_NAME LIKE '%%content_task_name%%'";
		    retVal = executeUpdateQuery(connectionURL, user, pwd, query,out);
			message = "Content Task removed from TaskList";
		}
		else if (methodToCall.equalsIgnoreCase("DBInfo")) {
			// getDBInfo writes its data to a log file. out receives only an error message or the
			// final success line.
			retVal = getDBInfo(connectionURL, user, pwd,out);
			message = "Successfully Gathered DB Info !!!";
		}
		if (retVal) {
			out.println(message);
		}
	}

	/**
	 * Opens a fresh connection per call and runs one update. Any failure while connecting or
	 * executing is printed to out and becomes false instead of propagating. Close failures are
	 * only printed and do not change the result. The affected row count is discarded, so an update
	 * matching no rows still returns true.
	 */
	public static boolean executeUpdateQuery(final String conUrl, final String user, final String pword, final String query,PrintWriter out) throws Exception {
		Connection conn = null;
		Statement stmt = null;
		boolean retVal = true;
		try {
			conn = DriverManager.getConnection(conUrl, user, pword);
			stmt = conn.createStatement();
			stmt.executeUpdate(query);
		}
		catch (Exception e) {
			out.println(e.getMessage());
			retVal = false;
		}
		finally {
			// The statement is closed before its connection. Each close has its own try, so a
			// failure closing one still lets the other close.
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		return retVal;
	}

	/**
	 * Returns the first column of the first row as a long. It returns 0 when the query yields no
	 * rows or fails. Failures are printed, not thrown, so a zero can mean either an empty table or
	 * a failed query.
	 */
	public static Long getCount(final String conUrl, final String user, final String pword, final String query) throws Exception {
		Connection conn = null;
		Statement stmt = null;
		ResultSet result = null;
		Long count = 0L;
		try {
			conn = DriverManager.getConnection(conUrl, user, pword);
			stmt = conn.createStatement();
			result = stmt.executeQuery(query);
			if (result.next()) {
				count = result.getLong(1);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (result != null) {
				try {
					result.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return count;
	}

	/**
	 * Writes four plain-text sections to bw: server rows, domains, meta-table rows and the
	 * MAPI_TYPE parameter, each under a header and a dash rule. All four queries reuse one
	 * statement; running the next query closes the previous ResultSet, as JDBC specifies. Unlike
	 * the other helpers it rethrows failures, so getDBInfo reports them.
	 */
	public static void getServers(final String conUrl, final String user, final String pword, final BufferedWriter bw) throws Exception {
		Connection conn = null;
		Statement stmt = null;
		ResultSet result = null;
		final Long count = 0L;
		try {
			conn = DriverManager.getConnection(conUrl, user, pword);
			stmt = conn.createStatement();
			final String query = "select SERVER_NAME,SERVER_VERSION,SERVER_ROLE,MAILBOX_COUNT,STATUS from Servers";
			result = stmt.executeQuery(query);
			bw.write(" server_name | server_version | server_role | mailbox_count | status  \n");
			bw.write("-------------+----------------+-------------+---------------+---------\n");
			while (result.next()) {
				// String.valueOf writes an SQL NULL column as the text null.
				bw.write(String.valueOf(result.getString("SERVER_NAME")) + "\t");
				bw.write(String.valueOf(result.getString("SERVER_VERSION")) + "\t\t");
				bw.write(String.valueOf(result.getString("SERVER_ROLE")) + "\t\t");
				bw.write(String.valueOf(result.getString("MAILBOX_COUNT")) + "\t\t");
				bw.write(String.valueOf(result.getString("STATUS")) + "\n");
			}
			bw.write("-----------------------------------------------------------------------  \n\nDomains\n");
			bw.write(" domain_name | domain_netbios_name | org_id  \n");
			bw.write("-------------+---------------------+---------\n");
			result = stmt.executeQuery("select DOMAIN_NAME,DOMAIN_NETBIOS_NAME,ORG_ID from Domains");
			while (result.next()) {
				bw.write(String.valueOf(result.getString("DOMAIN_NAME")) + "\t");
				bw.write(String.valueOf(result.getString("DOMAIN_NETBIOS_NAME")) + "\t\t\t");
				bw.write(String.valueOf(result.getString("ORG_ID")) + "\n");
			}
			bw.write("-----------------------------------------------------------------------  \n\nMetaTables\n");
			bw.write("          lookup_table_name          |             table_name             |     start_time        |      end_time         | max_id | archive_id \n");
			bw.write("-------------------------------------+------------------------------------+-----------------------+-----------------------+--------+------------\n");
			result = stmt.executeQuery("select LOOKUP_TABLE_NAME,TABLE_NAME,START_TIME,END_TIME,MAX_ID,ARCHIVE_ID from ERP_MetaTable");
			while (result.next()) {
				final String lookuptableName = result.getString("LOOKUP_TABLE_NAME");
				bw.write(lookuptableName);
				// pad the column to a fixed width
				for (int i = 0; i <= 36 - lookuptableName.length(); ++i) {
					bw.write(" ");
				}
				final String tableName = result.getString("TABLE_NAME");
				bw.write("|" + tableName);
				// Writes 37 minus the name length in spaces. For example, a 10-character name gets
				// 27 spaces, so the column is 37 characters wide. Names of 37 or more characters
				// get no padding.
				for (int i = 0; i <= 36 - tableName.length(); ++i) {
					bw.write(" ");
				}
				bw.write("| " + result.getString("START_TIME") + " | ");
				bw.write(String.valueOf(result.getString("END_TIME")) + " |\t");
				bw.write(String.valueOf(result.getString("MAX_ID")) + "\t");
				bw.write(String.valueOf(result.getString("ARCHIVE_ID")) + "\n");
			}
			bw.write("------------------------------------------------------------------------------------------------------------  \n\nMapi Type\n");
			bw.write("  param_value \n");
			bw.write("-----------------\n");
			// Every matching PARAM_VALUE is written, with no separator between rows.
			result = stmt.executeQuery("select PARAM_VALUE from SystemParams where PARAM_NAME='MAPI_TYPE'");
			while (result.next()) {
				bw.write(result.getString("PARAM_VALUE"));
			}
			bw.write("\n--------------------------------------------------------------------------------------------------------------  \n\n");
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (result != null) {
				try {
					result.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static String getDBBooleanValue(final String bool, final String driverName) {
		String retVal = bool;
		// the jTDS (SQL Server) driver expects 1/0 for booleans
		if (driverName.contains("jtds")) {
			retVal = (bool.equalsIgnoreCase("True") ? "1" : "0");
		}
		return retVal;
	}

	/**
	 * Appends row counts and the server tables to SERVER_HOME/logs/dbinfo.log. Each count opens
	 * its own connection, and count failures are only printed; other failures are printed to out
	 * and reported as false.
	 */
	public static boolean getDBInfo(final String conUrl, final String user, final String pword,PrintWriter out) {
		BufferedWriter bw = null;
		boolean retVal = true;
		try {
			// Opening the file in append mode keeps earlier runs in dbinfo.log. Each run adds its
			// block after them.
			final String filePath = System.getProperty("SERVER_HOME") + File.separator + "logs" + File.separator + "dbinfo.log";
			final FileWriter fw = new FileWriter(filePath, true);
			bw = new BufferedWriter(fw);
			// Each getCount call opens and closes its own connection: fourteen in total before
			// getServers opens one more.
			bw.write("\nOrganizations       : " + getCount(conUrl, user, pword, "Select count(*) from Organizations").toString());
			bw.write("\nRoutingGroups       : " + getCount(conUrl, user, pword, "Select count(*) from RoutingGroups").toString());
			bw.write("\nAdministrativeGroups: " + getCount(conUrl, user, pword, "Select count(*) from AdministrativeGroups").toString());
			bw.write("\nMailBox             : " + getCount(conUrl, user, pword, "Select count(*) from MailBox").toString());
			bw.write("\nPublicStores        : " + getCount(conUrl, user, pword, "Select count(*) from PublicStores").toString());
			bw.write("\nPublicFolders       : " + getCount(conUrl, user, pword, "Select count(*) from PublicFolders").toString());
			bw.write("\nMailboxSentTraf     : " + getCount(conUrl, user, pword, "Select count(*) from MailboxSentTraf").toString());
			bw.write("\nMailboxRcvdTraf     : " + getCount(conUrl, user, pword, "Select count(*) from MailboxRcvdTraf").toString());
			bw.write("\nServerRcvdTraf      : " + getCount(conUrl, user, pword, "Select count(*) from ServerRcvdTraf").toString());
			bw.write("\nServerSentTraf      : " + getCount(conUrl, user, pword, "Select count(*) from ServerSentTraf").toString());
			bw.write("\nServerToServerTraf  : " + getCount(conUrl, user, pword, "Select count(*) from ServerToServerTraf").toString());
			bw.write("\nOrgSummaryTraf      : " + getCount(conUrl, user, pword, "Select count(*) from OrgSummaryTraf").toString());
			bw.write("\nDistGroupTraf       : " + getCount(conUrl, user, pword, "Select count(*) from DistGroupTraf").toString());
			bw.write("\nCustomRecpTraf      : " + getCount(conUrl, user, pword, "Select count(*) from CustomRecpTraf").toString());
			bw.write("\n\n-----------------------------------------------------------------------  \nServers\n");
			// getServers writes to the same bw, so its sections follow the counts in the file. If
			// it throws, the dump stops there, and the close below still flushes what was already
			// written.
			getServers(conUrl, user, pword, bw);
		}
		catch (Exception e) {
			out.println(e.getMessage());
			retVal = false;
		}
		finally {
			if (bw != null) {
				try {
					bw.close();
				}
				catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		return retVal;
	}
}
