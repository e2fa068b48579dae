/*
 * Decides whether a host answers a ping. The host string is screened first. The command "ping -n 1
 * -w 5000 <host>" then runs through RunCmd on its own thread, and this method polls until that
 * thread finishes. A zero exit value plus output containing both "Reply from" and "bytes=" counts
 * as success. If that check fails and user.language is not "en", InetAddress.isReachable decides
 * instead.
 */
package com.calvodex.erp.server.util;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkUtil{

    private static Logger logger = Logger.getLogger("ERPLogger");

    public static boolean execPing(String host) {

    	logger.log(Level.INFO,"Sending ping request to "+host);
    	// The host is pasted straight into the command line, so only values passing this check
    	// reach RunCmd; a rejected host returns false without running anything.
    	if (!isValidHostArgument(host)) {
    		logger.log(Level.INFO,"Invalid host name for ping : "+host);
    		return false;
    	}
    	String locale = System.getProperty("user.language");
    	Boolean result = false;
    	logger.log(Level.INFO,"using cmd line ping because of Locale is :"+System.getProperty("user.language"));
    	String cmd = new String("ping -n 1 -w 5000 "+host);

    	RunCmd runc = new RunCmd(cmd);

    	runc.start();

    	// Checks runc.finished every 100 ms. An interrupted sleep is only printed, and the loop
    	// keeps waiting.
    	do{
    		try { Thread.sleep(100); } catch (Exception e){e.printStackTrace();}
    	}while(runc.finished == false);

    	logger.log(Level.INFO,"Ping replay : "+runc.stdout.toString());
  
    	if (runc.result == true && runc.exitValue == 0) {

    		String reply;
    		// Both markers must appear, so output that has "Reply from" but no "bytes=" still
    		// gives false even with exit value 0.
    		if( (reply = runc.stdout.toString()).indexOf("Reply from") == -1 || reply.indexOf("bytes=") == -1 ){
    			result = false;	
    		}else{
    			result = true;
    		}

    	} else {
    		result = false;
    	}
    	

        // The markers are English text, so under another language a real reply can fail the check.
        // This path retries with a 10000 ms isReachable probe, and any exception from the lookup
        // or the probe gives false.
        if(result==false && !locale.equalsIgnoreCase("en") )
        {
            try
            {
                logger.log(Level.INFO,"using java ping because of Locale is :"+System.getProperty("user.language"));
    		  	InetAddress iaddr = InetAddress.getByName(host);
    		  	boolean status = iaddr.isReachable(10000);
    		  	result= status;
            }
            catch ( Exception e )
            {
                logger.log(Level.INFO,"Exception throw from InetAddress isReachable method for the host is "+host+" Exception details :",e);
                result = false;
            } 
        }
        return result;
    }

    private static boolean isValidHostArgument(String host) {
        if (host == null || host.length() == 0 || host.charAt(0) == '-') {
            return false;
        }
        for (int i = 0; i < host.length(); i++) {
            char ch = host.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '.' && ch != '-' && ch != '_' && ch != ':' && ch != '%') {
                return false;
            }
        }
        return true;
    }
}
