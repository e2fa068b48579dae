/*
 * Holds one administrative group read from directory-style properties, together with the routing
 * groups, servers, mailbox stores, public folder stores and DAG property sets attached to it. The
 * constructor starts every list empty. Each add method appends in call order with no duplicate
 * check, and the getters return the live lists, so changes made by callers show up in this object.
 */
package com.calvodex.erp.server.gathering;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AdministrativeGroup {

	private String guid;
	private String name;
	private String canonicalName;
	private String dn;
	private List<RoutingGroup> routeGroup;
	private List<Server> server;
	private List<PrivateStore> mailboxDatabases;
	private List<PublicStore> publicFolderDatabases;
	/**
	 * Each DAG is kept as its raw property set, not as a typed object.
	 */
	private List<Properties> dAGs;
	
	/**
	 * A missing property leaves the matching string field null; prop itself must not be null.
	 */
	public AdministrativeGroup(Properties prop){
		routeGroup= new ArrayList<RoutingGroup>();
		server= new ArrayList<Server>();
		mailboxDatabases= new ArrayList<PrivateStore>();
		publicFolderDatabases = new ArrayList<PublicStore>();
		dAGs = new ArrayList<Properties>();
		this.guid = prop.getProperty("objectGUID");
		this.name = prop.getProperty("cn");
		this.canonicalName = prop.getProperty("canonicalName");
		this.dn = prop.getProperty("distinguishedName");		
	}
	
	public void addRouteGroup(RoutingGroup route){
		routeGroup.add(route);		
	}
	
	public void addServer(Server svr){
		server.add(svr);		
	}
	
	public void addMailboxDatabases(PrivateStore privateStore){
		mailboxDatabases.add(privateStore);		
	}
	
	public void addPublicFolderDatabases(PublicStore publicStore){
		publicFolderDatabases.add(publicStore);
	}
	
	public void addDAGs(Properties dag){
		dAGs.add(dag);
	}
	
	public String getGuid() {
		return this.guid;
	}

	public String getName() {
		return this.name;
	}

	public String getCanonicalName() {
		return this.canonicalName;
	}

	public String getDN() {
		return this.dn;
	}
	
	public List<RoutingGroup> getRouteGroups() {
		return this.routeGroup;
	}

	public List<Server> getServers() {
		return this.server;
	}

	public List<PrivateStore> getMailboxDatabases() {
		return this.mailboxDatabases;
	}

	public List<PublicStore> getPublicFolderDatabases() {
		return this.publicFolderDatabases;
	}
	
	public List<Properties> getDAGs(){
		return this.dAGs;
	}
}
