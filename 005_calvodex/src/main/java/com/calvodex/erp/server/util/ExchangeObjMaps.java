/*
 * Builds and caches lookup maps for one organisation from the persistence store. The maps turn ids
 * into names for admin groups, routing groups, servers, stores, DAGs and connectors, and they turn
 * recipient keys (legacy DN, email, UPN, SAM account, canonical name, SID) into mailbox ids or
 * Recipient objects. Each set method queries tables filtered by ORG_ID and usually by DELETED =
 * false, and it fills local temporary maps. The fields are assigned only after all its queries
 * succeed, so a failure partway keeps the previous maps. setExchangeObjMaps runs four of these
 * refreshes in sequence, and setOwaMap refreshes the SID and domain id maps on its own. Getters
 * return the current field map itself, so a caller keeps whatever snapshot it got while later
 * refreshes swap in new maps.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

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
 * Nothing ties an instance to one orgId, so each group of maps reflects whichever orgId was last
 * passed to the set method that fills it.
 */
public class ExchangeObjMaps {
	
	private Map<Long, String> adminGroupIDNameMap = new HashMap<Long, String>();
	private Map<Long, String> routeGroupIDNameMap = new HashMap<Long, String>();
	private Map<Long, String> serversIDNameMap = new HashMap<Long, String>();
	private Map<Long, String> storageGroupIDNameMap = new HashMap<Long, String>();
	/**
	 * Keys are server names in upper case, so callers must upper-case a name before looking it up;
	 * the reverse map serversIDNameMap keeps names as stored.
	 */
	private Map<String, Long> serversNameIDMap = new HashMap<String, Long>();
	private Map<Long, String> privatestoreIDNameMap = new HashMap<Long, String>();
	private Map<Long, String> publicstoreIDNameMap = new HashMap<Long, String>();
	/**
	 * Keys are also lower-cased. setExchangeServerStorageMaps derives them from the braced GUID by
	 * dropping the first and last characters.
	 */
	private Map<String, String> privatestoreGUIDNameMap = new HashMap<String, String>();//key is without braces
	/**
	 * Keyed by the upper-cased legacy Exchange DN. A server whose DN is null gets no entry here
	 * but still appears in the other server maps.
	 */
	private Map<String, Long> serversDNIDMap = new HashMap<String, Long>();
	/**
	 * Insertion order is kept. For each domain row the lower-cased NetBIOS name goes in first and
	 * then the lower-cased DNS name, and both point at the same domain id.
	 */
	private Map<String, Long> domainRelativeNameIDMap = new LinkedHashMap<String, Long>();
	/**
	 * Keyed by public store name as stored, without case folding. When two stores share a name,
	 * the one read last keeps its server id.
	 */
	private Map<String, Long> publicStoreNameServerIDMap = new HashMap<String, Long>();
	/**
	 * Keys are lower-cased UPNs. Mailboxes whose UPN is the placeholder "-1" are left out.
	 */
	private Map<String, Long> mailboxUPNMailboxIdMap = new HashMap<String, Long>();
	/**
	 * Keys are upper-cased email addresses, filled only for mailboxes that have both an email and
	 * a legacy Exchange DN.
	 */
	private Map<String, Long> mailboxEmailMailboxIdMap = new HashMap<String, Long>();
	/**
	 * Keys are the upper-case NetBIOS name, the literal separator |**|, then the upper-case SAM
	 * account name.
	 */
	private Map<String, Long> samAccountNameMailboxIdMap = new HashMap<String, Long>();
	/**
	 * Maps an upper-cased DNS domain name to its upper-cased NetBIOS name; getMailboxIdFromMap
	 * reads it to build SAM account keys.
	 */
	private Map<String, String> domainNameNetBiosName = new HashMap<String, String>();
	private Map<Long, String> dagIDNameMap = new HashMap<Long, String>();
	/**
	 * Holds only mailboxes with a non-null DEPARTMENT_ID, so a missing key can mean an unknown
	 * mailbox or a mailbox without a department.
	 */
	private Map<Long, Long> mailboxIdDepartmentIdMap = new HashMap<Long, Long>();
	private Map<Long, Long> mailboxIdDomainIdMap = new HashMap<Long, Long>();
	/**
	 * Holds the upper-cased domains from the Domains table, followed by any further SMTP domains
	 * found in recipient policies, with no duplicates.
	 */
	private ArrayList<String> recipientPolicyDomainList = new ArrayList<String>(); 
	/**
	 * Null until setExchangeMaps completes once. After that it maps upper-cased legacy DNs of
	 * every recipient kind to their email as stored.
	 */
	private Map<String, String> recipientDNMap;
	/**
	 * Also null until the first successful setExchangeMaps. It is keyed by upper-cased email, and
	 * journal mailboxes are removed from it.
	 */
	private Map<String, Recipient> recipientMailMap;
	private Map<Long, String> mailboxIdDisplayNameMap = new HashMap<Long, String>();
	/**
	 * Maps a mailbox id to a Hashtable of selected Mailbox columns, read through getMailboxRow.
	 */
	private Hashtable<Long, Hashtable> mailboxIdRowMap = new Hashtable<Long, Hashtable>();//MailboxId -> Mailbox row map
	private Map<String, String> serversGuidNameMap = new HashMap<String, String>();
	private Map<String, String> connectorGuidNameMap = new HashMap<String, String>();
	private Map<String, String> publicstoreGuidNameMap = new HashMap<String, String>();
	private Map<String, String> privatestoreGuidNameMapWithBraces = new HashMap<String, String>();
	/**
	 * Keys are trimmed, lower-cased canonical names; the placeholder "-1" is skipped.
	 */
	private Map<String, Long> canonicalNameMailboxIdMap = new HashMap<String, Long>();
        /**
         * Filled only by setSidMbxIdMap, not by setExchangeObjMaps.
         */
        private Map<String, Long> sidMbxIdMap = new HashMap<String, Long>();
        /**
         * Filled only by setDomainIdNameMap. setExchangeMaps builds a local map of the same shape
         * but never assigns it here.
         */
        private Map<Long, String> domainIdNameMap = new HashMap<Long, String>();
        /**
         * A value can be null, because each server's ACTIVESYNC_INTERNAL_URL is stored as read,
         * even when it is null.
         */
        private Map<Long,String> serversIDactiveSyncInternalURLMap = new HashMap<Long,String>();
        /**
         * Maps a domain controller id to its domain's NetBIOS name, or to the DNS name when the
         * NetBIOS name is null.
         */
        private Map<Long, String> dcIdDomainNameMap = new HashMap<Long, String>();
        /**
         * Maps a private store id to the SERVER_ID read from its PrivateStores row.
         */
        private Map<Long, Long> privatestoreIDServerIDMap = new HashMap<Long, Long>();
        
	/**
	 * Like the other map getters, returns the live field. After a refresh swaps in a new map,
	 * earlier callers still hold the old one.
	 */
	public Map<Long, String> getAdminGroupIDNameMap(){
		return adminGroupIDNameMap;
	}
	
	/**
	 * Returns the Hashtable built for this mailbox in setExchangeMaps, with keys DOMAIN_ID,
	 * MAILBOX_ID, MAILBOX_EMAIL, PRIVATE_STORE_ID, SERVER_ID and MAILBOX_ALIAS_NAME, or null for
	 * an unknown id.
	 */
	public Hashtable getMailboxRow(Long mbxId){
		return mailboxIdRowMap.get(mbxId);
	}
	
	public String getServerName(Long serverId){
		return serversIDNameMap.get(serverId);
	}
	
	public String getDAGName(Long dagId){
		return dagIDNameMap.get(dagId);
	}

	/**
	 * Returns the map from private store id to name, as filled by setExchangeServerStorageMaps.
	 */
	public Map<Long, String> getprivatestoreNameIDMap(){
		return privatestoreIDNameMap;
	}

	public Map<Long, Long> getprivatestoreIDServerIDMap(){
		return privatestoreIDServerIDMap;
	}

	public Map<String, String> getprivatestoreGuidNameMap(){
		return privatestoreGUIDNameMap;
	}
	public Map<Long, String> getpublicstoreNameIDMap(){
		return publicstoreIDNameMap;
	}

	public Map<Long, String> getRouteGroupIDNameMap(){
		return routeGroupIDNameMap;
	}
	
	public Map<Long, String> getServersIDNameMap(){
		return serversIDNameMap;
	}
			
	public Map<Long, String> getStorageGroupIDNameMap(){
		return storageGroupIDNameMap;
	}
	
	public Map<String, Long> getServersNameIDMap(){
		return serversNameIDMap;
	}
	
	public Map<String, Long> getPublicStoreNameServerIDMap(){
		return publicStoreNameServerIDMap;
	}
	
	public Map<String, Long> getServersDNIDMap(){
		return serversDNIDMap;
	}
	
	/**
	 * Returns "-" when the mailbox has no entry. That includes mailboxes lacking an email or a
	 * legacy DN, because setExchangeMaps records display names only for mailboxes with both.
	 */
	public String getMailboxDisplayName(Long mbxId){
		String dispName = mailboxIdDisplayNameMap.get(mbxId);
		return dispName != null ? dispName : "-";
	}
	
	/**
	 * Keys are lower-cased NetBIOS names as well as lower-cased DNS names, so both forms resolve
	 * to the same domain id.
	 */
	public Map<String, Long> getdomainNameIDMap(){
		return domainRelativeNameIDMap;
	}
	
	public Map<String, Long> getMailboxUPNMailboxIdMap(){
		return mailboxUPNMailboxIdMap;
	}
	
	public Map<String, Long> getMailboxEmailMailboxIdMap(){
		return mailboxEmailMailboxIdMap;
	}
	
	public Map<String, Long> getSamAccountNameMailboxIdMap(){
		return samAccountNameMailboxIdMap;
	}

	public Map<String, String> getDomainNameNetBiosMap(){
		return domainNameNetBiosName;
	}
	
	/**
	 * Resolves the domain to its NetBIOS name through domainNameNetBiosName, falling back to the
	 * upper-cased domain itself, then looks up the composite key. Example: if "sales.local" maps
	 * to "SALES", account a.b is looked up as "SALES|**|a.b", with the account part appended
	 * exactly as passed. A null domainName throws NullPointerException.
	 */
	public Long getMailboxIdFromMap(String domainName, String samAccountName){
		String netBiosName = domainNameNetBiosName.get(domainName.toUpperCase());
		if(netBiosName == null){
			netBiosName = domainName.toUpperCase();
		}
		return samAccountNameMailboxIdMap.get(netBiosName+"|**|"+samAccountName);
	}
	
	public Map<Long, Long> getMailboxIdDomainIdMap(){
		return mailboxIdDomainIdMap;
	}

	public Map<Long, Long> getMailboxIdDepartmentIdMap(){
		return mailboxIdDepartmentIdMap;
	}

	public Map<Long, String> getmailboxIdDisplayNameMap(){
		return mailboxIdDisplayNameMap;
	}

	public ArrayList<String> getRecipientPolicyDomainList(){
		return recipientPolicyDomainList;
	}
	
	/**
	 * Returns null until setExchangeMaps has completed once; the same holds for
	 * getRecipientMailMap.
	 */
	public Map<String, String> getRecipientDNMap(){
		return recipientDNMap;
	}
	
	public Map<String, Recipient> getRecipientMailMap(){
		return recipientMailMap;
	}
	
	public Map<String, String> getServersGuidNameMap(){
    	return serversGuidNameMap;
    }
	
	public Map<String, String> getPrivatestoreGuidNameMapWithBraces(){ //with braces
    	return privatestoreGuidNameMapWithBraces;
    }
	public Map<String, String> getPublicstoreGuidNameMap(){
    	return publicstoreGuidNameMap;
    }
	
	public Map<String, String> getConnectorGuidNameMap(){
		return connectorGuidNameMap;
	}
	
	public Map<String, Long> getCanonicalNameMailboxIdMap(){
		return canonicalNameMailboxIdMap;
	}
	public Map<Long,String> getserversIDactiveSyncInternalURLMap(){
		return serversIDactiveSyncInternalURLMap;
	}

		/**
		 * Returns null for a controller id not seen by the last successful setExchangeMaps.
		 */
		public String getDomainNameFromDcId(Long dcId){
		return dcIdDomainNameMap.get(dcId);
	}

	/**
	 * Refreshes the admin group and routing group id-to-name maps for orgId. Both are assigned
	 * together at the end, so an exception in either query leaves both unchanged.
	 */
	public synchronized void setExchangeAdminRouteMaps(Long orgId) {
		Map<Long, String> tempAdminGroupIDNameMap = new HashMap<Long, String>();
		Map<Long, String> tempRouteGroupIDNameMap = new HashMap<Long, String>();
		try {
			Persistence per = CommonUtil.getPersistence();
			Criteria c = null;
			//Admin groups:

			c = new Criteria(Column.getColumn("AdministrativeGroups", "ORG_ID"), orgId, 0);
			c = c.and(new Criteria(Column.getColumn("AdministrativeGroups", "DELETED"), false, 0));
			DataObject dao = per.get("AdministrativeGroups", c);
			
			Iterator<Row> adminGroupsIt = dao.getRows("AdministrativeGroups");
			while (adminGroupsIt.hasNext()) {
				Row adminGroupRow = adminGroupsIt.next();
				Long adminGroupID = (Long)adminGroupRow.get("ADMIN_ID");
				String adminGroupName = (String)adminGroupRow.get("ADMIN_NAME");
				tempAdminGroupIDNameMap.put(adminGroupID, adminGroupName);
			}
			//Routing groups:

			c = new Criteria(Column.getColumn("RoutingGroups", "ORG_ID"), orgId, 0);
			c = c.and(new Criteria(Column.getColumn("RoutingGroups", "DELETED"), false, 0));
			dao = per.get("RoutingGroups", c);
			
			Iterator<Row> routeGroupsIt = dao.getRows("RoutingGroups");
			while (routeGroupsIt.hasNext()) {
				Row routeGroupRow = routeGroupsIt.next();
				Long routeGroupID = (Long)routeGroupRow.get("ROUTE_ID");
				String routeGroupName = (String)routeGroupRow.get("ROUTE_NAME");
				tempRouteGroupIDNameMap.put(routeGroupID, routeGroupName);
			}

			//Set the global maps:
			adminGroupIDNameMap = tempAdminGroupIDNameMap;
			routeGroupIDNameMap = tempRouteGroupIDNameMap;
		}
		catch (Exception e) {
			// Exceptions are only printed. The caller gets no signal that the refresh failed, and
			// the earlier maps stay in use.
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the server, public store, storage group, private store and DAG maps for orgId. All
	 * fourteen temporaries are assigned to their fields together, after the five queries finish.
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
			//Servers:


			c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0);
			c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));
			DataObject dao = per.get("Servers", c);
			
			Iterator<Row> serversIt = dao.getRows("Servers");
			while (serversIt.hasNext()) {
				Row r = serversIt.next();
				String serverName = (String)r.get("SERVER_NAME");
				String serverLegacyExchangeDN = (String)r.get("SERVER_LEGACY_EXCH_DN");
				Long serverID = (Long)r.get("SERVER_ID");
				String serverGUID = (String)r.get("SERVER_GUID");
				String activeSyncInternalURL=(String)r.get("ACTIVESYNC_INTERNAL_URL");
				// A null SERVER_NAME throws here and abandons the whole refresh. The name is
				// upper-cased only for the name-to-id key.
				tempServersNameIDMap.put(serverName.toUpperCase(), serverID);
				tempServersIDNameMap.put(serverID, serverName);
				tempServersGuidNameMap.put(serverGUID, serverName);
				tempServersIDActiveSynceInternalURLMap.put(serverID, activeSyncInternalURL);
				// Servers without a legacy DN are still added to the other server maps, just not
				// to the DN map.
				if(serverLegacyExchangeDN != null){
					tempServersDNIDMap.put(serverLegacyExchangeDN.toUpperCase(), serverID);
				}
			}
			
			//PublicStores:

			c = new Criteria(Column.getColumn("PublicStores", "ORG_ID"), orgId, 0);
			c = c.and(new Criteria(Column.getColumn("PublicStores", "DELETED"), false, 0));
			dao = per.get("PublicStores", c);
			
			Iterator<Row> publicStoresIt = dao.getRows("PublicStores");
			while (publicStoresIt.hasNext()) {
				Row r = publicStoresIt.next();
				String pfName = (String)r.get("PUBLIC_STORE_NAME");
				Long serverID = (Long)r.get("SERVER_ID");
				String guid = (String)r.get("PUBLIC_STORE_GUID");
				Long publicStoreID = (Long)r.get("PUBLIC_STORE_ID");
				temppublicstoreIDNameMap.put(publicStoreID, pfName);
				tempPublicStoreGuidNameMap.put(guid, pfName);
				// Keyed by name as stored, so a second store with the same name replaces the first
				// one's server id.
				tempPublicStoreNameServerIDMap.put(pfName, serverID);
			}

			//Storage groups:

			c = new Criteria(Column.getColumn("StorageGroups", "ORG_ID"), orgId, 0);
			c = c.and(new Criteria(Column.getColumn("StorageGroups", "DELETED"), false, 0));
			dao = per.get("StorageGroups", c);
			
			Iterator<Row> storageGroupsIt = dao.getRows("StorageGroups");
			while (storageGroupsIt.hasNext()) {
				Row storageGroupRow = storageGroupsIt.next();
				Long storageGroupID = (Long)storageGroupRow.get("STORAGE_ID");
				String storageGroupName = (String)storageGroupRow.get("STORAGE_NAME");
				tempStorageGroupIDNameMap.put(storageGroupID, storageGroupName);
			}
      //PrivateStores:

			c = new Criteria(Column.getColumn("PrivateStores", "ORG_ID"), orgId, 0);
			c = c.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, 0));
			dao = per.get("PrivateStores", c);
			
			Iterator<Row> privateStoresIt = dao.getRows("PrivateStores");
			while (privateStoresIt.hasNext()) {
				Row r = privateStoresIt.next();
				String privateStoreName = (String)r.get("PRIVATE_STORE_NAME");
				String privateStoreGuid = (String)r.get("PRIVATE_STORE_GUID");
				Long serverId = (Long)r.get("SERVER_ID");
				Long privateStoreID = (Long)r.get("PRIVATE_STORE_ID");
				tempprivatestoreIDNameMap.put(privateStoreID, privateStoreName);
				tempprivatestoreIDServerIDMap.put(privateStoreID, serverId);
				// The braced map keeps the GUID exactly as stored, while the map below holds the
				// stripped, lower-cased form.
				tempPrivatestoreGuidNameMapWithBraces.put(privateStoreGuid, privateStoreName);
				// The first and last characters are dropped without checking that they are braces.
				// A null GUID throws NullPointerException and one shorter than two characters
				// throws StringIndexOutOfBoundsException; either abandons the refresh.
				int length = privateStoreGuid.length();
				privateStoreGuid = privateStoreGuid.substring(1, length - 1);//remove the braces: {123-456}->123-456
				// Example: {9F1E-77AA} becomes 9f1e-77aa, which is the key that callers of
				// getprivatestoreGuidNameMap must use.
				tempstoreGUIDNameMap.put(privateStoreGuid.toLowerCase(), privateStoreName);
			}


			//DAG:

			c = new Criteria(Column.getColumn("DatabaseAvailGroups", "ORG_ID"), orgId, 0);
			c = c.and(new Criteria(Column.getColumn("DatabaseAvailGroups", "DELETED"), false, 0));
			dao = per.get("DatabaseAvailGroups", c);
			
			Iterator<Row> dagIt = dao.getRows("DatabaseAvailGroups");
			while (dagIt.hasNext()) {
				Row r = dagIt.next();
				String dagName = (String)r.get("DAG_NAME");
				Long dagID = (Long)r.get("DAG_ID");
				// This writes into a temporary map, so DAGs removed since earlier refreshes are
				// dropped at the swap.
				tempDagIDNameMap.put(dagID, dagName);
			}     
			
			//Set the global maps:
			serversIDNameMap = tempServersIDNameMap;
			storageGroupIDNameMap = tempStorageGroupIDNameMap;
			serversNameIDMap =  tempServersNameIDMap;
			serversDNIDMap= tempServersDNIDMap;
			privatestoreIDNameMap = tempprivatestoreIDNameMap;
			publicstoreIDNameMap = temppublicstoreIDNameMap;
			publicStoreNameServerIDMap = tempPublicStoreNameServerIDMap;
			privatestoreGUIDNameMap = tempstoreGUIDNameMap;
			serversGuidNameMap = tempServersGuidNameMap;
			privatestoreGuidNameMapWithBraces = tempPrivatestoreGuidNameMapWithBraces;
			publicstoreGuidNameMap = tempPublicStoreGuidNameMap;
			serversIDactiveSyncInternalURLMap = tempServersIDActiveSynceInternalURLMap;
			dagIDNameMap = tempDagIDNameMap;

			privatestoreIDServerIDMap = tempprivatestoreIDServerIDMap;
		}
		catch (Exception e) {
			// On an exception every map, including dagIDNameMap, keeps its previous contents.
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the recipient and mailbox lookup maps for orgId from domains, recipient policies,
	 * mailboxes, mail-enabled users, contacts, distribution groups, public stores, public folders,
	 * system objects and domain controllers. Several sections write into the two recipient maps,
	 * and a later section's entry replaces an earlier one with the same upper-cased key.
	 */
	public synchronized void setExchangeMaps(Long orgId) {
		Map<String, String> tempDNMap = new HashMap<String, String>();
		Map<String, Recipient> tempMailMap = new HashMap<String, Recipient>();
		Map<String, Long> tempDomainRelativeNameIDMap = new LinkedHashMap<String, Long>();
		Map<String, Long> tempMailboxUPNMailboxIdMap = new HashMap<String, Long>();
		ArrayList<String> tempRecipientPolicyDomainList = new ArrayList<String>();
		Map<String, Long> tempMailboxEmailMailboxIdMap = new HashMap<String, Long>();
		Map<Long, String> tempmailboxIdDisplayNameMap = new HashMap<Long, String>();
		Map<Long, Long> tempMailboxIdDomainIdMap = new HashMap<Long, Long>();
		Map<Long, Long> tempMailboxIdDepartmentIdMap = new HashMap<Long, Long>();
		Map<String, Long> tempSamAccountNameMailboxIdMap = new HashMap<String, Long>();
		Map<Long, String> tempDomainIdNameMap = new HashMap<Long, String>();
		Map<String, Long> tempCanonicalNameMailboxIdMap = new HashMap<String, Long>();
		Map<Long, String> tempDcIdDomainNameMap = new HashMap<Long, String>();
		Map<String, String> tempDomainNameNetBiosName = new HashMap<String, String>();
		
		try {
			Persistence per = CommonUtil.getPersistence();
			Criteria c = null;
			DataObject dao;
			
			//Domains:

			c = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0);
			c = c.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, 0));
			dao = per.get("Domains", c);
			
			Iterator<Row> domainsIt = dao.getRows("Domains");
			while (domainsIt.hasNext()) {
				Row r = domainsIt.next();
				String domainName = (String)r.get("DOMAIN_NAME");
				// The list is seeded with every non-deleted domain, so the policy loop below only
				// appends domains not already present.
				tempRecipientPolicyDomainList.add(domainName.toUpperCase());
				// Unboxing a null DOMAIN_ID throws NullPointerException, as does toLowerCase on a
				// null NetBIOS name. Either ends the refresh without swapping any map.
				long domainId = (Long)r.get("DOMAIN_ID");
				String domainNetBiosName = (String)r.get("DOMAIN_NETBIOS_NAME");
				// Example: NetBIOS name "SALES" and domain "sales.local" with id 7 add the keys
				// "sales" and then "sales.local", both mapping to 7.
				tempDomainRelativeNameIDMap.put(domainNetBiosName.toLowerCase(), domainId);
				tempDomainRelativeNameIDMap.put(domainName.toLowerCase(),  domainId);
				// This local map keeps the NetBIOS name in its stored case and is consulted later
				// to build the SAM account keys.
				tempDomainIdNameMap.put(domainId, domainNetBiosName);
				// This fills a temporary map that is swapped in at the end. Both key and value are
				// uppercased.
				tempDomainNameNetBiosName.put(domainName.toUpperCase(), domainNetBiosName.toUpperCase());
			}
			
			//RecipientPolicy:
			//Get the default and other policy domains as well
			dao = per.get("RecipientPolicy", new Criteria(Column.getColumn("RecipientPolicy", "ORG_ID"), orgId, 0));
			// Recipient policies are filtered by ORG_ID alone.
			Iterator<Row> recipPolicyIt = dao.getRows("RecipientPolicy");
			while (recipPolicyIt.hasNext()) {
				Row r = recipPolicyIt.next();
				String gatewayProxy = (String)r.get("GATEWAY_PROXY");
				if (gatewayProxy != null) {
					// GATEWAY_PROXY is a |-separated list. Only entries with an exact SMTP: or
					// smtp: prefix count, and the domain is everything after the first @. Example:
					// "SMTP:@mail.sales.local" yields MAIL.SALES.LOCAL, which is added only if not
					// already listed.
					StringTokenizer gatewayProxyList = new StringTokenizer(gatewayProxy, "|");
					while(gatewayProxyList.hasMoreTokens()){
						String emailAddress = gatewayProxyList.nextToken();
						if(emailAddress.startsWith("SMTP:") || emailAddress.startsWith("smtp:")){
							int index = emailAddress.indexOf("@");
							if(index >= 0){
								String domainName = emailAddress.substring(index+1);
								if(!tempRecipientPolicyDomainList.contains(domainName.toUpperCase())){
									tempRecipientPolicyDomainList.add(domainName.toUpperCase());
								}
							}
						}
					}
				}
				String disabledGatewayProxy = (String)r.get("DISABLED_GATEWAY_PROXY");
				if (disabledGatewayProxy != null) {
					// Disabled proxies are parsed the same way, so their domains also join the
					// list.
					StringTokenizer disabledGatewayProxyList = new StringTokenizer(disabledGatewayProxy, "|");
					while(disabledGatewayProxyList.hasMoreTokens()){
						String emailAddress = disabledGatewayProxyList.nextToken();
						if(emailAddress.startsWith("SMTP:") || emailAddress.startsWith("smtp:")){
							int index = emailAddress.indexOf("@");
							if(index >= 0){
								String domainName = emailAddress.substring(index+1);
								if(!tempRecipientPolicyDomainList.contains(domainName.toUpperCase())){
									tempRecipientPolicyDomainList.add(domainName.toUpperCase());
								}
							}
						}
					}
				}				
			}
			
			// Now do the following queries:
			//Mailboxes:
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			// Only the columns selected here are fetched, so any field read from these rows below
			// must be in this list.
			Column col = Column.getColumn("Mailbox", "MAILBOX_ID");
			Column col1 = Column.getColumn("Mailbox", "MAILBOX_EMAIL");
			Column col2 = Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN");
			Column col3 = Column.getColumn("Mailbox", "MAILBOX_UPN");
			Column col4 = Column.getColumn("Mailbox", "SAM_ACCOUNT_NAME");
			Column col5 = Column.getColumn("Mailbox", "DOMAIN_ID");
			Column col6 = Column.getColumn("Mailbox", "DEPARTMENT_ID");
			Column col7 = Column.getColumn("Mailbox", "SERVER_ID");
			Column col8 = Column.getColumn("Servers", "SERVER_ID");
			Column col9 = Column.getColumn("Servers", "SERVER_NAME");
			Column col10 = Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME");
			Column col11 = Column.getColumn("Mailbox", "PRIVATE_STORE_ID");
			Column col12 = Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME");
			
			Column col13 = Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS");
			Column col14 = Column.getColumn("Mailbox", "CANONICAL_NAME");
			
			List<Column> colsList = new ArrayList<Column>();
			colsList.add(col);colsList.add(col1);colsList.add(col2);colsList.add(col3);
			colsList.add(col4);colsList.add(col5);colsList.add(col6);colsList.add(col7);
			colsList.add(col8);colsList.add(col9);colsList.add(col10);colsList.add(col11);
			
			colsList.add(col12);
			
			colsList.add(col13);
			colsList.add(col14);
			
			sq.addSelectColumns(colsList);
				
			// The org filter sits in the join condition with Servers, so mailboxes are scoped to
			// orgId through their server. The criteria set later only remove deleted mailboxes.
			c = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), Column.getColumn("Servers", "SERVER_ID"), 0);
			Criteria criteria = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0);
			Join join1 = new Join("Mailbox", "Servers", c.and(criteria), 2);
			sq.addJoin(join1);
			
			sq.setCriteria(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0));
			
			// The result DataObject also carries the joined Servers rows, which the server-name
			// lookup below reads without another query.
			dao = per.get(sq);
			Iterator<Row> it = dao.getRows("Mailbox");
			while (it.hasNext()) {
				Row r = it.next();
				String mail = (String)r.get("MAILBOX_EMAIL");
				String legacyExchDN = (String)r.get("LEGACY_EXCHANGE_DN");
				String displayName = (String)r.get("MAILBOX_DISPLAY_NAME");
				String upn = (String)r.get("MAILBOX_UPN");
				String samAccountName = (String)r.get("SAM_ACCOUNT_NAME");
				// A null DOMAIN_ID or MAILBOX_ID throws when unboxed and ends the refresh.
				long domainId = (Long)r.get("DOMAIN_ID");
				long mailboxId = (Long)r.get("MAILBOX_ID");
								
				// Defaults to 0 when RECIPIENT_TYPE_DETAILS is null, so such mailboxes are typed
				// as ordinary Mailbox.
				Long recipientTypeDetail = 0L;
				Object recipientTypeObj = r.get("RECIPIENT_TYPE_DETAILS"); 
				String canonicalName = (String) r.get("CANONICAL_NAME");
				
				if(recipientTypeObj != null){
					recipientTypeDetail = (Long)recipientTypeObj;
				}
				
				// Hashtable rejects null values. A null email, alias, private store id or server
				// id makes put throw NullPointerException and ends this refresh.
				Hashtable mailRow = new Hashtable();
				
				mailRow.put("DOMAIN_ID", domainId);
				mailRow.put("MAILBOX_ID", mailboxId);				
				mailRow.put("MAILBOX_EMAIL", mail); 
				mailRow.put("PRIVATE_STORE_ID",r.get("PRIVATE_STORE_ID"));
				mailRow.put("SERVER_ID", (Long)r.get("SERVER_ID"));
				mailRow.put("MAILBOX_ALIAS_NAME", r.get("MAILBOX_ALIAS_NAME"));
				
				
				// Written straight into the field rather than a temporary. An entry replaces the
				// earlier row for the same id at once, ids no longer returned are not removed, and
				// rows added before a failure remain.
				mailboxIdRowMap.put(mailboxId, mailRow);
				
				//Skip the default value "-1"
				if(!upn.equals("-1")){
					// UPNs are stored in lower case. A null UPN throws at the equals check above.
					tempMailboxUPNMailboxIdMap.put(upn.toLowerCase(), mailboxId);
				}
				
				// Recipient entries, the email-to-id map and the display name map all need both an
				// email and a legacy DN; a mailbox lacking either gets none of them.
				if(mail != null && legacyExchDN != null){
					Properties prop = new Properties();
					prop.put("mail", mail);
					// The Recipient type is "MonitorMailbox" only when RECIPIENT_TYPE_DETAILS
					// equals the monitoring-mailbox value. Every other value, including the
					// default 0, gives "Mailbox".
					if(recipientTypeDetail.equals(549755813888L)){ //Monitoring Mailbox
						prop.put("type", "MonitorMailbox");
					}
					else{
					prop.put("type", "Mailbox");
					}
					// Finds this mailbox's server among the Servers rows already in dao. If none
					// matches, the Recipient is built without serverName and a message is printed.
					c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), r.get("SERVER_ID"), 0);
					Row rw = dao.getRow("Servers", c);
					if (rw != null) {
						prop.put("serverName", rw.get("SERVER_NAME"));
					}
					else{
						System.out.println("Error retrieving SERVER_NAME for the server with serverId :"+r.get("SERVER_ID"));
					}

					Recipient recip = new Recipient(prop);
					// Both keys are upper-cased, so DN and email lookups match regardless of case
					// when the caller upper-cases its input.
					tempDNMap.put(legacyExchDN.toUpperCase(), mail);
					tempMailMap.put(mail.toUpperCase(), recip);
					tempMailboxEmailMailboxIdMap.put(mail.toUpperCase(), mailboxId);
					tempmailboxIdDisplayNameMap.put(mailboxId, displayName);
				}
				
				//Skip the default value "-1"
				if(!samAccountName.equals("-1") && tempDomainIdNameMap.get(domainId) != null){
					// Example key: NetBIOS name "sales" and account "jdoe" give "SALES|**|JDOE".
					// Mailboxes whose domain is not among the non-deleted domains loaded above
					// are skipped.
					tempSamAccountNameMailboxIdMap.put(tempDomainIdNameMap.get(domainId).toUpperCase()+"|**|"+samAccountName.toUpperCase(), mailboxId);
				}
				
				//Check if the canonical name is not -1
				if(!canonicalName.equals("-1")) {
					// A null CANONICAL_NAME throws at the check above. Otherwise the key is
					// trimmed and lower-cased, so " CN=x " and "cn=x" collide and the later
					// mailbox wins.
					tempCanonicalNameMailboxIdMap.put(canonicalName.trim().toLowerCase(), mailboxId);
				}
				
				//Department id
				if(r.get("DEPARTMENT_ID") != null){
					Long departmentId = (Long)r.get("DEPARTMENT_ID");
					tempMailboxIdDepartmentIdMap.put(mailboxId, departmentId);
				}
				
				// Every mailbox row reaches this line, so mailboxIdDomainIdMap also covers
				// mailboxes left out of the email, UPN and SAM maps.
				tempMailboxIdDomainIdMap.put(mailboxId, domainId);
			}
			
			//Mail Enabled Users:

			sq = new SelectQueryImpl(Table.getTable("MailEnabledUsers"));
			// Reusing the column variables, this query picks the mail-enabled users of the org's
			// non-deleted domains, scoped through the join condition.
			col = Column.getColumn("MailEnabledUsers", "MAILENABLE_GUID");
			col1 = Column.getColumn("MailEnabledUsers", "TARGET_ADDRESS");
			col2 = Column.getColumn("MailEnabledUsers", "LEGACY_EXCHANGE_DN");
			col3 = Column.getColumn("MailEnabledUsers", "DOMAIN_ID");
			col4 = Column.getColumn("Domains", "DOMAIN_ID");
			
			colsList = new ArrayList<Column>();
			colsList.add(col);colsList.add(col1);colsList.add(col2);
			colsList.add(col3);colsList.add(col4);

			sq.addSelectColumns(colsList);
				
			c = new Criteria(Column.getColumn("MailEnabledUsers", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), 0);
			criteria = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, 0));
			join1 = new Join("MailEnabledUsers", "Domains", c.and(criteria), 2);
			sq.addJoin(join1);
			
			dao = per.get(sq);
			it = dao.getRows("MailEnabledUsers");
			while (it.hasNext()) {
				Row r = it.next();
				// Mail users, contacts, groups, public stores, public folders and system objects
				// add only to the two recipient maps and get no mailbox id.
				String mail = (String)r.get("TARGET_ADDRESS");
				String legacyExchDN = (String)r.get("LEGACY_EXCHANGE_DN");
				if(mail != null && legacyExchDN != null){
					Properties prop = new Properties();
					prop.put("mail", mail);
					prop.put("type", "MailUser");

					Recipient recip = new Recipient(prop);
					// A mail user with the same upper-cased DN or email as a mailbox replaces that
					// mailbox's entry, because this section runs later.
					tempDNMap.put(legacyExchDN.toUpperCase(), mail);
					tempMailMap.put(mail.toUpperCase(), recip);
				}
			}

			//Contacts:

			sq = new SelectQueryImpl(Table.getTable("Contacts"));
			col = Column.getColumn("Contacts", "CONTACT_GUID");
			col1 = Column.getColumn("Contacts", "TARGET_ADDRESS");
			col2 = Column.getColumn("Contacts", "LEGACY_EXCHANGE_DN");
			col3 = Column.getColumn("Contacts", "DOMAIN_ID");
			col4 = Column.getColumn("Domains", "DOMAIN_ID");
			col5 = Column.getColumn("Contacts", "DELETED");
			
			colsList = new ArrayList<Column>();
			colsList.add(col);colsList.add(col1);colsList.add(col2);
			colsList.add(col3);colsList.add(col4); colsList.add(col5);

			sq.addSelectColumns(colsList);
			
			c = new Criteria(Column.getColumn("Contacts", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), 0);
			// Deleted contacts are excluded inside the join condition rather than through
			// setCriteria.
			c = c.and(new Criteria(Column.getColumn("Contacts", "DELETED"), false, 0));
			criteria = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, 0));
			join1 = new Join("Contacts", "Domains", c.and(criteria), 2);
			sq.addJoin(join1);
			
			dao = per.get(sq);
			it = dao.getRows("Contacts");
			while (it.hasNext()) {
				Row r = it.next();
				String mail = (String)r.get("TARGET_ADDRESS");
				String legacyExchDN = (String)r.get("LEGACY_EXCHANGE_DN");
				
				if(mail != null && legacyExchDN != null){
					Properties prop = new Properties();
					prop.put("mail", mail);
					prop.put("type", "Contact");

					Recipient recip = new Recipient(prop);
					tempDNMap.put(legacyExchDN.toUpperCase(), mail);
					tempMailMap.put(mail.toUpperCase(), recip);
				}
			}

			//Distribution groups:
			//only groups whose mail nick name is not the default value "-1"

			sq = new SelectQueryImpl(Table.getTable("DistributionGroups"));
			col = Column.getColumn("DistributionGroups", "DIST_GUID");
			col1 = Column.getColumn("DistributionGroups", "DIST_EMAIL");
			col2 = Column.getColumn("DistributionGroups", "LEGACY_EXCHANGE_DN");
			col3 = Column.getColumn("DistributionGroups", "DOMAIN_ID");
			col4 = Column.getColumn("Domains", "DOMAIN_ID");
			col5 = Column.getColumn("DistributionGroups", "MAIL_NICK_NAME");
			col6 = Column.getColumn("DistributionGroups", "DELETED");
			
			colsList = new ArrayList<Column>();
			colsList.add(col);colsList.add(col1);colsList.add(col2);
			colsList.add(col3);colsList.add(col4);colsList.add(col5);colsList.add(col6);

			sq.addSelectColumns(colsList);
			
			c = new Criteria(Column.getColumn("DistributionGroups", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), 0);
			c = c.and(new Criteria(Column.getColumn("DistributionGroups", "MAIL_NICK_NAME"), "-1", 1));
			criteria = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, 0));
			join1 = new Join("DistributionGroups", "Domains", c.and(criteria), 2);
			sq.addJoin(join1);
			
			dao = per.get(sq);
			it = dao.getRows("DistributionGroups");
			while (it.hasNext()) {
				Row r = it.next();
				String mail = (String)r.get("DIST_EMAIL");
				String legacyExchDN = (String)r.get("LEGACY_EXCHANGE_DN");
				if(mail != null && legacyExchDN != null){
					Properties prop = new Properties();
					prop.put("mail", mail);
					prop.put("type", "Group");

					Recipient recip = new Recipient(prop);
					tempDNMap.put(legacyExchDN.toUpperCase(), mail);
					tempMailMap.put(mail.toUpperCase(), recip);
				}
			}
			//Public stores:

			sq = new SelectQueryImpl(Table.getTable("PublicStores"));
			// Public stores reach the org only through StorageGroups and then Servers, and the
			// ORG_ID check sits on the Servers join.
			col = Column.getColumn("PublicStores", "PUBLIC_STORE_ID");
			col1 = Column.getColumn("PublicStores", "PUBLIC_STORE_NAME");
			col2 = Column.getColumn("PublicStores", "PUBLIC_STORE_EMAIL");
			col3 = Column.getColumn("PublicStores", "PUBLIC_STORE_LEGACY_EXCH_DN");
			col4 = Column.getColumn("PublicStores", "STORAGE_ID");
			col5 = Column.getColumn("StorageGroups", "STORAGE_ID");
			col6 = Column.getColumn("StorageGroups", "SERVER_ID");
			col7 = Column.getColumn("Servers", "SERVER_ID");
			col8 = Column.getColumn("Servers", "SERVER_NAME");
			
			colsList = new ArrayList<Column>();
			colsList.add(col);colsList.add(col1);colsList.add(col2);
			colsList.add(col3);colsList.add(col4);colsList.add(col5);
			colsList.add(col6);colsList.add(col7);colsList.add(col8);

			sq.addSelectColumns(colsList);
			
			c = new Criteria(Column.getColumn("PublicStores", "STORAGE_ID"), Column.getColumn("StorageGroups", "STORAGE_ID"), 0);
			join1 = new Join("PublicStores", "StorageGroups", c,  2);
			sq.addJoin(join1);
			c = new Criteria(Column.getColumn("StorageGroups", "SERVER_ID"), Column.getColumn("Servers", "SERVER_ID"), 0);
			criteria = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0);
			join1 = new Join("StorageGroups", "Servers", c.and(criteria), 2);
			sq.addJoin(join1);
			
			dao = per.get(sq);
			it = dao.getRows("PublicStores");
			while (it.hasNext()) {
				Row r = it.next();
				String mail = (String)r.get("PUBLIC_STORE_EMAIL");
				String legacyExchDN = (String)r.get("PUBLIC_STORE_LEGACY_EXCH_DN");
				if(mail != null && legacyExchDN != null){
					Properties prop = new Properties();
					prop.put("mail", mail);
					prop.put("type", "Public Store");

					// The server name is found in two steps within dao: the store's STORAGE_ID
					// gives the storage group row, and that row's SERVER_ID gives the server row.
					// If either row is absent, serverName is left out without a message.
					c = new Criteria(Column.getColumn("StorageGroups", "STORAGE_ID"), r.get("STORAGE_ID"), 0);
					Row rw = dao.getRow("StorageGroups", c);
					if (rw != null) {
						c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), rw.get("SERVER_ID"), 0);
						rw = dao.getRow("Servers", c);
						if (rw != null) {
							prop.put("serverName", rw.get("SERVER_NAME"));
						}
					}

					Recipient recip = new Recipient(prop);
					tempDNMap.put(legacyExchDN.toUpperCase(), mail);
					tempMailMap.put(mail.toUpperCase(), recip);
				}
			}

			//Public folders:

			dao = per.get("PublicFolders", new Criteria(Column.getColumn("PublicFolders", "ORG_ID"), orgId, 0));
			
			// Public folders and, below, system objects are filtered by ORG_ID alone.
			it = dao.getRows("PublicFolders");
			while (it.hasNext()) {
				Row r = it.next();
				String mail = (String)r.get("PUB_FOLDER_EMAIL");
				String legacyExchDN = (String)r.get("LEGACY_EXCHANGE_DN");
				if(mail != null && legacyExchDN != null){
					Properties prop = new Properties();
					prop.put("mail", mail);
					prop.put("type", "Public Folder");

					Recipient recip = new Recipient(prop);
					tempDNMap.put(legacyExchDN.toUpperCase(), mail);
					tempMailMap.put(mail.toUpperCase(), recip);
				}
			}

			//System objects:

			dao = per.get("SystemObjects", new Criteria(Column.getColumn("SystemObjects", "ORG_ID"), orgId, 0));
			
			it = dao.getRows("SystemObjects");
			while (it.hasNext()) {
				Row r = it.next();
				String mail = (String)r.get("SYS_OBJECT_EMAIL");
				String legacyExchDN = (String)r.get("LEGACY_EXCHANGE_DN");
				
				if(mail != null && legacyExchDN != null){
					Properties prop = new Properties();
					prop.put("mail", mail);
					prop.put("type", "System Object");
						// SERVER_NAME comes from the SystemObjects row itself, so no server lookup
						// is needed.
						if(r.get("SERVER_NAME") != null){
							prop.put("serverName", r.get("SERVER_NAME"));
						}
					Recipient recip = new Recipient(prop);
					tempDNMap.put(legacyExchDN.toUpperCase(), mail);
					tempMailMap.put(mail.toUpperCase(), recip);
				}
			}
			
			
			//Exclude the journal mailboxes, i.e. mailboxes referenced as JOURNAL_MAILBOX_DN in the private stores table.
			sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			// The join matches a mailbox whose MAILBOX_DN equals a private store's
			// JOURNAL_MAILBOX_DN, and the criteria restrict it to the org's non-deleted private
			// stores.
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
			Join join = new Join("Mailbox", "PrivateStores", new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"), Column.getColumn("PrivateStores", "JOURNAL_MAILBOX_DN"), 0), 2);

			c = new Criteria(Column.getColumn("PrivateStores", "ORG_ID"), orgId, 0);
			c = c.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, 0));
			c = c.and(new Criteria(Column.getColumn("PrivateStores", "JOURNAL_MAILBOX_DN"), null, 3));
			sq.addJoin(join);
			sq.setCriteria(c);
			dao = per.get(sq);
			it = dao.getRows("Mailbox");
			while (it.hasNext()) {
				Row r = it.next();
				String mail = (String)r.get("MAILBOX_EMAIL");
				// Only recipientMailMap loses the entry; recipientDNMap, mailboxEmailMailboxIdMap
				// and the other mailbox maps keep it. A null MAILBOX_EMAIL throws here.
				tempMailMap.remove(mail.toUpperCase());// we might already have this entry here as above Mailbox entry as well
			}
			
			
			/*
			 * Populate the Dc id-Domain name map.
			 * Dc id -> Domain Netbios Name (or Domain Name if there is none)
			 */
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Domains"));
			sql.addSelectColumn(Column.getColumn("Domains", "DOMAIN_ID"));
			sql.addSelectColumn(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"));
			sql.addSelectColumn(Column.getColumn("Domains", "DOMAIN_NAME"));
			sql.addSelectColumn(Column.getColumn("Domains", "DELETED"));
			sql.addSelectColumn(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"));
			sql.addSelectColumn(Column.getColumn("DomainController", "DOMAIN_ID"));
			// Joining DomainController returns both tables in one query, and the per-domain filter
			// below picks each domain's controllers from that result.
			Join join11 = new Join("Domains", "DomainController", new String[] {"DOMAIN_ID"}, new String[] {"DOMAIN_ID"}, 2);
			sql.addJoin(join11);
			Criteria cri = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0);
			cri = cri.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, 0));
			sql.setCriteria(cri);
			dao = per.get(sql);
			if(dao != null){
				it = dao.getRows("Domains");
                    		while (it.hasNext()) {
                    		    Row row = it.next();
                    		    Long domainId = (Long)row.get("DOMAIN_ID");
                    		    // Unlike setDomainIdNameMap, only a null NetBIOS name falls back
                    		    // to DOMAIN_NAME; an empty string is kept as the name.
                    		    String name=(row.get("DOMAIN_NETBIOS_NAME") != null) ? (String)row.get("DOMAIN_NETBIOS_NAME"):(String)row.get("DOMAIN_NAME");
                    		    cri=new Criteria(Column.getColumn("DomainController", "DOMAIN_ID"),domainId,0);
                    		    // Example: domain 5 with no NetBIOS name and DOMAIN_NAME
                    		    // sales.local, served by controllers 11 and 12, yields 11 and 12
                    		    // both mapping to sales.local.
                    		    Iterator<Row> dcIt = dao.getRows("DomainController",cri);
                    		    while(dcIt.hasNext()){
                    			Row r = dcIt.next();
                    			tempDcIdDomainNameMap.put((Long)r.get("DOMAIN_CONTROLLER_ID"),name);
                    		    }
                    		}
			}
                  
			
			// These assignments run only after every query above has succeeded. An exception
			// anywhere leaves these fields unchanged, though mailboxIdRowMap may already hold rows
			// from this run.
			recipientDNMap = tempDNMap;
			recipientMailMap = tempMailMap;
			domainRelativeNameIDMap = tempDomainRelativeNameIDMap;
			mailboxUPNMailboxIdMap = tempMailboxUPNMailboxIdMap;
			mailboxEmailMailboxIdMap = tempMailboxEmailMailboxIdMap;
			samAccountNameMailboxIdMap = tempSamAccountNameMailboxIdMap;
			mailboxIdDomainIdMap = tempMailboxIdDomainIdMap;
			mailboxIdDepartmentIdMap  = tempMailboxIdDepartmentIdMap;
			recipientPolicyDomainList = tempRecipientPolicyDomainList;
			mailboxIdDisplayNameMap = tempmailboxIdDisplayNameMap;
			canonicalNameMailboxIdMap = tempCanonicalNameMailboxIdMap;
			dcIdDomainNameMap = tempDcIdDomainNameMap;
			domainNameNetBiosName = tempDomainNameNetBiosName;
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the connector GUID-to-name map for orgId with no DELETED filter. Unlike the other
	 * set methods it does not take the instance lock, but the single assignment at the end still
	 * replaces the map in one step.
	 */
	public void setExchangeConnectorMaps(Long orgId) {
		try {
			Map<String, String> tempConnectorGuidNameMap = new HashMap<String, String>();
			Criteria c = new Criteria(Column.getColumn("Connectors", "ORG_ID"), orgId, 0);
			DataObject dao = CommonUtil.getPersistence().get("Connectors", c);
			Iterator<Row> iter = dao.getRows("Connectors");
			while(iter.hasNext()){
				Row row = iter.next();
				String connectorName = (String) row.get("CONNECTOR_NAME");
				String connectorGuid = (String) row.get("CONNECTOR_GUID");
				tempConnectorGuidNameMap.put(connectorGuid,connectorName);
			}
			connectorGuidNameMap = tempConnectorGuidNameMap;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** This is the main method from which all the other
	 * set methods will be called.
	 */
	public synchronized void setExchangeObjMaps(Long orgId) {
		// Each step catches its own exceptions and assigns only its own maps, so a failure in one
		// leaves those maps unchanged while the later steps still run. The SID and domain id maps
		// are not refreshed here; setOwaMap does that.
		setExchangeAdminRouteMaps(orgId);
		setExchangeServerStorageMaps(orgId);
		setExchangeMaps(orgId);
		setExchangeConnectorMaps(orgId);
	}

	/**
	 * Returns null for ids unknown at the last successful setExchangeMaps, which covers every
	 * non-deleted mailbox on the org's servers.
	 */
	public Long getDomainIdFromMbxId(Long mbxId){
		return mailboxIdDomainIdMap.get(mbxId);
	}
      /**
     * Method returns the mailbox id  for the 
     * sid passed as the parameter.
     * @param sid
     * @return mailboxId
     */
    public Long getMbxIdFromSidMap(String sid){
        // Returns null until setSidMbxIdMap has filled the map, or when the SID had no mailbox
        // with a matching GUID.
        return sidMbxIdMap.get(sid);
    }
    
    /**
     * Method returns the domain name for the domainId passed.
     * @param domainId
     * @return domain name
     */
    public String getDomainName(Long domainId){
        // Returns null until setDomainIdNameMap has run, or for a domain that was deleted or
        // belongs to another org.
        return domainIdNameMap.get(domainId);
    }
    
    /**
     * Method to store the AD user's SID to mailbox id map
     * and the domain id to domain name map.
     * @param orgId
     */
    public synchronized void setOwaMap(Long orgId){
        // The instance lock is held across both calls, so no other synchronized refresh can run
        // between them.
        setSidMbxIdMap(orgId);
        setDomainIdNameMap(orgId);
    }
    
    /**
     * Method to populate the sid mailbox id map. For collecting
     * data from ADUsers and Mailbox table for the particular orgId.
     * @param orgId
     */
    public synchronized void setSidMbxIdMap(Long orgId){
        DataObject dao =  null;
        Row adRow = null;
        Row mbxRow = null;        
        Iterator<Row> iter = null;
        try{
        	// Like most refresh methods, this fills a temporary map and replaces the field only
        	// after the query succeeds.
        	Map<String, Long> tempSidMbxIdMap = new HashMap<String, Long>();
        	// The join pairs AD users with mailboxes by USER_GUID = MAILBOX_GUID. Only the ADUsers
        	// side is filtered by org and DELETED.
        	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ADUsers"));
        	sql.addSelectColumn(Column.getColumn("ADUsers", "ADUSER_ID"));
        	sql.addSelectColumn(Column.getColumn("ADUsers", "ORG_ID"));
        	sql.addSelectColumn(Column.getColumn("ADUsers", "USER_GUID"));
        	sql.addSelectColumn(Column.getColumn("ADUsers", "USER_SID"));
        	sql.addSelectColumn(Column.getColumn("ADUsers", "DELETED"));
        	sql.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
        	sql.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_GUID"));
        	Join join = new Join("ADUsers", "Mailbox", new String[] {"USER_GUID"}, new String[] {"MAILBOX_GUID"}, 2);
        	sql.addJoin(join);
        	Criteria cri = new Criteria(Column.getColumn("ADUsers", "ORG_ID"), orgId, 0);
        	cri = cri.and(new Criteria(Column.getColumn("ADUsers", "DELETED"), false, 0));
        	sql.setCriteria(cri);
        	dao = CommonUtil.getPersistence().get(sql);
        	if(dao != null){
        		iter = dao.getRows("ADUsers");
        		while(iter.hasNext()){
        			adRow = iter.next();
        			String userSid = (String)adRow.get("USER_SID");
        			String userGuid = (String)adRow.get("USER_GUID");
        			// For each AD user, the matching Mailbox row is looked up within dao by GUID,
        			// and users without one are skipped.
        			cri = new Criteria(Column.getColumn("Mailbox", "MAILBOX_GUID"), userGuid, 0);
        			mbxRow = dao.getRow("Mailbox", cri);
        			if(mbxRow != null){
        				// Duplicate SIDs keep the mailbox id of the user read last, and a null SID
        				// is accepted as a HashMap key.
        				tempSidMbxIdMap.put(userSid, (Long)mbxRow.get("MAILBOX_ID"));
        			}   			
        		}        		
        	}
        	// If the query returned no DataObject, the field becomes an empty map.
        	sidMbxIdMap = tempSidMbxIdMap;
        }
        catch(Exception ex){
        	ex.printStackTrace();
        }      
    }
    
    /**
     * Method to populate the domain name map. Stores for the 
     * domain row Id the netbios name of the domain, or the
     * domain name if the netbios name is empty
     * @param orgId
     */
    public synchronized void setDomainIdNameMap(Long orgId){
        DataObject dao  = null;
        Row row = null;
        try{
            // The field is replaced only after every row is read, so readers never see a partial
            // map.
            Map<Long, String> tempDomainIdNameMap = new HashMap<Long, String>();
            Criteria cri = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0);
            cri = cri.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, 0));
            dao = CommonUtil.getPersistence().get("Domains", cri);
            Iterator<Row> iter = dao.getRows("Domains");
            while(iter.hasNext()){
                row = iter.next();
                Long domainId = (Long)row.get("DOMAIN_ID");
                String domainName = (String)row.get("DOMAIN_NAME");
                String domainNetBiosName = (String)row.get("DOMAIN_NETBIOS_NAME");
                // Example: a NetBIOS name that is null or "" with DOMAIN_NAME sales.local stores
                // sales.local, while NetBIOS "SALES" is stored as is, with no case change.
                domainNetBiosName = (domainNetBiosName == null || domainNetBiosName.equals("")) ? domainName : domainNetBiosName;
                tempDomainIdNameMap.put(domainId,domainNetBiosName);
            }
            domainIdNameMap = tempDomainIdNameMap;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
