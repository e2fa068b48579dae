/*
 * Switches the product's database between MSSQL, MySQL and PostgreSQL and repairs the copied data
 * afterwards. Static helpers read and rewrite database_params.conf, probe or create a database
 * over JDBC, check the bcp tool, and swap the per-database XML configuration sets under conf/erp.
 * After the data is copied, postMigrationTasks (MSSQL) or postgresPostMigrationTasks runs on the
 * destination connection from DBMigrationUtil: it re-creates identity or serial key columns on the
 * tables listed in ERP_MetaTable, rewrites stored report SQL into the target dialect, and finally
 * inserts a cold-start row in SystemParams. initializeDB fills destDBProps, which stopDB later
 * reads, so it must run first.
 */
package com.calvodex.erp.server.sql;
import com.zoho.mickey.crypto.DefaultDBPasswordProvider;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import com.adventnet.persistence.ConfigurationParser;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.adventnet.db.migration.util.DBMigrationUtil;
import com.calvodex.erp.server.util.DBUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.archive.Backup;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ChangeDBServer {

  private String separator = File.separator;

  /**
   * Destination connection properties. initializeDB merges into this set and stopDB reads its
   * shutdown.db and StartDBServer keys; no other method touches it. A stopDB call made before
   * initializeDB sees an empty set and depends on the shutdown.db system property alone.
   */
  private Properties destDBProps = new Properties();

public static void main(String[] args) throws Exception{
 ChangeDBServerGUI.main(args);
}

public static String createDB(String stype, String server,String port,String dbName,boolean isWinAuthType,String domain,String user,String pword,String instanceName,Boolean sslConnection) throws Exception{

	String conUrl = getConnectionURL(stype,server,port,isWinAuthType,domain,instanceName,sslConnection);

	return executeQuery(conUrl,user,pword,"create database "+dbName,isWinAuthType);

}

/**
 * Reads one key from the connection configuration file on every call. Nothing is cached, so
 * getDBDetails, which asks for several keys, reads the file once per key. A missing file throws
 * before anything is read. A failure while loading is only printed, so the lookup then runs on
 * whatever was loaded. That usually yields null, the same result as an absent key.
 */
public static String getPropertyValue(String key)throws Exception{

	FileInputStream fis = null;

	// The directory comes from the server.home system property. If that property is unset, the
	// concatenation produces a path starting with "null", the isFile test fails and the exception
	// reports that path. updateDBConfigFile writes the same file name under SERVER_HOME, so both
	// properties must point at the same directory for a written change to be read back here.
	String dbfile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";

	if (!new File(dbfile).isFile()) {
		throw new Exception("datasource file not found [" + dbfile + "]");
	}

	Properties pro = new Properties();
	try {
		fis = new FileInputStream(new File(dbfile));
		// Properties.load accepts the "key = value" lines that updateDBConfigFile writes, because
		// whitespace around the separator is ignored.
		pro.load(fis);
	} catch (Exception e) {
		e.printStackTrace();
	}
	finally
	{
		// A failure while closing is not caught here; it leaves the method, as the throws clause
		// allows.
		if(fis != null)
			fis.close();
	}

	return pro.getProperty(key);
}



/**
 * Windows authentication is inferred only from the absence of a username key. updateDBConfigFile
 * leaves that key out solely for MSSQL with Windows authentication and always writes it for MySQL
 * and PostgreSQL, so for those two servers this returns false.
 */
public static boolean isWinAuthType() throws Exception{

	String userName = getPropertyValue("username");

	if(userName == null)
		return true;

	return false;
 }

 /**
  * Parses the stored connection URL back into separate fields. Parsing happens only when the
  * driver in the file, as mapped by getActiveDB, matches selectedServer. Otherwise the map holds
  * the defaults: HOST "localhost", empty PORT, DATABASE and INSTANCENAME, plus USERNAME from the
  * file. PASSWORD and DOMAINNAME appear only for MSSQL. The LinkedHashMap keeps insertion order,
  * so in the MSSQL case DOMAINNAME, PASSWORD and DATABASE come before HOST.
  */
 public static HashMap getDBDetails(String selectedServer)throws Exception{
   HashMap hash = new LinkedHashMap();

   String activeDB = getActiveDB();

   String connectionURL = getPropertyValue("url");

   String userName = getPropertyValue("username");
   String password;
   String dbName = "";
	String dbServer = "localhost";
	String port= "";
	String instanceName = "";

	if( ("mysql".equals(activeDB) && selectedServer.equals("mysql")) || ("postgres".equals(activeDB) && selectedServer.equals("postgres")) )
	{
		//jdbc:mysql://<host>:<port>/databaseName?useUnicode=true&characterEncoding=UTF-8
			dbServer = connectionURL.substring(connectionURL.indexOf("://")+3,connectionURL.lastIndexOf(":"));
			// indexOf finds the first occurrence of the host text in the whole URL, and the port
			// start is counted from there; normally that occurrence is right after "://".
			port = connectionURL.substring(connectionURL.indexOf(dbServer)+dbServer.length()+1,connectionURL.lastIndexOf("/"));
			dbName = connectionURL.substring(connectionURL.indexOf(port)+port.length()+1,connectionURL.indexOf("?"));
	}
	else if("mssql".equals(activeDB) && selectedServer.equals("mssql") )
	{
		//jdbc:jtds:sqlserver://<host>:<port>;DatabaseName=<databaseName>
			dbServer = connectionURL.substring(connectionURL.indexOf("://")+3,connectionURL.indexOf(";"));
			 if (connectionURL.contains("instance"))
			{
                  instanceName = connectionURL.substring(connectionURL.indexOf("instance=")+9,connectionURL.indexOf(";DatabaseName"));

			}
			else if(dbServer.indexOf(":") != -1)
			{
					port = dbServer.substring(dbServer.indexOf(":")+1,dbServer.length());
					dbServer = dbServer.substring(0,dbServer.indexOf(":"));
			}

            // A Domain entry must follow the database name. For
            // "...;DatabaseName=erp;Domain=CORP", the database is the text after "DatabaseName="
            // (13 characters) up to ";Domain=", giving "erp". The domain is everything after
            // "Domain" plus one character, giving "CORP". Without a Domain entry the database name
            // runs to the end of the URL, so DatabaseName has to be the last entry, which is where
            // updateDBConfigFile writes it.
            if( connectionURL.indexOf("Domain=") != -1)
            {
                dbName = connectionURL.substring(connectionURL.indexOf("DatabaseName=")+13,connectionURL.indexOf(";Domain="));
                String domainName = connectionURL.substring(connectionURL.indexOf("Domain")+7,connectionURL.length());
                hash.put("DOMAINNAME",domainName);
            }
            else
                dbName = connectionURL.substring(connectionURL.indexOf("DatabaseName=")+13,connectionURL.length());

			// The password is read only for MSSQL. getPassword is the counterpart of the
			// getEncryptedPassword call used when the file is written. With Windows authentication
			// no password key exists, and PASSWORD is left out of the map.
			password = getPropertyValue("password");

			if(password != null)
			{
				//decode password
				DefaultDBPasswordProvider dbPasswordProvider = new DefaultDBPasswordProvider();
				hash.put("PASSWORD",dbPasswordProvider.getPassword(password));
			}
            hash.put("DATABASE",dbName);
	}

	// These keys are written on every path, so HOST, PORT, DATABASE, USERNAME and INSTANCENAME are
	// always present. A value not set by a parsing branch keeps the default declared above.
	hash.put("HOST",dbServer);
	hash.put("PORT",port);
	hash.put("DATABASE",dbName);
	hash.put("USERNAME",userName);
	hash.put("INSTANCENAME",instanceName);

    return hash;
 }



public static String getConnectionURL(String stype, String server,String port,boolean isWinAuthType,String domain,String instanceName,Boolean sslConnection) throws Exception{

	String dbUrl = "";

    if ("mssql".equals(stype))
    {
		if (port != null && !port.equals(""))
	    	dbUrl = "jdbc:jtds:sqlserver://" + server + ":" + port;
		else if (instanceName != null && !instanceName.equals("")){
	    	dbUrl = "jdbc:jtds:sqlserver://" + server + ";instance=" + instanceName;
		}
		// sslConnection is a Boolean that is unboxed here, so it must be non-null whenever stype
		// is "mssql". The other branches never read it.
		if(sslConnection) {
		    dbUrl = dbUrl + ";ssl=authenticate";
		}
		// Class.forName throws ClassNotFoundException when the driver jar is not on the class
		// path, and that exception leaves the method.
		Class.forName("net.sourceforge.jtds.jdbc.Driver");
    }
    else if ("mysql".equals(stype))
    {
    	dbUrl = "jdbc:mysql://" + server + ":" + port + "/";
    	Class.forName("org.gjt.mm.mysql.Driver");
    }
	else if ("postgres".equals(stype))
    {
    	dbUrl = "jdbc:postgresql://" + server + ":" + port + "/";
    	Class.forName("org.postgresql.Driver");
    }

	return dbUrl;

}

/**
 * Runs one update-style statement on a fresh connection and reports the outcome as text instead of
 * throwing. The result is the fixed success string, or else the message of the exception that
 * occurred, which can be null for exceptions without a message. With isWinAuthType true the
 * connection is opened from the URL alone, so user and pword are not sent. Each call opens and
 * closes its own connection, so nothing is shared between calls.
 */
public static String executeQuery(String conUrl,String user,String pword,String query,Boolean isWinAuthType)throws Exception{

	String message = "Successfully Executed !!!";
    String dbUrl = null;

 	Connection conn = null;
	Statement stmt = null;
        try {
			if(isWinAuthType)
				conn = DriverManager.getConnection(conUrl);
			else
				conn = DriverManager.getConnection(conUrl, user, pword);

        	stmt = conn.createStatement ();

			// executeUpdate requires a statement that returns no result set, such as the CREATE
			// DATABASE built by createDB.
			stmt.executeUpdate(query);
		}
	catch(Exception e){
		message = e.getMessage();
	 }finally{
		// The connection is closed before the statement. JDBC closes a connection's statements
		// along with it, and closing an already closed Statement has no effect. Each close sits in
		// its own try, so a failure in one does not skip the other.
		if(conn != null)
		{
			try
			{
				if(!conn.isClosed())
					conn.close();
			}
			catch(Exception conE)
			{
				conE.printStackTrace();
			}
		}
		if(stmt != null)
		{
			try
			{
				stmt.close();
			}
			catch(Exception stE)
			{
				stE.printStackTrace();
			}
		}
	}

	return message;
}

/**
 * Tests reachability and credentials by opening a connection, using the same URLs and drivers as
 * getConnectionURL. It returns "yes" when the connection opens. Otherwise it returns advice picked
 * by searching the exception message: the tests run in order, the first match wins, and each
 * phrase must start after position 0. Example: "java.net.UnknownHostException: dbhost" lowercased
 * contains "unknownhost" at index 9, so the result is the unknown-host text naming the server. An
 * exception with a null message makes the first test throw, and that exception leaves the method.
 */
public static String isDBServerRunning(String stype,String server,String port,boolean isWinAuthType,String domain,String user,String pword,String instanceName,Boolean sslConnection)throws Exception{

	String isRunning = "yes";
    String dbUrl = null;

    if ("mssql".equals(stype))
    {
		if (port != null && !port.equals(""))
	    	dbUrl = "jdbc:jtds:sqlserver://" + server + ":" + port;
		else if (instanceName != null && !instanceName.equals(""))
	    	dbUrl = "jdbc:jtds:sqlserver://" + server + ";instance=" + instanceName;
		if(sslConnection) {
		    dbUrl = dbUrl + ";ssl=authenticate";
		}
		Class.forName("net.sourceforge.jtds.jdbc.Driver");
    }
    else if ("mysql".equals(stype))
    {
    	dbUrl = "jdbc:mysql://" + server + ":" + port + "/";
    	Class.forName("org.gjt.mm.mysql.Driver");
    }
	else if ("postgres".equals(stype))
    {
    	dbUrl = "jdbc:postgresql://" + server + ":" + port + "/";
    	Class.forName("org.postgresql.Driver");
    }

 	Connection conn = null;

	try {
			if(isWinAuthType)
				conn = DriverManager.getConnection(dbUrl);
			else
				conn = DriverManager.getConnection(dbUrl, user, pword);
         }
         catch (Exception e) {

            // Only this test searches the raw message; the others lowercase it first, so "refused"
            // must appear in lower case to be recognised.
            if(e.getMessage().indexOf("refused")>0)
			{
				if ("mssql".equals(stype))
					isRunning = "Connection refused  exception is thrown by SQL server when it is unable to connect to the server. \nThere may be a number of reasons why this could happen:\n\n1)  The server name is misspelled or the port number is incorrect. \n2)  SQL Server is not configured to use TCP/IP. Enable TCP/IP from SQL Server's Network Utility app. \n3)  There is a firewall blocking port 1433 on the server. To check whether TCP/IP is enabled and \nthe port is not blocked you can use \"telnet <server_host> <portnumber>\"\n";
				else
					isRunning = "Please verify the following\n\n1)  Please check the MySQL (or) PostgreSQL server is running.\n2)  Whether the server name is misspelled or the port number is incorrect.\n3)  If the MySQL (or) PostgreSQL server is running in a remote computer check for firewall blocking the port number configured.\n4)  If none of the above mentioned matches please contact 'support@vendor.example'";

			}
			else if(e.getMessage().toLowerCase().indexOf("access denied") > 0)
				isRunning = "Access denied :-( please check the User name and password";
			else if(e.getMessage().toLowerCase().indexOf("port out of range")>0)
				isRunning = "Out of range :-( Invalid port number";
			else if(e.getMessage().toLowerCase().indexOf("unknownhost") > 0 )
				isRunning = "Unknown Host " + server + " : Please check the server name you have entered";
			else if(e.getMessage().toLowerCase().indexOf("rotocol error")>0)
				isRunning = "Product seems running.. Please shutdown the product  to continue migration.";
			else if(e.getMessage().toLowerCase().indexOf("unable to find valid certification path to requested target") > 0)
				isRunning = "Cannot Find the server certificate, Please import the certificate and try again";
			else
				isRunning = e.getMessage();

         }finally{

			// Exceptions from isClosed or close are not caught here. The method declares
			// Exception, so such an exception reaches the caller in place of the return value.
			if(conn != null)
			{
				if(!conn.isClosed())
					conn.close();

			}

		}

        return isRunning;
}



public static Properties getUpdatedDBParams(String server,String host,String port,String dbName,boolean isWinAuthType,String user,String pwd,String instanceName,Boolean sslConnection) throws Exception {


        Properties updatedDBConfig = new Properties();
        String connectionUrl=null,driverName=null,userName=user,passWord=pwd,dbAdapter=null,sqlGenerator=null,portNumber=port;

		String dbParamsFile = System.getProperty("SERVER_HOME")+ File.separator + "conf" + File.separator + "database_params.conf";

        if("mysql".equals(server)) {
             connectionUrl="jdbc:mysql://" + host + ":" + portNumber + "/" + dbName+"?useUnicode=true&characterEncoding=UTF-8";
             driverName="org.gjt.mm.mysql.Driver";
             dbAdapter="com.adventnet.db.adapter.mysql.MysqlDBAdapter";
             sqlGenerator="com.adventnet.db.adapter.mysql.MysqlSQLGenerator";
             if(pwd != null && !pwd.equals("")) {
				 updatedDBConfig.setProperty("password",passWord);
             }
             updatedDBConfig.setProperty("username",userName);

        }
        else if("mssql".equals(server)) {
			 connectionUrl="jdbc:jtds:sqlserver://"+host;
             if(port != null && !port.equalsIgnoreCase("")) {
				 connectionUrl = connectionUrl+":"+port;
             }
             connectionUrl = connectionUrl+"/"+dbName;
             driverName="net.sourceforge.jtds.jdbc.Driver";
             dbAdapter="com.adventnet.db.adapter.mssql.MssqlDBAdapter";
             sqlGenerator="com.adventnet.db.adapter.mssql.MssqlSQLGenerator";
			 // With Windows authentication neither username nor password is set, which matches the
			 // rule isWinAuthType applies to the file.
			 if(!isWinAuthType) {
				 //encode password
				 DefaultDBPasswordProvider dbPasswordProvider = new DefaultDBPasswordProvider();
				 updatedDBConfig.setProperty("password",dbPasswordProvider.getEncryptedPassword(passWord));
				 updatedDBConfig.setProperty("username",userName);
			 }
			 // sslConnection is unboxed here, so it must be non-null for MSSQL.
			 if(sslConnection)
			 {
				 connectionUrl = connectionUrl+ ";ssl=authenticate";
			 }
			 updatedDBConfig.setProperty("exceptionsorterclassname","com.adventnet.db.adapter.mssql.MssqlExceptionSorter");

        }
		else if("postgres".equals(server)) {
            connectionUrl="jdbc:postgresql://" + host + ":" + portNumber + "/" + dbName+"?useUnicode=true&characterEncoding=UTF-8";
             driverName="org.postgresql.Driver";
             dbAdapter="com.adventnet.db.adapter.postgres.PostgresDBAdapter";
             sqlGenerator="com.adventnet.db.adapter.postgres.PostgresSQLGenerator";
            if(pwd != null && !pwd.equals("")) {
				DefaultDBPasswordProvider dbPasswordProvider = new DefaultDBPasswordProvider();
				updatedDBConfig.setProperty("password", dbPasswordProvider.getEncryptedPassword(passWord));
            }
             updatedDBConfig.setProperty("username",userName);
             updatedDBConfig.setProperty("exceptionsorterclassname", "com.adventnet.db.adapter.postgres.PostgresExceptionSorter");
        }

        // Pool size (1 to 20) and isolation level are fixed. Properties is a Hashtable and rejects
        // null values. An unknown server type leaves the URL, driver, adapter and generator null,
        // so these calls throw NullPointerException. A null user for MySQL or PostgreSQL makes the
        // username call above throw in the same way.
        updatedDBConfig.setProperty("minsize","1");
		updatedDBConfig.setProperty("maxsize","20");
		updatedDBConfig.setProperty("transaction_isolation","TRANSACTION_READ_COMMITTED");
		updatedDBConfig.setProperty("url",connectionUrl);
        updatedDBConfig.setProperty("drivername",driverName);
        updatedDBConfig.setProperty("dbadapter",dbAdapter);
        updatedDBConfig.setProperty("sqlgenerator",sqlGenerator);

        return updatedDBConfig;
}


    // ---- from ChangeDBServer.2.java ----


        /**
         * This method is used to update the database_params.conf with the settings given by the user,
         * also to write the values to the xml configuration files.
         * @throws java.lang.Exception
         */
	public void updateDBConfigFile(String server,String host, String port,String dbName, boolean isWinAuthType,String domain,String user,String pwd,String serverdir,String instanceName,Boolean sslConnection) throws Exception
	{
            	// The work happens in this order: the property set is built, updateXMLFile records
            	// the new server type in the extended persistence configuration, and only then is
            	// database_params.conf replaced. updateXMLFile catches its own failures, so the
            	// XML step never stops the file write. A failure while writing the file happens
            	// after the XML step has already run.
            	Properties updatedDBConfig = new Properties();                
                String connectionUrl = null;
                String driverName = null;
                String userName = user;
                String passWord = pwd;
                String dbAdapter = null;
                String sqlGenerator = null;
                String portNumber = port;
                String dbParmasFile = System.getProperty("SERVER_HOME") + File.separator + "conf" + File.separator + "database_params.conf";

                if("mysql".equals(server))
                {
                    // jdbcCompliantTruncation=false is a MySQL JDBC driver option that stops the
                    // driver from raising truncation errors for oversized values. The '?' after
                    // the database name is also what getDBDetails uses to find the end of the
                    // name.
                    connectionUrl = "jdbc:mysql://"+host+":"+portNumber+"/"+dbName+"?useUnicode=true&characterEncoding=UTF-8&jdbcCompliantTruncation=false";  
                    driverName = "org.gjt.mm.mysql.Driver";
                    dbAdapter = "com.adventnet.db.adapter.mysql.MysqlDBAdapter";
                    sqlGenerator = "com.adventnet.db.adapter.mysql.MysqlSQLGenerator";

                    if(pwd != null && !pwd.equals(""))
                    {
                        updatedDBConfig.setProperty("password", passWord);
                    }

                    updatedDBConfig.setProperty("username", userName);
                    updatedDBConfig.setProperty("exceptionsorterclassname", "com.adventnet.db.adapter.mysql.MysqlExceptionSorter");
                }
                else if("mssql".equals(server))
                {
                    connectionUrl = "jdbc:jtds:sqlserver://"+host;
                    if (port!=null && !port.equalsIgnoreCase("")){
                        connectionUrl = connectionUrl+":"+port;
                    }
                    else if (!instanceName.equalsIgnoreCase("")){
                        connectionUrl = connectionUrl+";instance="+instanceName;
                    }
                    if(sslConnection){
                        connectionUrl = connectionUrl+";ssl=authenticate";
                    }
                    connectionUrl = connectionUrl+";DatabaseName="+dbName;
                    driverName = "net.sourceforge.jtds.jdbc.Driver";

                    dbAdapter = "com.adventnet.db.adapter.mssql.MssqlDBAdapter";
                    sqlGenerator = "com.adventnet.db.adapter.mssql.MssqlSQLGenerator";                   

                    // For SQL authentication the password is stored in encrypted form through
                    // DefaultDBPasswordProvider, and getDBDetails turns it back with getPassword.
                    // With Windows authentication both keys are left out.
                    if(!isWinAuthType)
                    {
                        com.zoho.mickey.crypto.DefaultDBPasswordProvider dbPasswordProvider = new com.zoho.mickey.crypto.DefaultDBPasswordProvider();
                      updatedDBConfig.setProperty("password", dbPasswordProvider.getEncryptedPassword(passWord));
                      updatedDBConfig.setProperty("username", userName);
                    }

                    updatedDBConfig.setProperty("exceptionsorterclassname", "com.adventnet.db.adapter.mssql.MssqlExceptionSorter");                 
                }
                else if("postgres".equals(server))
                {
                    connectionUrl = "jdbc:postgresql://"+host+":"+portNumber+"/"+dbName;
                    driverName = "org.postgresql.Driver";

                    dbAdapter = "com.adventnet.db.adapter.postgres.PostgresDBAdapter";
                    sqlGenerator = "com.adventnet.db.adapter.postgres.PostgresSQLGenerator";
                    
                    // An empty or null password leaves the password key out. The username is
                    // always written, so it must be non-null.
                    if( pwd != null && !pwd.equals(""))
                    {
                        com.zoho.mickey.crypto.DefaultDBPasswordProvider dbPasswordProvider = new com.zoho.mickey.crypto.DefaultDBPasswordProvider();
                        updatedDBConfig.setProperty("password", dbPasswordProvider.getEncryptedPassword(passWord)); 
                    }

                    updatedDBConfig.setProperty("username", userName);
                    updatedDBConfig.setProperty("exceptionsorterclassname", "com.adventnet.db.adapter.postgres.PostgresExceptionSorter");
                }
             
                // The new server type goes into the extended persistence configuration before the
                // connection file is written; see updateXMLFile.
                updateXMLFile(server);
                
                updatedDBConfig.setProperty("minsize", "1");
                updatedDBConfig.setProperty("maxsize", "20");
                updatedDBConfig.setProperty("transaction_isolation", "TRANSACTION_READ_COMMITTED");
                updatedDBConfig.setProperty("url", connectionUrl);
                updatedDBConfig.setProperty("drivername", driverName);
                updatedDBConfig.setProperty("dbadapter", dbAdapter);
                updatedDBConfig.setProperty("sqlgenerator", sqlGenerator);
               
                // FileOutputStream truncates the file, so the old contents are replaced
                // completely. Any key that was present before but is not set above is gone
                // afterwards.
                OutputStream out = new FileOutputStream(dbParmasFile);
                // Hashtable enumeration has no fixed order, so the line order in the file can
                // change between runs; Properties.load does not depend on it. Each entry is
                // written as "key = value" plus a newline, the form getPropertyValue reads back.
                Enumeration e = updatedDBConfig.keys();

                while(e.hasMoreElements())
                {
                        String key = (String)e.nextElement();
                        String configLine = key + " = "+updatedDBConfig.getProperty(key)+"\n";
                        byte[] buf = configLine.getBytes();
                        out.write(buf);
                }

                out.close();
	}
             
        /**
         * Records the new server in the extended persistence configuration. DBName and DSAdapter
         * both receive the same type string ("mysql", "mssql" or "postgres"), and StartDBServer is
         * set to "false". The three null arguments are passed through unchanged. Any exception is
         * printed and swallowed, so updateDBConfigFile goes on to write the connection file
         * regardless.
         */
        private void updateXMLFile(String newDBServer)
        {
           HashMap<String,String> confNameVsValue = new HashMap<String,String>();
           try
           {
               confNameVsValue.put("DBName", newDBServer);
               confNameVsValue.put("StartDBServer", "false");
               confNameVsValue.put("DSAdapter", newDBServer);
               ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);
           }
           catch(Exception e){e.printStackTrace();}
        }

        /**
         * This method is used to check the bcp.exe and queryout properties in the system.
         */
        public static String checkBCPFiles()
        {
            // Two checks decide the result, and "BCP OK" is returned when neither finds a problem.
            // First, bcp.exe and bcp.rll must both exist in SERVER_HOME/bin. Second, "cmd /c
            // bcp.exe -?" must print at least one line. The command runs in the JVM's working
            // directory rather than in bin, so which bcp.exe answers depends on how cmd resolves
            // the name. If the process cannot be started at all, for example where no cmd exists,
            // the exception is printed and the result stays "BCP OK".
            String bcpError = "BCP OK";

            /*bcp utitlty files*/
            String binDir = System.getProperty("SERVER_HOME")+File.separator+"bin"+File.separator;
            File bcpexe = new File(binDir+"bcp.exe");
            File bcprll = new File(binDir+"bcp.rll");

            if(bcpexe.exists() && bcprll.exists())
            {
                BufferedReader in = null;

                try
                {
                    /*check for whether query out is installed in the system if SQL server installed (or) Native client installed in system*/
                    ProcessBuilder processBuilder = new ProcessBuilder("cmd","/c","bcp.exe -?");
                    Process p = processBuilder.start();
                    in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    // Only the first output line is read. A null line means bcp printed nothing on
                    // standard output, which is taken as the native-client problem.
                    String bcpOut = in.readLine();

                    if(bcpOut == null)
                        bcpError = "You are trying to configure SQL Server 2005 or above version,\n to support the same please download and install the SQL Native Client.\n Cick on OK for further information";
                }
                catch(Exception ex){ex.printStackTrace();}
                finally
                {
                    if(in != null)
                    {
                        try{in.close();}catch(Exception ee){ee.printStackTrace();}
                    }
                }
            }
            else
                bcpError = "Please copy bcp.exe & bcp.rll from your SQL server to Exchange Reporter Plus <installation folder>\\bin. If not, certain features would not work properly";


            return bcpError;
        }

        /**
         * This method is used to execute the given query to the MSSQL server externally.
         * @return either the failure cause (or) the actual contents of the table.
         */
       private static String executeBCPQuery(String serverName, boolean isWinAuthType,String userName,String pwd,String query, String instanceName)
        {
            // The argument list goes straight to ProcessBuilder without a shell, so the query
            // stays a single argument despite its spaces. Example for server "db1", instance
            // "SQLEXPRESS" and Windows authentication: bcp.exe, the query, queryout, query.out,
            // -S, db1\SQLEXPRESS, -c, -T. With SQL authentication, "-U user -P password" takes the
            // place of "-T". The exported rows go to query.out in the working directory; only what
            // bcp prints on standard output is returned.
            List<String> commandToExecute = new ArrayList<String>();
            String output = "";
            commandToExecute.add("bcp.exe");
            commandToExecute.add(query);
            commandToExecute.add("queryout");
            commandToExecute.add("query.out");
            commandToExecute.add("-S");
            commandToExecute.add(serverName+"\\"+instanceName);
            commandToExecute.add("-c");
            if(isWinAuthType)
            {
                commandToExecute.add("-T");
            }
            else
            {
                commandToExecute.add("-U");
                commandToExecute.add(userName);
                commandToExecute.add("-P");
                commandToExecute.add(pwd);
            }

            BufferedReader in = null;
            
            try
            {
                ProcessBuilder processBuilder = new ProcessBuilder(commandToExecute);
                Process p = processBuilder.start();
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = "";

                // Lines are joined with no separator into one long string; the caller in this
                // class only searches it for a phrase. Any failure is printed, and whatever was
                // read so far is returned, possibly "".
                while((line = in.readLine()) != null)
                {
                    output += line;
                }
            }
            catch(Exception ex){ex.printStackTrace();}
            finally
            {
                if(in != null)
                {
                    try{in.close();}catch(Exception ee){ee.printStackTrace();}
                }
            }

            return output;
        }


    /**
     * @return Either success or failure cause is returned.
     */
   public static String checkBCPQuery(String serverName, boolean isWinAuthType,String userName,String pwd, String instanceName)
    {
        // Only a "Named Pipes" mention in bcp's standard output counts as failure. Empty output or
        // any other error text still yields "BCP OK", since nothing else is inspected.
        String queryOut = executeBCPQuery(serverName, isWinAuthType, userName, pwd, "select * from INFORMATION_SCHEMA.Tables",instanceName);

        return (queryOut.indexOf("Named Pipes") != -1 ? "Please enable the option Using both TCP/IP and named pipes in Remote Connections.\n For more information click on OK" : "BCP OK");
    }

    /**
     * Reads the license XML under server.home/lib and returns the LicenseType attribute of the
     * first UserInfo element. When that value is "Registered", it appends "-" and the Type
     * attribute of the first Product element. Example: LicenseType "Registered" with Type
     * "Professional" gives "Registered-Professional", while "Trial" is returned unchanged. Any
     * failure, such as a missing file or element, is printed and the value reached so far is
     * returned, starting from "".
     */
    public static String getLicenseType()
    {
       String productType = "Standard Edition";
       String userType = "Evaluation";
       String licenseType = new String();
       try
       {
        String separator = File.separator;
        String license_path=System.getProperty("server.home")+separator+"lib"+separator+"AdventNetLicense.xml";
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // keep external entities and DTDs out of the license file parsing
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        docFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse (new FileInputStream(license_path));
        Element fstElement = (Element)doc.getElementsByTagName("UserInfo").item(0);
        licenseType = fstElement.getAttribute("LicenseType");
        if(licenseType.equals("Registered"))
        {
            fstElement = (Element)doc.getElementsByTagName("Product").item(0);
            licenseType = licenseType+ "-"+fstElement.getAttribute("Type");
        }
       }catch(Exception e){e.printStackTrace();}

       return licenseType;
    }

    /**
     * Finds the active server type from the configured driver and delegates. getActiveDB turns any
     * unrecognised driver into "mssql", which the overload then resolves further.
     */
    public static HashMap getInbuildDBDetails() throws Exception
   {
        String activeDBName = getActiveDB();
        return getInbuildDBDetails(activeDBName);
    }
    
    /**
     * Maps the configured driver class to a server type. Only the two exact driver names are
     * recognised; every other value, including the jTDS driver, yields "mssql". A missing
     * drivername key gives null, and the equals call then throws NullPointerException.
     */
    public static String getActiveDB() throws Exception
   {
        String stype = "mssql";
        String driverName = getPropertyValue("drivername");
        if (driverName.equals("org.gjt.mm.mysql.Driver"))
        {
          stype = "mysql";
        } else {
          if (driverName.equals("org.postgresql.Driver"))
          {
            stype = "postgres";
          }
        } 
         return stype;
   }
    
    /**
     * Returns fixed details of the bundled server. An "mssql" argument, in any letter case, is
     * replaced by getDBName's result, so DB_SERVER_TYPE is always MySQL or PostgreSQL. Exactly
     * "mysql" gives MySQL with user root; everything else gives PostgreSQL with user postgres.
     * PORT is stored as a Long, not a String as in getDBDetails, so a reader must not cast it to
     * String.
     */
    public static HashMap getInbuildDBDetails(String dbServer) throws Exception
    {
        HashMap dbDetailMap = new HashMap();

        if(dbServer.equalsIgnoreCase("mssql")) dbServer = getDBName();
        
        if(dbServer.equals("mysql"))
        {
            dbDetailMap.put("DB_SERVER_TYPE", "MySQL Server");
            dbDetailMap.put("USERNAME" , "root");
        }
        else
        {
            dbDetailMap.put("DB_SERVER_TYPE", "PostgreSQL Server");
            dbDetailMap.put("USERNAME" , "postgres");
        }

        dbDetailMap.put("DB_SERVER_NAME", dbServer);
        dbDetailMap.put("DB_NAME" , "erp");
        dbDetailMap.put("HOST_NAME" ,  "localhost");
        dbDetailMap.put("PORT" ,  (long)33309);
        return dbDetailMap;
    }

    /**
     * Chooses between the two bundled servers by whether server.home/mysql exists. File.exists is
     * also true for a plain file of that name; any other outcome gives "postgres".
     */
    private static String getDBName()
    {
        String dbName = "postgres";
        String dbHome = System.getProperty("server.home")+File.separator+"mysql";

        File file = new File(dbHome);
        if(file.exists()) dbName = "mysql";

        return dbName;
    }
    
    /**
     * Swaps which set of per-database XML files is active in server.home/conf/erp. The plain name,
     * such as cv-config.xml, is the active copy, and a suffix (_mssql, _mysql, _postgres) marks a
     * parked copy; MySQL and PostgreSQL share in-memory_mysql_postgres.xml. Each pair of array
     * entries first parks the active file under the old server's suffix, then renames the new
     * server's parked copy to the plain name. Every swap has MSSQL on one side: oldDB "mysql"
     * always activates the MSSQL set, and any oldDB other than "mysql" or "mssql" is handled as
     * PostgreSQL to MSSQL.
     */
    public static void renameXmlFiles(String oldDB,String newDB , Logger log_sql){
        
            log_sql.log(Level.INFO,"oldDB:"+oldDB);
            log_sql.log(Level.INFO,"newDB:"+newDB);
        String[] oldFileName = {"column-configuration.xml","column-configuration_mssql.xml",
                                            "cv-config.xml","cv-config_mssql.xml",
                                            "element.xml","element_mssql.xml",
                                            "schedule-element.xml","schedule-element_mssql.xml",
                                            "aggregation-table.xml","aggregation-table_mssql.xml",
                                            "column-report-navigation-map.xml","column-report-navigation-map_mssql.xml",
                                            "in-memory.xml","in-memory_mssql.xml"};




        // Pairs with oldFileName index by index. column-configuration.xml becomes
        // column-configuration_postgres.xml, then column-configuration_mssql.xml becomes
        // column-configuration.xml, and so on. The two arrays must keep the same length and this
        // order, because the active name has to be free before the parked copy moves onto it.
        String[] newFileName = {"column-configuration_postgres.xml","column-configuration.xml",
                                        "cv-config_postgres.xml","cv-config.xml",
                                        "element_postgres.xml","element.xml",
                                        "schedule-element_postgres.xml","schedule-element.xml",
                                        "aggregation-table_postgres.xml","aggregation-table.xml",
                                        "column-report-navigation-map_postgres.xml","column-report-navigation-map.xml",
                                        "in-memory_mysql_postgres.xml","in-memory.xml"};
        if(oldDB.equalsIgnoreCase("mysql")){

            String[] oldMysqlFileName = {"column-configuration.xml","column-configuration_mssql.xml",
                                            "cv-config.xml","cv-config_mssql.xml",
                                            "element.xml","element_mssql.xml",
                                            "schedule-element.xml","schedule-element_mssql.xml",
                                            "aggregation-table.xml","aggregation-table_mssql.xml",
                                            "column-report-navigation-map.xml","column-report-navigation-map_mssql.xml",
                                            "in-memory.xml","in-memory_mssql.xml"};

            String[] newMysqlFileName = {"column-configuration_mysql.xml","column-configuration.xml",
                                            "cv-config_mysql.xml","cv-config.xml",
                                            "element_mysql.xml","element.xml",
                                            "schedule-element_mysql.xml","schedule-element.xml",
                                            "aggregation-table_mysql.xml","aggregation-table.xml",
                                            "column-report-navigation-map_mysql.xml","column-report-navigation-map.xml",
                                            "in-memory_mysql_postgres.xml","in-memory.xml"};
            // The target set's parked copy acts as a marker. Once a swap has run,
            // cv-config_mssql.xml has become cv-config.xml, so a repeated call finds no marker and
            // renames nothing.
            if(checkFileExists("cv-config_mssql.xml",log_sql)){
                ChangeDBServer.renameFiles(oldMysqlFileName, newMysqlFileName);
            }
        }
        else if(oldDB.equalsIgnoreCase("mssql")){

            String[] oldPostgresFileName = {"column-configuration.xml","column-configuration_postgres.xml",
                                            "cv-config.xml","cv-config_postgres.xml",
                                            "element.xml","element_postgres.xml",
                                            "schedule-element.xml","schedule-element_postgres.xml",
                                            "aggregation-table.xml","aggregation-table_postgres.xml",
                                            "column-report-navigation-map.xml","column-report-navigation-map_postgres.xml",
                                            "in-memory.xml","in-memory_mysql_postgres.xml"};

            String[] newMssqlFileName = {"column-configuration_mssql.xml","column-configuration.xml",
                                            "cv-config_mssql.xml","cv-config.xml",
                                            "element_mssql.xml","element.xml",
                                            "schedule-element_mssql.xml","schedule-element.xml",
                                            "aggregation-table_mssql.xml","aggregation-table.xml",
                                            "column-report-navigation-map_mssql.xml","column-report-navigation-map.xml",
                                            "in-memory_mssql.xml","in-memory.xml"};

            
            //mssql to mysql
            if(newDB.equalsIgnoreCase("mysql")){
                
                String[] oldMysqlFileName = {"column-configuration.xml","column-configuration_mysql.xml",
                                            "cv-config.xml","cv-config_mysql.xml",
                                            "element.xml","element_mysql.xml",
                                            "schedule-element.xml","schedule-element_mysql.xml",
                                            "aggregation-table.xml","aggregation-table_mysql.xml",
                                            "column-report-navigation-map.xml","column-report-navigation-map_mysql.xml",
                                            "in-memory.xml","in-memory_mysql_postgres.xml"};
                
                // The same marker rule applies to the other targets: cv-config_mysql.xml must
                // exist for a MySQL swap, and cv-config_postgres.xml for a PostgreSQL one, or
                // nothing is renamed.
                if(checkFileExists("cv-config_mysql.xml",log_sql)){
                        ChangeDBServer.renameFiles(oldMysqlFileName, newMssqlFileName);
                }
            }
            
            //mssql to postgres
            else{
                if(checkFileExists("cv-config_postgres.xml",log_sql)){
                        ChangeDBServer.renameFiles(oldPostgresFileName, newMssqlFileName);
                }    
            }
        }
        else{//postgres to mssql
            if(checkFileExists("cv-config_mssql.xml",log_sql)){
                ChangeDBServer.renameFiles(oldFileName, newFileName);
            }
        }            
    }
    
    /**
     * Resolves the name in the same conf/erp directory that renameFiles works in, and logs the
     * full path with the result.
     */
    private static boolean checkFileExists(String fileName,Logger log_sql){
        String filePath = System.getProperty("server.home")+File.separator+"conf"+File.separator+"erp"+File.separator+fileName;
        File file = new File(filePath);
        boolean status = file.exists();
        log_sql.log(Level.INFO,filePath+":"+status);
        return status;
    }
    
    /**
     * Renames oldFileName[i] to newFileName[i] inside server.home/conf/erp, in array order.
     * File.renameTo can fail when the target already exists, as it does on Windows. In that case
     * the target is deleted and the rename retried. A missing source makes its rename fail. A
     * newFileName array shorter than oldFileName throws ArrayIndexOutOfBoundsException, which is
     * printed and stops the remaining renames.
     */
    private static void renameFiles(String oldFileName[],String newFileName[]){
        try{
            
            //path 
            String filePath = System.getProperty("server.home")+File.separator+"conf"+File.separator+"erp"+File.separator;
            int i = 0;
            for(Object oldName : oldFileName){
                File oldFileObject = new File(filePath+oldName);
                File newFileObject = new File(filePath+newFileName[i]);
                //rename file
                boolean status = oldFileObject.renameTo(newFileObject);
                
                if ( !status && newFileObject.exists() ) {
                    status = newFileObject.delete();
                    status = oldFileObject.renameTo(newFileObject);
                }
                
                i++;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    // ---- from ChangeDBServer.3.java ----


	public boolean postMigrationTasks(Logger logger) {
		// MSSQL clean-up on the destination after the data is copied. For each table family, it
		// takes the lookup tables listed in ERP_MetaTable, finds each one's primary-key constraint
		// and drops it. It then drops the ID column and re-adds it as an INT IDENTITY primary key
		// named <table>_PK, so the server numbers the copied rows afresh and old ID values are not
		// kept. Tables outside ERP_MetaTable follow, with hard-coded constraint names, and then
		// report configuration is rewritten into T-SQL. Helper calls print and swallow their
		// failures, but a direct statement that throws ends the method with false.
		Connection connection = null;
		Statement statement = null;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		// Passed to getTableList, where "mssql" selects the DELETED=0 form of the lookup query.
		String dbName = "mssql";
		try {
			// The helpers that list tables or look up keys open and close their own destination
			// connections; the ALTER statements run on this one.
			connection = DBMigrationUtil.getDestConnection();
			statement = connection.createStatement();
			ArrayList tableList = new ArrayList();
			logger.log(Level.INFO, "PostMigrationTasks RawSentTraf changes starts");
			tableList = this.getTableList(logger, "RawSentTraf", null, dbName);
			Iterator itr = tableList.iterator();
			// The order of steps per table is fixed. The constraint goes first, because SQL Server
			// refuses to drop a column that a primary key uses, and the old key must be gone
			// before addColumn declares a new one. When getPrimaryKey finds nothing the drop fails
			// and is printed, and the column work still proceeds.
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "RAW_SENT_TRAF_ID", connection);
				this.addColumn(tableName, "RAW_SENT_TRAF_ID", connection);
			}
			logger.log(Level.INFO, "PostMigrationTasks RawSentExtraTraf changes starts");
			// The same three steps for the next family. getTableList matches the prefix followed
			// by '%', so every numbered or suffixed table starting with it is included.
			tableList = this.getTableList(logger, "RawSentExtraTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "RAW_SENT_EXTRA_TRAF_ID", connection);
				this.addColumn(tableName, "RAW_SENT_EXTRA_TRAF_ID", connection);
			}
			logger.log(Level.INFO, "PostMigrationTasks RawRcvdTraf changes starts");
			tableList = this.getTableList(logger, "RawRcvdTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "RAW_RCVD_TRAF_ID", connection);
				this.addColumn(tableName, "RAW_RCVD_TRAF_ID", connection);
			}
			logger.log(Level.INFO, "PostMigrationTasks ExternalDomainTable changes starts");
			// ExternalDomainTable is handled by name, with its constraint name written out, rather
			// than through ERP_MetaTable. These statements run directly on the shared Statement.
			// Unlike the helper calls, a failure here ends the method with false and skips
			// everything after it.
			statement.executeUpdate("ALTER TABLE ExternalDomainTable DROP CONSTRAINT ExternalDomain_PK");
			statement.executeUpdate("ALTER TABLE ExternalDomainTable DROP COLUMN EXTERNAL_DOMAIN_ID");
			statement.executeUpdate(
					"ALTER TABLE ExternalDomainTable ADD EXTERNAL_DOMAIN_ID INT NOT NULL IDENTITY CONSTRAINT ExternalDomain_PK PRIMARY KEY");
			logger.log(Level.INFO, "PostMigrationTasks ExternalUserTable changes starts");
			statement.executeUpdate("ALTER TABLE ExternalUserTable DROP CONSTRAINT ExternalUserTable_PK");
			statement.executeUpdate("ALTER TABLE ExternalUserTable DROP COLUMN EXTERNAL_USER_ID");
			statement.executeUpdate(
					"ALTER TABLE ExternalUserTable ADD EXTERNAL_USER_ID INT NOT NULL IDENTITY CONSTRAINT ExternalUserTable_PK PRIMARY KEY");
			logger.log(Level.INFO, "PostMigrationTasks UnknownRcvdTraf changes starts");
			tableList = this.getTableList(logger, "UnknownRcvdTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "UNKNOWN_RCVD_TRAF_ID", connection);
				this.addColumn(tableName, "UNKNOWN_RCVD_TRAF_ID", connection);
			}
			// The UnknownSentTraf family has no log line of its own, so in the log its work
			// appears under the UnknownRcvdTraf heading.
			tableList = this.getTableList(logger, "UnknownSentTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "UNKNOWN_SENT_TRAF_ID", connection);
				this.addColumn(tableName, "UNKNOWN_SENT_TRAF_ID", connection);
			}
			// A full query replaces the default prefix lookup. With a non-null query getTableList
			// binds nothing, so the text must contain no placeholders. It excludes the
			// MailboxSentTrafDaily tables, whose key column is MAILBOX_SENT_TRAF_DAILY_ID and
			// which get their own pass further down; a plain prefix match would have caught them
			// too.
			tableList = this.getTableList(logger, "MailboxSentTraf",
					"select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like 'MailboxSentTraf%' and DELETED=0 and LOOKUP_TABLE_NAME not like 'MailboxSentTrafDaily%'",
					dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "MAILBOX_SENT_TRAF_ID", connection);
				this.addColumn(tableName, "MAILBOX_SENT_TRAF_ID", connection);
			}
			// The same exclusion applies to MailboxRcvdTrafDaily, which is handled separately with
			// MAILBOX_RCVD_TRAF_DAILY_ID.
			tableList = this.getTableList(logger, "MailboxRcvdTraf",
					"select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like 'MailboxRcvdTraf%' and DELETED=0 and LOOKUP_TABLE_NAME not like 'MailboxRcvdTrafDaily%' ",
					dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "MAILBOX_RCVD_TRAF_ID", connection);
				this.addColumn(tableName, "MAILBOX_RCVD_TRAF_ID", connection);
			}
			// The DistGroupSentTraf query has no exclusion and selects the same rows as the
			// default prefix lookup would.
			tableList = this.getTableList(logger, "DistGroupSentTraf",
					"select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like 'DistGroupSentTraf%' and DELETED=0",
					dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "DIST_GROUP_SENT_TRAF_ID", connection);
				this.addColumn(tableName, "DIST_GROUP_SENT_TRAF_ID", connection);
			}
			tableList = this.getTableList(logger, "DistGroupRcvdTraf",
					"select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like 'DistGroupRcvdTraf%' and DELETED=0",
					dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "DIST_GROUP_RCVD_TRAF_ID", connection);
				this.addColumn(tableName, "DIST_GROUP_RCVD_TRAF_ID", connection);
			}
			// The daily tables excluded from the MailboxSentTraf and MailboxRcvdTraf passes are
			// handled here and below, each with its own column.
			tableList = this.getTableList(logger, "MailboxSentTrafDaily", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "MAILBOX_SENT_TRAF_DAILY_ID", connection);
				this.addColumn(tableName, "MAILBOX_SENT_TRAF_DAILY_ID", connection);
			}
			tableList = this.getTableList(logger, "NdrTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "NDR_TRAF_ID", connection);
				this.addColumn(tableName, "NDR_TRAF_ID", connection);
			}
			tableList = this.getTableList(logger, "MailboxRcvdTrafDaily", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "MAILBOX_RCVD_TRAF_DAILY_ID", connection);
				this.addColumn(tableName, "MAILBOX_RCVD_TRAF_DAILY_ID", connection);
			}
			tableList = this.getTableList(logger, "ServerToServerTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "SERVER_TO_SERVER_TRAF_ID", connection);
				this.addColumn(tableName, "SERVER_TO_SERVER_TRAF_ID", connection);
			}
			tableList = this.getTableList(logger, "ServerRcvdTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "SERVER_RCVD_TRAF_ID", connection);
				this.addColumn(tableName, "SERVER_RCVD_TRAF_ID", connection);
			}
			tableList = this.getTableList(logger, "ServerSentTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "SERVER_SENT_TRAF_ID", connection);
				this.addColumn(tableName, "SERVER_SENT_TRAF_ID", connection);
			}
			tableList = this.getTableList(logger, "DistGroupTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "DIST_GROUP_TRAF_ID", connection);
				this.addColumn(tableName, "DIST_GROUP_TRAF_ID", connection);
			}
			tableList = this.getTableList(logger, "CustomRecpTraf", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "CUSTOM_RECP_TRAF_ID", connection);
				this.addColumn(tableName, "CUSTOM_RECP_TRAF_ID", connection);
			}
			// OrgSummaryTraf is handled by name, with its constraint name written out; a failure
			// ends the method with false.
			statement.executeUpdate("ALTER TABLE OrgSummaryTraf DROP CONSTRAINT OrgSummaryTraf_PK");
			statement.executeUpdate("ALTER TABLE OrgSummaryTraf DROP COLUMN ORG_SUMMARY_TRAF_ID");
			statement.executeUpdate(
					"ALTER TABLE OrgSummaryTraf ADD ORG_SUMMARY_TRAF_ID INT NOT NULL IDENTITY CONSTRAINT OrgSummaryTraf_PK PRIMARY KEY");
			// getTableList's LIKE treats the '_' in OWA_Data, and in ActiveSync_Data below, as any
			// single character, so a name with another character in that position also matches.
			tableList = this.getTableList(logger, "OWA_Data", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "OWA_ID", connection);
				this.addColumn(tableName, "OWA_ID", connection);
			}
			// Departments is re-keyed by name, again through direct statements.
			statement.executeUpdate("ALTER TABLE Departments DROP CONSTRAINT Departments_PK");
			statement.executeUpdate("ALTER TABLE Departments DROP COLUMN DEPARTMENT_ID");
			statement.executeUpdate(
					"ALTER TABLE Departments ADD DEPARTMENT_ID INT NOT NULL IDENTITY CONSTRAINT Departments_PK PRIMARY KEY");
			tableList = this.getTableList(logger, "ActiveSync_Data", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "ActiveSync_ID", connection);
				this.addColumn(tableName, "ActiveSync_ID", connection);
			}
			tableList = this.getTableList(logger, "MailboxtoMailboxDelay", null, dbName);
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				String pkName = this.getPrimaryKey(logger, tableName);
				this.dropPrimaryKey(tableName, pkName, connection);
				this.dropColumn(tableName, "MAILBOX_TO_MAILBOX_DELAY_ID", connection);
				this.addColumn(tableName, "MAILBOX_TO_MAILBOX_DELAY_ID", connection);
			}
			logger.log(Level.INFO, "PostMigrationTasks EmailDelayCount changes starts");
			// EmailDelayCount, RawDistGroupTraf and RawPFTraf are re-keyed by name. Each
			// constraint is dropped and re-created under the same name, RawPFTraff_PK for
			// RawPFTraf, so later steps that use that name still find it.
			statement.executeUpdate("ALTER TABLE EmailDelayCount DROP CONSTRAINT EmailDelayCount_PK");
			statement.executeUpdate("ALTER TABLE EmailDelayCount DROP COLUMN EMAIL_DELAY_COUNT_ID");
			statement.executeUpdate(
					"ALTER TABLE EmailDelayCount ADD EMAIL_DELAY_COUNT_ID INT NOT NULL IDENTITY CONSTRAINT EmailDelayCount_PK PRIMARY KEY");
			logger.log(Level.INFO, "PostMigrationTasks RawDistGroupTraf changes starts");
			statement.executeUpdate("ALTER TABLE RawDistGroupTraf DROP CONSTRAINT RawDistGroupTraf_PK");
			statement.executeUpdate("ALTER TABLE RawDistGroupTraf DROP COLUMN DIST_GROUP_TRAF_ID");
			statement.executeUpdate(
					"ALTER TABLE RawDistGroupTraf ADD DIST_GROUP_TRAF_ID INT NOT NULL IDENTITY CONSTRAINT RawDistGroupTraf_PK PRIMARY KEY");
			logger.log(Level.INFO, "PostMigrationTasks RawPFTraf changes starts");
			statement.executeUpdate("ALTER TABLE RawPFTraf DROP CONSTRAINT RawPFTraff_PK");
			statement.executeUpdate("ALTER TABLE RawPFTraf DROP COLUMN PF_TRAF_ID");
			statement.executeUpdate(
					"ALTER TABLE RawPFTraf ADD PF_TRAF_ID INT NOT NULL IDENTITY CONSTRAINT RawPFTraff_PK PRIMARY KEY");
			logger.log(Level.INFO, "PostMigrationTasks deleting Cvconfig and other tables starts");

			logger.log(Level.INFO, "PostMigrationTasks dashboardpinnedreports");
			// Pinned dashboard graphs keep their mapping to UVHValues patterns in a new table.
			// This must happen before the UVHValues deletes further down, which remove the
			// GraphOptions patterns read here. CREATE TABLE fails if the table already exists, and
			// that failure ends the method with false.
			statement.executeUpdate("CREATE TABLE DashboardPinnedReportsPattern (PATTERN VARCHAR(100),GENVALUES BIGINT )");
			rs= statement.executeQuery("select graph_id from DashboardPinnedReports ");
			Hashtable hashTableList = new Hashtable();
			ArrayList graphOpts = new ArrayList();
		
			// All graph ids are read into a list first, because rs is reused for the per-id
			// lookups below.
			while(rs.next()){
				Long graphOptId = rs .getLong(1);
				graphOpts.add(graphOptId);
			}
			String pattern;
			itr = graphOpts.iterator();
			while (itr.hasNext()) {
				Long graphOptId = (Long)itr.next();
				pattern=null;
				// A new PreparedStatement is made for each id and closed at the end of its pass.
				// When several rows match, the loop keeps the last one's pattern; ids with no
				// pattern are left out of the new table.
				preparedStatement = connection
							.prepareStatement("select PATTERN from UVHValues where table_name= 'GraphOptions' and genvalues =?");
					preparedStatement.setLong(1, graphOptId);
					
					rs = preparedStatement.executeQuery();
				
					while (rs.next()) {
						pattern = rs.getString(1);
						
					}
					if(pattern != null)
					{
						hashTableList.put(graphOptId, pattern);
					}
					
					preparedStatement.close();
			}
			// Hashtable iteration order is unspecified, so rows go into the new table in no
			// particular order. Each row stores the pattern text and the graph id.
			itr = hashTableList.entrySet().iterator();
			
			while(itr.hasNext() )
			{
				
			Map.Entry key = (Map.Entry) itr.next();
			
			preparedStatement = connection
					.prepareStatement("insert into DashboardPinnedReportsPattern values(?,?)");
			preparedStatement.setString(1,key.getValue().toString());
			preparedStatement.setLong(2, (Long)key.getKey());
			preparedStatement.executeUpdate();
			
			preparedStatement.close();
			}
		
			logger.log(Level.INFO, "PostMigrationTasks dashboardpinnedreports ended");
			// Deletes CVConfig rows that nothing keeps. A view survives if it is a report default,
			// the export view of a group-by field, mapped to a report in one of the listed
			// categories, or mapped with es_enabled=1. AggregationTables and SelectSQLString are
			// then emptied. The UVHValues rows for the listed patterns are removed, except rows
			// whose TABLE_NAME mentions Skype.
			statement.executeUpdate(
							"delete from CVConfig where CV_ID not in ((select distinct CV_ID from ReportDefaultViews) Union (select distinct EXPORT_CV_ID from GroupByFieldConfig) Union (select CV_ID from ReportCVMapping where report_id in (select REPORT_ID from reports where REPORT_CATEGORY_ID in (8,9,11,12,14)) UNION (select distinct cvconfig.cv_id from cvconfig, reportcvmapping where cvconfig.cv_id = reportcvmapping .cv_id and reportcvmapping.es_enabled=1)))");
					statement.executeUpdate("delete from AggregationTables");
					statement.executeUpdate("delete from SelectSQLString");
			statement
							.executeUpdate(
									"delete from UVHValues where (PATTERN like '%GraphOptions%' or PATTERN like '%CVConfig%' or PATTERN like '%TableViewConfig%' or PATTERN like '%SQLQuery%' or PATTERN like '%StatisticsTable%'  or PATTERN like '%ColumnConfiguration%')  and (TABLE_NAME not like '%Skype%')");
			statement
							.executeUpdate(
									"delete from UVHValues where (PATTERN like '%InMemory:in_memory_id%' or PATTERN like '%SelectSQLString:Query_id%' or PATTERN like '%InMemoryGroupBy:Inmemory_group_by_id%') and (TABLE_NAME not like '%Skype%')");
			statement
							.executeUpdate(
									"delete from UVHValues where (PATTERN like '%ReportsDataProvider:UNIQUE_ID%'  or PATTERN like '%HomeGraphs:home_graphs_id%' or PATTERN like '%GraphOptions:graph_opt_id%') and (TABLE_NAME not like '%Skype%')");
			logger.log(Level.INFO, "PostMigrationTasks deleting Cvconfig and other tables starts ends");
			statement
					.executeUpdate("update ColumnConfiguration set columnname = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}'')))' where COLUMNALIAS like 'TIME_GENERATED'");
			statement
					.executeUpdate("update ColumnConfiguration set columnname = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,LAST_FULL_BACKUP), ''\u0024{QUERY_TIME_ZONE}'')))' where COLUMNALIAS like 'LAST_FULL_BACKUP'");
			statement
					.executeUpdate("update ColumnConfiguration set columnname = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,LAST_COPY_BACKUP), ''\u0024{QUERY_TIME_ZONE}'')))' where COLUMNALIAS like 'LAST_COPY_BACKUP'");
			statement
					.executeUpdate("update ColumnConfiguration set columnname = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,LAST_INCREMENTAL_BACKUP), ''\u0024{QUERY_TIME_ZONE}'')))' where COLUMNALIAS like 'LAST_INCREMENTAL_BACKUP'");
			statement
					.executeUpdate("update ColumnConfiguration set columnname = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,LAST_DIFFERENTIAL_BACKUP), ''\u0024{QUERY_TIME_ZONE}'')))' where COLUMNALIAS like 'LAST_DIFFERENTIAL_BACKUP'");

			logger.log(Level.INFO, "PostMigrationTasks audit report handling starts");
			// The LogonType alias is assigned by display-name key, not by column name.
			statement.executeUpdate("update ColumnConfiguration set COLUMNALIAS = 'LogonType' where DISPLAYNAME like 'erp.report.common.column_heading_text_logon_type'");


			// Public-folder admin-permission reports are picked by their count text. A
			// COUNT_SQL_STRING that contains "PFAdminPermission " without TEMP gets this
			// aggregated form; one that contains TEMP gets the distinct form two statements below.
			// The new count texts keep that TEMP distinction, so the later statement does not pick
			// up rows changed here. STUFF over FOR XML PATH('') joins the values, and STUFF(...,
			// 1, 2, '') drops the leading separator: ", Read, Write" becomes "Read, Write".
			statement
					.executeUpdate("update SQLQuery set SQL_STRING = 'with pfap as (SELECT PFAdminPermission.PUBLIC_FOLDER_ID, PublicFolderProperties.FOLDER_NAME, PFAdminPermission.USER_PFADMINPERMISSION, STUFF((select ('', ''+rights) from PFAdminRights where RIGHTS_ID in (Select RIGHTS_ID from PFAdminPermission xt where xt.USER_PFADMINPERMISSION = PFAdminPermission.USER_PFADMINPERMISSION and xt.PUBLIC_FOLDER_ID = PFAdminPermission.PUBLIC_FOLDER_ID) FOR XML PATH('''')) , 1 , 2 , '''' ) AS RIGHTS ,stuff((select ('', '' +CAST(RIGHTS_ID as VARCHAR)) from PFAdminPermission xt where xt.USER_PFADMINPERMISSION = PFAdminPermission.USER_PFADMINPERMISSION and xt.PUBLIC_FOLDER_ID = PFAdminPermission.PUBLIC_FOLDER_ID for xml path('''')), 1, 2, '''') AS rights_modified ,stuff((select ('', '' +CAST(IS_INHERITED AS VARCHAR)) from PFAdminPermission xt where xt.USER_PFADMINPERMISSION = PFAdminPermission.USER_PFADMINPERMISSION and xt.PUBLIC_FOLDER_ID = PFAdminPermission.PUBLIC_FOLDER_ID for xml path('''')), 1, 2, '''') AS IS_INHERITED ,stuff((select ('', '' + CAST([DENY] AS VARCHAR)) from PFAdminPermission xt where xt.USER_PFADMINPERMISSION = PFAdminPermission.USER_PFADMINPERMISSION and xt.PUBLIC_FOLDER_ID = PFAdminPermission.PUBLIC_FOLDER_ID for xml path('''')), 1, 2, '''') AS [deny] FROM PublicFolderProperties INNER JOIN PFAdminPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFAdminPermission.PUBLIC_FOLDER_ID INNER JOIN PFAdminRights ON PFAdminRights.RIGHTS_ID=PFAdminPermission.RIGHTS_ID WHERE PFAdminPermission.ORG_ID=${orgId} AND PFAdminPermission.DELETED=0 AND \u0024{FILTER} AND \u0024{SCRITERIA} GROUP BY PFAdminPermission.PUBLIC_FOLDER_ID,USER_PFADMINPERMISSION,PublicFolderProperties.FOLDER_NAME ) \u0024{INSERT_COUNT_START} select PUBLIC_FOLDER_ID ,FOLDER_NAME,cast(stuff((select (''; '' +RIGHTS) from pfap xt where xt.PUBLIC_FOLDER_ID = pfap.PUBLIC_FOLDER_ID for xml path('''')), 1, 1, '''') as varchar(1000)) AS RIGHTS ,cast(stuff((select (''; '' +USER_PFADMINPERMISSION) from pfap xt where xt.PUBLIC_FOLDER_ID = pfap.PUBLIC_FOLDER_ID for xml path('''')), 1, 2, '''') as varchar(1000)) AS USER_PFADMINPERMISSION ,cast(stuff((select (''; '' + CAST([deny] AS VARCHAR)) from pfap xt where xt.PUBLIC_FOLDER_ID = pfap.PUBLIC_FOLDER_ID for xml path('''')), 1, 2, '''') as varchar(1000)) AS [deny] ,cast(stuff((select (''; '' + CAST(IS_INHERITED AS VARCHAR)) from pfap xt where xt.PUBLIC_FOLDER_ID = pfap.PUBLIC_FOLDER_ID for xml path('''')), 1, 2, '''') as varchar(1000)) AS IS_INHERITED from pfap group by PUBLIC_FOLDER_ID,FOLDER_NAME \u0024{INSERT_COUNT_END}', COUNT_SQL_STRING = 'SELECT COUNT(DISTINCT PUBLIC_FOLDER_ID) AS COUNTVALUE FROM PFAdminPermission INNER JOIN PFAdminRights ON PFAdminRights.RIGHTS_ID=PFAdminPermission.RIGHTS_ID WHERE PFAdminPermission.ORG_ID=${orgId} AND PFAdminPermission.DELETED=0 AND \u0024{FILTER} AND \u0024{SCRITERIA}' where COUNT_SQL_STRING like '%PFAdminPermission %' AND COUNT_SQL_STRING  not like '%TEMP%'");
					// This is the client-permission counterpart, chosen by "PFClientPermission "
					// in the count text, again only for count texts without TEMP.
					statement
							.executeUpdate("update SQLQuery set SQL_STRING = 'with pfap as (SELECT PFClientPermission.PUBLIC_FOLDER_ID, PublicFolderProperties.FOLDER_NAME, USER_PFCLIENTPERMISSION, STUFF((select  ('', ''+rights) from PFClientRights where RIGHTS_ID in  (Select RIGHTS_ID from PFClientPermission xt where xt.USER_PFCLIENTPERMISSION = PFClientPermission.USER_PFCLIENTPERMISSION and xt.PUBLIC_FOLDER_ID = PFClientPermission.PUBLIC_FOLDER_ID) FOR XML PATH('''')), 1 , 2 , '''' ) as RIGHTS FROM PublicFolderProperties INNER JOIN PFClientPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFClientPermission.PUBLIC_FOLDER_ID INNER JOIN PFClientRights ON PFClientRights.RIGHTS_ID=PFClientPermission.RIGHTS_ID WHERE PublicFolderProperties.ORG_ID=${orgId} AND PFClientPermission.DELETED=0 AND \u0024{FILTER} AND \u0024{SCRITERIA} GROUP BY PFClientPermission.PUBLIC_FOLDER_ID,USER_PFCLIENTPERMISSION,PublicFolderProperties.FOLDER_NAME ) \u0024{INSERT_COUNT_START} select  PUBLIC_FOLDER_ID, FOLDER_NAME ,cast(stuff((select (''; '' +RIGHTS) as [text()] from pfap xt where xt.PUBLIC_FOLDER_ID = pfap.PUBLIC_FOLDER_ID for xml path('''')), 1, 1, '''') as varchar(1000)) AS RIGHTS ,cast(stuff((select (''; '' +USER_PFCLIENTPERMISSION) as [text()] from pfap xt where xt.PUBLIC_FOLDER_ID = pfap.PUBLIC_FOLDER_ID for xml path('''')), 1, 1, '''') as varchar(1000)) AS USER_PFCLIENTPERMISSION from pfap group by PUBLIC_FOLDER_ID,FOLDER_NAME \u0024{INSERT_COUNT_END}', COUNT_SQL_STRING = 'SELECT COUNT(DISTINCT PUBLIC_FOLDER_ID) AS COUNTVALUE FROM PFClientPermission INNER JOIN PFClientRights ON PFClientRights.RIGHTS_ID=PFClientPermission.RIGHTS_ID WHERE PFClientPermission.ORG_ID=${orgId} AND PFClientPermission.DELETED=0 AND \u0024{FILTER} AND \u0024{SCRITERIA}' where COUNT_SQL_STRING like '%PFClientPermission %' AND COUNT_SQL_STRING  not like '%TEMP%'");
					statement
							.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT DISTINCT PublicFolderProperties.FOLDER_NAME, PFAdminPermission.USER_PFADMINPERMISSION, PFAdminRights.RIGHTS, (case when [deny]=1 then 0 else 1 end) as DENY_PFADMINPERMISSION, (case when IS_INHERITED=1 then 1 else 0 end) as IS_INHERITED, PublicFolderProperties.PUBLIC_FOLDER_ID FROM PublicFolderProperties INNER JOIN PFAdminPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFAdminPermission.PUBLIC_FOLDER_ID INNER JOIN PFAdminRights ON PFAdminRights.RIGHTS_ID=PFAdminPermission.RIGHTS_ID WHERE PFAdminPermission.ORG_ID=${orgId} AND PFAdminPermission.DELETED=0 AND \u0024{FILTER} AND \u0024{SCRITERIA}', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT DISTINCT PublicFolderProperties.FOLDER_NAME, PFAdminPermission.USER_PFADMINPERMISSION, PFAdminRights.RIGHTS, (case when [deny]=1 then 0 else 1 end) as DENY_PFADMINPERMISSION, (case when IS_INHERITED=1 then 1 else 0 end) as IS_INHERITED, PublicFolderProperties.PUBLIC_FOLDER_ID FROM PublicFolderProperties INNER JOIN PFAdminPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFAdminPermission.PUBLIC_FOLDER_ID INNER JOIN PFAdminRights ON PFAdminRights.RIGHTS_ID=PFAdminPermission.RIGHTS_ID WHERE PFAdminPermission.ORG_ID=${orgId} AND PFAdminPermission.DELETED=0 AND \u0024{FILTER} AND \u0024{SCRITERIA}) AS TEMP' where COUNT_SQL_STRING like '%PFAdminPermission %' AND COUNT_SQL_STRING like '%TEMP%'");
					statement
							.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT DISTINCT PublicFolderProperties.FOLDER_NAME, PFClientPermission.USER_PFCLIENTPERMISSION, PFClientRights.RIGHTS, PublicFolderProperties.PUBLIC_FOLDER_ID FROM PublicFolderProperties INNER JOIN PFClientPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFClientPermission.PUBLIC_FOLDER_ID INNER JOIN PFClientRights ON PFClientRights.RIGHTS_ID=PFClientPermission.RIGHTS_ID WHERE PFClientPermission.ORG_ID=${orgId} AND PFClientPermission.DELETED=0 AND \u0024{FILTER} AND \u0024{SCRITERIA}', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT DISTINCT PublicFolderProperties.FOLDER_NAME, PFClientPermission.USER_PFCLIENTPERMISSION, PFClientRights.RIGHTS, PublicFolderProperties.PUBLIC_FOLDER_ID FROM PublicFolderProperties INNER JOIN PFClientPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFClientPermission.PUBLIC_FOLDER_ID INNER JOIN PFClientRights ON PFClientRights.RIGHTS_ID=PFClientPermission.RIGHTS_ID WHERE PFClientPermission.ORG_ID=${orgId} AND PFClientPermission.DELETED=0 AND \u0024{FILTER} AND \u0024{SCRITERIA}) AS TEMP' where COUNT_SQL_STRING like '%PFClientPermission %' AND COUNT_SQL_STRING like '%TEMP%'");
					// Runs the custom-report rewrite at this point, on its own connection. It
					// rethrows failures as RuntimeException, which this method's catch receives,
					// so a failure there also ends this method with false before the statements
					// below run.
					updateCustomReports(logger);
			// Counting expressions for EVENT_ID 1016 and 1009 become COUNT over a CASE that yields
			// 'True' or NULL. COUNT skips NULLs, so only matching events are counted. The LIKE
			// patterns match any column name that contains those digits.
			statement
					.executeUpdate(
							"update ColumnConfiguration set COLUMNNAME='COUNT((case when EVENT_ID=1016 then ''True'' else null end))' where columnname like '%1016%'");
			statement
					.executeUpdate(
							"update ColumnConfiguration set COLUMNNAME='COUNT((case when EVENT_ID=1009 then ''True'' else null end))' where columnname like '%1009%'");
			// The StoreAction alias is set by position: column index 3 always, and column index 5
			// only when VISIBLE is 2.
			statement
					.executeUpdate(
							"update ColumnConfiguration set COLUMNALIAS = 'StoreAction' where DISPLAYNAME like 'erp.audit.AUDRuleVariables.variable_display_name.Event_ID' and COLUMNINDEX = 3");
			statement
					.executeUpdate(
							"update ColumnConfiguration set COLUMNALIAS = 'StoreAction' where DISPLAYNAME like 'erp.audit.AUDRuleVariables.variable_display_name.Event_ID' and COLUMNINDEX = 5 and VISIBLE = 2");
			// Permission-transformer columns become ntext with sorting turned off, since SQL
			// Server cannot sort on ntext. These updates run before the two general VARCHAR(8000)
			// updates below. Once rewritten, their COLUMNNAME no longer matches the plain names
			// those updates look for, so these columns stay ntext.
			statement
					.executeUpdate("update columnconfiguration set COLUMNNAME='CONVERT(ntext,ATTRIBUTES_OLD_VALUE)',COLUMNALIAS='ATTRIBUTES_OLD_VALUE',SORTENABLED=0 where transformer like '%transformers.PermissionTransformer%' and columnname like 'ATTRIBUTES_OLD_VALUE'");
			statement
					.executeUpdate("update columnconfiguration set COLUMNNAME='CONVERT(ntext,ATTRIBUTES_NEW_VALUE)',COLUMNALIAS='ATTRIBUTES_NEW_VALUE',SORTENABLED=0 where transformer like '%transformers.PermissionTransformer%' and columnname like 'ATTRIBUTES_NEW_VALUE'");
			// Every other column whose name matches ATTRIBUTES_NEW_VALUE or ATTRIBUTES_OLD_VALUE
			// exactly is cast to VARCHAR(8000).
			statement
					.executeUpdate("update ColumnConfiguration set COLUMNNAME='CONVERT(VARCHAR(8000),ATTRIBUTES_NEW_VALUE)', COLUMNALIAS = 'ATTRIBUTES_NEW_VALUE' where COLUMNNAME like 'ATTRIBUTES_NEW_VALUE'");
			statement
					.executeUpdate("update ColumnConfiguration set COLUMNNAME='CONVERT(VARCHAR(8000),ATTRIBUTES_OLD_VALUE)', COLUMNALIAS = 'ATTRIBUTES_OLD_VALUE' where COLUMNNAME like 'ATTRIBUTES_OLD_VALUE'");
			// Each match is the exact PostgreSQL text, so only rows already in that form change.
			// The divisor 1024.0*1024.0*1024.0 makes the division decimal: SIZE 2147483648 gives
			// 2.000 after ROUND to three places and DECIMAL(38,3). FOLDER_SIZE uses 1024.0*1024.0,
			// so 5242880 gives 5.000.
			statement
					.executeUpdate("update ColumnConfiguration set COLUMNNAME='CONVERT(DECIMAL(38,3),ROUND(SIZE/(1024.0*1024.0*1024.0),3))' where COLUMNNAME like 'ROUND(SIZE/(1024*1024*1024)::numeric,3)'");
			statement
					.executeUpdate("update ColumnConfiguration set COLUMNNAME='CONVERT(DECIMAL(38,3),ROUND(TOTAL_VOLUME/(1024.0*1024.0*1024.0),3))' where COLUMNNAME like 'ROUND(TOTAL_VOLUME/(1024*1024*1024)::numeric,3)'");
			statement
					.executeUpdate("update ColumnConfiguration set COLUMNNAME='CONVERT(DECIMAL(38,3),ROUND(FREE_SPACE/(1024.0*1024.0*1024.0),3))' where COLUMNNAME like 'ROUND(FREE_SPACE/(1024*1024*1024)::numeric,3)'");
			statement
					.executeUpdate("update ColumnConfiguration set COLUMNNAME='CONVERT(DECIMAL(38,3),ROUND(FOLDER_SIZE/(1024.0*1024.0),3))' where COLUMNNAME like 'cast(ROUND(FOLDER_SIZE/(1024*1024)::numeric,3) as varchar)'");
			// The alert queries cast ALERT_OBJECT_NAME to VARCHAR before comparing it. The WHERE
			// clause matches the exact old text, so a query that was already rewritten, or written
			// differently, is left alone.
			statement
					.executeUpdate("update GraphVsTable set query='SELECT CAST(ALERT_OBJECT_NAME as VARCHAR) as ALERT_OBJECT_NAME,ALERT_MESSAGE,TIMESTAMP FROM AudAlerts WHERE ALERT_OBJECT_TYPE IN (''Server'') AND ORG_ID=\u0024{orgId} AND TIMESTAMP BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND CAST(ALERT_OBJECT_NAME as VARCHAR) = \u0024{DashboardObjectId}' where query='SELECT ALERT_OBJECT_NAME,ALERT_MESSAGE,TIMESTAMP FROM AudAlerts WHERE ALERT_OBJECT_TYPE IN (''Server'') AND ORG_ID=\u0024{orgId} AND TIMESTAMP BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND ALERT_OBJECT_NAME = \u0024{DashboardObjectId}'");
			statement
					.executeUpdate("update GraphVsTable set query='SELECT CAST(ALERT_OBJECT_NAME as VARCHAR) as ALERT_OBJECT_NAME,ALERT_MESSAGE,TIMESTAMP FROM AudAlerts WHERE ALERT_OBJECT_TYPE IN (''TargetDatabase'') AND ORG_ID=\u0024{orgId} AND TIMESTAMP BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND CAST(ALERT_OBJECT_NAME as VARCHAR) = \u0024{DashboardObjectId}' where query='SELECT ALERT_OBJECT_NAME,ALERT_MESSAGE,TIMESTAMP FROM AudAlerts WHERE ALERT_OBJECT_TYPE IN (''TargetDatabase'') AND ORG_ID=\u0024{orgId} AND TIMESTAMP BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND ALERT_OBJECT_NAME = \u0024{DashboardObjectId}'");
			// Summary and pivot views count the distinct group-by values over the union count
			// query.
			statement
					.executeUpdate("update sqlquery set count_sql_string = 'SELECT COUNT(*) FROM (SELECT DISTINCT \u0024{GROUP_BY} FROM ( \u0024{UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} AND \u0024{SCRITERIA}) AS TEMP' where cv_id in (select CV_ID from CVConfig where CV_NAME like 'Summary View' or CV_NAME like 'Pivot View')");
			// Periodic views are rewritten per granularity. This first update writes a template
			// that leaves %RIGHT_START%, %GRANULARITY_FUNC% and %RIGHT_END% as text. The next four
			// updates pick rows by the keyword in their old text: HOUR or HH24 becomes
			// DATENAME(hh), DAYNAME or DAY becomes dw, DAYOFMONTH or DD becomes dd, and MONTHNAME
			// or MONTH becomes mm.
			statement
					.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select %RIGHT_START%DATENAME(%GRANULARITY_FUNC%,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))%RIGHT_END% as GRANULARITY, NO_OF_MESSAGES from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where cv_id in (Select CV_ID from CVConfig where CV_ID in ((select distinct CV_ID from ReportDefaultViews) Union (select CV_ID from ReportCVMapping where report_id in (select REPORT_ID from reports where REPORT_CATEGORY_ID in (8,9)))) and CV_NAME like 'Periodic View') and union_sql_string like '%table_name%' and (SQL_STRING like '%NO_OF_MESSAGES%')");
			// DATENAME(hh) returns the hour as text. RIGHT('0' + value, 2) pads it to two digits,
			// so hour 7 becomes "07" while 14 stays "14".
			statement
					.executeUpdate("update SQLQuery set sql_string = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select RIGHT(''0'' + CONVERT(VARCHAR(2), DATENAME(hh,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))), 2) as GRANULARITY, NO_OF_MESSAGES from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where (SQL_STRING like '%HOUR%' or SQL_STRING like '%HH24%')  and (SQL_STRING like '%NO_OF_MESSAGES%')");
			// DATENAME(dw) gives the weekday name, which needs no padding; the month name from
			// DATENAME(mm) below works the same way.
			statement
					.executeUpdate("update SQLQuery set sql_string = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select DATENAME(dw,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}'')))))) as GRANULARITY, NO_OF_MESSAGES from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where (SQL_STRING like '%DAYNAME%' or SQL_STRING like '%DAY%')  and (SQL_STRING like '%NO_OF_MESSAGES%')");
			// DATENAME(dd) gives the day of the month, padded to two digits like the hour.
			statement
					.executeUpdate("update SQLQuery set sql_string = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select RIGHT(''0'' + CONVERT(VARCHAR(2), DATENAME(dd,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))), 2) as GRANULARITY, NO_OF_MESSAGES from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where (SQL_STRING like '%DAYOFMONTH%' or SQL_STRING like '%DD%')  and (SQL_STRING like '%NO_OF_MESSAGES%')");
			statement
					.executeUpdate("update SQLQuery set sql_string = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select DATENAME(mm,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}'')))))) as GRANULARITY, NO_OF_MESSAGES from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where (SQL_STRING like '%MONTHNAME%' or SQL_STRING like '%MONTH%')  and (SQL_STRING like '%NO_OF_MESSAGES%')");

					// T-SQL has no TRUE or FALSE literals, so the stored filter values for
					// distribution-group options switch to 1 and 0.
					statement.executeUpdate("update scheduleelement set DEFAULT_INPUT_VALUE = 'DistributionGroups.Auth_To_Sendto IN (1, 0)' where NAME='distributionlistFeatures' and TYPE='select'");
				statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'DistributionGroups.Auth_To_Sendto IN (1, 0)' where client_value='erp.report.common.select_element_client_All'");
				statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'DistributionGroups.Auth_To_Sendto IN (1)' where client_value='erp.report.common.select_element_client_Sender_Need_Auth'");
				statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'DistributionGroups.Auth_To_Sendto IN (0)' where client_value='erp.report.common.select_element_client_Server_Dont_Need_Auth'");
					// Repeats the granularity rewrites for periodic views without NO_OF_MESSAGES,
					// this time with a count text that counts distinct GRANULARITY values. The
					// count_sql_string updates for hour, day and day of month do not test
					// NO_OF_MESSAGES, so they apply to every matching count text.
					statement
					.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select %RIGHT_START%DATENAME(%GRANULARITY_FUNC%,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))%RIGHT_END% as GRANULARITY from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where cv_id in (Select CV_ID from CVConfig where CV_ID in ((select distinct CV_ID from ReportDefaultViews) Union (select CV_ID from ReportCVMapping where report_id in (select REPORT_ID from reports where REPORT_CATEGORY_ID in (8,9)))) and CV_NAME like 'Periodic View') and union_sql_string like '%table_name%' and (SQL_STRING not like '%NO_OF_MESSAGES%')");
					statement
					.executeUpdate("update SQLQuery set count_sql_string = 'SELECT count(DISTINCT(GRANULARITY)) FROM ( SELECT * FROM (select %RIGHT_START%DATENAME(%GRANULARITY_FUNC%,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))%RIGHT_END% as GRANULARITY from ( \u0024{UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable' where cv_id in (Select CV_ID from CVConfig where CV_ID in ((select distinct CV_ID from ReportDefaultViews) Union (select CV_ID from ReportCVMapping where report_id in (select REPORT_ID from reports where REPORT_CATEGORY_ID in (8,9)))) and CV_NAME like 'Periodic View') and union_sql_string like '%table_name%'");
					statement.executeUpdate("update SQLQuery set sql_string = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select RIGHT(''0'' + CONVERT(VARCHAR(2), DATENAME(hh,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))), 2) as GRANULARITY from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where (SQL_STRING like '%HOUR%' or SQL_STRING like '%HH24%')  and (SQL_STRING not like '%NO_OF_MESSAGES%')");
				statement
					.executeUpdate("update SQLQuery set count_sql_string = 'SELECT count(DISTINCT(GRANULARITY)) FROM ( SELECT * FROM (select RIGHT(''0'' + CONVERT(VARCHAR(2), DATENAME(hh,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))), 2) as GRANULARITY from ( \u0024{UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable' where count_sql_string like '%HOUR%' or count_sql_string like '%HH24%'");
				statement
						.executeUpdate("update SQLQuery set sql_string = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select DATENAME(dw,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}'')))))) as GRANULARITY from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where (SQL_STRING like '%DAYNAME%' or SQL_STRING like '%DAY%')  and (SQL_STRING not like '%NO_OF_MESSAGES%')");
				statement
					.executeUpdate("update SQLQuery set count_sql_string = 'SELECT count(DISTINCT(GRANULARITY)) FROM ( SELECT * FROM (select DATENAME(dw,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}'')))))) as GRANULARITY from ( \u0024{UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable' where count_sql_string like '%DAYNAME%' or count_sql_string like '%DAY%'");
				statement
						.executeUpdate("update SQLQuery set sql_string = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select RIGHT(''0'' + CONVERT(VARCHAR(2), DATENAME(dd,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))), 2) as GRANULARITY from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where (SQL_STRING like '%DAYOFMONTH%' or SQL_STRING like '%DD%')  and (SQL_STRING not like '%NO_OF_MESSAGES%')");
				statement
					.executeUpdate("update SQLQuery set count_sql_string = 'SELECT count(DISTINCT(GRANULARITY)) FROM ( SELECT * FROM (select RIGHT(''0'' + CONVERT(VARCHAR(2), DATENAME(dd,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}''))))))), 2) as GRANULARITY from ( \u0024{UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable' where count_sql_string like '%DAYOFMONTH%' or count_sql_string like '%DD%'");
					// The month update also requires GRANULARITY in the old text, and so does its
					// count counterpart.
					statement
							.executeUpdate("update SQLQuery set sql_string = 'SELECT \u0024{COLUMNS} FROM ( SELECT * FROM (select DATENAME(mm,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}'')))))) as GRANULARITY from ( \u0024{UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable \u0024{GROUP_BY}' where (SQL_STRING like '%MONTHNAME%' or SQL_STRING like '%MONTH%') and (SQL_STRING like '%GRANULARITY%') and (SQL_STRING not like '%NO_OF_MESSAGES%')");
				statement
					.executeUpdate("update SQLQuery set count_sql_string = 'SELECT count(DISTINCT(GRANULARITY)) FROM ( SELECT * FROM (select DATENAME(mm,((CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,TIME_GENERATED), ''\u0024{QUERY_TIME_ZONE}'')))))) as GRANULARITY from ( \u0024{UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''\u0024{FROM}'' AND ''\u0024{TO}'' AND \u0024{FILTER} ) as PERIOD WHERE \u0024{SCRITERIA}) as TempTable' where (count_sql_string like '%MONTHNAME%' or count_sql_string like '%MONTH%') and (count_sql_string like '%GRANULARITY%')");
			
			
			// Each archive table named in ArchivePolicy, except Room and Skype ones, gets
			// UNIQUE_ID re-created under a <table>_pkey constraint, the name PostgreSQL gives a
			// primary key by default. If no such constraint exists, dropPrimaryKey only prints the
			// error, and the four-argument addColumn reuses the name.
			rs = statement.executeQuery("select TABLENAME from ArchivePolicy where TABLENAME not like '%Room%' and ARCHIVE_POLICY_NAME not like 'Skype%'");
			tableList = new ArrayList();
			while (rs.next()) {
				String table=rs.getString(1);
				tableList.add(table);
			}
			itr = tableList.iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().toString();
				this.dropPrimaryKey(tableName, tableName + "_pkey", connection);
				this.dropColumn(tableName, "UNIQUE_ID", connection);
				this.addColumn(tableName, "UNIQUE_ID", tableName + "_pkey", connection);
			}
			

			// Handles the archive lookup tables (prefix ARC) of the same policies. The first
			// constraint INFORMATION_SCHEMA lists for each table is taken, whatever its type. If
			// there is one, it is dropped along with the column, the column is re-added as BIGINT
			// IDENTITY(1,1), numbering from 1 in steps of 1, and a primary key is declared on it
			// under the old name. Otherwise the column is re-added without a key. These statements
			// run directly, so a failure ends the method with false.
			rs = statement.executeQuery("select LOOKUP_TABLE_NAME from erp_metatable where deleted = 0 and TABLE_NAME in (select TABLENAME from ArchivePolicy where TABLENAME not like '%Room%' and ARCHIVE_POLICY_NAME not like 'Skype%')  and lookup_table_name like 'ARC%'");
			tableList=new ArrayList();
			while(rs.next())
			{
				String table= rs.getString(1);
				tableList.add(table);
			}

			itr = tableList.iterator();
			String constraintName=null;
			PreparedStatement ps2=null;
			while(itr.hasNext()){
				String tableName = itr.next().toString();
				constraintName=null;
				
					preparedStatement = connection
							.prepareStatement("SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE TABLE_NAME = ?");
					preparedStatement.setString(1, tableName);
					rs = preparedStatement.executeQuery();
					if(rs.next())
					{
						constraintName = rs.getString(1);	
					}
			
					if(constraintName!=null)
					{
						this.dropPrimaryKey(tableName, constraintName, connection);
						this.dropColumn(tableName, "UNIQUE_ID", connection);
			
						// The identity column and its key are added in two separate ALTER
						// statements, and the key reuses the constraint name found above.
						ps2=connection.prepareStatement(String.format("alter table %s add UNIQUE_ID BIGINT IDENTITY(1,1)",tableName));
						ps2.executeUpdate();
						ps2.close();
					
						ps2=connection.prepareStatement(String.format("alter table %s add CONSTRAINT %s PRIMARY KEY (UNIQUE_ID)"
								,tableName,constraintName));
						ps2.executeUpdate();
						ps2.close();
					}
					else{
						this.dropColumn(tableName, "UNIQUE_ID", connection);
						ps2=connection.prepareStatement(String.format("alter table %s add UNIQUE_ID BIGINT IDENTITY(1,1)",tableName));
						ps2.executeUpdate();
						ps2.close();
					}
				}

				
			
			logger.log(Level.INFO, "PostMigrationTasks audit report handling ends");
			// Report-element filters that held TRUE/FALSE lists get 1/0 equivalents, matched by
			// element name and value: "all" becomes (1, 0), and the two single cases become (1) or
			// (0).
			statement.executeUpdate("update ElementDBQueryMap set ELEMENT_DBQUERY = 'DistributionGroups.Auth_To_Sendto IN (1, 0)' where ELEMENT_NAME like '%distributionlistFeatures%'  and ELEMENT_VALUE like 'all'");
			statement.executeUpdate("update ElementDBQueryMap set ELEMENT_DBQUERY = 'DistributionGroups.Auth_To_Sendto IN (0)' where ELEMENT_NAME like '%distributionlistFeatures%'  and ELEMENT_VALUE like 'Server_Dont_Need_Auth'");
			statement.executeUpdate("update ElementDBQueryMap set ELEMENT_DBQUERY = 'DistributionGroups.Auth_To_Sendto IN (1)' where ELEMENT_NAME like '%distributionlistFeatures%'  and ELEMENT_VALUE like 'Sender_Need_Auth'");
			
			// Inbox-rule status filters get the same 1/0 treatment, matched by the ruleStatus
			// element and its value.
			statement.executeUpdate("update ElementDBQueryMap set ELEMENT_DBQUERY = 'MailboxInboxRules.ENABLED IN (1, 0)' where ELEMENT_NAME like '%ruleStatus%'  and ELEMENT_VALUE like 'all'");
			statement.executeUpdate("update ElementDBQueryMap set ELEMENT_DBQUERY = 'MailboxInboxRules.ENABLED IN (0)' where ELEMENT_NAME like '%ruleStatus%'  and ELEMENT_VALUE like 'disabled'");
			statement.executeUpdate("update ElementDBQueryMap set ELEMENT_DBQUERY = 'MailboxInboxRules.ENABLED IN (1)' where ELEMENT_NAME like '%ruleStatus%'  and ELEMENT_VALUE like 'enabled'");

			statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'DistributionGroups.Auth_To_Sendto IN (1, 0)' where  client_value='erp.report.common.select_element_client_All'");
			statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'DistributionGroups.Auth_To_Sendto IN (1)' where client_value='erp.report.common.select_element_client_Sender_Need_Auth'");
			statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'DistributionGroups.Auth_To_Sendto IN (0)' where client_value='erp.report.common.select_element_client_Server_Dont_Need_Auth'");
			// The ScheduleElement default is matched with LIKE and '%', so every element whose
			// name contains distributionlistFeatures and whose type is select changes.
			statement.executeUpdate("update ScheduleElement set default_input_value = 'DistributionGroups.Auth_To_Sendto IN (1, 0)' where name like '%distributionlistFeatures%'  and type='select'");

			// The inbox-rule "all" entry changes only if it still holds the TRUE, FALSE form; the
			// enabled and disabled entries change unconditionally.
			statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'MailboxInboxRules.ENABLED IN (1, 0)' where server_value = 'MailboxInboxRules.ENABLED IN (TRUE, FALSE)' and client_value='erp.report.common.select_element_client_text_all'");
			statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'MailboxInboxRules.ENABLED IN (1)' where client_value='erp.report.common.select_element_client_text_rule_enabled'");
			statement.executeUpdate("update ScheduleSelectElementAttr set server_value = 'MailboxInboxRules.ENABLED IN (0)' where client_value='erp.report.common.select_element_client_text_rule_disabled'");
			statement.executeUpdate("update ScheduleElement set default_input_value = 'MailboxInboxRules.ENABLED IN (1, 0)' where name like '%ruleStatus%'  and type='select'");
			
			// Saved schedule inputs are matched by their whole old text, since the patterns
			// contain no '%'. The underscores in Auth_To_Sendto each match any single character.
			statement.executeUpdate("update ReportSchedulerInput set param_value = 'DistributionGroups.Auth_To_Sendto IN (1, 0)' where  param_value like 'DistributionGroups.Auth_To_Sendto IN (TRUE, FALSE)'");
			statement.executeUpdate("update ReportSchedulerInput set param_value = 'DistributionGroups.Auth_To_Sendto IN (1)' where param_value like 'DistributionGroups.Auth_To_Sendto IN (TRUE)'");
			statement.executeUpdate("update ReportSchedulerInput set param_value = 'DistributionGroups.Auth_To_Sendto IN (0)' where param_value like 'DistributionGroups.Auth_To_Sendto IN (FALSE)'");

			// This runs after updateCustomReports, so for rows aliased ERROR it sets the final
			// value: plain ERROR with no alias.
			statement.executeUpdate("update columnconfiguration set COLUMNNAME='ERROR',COLUMNALIAS=null where COLUMNALIAS like 'ERROR'");
			logger.log(Level.INFO, "PostMigrationTasks report element ends");
			// The cold-start flag is the last step, so the row exists only if no earlier direct
			// statement threw. The insert lists no columns, so it depends on the column order of
			// SystemParams.
			statement.executeUpdate("insert into SystemParams values(100,'MSSQL_COLDSTART','true')");
			logger.log(Level.INFO, "PostMigrationTasks inserting data into SystemParams");
		} catch (Exception e) {

			// Errors are printed and reported only as false, without saying which step failed.
			// This method issues no rollback, so work already done is not undone here.
			e.printStackTrace();
			return false;
		} finally {
			// Only the PreparedStatement assigned last is closed here; DBUtil.safeClose handles
			// the remaining result set, statement and connection.
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception e) {
					preparedStatement = null;
				}
			}
			DBUtil.safeClose(rs,statement,connection);
		
		}

		return true;
	}



    // ---- from ChangeDBServer.4.java ----


    public boolean postgresPostMigrationTasks(Logger logger) {
        // PostgreSQL counterpart of postMigrationTasks, also on the destination. For each table it
        // drops the ID column and re-adds it as SERIAL PRIMARY KEY. In PostgreSQL, dropping a
        // column also drops the primary key built on it, so no dropPrimaryKey call comes first,
        // and adding a serial column fills the existing rows from a new sequence. Report SQL is
        // rewritten into PostgreSQL syntax, and boolean columns are compared with true and false.
        // As in the MSSQL version, helper failures are swallowed, while a failing direct statement
        // returns false.
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        PreparedStatement p = null;
        // Makes getTableList use DELETED=false, PostgreSQL's boolean comparison.
        String dbName = "postgres";
        try {
            conn = DBMigrationUtil.getDestConnection();
            stmt = conn.createStatement();
            ArrayList tableList = new ArrayList();
            Iterator itr = null;
            logger.log(Level.INFO, "postgresPostMigrationTasks RawSentTraf changes starts");
            tableList = getTableList(logger, "RawSentTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                // No constraint drop precedes this, because PostgreSQL removes the primary key
                // together with the column it is built on.
                dropColumn(tableName, "RAW_SENT_TRAF_ID", conn);
                addPostgresColumn(tableName, "RAW_SENT_TRAF_ID", conn);
            }

            logger.log(Level.INFO, "postgresPostMigrationTasks RawSentExtraTraf changes starts");
            tableList = getTableList(logger, "RawSentExtraTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "RAW_SENT_EXTRA_TRAF_ID", conn);
                addPostgresColumn(tableName, "RAW_SENT_EXTRA_TRAF_ID", conn);
            }

            logger.log(Level.INFO, "postgresPostMigrationTasks RawRcvdTraf changes starts");
            tableList = getTableList(logger, "RawRcvdTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "RAW_RCVD_TRAF_ID", conn);
                addPostgresColumn(tableName, "RAW_RCVD_TRAF_ID", conn);
            }

            logger.log(Level.INFO, "postgresPostMigrationTasks ExternalDomainTable changes starts");
            // The fixed tables are re-keyed by name with two direct statements each, so a failure
            // here ends the method with false.
            stmt.executeUpdate("ALTER TABLE ExternalDomainTable DROP COLUMN EXTERNAL_DOMAIN_ID");
            stmt.executeUpdate("ALTER TABLE ExternalDomainTable ADD  COLUMN EXTERNAL_DOMAIN_ID SERIAL PRIMARY KEY");

            logger.log(Level.INFO, "postgresPostMigrationTasks ExternalUserTable changes starts");
            stmt.executeUpdate("ALTER TABLE ExternalUserTable DROP COLUMN EXTERNAL_USER_ID");
            stmt.executeUpdate("ALTER TABLE ExternalUserTable ADD COLUMN  EXTERNAL_USER_ID SERIAL PRIMARY KEY");

            logger.log(Level.INFO, "postgresPostMigrationTasks UnknownRcvdTraf changes starts");
            tableList = getTableList(logger, "UnknownRcvdTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "UNKNOWN_RCVD_TRAF_ID", conn);
                addPostgresColumn(tableName, "UNKNOWN_RCVD_TRAF_ID", conn);
            }
            tableList=getTableList(logger, "UnknownSentTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "UNKNOWN_SENT_TRAF_ID", conn);
                addPostgresColumn(tableName, "UNKNOWN_SENT_TRAF_ID", conn);
            }
             // The full queries again exclude the daily tables, which are handled below with their
             // own columns. DELETED=false takes the place of MSSQL's DELETED=0.
             tableList = getTableList(logger, "MailboxSentTraf", "select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like 'MailboxSentTraf%' and DELETED=false and LOOKUP_TABLE_NAME not like 'MailboxSentTrafDaily%'", dbName);
            
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "MAILBOX_SENT_TRAF_ID", conn);
                addPostgresColumn(tableName, "MAILBOX_SENT_TRAF_ID", conn);
            }
              tableList = getTableList(logger, "MailboxRcvdTraf", "select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like 'MailboxRcvdTraf%' and DELETED=false and LOOKUP_TABLE_NAME not like 'MailboxRcvdTrafDaily%' ", dbName);

            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "MAILBOX_RCVD_TRAF_ID", conn);
                addPostgresColumn(tableName, "MAILBOX_RCVD_TRAF_ID", conn);
            }
              tableList = getTableList(logger, "DistGroupSentTraf", "select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like 'DistGroupSentTraf%' and DELETED=false", dbName);

            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "DIST_GROUP_SENT_TRAF_ID", conn);
                addPostgresColumn(tableName, "DIST_GROUP_SENT_TRAF_ID", conn);
            }
             tableList = getTableList(logger, "DistGroupRcvdTraf", "select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like 'DistGroupRcvdTraf%' and DELETED=false ", dbName);
              itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "DIST_GROUP_RCVD_TRAF_ID", conn);
                addPostgresColumn(tableName, "DIST_GROUP_RCVD_TRAF_ID", conn);
            }

            tableList = getTableList(logger, "MailboxSentTrafDaily", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "MAILBOX_SENT_TRAF_DAILY_ID", conn);
                addPostgresColumn(tableName, "MAILBOX_SENT_TRAF_DAILY_ID", conn);
            }
            tableList = getTableList(logger, "NdrTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "NDR_TRAF_ID", conn);
                addPostgresColumn(tableName, "NDR_TRAF_ID", conn);
            }
            tableList = getTableList(logger, "MailboxRcvdTrafDaily", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "MAILBOX_RCVD_TRAF_DAILY_ID", conn);
                addPostgresColumn(tableName, "MAILBOX_RCVD_TRAF_DAILY_ID", conn);
            }
            tableList = getTableList(logger, "ServerToServerTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "SERVER_TO_SERVER_TRAF_ID", conn);
                addPostgresColumn(tableName, "SERVER_TO_SERVER_TRAF_ID", conn);
            }
            tableList = getTableList(logger, "ServerRcvdTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "SERVER_RCVD_TRAF_ID", conn);
                addPostgresColumn(tableName, "SERVER_RCVD_TRAF_ID", conn);
            }
            tableList = getTableList(logger, "ServerSentTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "SERVER_SENT_TRAF_ID", conn);
                addPostgresColumn(tableName, "SERVER_SENT_TRAF_ID", conn);
            }
            tableList = getTableList(logger, "DistGroupTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "DIST_GROUP_TRAF_ID", conn);
                addPostgresColumn(tableName, "DIST_GROUP_TRAF_ID", conn);
            }
            tableList = getTableList(logger, "CustomRecpTraf", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "CUSTOM_RECP_TRAF_ID", conn);
                addPostgresColumn(tableName, "CUSTOM_RECP_TRAF_ID", conn);
            }

            stmt.executeUpdate("ALTER TABLE OrgSummaryTraf DROP COLUMN ORG_SUMMARY_TRAF_ID");
            stmt.executeUpdate("ALTER TABLE OrgSummaryTraf ADD COLUMN ORG_SUMMARY_TRAF_ID SERIAL PRIMARY KEY");
            tableList = getTableList(logger, "OWA_Data", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "OWA_ID", conn);
                addPostgresColumn(tableName, "OWA_ID", conn);
            }
           
          stmt.executeUpdate("ALTER TABLE Departments DROP COLUMN DEPARTMENT_ID"); 
          stmt.executeUpdate("ALTER TABLE Departments ADD COLUMN DEPARTMENT_ID SERIAL PRIMARY KEY");

            tableList = getTableList(logger, "ActiveSync_Data", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "ActiveSync_ID", conn);
                addPostgresColumn(tableName, "ActiveSync_ID", conn);
            }
        
            tableList = getTableList(logger, "MailboxtoMailboxDelay", null, dbName);
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                getPrimaryKey(logger, tableName);
                dropColumn(tableName, "MAILBOX_TO_MAILBOX_DELAY_ID", conn);
                addPostgresColumn(tableName, "MAILBOX_TO_MAILBOX_DELAY_ID", conn);
            }
            
            logger.log(Level.INFO, "postgresPostMigrationTasks EmailDelayCount changes starts");

            stmt.executeUpdate("ALTER TABLE EmailDelayCount DROP COLUMN EMAIL_DELAY_COUNT_ID");
            stmt.executeUpdate("ALTER TABLE EmailDelayCount ADD COLUMN EMAIL_DELAY_COUNT_ID SERIAL PRIMARY KEY");

            logger.log(Level.INFO, "postgresPostMigrationTasks RawDistGroupTraf changes starts");
            stmt.executeUpdate("ALTER TABLE RawDistGroupTraf DROP COLUMN DIST_GROUP_TRAF_ID");
            stmt.executeUpdate("ALTER TABLE RawDistGroupTraf ADD COLUMN DIST_GROUP_TRAF_ID SERIAL PRIMARY KEY");

            logger.log(Level.INFO, "postgresPostMigrationTasks RawPFTraf changes starts");
            stmt.executeUpdate("ALTER TABLE RawPFTraf DROP COLUMN PF_TRAF_ID");
            stmt.executeUpdate("ALTER TABLE RawPFTraf ADD COLUMN PF_TRAF_ID SERIAL PRIMARY KEY");
            
            logger.log(Level.INFO, "postgresPostMigrationTasks deleting Cvconfig and other tables starts");

            //dashboardpinnedreports changes
            logger.log(Level.INFO, "PostMigrationTasks dashboardpinnedreports");
            // This is the same pattern capture as in postMigrationTasks, done before the UVHValues
            // rows it reads are deleted. If DashboardPinnedReportsPattern already exists, CREATE
            // fails and the method returns false.
            stmt.executeUpdate("CREATE TABLE DashboardPinnedReportsPattern (PATTERN VARCHAR(100),GENVALUES BIGINT )");
            rs=stmt.executeQuery("select graph_id from DashboardPinnedReports ");
            Hashtable<Long, String> hashTableList = new Hashtable();
            Long graphOptId = null;
            ArrayList graphOpts = new ArrayList();
            while (rs.next()) {
                graphOptId = rs.getLong(1);
                graphOpts.add(graphOptId);
                }
            itr = graphOpts.iterator();
            String pattern = null;
            while (itr.hasNext()) {
                graphOptId = (Long) itr.next();
                pattern = null;
                // Each id gets a new PreparedStatement in p, and the last matching row's pattern
                // wins.
                p = conn.prepareStatement("select PATTERN from UVHValues where table_name= 'GraphOptions' and genvalues =?");
                p.setLong(1, graphOptId);
                rs = p.executeQuery();
                while (rs.next()) {
                        pattern = rs.getString(1);
                }
                if (pattern != null) {
                    hashTableList.put(graphOptId, pattern);
                }
            }
                // Each entry is inserted with its own prepared statement, which is closed right
                // after the insert.
                itr = hashTableList.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry key = (Map.Entry) itr.next();
                    p = conn.prepareStatement("insert into DashboardPinnedReportsPattern values(?,?)");
                    p.setString(1, (String) key.getValue());
                    p.setLong(2, (Long) key.getKey());
                    p.executeUpdate();
                    p.close();
                }
            

            logger.log(Level.INFO, "PostMigrationTasks dashboardpinnedreports ended");

         
             // The same clean-up as for MSSQL, with es_enabled compared to true.
             stmt.executeUpdate("delete from CVConfig where CV_ID not in ((select distinct CV_ID from ReportDefaultViews) Union (select distinct EXPORT_CV_ID from GroupByFieldConfig) Union (select CV_ID from ReportCVMapping where report_id in (select REPORT_ID from reports where REPORT_CATEGORY_ID in (8,9,11,12,14))) UNION (select distinct cvconfig.cv_id from cvconfig, reportcvmapping where cvconfig.cv_id = reportcvmapping .cv_id and reportcvmapping.es_enabled=true))");
             stmt.executeUpdate("delete from AggregationTables");
             stmt.executeUpdate("delete from SelectSQLString");
             stmt.executeUpdate("delete from UVHValues where (PATTERN like '%GraphOptions%' or PATTERN like '%CVConfig%' or PATTERN like '%TableViewConfig%' or PATTERN like '%SQLQuery%' or PATTERN like '%StatisticsTable%'  or PATTERN like '%ColumnConfiguration%') and (TABLE_NAME not like '%Skype%')");
             stmt.executeUpdate("delete from UVHValues where (PATTERN like '%InMemory:in_memory_id%' or PATTERN like '%SelectSQLString:Query_id%' or PATTERN like '%InMemoryGroupBy:Inmemory_group_by_id%') and (TABLE_NAME not like '%Skype%')");
             stmt.executeUpdate("delete from UVHValues where (PATTERN like '%ReportsDataProvider:UNIQUE_ID%'  or PATTERN like '%HomeGraphs:home_graphs_id%' or PATTERN like '%GraphOptions:graph_opt_id%') and (TABLE_NAME not like '%Skype%')");

            logger.log(Level.INFO, "postgresPostMigrationTasks deleting Cvconfig and other tables starts ends");

            //others timestamp changes

            stmt.executeUpdate("update ColumnConfiguration set columnname = '(SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where COLUMNALIAS like 'TIME_GENERATED'");
            // The stored column expressions use PostgreSQL's nested AT TIME ZONE in place of SQL
            // Server's SWITCHOFFSET text. ${QUERY_TIME_ZONE} stays in them as a literal
            // placeholder.
            stmt.executeUpdate("update ColumnConfiguration set columnname = '(SELECT (LAST_FULL_BACKUP AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where COLUMNALIAS like 'LAST_FULL_BACKUP'");
            stmt.executeUpdate("update ColumnConfiguration set columnname = '(SELECT (LAST_COPY_BACKUP AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where COLUMNALIAS like 'LAST_COPY_BACKUP'");
            stmt.executeUpdate("update ColumnConfiguration set columnname = '(SELECT (LAST_INCREMENTAL_BACKUP AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where COLUMNALIAS like 'LAST_INCREMENTAL_BACKUP'");
            stmt.executeUpdate("update ColumnConfiguration set columnname = '(SELECT (LAST_DIFFERENTIAL_BACKUP AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where COLUMNALIAS like 'LAST_DIFFERENTIAL_BACKUP'");
               
            logger.log(Level.INFO, "postgresPostMigrationTasks audit report handling starts");


            stmt.executeUpdate("update ColumnConfiguration set COLUMNALIAS = 'LogonType' where DISPLAYNAME like 'erp.report.common.column_heading_text_logon_type'");
            // Public-folder reports use string_agg and array_to_string(array_agg(...)) in place of
            // the T-SQL STUFF/FOR XML joining. The same TEMP / no-TEMP split of count texts
            // decides which form a row gets.
            stmt.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT PUBLIC_FOLDER_ID, FOLDER_NAME, string_agg(USER_PFADMINPERMISSION, '';'') AS USER_PFADMINPERMISSION, string_agg(RIGHTS, '';'') AS RIGHTS, array_to_string(array_agg(DENY), '';'')AS DENY, array_to_string(array_agg(IS_INHERITED ), '';'') AS IS_INHERITED FROM ( SELECT PFAdminPermission.PUBLIC_FOLDER_ID, PublicFolderProperties.FOLDER_NAME,USER_PFADMINPERMISSION,string_agg(DISTINCT RIGHTS, '','') AS RIGHTS ,array_to_string(array_agg(DENY), '','')AS DENY , array_to_string(array_agg(IS_INHERITED), '','') AS IS_INHERITED FROM PublicFolderProperties INNER JOIN PFAdminPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFAdminPermission.PUBLIC_FOLDER_ID INNER JOIN PFAdminRights ON PFAdminRights.RIGHTS_ID=PFAdminPermission.RIGHTS_ID WHERE PFAdminPermission.ORG_ID=${orgId} AND PFAdminPermission.DELETED=false AND ${FILTER} AND ${SCRITERIA} ${GROUP_BY} ) AS TEST GROUP BY PUBLIC_FOLDER_ID,FOLDER_NAME', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM ( SELECT PUBLIC_FOLDER_ID FROM (SELECT DISTINCT ${GROUP_BY} FROM PublicFolderProperties INNER JOIN PFAdminPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFAdminPermission.PUBLIC_FOLDER_ID INNER JOIN PFAdminRights ON PFAdminRights.RIGHTS_ID=PFAdminPermission.RIGHTS_ID WHERE PFAdminPermission.ORG_ID=${orgId} AND PFAdminPermission.DELETED=false AND ${FILTER} AND ${SCRITERIA} ) AS TEST GROUP BY PUBLIC_FOLDER_ID,FOLDER_NAME) AS COUNTVALUE' where COUNT_SQL_STRING like '%PFAdminPermission %' AND COUNT_SQL_STRING  not like '%TEMP%'");
            stmt.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT PUBLIC_FOLDER_ID, FOLDER_NAME,  string_agg(USER_PFCLIENTPERMISSION, '';'') AS USER_PFCLIENTPERMISSION, string_agg(RIGHTS, '';'') AS RIGHTS FROM ( SELECT PFClientPermission.PUBLIC_FOLDER_ID, PublicFolderProperties.FOLDER_NAME, USER_PFCLIENTPERMISSION, string_agg(DISTINCT RIGHTS, '','') AS RIGHTS FROM PublicFolderProperties INNER JOIN PFClientPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFClientPermission.PUBLIC_FOLDER_ID INNER JOIN PFClientRights ON PFClientRights.RIGHTS_ID=PFClientPermission.RIGHTS_ID WHERE PFClientPermission.ORG_ID=${orgId} AND PFClientPermission.DELETED=false AND ${FILTER} AND ${SCRITERIA} ${GROUP_BY} ) AS TEST GROUP BY PUBLIC_FOLDER_ID,FOLDER_NAME', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM ( SELECT PUBLIC_FOLDER_ID FROM (SELECT DISTINCT ${GROUP_BY} FROM PublicFolderProperties INNER JOIN PFClientPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFClientPermission.PUBLIC_FOLDER_ID INNER JOIN PFClientRights ON PFClientRights.RIGHTS_ID=PFClientPermission.RIGHTS_ID WHERE PFClientPermission.ORG_ID=${orgId} AND PFClientPermission.DELETED=false AND ${FILTER} AND ${SCRITERIA} ) AS TEST GROUP BY PUBLIC_FOLDER_ID,FOLDER_NAME ) AS COUNTVALUE' where COUNT_SQL_STRING like '%PFClientPermission %' AND COUNT_SQL_STRING  not like '%TEMP%'");

            stmt.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT DISTINCT PublicFolderProperties.FOLDER_NAME, PFAdminPermission.USER_PFADMINPERMISSION, PFAdminRights.RIGHTS, (case when (DENY&amp;1)=1 then ''False'' else ''True'' end) as DENY_PFADMINPERMISSION, (case when (IS_INHERITED&amp;1)=1 then ''True'' else ''False'' end) as IS_INHERITED FROM PublicFolderProperties INNER JOIN PFAdminPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFAdminPermission.PUBLIC_FOLDER_ID INNER JOIN PFAdminRights ON PFAdminRights.RIGHTS_ID=PFAdminPermission.RIGHTS_ID WHERE PFAdminPermission.ORG_ID=${orgId} AND PFAdminPermission.DELETED=false AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT DISTINCT PublicFolderProperties.FOLDER_NAME, PFAdminPermission.USER_PFADMINPERMISSION, PFAdminRights.RIGHTS, (case when (DENY&amp;1)=1 then ''False'' else ''True'' end) as DENY_PFADMINPERMISSION, (case when (IS_INHERITED&amp;1)=1 then ''True'' else ''False'' end) as IS_INHERITED, PublicFolderProperties.PUBLIC_FOLDER_ID FROM PublicFolderProperties INNER JOIN PFAdminPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFAdminPermission.PUBLIC_FOLDER_ID INNER JOIN PFAdminRights ON PFAdminRights.RIGHTS_ID=PFAdminPermission.RIGHTS_ID WHERE PFAdminPermission.ORG_ID=${orgId} AND PFAdminPermission.DELETED=false AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where COUNT_SQL_STRING like '%PFAdminPermission %' AND COUNT_SQL_STRING like '%TEMP%'");
            stmt.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT DISTINCT PublicFolderProperties.FOLDER_NAME, PFClientPermission.USER_PFCLIENTPERMISSION, PFClientRights.RIGHTS FROM PublicFolderProperties INNER JOIN PFClientPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFClientPermission.PUBLIC_FOLDER_ID INNER JOIN PFClientRights ON PFClientRights.RIGHTS_ID=PFClientPermission.RIGHTS_ID WHERE PFClientPermission.ORG_ID=${orgId} AND PFClientPermission.DELETED=false AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT DISTINCT PublicFolderProperties.FOLDER_NAME, PFClientPermission.USER_PFCLIENTPERMISSION, PFClientRights.RIGHTS FROM PublicFolderProperties INNER JOIN PFClientPermission ON PublicFolderProperties.PUBLIC_FOLDER_ID=PFClientPermission.PUBLIC_FOLDER_ID INNER JOIN PFClientRights ON PFClientRights.RIGHTS_ID=PFClientPermission.RIGHTS_ID WHERE PFClientPermission.ORG_ID=${orgId} AND PFClientPermission.DELETED=false AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where COUNT_SQL_STRING like '%PFClientPermission %' AND COUNT_SQL_STRING like '%TEMP%'");

            // postgresUpdateCustomReports catches its own exceptions and simply returns. A failure
            // there therefore does not make this method return false, unlike updateCustomReports
            // on the MSSQL path.
            postgresUpdateCustomReports(logger);


            //update colum name
            stmt.executeUpdate("update ColumnConfiguration set COLUMNNAME='COUNT((case when EVENT_ID=1016 then ''True'' else null end))' where columnname like '%1016%'");
            stmt.executeUpdate("update ColumnConfiguration set COLUMNNAME='COUNT((case when EVENT_ID=1009 then ''True'' else null end))' where columnname like '%1009%'");

            stmt.executeUpdate("update ColumnConfiguration set COLUMNALIAS = 'StoreAction' where DISPLAYNAME like 'erp.audit.AUDRuleVariables.variable_display_name.Event_ID' and COLUMNINDEX = 3");
            stmt.executeUpdate("update ColumnConfiguration set COLUMNALIAS = 'StoreAction' where DISPLAYNAME like 'erp.audit.AUDRuleVariables.variable_display_name.Event_ID' and COLUMNINDEX = 5 and VISIBLE = 2");

            // Rewrites the MySQL-style size expressions. If SIZE is an integer column, PostgreSQL
            // division truncates, and ROUND with a scale needs a numeric argument. The ::numeric
            // cast applies to the parenthesised divisor before the division. Example: 1610612736
            // divided by 1073741824 gives 1 with integers but 1.500 once the divisor is numeric.
            stmt.executeUpdate("update ColumnConfiguration set COLUMNNAME='ROUND(SIZE/(1024*1024*1024)::numeric,3)' where COLUMNNAME like 'ROUND((SIZE)/(1024*1024*1024),3)'");
            stmt.executeUpdate("update ColumnConfiguration set COLUMNNAME='ROUND(TOTAL_VOLUME/(1024*1024*1024)::numeric,3)' where COLUMNNAME like 'ROUND((TOTAL_VOLUME)/(1024*1024*1024),3)'");
            stmt.executeUpdate("update ColumnConfiguration set COLUMNNAME='ROUND(FREE_SPACE/(1024*1024*1024)::numeric,3)' where COLUMNNAME like 'ROUND((FREE_SPACE)/(1024*1024*1024),3)'");
            stmt.executeUpdate("update ColumnConfiguration set COLUMNNAME='cast(ROUND(FOLDER_SIZE/(1024*1024)::numeric,3) as varchar)' where COLUMNNAME like 'cast(ROUND(FOLDER_SIZE/(1024*1024),3) as char)'");

            //cast isssues
            stmt.executeUpdate("update GraphVsTable set query='SELECT CAST(ALERT_OBJECT_NAME as VARCHAR) as ALERT_OBJECT_NAME,ALERT_MESSAGE,TIMESTAMP FROM AudAlerts WHERE ALERT_OBJECT_TYPE IN (''Server'') AND ORG_ID=${orgId} AND TIMESTAMP BETWEEN ''${FROM}'' AND ''${TO}'' AND CAST(ALERT_OBJECT_NAME as VARCHAR) = ${DashboardObjectId}' where query='SELECT ALERT_OBJECT_NAME,ALERT_MESSAGE,TIMESTAMP FROM AudAlerts WHERE ALERT_OBJECT_TYPE IN (''Server'') AND ORG_ID=${orgId} AND TIMESTAMP BETWEEN ''${FROM}'' AND ''${TO}'' AND ALERT_OBJECT_NAME = ${DashboardObjectId}'");
            stmt.executeUpdate("update GraphVsTable set query='SELECT CAST(ALERT_OBJECT_NAME as VARCHAR) as ALERT_OBJECT_NAME,ALERT_MESSAGE,TIMESTAMP FROM AudAlerts WHERE ALERT_OBJECT_TYPE IN (''TargetDatabase'') AND ORG_ID=${orgId} AND TIMESTAMP BETWEEN ''${FROM}'' AND ''${TO}'' AND CAST(ALERT_OBJECT_NAME as VARCHAR) = ${DashboardObjectId}' where query='SELECT ALERT_OBJECT_NAME,ALERT_MESSAGE,TIMESTAMP FROM AudAlerts WHERE ALERT_OBJECT_TYPE IN (''TargetDatabase'') AND ORG_ID=${orgId} AND TIMESTAMP BETWEEN ''${FROM}'' AND ''${TO}'' AND ALERT_OBJECT_NAME = ${DashboardObjectId}'");

            //summary view changes
            stmt.executeUpdate("update sqlquery set count_sql_string = 'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( ${UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where cv_id in (select CV_ID from CVConfig where CV_NAME like 'Summary View' or CV_NAME like 'Pivot View')");

            //audit log count query change
            stmt.executeUpdate("update  sqlquery set count_sql_string='SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( ${UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} AND ${SCRITERIA}) AS TEMP'  where (group_by = 'MAILBOX_NAME'  or group_by ='CALLER_DOMAIN_NAME' or group_by = 'CALLER_USER_NAME'  or group_by ='SERVER_NAME') and (union_sql_string like '%AdminAuditLog%' or union_sql_string like '%MailboxLogonAudit%' or union_sql_string like '%MailboxAuditLogging%')");

            // For periodic views the granularity becomes to_char of the zone-adjusted time. The
            // first template keeps %GRANULARITY_FUNC% as the format, and the keyword updates use
            // HH24, DAY, DD and MONTH. to_char pads DAY and MONTH with blanks to nine characters,
            // so a Monday gives "MONDAY" plus three spaces, while HH24 and DD always give two
            // digits.
            stmt.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''%GRANULARITY_FUNC%'') as GRANULARITY, NO_OF_MESSAGES from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where cv_id in (Select CV_ID from CVConfig where CV_ID in (select distinct CV_ID from ReportDefaultViews Union select CV_ID from ReportCVMapping where report_id in (select REPORT_ID from reports where REPORT_CATEGORY_ID in (8,9))) and CV_NAME like 'Periodic View') and union_sql_string like '%table_name%' and (SQL_STRING like '%NO_OF_MESSAGES%')");
            // Hour granularity is chosen when the old text contains HOUR or HH24.
            stmt.executeUpdate("update SQLQuery set sql_string = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''HH24'') as GRANULARITY, NO_OF_MESSAGES from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where (SQL_STRING like '%HOUR%' or SQL_STRING like '%HH24%')  and (SQL_STRING like '%NO_OF_MESSAGES%')");

            // PostgreSQL LIKE is case-sensitive and '%DAY%' also matches DAYOFMONTH. Rows
            // containing DAYOFMONTH are therefore excluded here and left for the DD update.
            stmt.executeUpdate("update SQLQuery set sql_string = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''DAY'') as GRANULARITY, NO_OF_MESSAGES from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where (SQL_STRING like '%DAYNAME%' or SQL_STRING like '%DAY%') and (SQL_STRING not like '%DAYOFMONTH%')  and (SQL_STRING like '%NO_OF_MESSAGES%')");
            stmt.executeUpdate("update SQLQuery set sql_string = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''DD'') as GRANULARITY, NO_OF_MESSAGES from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where (SQL_STRING like '%DAYOFMONTH%' or SQL_STRING like '%DD%')  and (SQL_STRING like '%NO_OF_MESSAGES%')");
            stmt.executeUpdate("update SQLQuery set sql_string = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''MONTH'') as GRANULARITY, NO_OF_MESSAGES from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where (SQL_STRING like '%MONTHNAME%' or SQL_STRING like '%MONTH%')  and (SQL_STRING like '%NO_OF_MESSAGES%')");

            stmt.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''%GRANULARITY_FUNC%'') as GRANULARITY from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where cv_id in (Select CV_ID from CVConfig where CV_ID in (select distinct CV_ID from ReportDefaultViews Union select CV_ID from ReportCVMapping where report_id in (select REPORT_ID from reports where REPORT_CATEGORY_ID in (8,9))) and CV_NAME like 'Periodic View') and union_sql_string like '%table_name%' and (SQL_STRING not like '%NO_OF_MESSAGES%')");

            // Each count text counts the distinct group-by values of the same inner query the view
            // uses.
            stmt.executeUpdate("update SQLQuery set count_sql_string = 'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''%GRANULARITY_FUNC%'') as GRANULARITY from ( ${UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA} ) as TempTable) AS TEMP' where cv_id in (Select CV_ID from CVConfig where CV_ID in (select distinct CV_ID from ReportDefaultViews Union select CV_ID from ReportCVMapping where report_id in (select REPORT_ID from reports where REPORT_CATEGORY_ID in (8,9))) and CV_NAME like 'Periodic View') and union_sql_string like '%table_name%'");
            stmt.executeUpdate("update SQLQuery set sql_string = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''HH24'') as GRANULARITY from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where (SQL_STRING like '%HOUR%' or SQL_STRING like '%HH24%')  and (SQL_STRING not like '%NO_OF_MESSAGES%')");
            // The count texts for hour granularity are chosen by keyword alone, without the
            // NO_OF_MESSAGES test.
            stmt.executeUpdate("update SQLQuery set count_sql_string = 'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''HH24'') as GRANULARITY from ( ${UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA} ) as TempTable) AS TEMP' where count_sql_string like '%HOUR%' or count_sql_string like '%HH24%'");

            stmt.executeUpdate("update SQLQuery set sql_string = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''DAY'') as GRANULARITY from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where (SQL_STRING like '%DAYNAME%' or SQL_STRING like '%DAY%')  and (SQL_STRING not like '%NO_OF_MESSAGES%')");
            stmt.executeUpdate("update SQLQuery set count_sql_string = 'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''DAY'') as GRANULARITY from ( ${UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA} ) as TempTable) AS TEMP' where count_sql_string like '%DAYNAME%' or count_sql_string like '%DAY%'");

            stmt.executeUpdate("update SQLQuery set sql_string = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''DD'') as GRANULARITY from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where (SQL_STRING like '%DAYOFMONTH%' or SQL_STRING like '%DD%')  and (SQL_STRING not like '%NO_OF_MESSAGES%')");
            stmt.executeUpdate("update SQLQuery set count_sql_string = 'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''DD'') as GRANULARITY from ( ${UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable) AS TEMP' where count_sql_string like '%DAYOFMONTH%' or count_sql_string like '%DD%'");

            stmt.executeUpdate("update SQLQuery set sql_string = 'SELECT ${COLUMNS} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''MONTH'') as GRANULARITY from ( ${UNION_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA}) as TempTable ${GROUP_BY}' where (SQL_STRING like '%MONTHNAME%' or SQL_STRING like '%MONTH%') and (SQL_STRING like '%GRANULARITY%') and (SQL_STRING not like '%NO_OF_MESSAGES%')");
            stmt.executeUpdate("update SQLQuery set count_sql_string = 'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( SELECT * FROM (select to_char((SELECT (TIME_GENERATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''MONTH'') as GRANULARITY from ( ${UNION_COUNT_QUERY} ) as TESTTABLE WHERE TIME_GENERATED BETWEEN ''${FROM}'' AND ''${TO}'' AND ${FILTER} ) as PERIOD WHERE ${SCRITERIA} ) as TempTable) AS TEMP' where (count_sql_string like '%MONTHNAME%' or count_sql_string like '%MONTH%') and (count_sql_string like '%GRANULARITY%')");

            //archived data
            rs = stmt.executeQuery("select TABLENAME from ArchivePolicy where TABLENAME not like '%Room%' and ARCHIVE_POLICY_NAME not like 'Skype%'");
            // The policy archive tables get UNIQUE_ID back through addPostgresColumn as SERIAL
            // PRIMARY KEY; PostgreSQL names the new key itself.
            tableList = new ArrayList();
            String table = null;
            while (rs.next()) {
                table = rs.getString(1);
                tableList.add(table);
            }
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                dropColumn(tableName, "UNIQUE_ID", conn);
                addPostgresColumn(tableName, "UNIQUE_ID", conn);
            }
            logger.log(Level.INFO, "postgresPostMigrationTasks audit report handling ends");
            logger.log(Level.INFO, "postgresPostMigrationTasks  arc tables  handling starts");
            // re-create the UNIQUE_ID column on the archive tables
             rs = stmt.executeQuery("select LOOKUP_TABLE_NAME from erp_metatable where deleted = false and TABLE_NAME in (select TABLENAME from ArchivePolicy where TABLENAME not like '%Room%' and ARCHIVE_POLICY_NAME not like 'Skype%')  and lookup_table_name like 'ARC%'");
            // The ARC lookup tables get UNIQUE_ID back as a plain SERIAL column with no primary
            // key. A failure in these direct statements ends the method with false.
            tableList = new ArrayList();
            while (rs.next()) {
                table = rs.getString(1);
                tableList.add(table);
            }
            itr = tableList.iterator();
            while (itr.hasNext()) {
                String tableName = itr.next().toString();
                dropColumn(tableName, "UNIQUE_ID", conn);
                p = conn.prepareStatement(String.format("alter table %s add COLUMN UNIQUE_ID SERIAL", tableName));
                p.executeUpdate();
                p.close();
            }

            logger.log(Level.INFO, "postgresPostMigrationTasks  arc tables  handling ends");

            // The Java text "\\n\\r" reaches SQL as \n\r inside E'...', PostgreSQL's escape-string
            // syntax, so the pattern matches runs of line breaks, and 'g' replaces every run.
            // Example: "line1\r\nline2" becomes "line1line2".
            stmt.executeUpdate("update columnconfiguration set COLUMNNAME='regexp_replace(ERROR,E''[\\n\\r]+'','''',''g'')',COLUMNALIAS='ERROR' where COLUMNALIAS like 'ERROR'");

            logger.log(Level.INFO, "postgresPostMigrationTasks report element ends");


            // Cold-start flag 101 is the last step, so it is present only when nothing before it
            // threw.
            stmt.executeUpdate("insert into SystemParams values(101,'PGSQL_COLDSTART','true')");
            logger.log(Level.INFO, "postgresPostMigrationTasks inserting data into SystemParams");
       
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (p!=null) {
                try {
                    p.close();
                } catch (Exception exe) {
                    p = null;
                }
            }

            DBUtil.safeClose(rs, stmt, conn);
        }
        return true;

    }
   

    // ---- from ChangeDBServer.5.java ----


    public ArrayList getTableList(Logger logger, String tableName, String query, String dbName) {
        // Lists lookup table names from ERP_MetaTable. With a null query it builds a prefix
        // search, using DELETED=0 for "mssql" and DELETED=false for any other dbName, and binds
        // tableName followed by '%'. A caller's query runs as given with nothing bound, and
        // tableName then appears only in the log. Example: "NdrTraf" binds "NdrTraf%", which also
        // matches "NdrTraf2". Any failure is printed and the names read so far are returned, so
        // the calling loops simply run fewer times.
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        ArrayList tableList = new ArrayList();
        boolean addTableName = false;
        try {
            logger.log(Level.INFO, "getTableList erpmetatable: " + tableName);
            connection = DBMigrationUtil.getDestConnection();
            if (query == null && dbName.equalsIgnoreCase("mssql")) {
                query = "select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like ? and DELETED=0";
                addTableName = true;
            } else if (query == null) {
                query = "select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME like ? and DELETED=false";
                addTableName = true;
            }
            preparedStatement = connection.prepareStatement(query);
            if (addTableName) {
                preparedStatement.setString(1, tableName + '%');
            }
            rs = preparedStatement.executeQuery();
            while (rs.next()) {
                String table = rs.getString(1);
                tableList.add(table);
            }
            logger.log(Level.INFO, "getTableList erpmetatable ends: " + tableName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, preparedStatement, connection);
        }
        return tableList;
    }

    /**
     * Returns one table's primary-key constraint name, or null when none is found or the lookup
     * fails. The LIKE has no '%', so it compares the whole name, but an '_' in the table name
     * matches any single character. If several rows match, the last one read wins. Each call uses
     * its own destination connection.
     */
    public String getPrimaryKey(Logger logger, String tableName) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        String pk = null;
        try {
            logger.log(Level.INFO, "getPrimaryKey: " + tableName);
            connection = DBMigrationUtil.getDestConnection();
            preparedStatement = connection.prepareStatement("select CONSTRAINT_NAME from information_schema.table_constraints where constraint_type = 'Primary Key' and table_name like ?");
            preparedStatement.setString(1, tableName);
            rs = preparedStatement.executeQuery();
            while (rs.next()) {
                pk = rs.getString(1);
            }
            logger.log(Level.INFO, "getPrimaryKey ends: " + pk);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, preparedStatement, connection);
        }
        return pk;
    }

    /**
     * Identifiers cannot be bound as parameters, so the names are formatted into the DDL text. A
     * null pkName produces "DROP CONSTRAINT null", which fails. Every failure is printed and
     * swallowed, so the caller carries on with its next step.
     */
    public void dropPrimaryKey(String tableName, String pkName,
                               Connection connection) {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement =
                    connection.prepareStatement(String.format("ALTER TABLE %s DROP CONSTRAINT %s", tableName, pkName));
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Works like dropPrimaryKey: a missing column makes the statement fail, and the failure is
     * printed and ignored.
     */
    public void dropColumn(String tableName, String columnName,
                           Connection connection) {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement =
                    connection.prepareStatement(String.format("ALTER TABLE %s DROP COLUMN %s", tableName, columnName));
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds an INT identity column as the primary key named <table>_PK. SQL Server seeds it at 1
     * with step 1 and fills it for the existing rows. Example: table NdrTraf2 and column
     * NDR_TRAF_ID give "ALTER TABLE NdrTraf2 ADD NDR_TRAF_ID INT NOT NULL IDENTITY CONSTRAINT
     * NdrTraf2_PK PRIMARY KEY". The statement fails while the table still has a primary key, which
     * is why callers drop the constraint first.
     */
    public void addColumn(String tableName, String columnName,
                          Connection connection) {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement =
                    connection.prepareStatement(String.format("ALTER TABLE %s ADD %s INT NOT NULL IDENTITY CONSTRAINT %s_PK PRIMARY KEY",
                                                              tableName, columnName, tableName));
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same as the three-argument form, but the constraint name is passed in, so an existing name
     * such as <table>_pkey can be kept.
     */
    public void addColumn(String tableName, String columnName,
                          String pkConstraint, Connection connection) {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement =
                    connection.prepareStatement(String.format("ALTER TABLE %s ADD %s INT NOT NULL IDENTITY CONSTRAINT %s PRIMARY KEY",
                                                              tableName, columnName, pkConstraint));
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * SERIAL creates a sequence and an integer column that defaults to it. PostgreSQL fills the
     * existing rows from that sequence when the column is added and names the key <table>_pkey.
     */
    public void addPostgresColumn(String tableName, String columnName,
                          Connection connection) {
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement =
                connection.prepareStatement(String.format("ALTER TABLE %s ADD COLUMN %s SERIAL PRIMARY KEY", tableName, columnName));
            preparedStatement.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    // ---- from ChangeDBServer.6.java ----


    public void postgresUpdateCustomReports(Logger logger) {
		// Rewrites stored report SQL for PostgreSQL, one SQLQuery row at a time. Each pass asks
		// getTableList for the query ids whose view name matches and whose union SQL contains a
		// marker, and gets back a table name for each. That name replaces %TABLE_NAME% in the new
		// text, which is then stored against the query id. The passes that use the marker
		// "TABLE_NAME" store the text with the placeholder left in, except the Folder Permission
		// pass. Any exception is printed and the method returns, keeping earlier updates and
		// skipping the rest.
		Connection connection = null;
		Statement statement = null;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try {
			logger.log(Level.INFO, "postgresUpdateCustomReports starts");
			connection = DBMigrationUtil.getDestConnection();
			statement = connection.createStatement();
			// With "AND" both conditions must hold: the view is named exactly "Age of Message by
			// month", and its union SQL contains "AgeOfMessage".
			Hashtable hashTableList = getTableList("Age of Message by month", "AgeOfMessage", logger, "AND");
			Iterator itr = hashTableList.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry key = (Map.Entry)itr.next();
				// The month label comes from to_char with 'FMMonth (yyyy)'. FM suppresses the
				// blank padding, so the label is the month name followed by the four-digit year in
				// brackets.
				String query = "update SQLQuery set sql_string='SELECT ${COLUMNS},MAX(DATE_TIME_CREATED) as DATE_TIME_CREATED FROM (SELECT to_char((SELECT (DATE_TIME_CREATED AT TIME ZONE ''GMT'') AT TIME ZONE ''${QUERY_TIME_ZONE}''),''FMMonth (yyyy)'') as MONTH,ITEM_SIZE,tempTable.MAILBOX_ID,DATE_TIME_CREATED FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=false AND Mailbox.MANAGED=true AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER})as TESTTABLE WHERE ${SCRITERIA} GROUP BY MONTH', count_sql_string='SELECT COUNT(MONTH) FROM (SELECT MONTH FROM (SELECT to_char((SELECT (DATE_TIME_CREATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''FMMonth (yyyy)'') as MONTH,tempTable.MAILBOX_ID,DATE_TIME_CREATED FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=false AND Mailbox.MANAGED=true AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}) as TESTTABLE WHERE ${SCRITERIA} GROUP BY MONTH) AS TEMP' where query_id = ?";
				query = query.replace("%TABLE_NAME%", (String)key.getValue());
				preparedStatement = connection.prepareStatement(query);
				// The keys are strings from the first column of SQLQuery and are parsed as long
				// here; a non-numeric key throws and ends the method.
				preparedStatement.setLong(1, Long.parseLong(key.getKey().toString()));
				preparedStatement.executeUpdate();
			}
			hashTableList = getTableList("Age of Message by year", "AgeOfMessage", logger, "AND");
			itr = hashTableList.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry key = (Map.Entry)itr.next();
				String query = "update SQLQuery set sql_string='SELECT ${COLUMNS},MAX(DATE_TIME_CREATED) as DATE_TIME_CREATED FROM (SELECT to_char((SELECT (DATE_TIME_CREATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''${QUERY_TIME_ZONE}''),''yyyy'') as YEAR,DATE_TIME_CREATED,ITEM_SIZE,tempTable.MAILBOX_ID FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=false AND Mailbox.MANAGED=true AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}) as TESTTABLE WHERE ${SCRITERIA} GROUP BY YEAR', count_sql_string='SELECT COUNT(YEAR) FROM (SELECT YEAR FROM (SELECT to_char((SELECT (DATE_TIME_CREATED AT TIME ZONE ''GMT'') AT TIME ZONE ''${QUERY_TIME_ZONE}''),''yyyy'') as YEAR,tempTable.MAILBOX_ID FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=false AND Mailbox.MANAGED=true AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}) as TESTTABLE WHERE ${SCRITERIA} GROUP BY YEAR) AS TEMP' where query_id = ?";
				query = query.replace("%TABLE_NAME%", (String)key.getValue());
				preparedStatement = connection.prepareStatement(query);
				preparedStatement.setLong(1, Long.parseLong(key.getKey().toString()));
				preparedStatement.executeUpdate();
			}
			// The same texts go to views whose union SQL holds the TABLE_NAME marker. No
			// replacement is done, so %TABLE_NAME% stays in the stored text.
			hashTableList = getTableList("Age of Message by month", "TABLE_NAME", logger, "AND");
			itr = hashTableList.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry key = (Map.Entry)itr.next();
				String query = "update SQLQuery set sql_string='SELECT ${COLUMNS},MAX(DATE_TIME_CREATED) as DATE_TIME_CREATED FROM (SELECT to_char((SELECT (DATE_TIME_CREATED AT TIME ZONE ''GMT'') AT TIME ZONE ''${QUERY_TIME_ZONE}''),''FMMonth (yyyy)'') as MONTH,ITEM_SIZE,tempTable.MAILBOX_ID,DATE_TIME_CREATED FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=false AND Mailbox.MANAGED=true AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER})as TESTTABLE WHERE ${SCRITERIA} GROUP BY MONTH', count_sql_string='SELECT COUNT(MONTH) FROM (SELECT MONTH FROM (SELECT to_char((SELECT (DATE_TIME_CREATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT''),''FMMonth (yyyy)'') as MONTH,tempTable.MAILBOX_ID,DATE_TIME_CREATED FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=false AND Mailbox.MANAGED=true AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}) as TESTTABLE WHERE ${SCRITERIA} GROUP BY MONTH) AS TEMP' where query_id = ?";
				preparedStatement = connection.prepareStatement(query);
				preparedStatement.setLong(1, Long.parseLong(key.getKey().toString()));
				preparedStatement.executeUpdate();
			}
			hashTableList = getTableList("Age of Message by year", "TABLE_NAME", logger, "AND");
			itr = hashTableList.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry key = (Map.Entry)itr.next();
				String query = "update SQLQuery set sql_string='SELECT ${COLUMNS},MAX(DATE_TIME_CREATED) as DATE_TIME_CREATED FROM (SELECT to_char((SELECT (DATE_TIME_CREATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''${QUERY_TIME_ZONE}''),''yyyy'') as YEAR,DATE_TIME_CREATED,ITEM_SIZE,tempTable.MAILBOX_ID FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=false AND Mailbox.MANAGED=true AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}) as TESTTABLE WHERE ${SCRITERIA} GROUP BY YEAR', count_sql_string='SELECT COUNT(YEAR) FROM (SELECT YEAR FROM (SELECT to_char((SELECT (DATE_TIME_CREATED AT TIME ZONE ''GMT'') AT TIME ZONE ''${QUERY_TIME_ZONE}''),''yyyy'') as YEAR,tempTable.MAILBOX_ID FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=false AND Mailbox.MANAGED=true AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}) as TESTTABLE WHERE ${SCRITERIA} GROUP BY YEAR) AS TEMP' where query_id = ?";
				preparedStatement = connection.prepareStatement(query);
				preparedStatement.setLong(1, Long.parseLong(key.getKey().toString()));
				preparedStatement.executeUpdate();
			}
			hashTableList = getTableList("Email Response Time Summary", "MailResponseTime", logger, "AND");
			itr = hashTableList.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry key = (Map.Entry)itr.next();
				// Computes response time per mailbox. Received mails are LEFT JOINed to the
				// replies that name them, so COUNT(IN_REPLY_TO) counts only answered mails, while
				// COUNT(MESSAGE_ID) counts all of them. EXTRACT(EPOCH FROM sent - received) is the
				// delay in seconds. Example: 5 mails received, 2 of them answered after 600 and
				// 1200 seconds, give TOTAL_ITEM_COUNT 5, ACTION_PERFORMED 2 and TO_RESPONSE_TIME
				// 1800.
				String query = "update SQLQuery set sql_string='SELECT ${COLUMNS} FROM (SELECT COUNT(MESSAGE_ID) AS TOTAL_ITEM_COUNT, MAX(MAILBOX_EMAIL) AS MAILBOX_EMAIL, COUNT(IN_REPLY_TO) AS ACTION_PERFORMED,SUM(EXTRACT(EPOCH FROM (DATE_TIME_SENT-DATE_TIME_RCVD))) AS TO_RESPONSE_TIME FROM (SELECT MAILRCVD.MAILBOX_ID, MAILRCVD.MESSAGE_ID, MAILRCVD.DATE_TIME_RCVD, MAILREPLY.IN_REPLY_TO, MAILREPLY.DATE_TIME_SENT from (SELECT MAILBOX_ID, MESSAGE_ID, DATE_TIME_RCVD FROM %TABLE_NAME% WHERE IS_RCVD=true AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD LEFT JOIN (SELECT MESSAGE_FROM, IN_REPLY_TO, MESSAGE_ID, DATE_TIME_SENT, MAILBOX_ID FROM %TABLE_NAME% WHERE IN_REPLY_TO!='''' AND IS_RCVD=false AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL FROM MAILBOX WHERE MANAGED=true AND DELETED=false) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) WHERE ${FILTER} AND ${SCRITERIA} GROUP BY MAILBOX.MAILBOX_ID) AS TEMP', count_sql_string='SELECT COUNT(*) FROM (SELECT MIN(MAILBOX_EMAIL) AS MAILBOX_EMAIL FROM (SELECT MAILRCVD.MAILBOX_ID, MAILRCVD.MESSAGE_ID, MAILRCVD.DATE_TIME_RCVD, MAILREPLY.IN_REPLY_TO, MAILREPLY.DATE_TIME_SENT from (SELECT MAILBOX_ID, MESSAGE_ID, DATE_TIME_RCVD FROM %TABLE_NAME% WHERE IS_RCVD=true AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD LEFT JOIN (SELECT MESSAGE_FROM, IN_REPLY_TO, MESSAGE_ID, DATE_TIME_SENT, MAILBOX_ID FROM %TABLE_NAME% WHERE IN_REPLY_TO!='''' AND IS_RCVD=false AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL FROM MAILBOX WHERE MANAGED=true AND DELETED=false) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) WHERE ${FILTER} AND ${SCRITERIA} GROUP BY MAILBOX.MAILBOX_ID) as Temp' where query_id = ?";
				query = query.replace("%TABLE_NAME%", (String)key.getValue());
				preparedStatement = connection.prepareStatement(query);
				preparedStatement.setLong(1, Long.parseLong(key.getKey().toString()));
				preparedStatement.executeUpdate();
			}
			hashTableList = getTableList("Email Response Time Summary", "TABLE_NAME", logger, "AND");
			itr = hashTableList.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry key = (Map.Entry)itr.next();
				String query = "update SQLQuery set sql_string='SELECT ${COLUMNS} FROM (SELECT COUNT(MESSAGE_ID) AS TOTAL_ITEM_COUNT, MAX(MAILBOX_EMAIL) AS MAILBOX_EMAIL, COUNT(IN_REPLY_TO) AS ACTION_PERFORMED, SUM(EXTRACT(EPOCH FROM (DATE_TIME_SENT-DATE_TIME_RCVD))) AS TO_RESPONSE_TIME FROM (SELECT MAILRCVD.MAILBOX_ID, MAILRCVD.MESSAGE_ID, MAILRCVD.DATE_TIME_RCVD, MAILREPLY.IN_REPLY_TO, MAILREPLY.DATE_TIME_SENT from (SELECT MAILBOX_ID, MESSAGE_ID, DATE_TIME_RCVD FROM %TABLE_NAME% WHERE IS_RCVD=true AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD LEFT JOIN (SELECT MESSAGE_FROM, IN_REPLY_TO, MESSAGE_ID, DATE_TIME_SENT, MAILBOX_ID FROM %TABLE_NAME% WHERE IN_REPLY_TO!='''' AND IS_RCVD=false AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL FROM MAILBOX WHERE MANAGED=true AND DELETED=false) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) WHERE ${FILTER} AND ${SCRITERIA} GROUP BY MAILBOX.MAILBOX_ID) AS TEMP', count_sql_string='SELECT COUNT(*) FROM (SELECT MIN(MAILBOX_EMAIL) AS MAILBOX_EMAIL FROM (SELECT MAILRCVD.MAILBOX_ID, MAILRCVD.MESSAGE_ID, MAILRCVD.DATE_TIME_RCVD, MAILREPLY.IN_REPLY_TO, MAILREPLY.DATE_TIME_SENT from (SELECT MAILBOX_ID, MESSAGE_ID, DATE_TIME_RCVD FROM %TABLE_NAME% WHERE IS_RCVD=true AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD LEFT JOIN (SELECT MESSAGE_FROM, IN_REPLY_TO, MESSAGE_ID, DATE_TIME_SENT, MAILBOX_ID FROM %TABLE_NAME% WHERE IN_REPLY_TO!='''' AND IS_RCVD=false AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL FROM MAILBOX WHERE MANAGED=true AND DELETED=false) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) WHERE ${FILTER} AND ${SCRITERIA} GROUP BY MAILBOX.MAILBOX_ID) as Temp' where query_id = ?";
				preparedStatement = connection.prepareStatement(query);
				preparedStatement.setLong(1, Long.parseLong(key.getKey().toString()));
				preparedStatement.executeUpdate();
			}
			hashTableList = getTableList("Folder Permission", "FolderPermissions", logger, "AND");
			itr = hashTableList.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry key = (Map.Entry)itr.next();
				// For folder permissions only the count text changes. COUNT(DISTINCT(a, b)) counts
				// distinct pairs of the two values.
				String countQuery = "update SQLQuery set COUNT_SQL_STRING='SELECT COUNT(DISTINCT(MAILBOX_DISPLAY_NAME,FOLDER_NAME))  FROM %TABLE_NAME% INNER JOIN MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID WHERE ${FILTER} AND ${SCRITERIA} GROUP BY %TABLE_NAME%.MAILBOX_ID, %TABLE_NAME%.FOLDER_NAME' where query_id = ?";
				countQuery = countQuery.replace("%TABLE_NAME%", (String)key.getValue());
				preparedStatement = connection.prepareStatement(countQuery);
				preparedStatement.setLong(1, Long.parseLong(key.getKey().toString()));
				preparedStatement.executeUpdate();
			}
			hashTableList = getTableList("Folder Permission", "TABLE_NAME", logger, "AND");
			itr = hashTableList.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry key = (Map.Entry)itr.next();
				String countQuery = "update SQLQuery set COUNT_SQL_STRING='SELECT COUNT(DISTINCT(MAILBOX_DISPLAY_NAME,FOLDER_NAME))  FROM %TABLE_NAME% INNER JOIN MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID WHERE ${FILTER} AND ${SCRITERIA} GROUP BY %TABLE_NAME%.MAILBOX_ID, %TABLE_NAME%.FOLDER_NAME' where query_id = ?";
				countQuery = countQuery.replace("%TABLE_NAME%", (String)key.getValue());
				preparedStatement = connection.prepareStatement(countQuery);
				preparedStatement.setLong(1, Long.parseLong(key.getKey().toString()));
				preparedStatement.executeUpdate();
			}
			// Delivery, start and end times written in SQL Server CONVERT form become AT TIME ZONE
			// forms; rows are chosen by whether their text contains CONVERT.
			statement.executeUpdate("update ColumnConfiguration set columnname = '(SELECT (DELIVERY_TIME AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where  COLUMNALIAS like 'DELIVERY_TIME' and COLUMNNAME like '%CONVERT%'");
			statement.executeUpdate("update ColumnConfiguration set columnname = '(SELECT (START_TIME AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where  COLUMNALIAS like 'START_TIME' and COLUMNNAME like '%CONVERT%'");
			statement.executeUpdate("update ColumnConfiguration set columnname = '(SELECT (END_TIME AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where  COLUMNALIAS like 'END_TIME' and COLUMNNAME like '%CONVERT%'");
			// Size columns get ::numeric. updateCustomReports on the MSSQL path strips it again,
			// so for these columns the two methods undo each other.
			statement.executeUpdate("update ColumnConfiguration set columnname = 'MESSAGE_SIZE::numeric' where  COLUMNNAME like 'MESSAGE_SIZE'");
			statement.executeUpdate("update ColumnConfiguration set columnname = 'SIZE::numeric' where  COLUMNNAME like 'SIZE'");
			// MySQL GROUP_CONCAT forms become string_agg with ';' as the separator. Non-text
			// values are cast to varchar first, because string_agg takes text.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(FOLDER_NAME,'';'')' where COLUMNALIAS like 'FOLDER_NAME' and COLUMNNAME like '%GROUP_CONCAT%'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(cast(FOLDER_MESSAGE_COUNT as varchar),'';'')' where COLUMNALIAS like 'FOLDER_MESSAGE_COUNT' and COLUMNNAME like '%GROUP_CONCAT%'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(FOLDER_PATH,'';'')' where COLUMNALIAS like 'FOLDER_PATH' and COLUMNNAME like '%GROUP_CONCAT%'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(cast(ROUND(FOLDER_SIZE/(1024*1024)::numeric,3) as varchar),'';'')' where COLUMNALIAS like 'FOLDER_SIZE' and COLUMNNAME like '%GROUP_CONCAT%'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(cast(FOLDER_SIZE as varchar),'';'')' where COLUMNALIAS like 'FOLDER_SIZE_GB_FOLDER_STATISTICS' and COLUMNNAME like '%GROUP_CONCAT%'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(FOLDER_NAME,'';'')' where COLUMNALIAS like 'FOLDER_NAME' and COLUMNNAME like 'GROUP_CONCAT(FOLDER_NAME SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(cast(FOLDER_MESSAGE_COUNT as varchar),'';'')' where COLUMNALIAS like 'FOLDER_MESSAGE_COUNT' and COLUMNNAME like 'GROUP_CONCAT(cast(FOLDER_MESSAGE_COUNT as char) SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(FOLDER_PATH,'';'')' where COLUMNALIAS like 'FOLDER_PATH' and COLUMNNAME like 'GROUP_CONCAT(FOLDER_PATH SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(cast(ROUND(FOLDER_SIZE/(1024*1024)::numeric,3) as varchar),'';'')' where COLUMNALIAS like 'FOLDER_SIZE' and COLUMNNAME like 'GROUP_CONCAT(cast(ROUND(FOLDER_SIZE/(1024*1024),3) as char) SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(cast(FOLDER_SIZE as varchar),'';'')' where COLUMNALIAS like 'FOLDER_SIZE_GB_FOLDER_STATISTICS' and COLUMNNAME like 'GROUP_CONCAT(cast(FOLDER_SIZE as char) SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(SELECT (DELIVERY_TIME AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' where COLUMNALIAS like 'DELIVERY_TIME' and COLUMNNAME like 'CONVERT_TZ(DELIVERY_TIME,''GMT'',''${QUERY_TIME_ZONE}'')'");
			// Room usage SQL joins the union query to managed, undeleted mailboxes. Rows are
			// chosen by their exact GROUP_BY text.
			statement.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT ${COLUMNS} FROM ( ${UNION_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=false AND MAILBOX.MANAGED=true AND ${FILTER} AND ${SCRITERIA} ${GROUP_BY}', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( ${UNION_COUNT_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=false AND MAILBOX.MANAGED=true AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where GROUP_BY like 'ROOM_NAME, SCHEDULE_ONLY_WORK_HOURS, START_WORK_TIME, END_WORK_TIME'");
			statement.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT ${COLUMNS} FROM ( ${UNION_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=false AND MAILBOX.MANAGED=true AND ${FILTER} AND ${SCRITERIA} ${GROUP_BY}', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( ${UNION_COUNT_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=false AND MAILBOX.MANAGED=true AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where GROUP_BY like 'ORGANIZER'");
			statement.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT ${COLUMNS} FROM ( ${UNION_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=false AND MAILBOX.MANAGED=true AND ${FILTER} AND ${SCRITERIA} AND START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}''', COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT * FROM ( ${UNION_COUNT_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=false AND MAILBOX.MANAGED=true AND ${FILTER} AND ${SCRITERIA} AND START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') AS TEMP' where cv_id in (select CV_ID from cvconfig  where cv_name like 'Room Usage-appointments') or (UNION_SQL_STRING like '%RoomUsage%' and  GROUP_BY is null)");
			// Free hours are the hours in the range minus the busy and tentative hours inside it.
			// When SCHEDULE_ONLY_WORK_HOURS is 'True', that figure is scaled by the working-day
			// fraction. Example: a 48-hour range with 6 busy and 2 tentative hours gives 40. With
			// work hours 09:00 to 17:00 the factor is 8/24, so the result is about 13.33, rounded
			// to 13.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'ROUND(CASE WHEN SCHEDULE_ONLY_WORK_HOURS = ''True'' THEN ( (round((EXTRACT(EPOCH FROM ''${TO}''::TIMESTAMP-''${FROM}''::TIMESTAMP)/3600)-((SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600 ELSE 0 END))+(SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600 ELSE 0 END)))))*((EXTRACT(EPOCH FROM to_timestamp(END_WORK_TIME, ''hh24:mi'')-to_timestamp(START_WORK_TIME, ''hh24:mi''))/3600)/24) ) ELSE ( round((EXTRACT(EPOCH FROM ''${TO}''::TIMESTAMP-''${FROM}''::TIMESTAMP)/3600)-((SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600 ELSE 0 END))+(SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600 ELSE 0 END)))) ) END)' "
					+ " where COLUMNALIAS like 'FREEHOURS'" + "");
			// Tentative hours add up the length of tentative meetings that lie wholly inside the
			// range, scaled the same way for rooms booked only in work hours.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'ROUND(SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'' )) THEN (CASE WHEN SCHEDULE_ONLY_WORK_HOURS = ''True'' THEN ((EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600) * ((EXTRACT(EPOCH FROM to_timestamp(END_WORK_TIME, ''hh24:mi'')-to_timestamp(START_WORK_TIME, ''hh24:mi''))/3600)/24)) ELSE (EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600) END) ELSE 0 END))' "
					+ " where COLUMNALIAS like 'TENTATIVEHOURS'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'ROUND(SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'' )) THEN (CASE WHEN SCHEDULE_ONLY_WORK_HOURS = ''True'' THEN ((EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600) * ((EXTRACT(EPOCH FROM to_timestamp(END_WORK_TIME, ''hh24:mi'')-to_timestamp(START_WORK_TIME, ''hh24:mi''))/3600)/24)) ELSE (EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600) END) ELSE 0 END))' "
					+ " where COLUMNALIAS like 'BUSYHOURS'");
			// The busy share is in percent: 9 busy hours in a 48-hour range give 18.75, rounded to
			// 19.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'round(((SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600 ELSE 0 END))/(EXTRACT(EPOCH FROM ''${TO}''::TIMESTAMP-''${FROM}''::TIMESTAMP)/3600))*100)' "
					+ " where COLUMNALIAS like 'BUSY'");
			// Averages attendees over the meetings that start or end in the range: meetings with
			// 4, 6 and 8 required attendees give 18 / 3 = 6.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'round((SUM(case when (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') then REQUIRED_ATTENDEES else null end))/(count(case when (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') then 1 else null end)))' "
					+ " where COLUMNALIAS like 'AVGREQATTENDEES'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'round((SUM(case when (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') then OPTIONAL_ATTENDEES else null end))/(count(case when (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') then 1 else null end)))' "
					+ " where COLUMNALIAS like 'AVGOPTATTENDEES'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'round(((SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600 ELSE 0 END))/(EXTRACT(EPOCH FROM ''${TO}''::TIMESTAMP-''${FROM}''::TIMESTAMP)/3600))*100)' "
					+ " where COLUMNALIAS like 'TENTATIVE'");
			// The free share is 100 minus the percentage of tentative plus busy hours: 8 such
			// hours in 48 give 100 - 16.67 = 83.33, rounded to 83.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'round(100-((((round(SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600 ELSE 0 END)))+(round(SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600 ELSE 0 END))))/((EXTRACT(EPOCH FROM ''${TO}''::TIMESTAMP-''${FROM}''::TIMESTAMP)/3600)))*100))' "
					+ " where COLUMNALIAS like 'FREE'");
			// Meeting length is in hours: a 90-minute meeting gives 5400 / 3600 = 1.5.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'EXTRACT(EPOCH FROM END_TIME-START_TIME)/3600' "
					+ " where COLUMNALIAS like 'LENGTH_OF_MEETING'");
			// Folder-permission aggregates also become string_agg with ';' as the separator.
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(USER_MAILBOXFOLDERPERMISSION,'';'')' where COLUMNNAME like 'GROUP_CONCAT(USER_MAILBOXFOLDERPERMISSION SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(PERMISSIONS,'';'')' where COLUMNNAME like 'GROUP_CONCAT(PERMISSIONS SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'MAILBOX_EMAIL || '''' || FOLDER_NAME' where COLUMNNAME like '%concat(MAILBOX_EMAIL ,%'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(USER_MAILBOXFOLDERPERMISSION,'';'')' where COLUMNNAME like 'GROUP_CONCAT(USER_MAILBOXFOLDERPERMISSION SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(PERMISSIONS,'';'')' where COLUMNNAME like 'GROUP_CONCAT(PERMISSIONS SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(start_work_time || ''-'' || end_work_time)' "
					+ " where COLUMNNAME like 'CONCAT(start_work_time,''-'',end_work_time)'");
			statement.executeUpdate("delete from ERP_MetaTable where lower(lookup_table_name) not in (select table_name from information_schema.tables where table_name ilike 'UnknownSentTraf%') and table_name like 'UnknownSentTraf%'");
			statement.executeUpdate("delete from ERP_MetaTable where lower(lookup_table_name) not in (select table_name from information_schema.tables where table_name ilike 'UnknownRcvdTraf%') and table_name like 'UnknownRcvdTraf%'");
			statement.executeUpdate("delete from ERP_MetaTable where lower(lookup_table_name) not in (select table_name from information_schema.tables where table_name ilike 'MailboxDaily%') and table_name like 'MailboxDaily%'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'ERROR', COLUMNALIAS = null where COLUMNNAME like '%ERROR%' and COLUMNALIAS like 'ERROR' and DISPLAYNAME like '%erp.report.common.column_heading_text_error%' ");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'ROUND((TO_RESPONSE_TIME/ACTION_PERFORMED)::numeric,0)' " + " where COLUMNALIAS like 'AVG_RESPONSE'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(select (DATE_TIME_RCVD AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' "
					+ " where COLUMNALIAS like 'DATE_TIME_RCVD'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(select (DATE_TIME_SENT AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' "
					+ " where COLUMNALIAS like 'DATE_TIME_SENT'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'ROUND(extract(epoch from (DATE_TIME_SENT-DATE_TIME_RCVD))::numeric,0)' "
					+ " where COLUMNALIAS like 'REPLY_IN'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(select (DATETIME_RECEIVED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' "
					+ " where COLUMNALIAS like 'DATETIME_RECEIVED'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(select (DATATIME_SENT AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' "
					+ " where COLUMNALIAS like 'DATATIME_SENT'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(select (DATETIME_CREATED AT TIME ZONE ''${QUERY_TIME_ZONE}'') AT TIME ZONE ''GMT'')' "
					+ " where COLUMNALIAS like 'DATETIME_CREATED'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(FOLDER_NAME,'';'')' "
					+ " where COLUMNNAME like 'GROUP_CONCAT(FOLDER_NAME SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(cast(UNREAD_ITEM_COUNT as varchar),'';'')' "
					+ " where COLUMNNAME like 'GROUP_CONCAT(cast(UNREAD_ITEM_COUNT as char) SEPARATOR '';'')'");
			statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'string_agg(cast(TOTAL_ITEM_COUNT as varchar),'';'')' "
					+ " where COLUMNNAME like 'GROUP_CONCAT(cast(TOTAL_ITEM_COUNT as char) SEPARATOR '';'')'");
			logger.log(Level.INFO, "postgresUpdateCustomReports ends");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (Exception e) {
					preparedStatement = null;
				}
			}
			DBUtil.safeClose(rs,statement,connection);
		}
	}

    // ---- from ChangeDBServer.7.java ----


	   // Rewrites the custom report queries and column configurations in the destination database.
	   public void updateCustomReports(Logger logger) {
		  Connection connection = null;
		  Statement statement = null;
		  PreparedStatement preparedStatement = null;
		  ResultSet rs = null;
		  String query = null;
		  Hashtable hashTableList=null;
		  Iterator itr=null;
		  // Every update runs in sequence on one destination connection. The first exception skips
		  // all later updates and is rethrown unchecked, so the caller can tell that the rewrite
		  // did not finish. The updates write fixed text, so running them again writes the
		  // same values again.
		  try{
			  Map.Entry key;
			  logger.log(Level.INFO, "updateCustomReports starts");
			  connection = DBMigrationUtil.getDestConnection();
			  statement= connection.createStatement();
			  	statement.executeUpdate("update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM ( ${UNION_QUERY} ) as UnreadMails INNER JOIN Mailbox ON UnreadMails.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND ${FILTER} AND ${SCRITERIA} ${GROUP_BY}', COUNT_SQL_STRING=" +
			  	 "'SELECT COUNT(*) FROM (SELECT DISTINCT ${GROUP_BY} FROM ( ${UNION_COUNT_QUERY} ) as UnreadMails INNER JOIN Mailbox ON UnreadMails.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where CV_ID in " +
			  	 "(select CV_ID from cvconfig  where cv_name like 'Unread Mails')");

			  	hashTableList=getTableList("Folder-wise Unread Mails","Folder-wise Unread Mails",logger);
			  	itr=hashTableList.entrySet().iterator();
			  	while(itr.hasNext()){
			  		key=(Map.Entry) itr.next();
			  		 query="update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM (SELECT "+ key.getValue() +".MAILBOX_ID, Max(MAILBOX.MAILBOX_ALIAS_NAME) as MAILBOX_ALIAS_NAME," +
			  		 "STUFF((select ''; '' +FOLDER_NAME from "+ key.getValue() +" FT where FT.MAILBOX_ID = "+ key.getValue() +".MAILBOX_ID AND ${SCRITERIA} for xml path('''')), 1, 1, '''') as FOLDER_NAME," +
			  		 " STUFF((select ''; '' +cast(TOTAL_ITEM_COUNT AS varchar) from "+ key.getValue() +" FT where FT.MAILBOX_ID = "+ key.getValue() +".MAILBOX_ID AND ${FILTER} AND ${SCRITERIA} for xml path('''')), 1, 1, '''') as " +
			  		 "TOTAL_ITEM_COUNT, STUFF((select ''; '' +cast(UNREAD_ITEM_COUNT AS varchar) from "+ key.getValue() +" FT where FT.MAILBOX_ID = "+ key.getValue() +".MAILBOX_ID AND ${SCRITERIA} for xml path('''')), 1, 1, '''') as UNREAD_ITEM_COUNT " +
			  		 "FROM MAILBOX INNER JOIN "+ key.getValue() +" ON Mailbox.MAILBOX_ID = "+ key.getValue() +".MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA} " +
			  		 "GROUP BY "+ key.getValue() +".MAILBOX_ID) AS TESTTABLE', COUNT_SQL_STRING='SELECT COUNT(*) FROM (SELECT DISTINCT MAILBOX_ALIAS_NAME FROM ( ${UNION_COUNT_QUERY} ) as UnreadMails INNER JOIN Mailbox ON UnreadMails.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' " +
			  		 "where query_id = ?";
			  		preparedStatement=connection.prepareStatement(query);
			  		preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
			  		preparedStatement.executeUpdate();
			  	}

			  	statement.executeUpdate("update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM %TABLE_NAME% INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID=MAILBOX.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING='SELECT COUNT(*) FROM %TABLE_NAME% INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID=MAILBOX.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}' where CV_ID in " +
					"(select CV_ID from cvconfig  where cv_name like 'Folder-wise Unread Mails Export')");

				hashTableList=getTableList("Folder - wise unread Mails with subject","Folder - wise unread Mails with subject",logger);
			  	itr=hashTableList.entrySet().iterator();
			  	while(itr.hasNext()){
			  		key=(Map.Entry) itr.next();
			  		query="update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM (SELECT "+key.getValue()+".MAILBOX_ID, Max(MAILBOX.MAILBOX_ALIAS_NAME) as MAILBOX_ALIAS_NAME," +
			  				"STUFF((select ''; '' +FOLDER_NAME from "+ key.getValue() +" FT where FT.MAILBOX_ID = "+key.getValue()+".MAILBOX_ID AND ${SCRITERIA} GROUP BY FOLDER_NAME for xml path('''')), 1, 1, '''') as FOLDER_NAME," +
			  				" STUFF((select ''; '' +cast(MAX(MESSAGE_SIZE) AS varchar) from "+ key.getValue() +" FT where FT.MAILBOX_ID = "+key.getValue()+".MAILBOX_ID AND ${SCRITERIA} GROUP BY FOLDER_NAME for xml path('''')), 1, 1, '''') as TOTAL_ITEM_COUNT, " +
			  				"STUFF((select ''; '' +cast(COUNT(MESSAGE_ID) AS varchar) from "+ key.getValue() +" FT where FT.MAILBOX_ID = "+key.getValue()+".MAILBOX_ID AND ${SCRITERIA} GROUP BY FOLDER_NAME for xml path('''')), 1, 1, '''') as UNREAD_ITEM_COUNT " +
			  				"FROM MAILBOX INNER JOIN "+ key.getValue() +" ON Mailbox.MAILBOX_ID = "+key.getValue()+".MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA} GROUP BY "+key.getValue()+".MAILBOX_ID,Mailbox.DEPARTMENT_ID) " +
			  				"AS TESTTABLE GROUP BY MAILBOX_ALIAS_NAME,FOLDER_NAME,UNREAD_ITEM_COUNT,FOLDER_NAME,UNREAD_ITEM_COUNT,TOTAL_ITEM_COUNT', " +
			  				"COUNT_SQL_STRING='SELECT COUNT(*) FROM (SELECT DISTINCT MAILBOX_ALIAS_NAME FROM ( ${UNION_COUNT_QUERY} ) as UnreadMails INNER JOIN Mailbox ON UnreadMails.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where query_id = ?";
			  		preparedStatement=connection.prepareStatement(query);
			  		preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
			  		preparedStatement.executeUpdate();
			  		logger.log(Level.INFO, "Folder wise unread mails conversion ends");
			  	}

				  statement.executeUpdate("update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM %TABLE_NAME% INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID=MAILBOX.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING='SELECT COUNT(*) FROM %TABLE_NAME% INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID=MAILBOX.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}' where CV_ID in " +
					"(select CV_ID from cvconfig  where cv_name like 'Folder - wise unread Mails with subject Export')");
				  statement.executeUpdate("update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM %TABLE_NAME% INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID=MAILBOX.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING='SELECT COUNT(*) FROM %TABLE_NAME% INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID=MAILBOX.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}' where CV_ID in (select CV_ID from cvconfig  where CV_DISPLAY_NAME like '%Folder Message Count and Size%') ");

			  	hashTableList=getTableList("Mailbox message","Mailbox Message",logger);
			  	itr=hashTableList.entrySet().iterator();
			  	while(itr.hasNext()){
			  		key=(Map.Entry) itr.next();
			  		 query="update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM "+ key.getValue() +" as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING='SELECT COUNT(*) FROM (SELECT TESTTABLE.MAILBOX_ID FROM "+ key.getValue() +" as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where query_id = ?";
			  		preparedStatement=connection.prepareStatement(query);
			  		preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
			  		preparedStatement.executeUpdate();
			  	}

			  	hashTableList=getTableList("Instant Search","Instant Search",logger);
			  	itr=hashTableList.entrySet().iterator();
			  	while(itr.hasNext()){
			  		key=(Map.Entry) itr.next();
			  		 query="update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM "+ key.getValue() +" as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING='SELECT COUNT(*) FROM (SELECT TESTTABLE.MAILBOX_ID FROM "+ key.getValue() +" as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where query_id = ?";
			  		preparedStatement=connection.prepareStatement(query);
			  		preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
			  		preparedStatement.executeUpdate();
			  	}

			  	hashTableList=getTableList("Content Search","Content Search",logger);
			  	itr=hashTableList.entrySet().iterator();
			  	while(itr.hasNext()){
			  		key=(Map.Entry) itr.next();
			  		 query="update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM "+ key.getValue() +" as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND (DATETIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'')   AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING='SELECT COUNT(*) FROM (SELECT TESTTABLE.MAILBOX_ID FROM "+ key.getValue() +" as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND (DATETIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where query_id = ?";
					  preparedStatement=connection.prepareStatement(query);
					  preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
					  preparedStatement.executeUpdate();
			  	}

			  	hashTableList=getTableList("Public Folder message","PublicFolderMessage",logger);
			  	itr=hashTableList.entrySet().iterator();
			  	while(itr.hasNext()){
			  		key=(Map.Entry) itr.next();
			  		 query="update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM "+ key.getValue() +" as TESTTABLE INNER JOIN PublicFolderProperties ON TESTTABLE.PUBLIC_FOLDER_ID=PublicFolderProperties.PUBLIC_FOLDER_ID WHERE PublicFolderProperties.DELETED=0 AND ${FILTER} AND ${SCRITERIA}', COUNT_SQL_STRING='SELECT COUNT(*) FROM (SELECT " +
			  		        "TESTTABLE.PUBLIC_FOLDER_ID FROM "+ key.getValue() +" as TESTTABLE INNER JOIN PublicFolderProperties ON TESTTABLE.PUBLIC_FOLDER_ID=PublicFolderProperties.PUBLIC_FOLDER_ID WHERE PublicFolderProperties.DELETED=0 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where query_id = ?";
			  		preparedStatement=connection.prepareStatement(query);
			  		preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
			  		preparedStatement.executeUpdate();
			  	}

			  	hashTableList=getTableList("Mailbox folder","MailboxFolder",logger);
			  	itr=hashTableList.entrySet().iterator();
			  	while(itr.hasNext()){
			  		key=(Map.Entry) itr.next();
			  		 query="update SQLQuery set SQL_STRING='SELECT ${COLUMNS} FROM (SELECT %TABLE_NAME%.MAILBOX_ID, Max(MAILBOX.MAILBOX_ALIAS_NAME) as MAILBOX_ALIAS_NAME," +
			  		 		"STUFF((select ''; '' +FOLDER_NAME from %TABLE_NAME% FT where FT.MAILBOX_ID = %TABLE_NAME%.MAILBOX_ID AND ${SCRITERIA} for xml path('''')), 1, 1, '''') as FOLDER_NAME," +
			  		 		"STUFF((select ''; '' +FOLDER_PATH from %TABLE_NAME% FT where FT.MAILBOX_ID = %TABLE_NAME%.MAILBOX_ID AND ${SCRITERIA} for xml path('''')), 1, 1, '''') as FOLDER_PATH, " +
			  		 		"STUFF((select ''; '' +cast(FOLDER_MESSAGE_COUNT AS varchar) from %TABLE_NAME% FT where FT.MAILBOX_ID = %TABLE_NAME%.MAILBOX_ID AND ${SCRITERIA} for xml path('''')), 1, 1, '''') as FOLDER_MESSAGE_COUNT, STUFF((select ''; '' +cast(CONVERT(DECIMAL(38,3),(ROUND(FOLDER_SIZE/(1024.0*1024.0),3))) AS varchar) from %TABLE_NAME% FT where FT.MAILBOX_ID = %TABLE_NAME%.MAILBOX_ID AND ${SCRITERIA} for xml path('''')), 1, 1, '''') as FOLDER_SIZE," +
			  		 		"STUFF((select ''; '' +cast(FOLDER_SIZE AS varchar) from %TABLE_NAME% FT where FT.MAILBOX_ID = %TABLE_NAME%.MAILBOX_ID AND ${SCRITERIA} for xml path('''')), 1, 1, '''') as FOLDER_SIZE_GB_FOLDER_STATISTICS " +
			  		 		"FROM MAILBOX INNER JOIN %TABLE_NAME% ON Mailbox.MAILBOX_ID = %TABLE_NAME%.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA} GROUP BY %TABLE_NAME%.MAILBOX_ID) AS TESTTABLE', " +
			  		 		"COUNT_SQL_STRING='SELECT COUNT(*) FROM (SELECT DISTINCT(MAILBOX_ALIAS_NAME) FROM %TABLE_NAME% as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER}) AS TEMP' where query_id = ?";
			  		 		query = query.replace("%TABLE_NAME%",(String)key.getValue());
			  		preparedStatement=connection.prepareStatement(query);
			  		preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
			  		preparedStatement.executeUpdate();
			  	}
			  	//age of message for mailbox
			  	hashTableList=getTableList("Age of Message by mailbox","AgeOfMessage",logger,"AND");
			  	itr=hashTableList.entrySet().iterator();
			  	while(itr.hasNext()){
					key=(Map.Entry) itr.next();
					 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM (SELECT MAILBOX_ID, COUNT(UNIQUE_ID) AS ITEM_COUNT, SUM(ITEM_SIZE) as ITEM_SIZE FROM %TABLE_NAME% WHERE (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') GROUP BY MAILBOX_ID) as TESTTABLE" +
							 " INNER JOIN (SELECT MAILBOX_ID, MAILBOX_ALIAS_NAME,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}', " +
							 "count_sql_string='SELECT COUNT(MAILBOX_ID) FROM (SELECT TESTTABLE.MAILBOX_ID FROM (SELECT MAILBOX_ID FROM %TABLE_NAME% WHERE (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') GROUP BY MAILBOX_ID) as TESTTABLE "+
							 "INNER JOIN (SELECT MAILBOX_ID, MAILBOX_ALIAS_NAME,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP'" +
							 " where query_id = ?";
							 query = query.replace("%TABLE_NAME%",(String)key.getValue());
							preparedStatement=connection.prepareStatement(query);
							preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
							preparedStatement.executeUpdate();
				  }

				  //age of message by server
				  hashTableList=getTableList("Age of Message by server","AgeOfMessage",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM %TABLE_NAME% as TESTTABLE INNER JOIN (SELECT MAILBOX_ID, MAILBOX_ALIAS_NAME,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID" +
								 " INNER JOIN (SELECT SERVER_ID,SERVER_NAME,DELETED,STATUS FROM Servers) as Servers ON Servers.SERVER_ID=Mailbox.SERVER_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND Servers.DELETED=0 AND Servers.STATUS=''Managed'' AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA} GROUP BY Servers.SERVER_ID', " +
								 "count_sql_string='SELECT COUNT(SERVER_ID) FROM (SELECT Servers.SERVER_ID FROM %TABLE_NAME% as TESTTABLE INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID "+
								 "INNER JOIN (SELECT SERVER_ID,SERVER_NAME,DELETED,STATUS FROM Servers) as Servers ON Servers.SERVER_ID=Mailbox.SERVER_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND Servers.DELETED=0 AND Servers.STATUS=''Managed'' "+
								 "AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA} GROUP BY Servers.SERVER_ID) AS TEMP' where query_id = ?";
								 query = query.replace("%TABLE_NAME%",(String)key.getValue());
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
					  }

					//age of message by storage
					hashTableList=getTableList("Age of Message by database","AgeOfMessage",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM %TABLE_NAME% as TESTTABLE INNER JOIN (SELECT MAILBOX_ID, MAILBOX_ALIAS_NAME,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID" +
								" INNER JOIN (SELECT PRIVATE_STORE_ID,PRIVATE_STORE_NAME,DELETED FROM PrivateStores) as PrivateStores ON PrivateStores.PRIVATE_STORE_ID=Mailbox.PRIVATE_STORE_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND PrivateStores.DELETED=0"+
								" AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA} GROUP BY PrivateStores.PRIVATE_STORE_ID', " +
								"count_sql_string='SELECT COUNT(PRIVATE_STORE_ID) FROM "+
								"(SELECT PrivateStores.PRIVATE_STORE_ID FROM %TABLE_NAME% as TESTTABLE INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox"+
								" ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID INNER JOIN (SELECT PRIVATE_STORE_ID,PRIVATE_STORE_NAME,DELETED FROM PrivateStores) as PrivateStores ON PrivateStores.PRIVATE_STORE_ID=Mailbox.PRIVATE_STORE_ID WHERE Mailbox.DELETED=0 "+
								"AND Mailbox.MANAGED=1 AND PrivateStores.DELETED=0 AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA}"+
								" GROUP BY PrivateStores.PRIVATE_STORE_ID) AS TEMP' " +
								"where query_id = ?";
								 query = query.replace("%TABLE_NAME%",(String)key.getValue());
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
							}

					//age of message classified by month
					hashTableList=getTableList("Age of Message by month","AgeOfMessage",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS},MAX(DATE_TIME_CREATED) as DATE_TIME_CREATED FROM (SELECT right(convert(varchar, CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_CREATED), ''${QUERY_TIME_ZONE}''))), 106), 8) as MONTH, " +
								"ITEM_SIZE, tempTable.MAILBOX_ID,DATE_TIME_CREATED FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} ) as TESTTABLE WHERE ${SCRITERIA} GROUP BY MONTH', " +
								"count_sql_string='SELECT COUNT(MONTH) FROM"+
								" (SELECT MONTH FROM (SELECT right(convert(varchar, CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_CREATED), ''${QUERY_TIME_ZONE}''))), 106), 8) as MONTH, "+
								"tempTable.MAILBOX_ID FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}"+
								") as TESTTABLE WHERE ${SCRITERIA}"+
								" GROUP BY MONTH) AS TEMP' " +
								"where query_id = ?";
								 query = query.replace("%TABLE_NAME%",(String)key.getValue());
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
							}

					//age of message classified by year
					hashTableList=getTableList("Age of Message by year","AgeOfMessage",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS},MAX(DATE_TIME_CREATED) as DATE_TIME_CREATED FROM (SELECT right(convert(varchar, CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_CREATED), ''${QUERY_TIME_ZONE}''))), 106), 4) as YEAR, " +
								"ITEM_SIZE, tempTable.MAILBOX_ID,DATE_TIME_CREATED FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} ) as TESTTABLE WHERE ${SCRITERIA} GROUP BY YEAR', " +
								"count_sql_string='SELECT COUNT(YEAR) FROM"+
								" (SELECT YEAR FROM (SELECT right(convert(varchar, CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_CREATED), ''${QUERY_TIME_ZONE}''))), 106), 4) as YEAR, "+
								"tempTable.MAILBOX_ID FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}"+
								") as TESTTABLE WHERE ${SCRITERIA}"+
								" GROUP BY YEAR) AS TEMP' " +
								"where query_id = ?";
								query = query.replace("%TABLE_NAME%",(String)key.getValue());
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
							}

					hashTableList=getTableList("Age of Message by mailbox","TABLE_NAME",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM (SELECT MAILBOX_ID, COUNT(UNIQUE_ID) AS ITEM_COUNT, SUM(ITEM_SIZE) as ITEM_SIZE FROM %TABLE_NAME% WHERE (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') GROUP BY MAILBOX_ID) as TESTTABLE" +
								" INNER JOIN (SELECT MAILBOX_ID, MAILBOX_ALIAS_NAME,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}', " +
								"count_sql_string='SELECT COUNT(MAILBOX_ID) FROM (SELECT TESTTABLE.MAILBOX_ID FROM (SELECT MAILBOX_ID FROM %TABLE_NAME% WHERE (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') GROUP BY MAILBOX_ID) as TESTTABLE "+
								"INNER JOIN (SELECT MAILBOX_ID, MAILBOX_ALIAS_NAME,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' " +
								"where query_id = ?";
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
					  }

					//age of message by server
					hashTableList=getTableList("Age of Message by server","TABLE_NAME",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM %TABLE_NAME% as TESTTABLE INNER JOIN (SELECT MAILBOX_ID, MAILBOX_ALIAS_NAME,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID" +
								" INNER JOIN (SELECT SERVER_ID,SERVER_NAME,DELETED,STATUS FROM Servers) as Servers ON Servers.SERVER_ID=Mailbox.SERVER_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND Servers.DELETED=0 AND Servers.STATUS=''Managed'' AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA} GROUP BY Servers.SERVER_ID', " +
								"count_sql_string='SELECT COUNT(SERVER_ID) FROM (SELECT Servers.SERVER_ID FROM %TABLE_NAME% as TESTTABLE INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID "+
								"INNER JOIN (SELECT SERVER_ID,SERVER_NAME,DELETED,STATUS FROM Servers) as Servers ON Servers.SERVER_ID=Mailbox.SERVER_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND Servers.DELETED=0 AND Servers.STATUS=''Managed'' "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA} GROUP BY Servers.SERVER_ID) AS TEMP' " +
								"where query_id = ?";
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
					  }

					//age of message by storage
					hashTableList=getTableList("Age of Message by database","TABLE_NAME",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM %TABLE_NAME% as TESTTABLE INNER JOIN (SELECT MAILBOX_ID, MAILBOX_ALIAS_NAME,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID" +
								" INNER JOIN (SELECT PRIVATE_STORE_ID,PRIVATE_STORE_NAME,DELETED FROM PrivateStores) as PrivateStores ON PrivateStores.PRIVATE_STORE_ID=Mailbox.PRIVATE_STORE_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 AND PrivateStores.DELETED=0"+
								" AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA} GROUP BY PrivateStores.PRIVATE_STORE_ID', " +
								"count_sql_string='SELECT COUNT(PRIVATE_STORE_ID) FROM "+
								"(SELECT PrivateStores.PRIVATE_STORE_ID FROM %TABLE_NAME% as TESTTABLE INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox"+
								" ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID INNER JOIN (SELECT PRIVATE_STORE_ID,PRIVATE_STORE_NAME,DELETED FROM PrivateStores) as PrivateStores ON PrivateStores.PRIVATE_STORE_ID=Mailbox.PRIVATE_STORE_ID WHERE Mailbox.DELETED=0 "+
								"AND Mailbox.MANAGED=1 AND PrivateStores.DELETED=0 AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} AND ${SCRITERIA}"+
								" GROUP BY PrivateStores.PRIVATE_STORE_ID) AS TEMP' " +
								"where query_id = ?";
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
							}

					//age of message classified by month
					hashTableList=getTableList("Age of Message by month","TABLE_NAME",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS},MAX(DATE_TIME_CREATED) as DATE_TIME_CREATED FROM (SELECT right(convert(varchar, CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_CREATED), ''${QUERY_TIME_ZONE}''))), 106), 8) as MONTH, " +
								"ITEM_SIZE, tempTable.MAILBOX_ID,DATE_TIME_CREATED FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} ) as TESTTABLE WHERE ${SCRITERIA} GROUP BY MONTH', " +
								"count_sql_string='SELECT COUNT(MONTH) FROM"+
								" (SELECT MONTH FROM (SELECT right(convert(varchar, CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_CREATED), ''${QUERY_TIME_ZONE}''))), 106), 8) as MONTH, "+
								"tempTable.MAILBOX_ID FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}"+
								") as TESTTABLE WHERE ${SCRITERIA}"+
								" GROUP BY MONTH) AS TEMP' " +
								"where query_id = ?";
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
							}
					//age of message classified by year
					hashTableList=getTableList("Age of Message by year","TABLE_NAME",logger,"AND");
					itr=hashTableList.entrySet().iterator();
						while(itr.hasNext()){
						key=(Map.Entry) itr.next();
							 query="update SQLQuery set sql_string='SELECT ${COLUMNS},MAX(DATE_TIME_CREATED) as DATE_TIME_CREATED FROM (SELECT right(convert(varchar, CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_CREATED), ''${QUERY_TIME_ZONE}''))), 106), 4) as YEAR, " +
								"ITEM_SIZE, tempTable.MAILBOX_ID,DATE_TIME_CREATED FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER} ) as TESTTABLE WHERE ${SCRITERIA} GROUP BY YEAR', " +
								"count_sql_string='SELECT COUNT(YEAR) FROM"+
								" (SELECT YEAR FROM (SELECT right(convert(varchar, CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_CREATED), ''${QUERY_TIME_ZONE}''))), 106), 4) as YEAR, "+
								"tempTable.MAILBOX_ID FROM %TABLE_NAME% as tempTable INNER JOIN (SELECT MAILBOX_ID,DELETED,MANAGED,SERVER_ID,PRIVATE_STORE_ID,DOMAIN_ID FROM Mailbox) as Mailbox ON tempTable.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE Mailbox.DELETED=0 AND Mailbox.MANAGED=1 "+
								"AND (DATE_TIME_CREATED BETWEEN ''${FROM}'' AND ''${TO}'') AND ${FILTER}"+
								") as TESTTABLE WHERE ${SCRITERIA}"+
								" GROUP BY YEAR) AS TEMP' " +
								"where query_id = ?";
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
							}
				//response time
					hashTableList=getTableList("Email Response Time Summary","MailResponseTime",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM (SELECT COUNT(MESSAGE_ID) AS TOTAL_ITEM_COUNT, MAX(MAILBOX_EMAIL) AS MAILBOX_EMAIL, COUNT(IN_REPLY_TO) AS ACTION_PERFORMED, " +
								"SUM(DATEDIFF(second,DATE_TIME_RCVD,DATE_TIME_SENT)) AS TO_RESPONSE_TIME FROM (SELECT MAILRCVD.MAILBOX_ID, MAILRCVD.MESSAGE_ID, MAILRCVD.DATE_TIME_RCVD, MAILREPLY.IN_REPLY_TO, MAILREPLY.DATE_TIME_SENT from "+
								"(SELECT MAILBOX_ID, MESSAGE_ID, DATE_TIME_RCVD FROM %TABLE_NAME% WHERE IS_RCVD=1 AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD "+
								"LEFT JOIN (SELECT MESSAGE_FROM, IN_REPLY_TO, MESSAGE_ID, DATE_TIME_SENT, MAILBOX_ID FROM %TABLE_NAME% "+
								"WHERE IN_REPLY_TO!='''' AND IS_RCVD=0 AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE "+
								"INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL FROM MAILBOX WHERE MANAGED=1 AND DELETED=0) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) WHERE ${FILTER} AND ${SCRITERIA} "+
								"GROUP BY MAILBOX.MAILBOX_ID) AS TEMP', " +
								"count_sql_string='SELECT COUNT(*) FROM (SELECT MIN(MAILBOX_EMAIL) AS MAILBOX_EMAIL FROM (SELECT MAILRCVD.MAILBOX_ID, MAILRCVD.MESSAGE_ID, MAILRCVD.DATE_TIME_RCVD, MAILREPLY.IN_REPLY_TO, MAILREPLY.DATE_TIME_SENT from "+
								"(SELECT MAILBOX_ID, MESSAGE_ID, DATE_TIME_RCVD FROM %TABLE_NAME% WHERE IS_RCVD=1 AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD "+
								"LEFT JOIN (SELECT MESSAGE_FROM, IN_REPLY_TO, MESSAGE_ID, DATE_TIME_SENT, MAILBOX_ID FROM %TABLE_NAME% "+
								"WHERE IN_REPLY_TO!='''' AND IS_RCVD=0 AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE "+
								"INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL FROM MAILBOX WHERE MANAGED=1 AND DELETED=0) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) WHERE ${FILTER} AND ${SCRITERIA} "+
								"GROUP BY MAILBOX.MAILBOX_ID) as Temp' " +
								"where query_id = ?";
								query = query.replace("%TABLE_NAME%",(String)key.getValue());
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
					  }

					hashTableList=getTableList("Email Response Time Detailed","MailResponseTime",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM (SELECT MESSAGE_FROM, MESSAGE_SUBJECT, DATE_TIME_RCVD, DATE_TIME_SENT, MAILRCVD.MAILBOX_ID "+
								"FROM (SELECT MESSAGE_FROM, MESSAGE_ID, DATE_TIME_RCVD, MESSAGE_SUBJECT, MAILBOX_ID FROM %TABLE_NAME% WHERE IS_RCVD=1 AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD "+
								"LEFT JOIN (SELECT IN_REPLY_TO, DATE_TIME_SENT, MESSAGE_ID, MAILBOX_ID FROM %TABLE_NAME% WHERE IN_REPLY_TO!='''' AND IS_RCVD=0 AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY "+
								"ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE "+
								"INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL AS MESSAGE_TO FROM MAILBOX WHERE MANAGED=1 AND DELETED=0) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) "+
								"WHERE ${FILTER} AND ${SCRITERIA}', " +
								"count_sql_string='SELECT COUNT(*) FROM (SELECT  MESSAGE_FROM, MESSAGE_SUBJECT, MAILRCVD.MAILBOX_ID "+
								"FROM (SELECT MESSAGE_FROM, MESSAGE_ID, DATE_TIME_RCVD, MESSAGE_SUBJECT, MAILBOX_ID FROM %TABLE_NAME% WHERE IS_RCVD=1 AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD "+
								"LEFT JOIN (SELECT IN_REPLY_TO, DATE_TIME_SENT, MESSAGE_ID, MAILBOX_ID FROM %TABLE_NAME% WHERE IN_REPLY_TO!='''' AND IS_RCVD=0 AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY "+
								"ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE "+
								"INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL AS MESSAGE_TO FROM MAILBOX WHERE MANAGED=1 AND DELETED=0) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) "+
								"WHERE ${FILTER} AND ${SCRITERIA}' " +
								"where query_id = ?";
								query = query.replace("%TABLE_NAME%",(String)key.getValue());
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
							}

					hashTableList=getTableList("Email Response Time Summary","TABLE_NAME",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
							query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM (SELECT COUNT(MESSAGE_ID) AS TOTAL_ITEM_COUNT, MAX(MAILBOX_EMAIL) AS MAILBOX_EMAIL, COUNT(IN_REPLY_TO) AS ACTION_PERFORMED, " +
									"SUM(DATEDIFF(second,DATE_TIME_RCVD,DATE_TIME_SENT)) AS TO_RESPONSE_TIME FROM (SELECT MAILRCVD.MAILBOX_ID, MAILRCVD.MESSAGE_ID, MAILRCVD.DATE_TIME_RCVD, MAILREPLY.IN_REPLY_TO, MAILREPLY.DATE_TIME_SENT from "+
									"(SELECT MAILBOX_ID, MESSAGE_ID, DATE_TIME_RCVD FROM %TABLE_NAME% WHERE IS_RCVD=1 AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD "+
									"LEFT JOIN (SELECT MESSAGE_FROM, IN_REPLY_TO, MESSAGE_ID, DATE_TIME_SENT, MAILBOX_ID FROM %TABLE_NAME% "+
									"WHERE IN_REPLY_TO!='''' AND IS_RCVD=0 AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE "+
									"INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL FROM MAILBOX WHERE MANAGED=1 AND DELETED=0) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) WHERE ${FILTER} AND ${SCRITERIA} "+
									"GROUP BY MAILBOX.MAILBOX_ID) AS TEMP', " +
									"count_sql_string='SELECT COUNT(*) FROM (SELECT MIN(MAILBOX_EMAIL) AS MAILBOX_EMAIL FROM (SELECT MAILRCVD.MAILBOX_ID, MAILRCVD.MESSAGE_ID, MAILRCVD.DATE_TIME_RCVD, MAILREPLY.IN_REPLY_TO, MAILREPLY.DATE_TIME_SENT from "+
									"(SELECT MAILBOX_ID, MESSAGE_ID, DATE_TIME_RCVD FROM %TABLE_NAME% WHERE IS_RCVD=1 AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD "+
									"LEFT JOIN (SELECT MESSAGE_FROM, IN_REPLY_TO, MESSAGE_ID, DATE_TIME_SENT, MAILBOX_ID FROM %TABLE_NAME% "+
									"WHERE IN_REPLY_TO!='''' AND IS_RCVD=0 AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE "+
									"INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL FROM MAILBOX WHERE MANAGED=1 AND DELETED=0) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) WHERE ${FILTER} AND ${SCRITERIA} "+
									"GROUP BY MAILBOX.MAILBOX_ID) as Temp' " +
									"where query_id = ?";
									preparedStatement=connection.prepareStatement(query);
									preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
									preparedStatement.executeUpdate();
						  }

						hashTableList=getTableList("Email Response Time Detailed","TABLE_NAME",logger,"AND");
						itr=hashTableList.entrySet().iterator();
						while(itr.hasNext()){
							key=(Map.Entry) itr.next();
							 query="update SQLQuery set sql_string='SELECT ${COLUMNS} FROM (SELECT MESSAGE_FROM, MESSAGE_SUBJECT, DATE_TIME_RCVD, DATE_TIME_SENT, MAILRCVD.MAILBOX_ID "+
									"FROM (SELECT MESSAGE_FROM, MESSAGE_ID, DATE_TIME_RCVD, MESSAGE_SUBJECT, MAILBOX_ID FROM %TABLE_NAME% WHERE IS_RCVD=1 AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD "+
									"LEFT JOIN (SELECT IN_REPLY_TO, DATE_TIME_SENT, MESSAGE_ID, MAILBOX_ID FROM %TABLE_NAME% WHERE IN_REPLY_TO!='''' AND IS_RCVD=0 AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY "+
									"ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE "+
									"INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL AS MESSAGE_TO FROM MAILBOX WHERE MANAGED=1 AND DELETED=0) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) "+
									"WHERE ${FILTER} AND ${SCRITERIA}', " +
									"count_sql_string='SELECT COUNT(*) FROM (SELECT  MESSAGE_FROM, MESSAGE_SUBJECT, MAILRCVD.MAILBOX_ID "+
									"FROM (SELECT MESSAGE_FROM, MESSAGE_ID, DATE_TIME_RCVD, MESSAGE_SUBJECT, MAILBOX_ID FROM %TABLE_NAME% WHERE IS_RCVD=1 AND DATE_TIME_RCVD BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILRCVD "+
									"LEFT JOIN (SELECT IN_REPLY_TO, DATE_TIME_SENT, MESSAGE_ID, MAILBOX_ID FROM %TABLE_NAME% WHERE IN_REPLY_TO!='''' AND IS_RCVD=0 AND DATE_TIME_SENT BETWEEN ''${FROM}'' AND ''${TO}'') AS MAILREPLY "+
									"ON (MAILRCVD.MESSAGE_ID=MAILREPLY.IN_REPLY_TO AND MAILRCVD.MAILBOX_ID=MAILREPLY.MAILBOX_ID)) AS MAILRESPONSE "+
									"INNER JOIN (SELECT ADMIN_ID, SERVER_ID, STORAGE_ID, PRIVATE_STORE_ID, DOMAIN_ID, MAILBOX_DN, MAILBOX_ID, MAILBOX_EMAIL AS MESSAGE_TO FROM MAILBOX WHERE MANAGED=1 AND DELETED=0) AS MAILBOX ON (MAILRESPONSE.MAILBOX_ID=MAILBOX.MAILBOX_ID) "+
									"WHERE ${FILTER} AND ${SCRITERIA}' " +
									"where query_id = ?";
									preparedStatement=connection.prepareStatement(query);
									preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
									preparedStatement.executeUpdate();
								}

					hashTableList=getTableList("Folder Permission","FolderPermissions",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
						key=(Map.Entry) itr.next();
						 query="update SQLQuery set SQL_STRING='select ${COLUMNS} from (select MAILBOX_EMAIL + ''\\'' + FOLDER_NAME as MAILBOX_FOLDER_NAME, USER_MAILBOXFOLDERPERMISSION, PERMISSIONS from %TABLE_NAME% "+
								"inner join MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID) as table1 "+
								"outer apply (select stuff((select '';'' + a.user_mailboxfolderpermission from (select MAILBOX_EMAIL + ''\\'' + FOLDER_NAME as MAILBOX_FOLDER_NAME, user_mailboxfolderpermission, PERMISSIONS from %TABLE_NAME% "+
								"inner join MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID)as a "+
								"where a.MAILBOX_FOLDER_NAME = table1.MAILBOX_FOLDER_NAME order by a.USER_MAILBOXFOLDERPERMISSION for xml path(''''), TYPE).value(''.'', ''varchar(max)''),1,1,'''') as USER_NAMES , "+
								"stuff((select '';'' + a.PERMISSIONS from (select MAILBOX_EMAIL + ''\\'' + FOLDER_NAME as MAILBOX_FOLDER_NAME, user_mailboxfolderpermission, PERMISSIONS from %TABLE_NAME% "+
								"inner join MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID)as a "+
								"where a.MAILBOX_FOLDER_NAME = table1.MAILBOX_FOLDER_NAME order by a.PERMISSIONS for xml path(''''), TYPE).value(''.'', ''varchar(max)'' ),1,1,'''') as PERMS) as f " +
								" group by MAILBOX_FOLDER_NAME, USER_NAMES, PERMS' where query_id = ?";
								query = query.replace("%TABLE_NAME%",(String)key.getValue());
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
								String countQuery = "update SQLQuery set COUNT_SQL_STRING='SELECT COUNT(DISTINCT(MAILBOX_DISPLAY_NAME +'' '' + FOLDER_NAME))  FROM %TABLE_NAME% "+
								 "INNER JOIN MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID "+
								 "WHERE ${FILTER} AND ${SCRITERIA} GROUP BY %TABLE_NAME%.MAILBOX_ID, %TABLE_NAME%.FOLDER_NAME' where query_id = ?";
								 countQuery = countQuery.replace("%TABLE_NAME%",(String)key.getValue());
								 preparedStatement=connection.prepareStatement(countQuery);
								 preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								 preparedStatement.executeUpdate();
							  }
					hashTableList=getTableList("Folder Permission","TABLE_NAME",logger,"AND");
					itr=hashTableList.entrySet().iterator();
					while(itr.hasNext()){
							key=(Map.Entry) itr.next();
							query="update SQLQuery set SQL_STRING='select ${COLUMNS} from (select MAILBOX_EMAIL + ''\\'' + FOLDER_NAME as MAILBOX_FOLDER_NAME, USER_MAILBOXFOLDERPERMISSION, PERMISSIONS from %TABLE_NAME% "+
								"inner join MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID) as table1 "+
								"outer apply (select stuff((select '';'' + a.user_mailboxfolderpermission from (select MAILBOX_EMAIL + ''\\'' + FOLDER_NAME as MAILBOX_FOLDER_NAME, user_mailboxfolderpermission, PERMISSIONS from %TABLE_NAME% "+
								"inner join MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID)as a "+
								"where a.MAILBOX_FOLDER_NAME = table1.MAILBOX_FOLDER_NAME order by a.USER_MAILBOXFOLDERPERMISSION for xml path(''''), TYPE).value(''.'', ''varchar(max)''),1,1,'''') as USER_NAMES , "+
								"stuff((select '';'' + a.PERMISSIONS from (select MAILBOX_EMAIL + ''\\'' + FOLDER_NAME as MAILBOX_FOLDER_NAME, user_mailboxfolderpermission, PERMISSIONS from %TABLE_NAME% "+
								"inner join MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID)as a "+
								"where a.MAILBOX_FOLDER_NAME = table1.MAILBOX_FOLDER_NAME order by a.PERMISSIONS for xml path(''''), TYPE).value(''.'', ''varchar(max)'' ),1,1,'''') as PERMS) as f " +
								" group by MAILBOX_FOLDER_NAME, USER_NAMES, PERMS' where query_id = ?";
								query = query.replace("%TABLE_NAME%",(String)key.getValue());
								preparedStatement=connection.prepareStatement(query);
								preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
								preparedStatement.executeUpdate();
							String countQuery = "update SQLQuery set COUNT_SQL_STRING='SELECT COUNT(DISTINCT(MAILBOX_DISPLAY_NAME +'' '' + FOLDER_NAME))  FROM %TABLE_NAME% "+
							"INNER JOIN MailboxFolderAccessRights ON %TABLE_NAME%.ACCESS_RIGHTS=MailboxFolderAccessRights.ACCESS_RIGHTS INNER JOIN MAILBOX ON %TABLE_NAME%.MAILBOX_ID = MAILBOX.MAILBOX_ID "+
							"WHERE ${FILTER} AND ${SCRITERIA} GROUP BY %TABLE_NAME%.MAILBOX_ID, %TABLE_NAME%.FOLDER_NAME' where query_id = ?";
							 countQuery = countQuery.replace("%TABLE_NAME%",(String)key.getValue());
							 preparedStatement=connection.prepareStatement(countQuery);
							 preparedStatement.setLong(1,Long.parseLong(key.getKey().toString()));
							 preparedStatement.executeUpdate();
						  }
					//column update
			  	statement.executeUpdate("update ColumnConfiguration set columnname = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DELIVERY_TIME), ''${QUERY_TIME_ZONE}'')))' where  COLUMNALIAS like 'DELIVERY_TIME' and COLUMNNAME like '%AT %'");
			  	statement.executeUpdate("update ColumnConfiguration set columnname = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,START_TIME), ''${QUERY_TIME_ZONE}'')))' where  COLUMNALIAS like 'START_TIME' and COLUMNNAME like '%AT %'");
			  	statement.executeUpdate("update ColumnConfiguration set columnname = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,END_TIME), ''${QUERY_TIME_ZONE}'')))' where  COLUMNALIAS like 'END_TIME' and COLUMNNAME like '%AT %'");

			  	statement.executeUpdate("update ColumnConfiguration set columnname = 'MESSAGE_SIZE' where  COLUMNNAME like 'MESSAGE_SIZE::numeric'");
			  	statement.executeUpdate("update ColumnConfiguration set columnname = 'SIZE' where  COLUMNNAME like 'SIZE::numeric'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_NAME as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_NAME' and COLUMNNAME like '%string_ag%'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_MESSAGE_COUNT as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_MESSAGE_COUNT' and COLUMNNAME like '%string_ag%'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_PATH as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_PATH' and COLUMNNAME like '%string_ag%'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_SIZE as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_SIZE' and COLUMNNAME like '%string_ag%'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_SIZE as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_SIZE_GB_FOLDER_STATISTICS' and COLUMNNAME like '%string_ag%'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_NAME as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_NAME' and COLUMNNAME like 'GROUP_CONCAT(FOLDER_NAME SEPARATOR '';'')'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_MESSAGE_COUNT as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_MESSAGE_COUNT' and COLUMNNAME like 'GROUP_CONCAT(cast(FOLDER_MESSAGE_COUNT as char) SEPARATOR '';'')'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_PATH as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_PATH' and COLUMNNAME like 'GROUP_CONCAT(FOLDER_PATH SEPARATOR '';'')'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_SIZE as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_SIZE' and COLUMNNAME like 'GROUP_CONCAT(cast(ROUND(FOLDER_SIZE/(1024*1024),3) as char) SEPARATOR '';'')'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_SIZE as VARCHAR(1000))' where COLUMNALIAS like 'FOLDER_SIZE_GB_FOLDER_STATISTICS' and COLUMNNAME like 'GROUP_CONCAT(cast(FOLDER_SIZE as char) SEPARATOR '';'')'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DELIVERY_TIME), ''${QUERY_TIME_ZONE}'')))' where COLUMNALIAS like 'DELIVERY_TIME' and COLUMNNAME like 'CONVERT_TZ(DELIVERY_TIME,''GMT'',''${QUERY_TIME_ZONE}'')'");

			  	statement.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT ${COLUMNS} FROM ( ${UNION_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA} ${GROUP_BY}', " +
			  			"COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT DISTINCT ROOM_NAME FROM ( ${UNION_COUNT_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where GROUP_BY like 'ROOM_NAME, SCHEDULE_ONLY_WORK_HOURS, START_WORK_TIME, END_WORK_TIME'");
			  	statement.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT ${COLUMNS} FROM ( ${UNION_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA} ${GROUP_BY}', " +
			  			"COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT DISTINCT ORGANIZER FROM ( ${UNION_COUNT_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA}) AS TEMP' where GROUP_BY like 'ORGANIZER'");
			  	statement.executeUpdate("update SQLQuery set SQL_STRING = 'SELECT ${COLUMNS} FROM ( ${UNION_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA} AND START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}''', " +
			  			"COUNT_SQL_STRING = 'SELECT COUNT(*) FROM (SELECT ROOM_NAME FROM ( ${UNION_COUNT_QUERY} ) as TESTTABLE INNER JOIN Mailbox ON TESTTABLE.MAILBOX_ID=Mailbox.MAILBOX_ID WHERE MAILBOX.DELETED=0 AND MAILBOX.MANAGED=1 AND ${FILTER} AND ${SCRITERIA} AND START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') AS TEMP' where cv_id in (select CV_ID from cvconfig  where cv_name like 'Room Usage-appointments') or (UNION_SQL_STRING like '%RoomUsage%' and  GROUP_BY is null)" );

			  	//used in freehours + meetings report - column configuration
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'ROUND((CASE WHEN SCHEDULE_ONLY_WORK_HOURS = 1 THEN ((round((((DATEDIFF(s,''19700101'',''${TO}'')-DATEDIFF(s,''19700101'',''${FROM}''))/3600))" +
			  			"-((SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) ELSE 0 END))" +
			  			"+(SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) ELSE 0 END))),3))" +
			  			"*(((DATEDIFF(s,''19700101'',end_work_time)-DATEDIFF(s,''19700101'',start_work_time))/3600) / 24 ))  ELSE (round((((DATEDIFF(s,''19700101'',''${TO}'')-DATEDIFF(s,''19700101'',''${FROM}''))/3600))" +
			  			"-((SUM (CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) ELSE 0 END))" +
			  			"+(SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) ELSE 0 END))),3) )  END ) , 3)' "+
			  			" where COLUMNALIAS like 'FREEHOURS'");

			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'Convert(Decimal(38,1),round(SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN (CASE WHEN SCHEDULE_ONLY_WORK_HOURS = 1 THEN " +
			  			"((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) * (((DATEDIFF(s,''19700101'',end_work_time)-DATEDIFF(s,''19700101'',start_work_time))/3600) / 24 ) ELSE ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) END) ELSE 0 END),2))' " +
			  			" where COLUMNALIAS like 'TENTATIVEHOURS'");

			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'Convert(Decimal(38,1),round(SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN (CASE WHEN SCHEDULE_ONLY_WORK_HOURS = 1 THEN" +
			  			" ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) * (((DATEDIFF(s,''19700101'',end_work_time)-DATEDIFF(s,''19700101'',start_work_time))/3600) / 24 ) " +
			  			" ELSE ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) END) ELSE 0 END),2))' "+
			  			" where COLUMNALIAS like 'BUSYHOURS'");

			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'Convert(Decimal(38,1),round(((SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}''))" +
			  			" THEN ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) ELSE 0 END))/((DATEDIFF(s,''19700101'',''${TO}'')-DATEDIFF(s,''19700101'',''${FROM}''))/3600))*100,2))'" +
			  			"  where COLUMNALIAS like 'BUSY'");

			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'Convert(Decimal(38,1),round((SUM(case when (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') then REQUIRED_ATTENDEES else null end))" +
			  			"/(count(case when (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') then 1 else null end)),2))'" +
			  			"  where COLUMNALIAS like 'AVGREQATTENDEES'");

			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'Convert(Decimal(38,1),round((SUM(case when (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') then OPTIONAL_ATTENDEES else null end))" +
			  			"/(count(case when (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' OR END_TIME BETWEEN ''${FROM}'' AND ''${TO}'') then 1 else null end)),2))'" +
			  			"  where COLUMNALIAS like 'AVGOPTATTENDEES'");

			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'Convert(Decimal(38,1),round(((SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}''))" +
			  			" THEN ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) ELSE 0 END))/((DATEDIFF(s,''19700101'',''${TO}'')-DATEDIFF(s,''19700101'',''${FROM}''))/3600))*100,2))'" +
			  			"  where COLUMNALIAS like 'TENTATIVE'");

			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'Convert(Decimal(38,1),round(100-((((SUM(CASE WHEN (FREE_BUSY = ''busy'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}'')) THEN" +
			  			" ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) ELSE 0 END))+(SUM(CASE WHEN (FREE_BUSY = ''tentative'' AND (START_TIME BETWEEN ''${FROM}'' AND ''${TO}'' AND END_TIME BETWEEN ''${FROM}'' AND ''${TO}''))" +
			  			" THEN ((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600) ELSE 0 END)))" +
			  			"/(((DATEDIFF(s,''19700101'',''${TO}'')-DATEDIFF(s,''19700101'',''${FROM}''))/3600)))*100),2))'" +
			  			"  where COLUMNALIAS like 'FREE'");

			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '((DATEDIFF(s,''19700101'',END_TIME)-DATEDIFF(s,''19700101'',START_TIME))/3600)' "+
			  			" where COLUMNALIAS like 'LENGTH_OF_MEETING'");

			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(VARCHAR(8000),USER_NAMES)' where COLUMNNAME like 'string_agg(USER_MAILBOXFOLDERPERMISSION,'';'')'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(VARCHAR(8000),PERMS)' where COLUMNNAME like 'string_agg(PERMISSIONS,'';'')'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'MAILBOX_EMAIL + ''\\'' + FOLDER_NAME' where COLUMNNAME like 'MAILBOX_EMAIL || ''\\'' || FOLDER_NAME'");

			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(VARCHAR(8000),USER_NAMES)' where COLUMNNAME like 'GROUP_CONCAT(USER_MAILBOXFOLDERPERMISSION SEPARATOR '';'')'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(VARCHAR(8000),PERMS)' where COLUMNNAME like 'GROUP_CONCAT(PERMISSIONS SEPARATOR '';'')'");

			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(start_work_time + ''-'' + end_work_time)'  where COLUMNNAME like 'start_work_time || ''-'' || end_work_time'");
			  	statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = '(start_work_time + ''-'' + end_work_time)'  where COLUMNNAME like 'CONCAT(start_work_time,''-'',end_work_time)'");

			  	statement.executeUpdate("delete from ERP_MetaTable where lower(lookup_table_name) not in (select table_name from information_schema.tables where table_name like 'UnknownSentTraf%') and table_name like 'UnknownSentTraf%'");
			  statement.executeUpdate("delete from ERP_MetaTable where lower(lookup_table_name) not in (select table_name from information_schema.tables where table_name like 'UnknownRcvdTraf%') and table_name like 'UnknownRcvdTraf%'");
			  statement.executeUpdate("delete from ERP_MetaTable where lower(lookup_table_name) not in (select table_name from information_schema.tables where table_name like 'MailboxDaily%') and table_name like 'MailboxDaily%'");
			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(ERROR as VARCHAR(8000))', COLUMNALIAS = 'ERROR' where COLUMNNAME like 'ERROR'");

			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'ROUND(CONVERT(DECIMAL(38,0),(TO_RESPONSE_TIME/ACTION_PERFORMED)),0)' "+
			  		" where COLUMNALIAS like 'AVG_RESPONSE'");

			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_RCVD), ''${QUERY_TIME_ZONE}'')))' "+
		  		" where COLUMNALIAS like 'DATE_TIME_RCVD'");

			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE_TIME_SENT), ''${QUERY_TIME_ZONE}'')))' "+
		  		" where COLUMNALIAS like 'DATE_TIME_SENT'");

			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'DATEDIFF(second,DATE_TIME_RCVD,DATE_TIME_SENT)' "+
		  		" where COLUMNALIAS like 'REPLY_IN'");


			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_NAME as VARCHAR(1000))' "+
				  		" where COLUMNNAME like 'string_agg(FOLDER_NAME,'';'')'");

			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(UNREAD_ITEM_COUNT as VARCHAR(1000))' "+
			  		" where COLUMNNAME like 'string_agg(cast(UNREAD_ITEM_COUNT as varchar),'';'')'");

			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(TOTAL_ITEM_COUNT as VARCHAR(1000))' "+
			  		" where COLUMNNAME like 'string_agg(cast(TOTAL_ITEM_COUNT as varchar),'';'')'");

			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(FOLDER_NAME as VARCHAR(1000))' "+
				  		" where COLUMNNAME like 'GROUP_CONCAT(FOLDER_NAME SEPARATOR '';'')'");

			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(UNREAD_ITEM_COUNT as VARCHAR(1000))' "+
			  		" where COLUMNNAME like 'GROUP_CONCAT(cast(UNREAD_ITEM_COUNT as char) SEPARATOR '';'')'");

			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CAST(TOTAL_ITEM_COUNT as VARCHAR(1000))' "+
			  		" where COLUMNNAME like 'GROUP_CONCAT(cast(TOTAL_ITEM_COUNT as char) SEPARATOR '';'')'");

			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATETIME_RECEIVED), ''${QUERY_TIME_ZONE}'')))' "+
			  		" where COLUMNALIAS like 'DATETIME_RECEIVED'");
			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATATIME_SENT), ''${QUERY_TIME_ZONE}'')))' "+
				  		" where COLUMNALIAS like 'DATATIME_SENT'");
			  statement.executeUpdate("update ColumnConfiguration set COLUMNNAME = 'CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATETIME_CREATED), ''${QUERY_TIME_ZONE}'')))' "+
				  		" where COLUMNALIAS like 'DATETIME_CREATED'");

	 		logger.log(Level.INFO, "updateCustomReports ends");
		  }
		  catch(Exception e){
			  // The exception is printed and rethrown, so the caller sees the failure.
			  e.printStackTrace();
			  throw new RuntimeException(e);
		  }
		  finally{
			  if(preparedStatement!=null){
				try {
					preparedStatement.close();
				} catch (Exception e) {
					preparedStatement=null;
				}
			  }
			  DBUtil.safeClose(rs, statement, connection);

		  }
	  }

    // ---- from ChangeDBServer.8.java ----


    public Hashtable getTableList(String cvName, String unionString, Logger logger) {
        return getTableList(cvName, unionString, logger, "OR");
    }

    public Hashtable getTableList(String cvName, String unionString, Logger logger, String operator) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        String query = null;
        String s = null;
        String tableName = null;
        Hashtable hashTableList = new Hashtable();
        try {
            logger.log(Level.INFO, "getTableList starts");
            connection = DBMigrationUtil.getDestConnection();
            query = "select * from sqlquery" + " where cv_id in (select CV_ID from cvconfig " + " where cv_name like ?) " + " ";
            if (operator.equalsIgnoreCase("AND")){
                query += "AND ";
            }else{
                query += "OR ";
            }
            query += "UNION_SQL_STRING like ?";
            preparedStatement = connection.prepareStatement(query);
            preparedStatement.setString(1, cvName);
            preparedStatement.setString(2, '%'+unionString+'%');
            rs = preparedStatement.executeQuery();
            while (rs.next()){
                s = rs.getString(5);
                tableName = s.substring(s.indexOf(":")+1, s.length()-1);
                hashTableList.put(rs.getString(1), tableName);
            }
            logger.log(Level.INFO, "getTableList ends: " + hashTableList);
        }catch (Exception e){
            e.printStackTrace();
            return hashTableList;
        } finally {
            DBUtil.safeClose(rs, preparedStatement, connection);
        }
        return hashTableList;
    }

    public static boolean isSSLEnabled() throws Exception {
        String connectionURL = getPropertyValue("url");

        if (connectionURL.indexOf("ssl=") != -1) {
            return true;
        }
        return false;
    }

    public void initializeDB(String db, Properties destDbProps, Logger logger) throws Exception {
        logger.log(Level.INFO, "Manually InitializingDB started");
        destDBProps.putAll(destDbProps);
        DBMigrationUtil.initializeMickeyForMigration(db, destDBProps);
        logger.log(Level.INFO, "InitializingDB Ended");
    }

    public void stopDB(Logger logger) throws Exception {
        if (Boolean.getBoolean("shutdown.db") || Boolean.valueOf(destDBProps.getProperty("shutdown.db", "false"))) {
            logger.log(Level.INFO, "StopDB Shutting down source database.");
            PersistenceInitializer.stopDB();
            if (destDBProps.getProperty("StartDBServer", "false").equalsIgnoreCase("true")) {
                logger.log(Level.INFO, "StopDB Shutting down destination database.");
                System.setProperty("stopscript", "true");
                PersistenceInitializer.stopDB(destDBProps,DBMigrationUtil.getDestDBAdapter());
            }
        }
    }

    public void cleanUpTask(Logger logger) throws Exception {
        try {
            cleanupNonMickeyArchivedTables(logger);
            cleanupAuditTables(logger);
            cleanTempTables(logger);
            cleanUpMonitoringTables(logger);
        } catch (Exception exp)
        {
            exp.printStackTrace();
        }
    }


    public void cleanupNonMickeyArchivedTables(Logger logger){
        logger.log(Level.INFO, "cleanUp NonMickeyTables started");
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        Connection connection = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();
            connection = relapi.getConnection();
            java.util.List<String> tobeRemoved = new ArrayList<String>();
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            String sql = null;
            if (dbServerName.equalsIgnoreCase("mssql")) {
                sql = "select table_name from information_schema.tables where LOWER(table_name) not in "
                        + " (select LOWER(table_name) from tabledetails "
                        + "union (select LOWER(archived_tablename) from archivetabledetails "
                        + "union (select LOOKUP_TABLE_NAME from ERP_MetaTable)))"
                        + " and Lower(table_name) like  'arc\\_%' escape '\\'";
            } else {
                sql = "select table_name from information_schema.tables where LOWER(table_name) not in "
                        + " (select LOWER(table_name) from tabledetails "
                        + "union (select LOWER(archived_tablename) from archivetabledetails "
                        + "union (select LOOKUP_TABLE_NAME from ERP_MetaTable)))"
                        + " and Lower(table_name) like  'arc\\_%'";
            }
            preparedStatement = connection.prepareStatement(sql);
            rs = preparedStatement.executeQuery();
            while(rs.next()){
                String tableName = rs.getString(1);
                tobeRemoved.add(tableName);
            }
            logger.log(Level.INFO, "size of tables to be removed" + tobeRemoved.size());
            String backupDir = System.getProperty("server.home") + File.separator + "archive" + File.separator + "nonMickeyTableBackup";
            if (tobeRemoved.size() > 0) {
                File folder = new File(backupDir);
                if (!folder.exists()) {
                    logger.log(Level.INFO, "Backup dir not exists");
                    if (folder.mkdirs()) {
                        logger.log(Level.INFO, "Backup dir created successfully");
                    }else{
                        logger.log(Level.INFO, "Backup dir creattion failed");
                    }
                }else{
                    logger.log(Level.INFO, "Backup dir already exists");
                }
            }
            ArrayList<String> fileNameList = new ArrayList<String>();
            for (String tableName: tobeRemoved) {
                fileNameList.add(tableName + ".csv");
                // Backup precedes the drop. A failed backup throws, so no table is dropped
                // without its CSV.
                backupTable(logger, tableName, backupDir, tableName);
            }
            if (fileNameList.size() > 0) {
                Backup.createZipFile(backupDir, "NonMickeyTables_" + System.currentTimeMillis(), fileNameList);
            }
            for (String tableName: tobeRemoved){
                logger.log(Level.INFO, "cleanUpNonMickeyTables Deleting tables..." +   tableName);
                dropTable(tableName);
            }
        } catch(Exception e){
            logger.log(Level.INFO, "Exception in cleanUpNonMickeyTables " + e);
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, preparedStatement, connection);
        }
        logger.log(Level.INFO, "cleanUp NonMickeyTables ended");
    }

    /**
     * Every exception, including the no-space one, is logged and rethrown to the caller. A
     * non-null csvName replaces the table name in the file name.
     */
    public void backupTable(Logger logger, String table, String backupDir, String csvName) throws Exception{
        try{
            logger.log(Level.INFO, "Backup table :" + table);
            Path path = Paths.get(backupDir);
            FileStore fileStore = Files.getFileStore(path);
            Long tableSize = com.calvodex.ads.fw.db.util.DBUtil.getTableSize(table);
            if (fileStore.getUsableSpace() < tableSize) {
                throw new Exception("erp_admin_archive_settings_run_now_no_space");
            }
            String fileName = backupDir + File.separator +  table + ".csv";
            if(csvName != null){
                fileName = backupDir + File.separator +  csvName + ".csv";
            }
            if (!fileName.startsWith("\\\\")) {
                fileName = fileName.replace("\\", "\\\\");
            }
            QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
            String dumpDataQuery = qr.dumpDataQuery(table, null, fileName, ",", "\\n",  "\"");
            logger.log(Level.INFO, "Backup table Query:" + dumpDataQuery);
            if (dumpDataQuery.startsWith("CopyException")) {
                throw new Exception(dumpDataQuery);
            }
        } catch(Exception e){
                logger.log(Level.INFO, "Exception occured in tabelebackup for: " + table, e);
                throw e;
        }
    }

    public void cleanUpMonitoringTables(Logger logger){
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        Connection connection = null;
        logger.log(Level.INFO, "cleanUp MonitoringTables started");

        //Regex to get monitoring table names
        String cleanUpMintoringTables = "connectivitymonitor|healthmonitor|testexchangesearchmonitor|adminauditlog|allmails|distributionlistaudit|MailboxPropertiesAudit|DagFailoverAudit|MailboxPermissionAudit|MailboxLogonAudit|MailboxAuditLogging";
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();
            connection = relapi.getConnection();
            java.util.List<String> tobeRemoved = new ArrayList<String>();
            logger.log(Level.INFO, "SELECT TABLE_NAME FROM information_schema.tables WHERE TABLE_NAME REGEXP '"+cleanUpMintoringTables+"|AdvancedMailboxAuditLogging' and table_name  not in (SELECT table_name FROM tabledetails WHERE table_name REGEXP '"+cleanUpMintoringTables+"|AdvancedMailboxAuditLogging');");
            preparedStatement = connection.prepareStatement("SELECT TABLE_NAME FROM information_schema.tables WHERE TABLE_NAME REGEXP '"+cleanUpMintoringTables+"|AdvancedMailboxAuditLogging' and table_name  not in (SELECT table_name FROM tabledetails WHERE table_name REGEXP '"+cleanUpMintoringTables+"|AdvancedMailboxAuditLogging')");
            rs = preparedStatement.executeQuery();
            while(rs.next()){
                String tableName = rs.getString(1);
                tobeRemoved.add(tableName.toLowerCase());
            }
            logger.log(Level.INFO, "size of tables to be removed" + tobeRemoved.size());
            for(int i=0; i<tobeRemoved.size();i++){
                logger.log(Level.INFO, "cleanUpMonitoringTables Deleting tables..." +   tobeRemoved.get(i));
                dropTable(tobeRemoved.get(i).toString());
            }
        } catch(Exception e){
            logger.log(Level.INFO, "Exception in cleanUpMonitoringTables " + e);
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, preparedStatement, connection);
        }
        logger.log(Level.INFO, "cleanUpMonitoringTables finished");
    }

    public void cleanTempTables(Logger logger){
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        Connection connection = null;
        logger.log(Level.INFO, "cleanTempTables started");
        try{
            RelationalAPI relapi = RelationalAPI.getInstance();
            connection = relapi.getConnection();
            java.util.List<String> tables = new ArrayList<String>();
            java.util.List<String> tobeRemoved = new ArrayList<String>();
            RelationalAPI relAPI = RelationalAPI.getInstance();
            tables = relAPI.getDBAdapter().getTables(connection);
            for(int i=0; i<tables.size();i++){
                String tableName = tables.get(i);
                tables.set(i, tableName.toLowerCase());
            }
            preparedStatement = connection.prepareStatement("SELECT TABLE_NAME FROM TABLEDETAILS WHERE ISTEMPLATE='0'");
            rs = preparedStatement.executeQuery();
            while(rs.next()){
                String tableName = rs.getString(1);
                if (!tables.contains(tableName.toLowerCase())) {
                    tobeRemoved.add(tableName);
                }
            }
            rs.close();
            preparedStatement.close();
            StringBuilder delString = new StringBuilder("DELETE FROM TABLEDETAILS WHERE TABLE_NAME IN (");
            for(int i=0; i<tobeRemoved.size();i++){
                if (i > 0) {
                    delString.append(",");
                }
                delString.append("?");
            }
            delString.append(")");
            preparedStatement = connection.prepareStatement(delString.toString());
            for(int i=0; i<tobeRemoved.size();i++){
                preparedStatement.setString(i+1,tobeRemoved.get(i).toString());
            }
            if(tobeRemoved.size()>0) {
                logger.log(Level.INFO, "cleanTempTables - removing the table details entry for :" + tobeRemoved +  " as these tables are not present in DB");
                preparedStatement.executeUpdate();
            }
        } catch(Exception e){
            logger.log(Level.INFO, "Exception in cleanTempTables " + e);
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, preparedStatement, connection);
        }
        logger.log(Level.INFO, "cleanTempTables finished");
    }

    //to clean the Archive tables and policies for Audit that have no report configuration.
    public void cleanupAuditTables(Logger logger){
        logger.log(Level.INFO, "Starting cleaning Audit tables...");
        try{
            Criteria cri = new Criteria(com.adventnet.ds.query.Column.getColumn("ArchivePolicy","ARCHIVE_POLICY_NAME"), "Audit", QueryConstants.STARTS_WITH);
            DataObject dobj = DataAccess.get("ArchivePolicy", cri);
            DataObject reportDObj = DataAccess.get("AUDReportConfig", (Criteria) null);
            Iterator iterator = dobj.getRows("ArchivePolicy");
            while (iterator.hasNext()) {
                Row arcRow = (Row) iterator.next();
                Criteria arcCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("AUDReportConfig", "ARCHIVE_POLICY_ID"), arcRow.get("ARCHIVE_POLICY_ID"), QueryConstants.EQUAL);
                Row reportRow = reportDObj.getRow("AUDReportConfig", arcCriteria);
                if (reportRow == null) {
                    Criteria crit = new Criteria(com.adventnet.ds.query.Column.getColumn("ArchiveTableDetails", "ARCHIVE_POLICY_ID"), arcRow.get("ARCHIVE_POLICY_ID"), QueryConstants.EQUAL);
                    DataObject arcDO = DataAccess.get("ArchiveTableDetails", crit);
                    Iterator iter = arcDO.getRows("ArchiveTableDetails", crit);
                    while (iter.hasNext()) {
                        Row arcTable = (Row) iter.next();
                        try {
                            logger.log(Level.INFO, "Deleting tables..." + arcTable.get("ARCHIVED_TABLENAME").toString());
                            dropTable(arcTable.get("ARCHIVED_TABLENAME").toString());
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    DataAccess.delete(crit);
                    logger.log(Level.INFO, "Deleting tables..." + arcRow.get("TABLENAME").toString());
                    DataAccess.dropTable(arcRow.get("TABLENAME").toString());
                    Criteria metaTable = new Criteria(com.adventnet.ds.query.Column.getColumn("ERP_MetaTable", "TABLE_NAME"),arcRow.get("TABLENAME").toString() , QueryConstants.EQUAL);
                    DataAccess.delete(metaTable);
                    Criteria arcPolicy = new Criteria(com.adventnet.ds.query.Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"),arcRow.get("ARCHIVE_POLICY_ID") , QueryConstants.EQUAL);
                    DataAccess.delete(arcPolicy);
                }
            }
        }catch(Exception e){
                logger.log(Level.INFO, "Exception in Cleaning Audit tables " + e);
                e.printStackTrace();
        }
        logger.log(Level.INFO, "Cleaning Audit tables Ended...");
    }

    private void dropTable(String tableName) {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            conn = DBMigrationUtil.getSrcConnection();
            String query = String.format("drop table %s;", tableName);
            stmt = conn.prepareStatement(query);
            stmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, stmt, conn);
        }
    }
}
