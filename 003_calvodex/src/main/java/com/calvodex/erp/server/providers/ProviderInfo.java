/*
 * Carries the identity of a provider request, which is either server-based or organization-based
 * depending on the constructor used.
 */
package com.calvodex.erp.server.providers;

public class ProviderInfo {

    private String clientName;
    private String serverVersion;
    private Long serverID;
    private ProviderType providerType;
    private Long orgID;
    private String orgType;

    /**
     * Server form; orgID and orgType stay null.
     */
    public ProviderInfo(String clientName, String serverVersion, Long serverID, ProviderType providerType) {
        this.clientName = clientName;
        this.serverVersion = serverVersion;
        this.serverID = serverID;
        this.providerType = providerType;
    }

    /**
     * Organization form; serverVersion and serverID stay null, so the version getters throw
     * NullPointerException on such an instance.
     */
    public ProviderInfo(String clientName, Long orgID, String orgType, ProviderType providerType) {
        this.clientName = clientName;
        this.providerType = providerType;
        this.orgID = orgID;
        this.orgType = orgType;
    }

    public String getClientName() {
        return this.clientName;
    }

    /**
     * Splits on literal dots: "15.1.2" gives "15" here and "1" from getSPVersion. A version
     * without a dot makes getSPVersion throw ArrayIndexOutOfBoundsException.
     */
    public String getServerVersion() {
        String[] versionArr = serverVersion.split("\\.");
        return versionArr[0];
    }

    public String getSPVersion() {
        String[] versionArr = serverVersion.split("\\.");
        return versionArr[1];
    }

    public Long getServerID() {
        return this.serverID;
    }

    public ProviderType getProviderType(){
        return this.providerType;
    }

    public String getOrgType(){
        return this.orgType;
    }

    public Long getOrgID(){
        return this.orgID;
    }
}
