package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.gathering.MailEnabledUser;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;

import java.util.Iterator;
import java.util.List;

public class MailEnabledUserFileDump extends FileDumpWriter {
	
	public MailEnabledUserFileDump(String tableName) {
		super(tableName);
	}
	
	public void writeData(List<MailEnabledUser> mailEnabledUser_AL, List<String> columns) {

		String writeToFile="";
		String fieldDelimiter = DBUtil.getFieldDelimiter();
		Iterator mailEnabledUser_iterator = mailEnabledUser_AL.iterator();
		
		while (mailEnabledUser_iterator.hasNext())
		{
			MailEnabledUser mu = (MailEnabledUser)mailEnabledUser_iterator.next();
			writeToFile = "";
			for(int i=0;i<columns.size();i++){
				writeToFile += getMailEnabledUserFieldValue(columns.get(i),mu);
				if(i!=columns.size()-1){
					writeToFile += fieldDelimiter;
				}
			}	
			writeToFile = writeToFile.replaceAll("\\u000A", " ");
			writer.println(writeToFile);
		}
	}
	
	private String getMailEnabledUserFieldValue(String fieldName, MailEnabledUser mu) {
		
		String retVal="";

		if(fieldName.equals("MAILENABLE_GUID")){
			retVal=mu.getGuid(); 
		}else if(fieldName.equals("MAILENABLE_DISPLAY_NAME")){
			if(mu.getDisplayName() !=null)
			retVal=mu.getDisplayName();
			else
				retVal = nullChar;
		}else if(fieldName.equals("MAILENABLE_EMAIL")){
			if(mu.getMail() != null)
			retVal=mu.getMail();
			else
				retVal = nullChar;
		}else if(fieldName.equals("TARGET_ADDRESS")){
			retVal=DBUtil.trimLengthyCharacters(mu.getTargetAddress(), 255);
		}else if(fieldName.equals("LEGACY_EXCHANGE_DN")){
			if(mu.getLegacyExchDN() != null)
			retVal=DBUtil.trimLengthyCharacters(mu.getLegacyExchDN(), 500);
			else
				retVal = nullChar;
		}else if(fieldName.equals("DOMAIN_ID")){
			retVal=mu.getDomainID().toString(); 
		}else if(fieldName.equals("DELETED")){
			retVal=mu.getDeleted().toString();
		}else if(fieldName.equals("TIMESTAMP")){
			retVal=mu.getDateTime(); 
		}else if(fieldName.equals("ORG_ID")){
			retVal=mu.getOrgID().toString(); 
		}
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		retVal = queryGenerator.getEscapedString(retVal);
		return retVal;
	}		
}
