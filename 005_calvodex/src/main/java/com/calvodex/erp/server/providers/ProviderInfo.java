/*
 * Carries the keys used to pick data providers: a client name and a ProviderType, plus either a
 * server version and server ID or an org ID and org type, depending on the constructor. Any field
 * the chosen constructor does not set stays null.
 */
package com.calvodex.erp.server.providers;

public class ProviderInfo {
	private String clientName;
	private String serverVersion;
	private Long serverID;
	private ProviderType providerType;
	private Long orgID;
	private String orgType;
	public ProviderInfo(String clientName,ProviderType providerType){
		this.clientName = clientName;
		this.providerType = providerType;
	}
	public ProviderInfo(String clientName,String serverVersion,Long serverID,ProviderType providerType){
		this.clientName = clientName;
		this.serverVersion = serverVersion;
		this.serverID = serverID;
		this.providerType = providerType;
	}
	public ProviderInfo(String clientName, Long orgID, String orgType, ProviderType providerType){
		this.clientName = clientName;
		this.providerType = providerType;
		this.orgID = orgID;
		this.orgType = orgType;
	}
	/**
	 * @return the clientName
	 */
	public String getClientName() {
		return clientName;
	}
	/**
	 * @return the major part of the serverVersion
	 */
	public String getServerVersion() {
		// Splits on a literal dot, so "6.1" gives "6". Throws NullPointerException when
		// serverVersion is null, which it is after the two-argument constructor or the org
		// constructor.
		String[] versionArr = serverVersion.split("\\.");
		return versionArr[0];
	}
	/**
	 * Returns the second dot-separated part, so "6.1" gives "1". A version with no dot throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getSPVersion(){
		String[] versionArr = serverVersion.split("\\.");
		return versionArr[1];
	}
	/**
	 * @return the serverID
	 */
	public Long getServerID() {
		return serverID;
	}
	/**
	 * @return the providerType
	 */
	public ProviderType getProviderType() {
		return providerType;
	}
	
	public String getOrgType() {
		return orgType;
	}
	
	public Long getOrgID() {
		return orgID;
	}

}
