package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class MailboxContentFileDump extends FileDumpWriter {
	
	
	public MailboxContentFileDump(String tableName) {
		super(tableName);
	}
	
	
	
	@SuppressWarnings("unchecked")
	public void writeData(ArrayList mailboxAL , List<String> columns) {
		try{

			EmpUtil.log(1, "MailboxContentFileDump::writeData() Starts...");
			String writeToFile="";
			Iterator mailboxIterator = mailboxAL.iterator();
			String fieldDelimiter = DBUtil.getFieldDelimiter();
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			while(mailboxIterator.hasNext())
			{
				Object obj = mailboxIterator.next();
				Hashtable mb = (Hashtable)obj;
				writeToFile = "";
				for(int i=0;i<columns.size();i++){
					writeToFile += getMailboxContentFieldValue(columns.get(i), mb,queryGenerator);
					if(i!=columns.size()-1){
						writeToFile += fieldDelimiter;
					}
				}
				writeToFile = writeToFile.replaceAll("\\u000A", " ");		
				writer.println(writeToFile);
				EmpUtil.log(1, "MailboxContentFileDump::writeData() Ends... ");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	private String getMailboxContentFieldValue(String columnName, Hashtable mb,QueryGenerator queryGenerator) {
		
		String retVal="";
		try{
	
			if(columnName.equals("MSG_ID")){
				
				retVal = mb.get("messageid").toString();
				
			}else if(columnName.equals("MAILBOX_ID")){
				
				retVal = mb.get("MAILBOX_ID").toString();
				
			}else if(columnName.equals("FOLDER_NAME")){
			
				retVal = mb.get("folderdisplayname").toString();
			
			}else if(columnName.equals("MESSAGE_ID")){
				
					if(mb.get("messageInternetId")!=null ){
						retVal = mb.get("messageInternetId").toString();
					}else{
						retVal = "-";
					}
			}else if(columnName.equals("MESSAGE_SUBJECT")){
			
				retVal = mb.get("subject").toString();
			
			}else if(columnName.equals("MESSAGE_FROM")){
				if(mb.get("messagefrom")!=null ){
					retVal = mb.get("messagefrom").toString();
				}else{
					retVal = "-";
				}
			
			}else if(columnName.equals("MESSAGE_TO")){
				
				retVal = mb.get("messageto").toString();
				if(retVal.length() > 2000)
					{
					retVal = retVal.substring(0, 1990) + "...";
					}
				
			}else if(columnName.equals("MESSAGE_CLASS")){
				
				retVal = mb.get("itemclass").toString();
				
			}else if(columnName.equals("MESSAGE_SIZE") || columnName.equals("ITEM_SIZE")){
				
				retVal = mb.get("messagesize").toString();
				
			}else if(columnName.equals("DELIVERY_TIME") || columnName.equals("DATE_TIME_CREATED")){
				
				retVal = getFormatedDate((String) mb.get("deliverytime"));
				
			}else if(columnName.equals("FILE_NAME")){
				
				String totalfilename = null;
				if(mb.get("totalfilename")!=null ){
					totalfilename = mb.get("totalfilename").toString();
					int index = totalfilename.toString().lastIndexOf(".");
		        	if (index == -1)
		        		retVal = totalfilename;
		        	else{ 
		        		totalfilename = totalfilename.toString().substring(0,index);
		        		retVal = totalfilename;
		        	
		        	}
				}else{
					retVal = "-";
				}
			
				
			}else if(columnName.equals("FILE_EXTENSION")){
			
				String totalfilename;
				if(mb.get("totalfilename")!=null){
				  totalfilename = mb.get("totalfilename").toString();
		          int index = totalfilename.toString().lastIndexOf(".");
		          if (index == -1)
		        	  retVal = "";
		          else {
		        	  totalfilename = totalfilename.toString().substring(index+1,totalfilename.length()); 
		     		 retVal = totalfilename;
		          }
				}else{
					retVal = "-";
				}
				
			}else if(columnName.equals("SIZE")){
			  
				if(mb.get("attachmentsize")!=null)
				 	retVal = mb.get("attachmentsize").toString();
				else 
					retVal = "-1";
			
			}else if(columnName.equals("UNIQUE_ID")){
			
				retVal = mb.get("uniqueID").toString();
				
			}else if(columnName.equals("DATE_TIME_RCVD")){
				
				retVal = getFormatedDate((String) mb.get("datetimercvd"));
			
			}else if(columnName.equals("DATE_TIME_SENT")){
				
				retVal = getFormatedDate((String) mb.get("datetimesent"));
			
			}else if(columnName.equals("IN_REPLY_TO")){
				 retVal = (String) mb.get("inreplyto");

                 if (retVal == null || retVal.equals("-"))
                     retVal = "";
			
			}else if(columnName.equals("IS_RCVD")){
				
				retVal = mb.get("receivedBy").toString();
			
			}
			retVal = queryGenerator.getEscapedString(retVal);
	

	}
	catch(Exception ex){
		ex.printStackTrace();
	}
		return retVal;
		}
	private String getFormatedDate(String dateTime){
		try{
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			Date tempDate =  simpleDateFormat.parse(dateTime);
			
			SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
			return outputDateFormat.format(tempDate);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return "";
	}
}
