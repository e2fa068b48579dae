package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.gathering.MailboxAutoReply;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class MailboxAutoReplyFileDump extends FileDumpWriter {

	public MailboxAutoReplyFileDump(String tableName) {
		super(tableName);   
	}
	public void writeData(ArrayList mailboxes_AL, List<String> columns) {

		try{
			EmpUtil.log(2, "MailBoxAutoreplyFileDump:starts");
			String writeToFile="";
			Iterator mailboxes_iterator = mailboxes_AL.iterator();
			String fieldDelimiter = DBUtil.getFieldDelimiter();
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			while (mailboxes_iterator.hasNext())
			{
				MailboxAutoReply mb = (MailboxAutoReply)mailboxes_iterator.next();
				writeToFile = "";
				for(int i=0;i<columns.size();i++){
					writeToFile += getAutoReplyConfigurationValue(columns.get(i), mb,queryGenerator);
					if(i!=columns.size()-1){
						writeToFile += fieldDelimiter;
					}
				}
				writeToFile = writeToFile.replaceAll("\\u000A", " ");
				writer.println(writeToFile);
				EmpUtil.log(2, "MailBoxAutoreplyFileDump:ends");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	private String getAutoReplyConfigurationValue(String fieldName, MailboxAutoReply mb,QueryGenerator queryGenerator) {
		String retVal="";
		
			if(fieldName.equals("AUTOREPLYSTATE")){
				retVal=Objects.toString(mb.getAutoReplyState(), "");
			}else if(fieldName.equals("AUTOREPLY_SETTINGS_FLAG")){
				retVal=Objects.toString(mb.getAutoReplyFlag(), "");
			}else if(fieldName.equals("STARTTIME")){
				retVal=Objects.toString(mb.getStartTime(), "");
			}else if(fieldName.equals("ENDTIME")){
				retVal=Objects.toString(mb.getEndTime(), "");
			}else if(fieldName.equals("EXTERNALAUDIENCE")){
				retVal=mb.getExternalAudience();
			}else if(fieldName.equals("IDENTITY")){
				retVal=mb.getIdentity();
			}else if(fieldName.equals("TIMESTAMP")){
				retVal=mb.gettimestamp();
			}else if(fieldName.equals("ORG_ID")){
				retVal=mb.getOrgID().toString();
			}else if(fieldName.equals("DELETED")){
				retVal="0";
			}
			retVal = queryGenerator.getEscapedString(retVal);
			return retVal;
		
	}
}
