/*
 * Signals that a named server's log lacks required fields, building its text on demand from two
 * localized bundle strings with the server name placed between them.
 */
package com.calvodex.erp.server.gathering.owa;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.ResourceBundle;

public class OWAException extends Exception{
	
	String serverName;
	public OWAException(String serverName){
		this.serverName = serverName;
	}
	
	public String getMessage(){
		// The bundle is looked up on each call rather than stored, so a missing key surfaces here
		// as a MissingResourceException from getString.
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		return resourceBundle.getString("erp.admin.taskScheduling.scheduleHistory.error_msg_for_OWA_log_gathering_required_fields_are_not_present_in")+" "+this.serverName+" "+resourceBundle.getString("erp.admin.taskScheduling.scheduleHistory.error_msg_for_OWA_log_gathering_log_file");
	}
	
	public String toString(){
		// Produces the same text as getMessage, prefixed with the class name and " : ".
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		return getClass().getName() +" : "+resourceBundle.getString("erp.admin.taskScheduling.scheduleHistory.error_msg_for_OWA_log_gathering_required_fields_are_not_present_in")+" "+this.serverName+" "+resourceBundle.getString("erp.admin.taskScheduling.scheduleHistory.error_msg_for_OWA_log_gathering_log_file");
	}
}
