/*
 * Collects delimited rows for one server in a text file under the data folder, then on close hands
 * that file to a database loader chosen by the module name. Callers write rows, may flush, and
 * must call close() once to load the data.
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

/**
 * OWAWriter. 
 * This class writes the parsed data from the OWA source to the file specified in the constructor.  
 */

public class OWAWriter {
	String fileName = null;
	
	Long serverID = null;
	
	Long orgId = null;
	
	private String module = null;
	
	private PrintWriter writer=null;
	
	private OutputStreamWriter outWriter = null;
	
	private static Logger logger=Logger.getLogger("GatheringLogger");
	
	public OWAWriter (String serverName, long serverID, Long orgId, String fileName, String module){
		try{
			this.serverID = serverID;
			this.orgId = orgId;
			// For server EX01 and file name owadata this is <server.dir>\data\EX01_owadata.txt; an
			// existing file is overwritten.
			this.fileName = new String(System.getProperty("server.dir")+"\\"+"data"+"\\"+serverName+"_"+fileName+".txt");
			this.module = module;
			String fileEncoding = CommonUtil.getFileEncoding();
			outWriter=new OutputStreamWriter(new FileOutputStream(this.fileName), fileEncoding);			
			// Autoflush is off, so rows reach the disk only on flush() or close().
			writer=new PrintWriter(outWriter,false);
		}
		catch(Exception e){
			logger.log(Level.SEVERE, Thread.currentThread()+"Error: OWAWriter : unable to create file ");
			e.printStackTrace();
			// If the file cannot be opened, construction fails, so write and close can rely on the
			// writer existing.
			throw new IllegalStateException("OWAWriter : unable to create file " + this.fileName, e);
		}
	}
	
	/**
	 * write data
	 * */
	public void write(String owaData){
		logger.log(Level.FINE, Thread.currentThread()+"OWAWriter : writing data into file :"+owaData);
		writer.println(owaData);
	}
	
	public void flush(){
		writer.flush();
	}
	/**
	 * close the OWA writer handle and call the writer util's dumpToDB method to do the db activities.
	 * */
	public void close() throws ModuleException {
		// The file is completed and closed before dumpToDB reads it. Module FailedOWA uses the
		// failed-OWA loader and any other module uses the OWA loader. Only a ModuleException from
		// the loader reaches the caller; I/O and other errors are printed and swallowed.
		try{
			writer.flush();
			writer.close();
			outWriter.close();
			if(module.equalsIgnoreCase("FailedOWA"))
			{
				FailedOWAWriterUtil.getInstance().dumpToDB(fileName,serverID,orgId);
			}
			else
			{
				OWAWriterUtil.getInstance().dumpToDB(fileName,serverID,orgId);
			}
		}
		catch(IOException e){
			logger.log(Level.SEVERE, Thread.currentThread()+"OWAWriter : Exception occured while closing OWAWriter.");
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
