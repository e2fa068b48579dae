/*
 * Writes one text line per record into a per-server, per-module file and, on close, hands that
 * file to a WriterUtil for the database step. The constructor opens the file, and write and flush
 * go through a buffered PrintWriter. close must come last because it finishes the file and then
 * triggers dumpToDB.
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

public class DumpWriter {
    String fileName = null;
    Long serverID = null;
    Long orgId = null;
    private String module = null;
    private PrintWriter writer = null;
    private OutputStreamWriter outWriter = null;
    private static Logger logger = Logger.getLogger("GatheringLogger");
    private WriterUtil writerUtil = null;

    /**
     * Any failure, such as a missing data directory, becomes an IllegalStateException carrying the
     * file name, so no half-built writer is returned.
     */
    public DumpWriter(String serverName, long serverID, Long orgId, String module, WriterUtil writerUtil) {
        try {
            this.serverID = serverID;
            this.orgId = orgId;
            // Built from the server.dir property, e.g. <server.dir>/data/srv1_owa_data.txt.
            this.fileName = new String(System.getProperty("server.dir") + java.io.File.separator + "data" + java.io.File.separator + serverName + "_" + module + "_data.txt");
            this.module = module;
            this.writerUtil = writerUtil;
            String fileEncoding = CommonUtil.getFileEncoding();
            this.outWriter = new OutputStreamWriter(new FileOutputStream(fileName), fileEncoding);
            // Auto-flush is off, so lines stay buffered until flush or close is called.
            this.writer = new PrintWriter(this.outWriter, false);
        } catch (Exception e) {
            logger.log(Level.SEVERE, Thread.currentThread() + "Error:" + module + " Writer : unable to create file ");
            e.printStackTrace();
            throw new IllegalStateException(module + " Writer : unable to create file " + this.fileName, e);
        }
    }


    public void write(String data) {
        logger.log(Level.FINE, Thread.currentThread() + module + " Dump Writer : writing data into file :" + data);
        this.writer.println(data);
    }

    public void flush() {
        this.writer.flush();
    }

    public void close() throws ModuleException {
        try {
            writer.flush();
            writer.close();
            outWriter.close();
            // The streams are closed first, so every buffered line is on disk before the path
            // reaches dumpToDB.
            writerUtil.dumpToDB(this.fileName, this.serverID, this.orgId);
        } catch (IOException e) {
            logger.log(Level.SEVERE, Thread.currentThread() + module + " Dump Writer : Exception occurred while closing Writer.");
            e.printStackTrace();
        }catch (ModuleException me){
            me.printStackTrace();
            throw me;
        }catch (Exception e) {
        	e.printStackTrace();
        }
    }

}
