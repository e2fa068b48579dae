/*
 * Caches per-organization lookup tables read through the persistence layer: ID-to-name maps for
 * administrative groups, routing groups, servers and storage groups, reverse server lookups by
 * name and by legacy DN, domain and UPN lookups, a list of SMTP domains, and recipient maps keyed
 * by legacy DN and by e-mail address. Three synchronized refresh methods each fill local maps from
 * the database and assign them to the volatile fields only after every query in that method has
 * finished, so each field holds either its previous map or a fully built one. setExchangeObjMaps
 * runs the three refreshes for one organization. The getters hand out the assigned map objects
 * themselves.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

@SuppressWarnings("deprecation")
public class ExchangeObjMaps {
	
		   /**
		    * Keyed by ADMIN_ID. The field is replaced wholesale by setExchangeAdminRouteMaps and
		    * nothing in this class writes into the published map.
		    */
		   private volatile Map<Long,String> adminGroupIDNameMap = new HashMap<Long,String>();
		   private volatile Map<Long,String> routeGroupIDNameMap = new HashMap<Long,String>();
		   private volatile Map<Long,String> serversIDNameMap = new HashMap<Long,String>();
		   private volatile Map<Long,String> storageGroupIDNameMap = new HashMap<Long,String>();
		   /**
		    * Keys are SERVER_NAME upper-cased, so a lookup must upper-case the name first.
		    */
		   private volatile Map<String,Long> serversNameIDMap = new HashMap<String,Long>();
		   /**
		    * Keys are SERVER_LEGACY_EXCH_DN upper-cased; servers whose DN is null have no entry
		    * here.
		    */
		   private volatile Map<String,Long> serversDNIDMap = new HashMap<String,Long>();
		   /**
		    * Holds up to two lower-cased keys per domain, NetBIOS name first and then full name,
		    * both mapped to DOMAIN_ID. The LinkedHashMap keeps that insertion order for anyone
		    * iterating it.
		    */
		   private volatile Map<String,Long> domainRelativeNameIDMap = new LinkedHashMap<String,Long>();
		   /**
		    * Lower-cased MAILBOX_UPN to the mailbox's DOMAIN_ID; a UPN equal to the string "-1"
		    * gets no entry.
		    */
		   private volatile Map<String,Long> mailboxUPNDomainIdMap = new HashMap<String,Long>();
	   	   /**
	   	    * Upper-cased domain names from the Domains table plus SMTP domains taken from
	   	    * recipient policies.
	   	    */
	   	   private volatile ArrayList<String> recipientPolicyDomainList = new ArrayList<String>(); 
	   	   /**
	   	    * Null until setExchangeMaps first completes. After that it maps an upper-cased legacy
	   	    * DN to the e-mail address in its stored case.
	   	    */
	   	   private volatile Map<String,String> recipientDNMap;
	   	   /**
	   	    * Null until setExchangeMaps first completes. After that it maps an upper-cased address
	   	    * to a Recipient built from mail, type and, for some sources, serverName.
	   	    */
	   	   private volatile Map<String,Recipient> recipientMailMap;
	   	   
	   	   
	   	   
		   /**
		    * Returns the published map itself, not a copy. A refresh swaps the field rather than
		    * editing this map, so a caller holding the reference keeps seeing the older contents.
		    */
		   public Map<Long, String> getAdminGroupIDNameMap() {
			return adminGroupIDNameMap;
		  }
		   
	       public Map<Long, String> getRouteGroupIDNameMap() {
			return routeGroupIDNameMap;
		  }
	       
	       public Map<Long, String> getServersIDNameMap() {
			return serversIDNameMap;
		  }
	       
	       public Map<Long, String> getStorageGroupIDNameMap() {
			return storageGroupIDNameMap;
		  }
	       
	       public Map<String,Long> getServersNameIDMap() {
	          return serversNameIDMap;
	    }
	       
	       public Map<String,Long> getServersDNIDMap() {
		          return serversDNIDMap;
		    }
	       
	       /**
	        * Returns domainRelativeNameIDMap, keyed by lower-cased NetBIOS and full domain names.
	        */
	       public Map<String, Long> getdomainNameIDMap() {
			return domainRelativeNameIDMap;
	       }
	       
	       public Map<String,Long> getMailboxUPNDomainIdMap() {
			     return mailboxUPNDomainIdMap;
	       }
	       
	       public ArrayList<String> getRecipientPolicyDomainList() {
			     return recipientPolicyDomainList;
	       }
	       
	       /**
	        * Returns null before setExchangeMaps has succeeded once on this instance.
	        */
	       public Map<String,String> getRecipientDNMap()
	       {
	    	   return recipientDNMap;
	       }
	       
	       public Map<String,Recipient> getRecipientMailMap()
	       {
	    	   return  recipientMailMap;
	       }
	       
	       /**
	        * Loads non-deleted administrative and routing groups for orgId and assigns both maps
	        * together at the end. Any exception is printed, and both fields keep their previous
	        * maps.
	        */
	       public synchronized void setExchangeAdminRouteMaps(Long orgId)
	       {

			   Map<Long,String> tempAdminGroupIDNameMap = new HashMap<Long,String>();
		       Map<Long,String> tempRouteGroupIDNameMap = new HashMap<Long,String>();

		       try
		       {
			   Persistence per = null;
			   per = CommonUtil.getPersistence();
			   
			   Criteria c = null;
			   DataObject dao=null;
			   // Both conditions are ANDed: rows must belong to orgId and have DELETED false.
			   c = new Criteria(Column.getColumn("AdministrativeGroups", "ORG_ID"),
						   orgId,0);
			   c = c.and(new Criteria(Column.getColumn("AdministrativeGroups", "DELETED"),
			                		Boolean.valueOf(false),0));
			   dao = per.get("AdministrativeGroups", c);

			   Iterator<Row> adminGroupsIt = dao.getRows("AdministrativeGroups");
			   while(adminGroupsIt.hasNext()){

				   Row adminGroupRow = adminGroupsIt.next();

				   Long adminGroupID = (Long) adminGroupRow.get("ADMIN_ID");
				   String adminGroupName = (String) adminGroupRow.get("ADMIN_NAME");
				   // If two rows share an ADMIN_ID, the later row's name wins.
				   tempAdminGroupIDNameMap.put(adminGroupID, adminGroupName);
			   }

			   c = new Criteria(Column.getColumn("RoutingGroups","ORG_ID"),
		    			orgId,0);
			   c = c.and(new Criteria(Column.getColumn("RoutingGroups","DELETED"),
		       			Boolean.valueOf(false),0));
			   dao = per.get("RoutingGroups",c);

			   Iterator<Row> routeGroupsIt = dao.getRows("RoutingGroups");
			   while(routeGroupsIt.hasNext()){

				   Row routeGroupRow = routeGroupsIt.next();

				   Long routeGroupID = (Long) routeGroupRow.get("ROUTE_ID");
				   String routeGroupName = (String) routeGroupRow.get("ROUTE_NAME");
				   tempRouteGroupIDNameMap.put(routeGroupID, routeGroupName);
			   }

			   // Neither field is assigned unless both queries completed, so the two maps always
			   // come from the same refresh.
			   adminGroupIDNameMap = tempAdminGroupIDNameMap;
			   routeGroupIDNameMap = tempRouteGroupIDNameMap;
		       }
		       catch(Exception e)
		       {
		    	   // The exception is swallowed. Callers get no signal, and the old maps stay in
		    	   // use.
		    	   e.printStackTrace();
		       }
		       
	       }
	   	   
	       /**
	        * Builds four server and storage-group maps from non-deleted rows of orgId and assigns
	        * all four only after both queries succeed.
	        */
	       public synchronized void setExchangeServerStorageMaps(Long orgId)
	       {

	    	   Map<Long,String> tempServersIDNameMap = new HashMap<Long,String>();
		       Map<Long,String> tempStorageGroupIDNameMap = new HashMap<Long,String>();
		       Map<String,Long> tempServersNameIDMap = new HashMap<String,Long>();
		       Map<String,Long> tempServersDNIDMap = new HashMap<String,Long>();

		       try
		       {
			   Persistence per = null;
			   per = CommonUtil.getPersistence();
			   Criteria c = null;
			   DataObject dao=null;
			   c = new Criteria(Column.getColumn("Servers", "ORG_ID"), 
						   orgId, 0);					
			   c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"),
			                		   Boolean.valueOf(false),0));
			   dao = per.get("Servers", c);

			   Iterator<Row> serversIt = dao.getRows("Servers");

			   while(serversIt.hasNext()){

				Row r = serversIt.next();
				String serverName = (String) r.get("SERVER_NAME");
				String serverLegacyExchangeDN = (String) r.get("SERVER_LEGACY_EXCH_DN");
				Long serverID = (Long) r.get("SERVER_ID");

				// A server named "mbx01" is stored as "MBX01" here but kept as "mbx01" in the
				// ID-to-name map. A null SERVER_NAME throws, which abandons the whole refresh.
				tempServersNameIDMap.put(serverName.toUpperCase(), serverID);
				tempServersIDNameMap.put(serverID,serverName);
				// A server with no legacy DN still appears in the name maps, just not in the DN
				// map.
				if(serverLegacyExchangeDN != null)
				    tempServersDNIDMap.put(serverLegacyExchangeDN.toUpperCase(),serverID );
			   }

			   // The storage-group query runs only after the servers were read without error. A
			   // failure here also discards the server maps built above.
			   c =  new Criteria(Column.getColumn("StorageGroups", "ORG_ID"),
					   orgId, 0);
			   c = c.and(new Criteria(Column.getColumn("StorageGroups","DELETED"), 
					   Boolean.valueOf(false), 0));
			   dao = per.get("StorageGroups", c);

			   Iterator<Row> storageGroupsIt = dao.getRows("StorageGroups");

			   while(storageGroupsIt.hasNext()){

			   Row storageGroupRow = storageGroupsIt.next();

			   Long storageGroupID = (Long) storageGroupRow.get("STORAGE_ID");
			   String storageGroupName = (String) storageGroupRow.get("STORAGE_NAME");
			   tempStorageGroupIDNameMap.put(storageGroupID, storageGroupName);
			   }

			   // The four assignments happen together, so the server and storage-group maps never
			   // mix results from different refreshes.
			   serversIDNameMap = tempServersIDNameMap;
			   storageGroupIDNameMap = tempStorageGroupIDNameMap;
			   serversNameIDMap = tempServersNameIDMap;
			   serversDNIDMap = tempServersDNIDMap;
		       }
		       catch(Exception e)
		       {
		    	   e.printStackTrace();
		       }
	       }
	       
	       /**
	        * Rebuilds the domain, UPN, policy-domain and recipient lookups for orgId from nine
	        * queries: Domains, RecipientPolicy and seven recipient sources. All five fields are
	        * assigned at the very end, and an exception anywhere leaves every one of them as it
	        * was.
	        */
	       public synchronized void setExchangeMaps(Long orgId)
	       {	   
	    	   Map<String,String> tempDNMap = new HashMap<String,String>();
	    	   Map<String,Recipient> tempMailMap = new HashMap<String, Recipient>();
	    	   Map<String,Long> tempDomainRelativeNameIDMap = new LinkedHashMap<String,Long>();
	    	   Map<String,Long> tempMailboxUPNDomainIdMap = new HashMap<String,Long>();
		       ArrayList<String> tempRecipientPolicyDomainList = new ArrayList<String>();

		       try
		       {
			   Persistence per = null;
			   per = CommonUtil.getPersistence();
			   Criteria c = null;
			   DataObject dao=null;

			   // Unlike the other refresh methods, this Domains query has no DELETED condition,
			   // only ORG_ID.
			   dao = per.get("Domains", 
			    new Criteria(Column.getColumn("Domains", "ORG_ID"),orgId, 0));

			   Iterator<Row> domainsIt = dao.getRows("Domains");	

			   while(domainsIt.hasNext()){

				   Row r = domainsIt.next();
				   String domainName = (String) r.get("DOMAIN_NAME");
				   // This add does no duplicate check; only the policy-derived names further down
				   // are checked against the list.
				   tempRecipientPolicyDomainList.add(domainName.toUpperCase());
				   long domainId = ((Long) r.get("DOMAIN_ID")).longValue();
				   String domainNetBiosName = (String) r.get("DOMAIN_NETBIOS_NAME");
				   // For NetBIOS NB and name nb.x, both "nb" and "nb.x" map to the same ID. If the
				   // two are equal ignoring case, only one key results. A null NetBIOS name throws
				   // and aborts the refresh.
				   tempDomainRelativeNameIDMap.put(domainNetBiosName.toLowerCase(), domainId);
				   tempDomainRelativeNameIDMap.put(domainName.toLowerCase(),domainId);
			   }   

			   // Recipient policies only add domain names to the list; they touch no map.
			   dao = per.get("RecipientPolicy",
			         new Criteria(Column.getColumn("RecipientPolicy", "ORG_ID"),
			 					  orgId, 0));

			   Iterator<Row> recipPolicyIt = dao.getRows("RecipientPolicy");
			   while(recipPolicyIt.hasNext()){

			       Row r = recipPolicyIt.next();
			       String gatewayProxy = (String) r.get("GATEWAY_PROXY");			
			       if(gatewayProxy != null){
			 			// A value such as "SMTP:@dom1|X400:c=x|smtp:@dom2" splits on '|' into
			 			// three tokens. Only the two with an SMTP prefix, in either case, are
			 			// used, which adds "DOM1" and "DOM2".
			 			StringTokenizer gatewayProxyList = new StringTokenizer(gatewayProxy, "|");
			 			while(gatewayProxyList.hasMoreTokens()){

			 				String emailAddress = gatewayProxyList.nextToken();
			 				if(emailAddress.startsWith("SMTP:") || emailAddress.startsWith("smtp:")){
			 					// A token without '@' gives index -1, so substring(0) keeps the
			 					// whole token; "SMTP:abc" would be listed as "SMTP:ABC".
			 					int index = emailAddress.indexOf("@");
			 					String domainName = emailAddress.substring(index+1);
			 					// contains is a linear scan over the list. It keeps each policy
			 					// domain from being added twice, including names already taken
			 					// from Domains.
			 					if(!tempRecipientPolicyDomainList.contains(domainName.toUpperCase())){
			 						tempRecipientPolicyDomainList.add(domainName.toUpperCase());
			 					}
			 				}
			 			}
			 		}
			       // Disabled proxy addresses are parsed the same way, so their domains enter the
			       // list as well.
			       String disabledGatewayProxy = (String) r.get("DISABLED_GATEWAY_PROXY");
			       if (disabledGatewayProxy != null) {
			    	   StringTokenizer disabledGatewayProxyList = new StringTokenizer(disabledGatewayProxy, "|");
					   while (disabledGatewayProxyList.hasMoreTokens()) {
						   String emailAddress = disabledGatewayProxyList.nextToken();
						   if (emailAddress.startsWith("SMTP:") || emailAddress.startsWith("smtp:")) {
							   int index = emailAddress.indexOf("@");
							   String domainName = emailAddress.substring(index+1);
							   if (!tempRecipientPolicyDomainList.contains(domainName.toUpperCase())) {
								   tempRecipientPolicyDomainList.add(domainName.toUpperCase());
							   }
						   }
					   }
				   }
			   }

			   // Selects mailbox columns together with the server ID and name, so the server name
			   // can be found without a second query.
			   SelectQuery sq =  new SelectQueryImpl(Table.getTable("Mailbox"));

			   Column col=Column.getColumn("Mailbox","MAILBOX_ID");
			   Column col1=Column.getColumn("Mailbox","MAILBOX_EMAIL");
			   Column col2=Column.getColumn("Mailbox","LEGACY_EXCHANGE_DN");
			   Column col3=Column.getColumn("Mailbox","MAILBOX_UPN");
			   Column col4=Column.getColumn("Mailbox","DOMAIN_ID");
			   Column col5=Column.getColumn("Mailbox","SERVER_ID");
		       Column col6 = Column.getColumn("Servers","SERVER_ID");
		       Column col7 = Column.getColumn("Servers","SERVER_NAME");
			
		       List<Column> colsList=new ArrayList<Column>();

		       colsList.add(col);
		       colsList.add(col1);
		       colsList.add(col2);
		       colsList.add(col3);
		       colsList.add(col4);
		       colsList.add(col5);
		       colsList.add(col6);
		       colsList.add(col7);
		       sq.addSelectColumns(colsList);

		       // The join condition pairs each mailbox with its server and requires that server's
		       // ORG_ID to be orgId; the fetched DataObject then holds both Mailbox and Servers
		       // rows.
		       c = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"),
		    		   Column.getColumn("Servers","SERVER_ID"),0 );
		       Criteria criteria = new Criteria(Column.getColumn("Servers","ORG_ID"),
		        		   orgId, 0);

		       Join join1 = new Join("Mailbox","Servers",c.and(criteria),2);
		       sq.addJoin(join1);

		       dao=per.get(sq);

		       Iterator<Row> it=dao.getRows("Mailbox");

		       while(it.hasNext()){
			   Row r=it.next();
		   	   String mail = (String) r.get("MAILBOX_EMAIL");
		   	   String legacyExchDN = (String) r.get("LEGACY_EXCHANGE_DN");
		   	   String upn = (String) r.get("MAILBOX_UPN");
		   	   // A null DOMAIN_ID throws on unboxing and abandons the entire refresh.
		   	   long domainId = ((Long) r.get("DOMAIN_ID")).longValue();
		   	   // Only the put below is conditional. The recipient block that follows runs for
		   	   // every mailbox row whatever its UPN, and a null UPN throws.
		   	   if(!upn.equals("-1"))
		   	      tempMailboxUPNDomainIdMap.put(upn.toLowerCase(), domainId);
		   	      if((mail != null) && (legacyExchDN != null)){
		   		      Properties prop = new Properties();
		   		      prop.put("mail", mail);
		   		      prop.put("type", "Mailbox");
		   		      // Looks up the mailbox's Servers row inside the DataObject already fetched,
		   		      // not in the database.
		   		      c = new Criteria(Column.getColumn("Servers","SERVER_ID"),
		   				          r.get("SERVER_ID"),0 );
		   		      Row rw = dao.getRow("Servers",c);
		   		       if(rw!=null){
		   		    	  prop.put("serverName",rw.get("SERVER_NAME"));
		   		       }
		   		       else{
		   			      // The recipient is still stored, only without a serverName property.
		   			      System.out.println("Error retrieving SERVER_NAME for the server with serverId :"+r.get("SERVER_ID"));
		   		          }
		   		       Recipient recip = new Recipient(prop);
		   		       // The DN map keeps the address in its original case, while the mail map key
		   		       // is upper-cased.
		   		       tempDNMap.put(legacyExchDN.toUpperCase(), mail);
		   		       tempMailMap.put(mail.toUpperCase(), recip);
		   	        }						
		        }

		       // Later sources overwrite earlier entries with the same upper-cased DN or address.
		       // The order Mailbox, MailEnabledUsers, Contacts, DistributionGroups, PublicStores,
		       // PublicFolders, SystemObjects therefore decides which Recipient is kept. Here the
		       // organization is checked through the joined Domains row.
		       sq =  new SelectQueryImpl(Table.getTable("MailEnabledUsers"));
		   	   col=Column.getColumn("MailEnabledUsers","MAILENABLE_ID");
			   col1=Column.getColumn("MailEnabledUsers","TARGET_ADDRESS");
			   col2=Column.getColumn("MailEnabledUsers","LEGACY_EXCHANGE_DN");
			   col3=Column.getColumn("MailEnabledUsers","DOMAIN_ID");
			   col4=Column.getColumn("Domains","DOMAIN_ID");
							
			   colsList=new ArrayList<Column>();

			   colsList.add(col);
			   colsList.add(col1);
			   colsList.add(col2);
			   colsList.add(col3);
			   colsList.add(col4);
			   sq.addSelectColumns(colsList);

			   c = new Criteria(Column.getColumn("MailEnabledUsers", "DOMAIN_ID"),
					   Column.getColumn("Domains","DOMAIN_ID"),0 );
			   criteria = new Criteria(Column.getColumn("Domains","ORG_ID"),
		        		   orgId, 0);

			   join1 = new Join("MailEnabledUsers","Domains",c.and(criteria),2);
			   sq.addJoin(join1);

			   dao=per.get(sq);

			   it=dao.getRows("MailEnabledUsers");

			   while(it.hasNext()){
				   Row r = it.next();
				   String mail = (String) r.get("TARGET_ADDRESS");
				   String legacyExchDN = (String) r.get("LEGACY_EXCHANGE_DN");
				   // Rows missing either the target address or the legacy DN are skipped entirely.
				   if(( mail!= null) && (legacyExchDN != null))
				   {
					   Properties prop = new Properties();
					   prop.put("mail", mail);
					   prop.put("type", "MailUser");
					   Recipient recip = new Recipient(prop);
					   tempDNMap.put(legacyExchDN.toUpperCase(),mail);
					   tempMailMap.put(mail.toUpperCase(), recip);		
				   }				
			   }

		       // Contacts are scoped to orgId through their Domains row, like mail-enabled users,
		       // and carry no server name.
		       sq =  new SelectQueryImpl(Table.getTable("Contacts"));

			   col=Column.getColumn("Contacts","CONTACT_ID");
			   col1=Column.getColumn("Contacts","TARGET_ADDRESS");
			   col2=Column.getColumn("Contacts","LEGACY_EXCHANGE_DN");
			   col3=Column.getColumn("Contacts","DOMAIN_ID");
			   col4=Column.getColumn("Domains","DOMAIN_ID");
							
			   colsList=new ArrayList<Column>();

			   colsList.add(col);
			   colsList.add(col1);
			   colsList.add(col2);
			   colsList.add(col3);
			   colsList.add(col4);
			   sq.addSelectColumns(colsList);

			   c = new Criteria(Column.getColumn("Contacts", "DOMAIN_ID"),
					   Column.getColumn("Domains","DOMAIN_ID"),0 );
			   criteria = new Criteria(Column.getColumn("Domains","ORG_ID"),
		        		   orgId, 0);

			   join1 = new Join("Contacts","Domains",c.and(criteria),2);
			   sq.addJoin(join1);

			   dao=per.get(sq);

			   it=dao.getRows("Contacts");

			   while(it.hasNext()){
				   Row r = it.next();
				   String mail = (String) r.get("TARGET_ADDRESS");
				   String legacyExchDN = (String) r.get("LEGACY_EXCHANGE_DN");
				   if((mail != null) && (legacyExchDN != null)){
					   Properties prop = new Properties();
				       prop.put("mail", mail);
				       prop.put("type", "Contact");
				       Recipient recip = new Recipient(prop);
				       tempDNMap.put(legacyExchDN.toUpperCase(), mail);
				       tempMailMap.put(mail.toUpperCase(), recip);
				   }						
			   }
			     
		       // Distribution groups use DIST_EMAIL as the address and are scoped through Domains.
		       sq =  new SelectQueryImpl(Table.getTable("DistributionGroups"));

			   col=Column.getColumn("DistributionGroups","DIST_GROUP_ID");
			   col1=Column.getColumn("DistributionGroups","DIST_EMAIL");
			   col2=Column.getColumn("DistributionGroups","LEGACY_EXCHANGE_DN");
			   col3=Column.getColumn("DistributionGroups","DOMAIN_ID");
			   col4=Column.getColumn("Domains","DOMAIN_ID");
							
			   colsList=new ArrayList<Column>();

			   colsList.add(col);
			   colsList.add(col1);
			   colsList.add(col2);
			   colsList.add(col3);
			   colsList.add(col4);
			   sq.addSelectColumns(colsList);

			   c = new Criteria(Column.getColumn("DistributionGroups", "DOMAIN_ID"),
					   Column.getColumn("Domains","DOMAIN_ID"),0 );
			   criteria = new Criteria(Column.getColumn("Domains","ORG_ID"),
		        		   orgId, 0);

			   join1 = new Join("DistributionGroups","Domains",c.and(criteria),2);
			   sq.addJoin(join1);

			   dao=per.get(sq);

			   it=dao.getRows("DistributionGroups");

			   while(it.hasNext()){
				   Row r = it.next();
				   String mail = (String) r.get("DIST_EMAIL");
				   String legacyExchDN = (String) r.get("LEGACY_EXCHANGE_DN");
				   if((mail != null) && (legacyExchDN != null)){
					   Properties prop = new Properties();
				       prop.put("mail", mail);
				       prop.put("type", "Group");
				       Recipient recip = new Recipient(prop);
				       tempDNMap.put(legacyExchDN.toUpperCase(), mail);
				       tempMailMap.put(mail.toUpperCase(), recip);
				   }						
			   }
			   
			   // Public stores have no org column used here. They are chained through
			   // StorageGroups to Servers, and the ORG_ID condition sits on the Servers join.
			   sq =  new SelectQueryImpl(Table.getTable("PublicStores"));

			   col=Column.getColumn("PublicStores","PUBLIC_STORE_ID");
			   col1=Column.getColumn("PublicStores","PUBLIC_STORE_NAME");
			   col2=Column.getColumn("PublicStores","PUBLIC_STORE_EMAIL");
			   col3=Column.getColumn("PublicStores","PUBLIC_STORE_LEGACY_EXCH_DN");
			   col4=Column.getColumn("PublicStores","STORAGE_ID");
			   col5=Column.getColumn("StorageGroups","STORAGE_ID");
			   col6=Column.getColumn("StorageGroups","SERVER_ID");
			   col7=Column.getColumn("Servers","SERVER_ID");
			   Column col8=Column.getColumn("Servers","SERVER_NAME");
			   							
			   colsList=new ArrayList<Column>();

			   colsList.add(col);
			   colsList.add(col1);
			   colsList.add(col2);
			   colsList.add(col3);
			   colsList.add(col4);
			   colsList.add(col5);
			   colsList.add(col6);
			   colsList.add(col7);
			   colsList.add(col8);
			   sq.addSelectColumns(colsList);
			   
			   c = new Criteria(Column.getColumn("PublicStores", "STORAGE_ID"),
					   Column.getColumn("StorageGroups","STORAGE_ID"),0 );
			   // This first join carries no org condition; the org check comes only from the
			   // second join onto Servers.
			   join1 = new Join("PublicStores","StorageGroups",c,2);
			   sq.addJoin(join1);
			   
			   c = new Criteria(Column.getColumn("StorageGroups", "SERVER_ID"),
					   Column.getColumn("Servers","SERVER_ID"),0 );
			   criteria = new Criteria(Column.getColumn("Servers","ORG_ID"),
	        		   orgId, 0);

			   join1 = new Join("StorageGroups","Servers",c.and(criteria),2);
			   sq.addJoin(join1);

			   dao=per.get(sq);

			   it=dao.getRows("PublicStores");

			   while(it.hasNext()){
				   Row r = it.next();
				   String mail = (String) r.get("PUBLIC_STORE_EMAIL");
				   String legacyExchDN = (String) r.get("PUBLIC_STORE_LEGACY_EXCH_DN");
				   if((mail != null) && (legacyExchDN != null)){
					   Properties prop = new Properties();
				       prop.put("mail", mail);
				       prop.put("type", "Public Store");
				       // resolve the server name via the store's storage group
				       c = new Criteria(Column.getColumn("StorageGroups","STORAGE_ID"),
				   				          r.get("STORAGE_ID"),0 );
				       // If the storage group or its server row is absent from the fetched
				       // DataObject, the recipient is stored without a serverName and nothing is
				       // printed.
				       Row rw = dao.getRow("StorageGroups",c);
				       if(rw != null){
				    	   c = new Criteria(Column.getColumn("Servers","SERVER_ID"),
             				          rw.get("SERVER_ID"),0 );
				    	   rw = dao.getRow("Servers",c);
				    	   if(rw!=null){
				    		  prop.put("serverName",rw.get("SERVER_NAME"));
				    	   }				
				       }
				       Recipient recip = new Recipient(prop);
				       tempDNMap.put(legacyExchDN.toUpperCase(), mail);
				       tempMailMap.put(mail.toUpperCase(), recip);
				       
				   }						
			   }

			   // Public folders are filtered by their own ORG_ID column and get no server name.
			   dao = per.get("PublicFolders",
			   	   	    new Criteria(Column.getColumn("PublicFolders", "ORG_ID"),
			   	   			         orgId, 0));

			   it = dao.getRows("PublicFolders");

			   while(it.hasNext()){

				   Row r = it.next();
				   String mail = (String) r.get("PUB_FOLDER_EMAIL");
				   String legacyExchDN = (String) r.get("LEGACY_EXCHANGE_DN");
				   if((mail != null) && (legacyExchDN != null)){
					   Properties prop = new Properties();
				       prop.put("mail", mail);
				       prop.put("type", "Public Folder");
				       Recipient recip = new Recipient(prop);
				       tempDNMap.put(legacyExchDN.toUpperCase(), mail);
				       tempMailMap.put(mail.toUpperCase(), recip);
				   }						
			   }
			   
			   // System objects are filtered by their own ORG_ID and read SERVER_NAME from their
			   // own row, so no join is needed.
			   dao = per.get("SystemObjects",
					    new Criteria(Column.getColumn("SystemObjects", "ORG_ID"),
							         orgId, 0));
					   	
					   	it = dao.getRows("SystemObjects");
					   	
					   	while(it.hasNext()){
					   		
					   		Row r = it.next();
					   		String mail = (String) r.get("SYS_OBJECT_EMAIL");
					   		String legacyExchDN = (String) r.get("LEGACY_EXCHANGE_DN");
					   		if((mail != null) && (legacyExchDN != null)){
					   			Properties prop = new Properties();
					   		    prop.put("mail", mail);
					   		    prop.put("type", "System Object");
					   		    if(r.get("SERVER_NAME") != null)
					   		    	 prop.put("serverName", r.get("SERVER_NAME"));
					   		    Recipient recip = new Recipient(prop);
					   		    tempDNMap.put(legacyExchDN.toUpperCase(), mail);
					   		    tempMailMap.put(mail.toUpperCase(), recip);
					   		}
					   }
			   
			   	// All five fields are assigned together, so DN and mail maps always describe the
			   	// same set of recipients.
			   	recipientDNMap = tempDNMap;
			    recipientMailMap = tempMailMap;
			    domainRelativeNameIDMap = tempDomainRelativeNameIDMap;
			    mailboxUPNDomainIdMap = tempMailboxUPNDomainIdMap;
			    recipientPolicyDomainList = tempRecipientPolicyDomainList;
		       }
		       catch(Exception e)
		       {
		    	   e.printStackTrace();
		       }
	       	}
	   	   
	       /**
	        * Runs the three refreshes in order under this object's lock, which the nested
	        * synchronized calls re-enter. Each catches its own exceptions, so a failure in one
	        * still lets the next run and leaves only that method's fields stale.
	        */
	       public synchronized void setExchangeObjMaps(Long orgId)
	       {
	    	
	    	setExchangeAdminRouteMaps(orgId);
	    	setExchangeServerStorageMaps(orgId);
	    	setExchangeMaps(orgId);
	      	
	       }
}
