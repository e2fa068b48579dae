/*
 * Builds and holds lookup tables that map Exchange object IDs, names, GUIDs, DNs and addresses to
 * one another for the organization whose ID the loaders are given. Each loader queries that
 * organization's rows, fills new local maps and only at the end assigns them to volatile fields.
 * Readers therefore keep the previous maps until a load completes, and an exception leaves that
 * loader's fields as they were. The one exception is mailboxIdRowMap, which is written entry by
 * entry. setExchangeObjMaps runs four loaders in a fixed order and setOwaMap runs two more, while
 * the getters hand out the live map instances rather than copies.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.elasticsearch.ESManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Contains Exchange name|Id maps specific to an organization.
 */
public class ExchangeObjMaps {
    
    /**
     * ADMIN_ID to ADMIN_NAME for administrative groups that are not deleted; replaced as a whole
     * by setExchangeAdminRouteMaps.
     */
    private volatile Map<Long, String> adminGroupIDNameMap = new HashMap<Long, String>();
    /**
     * ROUTE_ID to ROUTE_NAME for routing groups that are not deleted; replaced together with
     * adminGroupIDNameMap.
     */
    private volatile Map<Long, String> routeGroupIDNameMap = new HashMap<Long, String>();

    /**
     * SERVER_ID to SERVER_NAME with the name in its stored case; serversNameIDMap holds the
     * reverse direction with upper-cased keys.
     */
    private volatile Map<Long, String> serversIDNameMap = new HashMap<Long, String>();
    /**
     * STORAGE_ID to STORAGE_NAME for storage groups that are not deleted.
     */
    private volatile Map<Long, String> storageGroupIDNameMap = new HashMap<Long, String>();

    /**
     * Keys are upper-cased server names, so callers must upper-case a name before the lookup or it
     * will miss.
     */
    private volatile Map<String, Long> serversNameIDMap = new HashMap<String, Long>();

    /**
     * Keyed by PRIVATE_STORE_ID and valued by store name; getprivatestoreNameIDMap returns this
     * map.
     */
    private volatile Map<Long, String> privatestoreIDNameMap = new HashMap<Long, String>();
    private volatile Map<Long, String> publicstoreIDNameMap = new HashMap<Long, String>();
    /**
     * Keys are private store GUIDs with the first and last character dropped and then lower-cased,
     * so "{AB-12}" is stored as "ab-12"; privatestoreGuidNameMapWithBraces keeps the raw form.
     */
    private volatile Map<String, String> privatestoreGUIDNameMap = new HashMap<String, String>();
    /**
     * Upper-cased server legacy Exchange DN to SERVER_ID; servers whose DN is null have no entry.
     */
    private volatile Map<String, Long> serversDNIDMap = new HashMap<String, Long>();
    /**
     * Both the lower-cased NetBIOS name and the lower-cased DNS name of each domain point to the
     * same DOMAIN_ID, and the LinkedHashMap keeps them in the order the rows were read.
     */
    private volatile Map<String, Long> domainRelativeNameIDMap = new LinkedHashMap<String, Long>();
    /**
     * Public store name to SERVER_ID; when two stores share a name, the row read last wins.
     */
    private volatile Map<String, Long> publicStoreNameServerIDMap = new HashMap<String, Long>();

    /**
     * Lower-cased UPN to MAILBOX_ID; mailboxes whose UPN is "-1" are left out.
     */
    private volatile Map<String, Long> mailboxUPNMailboxIdMap = new HashMap<String, Long>();
    /**
     * Upper-cased primary MAILBOX_EMAIL to MAILBOX_ID, filled only for mailboxes that have both an
     * email and a legacy Exchange DN.
     */
    private volatile Map<String, Long> mailboxEmailMailboxIdMap = new HashMap<String, Long>();
    /**
     * Keys take the form NETBIOS|**|SAMACCOUNTNAME with both parts upper-cased, for example
     * "CORP|**|JDOE".
     */
    private volatile Map<String, Long> samAccountNameMailboxIdMap = new HashMap<String, Long>();

    /**
     * Keys are upper-cased domain names and values upper-cased NetBIOS names. Replaced by
     * setExchangeMaps on each reload.
     */
    private volatile Map<String, String> domainNameNetBiosName = new HashMap<String, String>();
    /**
     * Replaced by setExchangeServerStorageMaps through a temporary copy on each reload.
     */
    private volatile Map<Long, String> dagIDNameMap = new HashMap<Long, String>();
    /**
     * MAILBOX_ID to DEPARTMENT_ID; mailboxes with no department have no entry.
     */
    private volatile Map<Long, Long> mailboxIdDepartmentIdMap = new HashMap<Long, Long>();
    /**
     * MAILBOX_ID to DOMAIN_ID for every mailbox row that is not deleted, whether or not it has an
     * email.
     */
    private volatile Map<Long, Long> mailboxIdDomainIdMap = new HashMap<Long, Long>();

    /**
     * Upper-cased domain names with no duplicates, taken from Domains and from the SMTP entries of
     * recipient policy proxies.
     */
    private volatile ArrayList<String> recipientPolicyDomainList = new ArrayList<String>();
    /**
     * Null until the first setExchangeMaps run completes; after that it maps upper-cased legacy
     * Exchange DNs to addresses in their stored case.
     */
    private volatile Map<String, String> recipientDNMap;
    /**
     * Null until the first setExchangeMaps run completes; after that it maps upper-cased
     * addresses, including proxy addresses, to Recipient objects.
     */
    private volatile Map<String, Recipient> recipientMailMap;
    /**
     * Values can be null when a mailbox has an email but no display name; getMailboxDisplayName
     * turns both a missing entry and a null value into "-".
     */
    private volatile Map<Long, String> mailboxIdDisplayNameMap = new HashMap<Long, String>();
    /**
     * Unlike the other maps, this one is updated in place by setExchangeMaps, so entries are added
     * or overwritten and never removed. Because it is a Hashtable, it rejects null values.
     */
    private volatile Hashtable<Long,Hashtable> mailboxIdRowMap = new Hashtable<Long, Hashtable>();
    /**
     * NDR_CODE_ID to DESCRIPTION, loaded from all NdrCodes rows without an organization filter.
     */
    private volatile Map<String, String> ndrCodesMap = new HashMap<String, String>();
    /**
     * Servers keyed by SERVER_GUID exactly as stored, mapped to server name.
     */
    private volatile Map<String, String> serversGuidNameMap = new HashMap<String, String>();
    /**
     * Connectors keyed by CONNECTOR_GUID, mapped to connector name; filled by
     * setExchangeConnectorMaps.
     */
    private volatile Map<String, String> connectorGuidNameMap = new HashMap<String, String>();
    /**
     * Public stores keyed by PUBLIC_STORE_GUID as stored, mapped to store name.
     */
    private volatile Map<String, String> publicstoreGuidNameMap = new HashMap<String, String>();
    /**
     * Private stores keyed by the GUID exactly as stored, braces included, mapped to store name.
     */
    private volatile Map<String, String> privatestoreGuidNameMapWithBraces = new HashMap<String, String>();
    /**
     * Trimmed, lower-cased CANONICAL_NAME to MAILBOX_ID; names equal to "-1" are left out.
     */
    private volatile Map<String, Long> canonicalNameMailboxIdMap = new HashMap<String, Long>();
    /**
     * USER_SID to MAILBOX_ID, written only by setSidMbxIdMap.
     */
    private volatile Map<String, Long> sidMbxIdMap = new HashMap<String, Long>();
    /**
     * DOMAIN_ID to NetBIOS name, or to the DNS name when the NetBIOS name is empty; written only
     * by setDomainIdNameMap, not by setExchangeMaps.
     */
    private volatile Map<Long, String> domainIdNameMap = new HashMap<Long, String>();
    /**
     * SERVER_ID to ACTIVESYNC_INTERNAL_URL; the value is null for servers that have no URL.
     */
    private volatile Map<Long, String> serversIDactiveSyncInternalURLMap = new HashMap<Long,String>();
    /**
     * DOMAIN_CONTROLLER_ID to the NetBIOS name of its domain, or to the DNS name when the NetBIOS
     * name is null.
     */
    private volatile Map<Long, String> dcIdDomainNameMap = new HashMap<Long, String>();
    /**
     * PRIVATE_STORE_ID to the SERVER_ID that hosts the store.
     */
    private volatile Map<Long, Long>privatestoreIDServerIDMap = new HashMap<Long, Long>();
    
    public Map<Long, String> getAdminGroupIDNameMap() {
        return this.adminGroupIDNameMap;
    }

    /**
     * Returns the per-mailbox Hashtable built by setExchangeMaps, or null when the ID has none.
     * Only mailboxes with both an email and a legacy DN get a row.
     */
    public Hashtable getMailboxRow(Long mbxId){
    	return mailboxIdRowMap.get(mbxId);
    }
    public String getServerName(Long serverId) {
        return serversIDNameMap.get(serverId);
    }

    public String getDAGName(Long dagId) {
        return dagIDNameMap.get(dagId);
    }
    
    /**
     * Returns the map keyed by private store ID with store names as values.
     */
    public Map<Long, String> getprivatestoreNameIDMap() {
        return privatestoreIDNameMap;
    }
    

    public Map<Long, Long> getprivatestoreIDServerIDMap() {
        return privatestoreIDServerIDMap;
    }
    
    public Map<String, String> getprivatestoreGuidNameMap() {
        return privatestoreGUIDNameMap;
    }
    
    /**
     * Returns the map keyed by public store ID with store names as values.
     */
    public Map<Long, String> getpublicstoreNameIDMap() {
        return publicstoreIDNameMap;
    }

    public Map<Long, String> getRouteGroupIDNameMap() {
        return this.routeGroupIDNameMap;
    }

    public Map<Long, String> getServersIDNameMap() {
        return this.serversIDNameMap;
    }

    public Map<Long, String> getStorageGroupIDNameMap() {
        return this.storageGroupIDNameMap;
    }

    public Map<String, Long> getServersNameIDMap() {
        return this.serversNameIDMap;
    }
    
    public Map<String, Long> getPublicStoreNameServerIDMap() {
        return this.publicStoreNameServerIDMap;
    }

    public Map<String, Long> getServersDNIDMap() {
        return this.serversDNIDMap;
    }

    /**
     * Uses "-" as the fallback so callers can show the result without a null check.
     */
    public String getMailboxDisplayName(Long mbxId) {
        String dispName = mailboxIdDisplayNameMap.get(mbxId);
        return dispName != null ? dispName : "-";
    }

    public Map<String, Long> getdomainNameIDMap() {
        return this.domainRelativeNameIDMap;
    }

    public Map<String, Long> getMailboxUPNMailboxIdMap() {
        return this.mailboxUPNMailboxIdMap;
    }
    
    public Map<String, Long> getMailboxEmailMailboxIdMap(){
    	return this.mailboxEmailMailboxIdMap;
    }

    public Map<String, Long> getSamAccountNameMailboxIdMap(){
    	return this.samAccountNameMailboxIdMap;
    }
    
    public Map<String, String> getDomainNameNetBiosMap(){
    	return this.domainNameNetBiosName;
    }
    
    /**
     * Converts a DNS domain name to its NetBIOS name through domainNameNetBiosName, falling back
     * to the upper-cased domain name itself. It then builds the same composite key that
     * setExchangeMaps stores. For "corp.local" mapped to "CORP" and account "JDOE", the key is
     * "CORP|**|JDOE". samAccountName is used exactly as passed, while stored keys are upper-case.
     */
    public Long getMailboxIdFromMap(String domainName, String samAccountName){
    	// domainName must not be null, because toUpperCase is called on it directly.
    	String netBiosName = domainNameNetBiosName.get(domainName.toUpperCase());
        if(netBiosName == null){
        	netBiosName = domainName.toUpperCase();
        }
    	return samAccountNameMailboxIdMap.get(netBiosName+"|**|"+samAccountName);
    }

    public Map<Long, Long> getMailboxIdDomainIdMap() {
        return this.mailboxIdDomainIdMap;
    }

    public Map<Long, Long> getMailboxIdDepartmentIdMap() {
        return this.mailboxIdDepartmentIdMap;
    }

    public Map<Long, String> getmailboxIdDisplayNameMap() {
        return this.mailboxIdDisplayNameMap;
    }

    /**
     * Returns the live list, which a later setExchangeMaps run replaces rather than changes.
     */
    public ArrayList<String> getRecipientPolicyDomainList() {
        return this.recipientPolicyDomainList;
    }

    /**
     * Returns null if setExchangeMaps has never finished for this instance.
     */
    public Map<String, String> getRecipientDNMap() {
        return this.recipientDNMap;
    }

    public Map<String, Recipient> getRecipientMailMap() {
        return this.recipientMailMap;
    }
    
    public Map<String,String> getServersGuidNameMap(){
    	return this.serversGuidNameMap;
    }

    public Map<String,String> getPrivatestoreGuidNameMapWithBraces(){
    	return this.privatestoreGuidNameMapWithBraces;    	
    }
    
    public Map<String, String> getPublicstoreGuidNameMap(){
    	return this.publicstoreGuidNameMap;
    }
    
    public Map<String, String> getConnectorGuidNameMap(){
    	return this.connectorGuidNameMap;
    }
    
    public Map<String, Long> getCanonicalNameMailboxIdMap(){
    	return this.canonicalNameMailboxIdMap;
    }
    
    public Map<Long, String> getserversIDactiveSyncInternalURLMap(){
    	return this.serversIDactiveSyncInternalURLMap;
    }
    
    public String getDomainNameFromDcId(Long dcId) {
    	return this.dcIdDomainNameMap.get(dcId);
    }
    
    public Map<String, String> getNdrCodesMap(){
    	return this.ndrCodesMap;
    }
    
    /**
     * DIST_GUID to DIST_EMAIL for distribution groups; package-private and not volatile, but
     * replaced the same way by setExchangeMaps.
     */
    Map<String,String> distGroupMap = new HashMap<String,String>();
    /**
     * Upper-cased DISTINGUISHED_NAME of an organizational unit to its NAME.
     */
    Map<String,String> organizationalUnitMap = new HashMap<String,String>();

    public Map<String, String> getDistGroupMap() {
        return this.distGroupMap;
    }
    
    public Map<String, String> getOrganizationalUnitMap() {
        return this.organizationalUnitMap;
    }
    
    /**
     * Loads the administrative group and routing group tables for one organization into two new
     * maps. Both fields are assigned only after both queries succeed, so on an exception neither
     * changes.
     */
    public synchronized void setExchangeAdminRouteMaps(Long orgId) {
        Map<Long, String> tempAdminGroupIDNameMap = new HashMap<Long, String>();
        Map<Long, String> tempRouteGroupIDNameMap = new HashMap<Long, String>();
        try {
            Persistence per = CommonUtil.getPersistence();
            Criteria c = null;
            DataObject dao = null;
            Row adminGroupRow, routeGroupRow;
            Iterator<Row> adminGroupsIt, routeGroupsIt;

            // The same two conditions, matching ORG_ID and DELETED false, are applied to every
            // table this class loads with a DELETED column.
            c = new Criteria(Column.getColumn("AdministrativeGroups", "ORG_ID"), orgId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("AdministrativeGroups", "DELETED"), (Boolean) false, QueryConstants.EQUAL));
            dao = per.get("AdministrativeGroups", c);

            adminGroupsIt = dao.getRows("AdministrativeGroups");
            while (adminGroupsIt.hasNext()) {
                adminGroupRow = adminGroupsIt.next();
                Long adminGroupID = (Long) adminGroupRow.get("ADMIN_ID");
                String adminGroupName = (String) adminGroupRow.get("ADMIN_NAME");
                tempAdminGroupIDNameMap.put(adminGroupID, adminGroupName);
            }

            c = new Criteria(Column.getColumn("RoutingGroups", "ORG_ID"), orgId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("RoutingGroups", "DELETED"), (Boolean) false, QueryConstants.EQUAL));
            dao = per.get("RoutingGroups", c);

            routeGroupsIt = dao.getRows("RoutingGroups");
            while (routeGroupsIt.hasNext()) {
                routeGroupRow = routeGroupsIt.next();
                Long routeGroupID = (Long) routeGroupRow.get("ROUTE_ID");
                String routeGroupName = (String) routeGroupRow.get("ROUTE_NAME");
                tempRouteGroupIDNameMap.put(routeGroupID, routeGroupName);
            }

            // Both assignments come after both loops so a reader never sees a new admin map paired
            // with an old route map from a partial load.
            this.adminGroupIDNameMap = tempAdminGroupIDNameMap;
            this.routeGroupIDNameMap = tempRouteGroupIDNameMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the server, store, storage-group and per-server URL maps for one organization,
     * skipping rows marked deleted. On any exception none of these fields change.
     */
    public synchronized void setExchangeServerStorageMaps(Long orgId) {
        Map<Long, String> tempServersIDNameMap = new HashMap<Long, String>();
        Map<Long, String> tempStorageGroupIDNameMap = new HashMap<Long, String>();
        Map<String, Long> tempServersNameIDMap = new HashMap<String, Long>();
        Map<String, Long> tempServersDNIDMap = new HashMap<String, Long>();
        Map<Long, String> tempprivatestoreIDNameMap = new HashMap<Long, String>();
        Map<Long, String> temppublicstoreIDNameMap = new HashMap<Long, String>();
        Map<String, Long> tempPublicStoreNameServerIDMap = new HashMap<String, Long>();
        Map<String, String> tempstoreGUIDNameMap = new HashMap<String, String>();
        Map<String, String> tempServersGuidNameMap = new HashMap<String, String>();
        Map<String, String> tempPrivatestoreGuidNameMapWithBraces = new HashMap<String, String>();
        Map<String, String> tempPublicStoreGuidNameMap = new HashMap<String, String>();
        Map<Long, Long> tempprivatestoreIDServerIDMap = new HashMap<Long, Long>();
        Map<Long, String> tempServersIDActiveSynceInternalURLMap = new HashMap<Long, String>();
        Map<Long, String> tempDagIDNameMap = new HashMap<Long, String>();

        try {
            Persistence per = CommonUtil.getPersistence();
            Criteria c = null;
            DataObject dao = null;
            Row storageGroupRow;
            Iterator<Row> storageGroupsIt;
            Iterator<Row> serversIt;
            Iterator<Row> privateStoresIt, publicStoresIt;
            Iterator<Row> dagIt;

            c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), (Boolean) false, QueryConstants.EQUAL));
            dao = per.get("Servers", c);
            serversIt = dao.getRows("Servers");
            while (serversIt.hasNext()) {
                Row r = serversIt.next();
                String serverName = (String) r.get("SERVER_NAME");
                String serverLegacyExchangeDN = (String) r.get("SERVER_LEGACY_EXCH_DN");
                Long serverID = (Long) r.get("SERVER_ID");
                String serverGUID = (String)r.get("SERVER_GUID");
                
                String activeSyncInternalURL = (String)r.get("ACTIVESYNC_INTERNAL_URL");
                
                // Server names are upper-cased only for this reverse map; a null SERVER_NAME would
                // throw here and leave every field of this method unchanged.
                tempServersNameIDMap.put(serverName.toUpperCase(), serverID);
                tempServersIDNameMap.put(serverID, serverName);
                // GUID keys are stored as read, so callers must match the stored case and format.
                tempServersGuidNameMap.put(serverGUID,serverName);
                tempServersIDActiveSynceInternalURLMap.put(serverID, activeSyncInternalURL);
                
                // Only servers that have a legacy Exchange DN get an entry in the DN lookup.
                if (serverLegacyExchangeDN != null) {
                    tempServersDNIDMap.put(serverLegacyExchangeDN.toUpperCase(), serverID);
                }

            }
            c = new Criteria(Column.getColumn("PublicStores", "ORG_ID"), orgId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("PublicStores", "DELETED"), (Boolean) false, QueryConstants.EQUAL));
            dao = per.get("PublicStores", c);
            publicStoresIt = dao.getRows("PublicStores");
            while (publicStoresIt.hasNext()) {
                Row r = publicStoresIt.next();
                String pfName = (String) r.get("PUBLIC_STORE_NAME");
                Long serverID = (Long) r.get("SERVER_ID");
                String guid = (String)r.get("PUBLIC_STORE_GUID");
                Long publicStoreID = (Long) r.get("PUBLIC_STORE_ID");

                temppublicstoreIDNameMap.put(publicStoreID, pfName);
                tempPublicStoreGuidNameMap.put(guid, pfName);
                // The public store name is the key here, so a second store with the same name
                // replaces the first store's server ID.
                tempPublicStoreNameServerIDMap.put(pfName, serverID);
            }

            c = new Criteria(Column.getColumn("StorageGroups", "ORG_ID"), orgId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("StorageGroups", "DELETED"), (Boolean) false, QueryConstants.EQUAL));
            dao = per.get("StorageGroups", c);

            storageGroupsIt = dao.getRows("StorageGroups");
            while (storageGroupsIt.hasNext()) {
                storageGroupRow = storageGroupsIt.next();
                Long storageGroupID = (Long) storageGroupRow.get("STORAGE_ID");
                String storageGroupName = (String) storageGroupRow.get("STORAGE_NAME");
                tempStorageGroupIDNameMap.put(storageGroupID, storageGroupName);
            }

            c = new Criteria(Column.getColumn("PrivateStores", "ORG_ID"), orgId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), (Boolean) false, QueryConstants.EQUAL));
            dao = per.get("PrivateStores", c);
            privateStoresIt = dao.getRows("PrivateStores");
            while (privateStoresIt.hasNext()) {
                Row r = privateStoresIt.next();
                String privateStoreName = (String) r.get("PRIVATE_STORE_NAME");
                String privateStoreGuid = (String) r.get("PRIVATE_STORE_GUID");
                Long serverId = (Long) r.get("SERVER_ID");
                Long privateStoreID = (Long) r.get("PRIVATE_STORE_ID");
                tempprivatestoreIDNameMap.put(privateStoreID, privateStoreName);
                tempprivatestoreIDServerIDMap.put(privateStoreID, serverId);
                // The raw GUID goes into the braced map before it is trimmed on the next lines.
                tempPrivatestoreGuidNameMapWithBraces.put(privateStoreGuid, privateStoreName);
                int length = privateStoreGuid.length();
                // Drops the first and last character, which are the braces, and then lower-cases
                // the rest: "{9F-A1}" becomes "9f-a1". A GUID shorter than two characters throws
                // and aborts the whole load.
                privateStoreGuid = privateStoreGuid.substring(1, length - 1);
                tempstoreGUIDNameMap.put(privateStoreGuid.toLowerCase(), privateStoreName);
            }

            c = new Criteria(Column.getColumn("DatabaseAvailGroups", "ORG_ID"), orgId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("DatabaseAvailGroups", "DELETED"), (Boolean) false, QueryConstants.EQUAL));
            dao = per.get("DatabaseAvailGroups", c);
            dagIt = dao.getRows("DatabaseAvailGroups");
            while (dagIt.hasNext()) {
                Row r = dagIt.next();
                String dagName = (String) r.get("DAG_NAME");
                Long dagID = (Long) r.get("DAG_ID");
                // DAG_ID to DAG_NAME, read back through getDAGName.
                tempDagIDNameMap.put(dagID, dagName);
            }

            // All fourteen maps are assigned here in one block, after every query has finished.
            this.serversIDNameMap = tempServersIDNameMap;
            this.storageGroupIDNameMap = tempStorageGroupIDNameMap;
            this.serversNameIDMap = tempServersNameIDMap;
            this.serversDNIDMap = tempServersDNIDMap;
            this.privatestoreIDNameMap = tempprivatestoreIDNameMap;
            this.publicstoreIDNameMap = temppublicstoreIDNameMap;
            this.publicStoreNameServerIDMap = tempPublicStoreNameServerIDMap;
            this.privatestoreGUIDNameMap = tempstoreGUIDNameMap;
            this.serversGuidNameMap = tempServersGuidNameMap;
            this.privatestoreGuidNameMapWithBraces = tempPrivatestoreGuidNameMapWithBraces;
            this.publicstoreGuidNameMap = tempPublicStoreGuidNameMap;
            this.serversIDactiveSyncInternalURLMap = tempServersIDActiveSynceInternalURLMap;
            this.privatestoreIDServerIDMap = tempprivatestoreIDServerIDMap;
            this.dagIDNameMap = tempDagIDNameMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the recipient, mailbox, domain, group, organizational unit, domain controller and
     * NDR code tables for one organization in one pass. Mailbox rows are read in pages of 100, and
     * each row fills several maps plus a Recipient entry. Mail users, contacts, distribution
     * groups, public stores, public folders and system objects then add to the recipient maps, and
     * journaling mailboxes are removed last. Fields change only if every step succeeds, except
     * mailboxIdRowMap, which is written during the mailbox pass.
     */
    public synchronized void setExchangeMaps(Long orgId) {
        EmpUtil.emplog(2,"setExchangeMaps started for organization : "+orgId);
        Map<String, String> tempDNMap = new HashMap<String, String>();
        Map<String, Recipient> tempMailMap = new HashMap<String, Recipient>();
        Map<String, Long> tempDomainRelativeNameIDMap = new LinkedHashMap<String, Long>();
        Map<String, Long> tempMailboxUPNMailboxIdMap = new HashMap<String, Long>();
        ArrayList<String> tempRecipientPolicyDomainList = new ArrayList<String>();
        Map<String, Long> tempMailboxEmailMailboxIdMap = new HashMap<String,Long>();
        Map<Long, String> tempmailboxIdDisplayNameMap = new HashMap<Long, String>();
        Map<String, String> tempNdrCodeMap = new HashMap<String, String>();
        Map<Long, Long> tempMailboxIdDomainIdMap = new HashMap<Long, Long>();
        Map<Long, Long> tempMailboxIdDepartmentIdMap = new HashMap<Long, Long>();
        Map<String, Long> tempSamAccountNameMailboxIdMap = new HashMap<String, Long>();
        Map<Long, String> tempDomainIdNameMap = new HashMap<Long, String>();
        Map<String, Long> tempCanonicalNameMailboxIdMap = new HashMap<String, Long>();
        Map<Long, String> tempDcIdDomainNameMap = new HashMap<Long, String>();
        Map<String, String> tempDomainNameNetBiosName = new HashMap<String, String>();
        Map<String,String> tempDistGroupMap = new HashMap<String,String>();
        Map<String,String> tempOrganizationalUnitMap = new HashMap<String,String>();

        DataObject dao;
        Iterator it;
        String guid, mail, legacyExchDN, displayName;
        Properties prop;
        SelectQuery sq;
        Join join, join1;
        List<Column> colsList;
        Criteria c;
        Row r;
        String gatewayProxy, disabledGatewayProxy, emailAddress;
        String domainName, domainNetBiosName;
        int index;

        long domainId, mailboxId;
        String upn;
        String samAccountName;
        Object recipientTypeObj;
        Long recipientTypeDetail, departmentId;
        // Server names local to this method, used to attach serverName to mailbox recipients;
        // deleted servers are included because this query has no DELETED filter.
        Map<Long, String>serverIdMap = new HashMap<Long, String>();

        try {
            Persistence per = CommonUtil.getPersistenceLite();

            // collect domain names in Domains now to update recipientPolicyDomainList later
            c = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Domains", "DELETED"), (Boolean) false, QueryConstants.EQUAL));

            dao = per.get("Domains", c);
            Iterator<Row> domainsIt = dao.getRows("Domains");
            while (domainsIt.hasNext()) {
                r = domainsIt.next();
                domainName = (String) r.get("DOMAIN_NAME");
                // Domain names are upper-cased so the contains checks on recipient policy domains
                // below compare without regard to case.
                tempRecipientPolicyDomainList.add(domainName.toUpperCase());

                domainId = (Long) r.get("DOMAIN_ID");
                domainNetBiosName = (String) r.get("DOMAIN_NETBIOS_NAME");
                // NetBIOS and DNS names both point to the same ID, for example "corp" and
                // "corp.local" to 7. A null DOMAIN_NETBIOS_NAME would throw here.
                tempDomainRelativeNameIDMap.put(domainNetBiosName.toLowerCase(), domainId);
                tempDomainRelativeNameIDMap.put(domainName.toLowerCase(),domainId);
                // This local ID-to-NetBIOS map later decides which mailboxes get sAMAccountName
                // keys and which mail users are loaded; it is never assigned to domainIdNameMap.
                tempDomainIdNameMap.put(domainId, domainNetBiosName);
                tempDomainNameNetBiosName.put(domainName.toUpperCase(), domainNetBiosName.toUpperCase());
            }
            EmpUtil.emplog(2,"Total domains loaded for organization : "+orgId+" is "+tempDomainNameNetBiosName.size());

            // get all GATEWAY_PROXY
            dao = per.get("RecipientPolicy", new Criteria(Column.getColumn("RecipientPolicy", "ORG_ID"), orgId, QueryConstants.EQUAL));
            it = dao.getRows("RecipientPolicy");
            while (it.hasNext()) {
                r = (Row) it.next();
                gatewayProxy = (String) r.get("GATEWAY_PROXY");
                if (gatewayProxy != null) {
                    // Proxy strings are split on "|". Only tokens that start with "SMTP:" or
                    // "smtp:" are used, and the text after the first "@" is taken as the domain.
                    // "SMTP:@corp.local|X400:c=us" adds only "CORP.LOCAL".
                    StringTokenizer gatewayProxyList1 = new StringTokenizer(gatewayProxy, "|");
                    while (gatewayProxyList1.hasMoreTokens()) {
                        emailAddress = gatewayProxyList1.nextToken();
                        if (emailAddress.startsWith("SMTP:") || emailAddress.startsWith("smtp:")) {
                            index = emailAddress.indexOf("@");
                            if (index >= 0) {
                                domainName = emailAddress.substring(index + 1);
                                if (!tempRecipientPolicyDomainList.contains(domainName.toUpperCase())) {
                                    tempRecipientPolicyDomainList.add(domainName.toUpperCase());
                                }
                            }
                        }
                    }
                }

                // Disabled proxies go through the same parsing, so their domains also count as
                // recipient policy domains.
                disabledGatewayProxy = (String) r.get("DISABLED_GATEWAY_PROXY");
                if (disabledGatewayProxy != null) {
                    StringTokenizer disabledGatewayProxyList = new StringTokenizer(disabledGatewayProxy, "|");
                    while (disabledGatewayProxyList.hasMoreTokens()) {
                        emailAddress = disabledGatewayProxyList.nextToken();
                        if (emailAddress.startsWith("SMTP:") || emailAddress.startsWith("smtp:")) {
                            index = emailAddress.indexOf("@");
                            if (index >= 0) {
                                domainName = emailAddress.substring(index + 1);
                                if (!tempRecipientPolicyDomainList.contains(domainName.toUpperCase())) {
                                    tempRecipientPolicyDomainList.add(domainName.toUpperCase());
                                }
                            }
                        }
                    }
                }

            }
           EmpUtil.emplog(2,"Total RecipientPolicy loaded for organization : "+orgId+" is "+tempRecipientPolicyDomainList.size());
           
           //Servers loading to get server name  
           dao = per.get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
           Iterator<Row> servers = dao.getRows("Servers");
           while (servers.hasNext()) {
        	   Row server = servers.next();
        	   serverIdMap.put((Long)server.get("SERVER_ID"), (String)server.get("SERVER_NAME"));
           }
           EmpUtil.emplog(2,"Total servers loaded for organization : "+orgId+" is "+serverIdMap.size());

            // Mailboxes now
            EmpUtil.emplog(2,"Mailboxes processing started for organization : "+orgId);
            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            colsList = new ArrayList<Column>();
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_ID"));
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_GUID"));
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
            colsList.add(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"));
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_UPN"));
            colsList.add(Column.getColumn("Mailbox", "SAM_ACCOUNT_NAME"));
            colsList.add(Column.getColumn("Mailbox", "DOMAIN_ID"));
            colsList.add(Column.getColumn("Mailbox", "DEPARTMENT_ID"));
            colsList.add(Column.getColumn("Mailbox", "SERVER_ID"));
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"));
            colsList.add(Column.getColumn("Mailbox", "PRIVATE_STORE_ID"));
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"));
            colsList.add(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"));
            colsList.add(Column.getColumn("Mailbox", "CANONICAL_NAME"));
            colsList.add(Column.getColumn("Mailbox", "PROXY_ADDRESS"));
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_DN"));
            sq.addSelectColumns(colsList);
            Criteria criteria = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), (Boolean) false, QueryConstants.EQUAL));
            sq.setCriteria(criteria);
            // Sorting by email and then by ID gives the rows a fixed order, so consecutive Range
            // pages cover distinct rows.
            sq.addSortColumn(new SortColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), true));
            sq.addSortColumn(new SortColumn(Column.getColumn("Mailbox", "MAILBOX_ID"), true));

            // get the total count of elements available
            int totalCount = DBUtil.getQueryResultCount(sq);
            int batchCount = 100;
            int batchNav = 1;
            int startCount = 0;

            // This is a ceiling division: 250 rows give 250/100 = 2 with a remainder, so 3 pages;
            // 200 rows give 2 pages, and 0 rows give 0 pages, so the loop body never runs.
            int maxPage = (totalCount == 0 || totalCount%batchCount == 0)? (totalCount/batchCount):((totalCount/batchCount)+1);
            EmpUtil.emplog(2,"Total mailboxes available for organization : "+orgId+" is "+totalCount);

            while(batchNav<= maxPage){
                // Start positions are 1-based multiples of the batch size: page 1 starts at 1,
                // page 2 at 101, page 3 at 201. The zero checks keep the start at 0 only when
                // there are no rows.
                startCount = (totalCount == 0 ? 0 : 1 + (((batchCount * batchNav) - batchCount)));
                startCount = (startCount < 0 ? 0 : startCount);
                batchNav ++;
                sq.setRange(new Range(startCount,batchCount));
                dao  = per.get(sq);
                DataObject distMemberDAO = null;
                // When Elasticsearch is enabled, one DistributionMembers query per page fetches
                // memberships for that page's mailbox GUIDs. This avoids one query per mailbox.
                if(ESManager.getInstance().isESEnabled()){
                    
                    List<String> mailboxGuids = new ArrayList<String>();
                    Iterator<Row> mailboxes = dao.getRows("Mailbox");
                    while(mailboxes.hasNext()){
                        Row mailbox = mailboxes.next();
                        String mailboxGuid = (String) mailbox.get("MAILBOX_GUID");
                        if(mailboxGuid != null){
                            mailboxGuids.add(mailboxGuid);
                        }
                    }
                    SelectQuery distMemberQuery = new SelectQueryImpl(Table.getTable("DistributionMembers"));
                    distMemberQuery.addSelectColumn(Column.getColumn("DistributionMembers", "DIST_MEMBER_ID"));
                    distMemberQuery.addSelectColumn(Column.getColumn("DistributionMembers", "DIST_MEMBER_GUID"));
                    distMemberQuery.addSelectColumn(Column.getColumn("DistributionMembers", "DIST_GUID"));
                    Criteria memberCriteria = new Criteria(Column.getColumn("DistributionMembers", "ORG_ID"), orgId, QueryConstants.EQUAL);
                    // The IN list holds only this page's non-null GUIDs, so distMemberDAO is valid
                    // only for the mailbox rows of the same page.
                    memberCriteria = memberCriteria.and(new Criteria(Column.getColumn("DistributionMembers", "DIST_MEMBER_GUID"), mailboxGuids.toArray(), QueryConstants.IN));
                    distMemberQuery.setCriteria(memberCriteria);
                    
                    distMemberDAO = per.get(distMemberQuery);
                    EmpUtil.emplog(2,"Total Distribution list loaded for "+batchCount+" mailboxes for organization : "+orgId+" is "+distMemberDAO.size("DistributionMembers"));
                }
                
            it = dao.getRows("Mailbox");
            while (it.hasNext()) {
                r = (Row) it.next();
                guid = (String) r.get("MAILBOX_GUID");
                mail = (String) r.get("MAILBOX_EMAIL");
                legacyExchDN = (String) r.get("LEGACY_EXCHANGE_DN");
                displayName = (String) r.get("MAILBOX_DISPLAY_NAME");
                upn = (String) r.get("MAILBOX_UPN");
                samAccountName = (String) r.get("SAM_ACCOUNT_NAME");
                domainId = (Long) r.get("DOMAIN_ID");
                mailboxId = (Long) r.get("MAILBOX_ID");
                // Defaults to 0 so the equals check below works when RECIPIENT_TYPE_DETAILS is
                // null.
                recipientTypeDetail = 0L;
                recipientTypeObj = r.get("RECIPIENT_TYPE_DETAILS");
                String canonicalName = (String) r.get("CANONICAL_NAME");
                String proxyAddress = (String) r.get("PROXY_ADDRESS");
                if (recipientTypeObj != null) {
                    recipientTypeDetail = (Long) recipientTypeObj;
                }
                // DOMAIN_ID and MAILBOX_ID are always present in this row. MAILBOX_EMAIL and
                // MAILBOX_DISPLAY_NAME are added only when non-null, because Hashtable rejects
                // null values.
                Hashtable mailRow = new Hashtable();
                mailRow.put("DOMAIN_ID", domainId);
                mailRow.put("MAILBOX_ID", mailboxId);
                if (mail != null) {
                    mailRow.put("MAILBOX_EMAIL", mail);
                }
                // These three values go in without a null check, so a null in any of them throws
                // and abandons the load before any field is assigned.
                mailRow.put("PRIVATE_STORE_ID", r.get("PRIVATE_STORE_ID"));
                mailRow.put("SERVER_ID",(Long) r.get("SERVER_ID"));
                mailRow.put("MAILBOX_ALIAS_NAME", r.get("MAILBOX_ALIAS_NAME"));
                if (displayName != null) {
                    mailRow.put("MAILBOX_DISPLAY_NAME", displayName);
                }
                
                // The UPN is compared with "-1" to leave those rows out; a null UPN would throw at
                // this call.
                if (!upn.equals("-1")) {
                    tempMailboxUPNMailboxIdMap.put(upn.toLowerCase(), mailboxId);
                }
                // Only mailboxes with both an email and a legacy DN become recipients and get an
                // entry in mailboxIdRowMap, the display name map and the email-to-ID map.
                if (mail != null && legacyExchDN != null) {
                    prop = new Properties();
                    prop.put("mail", mail);
                    if (displayName != null) {
                        prop.put("name", displayName);
                    } else {
                        prop.put("name", mail);
                    }
                    prop.put("id", mailboxId + "");

                    // The type is "MonitorMailbox" only for this exact RECIPIENT_TYPE_DETAILS
                    // value; every other value, including the default 0, gives "Mailbox".
                    if (recipientTypeDetail.equals(549755813888L)) {
                        prop.put("type", "MonitorMailbox");
                    } else {
                        prop.put("type", "Mailbox");
                    }
                    Long serverId = (Long)r.get("SERVER_ID");
                    // serverIdMap came from the Servers query above; an unknown SERVER_ID leaves
                    // serverName unset and prints a line to standard output.
                    if(serverIdMap.containsKey(serverId)){
                    	prop.put("serverName", (String)serverIdMap.get(serverId));
                    }else{
                    	System.out.println("Error retrieving SERVER_NAME for the server with serverId :" +r.get("SERVER_ID"));
                    }
                    Recipient recip = new Recipient(prop);
                    tempDNMap.put(legacyExchDN.toUpperCase(), mail);
                    tempMailMap.put(mail.toUpperCase(), recip);
                    // if proxyaddress is present
                    if(proxyAddress != null && !proxyAddress.equalsIgnoreCase("")) {
                    	String proxy[] = proxyAddress.split(";;;");
                    	for(int i=0;i < proxy.length;i++) {
                    		try {
								tempMailMap.put(proxy[i].split(":")[1].toUpperCase(),recip);
							} catch (Exception e) {
								e.printStackTrace();
							}
                    	}
                    }
                    tempMailboxEmailMailboxIdMap.put(mail.toUpperCase(), mailboxId);
                    // displayName may be null here; that null is stored as the value.
                    tempmailboxIdDisplayNameMap.put(mailboxId, displayName);
                    
                    if(ESManager.getInstance().isESEnabled()){
                        List<String> distGroupIds = new ArrayList<String>();
                        // This filters the rows already fetched for the page in memory instead of
                        // querying the database again.
                        Iterator<Row> distMemberItr = distMemberDAO.getRows("DistributionMembers", new Criteria(Column.getColumn("DistributionMembers", "DIST_MEMBER_GUID"), guid, QueryConstants.EQUAL));
                        while (distMemberItr.hasNext()) {
                            Row row = distMemberItr.next();
                            distGroupIds.add(row.get("DIST_GUID").toString());
                        }
                        mailRow.put("DIST_GUID_LIST", distGroupIds);
                        if(r.get("MAILBOX_DN")!=null) {
                            String mailboxDN = (String)r.get("MAILBOX_DN");
                            // Passing an empty string makes constructDNAsString return the parent
                            // DN of the mailbox, which is stored as OU_LIST.
                            String mailboxDnStr = constructDNAsString(new String(""), mailboxDN);
                            mailRow.put("OU_LIST", mailboxDnStr);
                        }
                    }                                      
                    // The entry is written straight into the shared table, so readers can see the
                    // new rows while the load is still running.
                    mailboxIdRowMap.put(mailboxId, mailRow);
                }

                // This uses the local NetBIOS map from the Domains step, so the key matches the
                // format that getMailboxIdFromMap builds.
                if (!samAccountName.equals("-1") && tempDomainIdNameMap.get(domainId) != null) {
                    // Mailboxes whose domain is not among the non-deleted domains loaded above
                    // are skipped.
                    tempSamAccountNameMailboxIdMap.put(tempDomainIdNameMap.get(domainId).toUpperCase()+"|**|"+samAccountName.toUpperCase(),mailboxId);
                }
                
                // A null CANONICAL_NAME would throw here; names equal to "-1" are skipped.
                if (!canonicalName.equals("-1")) {
                	tempCanonicalNameMailboxIdMap.put(canonicalName.trim().toLowerCase(), mailboxId);
                }

                if (r.get("DEPARTMENT_ID") != null) {
                    departmentId = (Long) r.get("DEPARTMENT_ID");
                    tempMailboxIdDepartmentIdMap.put(mailboxId, departmentId);
                }

                // DOMAIN_ID was unboxed into a primitive long above, so a null there would already
                // have thrown before this line.
                tempMailboxIdDomainIdMap.put(mailboxId, domainId);

            }
            // The logged figure is (start - 1) + 100, so it is always a whole number of pages: 300
            // after the third page even when 250 rows exist.
            EmpUtil.emplog(2,"Total mailboxes processed for organization : "+orgId+" is "+((startCount == 0? 0: (startCount-1)) + batchCount));
            }
            EmpUtil.emplog(2,"Mailboxes processing completed for organization : "+orgId);

            // Mailboxes done
            EmpUtil.emplog(2,"Mailboxes processing completed for organization : "+orgId);

            EmpUtil.emplog(2,"MailEnabledUsers processing started for organization : "+orgId);
            // Mailenabled users
            sq = new SelectQueryImpl(Table.getTable("MailEnabledUsers"));
            colsList = new ArrayList<Column>();
            colsList.add(Column.getColumn("MailEnabledUsers", "MAILENABLE_GUID"));
            colsList.add(Column.getColumn("MailEnabledUsers", "TARGET_ADDRESS"));
            colsList.add(Column.getColumn("MailEnabledUsers", "LEGACY_EXCHANGE_DN"));
            colsList.add(Column.getColumn("MailEnabledUsers", "DOMAIN_ID"));
            colsList.add(Column.getColumn("MailEnabledUsers", "MAILENABLE_DISPLAY_NAME"));
            sq.addSelectColumns(colsList);

            c = new Criteria(Column.getColumn("MailEnabledUsers", "ORG_ID"), orgId, QueryConstants.EQUAL);
            // Restricts mail users to domains loaded above that are not deleted, by passing their
            // IDs as an IN list.
            c = c.and(new Criteria(Column.getColumn("MailEnabledUsers", "DOMAIN_ID"), tempDomainIdNameMap.keySet().toArray(), QueryConstants.IN));
            sq.setCriteria(c);
           
            
            dao = per.get(sq);
            it = dao.getRows("MailEnabledUsers");
            while (it.hasNext()) {
                r = (Row) it.next();
                mail = (String) r.get("TARGET_ADDRESS");
                legacyExchDN = (String) r.get("LEGACY_EXCHANGE_DN");
                String mailenableDisplayName = (String) r.get("MAILENABLE_DISPLAY_NAME");

                if (mail == null || legacyExchDN == null) {
                    continue;
                }

                // Mail users get no id or serverName, unlike mailboxes. Their TARGET_ADDRESS
                // replaces any earlier recipient with the same upper-cased address.
                prop = new Properties();
                prop.put("mail", mail);
                prop.put("type", "MailUser");
                if (mailenableDisplayName != null) {
                    prop.put("name", mailenableDisplayName);
                } else {
                    prop.put("name", mail);
                }
                Recipient recip = new Recipient(prop);
                tempDNMap.put(legacyExchDN.toUpperCase(), mail);
                tempMailMap.put(mail.toUpperCase(), recip);
            }
            // Mailenabled users done
            EmpUtil.emplog(2,"MailEnabledUsers processing completed for organization : "+orgId);

            EmpUtil.emplog(2,"Contacts processing started for organization : "+orgId);
            // Contacts
            sq = new SelectQueryImpl(Table.getTable("Contacts"));
            colsList = new ArrayList<Column>();
            colsList.add(Column.getColumn("Contacts", "CONTACT_GUID"));
            colsList.add(Column.getColumn("Contacts", "TARGET_ADDRESS"));
            colsList.add(Column.getColumn("Contacts", "LEGACY_EXCHANGE_DN"));
            colsList.add(Column.getColumn("Contacts", "DOMAIN_ID"));
            colsList.add(Column.getColumn("Domains", "DOMAIN_ID"));
            colsList.add(Column.getColumn("Contacts", "DELETED"));
            colsList.add(Column.getColumn("Contacts", "CONTACT_DISPLAY_NAME"));
            sq.addSelectColumns(colsList);

            // Contacts must not be deleted and must join to a domain of this organization that is
            // not deleted. The organization filter is part of the join condition rather than set
            // as query criteria.
            c = new Criteria(Column.getColumn("Contacts", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Contacts", "DELETED"), (Boolean) false, QueryConstants.EQUAL));
            criteria = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Domains", "DELETED"), (Boolean) false, QueryConstants.EQUAL));
            join1 = new Join("Contacts", "Domains", c.and(criteria), Join.INNER_JOIN);
            sq.addJoin(join1);
            dao = per.get(sq);
            it = dao.getRows("Contacts");
            while (it.hasNext()) {
                r = (Row) it.next();
                mail = (String) r.get("TARGET_ADDRESS");
                legacyExchDN = (String) r.get("LEGACY_EXCHANGE_DN");
                displayName = (String) r.get("CONTACT_DISPLAY_NAME");

                if (mail == null || legacyExchDN == null) {
                    continue;
                }

                prop = new Properties();
                prop.put("mail", mail);
                if (displayName != null) {
                    prop.put("name", displayName);
                } else {
                    prop.put("name", mail);
                }
                prop.put("type", "Contact");
                Recipient recip = new Recipient(prop);
                tempDNMap.put(legacyExchDN.toUpperCase(), mail);
                // Later sections write into the same map, so for a shared address the last section
                // wins. The order is mailboxes, mail users, contacts, groups, public stores,
                // public folders and then system objects.
                tempMailMap.put(mail.toUpperCase(), recip);
            }
            
            
            // Contacts done
            EmpUtil.emplog(2,"Contacts processing completed for organization : "+orgId);
            EmpUtil.emplog(2,"DistributionGroups processing started for organization : "+orgId);
            // Distribution Groups
            sq = new SelectQueryImpl(Table.getTable("DistributionGroups"));
            colsList = new ArrayList<Column>();
            colsList.add(Column.getColumn("DistributionGroups", "DIST_GUID"));
            colsList.add(Column.getColumn("DistributionGroups", "DIST_EMAIL"));
            colsList.add(Column.getColumn("DistributionGroups", "LEGACY_EXCHANGE_DN"));
            colsList.add(Column.getColumn("DistributionGroups", "DOMAIN_ID"));
            colsList.add(Column.getColumn("Domains", "DOMAIN_ID"));
            colsList.add(Column.getColumn("DistributionGroups", "MAIL_NICK_NAME"));
            colsList.add(Column.getColumn("DistributionGroups", "DELETED"));
            colsList.add(Column.getColumn("DistributionGroups", "DISPLAY_NAME"));
            colsList.add(Column.getColumn("DistributionGroups", "DIST_EMAIL_PROXY"));
            sq.addSelectColumns(colsList);

            // Groups are joined to domains of this organization that are not deleted, and the
            // criterion on LEGACY_EXCHANGE_DN is added to the join as well.
            c = new Criteria(Column.getColumn("DistributionGroups", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"),QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("DistributionGroups", "LEGACY_EXCHANGE_DN"), null, QueryConstants.NOT_EQUAL));
            criteria = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("Domains", "DELETED"), (Boolean) false, QueryConstants.EQUAL));
            join1 = new Join("DistributionGroups", "Domains", c.and(criteria), Join.INNER_JOIN);
            sq.addJoin(join1);
            dao = per.get(sq);
            it = dao.getRows("DistributionGroups");
            while (it.hasNext()) {
                r = (Row) it.next();
                guid = (String) r.get("DIST_GUID");
                mail = (String) r.get("DIST_EMAIL");
                legacyExchDN = (String) r.get("LEGACY_EXCHANGE_DN");
                displayName = (String) r.get("DISPLAY_NAME");
                String proxyAddress = (String) r.get("DIST_EMAIL_PROXY");

                if (mail == null || legacyExchDN == null) {
                    continue;
                }

                prop = new Properties();
                prop.put("mail", mail);
                if (displayName != null) {
                    prop.put("name", displayName);
                } else {
                    prop.put("name", mail);
                }
                prop.put("type", "Group");
                Recipient recip = new Recipient(prop);
                tempDNMap.put(legacyExchDN.toUpperCase(), mail);
                tempMailMap.put(mail.toUpperCase(), recip);
                // If Proxy addresses are present
                if(proxyAddress != null && !proxyAddress.equalsIgnoreCase("")) {
                	String[] proxy = proxyAddress.split(";;");
                	for(int i=0; i < proxy.length; i++) {
                        try {
                            tempMailMap.put(proxy[i].split(":")[1].toUpperCase(),recip);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                	}
                }
                // DIST_GUID to the group's email, filled only for groups that passed the null
                // check above.
                tempDistGroupMap.put(guid,mail);
            }
            // Distribution Groups done
            EmpUtil.emplog(2,"DistributionGroups processing completed for organization : "+orgId);
            
            EmpUtil.emplog(2,"OrganizationalUnits processing started for organization : "+orgId);
            //Getting OrganizationalUnitName
            criteria = new Criteria(Column.getColumn("OrganizationalUnits","ORG_ID"),orgId,QueryConstants.EQUAL);
            DataObject tempDao = per.get("OrganizationalUnits",criteria);
            Iterator<Row> organizationalUnits = tempDao.getRows("OrganizationalUnits");
            while(organizationalUnits.hasNext()){
            	r = organizationalUnits.next();
            	String distinguishedName = (String)r.get("DISTINGUISHED_NAME");
            	String name = (String)r.get("NAME");
            	// A null DISTINGUISHED_NAME would throw here; the key is upper-cased and the NAME
            	// is stored as read.
            	tempOrganizationalUnitMap.put(distinguishedName.toUpperCase(), name);
            }
            EmpUtil.emplog(2,"OrganizationalUnits processing completed for organization : "+orgId);
            
            // Public Stores
            EmpUtil.emplog(2,"PublicStores processing started for organization : "+orgId);
            sq = new SelectQueryImpl(Table.getTable("PublicStores"));
            colsList = new ArrayList<Column>();
            colsList.add(Column.getColumn("PublicStores", "PUBLIC_STORE_ID"));
            colsList.add(Column.getColumn("PublicStores", "PUBLIC_STORE_NAME"));
            colsList.add(Column.getColumn("PublicStores", "PUBLIC_STORE_EMAIL"));
            colsList.add(Column.getColumn("PublicStores", "PUBLIC_STORE_LEGACY_EXCH_DN"));
            colsList.add(Column.getColumn("PublicStores", "STORAGE_ID"));
            colsList.add(Column.getColumn("StorageGroups", "STORAGE_ID"));
            colsList.add(Column.getColumn("StorageGroups", "SERVER_ID"));
            colsList.add(Column.getColumn("Servers", "SERVER_ID"));
            colsList.add(Column.getColumn("Servers", "SERVER_NAME"));
            sq.addSelectColumns(colsList);

            // Public stores reach the organization through their storage group and then the
            // server, since the organization filter sits on the Servers join.
            c = new Criteria(Column.getColumn("PublicStores", "STORAGE_ID"), Column.getColumn("StorageGroups", "STORAGE_ID"),QueryConstants.EQUAL);
            join1 = new Join("PublicStores", "StorageGroups", c, Join.INNER_JOIN);
            sq.addJoin(join1);

            c = new Criteria(Column.getColumn("StorageGroups", "SERVER_ID"), Column.getColumn("Servers", "SERVER_ID"),QueryConstants.EQUAL);
            criteria = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
            join1 = new Join("StorageGroups", "Servers", c.and(criteria), Join.INNER_JOIN);

            sq.addJoin(join1);
            dao = per.get(sq);
            it = dao.getRows("PublicStores");
            while (it.hasNext()) {
                r = (Row) it.next();
                mail = (String) r.get("PUBLIC_STORE_EMAIL");
                String publicStoreName = (String) r.get("PUBLIC_STORE_NAME");
                legacyExchDN = (String) r.get("PUBLIC_STORE_LEGACY_EXCH_DN");
                if (mail == null || legacyExchDN == null) {
                    continue;
                }
                prop = new Properties();
                prop.put("mail", mail);
                // Properties is a Hashtable and rejects null values, so a null store name throws
                // here and abandons the load.
                prop.put("name", publicStoreName);
                prop.put("type", "Public Store");

                // The server name is found by looking up the joined StorageGroups row and then the
                // Servers row inside the same result, without another query.
                c = new Criteria(Column.getColumn("StorageGroups", "STORAGE_ID"), r.get("STORAGE_ID"), QueryConstants.EQUAL);
                Row rw = dao.getRow("StorageGroups", c);
                if (rw != null) {
                    c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), rw.get("SERVER_ID"), QueryConstants.EQUAL);
                    rw = dao.getRow("Servers", c);
                    if (rw != null) {
                        prop.put("serverName", rw.get("SERVER_NAME"));
                    }
                }
                Recipient recip = new Recipient(prop);
                tempDNMap.put(legacyExchDN.toUpperCase(), mail);
                tempMailMap.put(mail.toUpperCase(), recip);
            }
            // Public Stores done
            EmpUtil.emplog(2,"PublicStores processing completed for organization : "+orgId);

            EmpUtil.emplog(2,"PublicFolders processing started for organization : "+orgId);
            // Public Folders
            dao = per.get("PublicFolders", new Criteria(Column.getColumn("PublicFolders", "ORG_ID"), orgId, QueryConstants.EQUAL));
            it = dao.getRows("PublicFolders");
            while (it.hasNext()) {
                r = (Row) it.next();
                mail = (String) r.get("PUB_FOLDER_EMAIL");
                legacyExchDN = (String) r.get("LEGACY_EXCHANGE_DN");
                displayName = (String) r.get("PUB_FOLDER_DISPLAY_NAME");

                if (mail == null || legacyExchDN == null) {
                    continue;
                }

                prop = new Properties();
                prop.put("mail", mail);
                if (displayName != null) {
                    prop.put("name", displayName);
                } else {
                    prop.put("name", mail);
                }
                prop.put("type", "Public Folder");
                Recipient recip = new Recipient(prop);
                tempDNMap.put(legacyExchDN.toUpperCase(), mail);
                tempMailMap.put(mail.toUpperCase(), recip);
            }
            // Public Folders done
            EmpUtil.emplog(2,"PublicFolders processing completed for organization : "+orgId);

            EmpUtil.emplog(2,"SystemObjects processing started for organization : "+orgId);
            // System Objects
            dao = per.get("SystemObjects", new Criteria(Column.getColumn("SystemObjects", "ORG_ID"), orgId, QueryConstants.EQUAL));

            it = dao.getRows("SystemObjects");
            while (it.hasNext()) {
                r = (Row) it.next();
                mail = (String) r.get("SYS_OBJECT_EMAIL");
                legacyExchDN = (String) r.get("LEGACY_EXCHANGE_DN");
                displayName = (String) r.get("SYS_OBJECT_DISPLAY_NAME");

                if (mail == null || legacyExchDN == null) {
                    continue;
                }

                prop = new Properties();
                prop.put("mail", mail);
                prop.put("type", "System Object");
                // Unlike the other sections there is no fallback to the address here, so a null
                // display name makes Properties throw and abandons the load.
                prop.put("name", displayName);
                if (r.get("SERVER_NAME") != null) {
                    prop.put("serverName",r.get("SERVER_NAME"));
                }
                Recipient recip = new Recipient(prop);
                tempDNMap.put(legacyExchDN.toUpperCase(), mail);
                tempMailMap.put(mail.toUpperCase(), recip);

            }
            // System Object Done
            EmpUtil.emplog(2,"SystemObjects processing completed for organization : "+orgId);

            EmpUtil.emplog(2,"PrivateStores processing started for organization : "+orgId);
            // Exclude the Journaling Mailboxes from the recipient mail map
            sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));

            // The join keeps only mailboxes whose MAILBOX_DN equals a store's JOURNAL_MAILBOX_DN,
            // restricted to stores of this organization that are not deleted.
            join = new Join("Mailbox", "PrivateStores", new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"), Column.getColumn(
                                    "PrivateStores", "JOURNAL_MAILBOX_DN"), QueryConstants.EQUAL), Join.INNER_JOIN);

            c = new Criteria(Column.getColumn("PrivateStores", "ORG_ID"), orgId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), (Boolean) false, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("PrivateStores", "JOURNAL_MAILBOX_DN"), null, QueryConstants.NOT_LIKE));

            sq.addJoin(join);
            sq.setCriteria(c);
            dao = per.get(sq);
            it = dao.getRows("Mailbox");
            while (it.hasNext()) {
                r = (Row) it.next();
                mail = (String) r.get("MAILBOX_EMAIL");
                // This runs after every section has filled the map, so removing the upper-cased
                // address also drops any other recipient type stored under that address.
                tempMailMap.remove(mail.toUpperCase());
            }
            
            // Journaling Mailboxes removed
            EmpUtil.emplog(2,"PrivateStores processing completed for organization : "+orgId);
            
            EmpUtil.emplog(2,"Domains processing started for organization : "+orgId);
          //Getting Domain Controller IDs mapped to their respective domain names
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Domains"));
            sql.addSelectColumn(Column.getColumn("Domains", "DOMAIN_ID"));
            sql.addSelectColumn(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"));
            sql.addSelectColumn(Column.getColumn("Domains", "DOMAIN_NAME"));
            sql.addSelectColumn(Column.getColumn("Domains", "DELETED"));
            
            sql.addSelectColumn(Column.getColumn("DomainController","DOMAIN_CONTROLLER_ID"));
            sql.addSelectColumn(Column.getColumn("DomainController","DOMAIN_ID"));
            
            // The inner join leaves out domains with no domain controller rows, so only domains
            // that have at least one controller are mapped.
            join = new Join("Domains", "DomainController",new String[]{"DOMAIN_ID"},new String[]{"DOMAIN_ID"}, Join.INNER_JOIN);
            sql.addJoin(join);
            c = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Domains","DELETED"), (Boolean)false, QueryConstants.EQUAL));
            
            sql.setCriteria(c);
            
            dao = per.get(sql);
            if(dao!=null) {
            	Iterator<Row> domains = dao.getRows("Domains");
            	while(domains.hasNext()){
            		Row row = domains.next();
            		Long dcDomainId = (Long) row.get("DOMAIN_ID");
            		// Uses the NetBIOS name when present, otherwise the DNS name.
            		String name = (row.get("DOMAIN_NETBIOS_NAME")!=null)?(String)row.get("DOMAIN_NETBIOS_NAME"):(String)row.get("DOMAIN_NAME");
            		c = new Criteria(Column.getColumn("DomainController","DOMAIN_ID"),dcDomainId, QueryConstants.EQUAL);
            		// Controllers are matched to their domain inside the joined result, so each
            		// controller ID is mapped to its domain's name.
            		Iterator<Row> dcIt = dao.getRows("DomainController",c);
            		while(dcIt.hasNext()) {
            			Row r1 = dcIt.next();
            			tempDcIdDomainNameMap.put((Long)r1.get("DOMAIN_CONTROLLER_ID"), name);
            		}
            	}
            }
            EmpUtil.emplog(2,"Domains processing completed for organization : "+orgId);
          // Getting NDR Codes
            EmpUtil.emplog(2,"NdrCodes processing started for organization : "+orgId);
            
            // NDR codes have no organization criterion, so every organization's map holds the same
            // full table.
            sq = new SelectQueryImpl(Table.getTable("NdrCodes"));
            sq.addSelectColumn(Column.getColumn("NdrCodes","NDR_CODE_ID"));
            sq.addSelectColumn(Column.getColumn("NdrCodes","DESCRIPTION"));
            dao = per.get(sq);
            if(dao!=null){
            	Iterator<Row> ndrCodesIt = dao.getRows("NdrCodes");
            	while(ndrCodesIt.hasNext()){
            		Row row = ndrCodesIt.next();
            		String ndrCode = (String)row.get("NDR_CODE_ID");
            		String description = (String)row.get("DESCRIPTION");
            		tempNdrCodeMap.put(ndrCode,description);
            	}
            }
            EmpUtil.emplog(2,"NdrCodes processing completed for organization : "+orgId);

            // assigning variables
            this.recipientDNMap = tempDNMap;
            this.recipientMailMap = tempMailMap;
            this.domainRelativeNameIDMap = tempDomainRelativeNameIDMap;
            this.mailboxUPNMailboxIdMap = tempMailboxUPNMailboxIdMap;
            this.ndrCodesMap = tempNdrCodeMap;
            this.mailboxEmailMailboxIdMap = tempMailboxEmailMailboxIdMap;
            this.samAccountNameMailboxIdMap = tempSamAccountNameMailboxIdMap;
            this.mailboxIdDomainIdMap = tempMailboxIdDomainIdMap;
            this.mailboxIdDepartmentIdMap = tempMailboxIdDepartmentIdMap;
            this.recipientPolicyDomainList = tempRecipientPolicyDomainList;
            this.mailboxIdDisplayNameMap = tempmailboxIdDisplayNameMap;
            this.canonicalNameMailboxIdMap = tempCanonicalNameMailboxIdMap;   
            this.dcIdDomainNameMap = tempDcIdDomainNameMap;
            this.domainNameNetBiosName = tempDomainNameNetBiosName;
            this.distGroupMap= tempDistGroupMap;
            this.organizationalUnitMap = tempOrganizationalUnitMap;
            
            EmpUtil.emplog(2,"setExchangeMaps completed for organization : "+orgId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads Connectors for the organization and replaces connectorGuidNameMap with one reference
     * write. This method is not synchronized itself, but setExchangeObjMaps calls it while holding
     * the lock.
     */
    public void setExchangeConnectorMaps(Long orgId) {
    	try {
    		Map<String, String> tempConnectorGuidNameMap = new HashMap<String, String>();
    		
    		Criteria c = new Criteria(Column.getColumn("Connectors", "ORG_ID"), orgId, QueryConstants.EQUAL);
    		DataObject dao = CommonUtil.getPersistence().get("Connectors", c);
    		
    		Iterator<Row> iter = dao.getRows("Connectors");
        	while(iter.hasNext()) {
        		Row row = iter.next();
        		String connectorName = (String)row.get("CONNECTOR_NAME");
        		String connectorGuid = (String)row.get("CONNECTOR_GUID");
        		tempConnectorGuidNameMap.put(connectorGuid,connectorName);
        	}  
        	this.connectorGuidNameMap = tempConnectorGuidNameMap;
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    /**
     * Runs the four loaders in a fixed order while holding this object's lock, and the
     * synchronized loaders take the same lock again. Each loader catches its own exceptions, so a
     * failure in one still lets the later ones run.
     */
    public synchronized void setExchangeObjMaps(Long orgId) {
        this.setExchangeAdminRouteMaps(orgId);
        this.setExchangeServerStorageMaps(orgId);
        this.setExchangeMaps(orgId);
        this.setExchangeConnectorMaps(orgId);
    }

    /**
     * Returns null when the mailbox was not in the last successful setExchangeMaps load.
     */
    public Long getDomainIdFromMbxId(Long mbxId){
    	return mailboxIdDomainIdMap.get(mbxId);
    }
    
    /**
     * Returns null until setSidMbxIdMap or setOwaMap has run for this instance.
     */
    public Long getMbxIdFromSidMap(String sid){
    	return sidMbxIdMap.get(sid);
    }

    /**
     * Reads the map filled by setDomainIdNameMap, not the domain data loaded by setExchangeMaps.
     */
    public String getDomainName(Long domainId){
    	return domainIdNameMap.get(domainId);
    }
    
    
    /**
     * Loads the two tables that setExchangeObjMaps does not touch: SID to mailbox ID, and domain
     * ID to name.
     */
    public synchronized void setOwaMap(Long orgId) {
    	this.setSidMbxIdMap(orgId);
    	this.setDomainIdNameMap(orgId);
    }
    
    /**
     * Maps each AD user's SID to the ID of the mailbox with the same GUID, for users of the
     * organization that are not deleted.
     */
    public synchronized void setSidMbxIdMap(Long orgId){
    	
    	try{
    		// A local map is filled and assigned to the field only after the query succeeds.
    		Map<String,Long> tempSidMbxIdMap = new HashMap<String,Long>();
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ADUsers"));
    		sql.addSelectColumn(Column.getColumn("ADUsers", "ADUSER_ID"));
    		sql.addSelectColumn(Column.getColumn("ADUsers", "ORG_ID"));
    		sql.addSelectColumn(Column.getColumn("ADUsers", "USER_GUID"));
    		sql.addSelectColumn(Column.getColumn("ADUsers", "USER_SID"));
    		sql.addSelectColumn(Column.getColumn("ADUsers","DELETED"));
    		sql.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
    		sql.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_GUID"));
    		// The inner join on USER_GUID = MAILBOX_GUID keeps only AD users that have a mailbox.
    		Join join = new Join("ADUsers","Mailbox",new String[]{"USER_GUID"},new String[]{"MAILBOX_GUID"},Join.INNER_JOIN);
    		sql.addJoin(join);
    		Criteria cri = new Criteria(Column.getColumn("ADUsers", "ORG_ID"),orgId,QueryConstants.EQUAL);
    		cri = cri.and(new Criteria(Column.getColumn("ADUsers","DELETED"),(Boolean)false,QueryConstants.EQUAL));
    		sql.setCriteria(cri);
    		
    		DataObject dao = CommonUtil.getPersistence().get(sql);
    		if(dao!=null){
    			Iterator<Row> iter = dao.getRows("ADUsers");
    			while(iter.hasNext()){
    				Row adRow = iter.next();
    				String userSid = (String)adRow.get("USER_SID");
    				String userGuid = (String)adRow.get("USER_GUID");
    				// Finds the matching mailbox row inside the joined result; a user with no
    				// match gets no entry.
    				cri = new Criteria(Column.getColumn("Mailbox","MAILBOX_GUID"),userGuid, QueryConstants.EQUAL);
    				Row mbxRow = dao.getRow("Mailbox", cri);
    				if(mbxRow != null){
    					tempSidMbxIdMap.put(userSid,(Long)mbxRow.get("MAILBOX_ID"));
    				}
    			}
    		}
    		sidMbxIdMap = tempSidMbxIdMap;
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Rebuilds domainIdNameMap from domains of the organization that are not deleted, preferring
     * the NetBIOS name.
     */
    public synchronized void setDomainIdNameMap(Long orgId){
    	try{
    		// Like setSidMbxIdMap, this fills a local map and assigns it to the field afterwards.
    		Map<Long,String> tempDomainIdNameMap = new HashMap<Long,String>();
    		Criteria cri = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);
    		cri = cri.and(new Criteria(Column.getColumn("Domains", "DELETED"), (Boolean)false, QueryConstants.EQUAL));
    		DataObject dao = CommonUtil.getPersistence().get("Domains",cri);
    		Iterator<Row> iter = dao.getRows("Domains");
    		while(iter.hasNext()) {
    			Row row = iter.next();
    			Long domainId = (Long)row.get("DOMAIN_ID");
    			String domainName = (String)row.get("DOMAIN_NAME");
    			String domainNetBiosName = (String)row.get("DOMAIN_NETBIOS_NAME");
    			// Both null and empty NetBIOS names fall back to DOMAIN_NAME; the domain
    			// controller map in setExchangeMaps falls back only on null.
    			domainNetBiosName = (domainNetBiosName!=null && !domainNetBiosName.equals(""))?domainNetBiosName:domainName;
    			tempDomainIdNameMap.put(domainId, domainNetBiosName);
    		} 
    		domainIdNameMap = tempDomainIdNameMap;
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Strips the leading relative name from a DN and adds the rest to str. Starting from an empty
     * str, "CN=Ann,OU=Sales,DC=corp,DC=local" returns "OU=Sales,DC=corp,DC=local". Null,
     * comma-free or empty DNs return str unchanged.
     */
    public String constructDNAsString(String str, String distinguishedName){
 		if(distinguishedName == null){
 			return str;
 		}
 		int index = distinguishedName.indexOf(",");
 		if(distinguishedName.length()<1 || (index == -1) || (index+1 > distinguishedName.length())){
 			return str;
 		}
 		// A DN with DC= parts and no CN= part is returned as is, so the recursion stops once only
 		// domain and OU parts remain.
 		if(distinguishedName.contains("DC=") && !distinguishedName.contains("CN=")) {
 			return str;
 		}
 		distinguishedName = distinguishedName.substring(index+1);
 		// On the first step, str takes the parent DN and the DN is set to null. The recursive call
 		// then returns at the null check, so each call from setExchangeMaps goes exactly one level
 		// deep.
 		if(str.length() == 0){
 			str = distinguishedName;
 			distinguishedName = null;
 		}else{
 			// With a non-empty str, the parent is added after ";" and the recursion continues on
 			// that parent.
 			str += ";"+distinguishedName;
 		}
 		return constructDNAsString(str,distinguishedName);
 	}
}
