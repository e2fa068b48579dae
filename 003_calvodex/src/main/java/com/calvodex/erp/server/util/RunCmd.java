/*
 * Runs an external command on its own thread and collects what it prints. The instance built from
 * a command string runs the command in runCommand. That method starts a second instance tied to
 * the same process and sharing the stderr buffer, so standard output and standard error are read
 * at the same time. Callers start the thread, then wait for finished to turn true or join it,
 * before reading result, exitValue and stdout. When stdoutFlag is set, output goes to the log
 * instead of the buffers.
 */
package com.calvodex.erp.server.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RunCmd
	extends Thread
	implements Serializable
{

	private static Logger logger = Logger.getLogger( "ERPLogger" );
	
	/**
	 * When true, each output character and error line is logged at INFO instead of being buffered;
	 * the public constructor leaves it false.
	 */
	private boolean stdoutFlag = false;
	private String command = null;
	
	public StringBuffer stdout = new StringBuffer();
	private StringBuffer stderr = new StringBuffer();
	/**
	 * result is true only when the process exits with code 0. exitValue stays -1 if the command
	 * could not start or reading its output failed.
	 */
	public boolean result = false;
	public int exitValue = -1;
	Process proc = null;
	RunCmd readErr = null;
	
	/**
	 * Builds the error-reading helper: command stays null, so run() goes to getStdErr once proc
	 * has been set.
	 */
	RunCmd( boolean stdoutFlagArg )
	{
		this.stdoutFlag = stdoutFlagArg;
	}
	
	public RunCmd( String cmd )
	{
		super( cmd );
		this.command = cmd;
	}
	
	public boolean finished = false;

    @Override
	public void run()
	{
		if( command == null )
		{
			if( proc == null )
			{
				return;
			}
			else
			{
				getStdErr();
			}
		}
		else
		{

			result = runCommand( command );
		}
		
		finished = true;
	}

	/**
	 * Returns true only for exit code 0. Returns false when exec throws or when reading stdout
	 * throws IOException.
	 */
	private boolean runCommand( String cmd )
	{
		InputStreamReader tst;
		String line = null;
		int c;
		long l;
		Process p;
		boolean isPingCmd;
        try {
            p = Runtime.getRuntime().exec( cmd );
        }
        catch( Exception e ) {
            return false;
        }
		// A second instance drains the error stream of the same process
		readErr = new RunCmd( stdoutFlag );
		proc = p;
		readErr.proc = p;
		readErr.stderr = stderr;
		readErr.start();

		tst = new InputStreamReader( p.getInputStream() );

		boolean returnValue = false;

		// Commands containing "ping -n" get a limit of 180000 ms (three minutes), counted from the
		// first read. When it passes, stopCommand ends the process.
		isPingCmd = command.indexOf("ping -n") != -1;
		try
		{
			c = tst.read();
			if(c != -1)
			{                    
				systemout( (char) c );
			}
			l = System.currentTimeMillis();
			// End of stream only stops the appending; the loop still ends by exit polling, so the
			// exit code below is there to read.
			while(true)
			{
				if( tst.ready() )
				{
					c = tst.read();
					if(c != -1)
					{
						systemout( (char) c );
					}
					if(isPingCmd && System.currentTimeMillis() - l > 180000)
					{
						stopCommand();
						break;
					}
				}
				else
				{
					try
					{
						// exitValue throws IllegalThreadStateException while the process is still
						// running, so this checks for exit every 100 ms without blocking.
						p.exitValue();
						break;
					}
					catch( IllegalThreadStateException itse )
					{
						try
						{
							Thread.sleep( 100 );
							if(isPingCmd && System.currentTimeMillis() - l > 180000)
							{
								stopCommand();
								break;
							}
						}
						catch( InterruptedException ex )
						{
							ex.printStackTrace();
						}
					}
				}
			}
		}
		catch( IOException e )
		{
			return returnValue;
		}
		finally
		{
			try
			{
				returnValue = false;
				tst.close();
			}
			catch( IOException ie )
			{
				ie.printStackTrace();
			}

			p.destroy();
		}

		// The loop ends only once the process has exited, or after stopCommand has waited for it.
		// So exitValue returns the code here rather than throwing.
		if( (exitValue = p.exitValue()) == 0 )
		{
			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * Reads whole lines from the process's error stream while data is ready, adding a newline to
	 * each. It stops once the process has exited and returns false if reading fails.
	 */
	boolean getStdErr()
	{
		BufferedReader tst;
		String line = null;

		tst = new BufferedReader( new InputStreamReader( proc.getErrorStream() ) );
		try
		{
			while (true)
			{
				if( tst.ready() )
				{
					line = tst.readLine();
					systemerr(line+"\n");
				}
				else
				{
					try
					{
						proc.exitValue();
						break;
					}
					catch( IllegalThreadStateException itse )
					{
						try
						{
							Thread.sleep( 100 );
						}
						catch( InterruptedException ex )
						{
							ex.printStackTrace();
						}
					}
				}
			}

		}
		catch( IOException e )
		{
			try
			{
				tst.close();
			}
			catch( IOException ie )
			{
				ie.printStackTrace();
			}

			return false;
		}
		try
		{
			tst.close();            
		}
		catch( IOException iee )
		{
			iee.printStackTrace();
		}
		return true;
	}
	
	private void systemout( char ch )
	{
		if( stdoutFlag )
		{
			logger.log( Level.INFO, String.valueOf(ch) );
		}
		else
		{
			stdout.append(ch);
		}
	}
	
	private void systemerr( String s )
	{
		if( stdoutFlag )
		{
			logger.log( Level.INFO, s );
		}
		else
		{
			stderr.append(s);
		}
	}
        
	private void stopCommand(){
		// Marks the run finished, then ends the process and waits for it to exit; both threads
		// then leave their loops.
		finished=true;
		
		if(readErr!=null)
			readErr.interrupt();
		if(proc!=null){
			proc.destroy();
			try
			{
				proc.waitFor();
			}
			catch( InterruptedException ie )
			{
				ie.printStackTrace();
			}
		}
		
	}
}
