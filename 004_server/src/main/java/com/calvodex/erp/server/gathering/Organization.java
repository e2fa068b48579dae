/*
 * Holds one organization's settings read from a string property map, plus the domains and
 * administrative groups attached to it afterwards through the add methods. The constructor parses
 * the three numeric limits and stores -1 for any that is absent. The matching getters turn -1 back
 * into null, so callers see "not set" as null rather than as a number. The list getters return the
 * backing lists themselves, so changes made through them show up in this object.
 */
package com.calvodex.erp.server.gathering;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 *
 * Class to store Organization details
 *
 */
public class Organization {

    private String guid;
    private String name;
    private int msgSendingSize;
    private int msgReceivingSize;
    private int recipientLimit;
    /**
     * Not set by the constructor: it stays false until setUseLdaps is called.
     */
    private boolean useLdaps;
    private List<Domain> domain = new ArrayList<Domain>();
    private List<AdministrativeGroup> adminGroup = new ArrayList<AdministrativeGroup>();

    public Organization(Properties prop) {
        guid = prop.getProperty("objectGUID");
        name = prop.getProperty("cn");
        String temp = prop.getProperty("submissionContLength");
        // A present but non-numeric value, such as "abc", makes parseInt throw
        // NumberFormatException out of the constructor.
        if (temp != null) {
            msgSendingSize = Integer.parseInt(temp);
        } else {
            // A stored value of exactly -1 cannot be told apart from a missing one, and both read
            // back as null from the getter.
            msgSendingSize = -1;
        }
        temp = prop.getProperty("delivContLength");
        if (temp != null) {
            msgReceivingSize = Integer.parseInt(temp);
        } else {
            msgReceivingSize = -1;
        }
        temp = prop.getProperty("msExchRecipLimit");
        if (temp != null) {
            recipientLimit = Integer.parseInt(temp);
        } else {
            recipientLimit = -1;
        }
    }

    public void addDomain(Domain dm) {
        domain.add(dm);
    }

    public void addAdminGroup(AdministrativeGroup admin) {
        adminGroup.add(admin);
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public Integer getMsgSendingSize() {
        // Example: with no submissionContLength property the field holds -1 and this returns null;
        // with "10240" it returns 10240.
        if (msgSendingSize == -1) {
            return null;
        }
        return msgSendingSize;
    }

    public Integer getMsgReceivingSize() {
        if (msgReceivingSize == -1) {
            return null;
        }
        return msgReceivingSize;
    }

    public Integer getRecipientLimit() {
        if (recipientLimit == -1) {
            return null;
        }
        return recipientLimit;
    }

    public boolean getUseLdaps() {
        return useLdaps;
    }

    public void setUseLdaps(boolean isLdaps) {
        useLdaps = isLdaps;
    }

    public List<Domain> getDomains() {
        return domain;
    }

    public List<AdministrativeGroup> getAdminGroups() {
        return adminGroup;
    }
}
