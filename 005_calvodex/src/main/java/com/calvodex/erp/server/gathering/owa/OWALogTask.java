/*
 * Reads one server's web access log line by line, turns each line into a field table with
 * RecordParser, and writes two kinds of rows: OWA logons through OWAWriter and ActiveSync sync or
 * mail commands through ActiveSyncWriter. Each record with a user name is resolved to a mailbox,
 * domain and department through the organization's cached maps in EmpUtil, and mailboxes whose
 * recipient type is MonitorMailbox are dropped. The field table is shared and changed in place:
 * the OWA check runs first, then the ActiveSync check, and both add their lookup results to the
 * same table. Session ids seen so far are kept on the instance, so a session is counted once for
 * all the lines handled by one process() call. Both writers are flushed every 200 accepted rows
 * and closed in a finally block.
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
	 * Lower-cased session ids already seen, filled by isNewSession; it only grows, so a session id
	 * repeated later in the file is never written again.
	 */
	private ArrayList<String> sessionIdList = null;
	private Long orgId = null;
	/**
	 * Loaded at the start of process(); getEmailType reads it, so no lookup may run before
	 * process() has set it.
	 */
	private Map<String, Recipient> recipientsEmailMap;
	/**
	 * Database null placeholder from DBUtil, written wherever an output field has no value.
	 */
	private String nullchar = "";

	/**
	 * Only stores and logs the arguments; the file is not opened until process().
	 */
	public OWALogTask(String serverName, Long orgId, String owaLogFileName, String parentFolder) {
		this.serverName = serverName;
		this.orgId = orgId;
		this.owaLogFileName = owaLogFileName;
		this.parentFolder = parentFolder;
		sessionIdList = new ArrayList<>();
		nullchar = DBUtil.getDBNullChar();
		logger.log(Level.INFO, this.serverName);
		logger.log(Level.INFO, this.owaLogFileName);
		logger.log(Level.INFO, this.parentFolder);
	}

	/* Reads the log file line by line and parses each record. */
	public void process() throws Exception {
		BufferedReader reader = null;
		OWAWriter owaWriter = null;
		ActiveSyncWriter asyncWriter = null;
		boolean first = true;
		int owaRecordCount = 0;
		int asyncRecordCount = 0;
		try {
			// Loaded before any record is parsed because populateDumpDetails calls getEmailType,
			// which reads this map for every matched mailbox.
			recipientsEmailMap = EmpUtil.getInstance().getExchangeObjMaps(this.orgId).getRecipientMailMap();
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			/* reading the file to parse */
			String fileName = "";
			// The path uses backslash separators under server.dir: for server EX1, parent folder
			// W3SVC1 and file a.log it is <server.dir>\data\EX1\W3SVC1\a.log, and without a parent
			// folder it is <server.dir>\data\EX1\a.log.
			if (parentFolder != null && !parentFolder.equals("")) {
				fileName = System.getProperty("server.dir") + "\\" + "data" + "\\" + serverName + "\\" + parentFolder
						+ "\\" + owaLogFileName;
			} else {
				fileName = System.getProperty("server.dir") + "\\" + "data" + "\\" + serverName + "\\" + owaLogFileName;
			}
			reader = new BufferedReader(new FileReader(fileName));
			String data;
			// Resolved once and passed into both writers and into every output row.
			long serverID = getServerID(serverName);
			String writerFileName = "owadata";
			owaWriter = new OWAWriter(this.serverName, serverID, this.orgId, writerFileName, "OWA");
			asyncWriter = new ActiveSyncWriter(this.serverName, serverID, this.orgId);
			LogFormat format = ParserRulesPopulator.get_instance().getParserRules();
			RecordParser parser = new RecordParser(format);
			while ((data = reader.readLine()) != null) {
				// Blank or whitespace-only lines are skipped before parsing.
				if (data.matches("^\\s*$")) {
					continue;
				}
				// An empty table means the parser gave no fields for the line; such a line is
				// skipped and does not count as the first record.
				Hashtable result = parser.parseRecord(data);
				if (result.size() != 0) {
					// Only the first parsed record is checked for field count and required fields;
					// later records are not checked this way.
					if (first) {
						first = false;
						if (result.size() < 10) {
							// fewer fields than expected means the log format
							// differs, so reject the file
							throw new OWAException(this.serverName);
						}
						// the required fields must all be present
						if (result.get("date") == null || result.get("time") == null
								|| result.get("cs_username") == null || result.get("c_ip") == null
								|| result.get("browser_name") == null || result.get("browser_version") == null
								|| result.get("cs_uri_query") == null) {
							throw new OWAException(this.serverName);
						}
					}
					// Both checks run on every record, so one line can add a row to the OWA
					// output, the ActiveSync output, both, or neither.
					if (this.checkOWARecords(result, owaWriter, serverID, queryGenerator)) {
						++owaRecordCount;
						/* flush in batches to keep memory use low */
						if (owaRecordCount == 200) {
							owaWriter.flush();
							owaRecordCount = 0;
						}
					}
					if (this.checkActiveSyncRecords(result, asyncWriter, serverID, queryGenerator)) {
						++asyncRecordCount;
						if (asyncRecordCount == 200) {
							asyncWriter.flush();
							asyncRecordCount = 0;
						}
					}
				}
			}
		} catch (Exception e) {
			// The exception is printed and rethrown so the caller sees the failure, while the
			// finally block still closes the reader and both writers.
			e.printStackTrace();
			throw e;
		} finally {
			// --- close the handles -----
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.log(Level.INFO, "unable to close Import reader handle");
				}
			}

			if (owaWriter != null) {
				try {
					owaWriter.close();
				} catch (ModuleException me) {
					throw me;
				}
			}
			if (asyncWriter != null) {
				try {
					asyncWriter.close();
				} catch (ModuleException me) {
					throw me;
				}
			}
		}
	}

	/**
	 * Fields missing from the table are treated as empty strings. A record is used only when it
	 * has a user name other than "-", is a qualifying sync or mail command, and resolves to a
	 * mailbox that is not a MonitorMailbox. Returns true only when a row was written.
	 */
	private boolean checkActiveSyncRecords(Hashtable result, ActiveSyncWriter asyncWriter, Long serverID,
			QueryGenerator queryGenerator) throws Exception {
		String status = "";
		String url = "";
		String cookie = "";
		String username = "";
		boolean isValid = false;
		if (result.get("sc_status") != null) {
			status = (String) result.get("sc_status");
		}
		if (result.get("cs_uri_stem") != null) {
			url = (String) result.get("cs_uri_stem");
		}
		if (result.get("cs(Cookie)") != null) {
			cookie = (String) result.get("cs(Cookie)");
		}
		if (result.get("cs_username") != null) {
			username = (String) result.get("cs_username");
		}
		if (!(username.equals("") || username.equals("-"))) {
			isValid = this.fillSyncRequestDetails(result, cookie, status, url);
			if (isValid) {
				isValid = this.populateDumpDetails(result, serverID, queryGenerator);
				if (isValid) {
					// Row order: date and time, user, device type, device id, command, sync
					// folder, filter type, sync type, mail flag, mailbox id, domain id, server id,
					// client ip.
					asyncWriter.write(result.get("date") + " " + result.get("time") + queryGenerator.getFieldDelimiter()
							+ result.get("USER_NAME") + queryGenerator.getFieldDelimiter()
							+ result.get("active_deviceType") + queryGenerator.getFieldDelimiter()
							+ result.get("active_deviceId") + queryGenerator.getFieldDelimiter()
							+ result.get("active_cmd") + queryGenerator.getFieldDelimiter() + result.get("SYNC_FOLDER")
							+ queryGenerator.getFieldDelimiter() + result.get("FILTER_TYPE")
							+ queryGenerator.getFieldDelimiter() + result.get("SYNC_TYPE")
							+ queryGenerator.getFieldDelimiter() + result.get("IS_MAIL")
							+ queryGenerator.getFieldDelimiter() + result.get("MAILBOX_ID")
							+ queryGenerator.getFieldDelimiter() + result.get("DOMAIN_ID")
							+ queryGenerator.getFieldDelimiter() + serverID + queryGenerator.getFieldDelimiter()
							+ result.get("c_ip"));
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Same user filter as the ActiveSync check, but a row is written only when isNewSession
	 * accepts the request as a new logon and populateDumpDetails resolves the mailbox.
	 */
	private boolean checkOWARecords(Hashtable result, OWAWriter owaWriter, Long serverID, QueryGenerator queryGenerator)
			throws Exception {
		String status = "";
		String url = "";
		String urlQuery = "";
		String cookie = "";
		String tridentVersion = "";
		String username = "";
		boolean isValid = false;
		if (result.get("sc_status") != null) {
			status = (String) result.get("sc_status");
		}
		if (result.get("cs_uri_stem") != null) {
			url = (String) result.get("cs_uri_stem");
		}
		if (result.get("cs_uri_query") != null) {
			urlQuery = (String) result.get("cs_uri_query");
		}
		if (result.get("cs(Cookie)") != null) {
			cookie = (String) result.get("cs(Cookie)");
		}
		// Maps the engine version to a browser version in the shared table: 4.0 to 8.0, 5.0 to
		// 9.0, 6.0 to 10.0, 7.0 to 11.0; any other value keeps the parsed browser_version.
		if (result.containsKey("trident_version")) {
			tridentVersion = (String) result.get("trident_version");
			if (tridentVersion != null && tridentVersion != "") {
				if (tridentVersion.equalsIgnoreCase("4.0")) {
					result.put("browser_version", "8.0");
				} else if (tridentVersion.equalsIgnoreCase("5.0")) {
					result.put("browser_version", "9.0");
				}
				// browser version for Internet Explorer
				else if (tridentVersion.equalsIgnoreCase("6.0")) {
					result.put("browser_version", "10.0");
				} else if (tridentVersion.equalsIgnoreCase("7.0")) {
					result.put("browser_version", "11.0");
				}
			}
		}
		if (result.get("cs_username") != null) {
			username = (String) result.get("cs_username");
		}
		if (!(username.equals("") || username.equals("-"))) {
			isValid = this.isNewSession(cookie, status, url, urlQuery);
			if (isValid) {
				isValid = this.populateDumpDetails(result, serverID, queryGenerator);
				if (isValid) {
					// Row order: date and time, domain id, user, client ip, browser name, browser
					// version, department id, server id.
					owaWriter.write(result.get("date") + " " + result.get("time") + queryGenerator.getFieldDelimiter()
							+ result.get("DOMAIN_ID") + queryGenerator.getFieldDelimiter() + result.get("USER_NAME")
							+ queryGenerator.getFieldDelimiter() + result.get("c_ip") + queryGenerator.getFieldDelimiter()
							+ result.get("browser_name") + queryGenerator.getFieldDelimiter()
							+ result.get("browser_version") + queryGenerator.getFieldDelimiter() + result.get("DEPT_ID")
							+ queryGenerator.getFieldDelimiter() + serverID);
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Accepts only status 200 requests whose path starts with /Microsoft-Server-ActiveSync and
	 * that carry active_cmd. Sync adds folder, filter and sync type, and sets the mail flag to
	 * false. SmartReply, SmartForward and SendMail set the mail flag to true and leave the details
	 * as nulls. Any other command returns false.
	 */
	private boolean fillSyncRequestDetails(Hashtable result, String cookie, String status, String url) {
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		if (status.equals("200") && url.startsWith("/Microsoft-Server-ActiveSync")
				&& result.get("active_cmd") != null) {
			String[] keyValues = { "SYNC_FOLDER", "FILTER_TYPE", "SYNC_TYPE" };
			String cmd = result.get("active_cmd").toString();
			if (cmd.equalsIgnoreCase("Sync")) {
				if (result.get("active_log") != null) {
					String log = result.get("active_log").toString();
					// A Sync log containing an _Error: marker rejects the whole record before any
					// field is extracted.
					Pattern errPattern = Pattern.compile("_Error:([^:]*)");
					Matcher errMatcher = errPattern.matcher(log);
					if (errMatcher.find()) {
						return false;
					}
					// Pattern order matches keyValues. For example, a log containing
					// _Ty:Em_Filt3_St:S_ gives SYNC_FOLDER Em, FILTER_TYPE 3 and SYNC_TYPE S; a
					// pattern that does not match stores nullchar.
					String patterns[] = { "_Ty:([^_]*)_", "_Filt([\\d]*)_", "_St:([^_]*)_" };
					for (int i = 0; i < 3; i++) {
						Pattern pattern = Pattern.compile(patterns[i]);
						Matcher matcher = pattern.matcher(log);
						if (matcher.find()) {
							result.put(keyValues[i], matcher.group(1));
						} else {
							result.put(keyValues[i], nullchar);
						}
					}
					result.put("IS_MAIL", queryGenerator.getDBBooleanValue("false"));
					return true;
				}
				// no sync log: details stay empty and IS_MAIL is false
				for (int i = 0; i < 3; i++) {
					result.put(keyValues[i], nullchar);
				}
				result.put("IS_MAIL", queryGenerator.getDBBooleanValue("false"));
				return true;
			}
			if (cmd.equalsIgnoreCase("SmartReply") || cmd.equalsIgnoreCase("SmartForward")
					|| cmd.equalsIgnoreCase("SendMail")) {
				for (int i = 0; i < 3; i++) {
					result.put(keyValues[i], nullchar);
				}
				result.put("IS_MAIL", queryGenerator.getDBBooleanValue("true"));
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolution order: an explicit cs_domainName; else userPrincipalName; else the server's
	 * default logon domain; else each NetBIOS name in turn. If no mailbox id was found,
	 * cs_username is tried as a key in the OWA SID map. A matched MonitorMailbox returns false at
	 * once. On success DOMAIN_ID, MAILBOX_ID, USER_NAME and DEPT_ID are added to the table.
	 */
	private boolean populateDumpDetails(Hashtable result, Long serverID, QueryGenerator queryGenerator)
			throws Exception {
		Long domainID = null;
		Long departmentID = null;
		Long mailboxID = null;
		String domainName;
		String userPrincipalName;
		String username = (String) result.get("cs_username");
		// Escaping % and + first makes the decode give those characters back literally: a+b%41
		// becomes a%2Bb%2541 and decodes back to a+b%41.
		username = username.replaceAll("%", "%25");
		username = username.replaceAll("\\+", "%2B");
		username = URLDecoder.decode(username, "UTF-8");
		domainName = (String) result.get("cs_domainName");
		if (domainName == null) {
			userPrincipalName = (String) result.get("userPrincipalName");
			if (userPrincipalName == null) {
				// Reads DEFAULT_LOGON_DOMAIN from the IISServer row of this server, or gets null
				// when there is no row.
				String defaultDomain = this.getDefaultDomain(serverID);
				if (defaultDomain != null) {
					// domain name --> id
					Map<String, Long> map = EmpUtil.getInstance().getExchangeObjMaps(this.orgId).getdomainNameIDMap();
					// The mailbox is looked up with the upper-cased user name and the domain id
					// with the lower-cased domain name.
					mailboxID = EmpUtil.getInstance().getExchangeObjMaps(this.orgId).getMailboxIdFromMap(defaultDomain,
							username.toUpperCase());
					logger.log(Level.CONFIG, "Default domain name is set " + defaultDomain);
					domainID = map.get(defaultDomain.toLowerCase());
					if (mailboxID != null && domainID != null) {
						// A monitor mailbox ends the lookup with false; the SID fallback below is
						// not tried.
						if (this.getEmailType(mailboxID) == 1) {
							return false;
						}
						departmentID = (Long) EmpUtil.getInstance().getExchangeObjMaps(this.orgId)
								.getMailboxIdDepartmentIdMap().get(mailboxID);
						result.put("DOMAIN_ID", domainID.longValue());
						result.put("MAILBOX_ID", mailboxID);
						result.put("USER_NAME",
								queryGenerator.escapeCharacters(defaultDomain)
										+ queryGenerator.escapeBackSlash("\\")
										+ queryGenerator.escapeCharacters(username));
						result.put("DEPT_ID",
								(departmentID == null) ? nullchar : Long.valueOf(departmentID.longValue()));
						return true;
					}
				} else {
					// Without a default domain, each NetBIOS name is tried in map iteration order;
					// the first one giving both a mailbox id and a domain id wins.
					Map<String, String> domainNameNetBiosMap = EmpUtil.getInstance().getExchangeObjMaps(this.orgId)
							.getDomainNameNetBiosMap();
					if (domainNameNetBiosMap != null) {
						Iterator netBiosItr = domainNameNetBiosMap.values().iterator();
						while (netBiosItr.hasNext()) {
							String netBios = (String) netBiosItr.next();
							if (netBios != null) {
								// domain name --> id
								Map<String, Long> map = EmpUtil.getInstance().getExchangeObjMaps(this.orgId)
										.getdomainNameIDMap();
								mailboxID = EmpUtil.getInstance().getExchangeObjMaps(this.orgId).getMailboxIdFromMap(netBios,
										username.toUpperCase());
								domainID = map.get(netBios.toLowerCase());
								if (mailboxID == null || domainID == null) {
									continue;
								}
								if (this.getEmailType(mailboxID) == 1) {
									return false;
								}
								departmentID = (Long) EmpUtil.getInstance().getExchangeObjMaps(this.orgId)
										.getMailboxIdDepartmentIdMap().get(mailboxID);
								result.put("DOMAIN_ID", domainID.longValue());
								result.put("MAILBOX_ID", mailboxID);
								result.put("USER_NAME",
										queryGenerator.escapeCharacters(netBios)
												+ queryGenerator.escapeBackSlash("\\")
												+ queryGenerator.escapeCharacters(username));
								result.put("DEPT_ID",
										(departmentID == null) ? nullchar : Long.valueOf(departmentID.longValue()));
								return true;
							}
						}
					}
				}
			} else {
				// The UPN map is keyed by lower-case user@suffix and the email map by upper-case;
				// the UPN map is tried first.
				userPrincipalName = userPrincipalName.toLowerCase();
				mailboxID = (Long) EmpUtil.getInstance().getExchangeObjMaps(this.orgId).getMailboxUPNMailboxIdMap()
						.get(username.toLowerCase() + "@" + userPrincipalName.toLowerCase());
				if (mailboxID == null) {
					mailboxID = (Long) EmpUtil.getInstance().getExchangeObjMaps(this.orgId).getMailboxEmailMailboxIdMap()
							.get(username.toUpperCase() + "@" + userPrincipalName.toUpperCase());
				}
				if (mailboxID != null) {
					if (this.getEmailType(mailboxID) == 1) {
						return false;
					}
					domainID = (Long) EmpUtil.getInstance().getExchangeObjMaps(this.orgId).getMailboxIdDomainIdMap()
							.get(mailboxID);
					departmentID = (Long) EmpUtil.getInstance().getExchangeObjMaps(this.orgId)
							.getMailboxIdDepartmentIdMap().get(mailboxID);
					// The domain may be unknown here; nullchar is then written instead of skipping
					// the record.
					result.put("DOMAIN_ID", (domainID != null) ? Long.valueOf(domainID.longValue()) : nullchar);
					result.put("MAILBOX_ID", mailboxID);
					// This form uses the raw cs_username without decoding or escaping.
					result.put("USER_NAME", result.get("cs_username") + "@" + userPrincipalName);
					result.put("DEPT_ID",
							(departmentID == null) ? nullchar : Long.valueOf(departmentID.longValue()));
					return true;
				}
			}
		} else {
			// An explicit domain needs both a domain id and a mailbox id; otherwise the code falls
			// through to the SID fallback.
			domainID = (Long) EmpUtil.getInstance().getExchangeObjMaps(this.orgId).getdomainNameIDMap()
					.get(domainName.toLowerCase());
			logger.log(Level.CONFIG,
					"Default domain name is set" + domainName + "\t The domain Id : " + domainID);
			mailboxID = EmpUtil.getInstance().getExchangeObjMaps(this.orgId).getMailboxIdFromMap(domainName,
					username.toUpperCase());
			if (domainID != null && mailboxID != null) {
				if (this.getEmailType(mailboxID) == 1) {
					return false;
				}
				departmentID = (Long) EmpUtil.getInstance().getExchangeObjMaps(this.orgId)
						.getMailboxIdDepartmentIdMap().get(mailboxID);
				result.put("DOMAIN_ID", domainID.longValue());
				result.put("MAILBOX_ID", mailboxID);
				result.put("USER_NAME", queryGenerator.escapeCharacters(domainName)
						+ queryGenerator.escapeBackSlash("\\") + queryGenerator.escapeCharacters(username));
				result.put("DEPT_ID", (departmentID == null) ? nullchar : Long.valueOf(departmentID.longValue()));
				return true;
			}
		}
		// Runs only when no mailbox id was found. For example, if the default-domain path finds a
		// mailbox but no domain id, mailboxID is set, this block is skipped and the method returns
		// false.
		if (mailboxID == null) {
			username = (String) result.get("cs_username");
			mailboxID = EmpUtil.getInstance().getOwaMap(this.orgId).getMbxIdFromSidMap(username);
			domainID = EmpUtil.getInstance().getExchangeObjMaps(this.orgId).getDomainIdFromMbxId(mailboxID);
			if (domainID != null && mailboxID != null) {
				if (this.getEmailType(mailboxID) == 1) {
					return false;
				}
				departmentID = (Long) EmpUtil.getInstance().getExchangeObjMaps(this.orgId)
						.getMailboxIdDepartmentIdMap().get(mailboxID);
				// USER_NAME here uses the mailbox display name and the domain name from the OWA
				// map, not the logged user name.
				String mbxName = EmpUtil.getInstance().getExchangeObjMaps(this.orgId).getMailboxDisplayName(mailboxID);
				domainName = EmpUtil.getInstance().getOwaMap(this.orgId).getDomainName(domainID);
				result.put("DOMAIN_ID", domainID.longValue());
				result.put("MAILBOX_ID", mailboxID);
				result.put("USER_NAME", queryGenerator.escapeCharacters(domainName)
						+ queryGenerator.escapeBackSlash("\\") + queryGenerator.escapeCharacters(mbxName));
				result.put("DEPT_ID", (departmentID == null) ? nullchar : Long.valueOf(departmentID.longValue()));
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns DEFAULT_LOGON_DOMAIN from the IISServer row whose SERVER_ID matches, or null when
	 * there is no such row.
	 */
	private String getDefaultDomain(long serverID) throws DataAccessException {
		Persistence pers = CommonUtil.getPersistence();
		SelectQuery sq = new SelectQueryImpl(new Table("IISServer"));
		sq.addSelectColumn(Column.getColumn("IISServer", "*"));
		Criteria crit = new Criteria(Column.getColumn("IISServer", "SERVER_ID"), Long.valueOf(serverID), 0);
		sq.setCriteria(crit);
		DataObject domainDO = pers.get(sq);
		Row rw = domainDO.getRow("IISServer");
		if (rw != null) {
			return (String) rw.get("DEFAULT_LOGON_DOMAIN");
		}
		return null;
	}

	/**
	 * Web service, autodiscover and RPC proxy paths are never logons. For OWA or exchange paths
	 * that did not return 401, session ids come from cookies and, failing that, from the sessionId
	 * query parameter. The result is true only when every id found is new; all new ids are
	 * recorded even when the result is false.
	 */
	private boolean isNewSession(String cookie, String status, String url, String urlQuery) {
		try {
			ArrayList<String> sessionIds = new ArrayList<>();
			if (url.equalsIgnoreCase("/EWS/Exchange.asmx") || url.equalsIgnoreCase("/Autodiscover/Autodiscover.xml")
					|| url.equalsIgnoreCase("/RPC/rpcproxy.dll")) {
				return false;
			}
			if ((url.toLowerCase().indexOf("owa") != -1 || url.toLowerCase().indexOf("exchange") != -1)
					&& !status.equals("401")) {
				String[] sessionTokens = cookie.split(";\\+");
				for (int i = 0; i < sessionTokens.length; i++) {
					// A cookie is used if it starts with cadata= or usercontext, or if it contains
					// "session" and does not start with outlooksession; all others are skipped.
					if ((sessionTokens[i].toLowerCase().startsWith("outlooksession")
							|| sessionTokens[i].toLowerCase().indexOf("session") == -1)
							&& !sessionTokens[i].toLowerCase().startsWith("cadata=")
							&& !sessionTokens[i].toLowerCase().startsWith("usercontext")) {
						continue;
					}
					// Only the text between the first and second '=' is used, cut at the first
					// ':'. For example, UserContext=abc:def gives abc.
					String[] token = sessionTokens[i].split("=");
					if (token.length <= 1) {
						continue;
					}
					if (!token[1].contains(":")) {
						sessionIds.add(token[1]);
						continue;
					}
					String[] sessionIdArray = token[1].split(":");
					sessionIds.add(sessionIdArray[0]);
				}
				if (sessionIds.size() == 0) {
					Pattern pattern = Pattern.compile("sessionId=([^&]*)");
					Matcher matcher = pattern.matcher(urlQuery);
					if (matcher.find()) {
						sessionIds.add(matcher.group(1));
					}
				}
				if (sessionIds.size() != 0) {
					boolean retVal = true;
					Iterator<String> sessionItr = sessionIds.iterator();
					while (sessionItr.hasNext()) {
						String sessionId = sessionItr.next();
						sessionId = sessionId.toLowerCase();
						if (!this.sessionIdList.contains(sessionId)) {
							this.sessionIdList.add(sessionId);
							continue;
						}
						retVal = false;
					}
					return retVal;
				}
			}
			// When no session id was found, the request counts as a new logon only if the cookie
			// is empty and the status is 200 on one of these requests: /exchange/;
			// /owa/Default.aspx or /owa/ with a query starting &prfltncy; or exactly /owa/ with a
			// query starting ;Initial+budget.
			if (!cookie.equals("")
					|| (!status.equals("200") || !url.equalsIgnoreCase("/exchange/"))
							&& (!status.equals("200") || !url.equalsIgnoreCase("/owa/Default.aspx")
									|| !urlQuery.startsWith("&prfltncy"))
							&& (!status.equals("200") || !url.equalsIgnoreCase("/owa/")
									|| !urlQuery.startsWith("&prfltncy"))
							&& (!status.equals("200") || !url.equals("/owa/")
									|| !urlQuery.startsWith(";Initial+budget"))) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private long getServerID(String serverName) {
		EmpUtil empUtil = EmpUtil.getInstance();
		Map<String, Long> serversNameIDMap = empUtil.getExchangeObjMaps(this.orgId).getServersNameIDMap();
		// The map is keyed by the upper-cased server name.
		long tempServerID = serversNameIDMap.get(serverName.toUpperCase()).longValue();
		return tempServerID;
	}

	/**
	 * Returns 1 when the mailbox's MAILBOX_EMAIL, upper-cased, maps to a recipient of type
	 * MonitorMailbox, and 0 otherwise, including when there is no recipient entry; callers drop
	 * the record on 1.
	 */
	private int getEmailType(Long mailboxID) {
		String email = (String) EmpUtil.getInstance().getExchangeObjMaps(this.orgId).getMailboxRow(mailboxID)
				.get("MAILBOX_EMAIL");
		Recipient tempRecipient = this.recipientsEmailMap.get(email.toUpperCase());
		if (tempRecipient == null) {
			return 0;
		}
		String type = tempRecipient.getType();
		if (type.equals("MonitorMailbox")) {
			return 1;
		}
		return 0;
	}
}
