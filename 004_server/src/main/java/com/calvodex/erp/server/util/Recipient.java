package com.calvodex.erp.server.util;

import java.util.Properties;

/**
 * {@code Recipient} class holds the attributes of a recipient
 */
public class Recipient
{
    private String name, mail, id, type;
    private String serverName = null;

    /**
     * Contructor that initialize recipient member attributes
     * 
     * @param prop Recipient Properties
     */
    public Recipient(Properties prop)
    {
        this.mail = prop.getProperty("mail");
        this.type = prop.getProperty("type");
        this.name = prop.getProperty("name");
        this.id = prop.getProperty("id");
        // only these recipient types carry a server name
        if (type.equals("Mailbox") || type.equals("Public Store") || type.equals("System Object"))
        {
            this.serverName = prop.getProperty("serverName");
        }
    }


    public String getMail()
    {
        return this.mail;
    }

    public String getName()
    {
        return this.name;
    }

    public String getType()
    {
        return this.type;
    }

    
    /**
     * Returns null for every type other than Mailbox, Public Store and System Object.
     */
    public String getServerName() {
    	return this.serverName;
    }

    public String getId()
    {
        return this.id;
    }

	
}
