/*
 * Builds a domain record from directory properties: the distinguished name as given, the DNS-style
 * name from canonicalName, and the NetBIOS name.
 */
package com.calvodex.erp.server.gathering;

import java.util.Properties;

public class Domain {

	private String distinguishedName;
	private String netBiosName;
	private String domainName=new String();

	public Domain(Properties prop) {

		this.distinguishedName=prop.getProperty("distinguishedName");

		String temp = prop.getProperty("canonicalName");
		// Keeps the text before the first '/', so "corp.com/" gives "corp.com"; without a '/',
		// substring(0, -1) throws.
		int index = temp.indexOf("/");
		this.domainName = temp.substring(0,index); 

		temp = prop.getProperty("netBiosName");
		// A missing netBiosName leaves the field null; otherwise it is cut at the first backslash,
		// if any.
		if(temp!=null) {
			index = temp.indexOf("\\");
			if(index!=-1) {
				this.netBiosName = temp.substring(0, index);
			}
			else {
				this.netBiosName = temp;
			}
		}

	}

	public String getDN() {
		return distinguishedName;
	}

	public String getNetBiosName() {
		return this.netBiosName;
	}

	public String getDomainName() {
		return this.domainName;
	}

}
