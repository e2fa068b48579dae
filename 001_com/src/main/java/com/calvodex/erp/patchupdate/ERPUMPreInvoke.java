/*
 * Runs pre-install steps for a patch before handing over to the base UMPreInvoke install. It
 * copies an updated jTDS jar from the patch's PreInstall lib folder over the installed
 * jtds-1.3.1.jar, then reads conf/product.conf to choose build-dependent cleanup. Builds below set
 * thresholds lose the lib/agent folder and have their Redis server stopped. When product.conf
 * parses, the tray icon and Elasticsearch processes running from this install are terminated
 * through WMIC. It also extends the command line used to invoke the PPM with a heap limit and the
 * jTDS jar on the class path, and failures in these steps are logged without stopping
 * super.install.
 */
package com.calvodex.erp.patchupdate;

import com.adventnet.persistence.UMPreInvoke;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ERPUMPreInvoke extends UMPreInvoke
{

 private Logger logger = Logger.getLogger(ERPUMPreInvoke.class.getName());

 public int install(Properties p)
  {
    logger.log(Level.INFO,"inside ERPUMPreInvoke Install");
    String dirToUnzip = p.getProperty("home");
    String currentVersion = p.getProperty("patchversion");
    String contextDir = p.getProperty("context");
    String jarname = "jtds-1.3.1.jar";
    String mode = p.getProperty("mode");
    Boolean productMode = Boolean.valueOf(mode).booleanValue();

    // Patch files are expected under home/Patch/<patchversion>/<context>/PreInstall, and the
    // replacement jar sits in that folder's lib subfolder.
    String homeDir =dirToUnzip+File.separator+"Patch"+File.separator+currentVersion+File.separator+contextDir+File.separator
            + "PreInstall";
    String newFilePath = homeDir+File.separator+"lib"+File.separator+"jtds-1.3.1_updated.jar";
    String oldFilePath = dirToUnzip+File.separator+"lib"+File.separator+jarname;
    String copyPath = dirToUnzip+File.separator+"lib"+File.separator+"jtds-1.3.1_updated.jar";

    File newJarFile = new File(newFilePath);
    File oldJarFile = new File(oldFilePath);

    logger.log(Level.INFO,"oldFile to be replaced: "+oldFilePath +" Exist: "+oldJarFile.exists());
    logger.log(Level.INFO,"new File: "+newFilePath+" Exist: "+newJarFile.exists());
    // The new jar's bytes are written to the old jar's path, so the file keeps the name
    // jtds-1.3.1.jar that appendAdditionalOptionsToInvokePPM puts on the class path.
    if (copyJarFile(newJarFile,oldJarFile)){
      logger.log(Level.INFO,"jtds-1.3.1.jar copy successful");
    }
    else {
      logger.log(Level.INFO,"jtds-1.3.1.jar copy failed");
    }

    try
    {
      File installFile = new File(dirToUnzip + File.separator + "conf" + File.separator + "product.conf");
      // Without product.conf none of the build-based steps or the process kills run.
      if(installFile.exists()) {
	  Properties installProperties = new Properties();
	  installProperties.load( new FileInputStream(installFile));
	  String bNum = installProperties.getProperty("product.build_number");
	  // A missing or non-numeric build number throws here, and the catch below then skips every
	  // remaining step, including killProcess.
	  int buildNumber = Integer.parseInt(bNum);
	  // The two thresholds are checked independently: build 5650 keeps lib/agent but still has
	  // Redis stopped, while build 5800 does neither.
	  if(buildNumber < 5613) {
	      deleteDirectory(dirToUnzip + File.separator + "lib" + File.separator + "agent" + File.separator);
	  }
	  if(buildNumber < 5700) {
	       // The architecture defaults to 64 when product.conf omits it, and only the exact value
	       // 32 selects the 32-bit executable.
	       stopRedisServer(dirToUnzip, installProperties.getProperty("product.processor_architecture", "64"));
	  }
	  killProcess(p);
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
    logger.log(Level.INFO,"Exiting ERPUMPreInvoke Install");
    // The base install runs whatever happened above, since the jar copy and the try block each
    // catch their own exceptions.
    return super.install(p);
  }

  @Override
  protected void appendAdditionalOptionsToInvokePPM(List<String> commandList, Properties p) {
    logger.log(Level.INFO,"in ERPUMPreInvoke");
    // Inserting at index 1 shifts later entries right by one, so index 3 read next is the entry
    // that sat at index 2 before the insert; the code expects the class path there.
    commandList.add(1, "-Xmx512m");
    String classPath = commandList.get(3);

    String JTDSJarPath = p.getProperty("home")+File.separator+"lib"+File.separator+"jtds-1.3.1.jar";

    // The semicolon is the Windows path separator, matching the WMIC and .exe handling elsewhere
    // in this class.
    classPath = classPath + ";" +JTDSJarPath;

    commandList.set(3, classPath);

  }

  /**
   * Streams the source into the destination in 10 KB chunks, truncating any existing destination.
   * It also returns true when the source does not exist, because nothing is opened and no
   * exception occurs; it returns false only when opening, reading or writing throws.
   */
  private boolean copyJarFile(File in, File out)
  {
    FileInputStream input=null;
    FileOutputStream output=null;
    BufferedInputStream binput=null;
    try {
      final int BUFFER = 10240;
      byte[] data = new byte[BUFFER];
      int count;
      if(in.exists()) {
        input = new FileInputStream(in);
        output = new FileOutputStream(out);
        binput = new BufferedInputStream(input, BUFFER);
        while ((count = binput.read(data, 0, BUFFER)) != -1) {
          output.write(data, 0, count);
        }
      }
      return true;
    } catch (Exception exp) {
      exp.printStackTrace();
      return false;
    } finally {
      // Close failures are only logged and do not change the value already returned.
      try {
        if(input!=null)
        {
          input.close();
        }
        if(output!=null)
        {
          output.close();
        }
        if(binput!=null)
        {
          binput.close();
        }
      }catch (Exception e) {
        logger.log(Level.INFO,"Exception has occured while closing the streams :"+e);
      }
    }
  }

  /**
   * The two arguments are concatenated directly, so dirHome must end with a separator or
   * fileTobeDeleted must start with one.
   */
  public void deleteFile(String dirHome,String fileTobeDeleted) {
    try {
      String commonsFilePath =dirHome+fileTobeDeleted;
      logger.log(Level.INFO,"deleteFile:: File to be deleted "+commonsFilePath);
      File commonsFile = new File (commonsFilePath);
      boolean success = false;
      if(commonsFile.exists()){
	success=commonsFile.delete();
        logger.log(Level.INFO,"Deleting  "+commonsFilePath+" "+success);
      }
      else {
        logger.log(Level.INFO,fileTobeDeleted+" File Not Available");
      }
    }catch (Exception e){
      e.printStackTrace();
    }
  }
  
   private void deleteDirectory(String directory) throws Exception {
    try {
     File f = new File(directory);
     forceDeleteDirectory(f);
    } catch (Exception e) {
     e.printStackTrace();
    }
   }
   /**
    * Deletes children depth-first because File.delete only removes empty directories; the result
    * reflects only the final delete of path itself, and per-file results are ignored.
    */
   private boolean forceDeleteDirectory(File path) {
    if (path.exists()) {
	File[] files = path.listFiles();
	for (int i = 0; i<files.length; i++) {
	    if(files[i].isDirectory()) {
		forceDeleteDirectory(files[i]);
	    }
	    else {
		files[i].delete();
	    }
	}
    }
    return( path.delete() );
   }
   
   /**
    * Only the architecture value 32 picks the 32-bit executable name. Backslashes in dir are
    * doubled because WQL string literals treat the backslash as an escape, so C:\App becomes
    * C:\\App inside the LIKE pattern.
    */
   private void stopRedisServer(String dir, String architecture) {
      try {
	  logger.log(Level.INFO,"ERPUMPreInvoke Going to stop Redis server ");
	  String redisExe = "";
	  if(architecture.equals("32")){
	      redisExe = "erp-redis-server-32.exe";
	  }
	  else {
	      redisExe = "erp-redis-server.exe";
	  }
	  
         // Terminate only the redis process running from this installation directory
         String[] command = { "WMIC", "/LOCALE:MS_409", "PROCESS", "where", "(NAME='"+redisExe+"' AND ExecutablePath LIKE '"+dir.replaceAll("\\\\","\\\\\\\\")+"%')", "call", "terminate" };

         ProcessBuilder pb = new ProcessBuilder(command);

         Process process = pb.start();
         BufferedReader inStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
         StringBuilder output = new StringBuilder();
         String line;
         // Output is read to end of stream before logging, and the exit code is not checked, so a
         // failed terminate shows only in this log.
         while ((line = inStreamReader.readLine()) != null) {
            output.append(line);
         }
         logger.log(Level.INFO,"ERPUMPreInvoke Redis StopServer() output" + output);

      } catch (Exception e) {
         e.printStackTrace();
         logger.log(Level.INFO,"ERPUMPreInvoke exception occurred while stopping redis server "+e.getMessage());
      }

   }
   
   /**
    * Sends three WMIC terminate calls, each limited by ExecutablePath to the home directory:
    * java.exe running the tray icon handler, the wrapper.exe whose command line points at the
    * elasticsearch bin folder (matched after removing "bin" from home), and java.exe started with
    * an -Delasticsearch option. executeCommand logs each call's failure, so the later calls still
    * run.
    */
   private void killProcess(java.util.Properties properties)
   {
       executeCommand(new String[]{"WMIC", "/LOCALE:MS_409", "PROCESS", "where", "(NAME='java.exe' AND commandline like '%com.calvodex.ads.startup.trayicon.TrayIconHandler%' AND ExecutablePath LIKE '" + properties.getProperty("home").replaceAll("\\\\", "\\\\\\\\") + "%')", "call", "terminate"});
       executeCommand(new String[] { "WMIC", "/LOCALE:MS_409", "PROCESS", "where", "(NAME='wrapper.exe' AND commandline like '%..\\\\elasticsearch\\\\bin%' AND ExecutablePath LIKE '"+properties.getProperty("home").replaceAll("bin","").replaceAll("\\\\","\\\\\\\\")+"%')", "call", "terminate" });
       executeCommand(new String[]{"WMIC", "/LOCALE:MS_409", "PROCESS", "where", "(NAME='java.exe' AND commandline like '%-Delasticsearch%' AND ExecutablePath LIKE '" + properties.getProperty("home").replaceAll("\\\\", "\\\\\\\\") + "%')", "call", "terminate"});
   }

   /**
    * Reads stdout until the process closes it, so each call returns only after WMIC finishes
    * writing, and logs exceptions at SEVERE instead of rethrowing them.
    */
   private void executeCommand(String[] command)		
   {
       logger.log(Level.INFO, "ERPUMPreinvoke :: executeCommand -> "+Arrays.toString(command));
       try
       {
           ProcessBuilder pb = new ProcessBuilder(command);
           Process process = pb.start();
           BufferedReader inStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
           StringBuilder output = new StringBuilder();
           String line;
           while ((line = inStreamReader.readLine()) != null) {
        	   output.append(line);
           }
           logger.log(Level.INFO,"wmic ouput  " + output);
       }
       catch (Exception e)
       {
           logger.log(Level.SEVERE,"ERPUMPreinvoke :: executeCommand", e);
       }
   }   
}
