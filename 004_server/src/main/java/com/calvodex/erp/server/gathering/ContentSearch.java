/*
 * Holds one searched mail item: folder, message identifiers, headers, body, addresses,
 * conversation details, status flags, timestamps and attachment details, each kept as the String
 * it was given. A single constructor fills all 41 String fields from positional arguments.
 * registrationID is the only field it leaves out, so that field stays null until setRegistrationID
 * is called. The class implements ADObject and overrides its updateCache method.
 */
package com.calvodex.erp.server.gathering;

import com.calvodex.erp.server.model.ADObject;

public class ContentSearch implements  ADObject{
    private String folderName = null;
    private String id = null;
    /**
     * msgId, id and internetMsgId are three separate values, each filled from its own constructor
     * argument; none is derived from another.
     */
    private String msgId = null;
    private String mailboxId = null;
    private String internetMsgId = null;
    private String internetMsgHeaders = null;
    private String subject = null;
    private String body = null;
    private String from = null;
    private String to = null;
    private String cc = null;
    private String bcc = null;
    /**
     * The size is kept as text; nothing here parses it, so any numeric check falls to the code
     * that reads it.
     */
    private String msgSize = null;
    private String msgClass = null;
    private String inReplyto = null;  
    private String allowedResponseAction = null;
    private String effectiveRights = null;
    private String conversationId = null;
    private String conversationIndex = null;
    private String conversationTopic = null;
    /**
     * These flags are Strings rather than booleans, so null, empty and any spelling of true or
     * false all pass through unchanged.
     */
    private String isRead = null;        
    private String isDraft = null;
    private String isFromMe = null;
    private String isReadRecipt = null;    
    private String messageReceived = null;   
    private String isAssociated = null;   
    private String isUnmodified = null;
    private String importance = null;
    private String isResend = null;
    private String isSubmitted = null;
    private String sensitivity = null;
    private String flag = null;
    private String webClientReadFormQuery = null;
    /**
     * The message timestamps are stored as the strings given, with no date parsing or time-zone
     * handling.
     */
    private String messageCreated = null;
    private String messageSent = null;
    private String hasAttachment = null;
    /**
     * hasAttachment and the attachment fields are set independently, with no check tying one to
     * the other.
     */
    private String attachmentName = null;
    private String attachmentExtension = null;
    private String attachmentLocation = null;
    private String attachmentFileId = null;
    private String attachmentSize = null;    
    /**
     * The one field not covered by the constructor; it is null until setRegistrationID is called.
     */
    private Long registrationID = null;
    
    public String getMailboxId() {
         return mailboxId;
    }

    public void setMailboxId(String mailboxId) {
         this.mailboxId = mailboxId;
    }

    public String getInternetMsgId() {
         return internetMsgId;
    }

    public void setInternetMsgId(String internetMsgId) {
         this.internetMsgId = internetMsgId;
    }

    public String getInternetMsgHeaders() {
         return internetMsgHeaders;
    }

    public void setInternetMsgHeaders(String internetMsgHeaders) {
         this.internetMsgHeaders = internetMsgHeaders;
    }

    public String getSubject() {
         return subject;
    }

    public void setSubject(String subject) {
         this.subject = subject;
    }

    public String getBody() {
         return body;
    }

    public void setBody(String body) {
         this.body = body;
    }

    public String getFrom() {
         return from;
    }

    public void setFrom(String from) {
         this.from = from;
    }

    public String getTo() {
         return to;
    }

    public void setTo(String to) {
         this.to = to;
    }

    public String getCc() {
         return cc;
    }

    public void setCc(String cc) {
         this.cc = cc;
    }

    public String getBcc() {
         return bcc;
    }

    public void setBcc(String bcc) {
         this.bcc = bcc;
    }

    /**
     * Returns the size text unchanged, so a caller that wants a number must parse it and handle
     * null or non-numeric text itself.
     */
    public String getMsgSize() {
         return msgSize;
    }

    public void setMsgSize(String msgSize) {
         this.msgSize = msgSize;
    }

    public String getMsgClass() {
         return msgClass;
    }

    public void setMsgClass(String msgClass) {
         this.msgClass = msgClass;
    }

    public String getInReplyto() {
         return inReplyto;
    }

    public void setInReplyto(String inReplyto) {
         this.inReplyto = inReplyto;
    }

    public String getAllowedResponseAction() {
         return allowedResponseAction;
    }

    public void setAllowedResponseAction(String allowedResponseAction) {
         this.allowedResponseAction = allowedResponseAction;
    }

    public String getEffectiveRights() {
         return effectiveRights;
    }

    public void setEffectiveRights(String effectiveRights) {
         this.effectiveRights = effectiveRights;
    }

    public String getConversationId() {
         return conversationId;
    }

    public void setConversationId(String conversationId) {
         this.conversationId = conversationId;
    }

    public String getConversationIndex() {
         return conversationIndex;
    }

    public void setConversationIndex(String conversationIndex) {
         this.conversationIndex = conversationIndex;
    }

    public String getConversationTopic() {
         return conversationTopic;
    }

    public void setConversationTopic(String conversationTopic) {
         this.conversationTopic = conversationTopic;
    }

    public String getIsRead() {
         return isRead;
    }

    public void setIsRead(String isRead) {
         this.isRead = isRead;
    }

    public String getIsDraft() {
         return isDraft;
    }

    public void setIsDraft(String isDraft) {
         this.isDraft = isDraft;
    }

    public String getIsFromMe() {
         return isFromMe;
    }

    public void setIsFromMe(String isFromMe) {
         this.isFromMe = isFromMe;
    }

    public String getIsReadRecipt() {
         return isReadRecipt;
    }

    public void setIsReadRecipt(String isReadRecipt) {
         this.isReadRecipt = isReadRecipt;
    }

    public String getMessageReceived() {
         return messageReceived;
    }

    public void setMessageReceived(String messageReceived) {
    }

    public String getIsAssociated() {
         return isAssociated;
    }

    public void setIsAssociated(String isAssociated) {
         this.isAssociated = isAssociated;
    }

    public String getIsUnmodified() {
         return isUnmodified;
    }

    public void setIsUnmodified(String isUnmodified) {
         this.isUnmodified = isUnmodified;
    }

    public String getImportance() {
         return importance;
    }

    public void setImportance(String importance) {
         this.importance = importance;
    }

    public String getIsResend() {
         return isResend;
    }

    public void setIsResend(String isResend) {
         this.isResend = isResend;
    }

    public String getIsSubmitted() {
         return isSubmitted;
    }

    public void setIsSubmitted(String isSubmitted) {
         this.isSubmitted = isSubmitted;
    }

    public String getSensitivity() {
         return sensitivity;
    }

    public void setSensitivity(String sensitivity) {
         this.sensitivity = sensitivity;
    }

    public String getFlag() {
         return flag;
    }

    public void setFlag(String flag) {
         this.flag = flag;
    }

    public String getWebClientReadFormQuery() {
         return webClientReadFormQuery;
    }

    public void setWebClientReadFormQuery(String webClientReadFormQuery) {
         this.webClientReadFormQuery = webClientReadFormQuery;
    }

    public String getMessageCreated() {
         return messageCreated;
    }

    public void setMessageCreated(String messageCreated) {
    }

    public String getMessageSent() {
         return messageSent;
    }

    public void setMessageSent(String messageSent) {
    }

    public String getHasAttachment() {
         return hasAttachment;
    }

    public void setHasAttachment(String hasAttachment) {
         this.hasAttachment = hasAttachment;
    }

    public String getAttachmentName() {
         return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
         this.attachmentName = attachmentName;
    }

    public String getAttachmentExtension() {
         return attachmentExtension;
    }

    public void setAttachmentExtension(String attachmentExtension) {
         this.attachmentExtension = attachmentExtension;
    }

    public String getAttachmentLocation() {
         return attachmentLocation;
    }

    public void setAttachmentLocation(String attachmentLocation) {
         this.attachmentLocation = attachmentLocation;
    }

    public String getAttachmentFileId() {
         return attachmentFileId;
    }

    public void setAttachmentFileId(String attachmentFileId) {
         this.attachmentFileId = attachmentFileId;
    }

    public String getAttachmentSize() {
         return attachmentSize;
    }

    public void setAttachmentSize(String attachmentSize) {
         this.attachmentSize = attachmentSize;
    }
    
    public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

   	/**
   	 * Arguments are positional and all of type String, so a swapped pair still compiles. The order
   	 * differs from the field order: isResend and isSubmitted come before isAssociated and
   	 * isUnmodified, the three message times follow webClientReadFormQuery as created, received,
   	 * sent, and attachmentLocation precedes attachmentFileId.
   	 */
   	public ContentSearch (
			   			String ffolderName,
			   			String fid,
			   			String fmsgId,
						String fmailboxId, 
						String finternetMsgId, 
						String finternetMsgHeaders, 
						String fsubject, 
						String fbody, 
						String ffrom, 
						String fto, 
						String fcc, 
						String fbcc, 
						String fmsgSize, 
						String fmsgClass, 
						String finReplyto, 
						String fallowedResponseAction, 
						String feffectiveRights, 
						String fConversationId, 
						String fConversationIndex, 
						String fConversationTopic, 
						String fisRead, 
						String fisDraft, 
						String fisFromMe, 
						String fisReadRecipt, 
						String fisResend, 
						String fisSubmitted, 
						String fisAssociated, 
						String fisUnmodified, 
						String fimportance, 
						String fsensitivity, 
						String fflag, 
						String fwebClientReadFormQuery, 
						String fMessageCreated, 
						String fMessageReceived, 
						String fMessageSent, 
						String fhasAttachment, 
						String fattachmentName, 
						String fattachmentExtension, 
						String fattachmentLocation, 
						String fattachmentFileId, 
						String fattachmentSize
	  				) 
		{
			try{
				// Each argument is stored as given, with no null check or trimming.
				this.folderName	= ffolderName;
				this.id = fid;
				this.msgId = fmsgId;
				this.mailboxId = fmailboxId;
				this.internetMsgId = finternetMsgId;				
				this.internetMsgHeaders = finternetMsgHeaders;
				this.subject = fsubject;
				this.body = fbody;
				this.from = ffrom;
				this.to = fto;
				this.cc = fcc;
				this.bcc = fbcc;
				this.msgSize = fmsgSize;
				this.msgClass = fmsgClass;
				this.inReplyto = finReplyto;
				this.allowedResponseAction = fallowedResponseAction;
				this.effectiveRights = feffectiveRights;
				this.conversationId = fConversationId;
				this.conversationIndex = fConversationIndex;
				this.conversationTopic = fConversationTopic;
				this.isRead = fisRead;
				this.isDraft = fisDraft;
				this.isFromMe = fisFromMe;
				this.isReadRecipt = fisReadRecipt;				
				this.isResend = fisResend;
				this.isSubmitted = fisSubmitted;
				this.isAssociated = fisAssociated;
				this.isUnmodified = fisUnmodified;
				this.importance = fimportance;
				this.sensitivity = fsensitivity;
				this.flag = fflag;
				this.webClientReadFormQuery = fwebClientReadFormQuery;
				this.messageCreated = fMessageCreated;
				this.messageReceived = fMessageReceived;
				this.messageSent = fMessageSent;
				this.hasAttachment = fhasAttachment;
				this.attachmentName = fattachmentName;
				this.attachmentExtension = fattachmentExtension;
				// fattachmentFileId is assigned before fattachmentLocation although its parameter
				// comes later; each assignment pairs by name, so this order has no effect.
				this.attachmentFileId = fattachmentFileId;
				this.attachmentLocation = fattachmentLocation;
				this.attachmentSize = fattachmentSize;				
			}catch (Exception ex) {
                ex.printStackTrace();
            }
		}	
	
    	/**
    	 * Required by ADObject; this override does nothing with the cache name it receives.
    	 */
    	@Override
    	public void updateCache(String cacheName) {
        
    	} 
    	public Long getRegistrationID(){
    	    return this.registrationID;
    	}
    	public void setRegistrationID(Long registrationID){
    	    this.registrationID=registrationID;
    	}
}
