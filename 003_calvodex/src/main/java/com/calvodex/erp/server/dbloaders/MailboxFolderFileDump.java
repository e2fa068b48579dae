package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class MailboxFolderFileDump extends FileDumpWriter {
	
	
	public MailboxFolderFileDump(String tableName) {
		super(tableName);
	}
	
	
	
	@SuppressWarnings("unchecked")
	public void writeData(ArrayList mailboxAL, List<String> columns) {
		try{
			EmpUtil.log(1, "MailboxFolderFileDump::writeData() Starts... ");
			String writeToFile="";
			Iterator mailboxIterator = mailboxAL.iterator();
			String fieldDelimiter = DBUtil.getFieldDelimiter();
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			while (mailboxIterator.hasNext())
			{
				Object obj = mailboxIterator.next();
				Hashtable mb = (Hashtable)obj;
				writeToFile = "";
				for(int i=0;i<columns.size();i++){
					writeToFile += getMailboxFolderFieldValue(columns.get(i), mb,queryGenerator);
					if(i!=columns.size()-1){
						writeToFile += fieldDelimiter;
					}
				}	
				writeToFile = writeToFile.replaceAll("\\u000A", " ");
				writer.println(writeToFile);
				EmpUtil.log(1, "MailboxFolderFileDump::writeData() Ends... ");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
		
	private String getMailboxFolderFieldValue(String fieldName, Hashtable mb, QueryGenerator queryGenerator) {
		
		String retVal="";
		try{
				String[] ESCAPE_CHARACTERS = {"\\"};
			
				if(fieldName.equals("MAILBOX_ID")){
				
					retVal = mb.get("MAILBOX_ID").toString();
					
				}else if(fieldName.equals("FOLDER_ID")){
				
					retVal = mb.get("folderuniqueid").toString();
				
				}else if(fieldName.equals("FOLDER_NAME")){
				
					retVal = mb.get("folderdisplayname").toString();
				
				}else if(fieldName.equals("FOLDER_MESSAGE_COUNT")){
				
					retVal = mb.get("TotalItemCount").toString();
				
				}else if(fieldName.equals("FOLDER_SIZE")){
				
					retVal = mb.get("foldersize").toString();
				
				}else if(fieldName.equals("FOLDER_PATH")){
				
					retVal = mb.get("folderpath").toString();
				
				}
				retVal = queryGenerator.getEscapedString(retVal);
			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
}
