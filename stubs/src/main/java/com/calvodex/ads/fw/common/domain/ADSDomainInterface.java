// Stand-in for the maker's AD domain provider hook com.calvodex.ads.fw.common.domain.ADSDomainInterface (implemented by the program).
package com.calvodex.ads.fw.common.domain;

import java.util.List;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

public interface ADSDomainInterface {
    JSONObject getDomainDetails(String domainNameOrDirectoryPort, String domainOrForestName) throws Exception;

    boolean checkDomainExists(String domainName) throws Exception;

    List<String> getDCList(String userDomainName) throws Exception;

    JSONArray getAllDomainDetails() throws Exception;

    JSONArray getAllDomainDetails(Long orgId) throws Exception;

    Properties getDomainCredentialValues(Long domainId) throws Exception;

    Properties getDomainCredentialValues(String domainFQDNName, String domainNetbiosName) throws Exception;
}
