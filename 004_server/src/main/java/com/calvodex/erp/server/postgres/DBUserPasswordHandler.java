/*
 * Command-line step that changes the passwords of two PostgreSQL roles through the server's
 * changeDBPassword.bat script. main first calls checkDBPass, which reads conf/database_params.conf
 * under the server.home system property. Only when some line mentions superuser_pass does main run
 * changeUserPWD, first for postgres and then for exchangereporter, each with a newly generated
 * random password. The process ends with code 0 on completion and code 1 when reading the file or
 * running the change throws.
 */
package com.calvodex.erp.server.postgres;

import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.tools.prevalent.ConsoleOut;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBUserPasswordHandler {
	private static Logger logger = Logger.getLogger(DBUserPasswordHandler.class.getName());
	public static void main(String[] args) {
		if(checkDBPass()) {
			changeUserPWD("postgres","<POSTGRES_DEFAULT_PASSWORD>");
			changeUserPWD("exchangereporter","<EXCHANGEREPORTER_DEFAULT_PASSWORD>");
		}
		else {
			System.out.println("Postgres User Password Already Updated");
		}
		System.exit(0);
	}
	
	private static void changeUserPWD(String username, String password) {
		try {
			String changeDBPasswordBat= System.getProperty("server.home") + File.separator+"bin" + File.separator+"changeDBPassword.bat";
			String newPassword= PersistenceUtil.generateRandomPassword();
			// The script receives the role with -U, its current password with -p and the new
			// password with -P.
			ProcessBuilder processBuilder = new ProcessBuilder(changeDBPasswordBat,"-U",username,"-p",password,"-P",newPassword);
			// Merging stderr into stdout lets one reader drain all of the script's output before
			// waitFor, so the child cannot stall on a full pipe.
			processBuilder.redirectErrorStream(true);
			Process process = processBuilder.start();
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))){
			String line = null;
					while ((line = reader.readLine()) != null) {
						ConsoleOut.println(line);
					}
			}
			int exitCode = process.waitFor();
			// A non-zero exit code is only reported and does not stop the JVM, so main still goes
			// on to the next role.
			if(exitCode==0) {
				ConsoleOut.println(username+" User Password Changed");
			}
			else {
				ConsoleOut.println(username+" User Password Not Changed");
			}
		
		}
		catch(Exception ex) {
			ConsoleOut.println("Exception occurred while changing the "+username+" password: " + ex.getMessage());
			logger.log(Level.SEVERE,"::Exception in the DBUserPasswordHandler::"+ex.getMessage());
			// Exiting here means that if the first role's change throws, the second role is never
			// attempted.
			System.exit(1);
		}
	}
	
	public static Boolean checkDBPass() {
		String databaseParams = System.getProperty("server.home") + File.separator+"conf" + File.separator+"database_params.conf";
	    BufferedReader reader = null;
	    try {
	        reader = new BufferedReader(new FileReader(databaseParams));
	        String line;
	        while ((line = reader.readLine()) != null) {
	            // This is a plain substring test, so any line containing the text counts, whatever
	            // else is on it.
	            if (line.contains("superuser_pass")) {
	                return true;
	            }
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	        System.exit(1);
	    } finally {
	        try {
	            if (reader != null) {
	                reader.close();
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	            System.exit(1);
	        }
	    }
		return false;
	}
}
