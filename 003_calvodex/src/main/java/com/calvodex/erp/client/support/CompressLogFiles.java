package com.calvodex.erp.client.support;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


/**
 * Bundles product log files into a zip under homeDir/logs/support. The stream is held in a static
 * field, so runs must not overlap.
 */
public class CompressLogFiles {

	private static Logger logger = Logger.getLogger("ERPLogger");
	private static String fileName = "ExchangeReporterPlus_Logs.zip" ;
	private static ZipOutputStream zipOut = null;


	public static void main(String[] args) {

		try{
			createSupportFile(args[0]);
		}
		catch(Exception e){
			System.out.println("Unable to Create Support File");
		}

	}



	/**
	 * Synchronized because zipOut is shared static state. Returns only the zip's file name, not
	 * its path.
	 */
	public static synchronized String createSupportFile(String homeDir) throws Exception {


		String logDirectory =homeDir +File.separator + "logs";
		File supportDir = new File(logDirectory +File.separator +"support");
		if(!supportDir.exists()){
			supportDir.mkdir();
		}
		zipOut = null;
		try{
			File mySqlErrDir = new File(homeDir + "\\" + "mysql" +"\\"+"data");
			if(mySqlErrDir.exists()){
				String[] files =mySqlErrDir.list();
				// The break means only the first .err file listed in mysql/data is copied into
				// logs.
				for(int i=0;i<files.length;i++){
					if(files[i].endsWith(".err")){
						File mySqlErrFile = new File(homeDir + "\\" + "mysql" +"\\"+"data"+ "\\" + files[i] );		// NO I18N
						copyFile(mySqlErrFile,new File(logDirectory, files[i]));
						break;
					}
				}
			}


			File nativeLogDir = new File(homeDir + "\\" + "bin");				//getting native log
			if(nativeLogDir.exists()){
				String[] files = nativeLogDir.list();
				// Unlike the .err case, every hs_err*.log file in bin is copied.
				for(int i=0;i<files.length;i++){
					if((files[i].endsWith(".log"))&&(files[i].startsWith("hs_err"))){
						File nativeLogFile = new File(homeDir + "\\" + "bin" + "\\" + files[i]);
						copyFile(nativeLogFile,new File(logDirectory, files[i]));
					}
				}
			}


			Runtime rt = Runtime.getRuntime();
			String line =null;
			BufferedReader in = null;
			try{
				Process proc = rt.exec(new String[]{homeDir + "\\bin\\DBInfo.bat"});			//executing the DBInfo bat to get Db info

				in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				// DBInfo.bat output is only echoed to standard output and is not added to the zip.
				// Reading to the end drains the process's output pipe.
				while ((line = in.readLine()) != null) {
					System.out.println(line);
				}
			} catch(IOException ioex){
				System.out.println("Problem in executing DBInfo bat");
				ioex.printStackTrace();
			}finally {
				if (in != null) in.close();
			}

			File logsDir = new File(logDirectory);

			// This runs after the .err and hs_err files are placed in logs, so they reach support
			// with the rest.
			copyDirectory(logsDir ,supportDir);

			// A zip left in support by an earlier run would otherwise be zipped into the new one.
			File deleteOldFile = new File(logDirectory +File.separator+"support" +File.separator +fileName);
			if(deleteOldFile.exists()){
				deleteOldFile.delete();//deleting old file
			}


			String zipDir  = supportDir.getAbsolutePath();
			// The zip is written in logs, not support, so it is not picked up while support is
			// walked. The finally block moves it into support afterwards.
			zipOut = new ZipOutputStream(new FileOutputStream(logDirectory +File.separator+File.separator+fileName));	//creating file
			zipRecursively(zipOut,zipDir); //zipping it	//calling the method to add files into zip.


		}catch(Exception e){

			e.printStackTrace();
			logger.log(Level.WARNING,"Error in zipping");
			throw e;

		}finally {

			try{
				// finish writes the zip's central directory before the stream is closed.
				if(zipOut != null){
					zipOut.finish();
					zipOut.close();
				}
			}catch(Exception e){
				throw e;
			}

			File moveZip = new File(logDirectory +File.separator + fileName );


			if(moveZip.exists()){
				// Since zipRecursively deletes each file it adds, the moved zip ends up as the
				// only file left in support.
				moveZip.renameTo(new File(logDirectory +File.separator+"support" +File.separator +fileName));

			}

		}
		return fileName;
	}



	/**
	 * Only names ending in .txt, .log or .err are listed, so other subfolders are never entered.
	 * "support" is skipped so the destination is not copied into itself.
	 */
	public static void copyDirectory(File srcDir, File dstDir) throws IOException {

		if (srcDir.isDirectory()) {
			if (!dstDir.exists()) {
				dstDir.mkdir();
			}
			FilenameFilter filter= new FilenameFilter(){
				public boolean accept(File currentDir, String name) {
					return name.endsWith(".txt")||name.endsWith(".log")||name.endsWith(".err");// NO I18N
				}// End of accept()
			};	


			String[] subdirectory = srcDir.list(filter);
			for (int i = 0; i < subdirectory.length; i++) {
				if(!subdirectory[i].equalsIgnoreCase("support")){
					copyDirectory(new File(srcDir, subdirectory[i]),
							new File(dstDir, subdirectory[i]));
				}
			}

		} else {
			copyFile(srcDir, dstDir);

		}

	}



	public static void copyFile(File src, File dst) throws IOException {
		String fileTypeName = src.getName().substring(src.getName().lastIndexOf('.') + 1).toLowerCase();
		// A file is copied only when it is a text document, a log file or an ERR file (by its extension). Any other file is
		// skipped without an error.
		if(fileTypeName.equals("txt")||fileTypeName.equals("log")||fileTypeName.equals("err")){// NO I18N
			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(dst);
				try {
					byte[] buf = new byte[1024];
					int len;
					// Copies in 1024-byte chunks. The loop ends when read returns -1.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}

		}
	}	



	/**
	 * Empties the folder as it zips: each file is deleted after its contents are written, and each
	 * folder after its recursion. A failure to add an entry is logged and the loop goes on.
	 */
	public static void zipRecursively(ZipOutputStream jos,String directory) throws Exception {

		File dir = new File(directory);	//get a dir obj
		File[] files = dir.listFiles();	//get all the files in this dir
		ZipEntry je = null;
		String fi = null;
		File file = null;
		for(int i = 0; i < files.length; i++){
			file = files[i];			//get next file
			fi = file.getPath();	
			if(file.isDirectory()){		//if its a folder add it and go into that
				je = new ZipEntry(fi+File.separator);	// create a new ZipEntry (folder)
				try{
					jos.putNextEntry(je);	//add it to the zip output
				}catch(IOException ioe){
					logger.log(Level.SEVERE,"Problem while creating zip "); // NO I18N
				}
				zipRecursively(jos,file.getAbsolutePath());	//go into that folder
				file.delete();

			}
			else{
					// File entries are named parent folder plus file name, e.g. support/x.log
					// becomes "support" + separator + "x.log". Folder entries use the full path.
					fi = file.getParentFile().getName()+File.separator+file.getName();
					je = new ZipEntry(fi);	// create new ZipEntry (file)
					try{
						jos.putNextEntry(je);	//add to zip output
					}catch(IOException ioex){
						logger.log(Level.SEVERE,"Problem while creating zip "); // NO I18N
					}
					try{
						getFileContents(file.getAbsolutePath(),jos);	//get the file contents
						// The boolean result is not checked, so the file is deleted even when
						// getFileContents returned false.
						file.delete();
					}catch(Exception fe){
						logger.log(Level.SEVERE,"Problem while creating zip "); // NO I18N
					}
				}

			}
		}

	/**
	 * Copies byte by byte into ous and leaves ous open. Returns false if the file is missing or a
	 * read or write fails.
	 */
	public static  boolean getFileContents(String fileName, OutputStream ous)
	throws Exception{

		File fi = new File(fileName);	//get a file object for that filename
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try{
			fis = new FileInputStream(fi);	//get a fis
			bis = new BufferedInputStream(fis); //get a bis
		}catch(FileNotFoundException fnfe){
			logger.log(Level.SEVERE,"Problem while creating zip "); // NO I18N
			return false;
		}
		int i;
		try{
			while((i = bis.read()) != -1){ //while im not hit EOF of bis
				ous.write(i);	//write that to the o/p stream
			}
		}catch(IOException ioe){
			logger.log(Level.SEVERE,"Problem while creating zip "); // NO I18N
			return false;
		}finally {
			try{
				if(fis != null)
					fis.close();	//close the fis
				if(bis != null)
					bis.close();															
			}catch(Exception ex){
				logger.log(Level.SEVERE,"Problem while creating zip "); // NO I18N
			}
		}
		return true;

	}

}
