package com.calvodex.erp.server.log;

import java.util.HashSet;

/**
 * Parser class for Microsoft Exchange Server 2010.
 */
public class MsgLogParser2010 extends MsgLogParser2007{

	/**
	 * Default constructor.
	 * @throws Exception Throws an exception if the internal domain list cannot be loaded.
	 */
	public MsgLogParser2010() throws Exception {
		super();
	}

	HashSet<String> mbxRuleMsgId = new HashSet<String>();

	@Override
	protected String getEventID(Object[] tokens) {
		// Token 7 holds the event source and token 8 the event type. Pairs are mapped to the IDs
		// used by the older parsers, and "-1" covers everything that is not mapped.
		String source = (String)tokens[7];
		String eventID = (String)tokens[8];
		if(source.equals("STOREDRIVER") && eventID.equals("RECEIVE")){//NO I18N
			eventID = "1027";
			String customData = tokens.length > 25 ? (String)tokens[25] : "";//NO I18N
			if(customData.contains("S:PurportedSender=")){//NO I18N
				// Plus 18 is the length of "S:PurportedSender=". The sender runs to the next ';'
				// or to the end of the string.
				int fromIndex = customData.indexOf("S:PurportedSender=")+18;//NO I18N
				int toIndex = customData.indexOf(";", fromIndex);//NO I18N
				if(toIndex == -1) {
					toIndex = customData.length();
				}
				String actualSender = customData.substring(fromIndex, toIndex); 				
				// Type 7 is System Object in getEmailType.
				if(getEmailType(actualSender) == 7)
				{
					eventID = "-1";
				}

			}
		}
		else if(source.equals("ROUTING") && eventID.equals("EXPAND")){//NO I18N
			eventID = "1027";
		}
		else if(source.equals("SMTP") && eventID.equals("RECEIVE"))//NO I18N
		{
			eventID = "1019";
		}
		else if(source.equals("STOREDRIVER") && eventID.equals("DELIVER"))//NO I18N
		{
			eventID = "1028";
		}
		else if(source.equals("MAILBOXRULE") && eventID.equals("RECEIVE"))//NO I18N
		{
			String messageID = (String)tokens[16];
			// Only the first mailbox-rule receive per message ID counts. The set is never cleared,
			// so this applies across every file this instance parses.
			if(mbxRuleMsgId.contains(messageID)){
				eventID = "-1";
			}
			else{
				mbxRuleMsgId.add(messageID);
				eventID = "1027";
			}
		}
		else if(eventID.equals("FAIL"))//NO I18N
		{
			eventID = "550";
		}
		else				
		{
			eventID = "-1";
		}
		return eventID;
	}

	@Override
	protected boolean tokenSize(Object[] tokens){
		// Lines with fewer than 25 tokens are rejected.
		if(tokens.length < 25){
			return false;
		}
		return true;
	}
	@Override
	protected String getMessageID(Object[] tokens) {
		String source = (String)tokens[7];
		String eventID = (String)tokens[8];
		String messageID = (String)tokens[10];
		if(source.equals("MAILBOXRULE") && eventID.equals("RECEIVE")){//NO I18N
			// Mailbox-rule receives are keyed by token 16, the same value getEventID uses to drop
			// repeats.
			messageID = (String)tokens[16];
		}
		return messageID;
	}


}
