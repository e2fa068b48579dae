/*
 * Base for mail-traffic log parsers. A caller first calls setLogServerDetails, which builds the
 * per-server log directory and loads the organisation's recipient and server lookup maps. Next it
 * calls setLogFileName, which reads the resume point (timestamp and line) stored in
 * GatheredLogFiles for that file and server. A subclass's parse then opens the file with
 * openLogFile, which skips lines already parsed, classifies addresses with the lookup and
 * internal-domain helpers, and records progress with setLastParsedTimeStamp while the reader is
 * still open, before closeLogFile. Per-category output file names and counts are read back through
 * the getters.
 */
package com.calvodex.erp.server.log;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.Recipient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class MsgLogParser {

	protected Long orgId;

	protected String logServerName;

	protected String logDirectory;

	protected String logFileName;

	protected Long logServerId;

	/**
	 * Reader for the current log. Its line number is what setLastParsedTimeStamp stores, so it
	 * must be open when that method runs; it is null before openLogFile and after a successful
	 * closeLogFile.
	 */
	protected LineNumberReader logFileHandle;

	/**
	 * Root under which setLogServerDetails builds the data directory for each log server.
	 */
	protected String currentWorkingDir = System.getProperty("server.dir"); //NO I18N

	/**
	 * Resume point loaded by setLogFileName; when the table has no row for the file, it is epoch
	 * time zero.
	 */
	protected Timestamp lastParsedTimeStamp;

	/**
	 * Count of lines to skip on open; 0 when no row exists, so a newly seen file is read from its
	 * first line.
	 */
	protected Long lastParsedLine;

	protected String unknownUsersFileName;

	protected String unknownRcvdTrafFileName;

	protected String unknownSentTrafFileName;

	protected String rawRcvdTrafFileName;

	protected String rawSentTrafFileName;

	protected String ndrTrafFileName;

	protected String externalDomainFileName;

	protected String externalUserFileName;

	protected long unknownSentCount;

	protected long unknownRcvdCount;

	protected long rawRcvdCount;

	protected long rawSentCount;

	protected long unknownUsersCount;

	protected long ndrCount;

	protected long externalDomainCount;

	protected long externalUserCount;

	protected static final int MAX_LINE_COUNT = 10000;

	public	static	String rawSentTrafPrefix = "RawSentTraf";

	public	static	String rawRcvdTrafPrefix = "RawRcvdTraf";

	public	static	String unknownRcvdTrafPrefix = "UnknownRcvdTraf";

	public	static	String unknownSentTrafPrefix = "UnknownSentTraf";

	public	static	String unknownUsersPrefix = "UnkownUsers";

	public	static	String ndrTrafPrefix = "NdrTraf";

	protected int internal;

	/**
	 * Keys are upper-case legacy DNs, because convertDNToEmail looks them up with toUpperCase.
	 */
	protected Map<String, String> recipientsLeagacyDNEmailMap;

	/**
	 * Keys are upper-case addresses; the Recipient type drives getEmailType and getServerName.
	 */
	protected Map<String, Recipient> recipientsEmailMap;

	/**
	 * In-memory snapshot of the internal domain list, loaded once per parser instance;
	 * isInternalDomain and checkTheDomain query it without a database call.
	 */
	protected DataObject	domainsDO ;

	/**
	 * Upper-case server name to ID, used by getServerIDFromName.
	 */
	protected Map<String, Long> serversNameIDMap;

	public static Logger logger = Logger.getLogger("GatheringLogger");

	/**
	 * Construction fails with the exception if the domain list cannot be read from cached
	 * persistence.
	 */
	public MsgLogParser() throws Exception {
		logFileHandle = null;
		domainsDO = CommonUtil.getCachedPersistence().get("InternalDomainList", (Criteria)null);

	}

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

	public long getUnknownUsersCount() {
		return unknownUsersCount;
	}

	public long getNdrCount() {
		return ndrCount;
	}

	/**
	 * Must run before setLogFileName, whose queries filter by logServerId. Example: with
	 * server.dir "/opt/app" and name "EX01" on a '/' system, logDirectory is
	 * "/opt/app/data/EX01/".
	 */
	public void setLogServerDetails(String logServerName, Long logServerId, Long orgId) throws Exception{
		this.orgId = orgId;
		this.logServerName = logServerName;
		this.logServerId = logServerId;
		logDirectory = new String(currentWorkingDir + File.separator + "data" + File.separator + logServerName + File.separator);//NO I18N
		logger.log(Level.INFO, Thread.currentThread()+" The Message Tracking Log Server : " +logServerName);//NO I18N
		logger.log(Level.INFO, Thread.currentThread()+" The Message Tracking Log Server ID: " +logServerId);//NO I18N
		logger.log(Level.INFO, Thread.currentThread()+" The Message Tracking Log Files Directory : " +logDirectory);//NO I18N
		EmpUtil empUtil = EmpUtil.getInstance();
		ExchangeObjMaps exchangeObjMaps = empUtil.getExchangeObjMaps(orgId);
		recipientsLeagacyDNEmailMap = exchangeObjMaps.getRecipientDNMap();
		recipientsEmailMap = exchangeObjMaps.getRecipientMailMap();
		serversNameIDMap = exchangeObjMaps.getServersNameIDMap();
	}

	/**
	 * Each new file name reloads both resume values, so one parser instance can be reused across
	 * files of the same server.
	 */
	public void setLogFileName(String logFileName) throws Exception {
		this.logFileName = logFileName;
		lastParsedTimeStamp = getLastParsedTimeStamp();
		lastParsedLine = getLastParsedLineNum();
		logger.log(Level.INFO, Thread.currentThread()+" The Message Tracking Log File Name : " +logFileName);//NO I18N
		logger.log(Level.INFO, Thread.currentThread()+" The Message Tracking Log File lastParsedTimeStamp : " +lastParsedTimeStamp);//NO I18N
	}

	public abstract void parse() throws Exception;

	/**
	 * Returns 0 when no matching row exists; the name is bound as a parameter and the server ID is
	 * appended to the SQL text.
	 */
	protected Long getLastParsedLineNum() throws Exception{
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		Long lineNumber = new Long(0);
		try {
			connection  = RelationalAPI.getInstance().getConnection();
			statement = connection.prepareStatement("select LAST_PARSED_LINE from GatheredLogFiles where GATHERED_LOG_FILE_NAME=? and LOG_GATHERING_SERVER_ID="+logServerId);//NO I18N
			statement.setString(1, logFileName);
			rs = statement.executeQuery();
			if(rs.next())
			{
				lineNumber = rs.getLong(1);
			}
		} catch (Exception e) {
			throw e;
		}finally
		{
			// Closing in finally releases the pooled connection whether or not the query throws.
			DBUtil.safeClose(rs, statement, connection);
		}
		return lineNumber;
	}

	protected void openLogFile() throws Exception {
		logger.log(Level.INFO, Thread.currentThread()+" Opening The Message Tracking Log  File : " +logFileName);//NO I18N
		try {
			String tempLogFileName = new String(logDirectory + "/" +logFileName);//NO I18N
			String fileEncoding = System.getProperty("file.encoding");
			logFileHandle = new LineNumberReader(new InputStreamReader(new FileInputStream(tempLogFileName),fileEncoding));

			// skip the lines already parsed in an earlier run
			for(int i =0; i < lastParsedLine; i++)
			{
				logFileHandle.readLine();
			}
		}catch (Exception e){
			// The error is logged and rethrown, so the caller's parse run stops instead of reading
			// a missing file.
			logger.log(Level.CONFIG, Thread.currentThread()+" Error Opening File - " +logFileName);//NO I18N
			logger.log(Level.CONFIG, Thread.currentThread()+" Error Message : " +e.getMessage());//NO I18N
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * The handle is set to null only after a successful close; if close throws, the field keeps
	 * the old reader.
	 */
	protected void closeLogFile() throws Exception {
		logger.log(Level.INFO, Thread.currentThread()+" Closing The Message Tracking Log File : " +logFileName);//NO I18N
		try
		{
			if(logFileHandle != null) {
				logFileHandle.close();
			}
		} catch (Exception e)
		{
			logger.log(Level.CONFIG, Thread.currentThread()+" Error Closing File - " +logFileName);//NO I18N
			logger.log(Level.CONFIG, Thread.currentThread()+" Error Message : " +e.getMessage());//NO I18N
			e.printStackTrace();
			throw e;
		}
		logFileHandle = null;
	}


	/**
	 * The default Timestamp(0) is the epoch (1970-01-01 00:00:00 UTC) and is returned when no row
	 * matches.
	 */
	protected Timestamp getLastParsedTimeStamp() throws Exception{

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		Timestamp lastParsedTimeStamp = new Timestamp(0);
		try {
			connection  = RelationalAPI.getInstance().getConnection();
			statement = connection.prepareStatement("select LAST_PARSED_TIMESTAMP from GatheredLogFiles where GATHERED_LOG_FILE_NAME=? and LOG_GATHERING_SERVER_ID="+logServerId);//NO I18N
			statement.setString(1, logFileName);
			rs = statement.executeQuery();
			if(rs.next())
			{
				lastParsedTimeStamp = rs.getTimestamp(1);
			}
		} catch (Exception e) {
			throw e;
		}finally
		{
			DBUtil.safeClose(rs, statement, connection);
		}
		return lastParsedTimeStamp;
	}

	/**
	 * Stores the given timestamp together with the reader's current line number in one update, so
	 * a later openLogFile resumes at the first unread line. The row must already exist: this
	 * method inserts nothing, and zero updated rows are only logged.
	 */
	protected void setLastParsedTimeStamp(Timestamp lastParsedTimeStamp) throws Exception{

		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection  = RelationalAPI.getInstance().getConnection();
			statement = connection.prepareStatement("update GatheredLogFiles set LAST_PARSED_TIMESTAMP = '"+lastParsedTimeStamp+"', LAST_PARSED_LINE = "+logFileHandle.getLineNumber()+" where GATHERED_LOG_FILE_NAME=? and LOG_GATHERING_SERVER_ID="+logServerId);//NO I18N
			statement.setString(1, logFileName);
			int numberOfRowsUpdated = statement.executeUpdate();
			if(numberOfRowsUpdated == 0)
			{
				logger.log(Level.CONFIG, Thread.currentThread()+" Failed To Update The Last Parsed Time Stamp In GatheredLogFiles Table For The Log File : " +logFileName +"For Server : " +logServerName);//NO I18N
			}
		} catch (Exception e) {
			throw e;
		}finally
		{
			DBUtil.safeClose(statement, connection);
		}

	}

	/**
	 * Case-insensitive lookup: "/o=Org/cn=User1" is looked up as "/O=ORG/CN=USER1". The input is
	 * returned unchanged when it is null or empty, when it is not mapped, when it maps to a blank
	 * value, or when an exception is caught.
	 */
	protected String convertDNToEmail(String legacyExchangeDN) throws Exception{
		String convertedEmail =  legacyExchangeDN;
		try{
			if((legacyExchangeDN == null) || (legacyExchangeDN.equals(""))){
				return legacyExchangeDN;
			}
			if(recipientsLeagacyDNEmailMap.containsKey(legacyExchangeDN.toUpperCase()))
			{
				convertedEmail = recipientsLeagacyDNEmailMap.get(legacyExchangeDN.toUpperCase());
				if((convertedEmail == null) || (convertedEmail.equals(""))){
					convertedEmail =  legacyExchangeDN;
				}
			}
			else
			{
				convertedEmail = legacyExchangeDN;
			}
		}
		catch (Exception e){
			logger.log(Level.CONFIG, Thread.currentThread()+" Error While Fetching Converting The Legacy Exchange DN To Email : " +e.getMessage());//NO I18N
			e.printStackTrace();
		}
		return convertedEmail;
	}

	/**
	 * Null, or an address with no entry in the recipient map after upper-casing, counts as
	 * unknown.
	 */
	protected boolean checkForUnknownUser(String userEmail)
	{
		if(userEmail == null)
		{
			return true;
		}

		if(recipientsEmailMap.containsKey(userEmail.toUpperCase()))
			return false;
		else
			return true;
	}

	protected String getDomainName(String emailAddress)
	{
		String retVal = null;
		if(emailAddress.indexOf('@') > 0) {
			emailAddress = emailAddress.trim();
			retVal = emailAddress.substring(emailAddress.indexOf('@')+1);
		}
		return retVal;
	}

	/**
	 * Returns 1 when a row matches the upper-cased domain and 0 otherwise; if the lookup throws,
	 * the initial 1 is kept, so a failed check reports the domain as internal.
	 */
	protected int isInternalDomain(String domainName)
	{
		int retVal = 1;
		try
		{
			Row domainRow = domainsDO.getRow( "InternalDomainList", new Criteria( Column.getColumn( "InternalDomainList", "INTERNAL_DOMAIN_NAME" ), domainName.toUpperCase(), 0 ) );//NO I18N
			if(domainRow != null) {
				retVal = 1;
			} else {
				retVal = 0;
			}
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	protected boolean checkTheDomain(String emailAddress)
	{
		boolean internalDomain = true;
		boolean externalDomain = false;
		String domainName = null;

		try { 
			if(emailAddress.indexOf('@') < 0) {
				return internalDomain;
			}
			emailAddress = emailAddress.trim();
			domainName = emailAddress.substring(emailAddress.indexOf('@')+1);

			Row domainRow = domainsDO.getRow( "InternalDomainList", new Criteria( Column.getColumn( "InternalDomainList", "INTERNAL_DOMAIN_NAME" ), domainName.toUpperCase(), 0 ) );//NO I18N
			if( domainRow == null) {
				return externalDomain;
			}
			else {
				return internalDomain;
			}

		} catch (Exception e){
			logger.log(Level.CONFIG, Thread.currentThread()+" Error While Checking The For Internal/Extenal Domain Type : " +e.getMessage());//NO I18N
			e.printStackTrace();
		}
		return externalDomain;

	}

	/**
	 * Only Mailbox, Public Store and System Object recipients yield a server name. Every other
	 * case, including errors, returns an empty string rather than null.
	 */
	protected String getServerName(String email)
	{
		Recipient tempRecipient;
		String serverName;
		String tempRecipientType;

		if(email == null) {
			return "";//NO I18N
		}

		try{

			tempRecipient = recipientsEmailMap.get(email.toUpperCase());
			if(tempRecipient == null ){
				return "";//NO I18N
			}
			tempRecipientType = tempRecipient.getType();
			if((tempRecipientType.equals("Mailbox")) || (tempRecipientType.equals("Public Store")) || (tempRecipientType.equals("System Object"))){//NO I18N
				serverName = tempRecipient.getServerName();
				if((serverName!=null))
					return  serverName;
				else
					return "";//NO I18N
			}else{
				return "";//NO I18N
			}
		}catch(Exception e){
			logger.log(Level.CONFIG, Thread.currentThread()+" Error retrieving server name from user email : " +e.getMessage());//NO I18N
			e.printStackTrace();
			return "";//NO I18N
		}
	}

	/**
	 * Maps recipient types to codes 1 to 8, and returns 0 for unknown recipients or types.
	 * MsgLogParser2010 compares the result with 7, the System Object code.
	 */
	protected int getEmailType(String email)
	{
		Recipient tempRecipient = recipientsEmailMap.get(email.toUpperCase());
		if(tempRecipient == null){
			return 0;
		}
		String type = tempRecipient.getType();

		if(type.equals("Mailbox")){//NO I18N
			return 1;
		}
		else if (type.equals("MailUser")){//NO I18N
			return 2;
		}
		else if(type.equals("Contact")){//NO I18N
			return 3;
		}
		else if(type.equals("Group")){//NO I18N
			return 4;
		}
		else if(type.equals("Public Folder")){//NO I18N
			return 5;
		}
		else if(type.equals("Public Store")){//NO I18N
			return 6;
		}
		else if(type.equals("System Object")){//NO I18N
			return 7;
		}
		else if(type.equals("MonitorMailbox")){//NO I18N
			return 8;
		}
		return 0;
	}

	/**
	 * Returns -1 for a null name or a name absent from the map; the lookup is case-insensitive via
	 * upper-casing.
	 */
	protected long getServerIDFromName(String serverName)
	{
		if(serverName == null) {
			return -1;
		}

		Long tempServerID = serversNameIDMap.get(serverName.toUpperCase());
		if(tempServerID == null) {
			return -1;
		}
		else {
			return tempServerID;
		}
	}

	protected String getQuoteRemovedStr(String address)
	{
		if(address != null)
		{
			if(address.contains(";")){//NO I18N
				String tempAddress;
				String newAddress = null;
				StringTokenizer addressTokens = new StringTokenizer(address,";");//NO I18N

				// The token count is taken once before the loop, so each nextToken call has a
				// token to return.
				for(int tokenCount=0, tempTokenCount = addressTokens.countTokens(); tokenCount<tempTokenCount;tokenCount++){
					tempAddress = addressTokens.nextToken();
					if(tempAddress.endsWith("\'")){//NO I18N
						tempAddress = tempAddress.substring(1, tempAddress.length()-1);
					}
					if(tempAddress.contains("\'")){//NO I18N
						tempAddress = tempAddress.replace("''", "'");//NO I18N
					}
					if(newAddress != null){
						newAddress = newAddress + ";" + tempAddress;//NO I18N
					}else{
						newAddress = tempAddress;
					}
				}
				address = newAddress;
			}
			else
			{
				if(address.endsWith("\'")){//NO I18N
					address = address.substring(1, address.length()-1);
				}
				if(address.contains("\'")){//NO I18N
					address = address.replace("''", "'");//NO I18N
				}
			}
		}
		return address;
	}
}
