package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.gathering.PFAdminPermission;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PFAdminPermissionFileDump extends FileDumpWriter {

	public PFAdminPermissionFileDump(String tableName) {
		super(tableName);
	}

	public void writeData(ArrayList pfMailboxesAL,List<String> columns) {

		try{
			EmpUtil.log(2, "PFAdminPermissionFileDump::writeData() begins ");
			String writeToFile="";
			Iterator pfMailboxesIterator = pfMailboxesAL.iterator();
			String fieldDelimiter = DBUtil.getFieldDelimiter();
			while (pfMailboxesIterator.hasNext())
			{
				PFAdminPermission mb = (PFAdminPermission)pfMailboxesIterator.next();
				writeToFile = "";
				for(int i=0;i<columns.size();i++){
					writeToFile += getPFAdminPermissionFieldValue(columns.get(i), mb);
					if(i!=columns.size()-1){
						writeToFile += fieldDelimiter;
					}
				}
				writeToFile = writeToFile.replaceAll("\\u000A", " ");
				writer.println(writeToFile);
				EmpUtil.log(2, "PFAdminPermissionFileDump::writeData() ends ");
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	private String getPFAdminPermissionFieldValue(String fieldName, PFAdminPermission mb) {

		String retVal="";
		try{	
			String[] ESCAPE_CHARACTERS = {"\\"};
			if(fieldName.equals("PERM_ID"))
				retVal = mb.getPermID().toString();
			else if(fieldName.equals("PUBLIC_FOLDER_ID"))
				retVal = mb.getPublicFolderID().toString();
			else if(fieldName.equals("USER_PFADMINPERMISSION")){
				retVal = mb.getUser(); 
			}else if(fieldName.equals("RIGHTS_ID")){
				 retVal = mb.getAccessRights().toString(); 
			}else if(fieldName.equals("IS_INHERITED")){
				retVal = mb.getIsInherited().toString(); 
			}else if(fieldName.equals("DENY")){
				retVal = mb.getDeny().toString(); 
			}else if(fieldName.equals("ORG_ID")){
				retVal = mb.getOrgID().toString(); 
			}else if(fieldName.equals("SERVER_ID")){
				retVal = mb.getServerID().toString(); 
			}else if(fieldName.equals("DELETED")){
				retVal = "0";
			}else if(fieldName.equals("TIMESTAMP")){
				retVal=mb.getTimestamp();
			}
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			retVal = queryGenerator.getEscapedString(retVal);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
}
