/*
 * Keeps one shared credential per O365 username across the process, backed by two static maps: one
 * from username to numeric id and one from id to credential. getO365Credential is the only shown
 * path that creates entries. It looks the username up first without locking and again under a
 * lock, so concurrent callers for the same name share one credential and one id. Lookups by id,
 * lookups by name and deletion all work on the same two maps, so deleting a credential frees its
 * username for a fresh credential with a new id.
 */
package com.calvodex.o365.server.powershell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class O365CredentialProvider {
	
	/**
	 * Username index; each value is a key into UNIQUE_ID_VS_CREDS, and deletion removes both
	 * entries together.
	 */
	private static final ConcurrentHashMap<String,Long>	USERNAME_VS_UNIQUE_ID	=	new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Long,O365Credential> UNIQUE_ID_VS_CREDS =	new ConcurrentHashMap<>();
	
	/**
	 * incrementAndGet makes the first id 1, and ids are not reused while the process runs.
	 */
	private static AtomicLong atomicLong = new AtomicLong();

	/**
	 * Returns the cached credential whenever the username is already known, so the password
	 * argument is only used when a new credential is created; a known user called with a different
	 * password still gets the stored one.
	 */
	public static O365Credential getO365Credential(String username,String password) {
		O365Credential cached = cachedCredential(username);
		if(cached != null) {
			return cached;
		}
		// The second lookup under the lock catches a credential that another thread made after the
		// first check; without it two ids could be issued for one username.
		synchronized(UNIQUE_ID_VS_CREDS) {
			cached = cachedCredential(username);
			if(cached != null) {
				return cached;
			}
			final Long uniqueId = atomicLong.incrementAndGet();
			// The name entry is written before the credential entry, so a lock-free reader may
			// briefly see the id but no credential; cachedCredential then returns null and that
			// reader falls through to the lock, where it waits and finds the finished pair.
			USERNAME_VS_UNIQUE_ID.put(username, uniqueId);
			final O365Credential credential = new O365Credential(username, password, uniqueId);
			UNIQUE_ID_VS_CREDS.put(uniqueId, credential);
			return credential;
		}
	}
	/**
	 * Returns null when the name is unknown or its id has no credential; ConcurrentHashMap rejects
	 * a null key, so a null username throws NullPointerException here.
	 */
	private static O365Credential cachedCredential(String username) {
		final Long uniqueId = USERNAME_VS_UNIQUE_ID.get(username);
		return uniqueId == null ? null : UNIQUE_ID_VS_CREDS.get(uniqueId);
	}
	/**
	 * Unlike the lookup by name, a missing id is an error: it throws InvalidCredentialException
	 * instead of returning null.
	 */
	public static O365Credential getCredentialForUniqueId(Long uniqueId)
	{
		final O365Credential credential = UNIQUE_ID_VS_CREDS.get(uniqueId);
		if(credential == null) {
			//This credential is already deleted or never created.
			throw new InvalidCredentialException();
		}
		return credential;
	}
	public static O365Credential getCredentialForUserName(String userName)
	{
		return cachedCredential(userName);
	}
	public static class InvalidCredentialException extends IllegalStateException {

		@Override
		public String getMessage() {
			return "Credential Not Found";
		}
	}
	

	/**
	 * The flag is set first so holders of this object can see through isDeleted that it has left
	 * the cache; later getO365Credential calls for the same name build a new credential with a new
	 * id.
	 */
	public static void deleteCredentialCache(O365Credential credential)
	{
		credential.isDeleted = true;
		UNIQUE_ID_VS_CREDS.remove(credential.getUniqueId());
		USERNAME_VS_UNIQUE_ID.remove(credential.getUsername());
	}
	public static class O365Credential
	{	
		private Properties				creds;	 
		private Long					uniqueId;
		private HashMap<String,Object>	props					=	new HashMap<>();
		/**
		 * Each set holds session ids that worked with this credential; a success adds the id, a
		 * failure removes it, and the matching isSuccessful check reads membership.
		 */
		private Set<Long> 				successExSessions		=	new HashSet<>();
		private Set<Long>				successMsolSessions		=	new HashSet<>();
		private Set<Long> 				successAzureADSessions	=	new HashSet<>();
		private boolean					isDeleted				=	false;
		/**
		 * Blocks no-argument construction; any call throws IllegalAccessException.
		 */
		private O365Credential()throws Exception {throw new IllegalAccessException("No default constructor for this class");}
		/**
		 * Properties is a Hashtable, so a null username or password makes put throw
		 * NullPointerException.
		 */
		public O365Credential(String 	o365UserName, String o365Password,Long uniqueId) {
			/** Constructor for O365Credential with userName and password
			 * 
			 * @param o365UserName
			 * @param o365Password
			 */			
			this.creds = new Properties();
			creds.put("USER_NAME", o365UserName);
			creds.put("PASSWORD", o365Password);
			this.uniqueId = uniqueId;
		}
		public boolean isDeleted()
		{
			return isDeleted;
		}
		public void addSuccessExSessions(Long sessionId)
		{
			successExSessions.add(sessionId);
		}
		public void addFailureExSession(Long sessionId)
		{
			successExSessions.remove(sessionId);
		}
		public boolean isSuccessfulExSessionBefore(Long sessionId)
		{
			return successExSessions.contains(sessionId);
		}
		public void addSuccessMsolSessions(Long sessionId)
		{
			successMsolSessions.add(sessionId);
		}
		public void addFailureMsolSession(Long sessionId)
		{
			successMsolSessions.remove(sessionId);
		}
		public boolean isSuccessfulMsolSessionBefore(Long sessionId)
		{
			return successMsolSessions.contains(sessionId);
		}
		public void addSuccessAzureADSessions(Long sessionId)
		{
			successAzureADSessions.add(sessionId);
		}
		public void addFailureAzureADSession(Long sessionId)
		{
			successAzureADSessions.remove(sessionId);
		}
		public boolean isSuccessfulAzureADSessionBefore(Long sessionId)
		{
			return successAzureADSessions.contains(sessionId);
		}
		public String getUsername() {
			return creds.getProperty("USER_NAME");
		}
		public String getPassword() {
			return creds.getProperty("PASSWORD");
		}
		/**
		 * Changes only the stored password; the username index still points here, so lookups by
		 * name return this object with the new password.
		 */
		public void setPassword(String passsword) {
			creds.setProperty("PASSWORD", passsword);
		}
		/**
		 * Returns the live Properties object, so changes made through it also change what
		 * getUsername and getPassword return.
		 */
		public Properties getCreds() {
			return creds;
		}
		public Long getUniqueId() {
			return uniqueId;
		}
		public Object setProperty(String property,Object value) {
			return props.put(property, value);
		}
		public Object getProperty(String property) {
			return props.get(property);
		}
		/**
		 * Identity is the unique id alone: two credentials with the same username but different
		 * ids are not equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if(obj == null) {
				return false;
			}
			if(this == obj) {
				return true;
			}
			if(obj instanceof O365Credential) {
				return ((O365Credential)obj).uniqueId.equals(uniqueId);
			}
			return false;
		}
		/**
		 * Narrows the long id to int; ids up to Integer.MAX_VALUE hash to themselves, for example
		 * id 5 gives 5.
		 */
		@Override
		public int hashCode() {
			return uniqueId.intValue();
		}
	}
}
