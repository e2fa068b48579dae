/*
 * Holds a connector's GUID and name, plus a resource-bundle key for its type that is chosen from
 * the objectClass values in the given properties.
 */
package com.calvodex.erp.server.gathering;

import java.util.List;
import java.util.Properties;

public class Connector {

	private String guid;
	private String name;
	private String type;
	
	public Connector(Properties prop){
		this.guid = prop.getProperty("objectGUID");
		this.name = prop.getProperty("cn");
		// objectClass is read with get rather than getProperty, so it must be stored as a List; a
		// missing value throws on contains. The first matching class wins, and no match leaves
		// type null.
		List<String> objClass =(List<String>) prop.get("objectClass");
		if(objClass.contains("msExchRoutingGroupConnector"))
			this.type = new String("erp.report.organization.connector.type_routing_group_connector"); 
		else if(objClass.contains("msExchRoutingSMTPConnector"))
			this.type =  new String("erp.report.organization.connector.type_SMTP_connector");
		else if(objClass.contains("mailGateway"))
			this.type =  new String("erp.report.organization.connector.type_mail_gateway");
	}
	
	public String getGuid() {
		return this.guid;
	}

	public String getName() {
		return this.name;
	}

	public String getType() {
		return this.type;
	}
}
