/*
 * Holds the server, file and recipient state that a subclass's parse() uses to read a message
 * tracking log, and provides helpers that resolve and classify addresses. The constructor loads
 * the internal domain table. setLogServerDetails then builds the log directory and fetches the
 * recipient and server maps for the org. setLogFileName loads the stored timestamp and line
 * progress, and openLogFile skips the lines already parsed. setLastParsedTimeStamp saves the
 * reader's current line, so it must run before closeLogFile clears the handle. The output file
 * names and counts are exposed through getters, but nothing in this class assigns them, so they
 * stay null or 0 unless a subclass sets them.
 */
package com.calvodex.erp.server.log;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.elasticsearch.ESManager;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.LogUtil;
import com.calvodex.erp.server.util.Recipient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract base class for message tracking log parsers.
 */

public abstract class MsgLogParser {
	/*
	 * VAR
	 */

	protected Long orgId;

	protected String logServerName;

	/**
	 * Set only by setLogServerDetails and always ends with File.separator, for example
	 * server.dir=/opt/app and server EX1 give /opt/app/data/EX1/.
	 */
	protected String logDirectory;

	protected String logFileName;

	protected Long logServerId;

	/**
	 * Null until openLogFile and set back to null by a successful closeLogFile;
	 * setLastParsedTimeStamp reads its line number, so it needs an open handle.
	 */
	protected LineNumberReader logFileHandle;

	/**
	 * Read once per instance from the server.dir system property; if that property is unset, the
	 * concatenated directory path begins with the text "null".
	 */
	protected String currentWorkingDir = System.getProperty("server.dir");

	/**
	 * Epoch 0 when no stored record exists for this file and server, or null if the stored column
	 * is NULL.
	 */
	protected java.sql.Timestamp lastParsedTimeStamp;
	
	/**
	 * Count of lines that openLogFile reads and discards before parsing resumes.
	 */
	protected Long lastParsedLine;

	protected String unknownUsersFileName;

	protected String unknownRcvdTrafFileName;

	protected String unknownSentTrafFileName;

	protected String rawRcvdTrafFileName;

	protected String rawSentTrafFileName;

	protected String rawSentExtraTrafFileName;

	protected String ndrTrafFileName;

	protected String externalDomainFileName;

	protected String externalUserFileName;

	protected long unknownSentCount;

	protected long unknownRcvdCount;

	protected long rawRcvdCount;

	protected long rawSentCount;

	protected long rawSentExtraCount;

	protected long unknownUsersCount;

	protected long ndrCount;

	protected long externalDomainCount;

	protected long externalUserCount;


	protected final static int MAX_LINE_COUNT = 10000;

	public static String rawSentTrafPrefix = "RawSentTraf";

	public static String rawSentExtraTrafPrefix = "RawSentExtraTraf";

	public static String rawRcvdTrafPrefix = "RawRcvdTraf";

	public static String unknownRcvdTrafPrefix = "UnknownRcvdTraf";

	public static String unknownSentTrafPrefix = "UnknownSentTraf";

	public static String unknownUsersPrefix = "UnkownUsers";

	public static String ndrTrafPrefix = "NdrTraf";

	/* 
	 * Recipient, domain and server details used while parsing
	 */

	protected int internal;

	/**
	 * Keyed by upper-cased legacy DN, because convertDNToEmail always looks keys up with
	 * toUpperCase.
	 */
	protected Map<String, String> recipientsLeagacyDNEmailMap;

	/**
	 * Keyed by upper-cased email; every lookup in this class upper-cases its argument, so the keys
	 * must be stored upper-case to match.
	 */
	protected Map<String, Recipient> recipientsEmailMap;

	/**
	 * Whole InternalDomainList table, fetched once with no criteria; isInternalDomain and
	 * checkTheDomain search it in memory instead of querying per address.
	 */
	protected DataObject domainsDO;

	/**
	 * Keyed by upper-cased server name, matching the lookup in getServerIDFromName.
	 */
	protected Map<String, Long> serversNameIDMap;

	public static Logger logger = Logger.getLogger("GatheringLogger");

	public static ESManager esManager = ESManager.getInstance();

	public MsgLogParser() throws Exception {
		logFileHandle = null;
		domainsDO = CommonUtil.getCachedPersistence().get("InternalDomainList", (Criteria) null);
	}

	public abstract void parse() throws Exception;

	public String getUnknownUsersFileName() {
		return unknownUsersFileName;
	}

	public String getUnknownRcvdTrafFileName() {
		return unknownRcvdTrafFileName;
	}

	public String getUnknownSentTrafFileName() {
		return unknownSentTrafFileName;
	}

	public String getRawRcvdTrafFileName() {
		return rawRcvdTrafFileName;
	}

	public String getRawSentTrafFileName() {
		return rawSentTrafFileName;
	}

	public String getRawSentExtraTrafFileName() {
		return rawSentExtraTrafFileName;
	}

	public String getExternalDomainFileName() {
		return externalDomainFileName;
	}

	public String getExternalUserFileName() {
		return externalUserFileName;
	}

	public String getNdrTrafFileName() {
		return ndrTrafFileName;
	}

	public long getExternalDomainCount() {
		return externalDomainCount;
	}

	public long getExternalUserCount() {
		return externalUserCount;
	}

	public long getUnknownRcvdCount() {
		return unknownRcvdCount;
	}

	public long getUnknownSentCount() {
		return unknownSentCount;
	}

	public long getRawRcvdCount() {
		return rawRcvdCount;
	}

	public long getRawSentCount() {
		return rawSentCount;
	}

	public long getRawSentExtraCount() {
		return rawSentExtraCount;
	}

	public long getUnknownUsersCount() {
		return unknownUsersCount;
	}

	public long getNdrCount() {
		return ndrCount;
	}

	/**
	 * Must run before setLogFileName, because getLastParsedTimeStamp and getLastParsedLineNum
	 * filter by logServerId, and before any helper that reads the three maps.
	 */
	public void setLogServerDetails(String logServerName, Long logServerId, Long orgId) throws Exception {
		this.orgId = orgId;
		this.logServerName = logServerName;
		this.logServerId = logServerId;
		this.logDirectory = new String(currentWorkingDir + File.separator + "data" + File.separator + logServerName + File.separator);
		logger.log(Level.INFO, Thread.currentThread() + " The Message Tracking Log Server : " + logServerName);
		logger.log(Level.INFO, Thread.currentThread() + " The Message Tracking Log Server ID: " + logServerId);
		logger.log(Level.INFO, Thread.currentThread() + " The Message Tracking Log Files Directory : " + logDirectory);
		EmpUtil    empUtil                 = EmpUtil.getInstance();
		ExchangeObjMaps exchangeObjMaps = empUtil.getExchangeObjMaps(orgId);
		this.recipientsLeagacyDNEmailMap = exchangeObjMaps.getRecipientDNMap();
		this.recipientsEmailMap = exchangeObjMaps.getRecipientMailMap();
		this.serversNameIDMap = exchangeObjMaps.getServersNameIDMap();
	}

	/**
	 * Must run before openLogFile, which skips lastParsedLine lines; if the lookup returns null,
	 * unboxing in that skip loop throws a NullPointerException.
	 */
	public void setLogFileName(String logFileName) throws Exception {
		this.logFileName = logFileName;
		this.lastParsedTimeStamp = getLastParsedTimeStamp();
		// Line up to which this log file has already been parsed.
		this.lastParsedLine = getLastParsedLineNum() ;
		logger.log(Level.INFO, Thread.currentThread() + " The Message Tracking Log File Name : " + logFileName);
		logger.log(Level.INFO, Thread.currentThread() + " The Message Tracking Log File lastParsedTimeStamp : " + lastParsedTimeStamp);

	}
	
	/**
	 * Progress is looked up by file name and server id, with null passed as the second key.
	 */
	protected Long getLastParsedLineNum() throws Exception {
		return LogUtil.getLastParsedLineNum(logFileName, null, logServerId);
 	}

	/**
	 * Decodes the file with the platform's file.encoding property, so a log written in another
	 * charset may misread non-ASCII characters.
	 */
	protected void openLogFile() throws Exception {
		logger.log(Level.INFO, Thread.currentThread() + " Opening The Message Tracking Log  File : " + logFileName);
		try {
			String tempLogFileName = new String(logDirectory + "/" + logFileName);
			String fileEncoding = System.getProperty("file.encoding");
			logFileHandle = new LineNumberReader(new InputStreamReader(new FileInputStream(tempLogFileName) , fileEncoding));
			// Skip the lines that have already been parsed
			for (int i = 0; i < lastParsedLine; i++) {
				logFileHandle.readLine();
			} 
		}
		catch (Exception e) {
			logger.log(Level.CONFIG, Thread.currentThread() + " Error Opening File - " + logFileName);
			logger.log(Level.CONFIG, Thread.currentThread() + " Error Message : " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * The handle is cleared only after a successful close; on failure the exception is rethrown
	 * before logFileHandle is set to null.
	 */
	protected void closeLogFile() throws Exception {

		logger.log(Level.INFO, Thread.currentThread() + " Closing The Message Tracking Log File : " + logFileName);
		try {
			if (logFileHandle != null) {
				logFileHandle.close();
			}
		}
		catch (Exception e) {
			logger.log(Level.CONFIG, Thread.currentThread() + " Error Closing File - " + logFileName);
			logger.log(Level.CONFIG, Thread.currentThread() + " Error Message : " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
		logFileHandle = null;
	}

	/**
	 * Returns Timestamp(0) when no row matches. A null server id is bound as SQL NULL, and "=
	 * NULL" matches no row under SQL comparison rules, so that case also yields epoch 0.
	 */
	protected Timestamp getLastParsedTimeStamp() throws Exception {

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		Timestamp lastParsedTimeStamp = new Timestamp(0);
		try {
			RelationalAPI relapi = RelationalAPI.getInstance();
			connection = relapi.getConnection();
			String query = "select LAST_PARSED_TIMESTAMP from GatheredLogFiles where GATHERED_LOG_FILE_NAME=? and LOG_GATHERING_SERVER_ID=?";
			statement = connection.prepareStatement(query);
			statement.setString(1, logFileName);
			if (logServerId != null) {
				statement.setLong(2, logServerId);
			}
			else {
				statement.setNull(2, Types.BIGINT);
			}
			rs = statement.executeQuery();
			if (rs.next()) {
				lastParsedTimeStamp = rs.getTimestamp(1);
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// Runs on both success and exception, so the connection is released even when the
			// query fails.
			DBUtil.safeClose(rs, statement, connection);
		}

		return lastParsedTimeStamp ;
	}

	/**
	 * Saves the reader's current line number together with the timestamp, so the next openLogFile
	 * skips exactly the lines consumed so far.
	 */
	protected void setLastParsedTimeStamp(Timestamp lastParsedTimeStamp) throws Exception {
		LogUtil.setLastParsedTimeStamp(lastParsedTimeStamp, logFileHandle.getLineNumber(), logFileName, null, logServerId, logServerName);
	}

	//If the legacyExchangeDN is found in the map, the mail id mapped to it
	//is returned.
	//Else the legacyExchangeDN value is returned back.

	protected String convertDNToEmail(String legacyExchangeDN) throws Exception {

		//Initialising the convertedEmail var with the value of legacyExchangeDN.
		String convertedEmail = legacyExchangeDN;
		try {
			if (legacyExchangeDN == null || legacyExchangeDN.equals("")) {
			return legacyExchangeDN;}
				//Check if the legacyExchangeDN is actually present in the recipients map.	
				if (recipientsLeagacyDNEmailMap.containsKey(legacyExchangeDN.toUpperCase())) {
					//Fetch the mail id mapped to the DN.
					convertedEmail = recipientsLeagacyDNEmailMap.get(legacyExchangeDN.toUpperCase());

					if (convertedEmail == null || convertedEmail.equals("")) {
						//The DN is present but has no mail id, so the DN itself is used.
						convertedEmail = legacyExchangeDN;
					}
				}
				else {
					//Will have to assign the legacyExchangeDN value to convertedEmail var.
					convertedEmail = legacyExchangeDN;
				}
			}catch (Exception e) {
			// Any exception here, such as the map being null before setLogServerDetails, is
			// swallowed and the DN itself is returned.
			logger.log(Level.CONFIG, Thread.currentThread() + " Error While Fetching Converting The Legacy Exchange DN To Email : " + e.getMessage());
			e.printStackTrace();
		}
		return convertedEmail;
	}

	protected boolean checkForUnknownUser(String userEmail) {
		if(userEmail==null){
			return true;
		}
		//We are first checking whether the particular entry exists in the map or not
		if(recipientsEmailMap.containsKey(userEmail.toUpperCase())) {
			return false;
		}
		return true;
	}

	// If the recipient is a mailbox or a group in the exchange, its mail id
	// from the recipient records is returned; else the given mail id is returned.

	protected String getActualSenderMailId(String userEmail) {

		if (userEmail == null) {
			return userEmail;
		}

		String tempMailId = null ;
		//We are first checking whether the particular entry exists in the map or not
		if (recipientsEmailMap.containsKey(userEmail.toUpperCase())) {
			Recipient rec = recipientsEmailMap.get(userEmail.toUpperCase()) ;
			String type = rec.getType() ;
			// Type is compared ignoring case here, whereas getServerName and getEmailType use
			// exact matches. The stored mail value is returned, which may differ in case from the
			// input.
			if (type.equalsIgnoreCase("mailbox") || type.equalsIgnoreCase("Group")) {
				tempMailId = rec.getMail() ;
				return tempMailId;	  
			}
			return userEmail;
		}
		return userEmail;
	}

	protected String getDomainName(String emailAddress) {
		String retVal = null;

		if (emailAddress.indexOf('@') > 0) {
			emailAddress = emailAddress.trim();
			retVal = emailAddress.substring(emailAddress.indexOf('@') + 1);
		}

		return retVal;
	}

	// Returns 1 for an internal domain and 0 for an external one
	protected int isInternalDomain(String domainName) {
		// Starts at 1, so an exception such as a null domainName reports the domain as internal;
		// the table is searched with the upper-cased name.
		int retVal = 1;
		try {
			Row domainRow = domainsDO.getRow("InternalDomainList", new Criteria(Column.getColumn("InternalDomainList", "INTERNAL_DOMAIN_NAME"), domainName.toUpperCase(),
					QueryConstants.EQUAL));
			if (domainRow != null) {
				retVal = 1;
			}
			else {
				retVal = 0;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

	protected boolean checkTheDomain(String emailAddress) {
		boolean internalDomain = true;
		boolean externalDomain = false;
		try {

			if (emailAddress.indexOf('@') < 0) {
				return internalDomain;
			}

			emailAddress = emailAddress.trim();

			String domainName = emailAddress.substring(emailAddress.indexOf('@') + 1);

			Row domainRow = domainsDO.getRow("InternalDomainList", new Criteria(Column.getColumn("InternalDomainList", "INTERNAL_DOMAIN_NAME"), domainName.toUpperCase(),
					QueryConstants.EQUAL));
			if (domainRow == null) {
				return externalDomain;
			}

		}
		catch (Exception e) {
			logger.log(Level.CONFIG, Thread.currentThread() + " Error While Checking The For Internal/Extenal Domain Type : " + e.getMessage());
			e.printStackTrace();
			return externalDomain;
		}
		return internalDomain;
	}

	/**
	 * This fn will fetch the server name to which the input recipient belongs to,
	 * for Mailbox, Public Store and System Object recipients.
	 * 
	 * @param email
	 * @return - server name of the recipient. Returns empty string if not present in records
	 */
	protected String getServerName(String email) {

		if (email == null) {
			return "";
		}

		try {
			Recipient tempRecipient = recipientsEmailMap.get(email.toUpperCase());
			if (tempRecipient == null) {
				// Not present in our records. So returning empty string
				return "";
			}
			String tempRecipientType = tempRecipient.getType();

			if (tempRecipientType.equals("Mailbox") || tempRecipientType.equals("Public Store") || tempRecipientType.equals("System Object")) {
				String serverName = tempRecipient.getServerName();

				if (serverName != null) {
					return serverName;
				}
				return "";
			}
			else {
				// Recipient is not a Mailbox/Public Store/System Object
				// hence not returning any server name
				return "";
			}
		}
		catch (Exception e) {
			logger.log(Level.CONFIG, Thread.currentThread() + " Error retrieving server name from user email : " + e.getMessage());
			e.printStackTrace();
			return "";
		}
	}

	// Maps the recipient type to a numeric code; 0 when unknown
	protected int getEmailType(String email) {
		// The caller must pass a non-null email, because toUpperCase runs outside any try block.
		// Both unknown addresses and unrecognised type strings give 0.
		int retVal = 0;
		Recipient tempRecipient = recipientsEmailMap.get(email.toUpperCase());
		if (tempRecipient == null) {
			retVal = 0;
		}
		else {
			String type = tempRecipient.getType();
			if (type.equals("Mailbox")) {
				retVal = 1;
			}
			else if (type.equals("MailUser")) {
				retVal = 2;
			}
			else if (type.equals("Contact")) {
				retVal = 3;
			}
			else if (type.equals("Group")) {
				retVal = 4;
			}
			else if (type.equals("Public Folder")) {
				retVal = 5;
			}
			else if (type.equals("Public Store")) {
				retVal = 6;
			}
			else if (type.equals("System Object")) {
				retVal = 7;
			}
			else if (type.equals("MonitorMailbox")) {
				retVal = 8;
			}

		}
		return retVal;
	}
	
	/**
	 * Returns -1 for a null or unmapped name; otherwise the Long from the map is unboxed.
	 */
	protected long getServerIDFromName(String serverName) {
	  if(serverName==null) {
	    return -1;
	  }
	  Long tempServerID = serversNameIDMap.get(serverName.toUpperCase());
	  if(tempServerID==null) {
	    return -1;
	  }
	  else {
	    return tempServerID;
	  }
	}
	
	/**
	 * Removes preceding and succeeding quotes from given address. 
	 * @param address - includes 1 or multiple (;) separated email address. For eg: 'a@example.com' or 'a@example.com';'b@example.com';'c@example.com'
	 * @return - address after removing quotes. For multiple addresses eg: a@example.com;b@example.com;c@example.com
	 */
	protected String getQuoteRemovedStr (String address) {
	  if(address==null) {
	    return address;
	  }
	  if(!address.contains(";")) {
	    // single entry
	    if(address.endsWith("'")) {
	      address = address.substring(1, address.length()-1);
	    }
	    if(address.contains("'")) {
  	    address = address.replace("''", "'");
  	  }
	  }
	  else {
	    String newAddress = null;
	    // StringTokenizer skips empty tokens, so 'a';;'b' becomes a;b. An input made only of
	    // separators, such as ";", yields no tokens, so newAddress stays null and null is
	    // returned.
	    StringTokenizer addressTokens = new StringTokenizer(address, ";");
	    // The count is taken once before the loop, so the number of nextToken calls matches
	    // exactly the tokens available.
	    int tempTokenCount = addressTokens.countTokens();
	    for(int tokenCount=0; tokenCount<tempTokenCount; tokenCount++) {
	      String tempAddress = addressTokens.nextToken();
	      if(tempAddress.endsWith("'")) {
	        tempAddress = tempAddress.substring(1, tempAddress.length()-1);
	      }
	      if(tempAddress.contains("'")) {
	        tempAddress = tempAddress.replace("''", "'");
	      }
	      if(newAddress!=null) {
	        newAddress = newAddress + ";" + tempAddress;
	      }
	      else {
	        newAddress = tempAddress;
	      }
	    }
	    address = newAddress;
	  }
	  return address;
	}
}
