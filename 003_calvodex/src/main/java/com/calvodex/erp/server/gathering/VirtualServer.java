package com.calvodex.erp.server.gathering;

/**
 * An Exchange virtual server (protocol virtual server) read from the directory by the native
 * gathering code, which fills the fields: its GUID, display name and the DN of the Exchange server
 * it belongs to.
 */
public class VirtualServer {

	private String guid;
	private String displayName;
	private String serverDN;

	public String getGuid() {
		return guid;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getServerDN() {
		return serverDN;
	}
}
