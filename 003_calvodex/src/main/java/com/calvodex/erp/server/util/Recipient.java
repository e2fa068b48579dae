/*
 * Holds a recipient's mail address and type from a Properties object. A server name is also kept,
 * but only for the Mailbox, Public Store and System Object types.
 */
package com.calvodex.erp.server.util;

import java.util.Properties;

public class Recipient {

	private String mail;
	private String type;
	private String serverName = null;
	
	public Recipient(Properties prop){
		this.mail  = prop.getProperty("mail");
		this.type=prop.getProperty("type");
		// For any other type serverName stays null. A missing type property makes this throw.
		if(type.equals("Mailbox") || type.equals("Public Store") || type.equals("System Object")){
			this.serverName = prop.getProperty("serverName");
		}
	}
	
	public String getMail(){
		return this.mail;
	}
	
	public String getType(){
		return this.type;
	}
	
	public String getServerName(){
		return this.serverName;
	}
}
