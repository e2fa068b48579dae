package com.calvodex.erp.server.sql;
import com.adventnet.persistence.ConfigurationParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ChangeDBServer 
{
    	private String separator = File.separator;

        /**
         * This method is used to update the database_params.conf with the settings given by the user,
         * also to write the values to the xml configuration files.
         * @throws java.lang.Exception
         */
	public void updateDBConfigFile(String server,String host, String port,String dbName, boolean isWinAuthType,String domain,String user,String pwd,String serverdir,String instanceName,Boolean sslConnection) throws Exception
	{
            	Properties updatedDBConfig = new Properties();                
                String connectionUrl = null;
                String driverName = null;
                String userName = user;
                String passWord = pwd;
                String dbAdapter = null;
                String sqlGenerator = null;
                String portNumber = port;
                // The whole file is overwritten. Only the keys set in this method survive, and
                // earlier entries are lost.
                String dbParmasFile = System.getProperty("SERVER_HOME") + File.separator + "conf" + File.separator + "database_params.conf";

                if("mysql".equals(server))
                {
                    connectionUrl = "jdbc:mysql://"+host+":"+portNumber+"/"+dbName+"?useUnicode=true&characterEncoding=UTF-8&jdbcCompliantTruncation=false";  
                    driverName = "org.gjt.mm.mysql.Driver";
                    dbAdapter = "com.adventnet.db.adapter.mysql.MysqlDBAdapter";
                    sqlGenerator = "com.adventnet.db.adapter.mysql.MysqlSQLGenerator";

                    // For mysql the password is written as given, without encryption. An empty or
                    // null password leaves the key out.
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

                    // With Windows authentication, neither username nor password is written.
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
                    
                    if( pwd != null && !pwd.equals(""))
                    {
                        // For postgres, a non-empty password is stored in encrypted form, as for
                        // mssql.
                        com.zoho.mickey.crypto.DefaultDBPasswordProvider dbPasswordProvider = new com.zoho.mickey.crypto.DefaultDBPasswordProvider();
                        updatedDBConfig.setProperty("password", dbPasswordProvider.getEncryptedPassword(passWord)); 
                    }

                    updatedDBConfig.setProperty("username", userName);
                    updatedDBConfig.setProperty("exceptionsorterclassname", "com.adventnet.db.adapter.postgres.PostgresExceptionSorter");
                }
             
                // Runs before the url and driver keys are set. For a server value other than
                // mysql, mssql or postgres, setProperty("url", null) then throws
                // NullPointerException. The XML config is already changed at that point, while
                // database_params.conf is left untouched.
                updateXMLFile(server);
                
                updatedDBConfig.setProperty("minsize", "1");
                updatedDBConfig.setProperty("maxsize", "20");
                updatedDBConfig.setProperty("transaction_isolation", "TRANSACTION_READ_COMMITTED");
                updatedDBConfig.setProperty("url", connectionUrl);
                updatedDBConfig.setProperty("drivername", driverName);
                updatedDBConfig.setProperty("dbadapter", dbAdapter);
                updatedDBConfig.setProperty("sqlgenerator", sqlGenerator);
               
                OutputStream out = new FileOutputStream(dbParmasFile);
                // Hashtable key order is not fixed, so the lines come out in no set order. Values
                // are written raw as "key = value" in the platform default charset, without the
                // escaping that Properties.store applies.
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
             
        private void updateXMLFile(String newDBServer)
        {
           // Exceptions are printed and swallowed, so updateDBConfigFile still writes
           // database_params.conf when this step fails.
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
            // Stays "BCP OK" if starting bcp throws, because the exception is only printed.
            String bcpError = "BCP OK";

            /*bcp utitlty files*/
            String binDir = System.getProperty("SERVER_HOME")+File.separator+"bin"+File.separator;
            File bcpexe = new File(binDir+"bcp.exe");
            File bcprll = new File(binDir+"bcp.rll");

            // The files are checked in SERVER_HOME/bin. The command below is resolved by cmd from
            // its own working directory and PATH, not from that folder.
            if(bcpexe.exists() && bcprll.exists())
            {
                BufferedReader in = null;

                try
                {
                    /*check for whether query out is installed in the system if SQL server installed (or) Native client installed in system*/
                    ProcessBuilder processBuilder = new ProcessBuilder("cmd","/c","bcp.exe -?");
                    Process p = processBuilder.start();
                    in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    // Only the first output line is read. No output at all (null) is treated as
                    // the missing client.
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
            // Arguments go straight to the process with no shell, so the query is passed as a
            // single argument. Rows are written to query.out in the working directory.
            List<String> commandToExecute = new ArrayList<String>();
            String output = "";
            commandToExecute.add("bcp.exe");
            commandToExecute.add(query);
            commandToExecute.add("queryout");
            commandToExecute.add("query.out");
            commandToExecute.add("-S");
            // Always uses "server\instance"; an empty instanceName yields "server\".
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

                // Only stdout is read, and lines are joined with no separator. If an exception
                // occurs, whatever was read so far is returned, which may be "".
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
        String queryOut = executeBCPQuery(serverName, isWinAuthType, userName, pwd, "select * from INFORMATION_SCHEMA.Tables",instanceName);

        // Only a "Named Pipes" message in the output is reported. Every other result, including an
        // empty output, yields "BCP OK".
        return (queryOut.indexOf("Named Pipes") != -1 ? "Please enable the option Using both TCP/IP and named pipes in Remote Connections.\n For more information click on OK" : "BCP OK");
    }

    public static String getLicenseType()
    {
       String productType = "Standard Edition";
       String userType = "Evaluation";
       String licenseType = new String();
       try
       {
        String separator = File.separator;
        // Reads the "server.home" property, while the methods above use "SERVER_HOME".
        String license_path=System.getProperty("server.home")+separator+"lib"+separator+"AdventNetLicense.xml";
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // keep external entities and DTDs out of the license file parsing
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        docFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse (new FileInputStream(license_path));
        // If the file is missing or has no UserInfo element, the exception is caught and "" is
        // returned. A registered license gives "Registered-<Product Type>", e.g.
        // "Registered-Professional".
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

    public static HashMap getInbuildDBDetails() throws Exception
   {
        String activeDBName = getActiveDB();
        return getInbuildDBDetails(activeDBName);
    }
    
    public static String getActiveDB() throws Exception
   {
        String stype = "mssql";
        String driverName = getPropertyValue("drivername");
        // Any driver name other than the mysql and postgres ones counts as mssql.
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
    
    public static HashMap getInbuildDBDetails(String dbServer) throws Exception
    {
        HashMap dbDetailMap = new HashMap();

        // "mssql" is mapped to the bundled database, which getDBName finds on disk. Any name other
        // than "mysql" gets the PostgreSQL details.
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
        // PORT is stored as a Long, while every other value in the map is a String.
        dbDetailMap.put("PORT" ,  (long)33309);
        return dbDetailMap;
    }

    private static String getDBName()
    {
        String dbName = "postgres";
        String dbHome = System.getProperty("server.home")+File.separator+"mysql";

        File file = new File(dbHome);
        // A mysql folder under server.home marks the bundled database as mysql; otherwise it is
        // postgres.
        if(file.exists()) dbName = "mysql";

        return dbName;
    }
    
    public static void renameXmlFiles(String oldDB,String newDB , Logger log_sql){
        
            log_sql.log(Level.INFO,"oldDB:"+oldDB);
            log_sql.log(Level.INFO,"newDB:"+newDB);
        // Used only by the final branch, which handles any oldDB other than mysql or mssql. Each
        // pair moves the active file (e.g. element.xml) aside to element_postgres.xml, then makes
        // element_mssql.xml the active element.xml.
        String[] oldFileName = {"column-configuration.xml","column-configuration_mssql.xml",
                                            "cv-config.xml","cv-config_mssql.xml",
                                            "element.xml","element_mssql.xml",
                                            "schedule-element.xml","schedule-element_mssql.xml",
                                            "aggregation-table.xml","aggregation-table_mssql.xml",
                                            "column-report-navigation-map.xml","column-report-navigation-map_mssql.xml",
                                            "in-memory.xml","in-memory_mssql.xml"};




        String[] newFileName = {"column-configuration_postgres.xml","column-configuration.xml",
                                        "cv-config_postgres.xml","cv-config.xml",
                                        "element_postgres.xml","element.xml",
                                        "schedule-element_postgres.xml","schedule-element.xml",
                                        "aggregation-table_postgres.xml","aggregation-table.xml",
                                        "column-report-navigation-map_postgres.xml","column-report-navigation-map.xml",
                                        "in-memory_mysql_postgres.xml","in-memory.xml"};
        // From mysql the swap always goes to mssql, whatever newDB holds. The active set is stored
        // under the _mysql names, and the _mssql set becomes active.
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
            // The cv-config_<target>.xml check guards every swap. If the stored set for the target
            // database is absent, no file is renamed at all.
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
                
                // mssql to mysql: the active set is stored under the _mssql names
                // (newMssqlFileName), and the _mysql set becomes active.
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
     * Looks in server.home/conf/erp and logs the full path with its existence flag.
     */
    private static boolean checkFileExists(String fileName,Logger log_sql){
        String filePath = System.getProperty("server.home")+File.separator+"conf"+File.separator+"erp"+File.separator+fileName;
        File file = new File(filePath);
        boolean status = file.exists();
        log_sql.log(Level.INFO,filePath+":"+status);
        return status;
    }
    
    /**
     * Renames each oldFileName[i] to newFileName[i] inside conf/erp, in array order, so
     * newFileName must be at least as long as oldFileName. Order matters: an active file is first
     * moved aside to its suffixed name, and only then does the stored variant take the freed plain
     * name. Exceptions are printed and the rest of the list is skipped.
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
                
                // File.renameTo may fail when the target already exists, so the target is deleted
                // and the rename is retried once. A file that still cannot be moved is left in
                // place, and the loop goes on with the next pair.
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
}
