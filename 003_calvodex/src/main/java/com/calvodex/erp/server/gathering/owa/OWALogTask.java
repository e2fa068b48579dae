/*
 * Turns one IIS log file of an Exchange server into two delimited dump files: one row per new OWA
 * browser session and one per ActiveSync sync or mail-send request. process() parses each line
 * into a field Hashtable with RecordParser and checks the first record's header fields. It then
 * passes the same Hashtable to the OWA check and afterwards to the ActiveSync check, and each adds
 * derived keys before writing. Both checks resolve the user to domain, mailbox and department IDs
 * through the organisation's Exchange object maps, and drop users who are not found and monitor
 * mailboxes. Session IDs already seen are kept in an instance list that is never cleared, so
 * within a file only the first request of a session gives an OWA row.
 */
package com.calvodex.erp.server.gathering.owa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.Recipient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OWALogTask {
	
	private static Logger logger = Logger.getLogger(OWALogTask.class.getName());
	
	private String owaLogFileName = null;
	
	private String serverName = null;
	
	private String parentFolder = null;
	
	/**
	 * Lower-cased session IDs recorded by isNewSession; the list grows over the whole file, so a
	 * later line carrying a seen ID is not counted again.
	 */
	private ArrayList<String> sessionIdList = null;
	
	private Long orgId =  null;
	
	/**
	 * Recipients keyed by upper-cased email, loaded at the start of process(); getEmailType reads
	 * it, so it is null until process() has run.
	 */
	private Map<String, Recipient> recipientsEmailMap;
	
	/**
	 * Replaced in the constructor by DBUtil's null marker, which is written for columns that have
	 * no value (sync details, department or domain ID).
	 */
	private String nullchar = "";
	
	/**
	 * Only stores the arguments; no file is opened until process(). parentFolder may be null or
	 * empty, and then the log is read directly from the server's data folder.
	 */
	public OWALogTask(String serverName, Long orgId, String owaLogFileName, String parentFolder)
	{
		this.serverName = serverName;
		this.orgId = orgId;
		this.owaLogFileName = owaLogFileName;
		this.parentFolder = parentFolder;
		this.sessionIdList = new ArrayList<String>();
		this.nullchar = DBUtil.getDBNullChar();
		
		logger.log(Level.INFO, this.serverName);
		logger.log(Level.INFO, this.owaLogFileName);
		logger.log(Level.INFO, this.parentFolder);
		
	}
	
	
	/**
	 * Method which does the actual Gathering for the OWA module.. reads and parses the OWA source file and fills the OWA & ActiveSync Writers..
	 * */
	public void process() throws Exception
	{
		BufferedReader reader = null;
		OWAWriter owaWriter = null;
		ActiveSyncWriter asyncWriter = null;
		boolean first = true;
		int owaRecordCount =0;
		int asyncRecordCount = 0;
		
		try 
		{
			
			// Loaded before parsing because getEmailType, reached from populateDumpDetails, looks
			// up a recipient in this map for every matched record.
			recipientsEmailMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getRecipientMailMap();
			
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String fileName="";
			// Constructs the reader handle; the file is read from the parent folder when one is given.
			if(parentFolder!=null && !parentFolder.equals(""))
			{
				fileName = System.getProperty("server.dir") + "\\" + "data" + "\\" + serverName + "\\" + parentFolder + "\\" + owaLogFileName;
			}
			else
			{
				fileName = System.getProperty("server.dir")+"\\"+"data"+"\\"+serverName+"\\"+owaLogFileName;
			}
			
			reader = new BufferedReader(new FileReader(fileName));
			// Resolved before the writers are built because both writers stamp this ID into every
			// row; see getServerID for the lookup rule.
			long serverID = getServerID(serverName);
			// OWAWriter turns this into the output file
			// <server.dir>\data\<serverName>_owadata.txt.
			String writerFileName = "owadata"; 
			
			// Construct OWAWriter and ActiveSyncWriter handles
			owaWriter = new OWAWriter(serverName, serverID, orgId, writerFileName,"OWA");
			asyncWriter = new ActiveSyncWriter(serverName, serverID, orgId);
			
			// The parsing rules are fetched once per file and reused for each line.
			LogFormat format = ParserRulesPopulator.get_instance().getParserRules();
			RecordParser parser = new RecordParser(format);
			
			String data; 
			while((data = reader.readLine()) != null) 
			{
				// Pattern is used to remove the empty records from the log file.
				if(data.matches("^\\s*$")) 
					continue;
				// A line that parses to no fields is skipped as well, so 'first' only turns false
				// on a record that has content.
				Hashtable result = parser.parseRecord(data);
				
				if (result.size()==0) 
					continue;
				

				// If log file is first record check whether the header is present or not.
				if (first) {
					first = false;
					// The check runs only once, on the first non-empty parsed record. That record
					// needs at least 10 fields and all seven keys tested below, or OWAException
					// stops the whole file before any row is written.
					if(result.size()<10)
					{	
						throw new OWAException(serverName); // No I18N
					}
					else if(result.get("date")==null || result.get("time")==null || result.get("cs_username")==null || 
					result.get("c_ip")==null || result.get("browser_name")==null || result.get("browser_version")==null || 
					result.get("cs_uri_query")==null)
					{
						throw new OWAException(serverName);
					}
				}
				
				// The OWA check runs first. It may rewrite browser_version and add DOMAIN_ID,
				// MAILBOX_ID, USER_NAME and DEPT_ID to the shared Hashtable, and the ActiveSync
				// check then sees those keys; one line can yield a row in both files.
				if(checkOWARecords(result, owaWriter, serverID, queryGenerator))
				{
					// Each writer is flushed after every 200 rows it accepts. For example, the
					// 200th accepted OWA row triggers a flush and resets the count to 0, and
					// OWAWriter.close() flushes whatever remains.
					if((++owaRecordCount)==200)
					{
						owaWriter.flush();
						owaRecordCount = 0;
					}
				}
				if(checkActiveSyncRecords(result, asyncWriter, serverID, queryGenerator))
				{
					if((++asyncRecordCount)==200)
					{
						asyncWriter.flush();
						asyncRecordCount = 0;
					}
				}
				
			}
		}
		catch(Exception e) 
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			if(reader!=null)
			{
				try 
				{
					// A failure to close the reader is only logged, so the writers below are still
					// closed.
					reader.close();
				} 
				catch(IOException e) 
				{
					logger.log(Level.INFO, "unable to close Import reader handle");
				}
			}
			// An OWA close failure is held back so the ActiveSync writer is still closed; it is
			// thrown only after that close succeeds.
			ModuleException owaCloseError = null;
			if(owaWriter!=null)
			{
				try
				{
					// OWAWriter loads its file into the database inside close(), so this also runs
					// after a parsing failure, with whatever rows had been written.
					owaWriter.close();
				}
				catch(ModuleException me)
				{
					owaCloseError = me;
				}
			}
			if(asyncWriter!=null)
			{
				try
				{
					asyncWriter.close();
				}
				catch(ModuleException me)
				{
					throw me;
				}
			}
			if(owaCloseError!=null)
			{
				throw owaCloseError;
			}
		}
		
	}
	
	/**
	 * This fuction checks and parses the ActiveSyncRecords from the source.
	 * */
	private boolean checkActiveSyncRecords(Hashtable result, ActiveSyncWriter asyncWriter, Long serverID, QueryGenerator queryGenerator) throws Exception
	{
		// Missing fields default to empty strings, so the equality and prefix checks below never
		// see null.
		String status = "";
		String url = "";
		String cookie = "";
		String username = "";
		if ((result.get("sc_status") != null)) 
		{
			status = (String) result.get("sc_status");
		}
		if ((result.get("cs_uri_stem") != null)) 
		{
			url = (String) result.get("cs_uri_stem");
		}
		if((result.get("cs(Cookie)")!=null))
		{
			cookie = (String)result.get("cs(Cookie)");
		}
		if(result.get("cs_username")!=null)
		{
			username = (String)result.get("cs_username");
		}
		
		// The order of the conditions matters. The user must be present and not '-', the IIS
		// anonymous marker. Then fillSyncRequestDetails must accept the request before
		// populateDumpDetails does its map and database lookups, and each step adds keys that the
		// write below reads.
		if (!username.equals("") && !username.equals("-") && fillSyncRequestDetails(result, cookie, status, url) && populateDumpDetails(result, serverID, queryGenerator)) 	
		{
			// Thirteen delimiter-separated columns: timestamp, user, device type, device ID,
			// command, the three sync fields, mail flag, mailbox, domain, server ID and client IP.
			// This order is the row layout of the ActiveSync dump.
			asyncWriter.write(result.get("date")+" "+result.get("time") + queryGenerator.getFieldDelimiter() + result.get("USER_NAME") + queryGenerator.getFieldDelimiter() + result.get("active_deviceType") + queryGenerator.getFieldDelimiter() + result.get("active_deviceId") + queryGenerator.getFieldDelimiter() + result.get("active_cmd") + queryGenerator.getFieldDelimiter() + result.get("SYNC_FOLDER") + queryGenerator.getFieldDelimiter() + result.get("FILTER_TYPE") + queryGenerator.getFieldDelimiter() + result.get("SYNC_TYPE") + queryGenerator.getFieldDelimiter() + result.get("IS_MAIL") + queryGenerator.getFieldDelimiter() + result.get("MAILBOX_ID") + queryGenerator.getFieldDelimiter() + result.get("DOMAIN_ID") + queryGenerator.getFieldDelimiter() + serverID + queryGenerator.getFieldDelimiter() + result.get("c_ip"));
			return true;
		}else
		{
			return false;
		}

	}
	
	/*
	 * This fuction checks and parses the OWARecords from the source.
	 */
	private boolean checkOWARecords(Hashtable result, OWAWriter owaWriter, Long serverID, QueryGenerator queryGenerator) throws Exception
	{

		String status = "";
		String url = "";
		String urlQuery = "";
		String cookie = "";
		String tridentVersion = "";
		String username = "";
		if ((result.get("sc_status") != null)) 
		{
			status = (String) result.get("sc_status");
		}
		if ((result.get("cs_uri_stem") != null)) 
		{
			url = (String) result.get("cs_uri_stem");
		}
		if ((result.get("cs_uri_query") != null))
		{
			urlQuery = (String) result.get("cs_uri_query");
		}
		if((result.get("cs(Cookie)")!=null))
		{
			cookie = (String)result.get("cs(Cookie)");
		}
		
		// Map the Trident version to the equivalent browser version.
		if(result.containsKey("trident_version"))
		{
			tridentVersion = (String)result.get("trident_version");
			if(tridentVersion!=null && tridentVersion!="")
			{
				// For example, trident_version 6.0 becomes browser_version 10.0. Values other than
				// 4.0 to 7.0 leave browser_version unchanged, and the change is made in the shared
				// record.
				if(tridentVersion.equalsIgnoreCase("4.0"))
					result.put("browser_version", "8.0");
				else if(tridentVersion.equalsIgnoreCase("5.0"))
					result.put("browser_version", "9.0");
				else if(tridentVersion.equalsIgnoreCase("6.0"))
					result.put("browser_version", "10.0");
				else if(tridentVersion.equalsIgnoreCase("7.0"))
					result.put("browser_version", "11.0");
			}
		}
		if (result.get("cs_username") != null) 
		{
			username = (String) result.get("cs_username");
		}
		
		// Unlike the ActiveSync path, a row is written only for the first request of a session.
		// isNewSession makes that decision and also records the session IDs it sees.
		if (!username.equals("") && !username.equals("-") && isNewSession(cookie, status, url, urlQuery) && populateDumpDetails(result, serverID, queryGenerator)) 
		{
			// Eight columns: timestamp, domain ID, user, client IP, browser name, browser version,
			// department ID and server ID.
			owaWriter.write(result.get("date") + " " + result.get("time")+queryGenerator.getFieldDelimiter()+result.get("DOMAIN_ID")+queryGenerator.getFieldDelimiter()+result.get("USER_NAME")+queryGenerator.getFieldDelimiter()+result.get("c_ip")+queryGenerator.getFieldDelimiter()+result.get("browser_name")+queryGenerator.getFieldDelimiter()+result.get("browser_version")+queryGenerator.getFieldDelimiter()+result.get("DEPT_ID")+queryGenerator.getFieldDelimiter()+serverID);
			return true;
		}else
		{
			return false;
		}
	}
	
	/*
	 * This function fills the relevant request details of the ActiveSync request.
	 */
	private boolean fillSyncRequestDetails(Hashtable result, String cookie, String status, String url)
	{
		// The generator supplies the database's boolean literals for IS_MAIL.
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		
		// Only successful ActiveSync requests that carry a command are considered. Any other
		// request, or a command other than Sync, SmartReply, SmartForward or SendMail, returns
		// false and gives no ActiveSync row.
		if (status.equals("200") && url.startsWith("/Microsoft-Server-ActiveSync") && result.get("active_cmd") != null) 
		{
			// keyValues and the patterns array below are index-aligned: entry i of one is the key
			// for the value captured by entry i of the other.
			String keyValues[] = { "SYNC_FOLDER", "FILTER_TYPE", "SYNC_TYPE" };
			String cmd = result.get("active_cmd").toString();
			if (cmd.equalsIgnoreCase("Sync")) 
			{
				// A Sync without a log field still counts, with all three sync fields set to the
				// null marker.
				if (result.get("active_log") == null) 
				{
					for (int i = 0; i < 3; i++ ) 
						result.put(keyValues[i], nullchar);
					result.put("IS_MAIL", queryGenerator.getDBBooleanValue("false"));
					return true;
				}
				
				String log = result.get("active_log").toString();
				Pattern errPattern = Pattern.compile("_Error:([^:]*)");
				Matcher errMatcher = errPattern.matcher(log);
				
				// A Sync whose log contains an _Error: entry falls through to return false and is
				// not written.
				if(!errMatcher.find()) 
				{
					// Example: the log _Ty:Em_Filt3_St:S1_ gives SYNC_FOLDER Em, FILTER_TYPE 3 and
					// SYNC_TYPE S1. Each pattern needs an underscore after the value, and a
					// pattern that does not match leaves its key as the null marker.
					String[] patterns = { "_Ty:([^_]*)_", "_Filt([\\d]*)_", "_St:([^_]*)_" };
					for (int i = 0; i < 3; i++ ) 
					{
						Pattern pattern = Pattern.compile(patterns[i]);
						Matcher matcher = pattern.matcher(log);
						if (matcher.find()) 
							result.put(keyValues[i], matcher.group(1));
						else 
							result.put(keyValues[i], nullchar);		
					}
					result.put("IS_MAIL", queryGenerator.getDBBooleanValue("false"));
					return true;
				}
				
			}
			else if(cmd.equalsIgnoreCase("SmartReply") || cmd.equalsIgnoreCase("SmartForward") || cmd.equalsIgnoreCase("SendMail"))
			{
				// Mail-send commands carry no sync details, so the three fields are null markers
				// and IS_MAIL is true.
				for (int i = 0; i < 3; i++ ) 
					result.put(keyValues[i], nullchar);
				result.put("IS_MAIL", queryGenerator.getDBBooleanValue("true"));
				return true;
			}
		}
		return false;
	}
	
	/*
	 * This function parses and fills the IDs required.
	 */
	private boolean populateDumpDetails(Hashtable result, Long serverID, QueryGenerator queryGenerator) throws Exception 
	{
		// cs_username is non-null here because both callers reach this method only after finding
		// it present and non-empty.
		String username = (String)result.get("cs_username");
		// Escaping % before + keeps the literal characters through URLDecoder: a+b% becomes
		// a%2Bb%25 and decodes back to a+b%. Doing the replacements in the other order would turn
		// %2B into %252B.
		username= username.replaceAll("%", "%25");
		username = username.replaceAll("\\+", "%2B");
		username = URLDecoder.decode(username, "UTF-8");		
		String domainName = (String) result.get("cs_domainName");		
		
		// Resolution order: an explicit cs_domainName, else a userPrincipalName suffix, else the
		// server's default logon domain, else each NetBIOS name in turn. Each branch returns true
		// only when a mailbox is found that is not a monitor mailbox.
		if (domainName == null) 
		{
			String userPrincipalName = (String) result.get("userPrincipalName");
			
			if (userPrincipalName == null) 
			{
				String defaultDomain = getDefaultDomain(serverID);
				
				if (defaultDomain != null) 
				{
					Map<String, Long> map = EmpUtil.getInstance().getExchangeObjMaps(orgId).getdomainNameIDMap();
					
					// The mailbox lookup uses the domain name and the upper-cased user, while the
					// domain ID map is keyed by the lower-cased domain name.
					Long mailboxID = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxIdFromMap(defaultDomain, username.toUpperCase());
					logger.log(Level.CONFIG, "Default domain name is set "+defaultDomain);
					
					Long domainID = map.get(defaultDomain.toLowerCase());
					if (mailboxID != null && domainID != null) 
					{
						// A monitor mailbox returns false at once, so the record is dropped and
						// not tried under another domain.
						if (getEmailType(mailboxID)==1)
							return false;
						
						Long departmentID = (Long) EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxIdDepartmentIdMap().get(mailboxID);
						result.put("DOMAIN_ID", domainID.longValue());
						result.put("MAILBOX_ID", mailboxID);
						result.put("USER_NAME", queryGenerator.escapeCharacters(defaultDomain)+queryGenerator.escapeBackSlash("\\")+queryGenerator.escapeCharacters(username));  // No I18N
						result.put("DEPT_ID", (departmentID == null ? nullchar : departmentID.longValue()));
						return true;
					} 
				} else 
				{
					Map<String, String> domainNameNetBiosMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getDomainNameNetBiosMap();
					if(domainNameNetBiosMap != null)
					{
						// The first NetBIOS name under which both the mailbox and the domain ID
						// are found wins; if none matches, the method falls through to return
						// false.
						Iterator netBiosItr = domainNameNetBiosMap.values().iterator();
						while (netBiosItr.hasNext()) 
						{
						    String netBios = (String)netBiosItr.next();
						    if(netBios != null)
						    {
						    	Map<String, Long> map = EmpUtil.getInstance().getExchangeObjMaps(orgId).getdomainNameIDMap();
								Long mailboxID = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxIdFromMap(netBios, username.toUpperCase());
								Long domainID = map.get(netBios.toLowerCase());
								if (mailboxID != null && domainID != null) 
								{
									if (getEmailType(mailboxID)==1)
										return false;
									
									Long departmentID = (Long) EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxIdDepartmentIdMap().get(mailboxID);
									result.put("DOMAIN_ID", domainID.longValue());
									result.put("MAILBOX_ID", mailboxID);
									result.put("USER_NAME", queryGenerator.escapeCharacters(netBios)+queryGenerator.escapeBackSlash("\\")+queryGenerator.escapeCharacters(username));  // No I18N
									result.put("DEPT_ID", (departmentID == null ? nullchar : departmentID.longValue()));
									return true;
								}	
						    }
						}
					}
				}
			} 
			else {
				userPrincipalName = userPrincipalName.toLowerCase();
				Long mailboxID = (Long) EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxUPNMailboxIdMap().get(username.toLowerCase()+"@"+ userPrincipalName.toLowerCase());
				if(mailboxID == null)
					mailboxID = (Long) EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxEmailMailboxIdMap().get(username.toUpperCase()+"@"+ userPrincipalName.toUpperCase());
				if (mailboxID != null) 
				{
					if (getEmailType(mailboxID)==1)
						return false;
						
					Long domainID = (Long) EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxIdDomainIdMap().get(mailboxID);
					Long departmentID = (Long) EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxIdDepartmentIdMap().get(mailboxID);
					// In this branch a missing domain ID is written as the null marker instead of
					// rejecting the record.
					result.put("DOMAIN_ID", (domainID != null ? domainID.longValue() : nullchar));
					result.put("MAILBOX_ID", mailboxID);
					// Here USER_NAME is the raw cs_username, not the decoded one, joined to the
					// lower-cased suffix.
					result.put("USER_NAME", result.get("cs_username") + "@" + userPrincipalName);
					result.put("DEPT_ID", (departmentID == null ? nullchar : departmentID.longValue()));
					return true;
				}
			}
		} 
		else {
			Long domainID = (Long) EmpUtil.getInstance().getExchangeObjMaps(orgId).getdomainNameIDMap().get(domainName.toLowerCase());
			logger.log(Level.CONFIG, "Default domain name is set"+domainName+"\t The domain Id : "+domainID);
			Long mailboxID = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxIdFromMap(domainName, username.toUpperCase());
			if (domainID != null && mailboxID != null) 
			{
				if (getEmailType(mailboxID) == 1)
					return false;
					
				Long departmentID = (Long) EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxIdDepartmentIdMap().get(mailboxID);
				result.put("DOMAIN_ID", domainID.longValue());
				result.put("MAILBOX_ID", mailboxID);
				result.put("USER_NAME", queryGenerator.escapeCharacters(domainName)+queryGenerator.escapeBackSlash("\\")+queryGenerator.escapeCharacters(username));  // No I18N
				result.put("DEPT_ID", (departmentID == null ? nullchar : departmentID.longValue()));
				return true;
			}
		}
		return false;
	}
	
	/*
	 * This function returns the Default domain name of the site.
	 */
	private String getDefaultDomain(long serverID) throws DataAccessException
	{
		// Runs one database query per call, reading the IISServer row for this server ID. It
		// returns that row's DEFAULT_LOGON_DOMAIN, or null when no row exists, which sends
		// populateDumpDetails to its NetBIOS search.
		Persistence pers = CommonUtil.getPersistence();
		SelectQuery sq = new SelectQueryImpl(new Table("IISServer"));
		sq.addSelectColumn(Column.getColumn("IISServer", "*"));
		
		Criteria crit = new Criteria(Column.getColumn("IISServer", "SERVER_ID"), (Object)serverID, 0);
		sq.setCriteria(crit);
		DataObject domainDO = pers.get(sq);
		Row rw = domainDO.getRow("IISServer");
		if(rw!=null)
		{
			return (String) rw.get("DEFAULT_LOGON_DOMAIN");
		}
		else
		{
			return null;
		}
	}
	
	/*
	 * This function determines whether the current session is a new session or not.
	 */
	private boolean isNewSession(String cookie, String status, String url, String urlQuery)
	{
		try
		{
			ArrayList<String> sessionIds = new ArrayList<String>();

			// Web services, Autodiscover and RPC proxy requests never start a session.
			if(url.equalsIgnoreCase("/EWS/Exchange.asmx") || url.equalsIgnoreCase("/Autodiscover/Autodiscover.xml") || url.equalsIgnoreCase("/RPC/rpcproxy.dll"))
				return false;

			// Check session Id for URIs containing OWA and Exchange and status is not 401
			if((url.toLowerCase().indexOf("owa")!= -1 || url.toLowerCase().indexOf("exchange")!= -1) && !status.equals("401"))
			{
				// IIS logs write spaces as +, so cookie pairs are separated by ';+'.
				String []sessionTokens= cookie.split(";\\+");
				for(int i=0; i< sessionTokens.length; i++)
				{
					// A token is skipped when it starts with outlooksession, or when it contains
					// no 'session' and starts with neither cadata= nor usercontext. For example,
					// UserContext=ab:1 and sessionid=cd are both kept.
					if(sessionTokens[i].toLowerCase().startsWith("outlooksession") || (sessionTokens[i].toLowerCase().indexOf("session") == -1 && !sessionTokens[i].toLowerCase().startsWith("cadata=")) && !sessionTokens[i].toLowerCase().startsWith("usercontext"))
						continue;
					String[] token = sessionTokens[i].split("=");
					if(token.length > 1)
					{
						// Only the part before the first colon is the ID, so ab:1 yields ab.
						if (token[1].contains(":"))
						{
							String[] sessionIdArray = token[1].split(":");
							sessionIds.add(sessionIdArray[0]);
						}
						else
						{
							sessionIds.add(token[1]);
						}
					}

				}
				// When the cookie yields no ID, the sessionId query parameter up to the next & is
				// used instead.
				if(sessionIds.size() == 0){
					Pattern pattern = Pattern.compile("sessionId=([^&]*)");
					Matcher matcher = pattern.matcher(urlQuery);
					if (matcher.find()) 
					{
						sessionIds.add(matcher.group(1));
					}
				}
				if(sessionIds.size() != 0)
				{
					// Every unseen ID is recorded even when another ID was already seen. The
					// result is false if any one ID was seen before, so a request is new only when
					// all of its IDs are unseen.
					boolean retVal = true;

					Iterator sessionItr = sessionIds.iterator();
					while(sessionItr.hasNext())
					{
						String sessionId = (String)sessionItr.next();
						sessionId = sessionId.toLowerCase();
						if(!sessionIdList.contains(sessionId))
						{
							sessionIdList.add(sessionId);
						}
						else
						{
							retVal = false;
						}
					}
					return retVal;
				}
			}

			// Without a cookie, only the known first-contact requests count as a new session.
			if(cookie.equals("") && ((status.equals("200") && url.equalsIgnoreCase("/exchange/")) || (status.equals("200") && url.equalsIgnoreCase("/owa/Default.aspx") && urlQuery.startsWith("&prfltncy"))
			|| (status.equals("200") && url.equalsIgnoreCase("/owa/") && urlQuery.startsWith("&prfltncy")) ||
			(status.equals("200") && url.equals("/owa/") && urlQuery.startsWith(";Initial+budget"))) )
				return true;
			else
				return false;
		}
		catch(Exception e)
		{
			// Any error while parsing makes the request count as not new.
			e.printStackTrace();
		}
		return false;

	}
	
	/*
	 * This function return the server ID for the given serverName.
	 */
	private long getServerID(String serverName)
	{
		EmpUtil empUtil = EmpUtil.getInstance();		
		Map<String, Long> serversNameIDMap = empUtil.getExchangeObjMaps(orgId).getServersNameIDMap();			
		// The server name must be in the map under its upper-cased form; otherwise unboxing the
		// null entry throws NullPointerException and process() stops before any line is parsed.
		long tempServerID = (serversNameIDMap.get(serverName.toUpperCase())).longValue();		
		return tempServerID;		
	}
	
	/*
	 * This function finds whether the particular mailbox is a monitor mailbox or not.
	 */
	private int getEmailType(Long mailboxID) {
		// Returns 1 only when the mailbox's email maps to a recipient of type MonitorMailbox, and
		// 0 otherwise; callers drop the record on 1. The mailbox row must exist and hold an email,
		// and process() must already have loaded recipientsEmailMap.
		String email = (String)EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxRow(mailboxID).get("MAILBOX_EMAIL");
		Recipient tempRecipient = recipientsEmailMap.get(email.toUpperCase());
		if(tempRecipient==null)
			return 0;
		String type = tempRecipient.getType();
		if(type.equals("MonitorMailbox"))
			return 1;
		else
			return 0;
	}
}
