package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.gathering.ContentSearch;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes content search results (messages) to the allmails temp table, one line per message with
 * the columns ContentSearchListener lists.
 */
public class ContentSearchDump extends FileDumpWriter {

	public ContentSearchDump(String tableName) {
		super(tableName);
	}

	public void writeData(ArrayList messages, List<String> columns) {
		String fieldDelimiter = DBUtil.getFieldDelimiter();
		Iterator iterator = messages.iterator();
		while (iterator.hasNext()) {
			ContentSearch cs = (ContentSearch) iterator.next();
			String writeToFile = "";
			for (int i = 0; i < columns.size(); i++) {
				writeToFile += getContentFieldValue(columns.get(i), cs);
				if (i != columns.size() - 1) {
					writeToFile += fieldDelimiter;
				}
			}
			writeToFile = writeToFile.replaceAll("\\u000A", " ");
			writer.println(writeToFile);
		}
	}

	private String getContentFieldValue(String fieldName, ContentSearch cs) {
		String value = null;
		switch (fieldName) {
		case "ID": value = cs.getId(); break;
		case "FOLDER_NAME": value = cs.getFolderName(); break;
		case "MSG_ID": value = cs.getMsgId(); break;
		case "MAILBOX_ID": value = cs.getMailboxId(); break;
		case "INTERNET_MESSAGE_ID": value = cs.getInternetMsgId(); break;
		case "INTERNET_MESSAGE_HEADERS": value = cs.getInternetMsgHeaders(); break;
		case "SUBJECT": value = cs.getSubject(); break;
		case "BODY": value = cs.getBody(); break;
		case "FROM_RECIPIENTS": value = cs.getFrom(); break;
		case "TO_RECIPIENTS": value = cs.getTo(); break;
		case "CC_RECIPIENTS": value = cs.getCc(); break;
		case "BCC_RECIPIENTS": value = cs.getBcc(); break;
		case "MESSAGE_SIZE": value = cs.getMsgSize(); break;
		case "MESSAGE_CLASS": value = cs.getMsgClass(); break;
		case "IN_REPLYTO": value = cs.getInReplyto(); break;
		case "ALLOWED_RESPONSE_ACTIONS": value = cs.getAllowedResponseAction(); break;
		case "EFFECTIVE_RIGHTS": value = cs.getEffectiveRights(); break;
		case "CONVERSATION_ID": value = cs.getConversationId(); break;
		case "CONVERSATION_INDEX": value = cs.getConversationIndex(); break;
		case "CONVERSATION_TOPIC": value = cs.getConversationTopic(); break;
		case "IS_READ": value = cs.getIsRead(); break;
		case "IS_DRAFT": value = cs.getIsDraft(); break;
		case "IS_FROM_ME": value = cs.getIsFromMe(); break;
		case "IS_READRECIPT_REQUESTED": value = cs.getIsReadRecipt(); break;
		case "IS_RESEND": value = cs.getIsResend(); break;
		case "IS_SUBMITTED": value = cs.getIsSubmitted(); break;
		case "IS_ASSOCIATED": value = cs.getIsAssociated(); break;
		case "IS_UNMODIFIED": value = cs.getIsUnmodified(); break;
		case "IMPORTANCE": value = cs.getImportance(); break;
		case "SENSITIVITY": value = cs.getSensitivity(); break;
		case "FLAG": value = cs.getFlag(); break;
		case "WEBCLIENT_READ_FORM_QUERYSTRING": value = cs.getWebClientReadFormQuery(); break;
		case "DATETIME_CREATED": value = cs.getMessageCreated(); break;
		case "DATETIME_RECEIVED": value = cs.getMessageReceived(); break;
		case "DATATIME_SENT": value = cs.getMessageSent(); break;
		case "HAS_ATTACHMENT": value = cs.getHasAttachment(); break;
		case "FILE_NAME": value = cs.getAttachmentName(); break;
		case "FILE_EXTENSION": value = cs.getAttachmentExtension(); break;
		case "FILE_ID": value = cs.getAttachmentFileId(); break;
		case "FILE_CONTENT_LOCATION": value = cs.getAttachmentLocation(); break;
		case "FILE_SIZE": value = cs.getAttachmentSize(); break;
		default: break;
		}
		// The listener builds the values with String.valueOf, so a missing property arrives as
		// the text "null".
		if (value == null || value.equals("null")) {
			return nullChar;
		}
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		return queryGenerator.getEscapedString(value);
	}
}
