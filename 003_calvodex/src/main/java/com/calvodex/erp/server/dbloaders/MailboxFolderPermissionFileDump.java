package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.gathering.MailboxFolderPermission;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MailboxFolderPermissionFileDump extends FileDumpWriter {
	
	public MailboxFolderPermissionFileDump(String tableName) {
		super(tableName);
	}

	public void writeData(ArrayList pfMailboxesAL, List<String> columns) {
		try{
			EmpUtil.log(2, "MailboxFolderPermissionFileDump::writeData() begins ");
			String writeToFile="";
			Iterator pfMailboxesIterator = pfMailboxesAL.iterator();
			String fieldDelimiter = DBUtil.getFieldDelimiter();
			
			while (pfMailboxesIterator.hasNext())
			{
				MailboxFolderPermission mbfp = (MailboxFolderPermission)pfMailboxesIterator.next();
				writeToFile = "";
				for(int i=0;i<columns.size();i++){
					writeToFile += getMailboxFolderPermissionFieldValue(columns.get(i), mbfp);
					if(i!=columns.size()-1)
						writeToFile += fieldDelimiter;
				}
				writeToFile = writeToFile.replaceAll("\\u000A", " ");
				writer.println(writeToFile);
				EmpUtil.log(2, "MailboxFolderPermissionFileDump::writeData() ends ");
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	private String getMailboxFolderPermissionFieldValue(String fieldName, MailboxFolderPermission mbfp) {
		
		String retVal="";
		try{	
			String[] ESCAPE_CHARACTERS = {"\\"};
			if(fieldName.equals("UNIQUE_ID"))
				retVal = mbfp.getUniqueID().toString();
			else if(fieldName.equals("FOLDER_NAME"))
				retVal = escapeValue(mbfp.getFolderName().toString());
			else if(fieldName.equals("MAILBOX_ID"))
				retVal =  mbfp.getMailboxId().toString();
			else if(fieldName.equals("USER_MAILBOXFOLDERPERMISSION")){
				retVal = escapeValue(mbfp.getUser()); 
			}else if(fieldName.equals("ACCESS_RIGHTS")){
				retVal = mbfp.getAccessRights().toString(); 
			}
			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}

	private String escapeValue(String value) {
		return QueryGeneratorFactory.getInstance().getQueryGenerator().getEscapedString(value);
	}
}
