/*
 * Answers the framework's domain queries through DomainUtil: lookup by name, existence checks,
 * controller lists and credential properties. A domain counts as known when the returned details
 * contain DOMAIN_NAME. The list-all queries and the credential lookup by id return null.
 */
package com.calvodex.erp.server.adsimpl;

import com.calvodex.ads.fw.common.domain.ADSDomainInterface;
import com.calvodex.erp.server.util.DomainUtil;

import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSDomainImpl implements ADSDomainInterface {


    /**
     * Ignores the second argument. When a domain is found, its NetBIOS name is copied into
     * DOMAIN_FLAT_NAME.
     */
    @Override
    public JSONObject getDomainDetails(String domainNameorDirectoryPort, String domainOrForestName) throws Exception {
        JSONObject domainDetails = DomainUtil.getDomainDetails(domainNameorDirectoryPort);
        if(domainDetails.has("DOMAIN_NAME"))
        {
            domainDetails.put("DOMAIN_FLAT_NAME", domainDetails.getString("DOMAIN_NETBIOS_NAME"));
        }
        return domainDetails;
    }

    @Override
    public boolean checkDomainExists(String domainName) throws Exception {
        JSONObject domainDetails = DomainUtil.getDomainDetails(domainName);
        return domainDetails.has("DOMAIN_NAME");
    }

    /**
     * Passes false to DomainUtil and returns the DOMAIN_CONTROLLER_LIST entry, which is null if
     * that entry was not filled.
     */
    @Override
    public List<String> getDCList(String userDomainName) throws Exception {
        Properties domainDetails = new Properties();
        DomainUtil.getDomainDetails(userDomainName, false, domainDetails);
        return (List<String>) domainDetails.get("DOMAIN_CONTROLLER_LIST");
    }

    @Override
    public JSONArray getAllDomainDetails() throws Exception {
        return null;
    }

    @Override
    public JSONArray getAllDomainDetails(Long orgId) throws Exception {
        return null;
    }

    @Override
    public Properties getDomainCredentialValues(Long domainId) throws Exception {
        return null;
    }

    /**
     * Passes on only the FQDN, with true where getDCList passes false; the NetBIOS name is
     * ignored.
     */
    @Override
    public Properties getDomainCredentialValues(String domainFQDNName, String domainNetbiosName) throws Exception {
        Properties domainDetails = new Properties();
        DomainUtil.getDomainDetails(domainFQDNName, true, domainDetails);
        return domainDetails;
    }
}
