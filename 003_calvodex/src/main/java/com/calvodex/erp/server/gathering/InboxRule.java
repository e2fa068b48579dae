/*
 * Builds one mailbox inbox rule from a Hashtable of rule attributes: the legacy DN is stored on
 * the Mailbox parent, the forward and redirect targets are reduced to comma-joined addresses, and
 * the rule id and enabled flag are kept. The timestamp is set afterwards.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.model.ADObject;

import java.util.Hashtable;

import org.apache.commons.lang3.StringUtils;

public class InboxRule extends Mailbox implements ADObject {

	private String ruleID;
	private String redirectTo;
	private boolean isRuleEnabled;
	private String timestamp;
	
	public InboxRule(Hashtable prop) {
		
		String legacyExchDN = (String)prop.get("legacyDN");
		super.setLegacyExchDN(legacyExchDN);
		
		this.forwardTo =(String)prop.get("ForwardTo");
		this.forwardTo = formatAddresses(this.forwardTo);
		
		this.redirectTo = (String)prop.get("RedirectTo");
		this.redirectTo = formatAddresses(this.redirectTo);
		
		this.ruleID = (String)prop.get("Identity");
		
		String enabled = (String)prop.get("Enabled");
		
		// Boolean.valueOf is true only for "true"; a missing Enabled value throws
		// NullPointerException on toLowerCase.
		this.isRuleEnabled = Boolean.valueOf(enabled.toLowerCase()); 
		
	}
	
	/**
	 * Keeps only the text between pairs of double quotes, so "\"a@x\" , \"b@y\"" becomes
	 * "a@x,b@y". A null input, or one with no quoted part, gives null.
	 */
	public String formatAddresses(String values) {
		if(values != null) {
		String[] addr = StringUtils.substringsBetween(values, "\"", "\"");
		if(addr != null && addr.length >0) {
			String joinedAddresses =addr[0];
			for(int i=1 ; i<addr.length ; i++) {
			joinedAddresses = joinedAddresses+","+addr[i];
			}
		return joinedAddresses;
		}
		else {
			return null;
		}
		}
		else {
		return null;
		}	
	}
	
	public String getRedirectTo(){
	return this.redirectTo;	
	}
		
	public boolean getIsRuleEnabled(){
		return isRuleEnabled;	
	}
	
	public String getRuleID(){
		return ruleID;	
	}
	
	public String getTimestamp() {
		return this.timestamp;
	}
	
	public void setTimestamp(String timestamp) {
		this.timestamp=timestamp;
	}
	
}
