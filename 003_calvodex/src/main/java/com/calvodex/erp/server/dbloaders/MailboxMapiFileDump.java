package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.gathering.mapi.Mailbox;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MailboxMapiFileDump extends FileDumpWriter {
	
	public MailboxMapiFileDump(String tableName) {
		super(tableName);
	}
	
	@SuppressWarnings("unchecked")
	public void writeData(ArrayList mailboxes_AL , List<String> columns) {

		String writeToFile="";
		String fieldDelimiter = DBUtil.getFieldDelimiter();
		Iterator mailboxes_iterator = mailboxes_AL.iterator();
		
		while (mailboxes_iterator.hasNext())
		{
			Mailbox mb = (Mailbox)mailboxes_iterator.next();
			writeToFile = "";
			for(int i=0;i<columns.size();i++){
				writeToFile += getDistributionGroupFieldValue(columns.get(i), mb);
				if(i!=columns.size()-1){
					writeToFile += fieldDelimiter;
				}
			}	
			writeToFile = writeToFile.replaceAll("\\u000A", " ");
			writer.println(writeToFile);
		}
	}
	
	private String getDistributionGroupFieldValue(String fieldName, Mailbox mb) {
		
		String retVal="";
		if(fieldName.equals("DATE")){
			retVal=mb.getDateMailboxDaily();
		}else if(fieldName.equals("MAILBOX_ID")){
			retVal=mb.getMailboxID().toString();
		}else if(fieldName.equals("COUNT")){
			retVal=mb.getMailboxMessageCount().toString(); 
		}else if(fieldName.equals("SIZE")){
			retVal=mb.getMailboxSize().toString();
		}else if(fieldName.equals("LEGACY_EXCHANGE_DN")){
			retVal=mb.getMailboxLegacyExchangeDN();
		}else if(fieldName.equals("DISPLAY_NAME")){
			retVal=mb.getMailboxDisplayName();
		}else if(fieldName.equals("LAST_LOGON_USER")){
			if(mb.getMailboxLastLogonUser()==null)
				retVal=nullChar;
			else
				retVal=mb.getMailboxLastLogonUser();
		}else if(fieldName.equals("LAST_LOGON_TIME")){
			if(mb.getMailboxLastLogonTime()==null)
				retVal=nullChar;
			else
				retVal=mb.getMailboxLastLogonTime();
		}else if(fieldName.equals("SERVER_ID")){
			 retVal=mb.getServerID().toString(); 
		}else if(fieldName.equals("TIMESTAMP")){
			retVal=mb.getCurrentDateTime();
		}
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		retVal = queryGenerator.getEscapedString(retVal);
		return retVal;
	}
	
}
