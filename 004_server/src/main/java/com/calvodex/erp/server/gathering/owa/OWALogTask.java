/*
 * Reads one log file of a server from the server data directory, resuming after the line count a
 * previous run stored, and turns its parsed records into delimited dump lines for three
 * DumpWriters labelled OWA, ASYNC and OL. process parses each line with RecordParser and checks
 * that the first record carries the required fields. It then passes every record to
 * checkOWARecords, checkActiveSyncRecords and checkOutlookRecords in that order, so one record may
 * reach several writers. Each check resolves the log user through populateDumpDetails, which also
 * drops monitor mailboxes, and two per-instance sets stop a session being written twice in one
 * run.
 */
package com.calvodex.erp.server.gathering.owa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LogUtil;
import com.calvodex.erp.server.util.Recipient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance covers one file of one server. Its two session sets are never cleared, so a second
 * process call on the same instance treats sessions seen in the first call as already written.
 */
public class OWALogTask {
	private static Logger logger = Logger.getLogger(OWALogTask.class.getName());
	private String owaLogFileName = null;
	private String serverName = null;
	private String parentFolder = null;
	
	/**
	 * Lower-cased OWA session ids already written by this instance; isNewSession adds each new id
	 * and reports a repeated one as not new.
	 */
	private HashSet<String> sessionIdList = null;
	/**
	 * Keys made of username, client address value and session value joined by underscores;
	 * isNewOutlookSession adds a key the first time it is seen.
	 */
	private HashSet<String> outlookSessionList = null;
	private Long orgId = null;
	/**
	 * Set at the start of process and read by getEmailType with an upper-cased email key, so every
	 * check that resolves a user depends on process having loaded it first.
	 */
	private Map<String, Recipient> recipientsEmailMap;
	
	private String nullchar = "";
	
	
	public OWALogTask(String serverName, Long orgId, String owaLogFileName, String parentFolder){
		this.serverName = serverName;
		this.orgId = orgId;
		this.owaLogFileName = owaLogFileName;
		this.parentFolder = parentFolder;
		
		this.sessionIdList = new HashSet<String>();
		this.outlookSessionList = new HashSet<String>();
		// The database's null marker, written into dump fields that have no value, such as a
		// missing department or missing sync details.
		nullchar = DBUtil.getDBNullChar();
		
		logger.log(Level.INFO, this.serverName);
		logger.log(Level.INFO, this.owaLogFileName);
		logger.log(Level.INFO, this.parentFolder);
	}


	/**
	 * Runs the whole import: builds the path, opens the file, sets up the writers and parser,
	 * streams the lines and stores the line count. Any exception is printed and rethrown once the
	 * finally block has closed the reader and every writer that was created.
	 */
	public void process() throws Exception{
		
		BufferedReader reader = null;
		DumpWriter owaWriter = null;
		DumpWriter asyncWriter = null;	
		DumpWriter olWriter = null;
		Hashtable result = null;		
		boolean first = true;
		boolean failed = false;
		int owaRecordCount = 0;
		int asyncRecordCount = 0;
		int outlookRecordCount= 0;
		
		try{	
			// Loaded before any record is read because getEmailType, reached from every
			// populateDumpDetails call, looks mailboxes up in this map.
			recipientsEmailMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getRecipientMailMap();
			QueryGenerator queryGenerator =  QueryGeneratorFactory.getInstance().getQueryGenerator();
			String fileName = "";
			// parentFolder is optional and adds one directory level.
			if(parentFolder != null && !parentFolder.equals("")){
				fileName = System.getProperty("server.dir")+File.separator+"data"+File.separator+this.serverName+File.separator+parentFolder+File.separator+this.owaLogFileName;
			}else{
				fileName = System.getProperty("server.dir")+File.separator+"data"+File.separator+this.serverName+File.separator+this.owaLogFileName;
			}		
			
			// The path goes through SecurityFileUtil with the whitelisted paths before FileReader
			// opens it. An exception here leaves the reader and every writer null, so finally
			// closes nothing.
			reader = new BufferedReader(new FileReader(SecurityFileUtil.getFile(fileName, CommonUtil.getWhiteListedPaths())));
			long serverID = getServerID(this.serverName);	
			
			// Name of the record key that holds the client address, c_ip by default; each check
			// falls back to c_ip for a record that lacks this key.
			String ipField = getCustomHeader(serverID);
			
			// Each writer is fed only by its own check method and flushed after every 200 lines it
			// accepts. Lines after the last full batch stay pending until close in the finally
			// block.
			owaWriter = new DumpWriter(this.serverName,serverID,orgId,"OWA",OWAWriterUtil.getInstance());
			asyncWriter =  new DumpWriter(this.serverName,serverID,orgId,"ASYNC",ASyncWriterUtil.getInstance());
			olWriter =  new DumpWriter(this.serverName,serverID,orgId,"OL",OlWriterUtil.getInstance());
			LogFormat format = ParserRulesPopulator.get_instance().getParserRules();
			RecordParser parser = new RecordParser(format);							
									
			int lineCount = 0;			
			
			String data = null;
			// Number of lines the previous run read from this file for this server and folder; 0
			// means the file is read from the start.
			Long lastParsedLine = LogUtil.getLastParsedLineNum(this.owaLogFileName,this.parentFolder,serverID);
			
			while((data = reader.readLine())!=null){	
				
				// skip lines already parsed in a previous run
				if(lineCount>=lastParsedLine || lastParsedLine==0 || first){
					lineCount++;
				}
				else{
					lineCount++;
					continue;
				}
				
				// Whitespace-only lines are already counted, so they stay in the stored count, but
				// they are never parsed.
				if(data.matches("^\\s*$")){
					continue;
				}
				
				result =  parser.parseRecord(data);
				
				// proceed only if the record was returned properly
				if(result.size() !=0)
				{
					// Only the first record that parses to a non-empty table is checked. While
					// first stays true, the skip test above lets lines through, so an empty parse
					// result moves the check to the next line.
					if(first){
						first = false;
						// Fewer than ten fields, or a missing date, time, cs_username, c_ip,
						// browser_name, browser_version or cs_uri_query, makes the whole run fail
						// with OWAException.
						if(result.size() < 10){
							throw new OWAException(this.serverName);
						}
						else{
							if(result.get("date") == null || result.get("time") == null || result.get("cs_username") == null || result.get("c_ip") == null || result.get("browser_name") == null || result.get("browser_version") == null || result.get("cs_uri_query") == null ){
								throw new OWAException(this.serverName);
							}
						}
						// the first record is read for the layout check even when an earlier run stored it
						if(lineCount <= lastParsedLine){
							continue;
						}
					}
					// The three checks share one Hashtable. checkOWARecords may rewrite
					// browser_version, fillSyncRequestDetails adds sync fields, and each
					// populateDumpDetails call stores DOMAIN_ID, MAILBOX_ID, USER_NAME and
					// DEPT_ID, so later checks see these changes.
					if(checkOWARecords(result,owaWriter,serverID,queryGenerator,ipField)){
						owaRecordCount ++;
						// The counter counts lines written, not lines read. It resets after each
						// flush, so a flush happens at every 200th accepted record.
						if(owaRecordCount == 200){
							owaWriter.flush();
							owaRecordCount = 0;
						}
					}
					if(checkActiveSyncRecords(result,asyncWriter,serverID,queryGenerator,ipField)){
						asyncRecordCount ++;
						if(asyncRecordCount == 200){
							asyncWriter.flush();
							asyncRecordCount = 0;
						}
					}
					if(checkOutlookRecords(result,olWriter,serverID,queryGenerator,ipField)){
						outlookRecordCount ++;
						if(outlookRecordCount == 200){
							olWriter.flush();
							outlookRecordCount = 0;
						}
					}
				}
			}
			// Reached only when the loop ends without an exception, so a failed run keeps the
			// previous count and the next run resumes from there. The stored value is lineCount,
			// every line read from the file in this run, together with a zero Timestamp.
			LogUtil.setLastParsedTimeStamp(new Timestamp(0), lineCount, this.owaLogFileName, this.parentFolder, getServerID(serverName), serverName);
		}
		catch(Exception e){
			// Marks the failure so that finally does not replace this exception with a writer
			// close error.
			failed = true;
			e.printStackTrace();
			throw e;
		}
		finally{
			// A failure to close the reader is only logged and never changes the method's outcome.
			if(reader !=  null){
				try {
					reader.close();
				} catch (IOException e) {
					logger.log(Level.INFO,"unable to close Import reader handle");
				}
			}
			// Writers close in the order OWA, ASYNC, OL; every writer is closed, and the first
			// ModuleException from a close then propagates unless the try block already threw.
			ModuleException closeError = null;
			if(owaWriter !=  null){
				try {
					owaWriter.close();
				} catch (ModuleException me) {
					closeError = me;
				}
			}
			if(asyncWriter !=  null){
				try {
					asyncWriter.close();
				} catch (ModuleException me) {
					if(closeError == null) closeError = me;
				}
			}	
			if(olWriter !=  null){
				try {
					olWriter.close();
				} catch (ModuleException me) {
					if(closeError == null) closeError = me;
				}
			}		
			// When the try block failed, close errors are dropped and the original exception
			// leaves the method; otherwise the first close error is thrown.
			if(closeError != null && !failed){
				throw closeError;
			}
		}
	}

	/**
	 * Writes one OL line per new Outlook session seen on the EWS or Autodiscover stems. Returns
	 * true only when a line was written; a wrong browser name or cookie, a repeated session or an
	 * unresolved user each give false.
	 */
	private boolean checkOutlookRecords(Hashtable result, DumpWriter olWriter, long serverID, QueryGenerator queryGenerator, String ipField) throws Exception {
		String url = null;
		String cookie = null;
		String username = null;
		String outlook = null;
		String uniqueSessionIdentifier = null;
		
		if(result.get("browser_name")!= null) outlook = (String)result.get("browser_name");
		if(result.get("cs(Cookie)")!= null) cookie = (String)result.get("cs(Cookie)");
		
		// All three conditions must hold: browser_name equals the Outlook client name ignoring
		// case, the cookie is present and not "-", and the cookie contains outlooksession in any
		// case.
		if(("Microsoft outlook".equalsIgnoreCase(outlook)) && (cookie != null && !"-".equals(cookie)) && (cookie.toLowerCase().contains("outlooksession"))){
			if(result.get("cs_uri_stem")!= null) url = (String)result.get("cs_uri_stem");
			if(result.get("cs_username")!= null) username = (String)result.get("cs_username");
			// ipField is a parameter copy, so the fallback to c_ip lasts only for this record and
			// this call.
			if(result.get(ipField)==null){
			    ipField = "c_ip";
			}
			// A username of "-" is rejected, and the stem must be exactly /EWS/Exchange.asmx or
			// /Autodiscover/Autodiscover.xml, ignoring case.
			if(!"-".equals(username) && ("/EWS/Exchange.asmx".equalsIgnoreCase(url) || "/Autodiscover/Autodiscover.xml".equalsIgnoreCase(url))){			    
				logger.log(Level.INFO,"cookie length:"+cookie.length());
				// Takes the value of the OutlookSession cookie wherever it stands; e.g.
				// x=y;+OutlookSession="abc1" gives abc1. A record without it is skipped.
				Matcher sessionMatcher = Pattern.compile("(?i)(?:^|[;+ ])OutlookSession=\"?([^\";]*)").matcher(cookie);
				if(!sessionMatcher.find()){
					return false;
				}
				cookie = sessionMatcher.group(1);
				// Because the key joins username, client address value and cookie value, the same
				// cookie from another address or another user counts as a different session.
				uniqueSessionIdentifier = username+"_"+result.get(ipField)+"_"+cookie;
			    // isNewOutlookSession runs first and records the key even when populateDumpDetails
			    // then fails, so later records of an unresolved session are not retried in this
			    // run.
			    if(isNewOutlookSession(uniqueSessionIdentifier) && populateDumpDetails(result,serverID,queryGenerator)){
				String email = (String)EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxRow((Long)result.get("MAILBOX_ID")).get("MAILBOX_EMAIL");
				// browser_version is passed as text to the version mapper, and the office version
				// it returns is written in place of the raw browser version.
				String version = OutlookVersionMapper.get_instance().getOfficeVersion(""+(String)result.get("browser_version"));
				Row olData = new Row("IIS_Outlook_Data");
				// The row only supplies a generated OL_DATA_ID for the dump line; it is not added
				// to any data object here.
				DBUtil.fillGeneratedValues(olData);
				long olDataId = (Long) olData.get("OL_DATA_ID");
				
				// Nine fields in this order: date and time, domain id, user name, client address,
				// version, server id, OL_DATA_ID, session key and mailbox email, separated by the
				// query generator's field delimiter.
				StringBuilder builder = new StringBuilder();
				builder.append(result.get("date")).append(" ").append(result.get("time")).append(queryGenerator.getFieldDelimiter());
			   	builder.append(result.get("DOMAIN_ID")).append(queryGenerator.getFieldDelimiter());
			   	builder.append(result.get("USER_NAME")).append(queryGenerator.getFieldDelimiter());
			   	builder.append(result.get(ipField)).append(queryGenerator.getFieldDelimiter());
			   	builder.append(version).append(queryGenerator.getFieldDelimiter());
			   	builder.append(serverID).append(queryGenerator.getFieldDelimiter());
			   	builder.append(olDataId).append(queryGenerator.getFieldDelimiter());
			   	builder.append(uniqueSessionIdentifier).append(queryGenerator.getFieldDelimiter());
			   	builder.append(email);
			   	olWriter.write(builder.toString());
				return true;	
		   	}
		 }
	    	return false; 
	   }
	    return false;
   }

	/**
	 * Adds the key and returns true on first sight; every later call with the same key on this
	 * instance returns false.
	 */
	private boolean isNewOutlookSession(String uniqueSessionIdentifier) {
		if(outlookSessionList.contains(uniqueSessionIdentifier)){
			return false;
		}else{
		outlookSessionList.add(uniqueSessionIdentifier);
		return true;
		}
	}

	/**
	 * Writes one ASYNC line for each successful ActiveSync Sync, SmartReply, SmartForward or
	 * SendMail request by a named user whose mailbox resolves. It keeps no session set, so
	 * repeated requests each produce a line.
	 */
	private boolean checkActiveSyncRecords(Hashtable result,
			DumpWriter asyncWriter, Long serverID, QueryGenerator queryGenerator, String ipField) throws Exception {
		String status = "";
		String url = "";
		String cookie = "";
		String username = "";
		
		
		// Missing fields default to empty strings, so the string comparisons below never see null.
		if(result.get("sc_status") != null) status = (String)result.get("sc_status");
		if(result.get("cs_uri_stem") != null) url = (String)result.get("cs_uri_stem");
		if(result.get("cs(Cookie)") != null) cookie = (String)result.get("cs(Cookie)");
		if(result.get("cs_username") != null) username = (String)result.get("cs_username");
		if(result.get(ipField)==null){
		    ipField = "c_ip";
		}
			
		// Empty and "-" usernames are skipped before the request is examined.
		if(!username.equals("") && !username.equals("-")){
			if(fillSyncRequestDetails(result,cookie,status,url)){
				if(populateDumpDetails(result,serverID,queryGenerator)){
					// Thirteen fields ending with the client address; SYNC_FOLDER, FILTER_TYPE,
					// SYNC_TYPE and IS_MAIL were stored by fillSyncRequestDetails.
					StringBuilder builder = new StringBuilder();
					builder.append(result.get("date")).append(" ").append(result.get("time")).append(queryGenerator.getFieldDelimiter());
				   	builder.append(result.get("USER_NAME")).append(queryGenerator.getFieldDelimiter());
				   	builder.append(result.get("active_deviceType")).append(queryGenerator.getFieldDelimiter());
				   	builder.append(result.get("active_deviceId")).append(queryGenerator.getFieldDelimiter());
				   	builder.append(result.get("active_cmd")).append(queryGenerator.getFieldDelimiter());
				   	builder.append(result.get("SYNC_FOLDER")).append(queryGenerator.getFieldDelimiter());
				   	builder.append(result.get("FILTER_TYPE")).append(queryGenerator.getFieldDelimiter());
				   	builder.append(result.get("SYNC_TYPE")).append(queryGenerator.getFieldDelimiter());
				   	builder.append(result.get("IS_MAIL")).append(queryGenerator.getFieldDelimiter());
				   	builder.append(result.get("MAILBOX_ID")).append(queryGenerator.getFieldDelimiter());
				   	builder.append(result.get("DOMAIN_ID")).append(queryGenerator.getFieldDelimiter());
				   	builder.append(serverID).append(queryGenerator.getFieldDelimiter());
				   	builder.append(result.get(ipField));
					asyncWriter.write(builder.toString());
					return true;
			   	}
			 }
		}
		return false;
	}

	/**
	 * Writes one OWA line per new web session, which needs a named user, a request that
	 * isNewSession accepts and a mailbox that populateDumpDetails resolves.
	 */
	private boolean checkOWARecords(Hashtable result, DumpWriter owaWriter, Long serverID, QueryGenerator queryGenerator, String ipField) throws Exception {
		String status = "";
		String url = "";
		String urlQuery = "";
		String cookie = "";
		String tridentVersion = "";
		String username ="";
		
		if(result.get("sc_status") != null) status = (String)result.get("sc_status");
		if(result.get("cs_uri_stem") != null) url = (String)result.get("cs_uri_stem");
		if(result.get("cs_uri_query") != null) urlQuery = (String)result.get("cs_uri_query");
		if(result.get("cs(Cookie)") != null) cookie = (String)result.get("cs(Cookie)");
		// When the parser produced a trident_version key, browser_version is rewritten from the
		// engine version to the browser version, e.g. 7.0 becomes 11.0, and other values stay as
		// they are. The change is stored in the shared record, so the later checks see it too.
		if(result.containsKey("trident_version")){
			tridentVersion = (String)result.get("browser_version");
			if(tridentVersion!= null && tridentVersion!= ""){
				if(tridentVersion.equalsIgnoreCase("4.0"))
					result.put("browser_version","8.0");
				else if(tridentVersion.equalsIgnoreCase("5.0"))
					result.put("browser_version","9.0");
				else if(tridentVersion.equalsIgnoreCase("6.0"))
					result.put("browser_version","10.0");
				else if(tridentVersion.equalsIgnoreCase("7.0"))
					result.put("browser_version","11.0");
			}
		}
		
		if(result.get("cs_username") != null) username = (String)result.get("cs_username");
		if(result.get(ipField)==null){
		    ipField = "c_ip";
		}
		// Empty and "-" usernames never count as sessions.
		if(!username.equals("") && !username.equals("-")){ 
			if(isNewSession(cookie,status,url,urlQuery,result)){
				if(populateDumpDetails(result,serverID,queryGenerator)){	
					StringBuilder builder = new StringBuilder();
					builder.append(result.get("date")).append(" ").append(result.get("time")).append(queryGenerator.getFieldDelimiter());
				   	builder.append(result.get("DOMAIN_ID")).append(queryGenerator.getFieldDelimiter());
				   	builder.append(result.get("USER_NAME")).append(queryGenerator.getFieldDelimiter());
				   	builder.append(result.get(ipField)).append(queryGenerator.getFieldDelimiter());
				   	builder.append(result.get("browser_name")).append(queryGenerator.getFieldDelimiter());
				   	builder.append(result.get("browser_version")).append(queryGenerator.getFieldDelimiter());
				   	builder.append(result.get("DEPT_ID")).append(queryGenerator.getFieldDelimiter());
				   	builder.append(serverID);
				   	owaWriter.write(builder.toString());
					return true;
			   	}
			 }
		}
		return false;
	}

	/**
	 * Decides whether a request is a countable ActiveSync request and, if so, stores SYNC_FOLDER,
	 * FILTER_TYPE, SYNC_TYPE and IS_MAIL in the record. IS_MAIL is the database boolean for true
	 * only for SmartReply, SmartForward and SendMail; any other command returns false.
	 */
	private boolean fillSyncRequestDetails(Hashtable result, String cookie, String status, String url) {
		QueryGenerator queryGenerator =  QueryGeneratorFactory.getInstance().getQueryGenerator();
		// only successful ActiveSync requests with a command are considered
		if ( status.equals("200") && url.startsWith("/Microsoft-Server-ActiveSync") ) {
			if ( result.get("active_cmd") != null ){
				String[] keyValues = new String[] {"SYNC_FOLDER", "FILTER_TYPE", "SYNC_TYPE"};				
				String cmd = result.get("active_cmd").toString();
				
				// A Sync with no active_log still counts, with the three sync fields set to
				// nullchar.
				if ( cmd.equalsIgnoreCase("Sync") ) {
					if ( result.get("active_log") == null ) {
						for (int i=0; i < 3; i++) {
							result.put(keyValues[i], nullchar);
						}				
						result.put("IS_MAIL", queryGenerator.getDBBooleanValue("false"));
						return true;
					}
					else {					
						String log = result.get("active_log").toString();
						// A Sync whose log contains _Error: skips to the final return false, so
						// failed syncs are not written.
						Pattern errPattern = Pattern.compile("_Error:([^:]*)");
						Matcher errMatcher = errPattern.matcher(log);
						if ( !errMatcher.find() ) {
							// Each pattern fills its field or leaves nullchar; e.g. a log holding
							// _Ty:Em_Filt3_St:S_ gives SYNC_FOLDER Em, FILTER_TYPE 3 and SYNC_TYPE
							// S. The _St: value needs a trailing underscore to match.
							String[] patterns = {"_Ty:([^_]*)_", "_Filt([\\d]*)_", "_St:([^_]*)_"};
							for (int i=0; i < 3; i++) {
								Pattern pattern = Pattern.compile(patterns[i]);
								Matcher matcher = pattern.matcher(log);								
								if ( matcher.find() ) {
									result.put(keyValues[i], matcher.group(1));
								}
								else {
									result.put(keyValues[i], nullchar);
								}
							}				
							result.put("IS_MAIL", queryGenerator.getDBBooleanValue("false"));
							return true;
						}						
					}
				}
				else if ( cmd.equalsIgnoreCase("SmartReply") || cmd.equalsIgnoreCase("SmartForward") || cmd.equalsIgnoreCase("SendMail") ) {
					// Mail-sending commands carry no sync details, so all three fields are
					// nullchar.
					for (int i=0; i < 3; i++) {
						result.put(keyValues[i], nullchar);
					}			
					result.put("IS_MAIL", queryGenerator.getDBBooleanValue("true"));
					return true;
				}
			}			
		}
		return false;
	}
	/**
	 * Resolves cs_username to a mailbox and stores DOMAIN_ID, MAILBOX_ID, USER_NAME and DEPT_ID,
	 * returning true on success. Lookups run in order: cs_domainName, else userPrincipalName, else
	 * the server's default logon domain, else each NetBIOS name, and then the SID map when no
	 * mailbox was found. A MonitorMailbox recipient returns false at once.
	 */
	private boolean populateDumpDetails(Hashtable result,Long serverID, QueryGenerator queryGenerator) throws Exception {				
		    Long domainID = null;
		    Long departmentID = null;
			Long mailboxID = null;
			String username = (String)result.get("cs_username");
		    // Escaping % and + first makes the decode return the text unchanged, so a name such as
		    // a%2Bb stays a%2Bb instead of becoming a+b.
		    username = username.replaceAll("%", "%25");
		    username = username.replaceAll("\\+", "%2B");
		    username = URLDecoder.decode(username, "UTF-8");
		    
			String domainName = (String)result.get("cs_domainName");
			if(domainName==null){
				String userPrincipalName = (String)result.get("userPrincipalName");
				if(userPrincipalName==null){
					String defaultDomain = getDefaultDomain(serverID);
					if(defaultDomain!=null){
						Map<String, Long> map =  EmpUtil.getInstance().getExchangeObjMaps(orgId).getdomainNameIDMap();
						// Mailbox lookups use the upper-cased user name; domain ids use the
						// lower-cased domain name.
						mailboxID  =  EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxIdFromMap(defaultDomain, username.toUpperCase());
						logger.log(Level.CONFIG, "Default domain name is set "+defaultDomain);
						domainID = map.get(defaultDomain.toLowerCase());
						// Both ids must exist. A mailbox found without a domain id ends resolution
						// with false, because mailboxID is no longer null and the SID fallback
						// below is skipped.
						if(mailboxID!=null && domainID!=null){
							if(getEmailType(mailboxID)==1){
								return false;
							}
							departmentID = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxIdDepartmentIdMap().get(mailboxID);
							result.put("DOMAIN_ID", domainID);
							result.put("MAILBOX_ID", mailboxID);
							// USER_NAME becomes the domain, a backslash and the user name, each
							// part passed through the query generator's escaping.
							result.put("USER_NAME", queryGenerator.escapeCharacters(defaultDomain)+queryGenerator.escapeBackSlash("\\")+queryGenerator.escapeCharacters(username));
							result.put("DEPT_ID", departmentID==null?nullchar:departmentID);
							return true;
						}
					}else{
						Map<String,String> domainNameNetBiosMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getDomainNameNetBiosMap();
						if(domainNameNetBiosMap!=null){
							// The first NetBIOS name that yields both a mailbox id and a domain id
							// wins, so the map's iteration order decides between candidates.
							Iterator netBiosItr = domainNameNetBiosMap.values().iterator();
							while(netBiosItr.hasNext()){
								String netBios = (String)netBiosItr.next();
								if (netBios != null) {
									Map<String, Long> map =  EmpUtil.getInstance().getExchangeObjMaps(orgId).getdomainNameIDMap();
									mailboxID  = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxIdFromMap(netBios, username.toUpperCase());
									domainID = map.get(netBios.toLowerCase());
									if(mailboxID!=null && domainID!=null){
										if(getEmailType(mailboxID)==1){
											return false;
										}
										departmentID = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxIdDepartmentIdMap().get(mailboxID);
										result.put("DOMAIN_ID", domainID);
										result.put("MAILBOX_ID", mailboxID);
										result.put("USER_NAME", queryGenerator.escapeCharacters(netBios)+queryGenerator.escapeBackSlash("\\")+queryGenerator.escapeCharacters(username));
										result.put("DEPT_ID", departmentID==null?nullchar:departmentID);
										return true;
									}
								}
							}
						}
					}
				}else{
					userPrincipalName = userPrincipalName.toLowerCase();
					// The UPN map is keyed in lower case and the email map in upper case; the
					// email map is tried only when the UPN key is absent.
					mailboxID =  EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxUPNMailboxIdMap().get(username.toLowerCase()+"@"+userPrincipalName.toLowerCase());
					if(mailboxID==null){
						mailboxID =  EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxEmailMailboxIdMap().get(username.toUpperCase()+"@"+userPrincipalName.toUpperCase());
					}
					if(mailboxID!=null){
						if(getEmailType(mailboxID)==1){
							return false;
						}
						domainID = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxIdDomainIdMap().get(mailboxID);
						departmentID = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxIdDepartmentIdMap().get(mailboxID);
						// A missing domain id does not fail this branch; it is written as
						// nullchar.
						result.put("DOMAIN_ID", domainID==null?nullchar:domainID);
						result.put("MAILBOX_ID", mailboxID);
						// USER_NAME here uses the raw cs_username, not the decoded and escaped
						// name, joined to the lower-cased principal suffix with @.
						result.put("USER_NAME", result.get("cs_username")+"@"+userPrincipalName);
						result.put("DEPT_ID", departmentID==null?nullchar:departmentID);
						return true;
					}
				}
			}
			else{
				domainID = EmpUtil.getInstance().getExchangeObjMaps(orgId).getdomainNameIDMap().get(domainName.toLowerCase());
				logger.log(Level.CONFIG, "Default domain name is set"+domainName+"\t The domain Id : "+ domainID); 
				mailboxID = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxIdFromMap(domainName, username.toUpperCase());
				if(domainID!=null && mailboxID!=null){
					if(getEmailType(mailboxID)==1){
						return false;
					}
					departmentID = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxIdDepartmentIdMap().get(mailboxID);
					result.put("DOMAIN_ID", domainID);
					result.put("MAILBOX_ID", mailboxID);
					result.put("USER_NAME", queryGenerator.escapeCharacters(domainName)+queryGenerator.escapeBackSlash("\\")+queryGenerator.escapeCharacters(username));
					result.put("DEPT_ID", departmentID==null?nullchar:departmentID);
					return true;
				}
			}
	        // Last resort: the raw cs_username is the key into the SID map, and USER_NAME is built
	        // from the domain name and the mailbox display name instead of the logged name.
	        if (mailboxID == null) {
	        	username = (String) result.get("cs_username");      
	            mailboxID = EmpUtil.getInstance().getOwaMap(orgId).getMbxIdFromSidMap(username);
	            domainID = EmpUtil.getInstance().getExchangeObjMaps(orgId).getDomainIdFromMbxId(mailboxID);
	            if ((domainID != null) && (mailboxID != null)) {
					if (getEmailType(mailboxID) == 1) {
						return false;
					}
					departmentID = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxIdDepartmentIdMap().get(mailboxID);
					String mbxName =  EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxDisplayName(mailboxID);
					domainName = EmpUtil.getInstance().getOwaMap(orgId).getDomainName(domainID);
		            result.put("DOMAIN_ID", domainID);
		            result.put("MAILBOX_ID", mailboxID);
		            result.put("USER_NAME",queryGenerator.escapeCharacters(domainName)+queryGenerator.escapeBackSlash("\\")+queryGenerator.escapeCharacters(mbxName));
	                result.put("DEPT_ID", departmentID == null ? nullchar : departmentID);
		            return true;
		        }
	        }
	        return false;
	}
	

	/**
	 * Returns DEFAULT_LOGON_DOMAIN from the IISServer row with this server id, or null when no row
	 * exists or the column is null.
	 */
	private String getDefaultDomain(long serverID) throws DataAccessException {
		Persistence pers = CommonUtil.getPersistence();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("IISServer"));
	 	Column column =Column.getColumn("IISServer", "*");
	 	sq.addSelectColumn(column);
	 	Criteria crit = new Criteria(Column.getColumn("IISServer", "SERVER_ID"),serverID,QueryConstants.EQUAL);
	 	sq.setCriteria(crit);
	 	DataObject domainDO =   pers.get(sq);
	 	Row rw = domainDO.getRow("IISServer");
	 	if(rw!=null){
	 		return (String)rw.get("DEFAULT_LOGON_DOMAIN");
	 	}
	 	return null;
	}
	
	/**
	 * Decides whether an OWA request starts a session this instance has not seen, and records its
	 * ids. EWS, Autodiscover and rpcproxy stems give false. For stems containing owa or exchange
	 * with a status other than 401, ids come from the cookie, or else from the sessionId query
	 * parameter. Without any id, only four cookie-less 200 request shapes count. Any exception is
	 * printed and treated as not new.
	 */
	private boolean isNewSession(String cookie, String status, String url, String urlQuery, Hashtable result) {		
		try {
			ArrayList<String> sessionIds = new ArrayList<String>();
			if(url.equalsIgnoreCase("/EWS/Exchange.asmx") || url.equalsIgnoreCase("/Autodiscover/Autodiscover.xml") || url.equalsIgnoreCase("/RPC/rpcproxy.dll")){
				return false;
			}
			else if((url.toLowerCase().indexOf("owa") != -1 || url.toLowerCase().indexOf("exchange") != -1) && !status.equals("401")) {
				// Cookie pairs are split on ;+ and a token is kept when it mentions session but is
				// not the OutlookSession cookie, or when it starts with cadata= or usercontext.
				String[] sessionTokens = cookie.split(";\\+");
				for (int i=0; i < sessionTokens.length; i++) {
					if ((!sessionTokens[i].toLowerCase().startsWith("outlooksession") && sessionTokens[i].toLowerCase().indexOf("session") != -1) || sessionTokens[i].toLowerCase().startsWith("cadata=") || sessionTokens[i].toLowerCase().startsWith("usercontext")) {
						// token[1] is the text between the first and second =, cut at any colon;
						// e.g. sessionid=ab12:cd gives ab12.
						String[] token = sessionTokens[i].split("=");
						if (token.length > 1) {
							if (token[1].contains(":")) {
								String[] sessionIdArray = token[1].split(":");
								sessionIds.add(sessionIdArray[0]);
							} else {
								sessionIds.add(token[1]);
							}
						}
					}
				}
				if (sessionIds.size() == 0) {
					Pattern pattern = Pattern.compile("sessionId=([^&]*)");
					Matcher matcher = pattern.matcher(urlQuery);
					if (matcher.find()) {
						sessionIds.add(matcher.group(1));
					}
				}
				if (sessionIds.size() == 0) {
				} else {
					// Every id is checked, and new ones are recorded even when another id is a
					// repeat. A single repeated id makes the request not new, and SESSION_ID holds
					// the last new id.
					boolean retVal = true;
					for (Iterator<String> sessionItr = sessionIds.iterator(); sessionItr.hasNext();) {
						String sessionId = sessionItr.next();
						sessionId = sessionId.toLowerCase();
						if (!sessionIdList.contains(sessionId)) {
							sessionIdList.add(sessionId);
							result.put("SESSION_ID", sessionId);
						} else {
							retVal = false;
						}
					}
					return retVal;
				}
			}
			// These cookie-less matches return true every time without adding to sessionIdList, so
			// each matching request is written; the last one compares the stem case-sensitively.
			if(cookie.equals("") && status.equals("200") && url.equalsIgnoreCase("/exchange/")){
				return true;
			}else if(cookie.equals("") && status.equals("200") && url.equalsIgnoreCase("/owa/Default.aspx") && urlQuery.startsWith("&prfltncy")){
				return true;
			}
			else if(cookie.equals("") && status.equals("200") && url.equalsIgnoreCase("/owa/") && urlQuery.startsWith("&prfltncy")){
				return true;
			}
			else if(cookie.equals("") && status.equals("200") && url.equals("/owa/") && urlQuery.startsWith(";Initial+budget")){
				return true;
			}
			else{
				return false;
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Looks the server up by its upper-cased name. A name missing from the map yields null, and
	 * unboxing it throws NullPointerException, which ends process.
	 */
	private long getServerID(String serverName) {
		EmpUtil empUtil =  EmpUtil.getInstance();
		Map<String,Long> serversNameIDMap = empUtil.getExchangeObjMaps(orgId).getServersNameIDMap();
		long tempServerID = serversNameIDMap.get(serverName.toUpperCase());
		return tempServerID;
	}
	
	/**
	 * Returns 1 only when the mailbox email, upper-cased, maps to a Recipient of type
	 * MonitorMailbox; an unknown email or any other type gives 0.
	 */
	private int getEmailType(Long mailboxID) {
		String email = (String) EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxRow(mailboxID).get("MAILBOX_EMAIL");
		Recipient tempRecipient = recipientsEmailMap.get(email.toUpperCase());
		if ( tempRecipient == null ) {
			return 0;
		}
		String type = tempRecipient.getType();
		if ( type.equals("MonitorMailbox") ) {
			return 1;
		}
		else {
			return 0;
		}		
	}
	public String getCustomHeader(Long serverID){
	    // Used unless advanced logging is enabled for the server, in which case a stored
	    // HEADER_NAMES replaces it.
	    String ipField = "c-ip";
	    try {
		logger.log(Level.INFO,"OWALogTask::getCustomHeader Begins...");
		SelectQuery sqServer = new SelectQueryImpl(Table.getTable("AdvanceIISLoggingDetails"));
		sqServer.addSelectColumn(Column.getColumn("AdvanceIISLoggingDetails", "SERVER_ID"));
		sqServer.addSelectColumn(Column.getColumn("AdvanceIISLoggingDetails", "HEADER_NAMES"));
		Criteria crit  = new Criteria(Column.getColumn("AdvanceIISLoggingDetails", "SERVER_ID"), serverID, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("AdvanceIISLoggingDetails", "ADV_LOGGING_ENABLED_IIS"), true, QueryConstants.EQUAL));
		sqServer.setCriteria(crit);
		DataObject serverDO = CommonUtil.getPersistence().get(sqServer);
		if(serverDO.size("AdvanceIISLoggingDetails") > 0)
		{
		    Row serverRow = serverDO.getRow("AdvanceIISLoggingDetails");
		    ipField = serverRow.get("HEADER_NAMES") != null ? (String)serverRow.get("HEADER_NAMES") : ipField;
		}	
		// Replaces -, +, / and * with underscores, so the default c-ip becomes c_ip, the key the
		// checks read.
		ipField = ipField.replaceAll("-|\\+|\\/|\\*","_");
		logger.log(Level.INFO,"OWALogTask::getCustomHeader - returnValue : "+ipField);
	    }
	    catch (Exception ex) {
		    // On failure, whatever ipField holds is returned, possibly c-ip before replacement;
		    // for any record lacking that key the checks fall back to c_ip.
		    ex.printStackTrace();
	    }
	    return ipField;
	}

}
