/*
 * Runs PowerShell through an external process whose arguments PowerShellUtil.getExeDefaultParams
 * builds. A single command is passed inline and executed synchronously. A batch is written to two
 * text files under server.dir/temp/PowerShellLog, one for commands and one for mailbox IDs, and
 * their paths become process arguments. A PowerShellListener then runs on the shared
 * PowerShellThreadpool with the caller's listener while the calling thread waits.
 */
package com.calvodex.erp.server.powershell.api;

import com.calvodex.erp.server.powershell.PowerShellListener;
import com.calvodex.erp.server.powershell.PowerShellThreadpool;
import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.powershell.model.PowerShellHandler;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerShell64 implements PowerShellHandler {

    private static Logger logger = Logger.getLogger("GatheringLogger");

    /**
     * Returns the process output, or null if building the parameters or running the process
     * throws.
     */
    public String executeCommand ( String command, Long orgID )
    {
        logger.log ( Level.CONFIG, Thread.currentThread () + " PowerShell64 - executeCommand Method Begin..." );
        String result = null;
        try
        {
            String emsSnapIn = PowerShellUtil.getEmsSnapIn ();
            ArrayList shellCommandParms = PowerShellUtil.getExeDefaultParams ( "executeCommand", emsSnapIn, command );
            logger.log ( Level.CONFIG, Thread.currentThread () + " PowerShell64 - shellCommandParms:" + shellCommandParms );
            result = PowerShellUtil.executeShellCommand ( shellCommandParms );
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
        logger.log ( Level.CONFIG, Thread.currentThread () + " PowerShell64 - executeCommand Method end..." );
        return result;
    }

    public String executeCommands ( String[] commands, String[] mailboxArray, PowerShellNativeListener pl, Long orgID )
    {
        String fileName = null;
        logger.log ( Level.INFO, Thread.currentThread () + " PowerShell64 - executeCommands Method Begin..." );
        try
        {
            String emsSnapIn = PowerShellUtil.getEmsSnapIn ();
            // Both input files share this suffix of the current milliseconds plus a random
            // integer, so concurrent batches get distinct files. Only the suffix is returned, not
            // the full path.
            fileName = "_" + System.currentTimeMillis () + "_" + RandomNumberGenerator.GetRandomInteger () + ".txt";

            // The command file path is passed to getExeDefaultParams, and the mailbox file path is
            // appended after whatever that call puts in the list.
            ArrayList shellCommandParms = PowerShellUtil.getExeDefaultParams ("executeCommands", emsSnapIn, createInputFile ( commands, "command" + fileName ));
            shellCommandParms.add ( createInputFile ( mailboxArray, "mailboxID" + fileName ) );
            logger.log ( Level.CONFIG, Thread.currentThread () + " PowerShell64 - shellCommandParms:" + shellCommandParms );
            PowerShellThreadpool powerShellPool = PowerShellThreadpool.getInstance ();
            PowerShellListener powerShellListener = new PowerShellListener ( shellCommandParms, pl );
            powerShellPool.runTask ( powerShellListener );
            // Polls once per second with no timeout, so the caller blocks until the listener
            // reports completion.
            while (!powerShellListener.iscompleted ())
            {
                Thread.sleep ( 1000 );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
        logger.log ( Level.CONFIG, Thread.currentThread () + " PowerShell64 - executeCommands Method end..." );
        return fileName;
    }

    /**
     * Writes one entry per line, each ending in "\n", and returns the full path. Write errors are
     * printed and the path is still returned, possibly for a partial or empty file; only a failure
     * to close propagates. mkdir creates just the last directory, so temp must already exist.
     */
    private String createInputFile ( String commandArray[], String fileName ) throws Exception
    {
        BufferedWriter bfWriter = null;
        try
        {
            String path = System.getProperty ( "server.dir" ) + File.separator + "temp" + File.separator + "PowerShellLog";
            File pathDir = new File ( path );
            if(!pathDir.exists ()){
                pathDir.mkdir ();
            }
            fileName = path + File.separator + fileName;
            FileWriter fWriter = new FileWriter ( fileName );
            bfWriter = new BufferedWriter ( fWriter );
            for (int i = 0; i < commandArray.length; i++)
            {
                bfWriter.write ( commandArray[i] + "\n" );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
        finally
        {
            if (bfWriter != null)
                bfWriter.close ();
        }
        return fileName;
    }
}
