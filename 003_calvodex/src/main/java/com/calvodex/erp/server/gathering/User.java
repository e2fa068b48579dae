/*
 * Holds one directory user's identity attributes, filled either from an LDAP-style attribute set
 * or from a Mailbox, plus database ids that are set afterwards through setters. updateCache then
 * publishes the user into three shared lookup caches held by the CacheManager singleton, so the
 * user id must be set before it is called.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.model.ADObject;

import java.util.Hashtable;
import java.util.Properties;

public class User implements ADObject
{
		private String guid;
		private String sid;
		private String domainName;
		private String domainDN;
		private String samAccnt;
		private String dn;
		private boolean isByPassAudit;
		private String cannName;
		private Long orgID;
		private Long user_id;
		private Long regId;  
		private Long domain_id;
		private String dateTime;	
		private Integer deleted;

		/**
		 * Requires distinguishedName to contain DC= and msExchBypassAudit to be a decimal integer.
		 * A DN without DC= makes substring(-1) throw StringIndexOutOfBoundsException, and a
		 * missing or non-numeric audit value makes parseInt throw NumberFormatException.
		 */
		public User( Properties prop ) 
		{
			guid = prop.getProperty( "objectGUID");	
			sid = prop.getProperty( "objectSid");

			samAccnt = prop.getProperty( "sAMAccountName");

			String temp = (String) prop.getProperty( "distinguishedName");

			dn = temp;

			cannName = (String) prop.getProperty( "canonicalName");

			// domainDN is the DN from its first DC= onward, e.g. CN=U1,OU=Sales,DC=corp,DC=local
			// gives DC=corp,DC=local.
			int index = temp.indexOf( "DC=");
			domainDN = temp.substring( index);
			
			int itemp = Integer.parseInt(prop.getProperty("msExchBypassAudit"));
			// Only the exact value 1 enables bypass; 0, 2 or -1 all leave it false.
			if(itemp == 1){
				isByPassAudit = true;
			}
			else{
				isByPassAudit = false;
			}
		}
		
		/**
		 * Copies only guid, account name, sid and domain id; dn, domainDN, names and the other ids
		 * stay null and isByPassAudit stays false.
		 */
		public User( Mailbox mbx )
		{
			guid = mbx.getGuid();
			samAccnt = mbx.getSAMAccountName();
			sid = mbx.getSid();
			domain_id = mbx.getDomainID();
		}
		
		public void setSAMAccountName( String sam)
		{
			samAccnt = sam;
		}
		
		public void setRegistrationID(Long regId){
			this.regId = regId;
		}
		
		public Long getRegistrationID(){
			return this.regId;
		}
		
		public String getDomainDN(){
			return this.domainDN;
		}
		
		public String getSAMAccountName(){
			return this.samAccnt;
		}
		
		public void setCannName( String cann)
		{
			cannName = cann;
		}
		
		public String getCannName()
		{
			return cannName;
		}
		
		public void setDN( String dn)
		{
			this.dn = dn;
		}
		
		public String getDN(){
			return this.dn;
		}
		
		public void setDeleted(Integer deleted){
			this.deleted = deleted;
		}
		
		public Integer getDeleted(){
			return this.deleted;
		}

		public String getDateTime() { return dateTime; }
	    
	    public void setDateTime(String dateTime) { this.dateTime = dateTime; }

		public Long getOrgID() { return orgID; }
    
    	public void setOrgID(Long orgID) { this.orgID = orgID; }
    	
    	public Long getUserId() { return user_id; }
    
    	public void setUserID(Long userID) { this.user_id = userID; }

		public Long getDomainID(){
			return this.domain_id;
		}

		public void setDomainID(Long domainID){
			this.domain_id = domainID;
		}

		public String getGuid() { return guid; }
		
		public String getSid() { return sid; }
		
		
		public String getDomainName()
		{
			return domainName;
		}

		public boolean getIsByPassAudit() 
		{
			return isByPassAudit;
		}

		public void setDomainName(String domainName) 
		{
			this.domainName = domainName;
		}

		@Override
		public void updateCache( String cacheName )
		{
			CacheManager cm = CacheManager.getInstance();
			// Any other cache name leaves every cache untouched. Each cache is fetched, given its
			// entry and written back through updateCache in turn. Hashtable rejects null keys and
			// values, so a null guid or user id throws NullPointerException.
			if( cacheName.equals("AllUserCaches") )
			{
				
				Hashtable ht = null;
				/* GUID vs Attributes */
				Hashtable usersCache = cm.getCache( "UserGUIDCache");
				ht = new Hashtable();
				ht.put("ADUSER_ID",getUserId() );
				usersCache.put( getGuid().toLowerCase(),ht);
				cm.updateCache( "UserGUIDCache", usersCache);
				
				/* Input vs Attributes */
				Hashtable usersInputCache = cm.getCache( "UserInputCache");
				ht = new Hashtable();
				ht.put("ADUSER_ID",getUserId());
				// Domain and account are lowercased together, e.g. CORP and JDoe give
				// corp|**|jdoe; a null domain name becomes the text null in the key.
				String key = getDomainName()+"|**|"+getSAMAccountName();
				key = key.toLowerCase();
				usersInputCache.put( key,ht);
				cm.updateCache( "UserInputCache", usersInputCache);
				String userSid = getSid();
				// A user without a sid gets no SID cache entry; when a sid is present, the domain
				// id must also be non-null for the Hashtable put.
				if(userSid != null)
				{
					/* SID vs Attributes */
					Hashtable usersSidCache = cm.getCache("UserSIDCache");
					ht = new Hashtable();
					ht.put("NAME",getSAMAccountName());
					ht.put("ADUSER_ID",getUserId());
					ht.put("DOMAIN_ID",getDomainID());
					usersSidCache.put(userSid.toLowerCase(), ht);
					cm.updateCache("UserSIDCache", usersSidCache);
				}
			  }
			}
	}
