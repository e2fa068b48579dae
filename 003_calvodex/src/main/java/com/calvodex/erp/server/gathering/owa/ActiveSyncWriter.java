/*
 * Writes ActiveSync records one per line to a per-server text file, then hands that file to
 * ASyncWriterUtil for loading into the database. Callers construct it, call write and flush as
 * needed, and finish with close, which performs the load.
 */
package com.calvodex.erp.server.gathering.owa;

import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.util.CommonUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ActiveSyncWriter {

	String fileName=null;

	Long serverID=null;
	Long orgId=null;
	private PrintWriter writer  = null;
	private OutputStreamWriter outWriter = null;
	private static Logger logger = Logger.getLogger("GatheringLogger");

	public ActiveSyncWriter(String serverName,long serverID,Long orgId) {
		try {

			this.serverID=serverID;
			this.orgId=orgId;
			// The file lives under the server.dir system property in data, and is named after the
			// server; each construction overwrites any earlier file with the same name.
			fileName = new String(System.getProperty("server.dir")+"\\"+"data"+"\\"+serverName+"_asyncdata.txt");
			String fileEncoding =  CommonUtil.getFileEncoding();
			outWriter = new OutputStreamWriter(new FileOutputStream(fileName),fileEncoding);
			// Auto-flush is off, so lines reach the file only on flush or close.
			writer = new PrintWriter(outWriter, false);

		}
		catch(Exception e) {
			logger.log(Level.SEVERE,Thread.currentThread()+"Error: OWAWriter : unable to create file ");
			e.printStackTrace();
		}
	}

	public void write(String owaData){
		logger.log(Level.FINE,Thread.currentThread()+"OWAWriter : writing data into file :"+owaData);
		writer.println(owaData);
	}

	public void flush(){
		writer.flush();
	}

	/**
	 * The writers are closed before dumpToDB so that the file is complete when it is loaded.
	 * IOExceptions and other exceptions are logged and swallowed; only ModuleException reaches the
	 * caller.
	 */
	public void close() throws ModuleException {
		try{
			writer.flush();
			writer.close();
			outWriter.close();
			ASyncWriterUtil.getInstance().dumpToDB(fileName,serverID,orgId);
		}
		catch(IOException e){
			logger.log(Level.SEVERE,Thread.currentThread()+"OWAWriter : Exception occured while closing OWAWriter.");
			e.printStackTrace();
		}
		catch(ModuleException me) 
		{
			me.printStackTrace();
			throw me;

		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}

	}

}
