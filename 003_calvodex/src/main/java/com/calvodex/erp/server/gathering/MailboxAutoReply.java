package com.calvodex.erp.server.gathering;

/**
 * @purpose This is a Bean class to hold the values related to Automatic Reply 
 * and most importantly overwrites the id from its parent class Mailbox obj. 
 */

public class MailboxAutoReply extends Mailbox {

		/**
		 * Every field stays null until a constructor or setter fills it. Nothing here checks the
		 * state or the time strings.
		 */
		private String autoReplyState = null; 
	    private Long autoReplyFlag = null;
		private String startTime = null; 
		private String endTime = null; 
		private String externalAudience = null; 
		private String identity = null;
		private Long mailboxAutoReplySettings_ID = null;
		private String current_datetime = null;
		private Long server_id = null;
		/**
		 * getOrgID and setOrgID in this class read and write this field.
		 */
		private Long orgId = null;
		private Long registration_ID = null;
		private String artimestamp = null;
	   /**
	    * Instantiation of default constructor.
	    */
		public MailboxAutoReply(){
			// The Mailbox no-arg constructor runs first. Every field of this class is left null.
			try{
				this.autoReplyState = null; 
				this.externalAudience = null; 
				this.identity = null;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		/**
		 * @param autoReplyState
		 * @param startTime
		 * @param endTime
		 * @param externalAudience
		 * @param identity
		 * @param orgId
		 */
		public MailboxAutoReply(String autoReplyState, String startTime, String endTime, String externalAudience, String identity, Long orgId){
			// The flag, server ID, registration ID and both timestamp strings stay null here and
			// have to be set through their setters.
			try{
				this.autoReplyState = autoReplyState; 
				this.startTime = startTime;
				this.endTime = endTime;
				this.externalAudience = externalAudience; 
				this.identity = identity; 
				this.orgId = orgId;
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		/**
		 * @return the autoReplyState
		 */
		public String getAutoReplyState() {
			return autoReplyState;
		}
		/**
		 * @return the startTime
		 */
		public String getStartTime() {
			return startTime;
		}
		/**
		 * @return the endTime
		 */
		public String getEndTime() {
			return endTime;
		}
		
		/**
		 * @return the externalAudience
		 */
		public String getExternalAudience() {
			return externalAudience;
		}
		/**
		 * @return the identity
		 */
		public String getIdentity() {
			return identity;
		}
		
		/**
		 * @param autoReplyState the autoReplyState to set
		 */
		public void setAutoReplyState(String autoReplyState) {
			this.autoReplyState = autoReplyState;
		}
		
		/**
		 * @param startTime the startTime to set
		 */
		public void setStartTime(String startTime) {
			this.startTime = startTime;
		}
		/**
		 * @param endTime the endTime to set
		 */
		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}
		
		/**
		 * @param externalAudience the externalAudience to set
		 */
		public void setExternalAudience(String externalAudience) {
			this.externalAudience = externalAudience;
		}
		/**
		 * @param identity the identity to set
		 */
		public void setIdentity(String identity) {
			this.identity = identity;
		}
		/**
		 * @return the server_id
		 */
		public Long getServerID() {
			return server_id;
		}
		/**
		 * @param server_id the server_id to set
		 */
		public void setServerID(Long server_id) {
			this.server_id = server_id;
		}
		/**
		 * @return the orgId
		 */
		public Long getOrgID() {
			return orgId;
		}
		/**
		 * @param orgId the orgId to set
		 */
		public void setOrgID(Long orgId) {
			this.orgId = orgId;
		}
		
		 public void setCurrentDateTime(String current_dateTime) {
				this.current_datetime = current_dateTime;
			}

			public String getCurrentDateTime() {
				return current_datetime;
			}
			public Long getRegistrationID(){return registration_ID;}
			public void setRegistrationID(Long registrationID){this.registration_ID = registrationID;}
			/**
			 * The auto-reply flag is stored apart from the autoReplyState string. Nothing here
			 * keeps the two in step.
			 */
			public Long getAutoReplyFlag() {
				return autoReplyFlag;
			}
			public void setAutoReplyFlag(Long autoReplyFlag) {
				this.autoReplyFlag = autoReplyFlag;
			}
			/**
			 * Stores artimestamp, which is separate from the value set by setCurrentDateTime.
			 */
			public void settimestamp(String timestamp){
				this.artimestamp = timestamp;
			}
			
			public String gettimestamp(){
				return artimestamp;
			}
	}
