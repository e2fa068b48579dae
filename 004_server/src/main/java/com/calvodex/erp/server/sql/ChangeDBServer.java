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

public class ChangeDBServer {

  private String separator = File.separator;

  private Properties destDBProps = new Properties();

public static void main(String[] args) throws Exception{
 ChangeDBServerGUI.main(args);
}

public static String createDB(String stype, String server,String port,String dbName,boolean isWinAuthType,String domain,String user,String pword,String instanceName,Boolean sslConnection) throws Exception{

	String conUrl = getConnectionURL(stype,server,port,isWinAuthType,domain,instanceName,sslConnection);

	return executeQuery(conUrl,user,pword,"create database "+dbName,isWinAuthType);

}

public static String getPropertyValue(String key)throws Exception{

	FileInputStream fis = null;

	String dbfile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";

	// A missing file throws. A load failure is only printed, and the lookup then returns null.
	if (!new File(dbfile).isFile()) {
		throw new Exception("datasource file not found [" + dbfile + "]");
	}

	Properties pro = new Properties();
	try {
		fis = new FileInputStream(new File(dbfile));
		pro.load(fis);
	} catch (Exception e) {
		e.printStackTrace();
	}
	finally
	{
		if(fis != null)
			fis.close();
	}

	return pro.getProperty(key);
}



public static boolean isWinAuthType() throws Exception{

	String userName = getPropertyValue("username");

	// A missing username means Windows authentication.
	if(userName == null)
		return true;

	return false;
 }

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

	// Values are parsed only when the selected server matches the active one. Otherwise the map
	// holds "localhost" and empty port, database and instance.
	if( ("mysql".equals(activeDB) && selectedServer.equals("mysql")) || ("postgres".equals(activeDB) && selectedServer.equals("postgres")) )
	{
		//jdbc:mysql://<host>:<port>/databaseName?useUnicode=true&characterEncoding=UTF-8
			dbServer = connectionURL.substring(connectionURL.indexOf("://")+3,connectionURL.lastIndexOf(":"));
			port = connectionURL.substring(connectionURL.indexOf(dbServer)+dbServer.length()+1,connectionURL.lastIndexOf("/"));
			dbName = connectionURL.substring(connectionURL.indexOf(port)+port.length()+1,connectionURL.indexOf("?"));
	}
	else if("mssql".equals(activeDB) && selectedServer.equals("mssql") )
	{
		//jdbc:jtds:sqlserver://<host>:<port>;DatabaseName=<databaseName>
			dbServer = connectionURL.substring(connectionURL.indexOf("://")+3,connectionURL.indexOf(";"));
			 if (connectionURL.contains("instance"))
			{
                  // The offset 9 is the length of "instance=". Example:
                  // "//srv;instance=SQLEXP;DatabaseName=erp" gives "SQLEXP"; the port stays empty.
                  instanceName = connectionURL.substring(connectionURL.indexOf("instance=")+9,connectionURL.indexOf(";DatabaseName"));

			}
			else if(dbServer.indexOf(":") != -1)
			{
					// Reached only without an instance. Example: host part "srv:1433" becomes host
					// "srv", port "1433".
					port = dbServer.substring(dbServer.indexOf(":")+1,dbServer.length());
					dbServer = dbServer.substring(0,dbServer.indexOf(":"));
			}

            if( connectionURL.indexOf("Domain=") != -1)
            {
                // The offset 13 is the length of "DatabaseName="; the name ends where ";Domain="
                // begins.
                dbName = connectionURL.substring(connectionURL.indexOf("DatabaseName=")+13,connectionURL.indexOf(";Domain="));
                // The offset 7 skips "Domain=", so the rest of the URL is the domain name.
                String domainName = connectionURL.substring(connectionURL.indexOf("Domain")+7,connectionURL.length());
                hash.put("DOMAINNAME",domainName);
            }
            else
                dbName = connectionURL.substring(connectionURL.indexOf("DatabaseName=")+13,connectionURL.length());

			password = getPropertyValue("password");

			if(password != null)
			{
				//decode password
				DefaultDBPasswordProvider dbPasswordProvider = new DefaultDBPasswordProvider();
				// PASSWORD is set only here, and holds the decoded value of the stored password.
				hash.put("PASSWORD",dbPasswordProvider.getPassword(password));
			}
            hash.put("DATABASE",dbName);
	}

	// In a LinkedHashMap a key keeps its first position when put again, so for mssql DATABASE
	// stays ahead of HOST.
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
		// A port takes precedence over an instance name.
		if (port != null && !port.equals(""))
	    	dbUrl = "jdbc:jtds:sqlserver://" + server + ":" + port;
		else if (instanceName != null && !instanceName.equals("")){
	    	dbUrl = "jdbc:jtds:sqlserver://" + server + ";instance=" + instanceName;
		}
		// sslConnection is unboxed here, so a null value throws NullPointerException.
		if(sslConnection) {
		    dbUrl = dbUrl + ";ssl=authenticate";
		}
		Class.forName("net.sourceforge.jtds.jdbc.Driver");
    }
    else if ("mysql".equals(stype))
    {
    	// The URL names no database, so the session opens on the server itself and "create
    	// database" can run.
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

public static String executeQuery(String conUrl,String user,String pword,String query,Boolean isWinAuthType)throws Exception{

	String message = "Successfully Executed !!!";
    String dbUrl = null;

 	Connection conn = null;
	Statement stmt = null;
        try {
			// With Windows authentication the user and password are not passed to the driver.
			if(isWinAuthType)
				conn = DriverManager.getConnection(conUrl);
			else
				conn = DriverManager.getConnection(conUrl, user, pword);

        	stmt = conn.createStatement ();

			stmt.executeUpdate(query);
		}
	catch(Exception e){
		// Failures are returned as the exception message rather than thrown. Callers compare the
		// result with the success text.
		message = e.getMessage();
	 }finally{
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

public static String isDBServerRunning(String stype,String server,String port,boolean isWinAuthType,String domain,String user,String pword,String instanceName,Boolean sslConnection)throws Exception{

	// "yes" is returned only when a connection opens; otherwise a readable explanation is
	// returned.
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

            // Errors are classified by substrings of the driver message. Only this first test is
            // case-sensitive, and a match at position 0 is not counted.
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

			// The connection is only a probe and is closed at once.
			if(conn != null)
			{
				if(!conn.isClosed())
					conn.close();

			}

		}

        return isRunning;
}



/**
 * Builds a complete set of database_params entries for the chosen server type. Pool size and
 * isolation level are the same for every type.
 */
public static Properties getUpdatedDBParams(String server,String host,String port,String dbName,boolean isWinAuthType,String user,String pwd,String instanceName,Boolean sslConnection) throws Exception {


        Properties updatedDBConfig = new Properties();
        String connectionUrl=null,driverName=null,userName=user,passWord=pwd,dbAdapter=null,sqlGenerator=null,portNumber=port;

		String dbParamsFile = System.getProperty("SERVER_HOME")+ File.separator + "conf" + File.separator + "database_params.conf";

        if("mysql".equals(server)) {
             connectionUrl="jdbc:mysql://" + host + ":" + portNumber + "/" + dbName+"?useUnicode=true&characterEncoding=UTF-8";
             driverName="org.gjt.mm.mysql.Driver";
             dbAdapter="com.adventnet.db.adapter.mysql.MysqlDBAdapter";
             sqlGenerator="com.adventnet.db.adapter.mysql.MysqlSQLGenerator";
             // The MySQL password is stored as given; postgres and mssql store the provider's
             // encrypted form.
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
			 // With Windows authentication no username is written, so isWinAuthType reads true
			 // from the saved file.
			 if(!isWinAuthType) {
				 //encode password
				 DefaultDBPasswordProvider dbPasswordProvider = new DefaultDBPasswordProvider();
				 updatedDBConfig.setProperty("password",dbPasswordProvider.getEncryptedPassword(passWord));
				 updatedDBConfig.setProperty("username",userName);
			 }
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

        updatedDBConfig.setProperty("minsize","1");
		updatedDBConfig.setProperty("maxsize","20");
		updatedDBConfig.setProperty("transaction_isolation","TRANSACTION_READ_COMMITTED");
		// setProperty rejects a null value, so an unknown server type throws NullPointerException
		// here.
		updatedDBConfig.setProperty("url",connectionUrl);
        updatedDBConfig.setProperty("drivername",driverName);
        updatedDBConfig.setProperty("dbadapter",dbAdapter);
        updatedDBConfig.setProperty("sqlgenerator",sqlGenerator);

        return updatedDBConfig;
}

}
