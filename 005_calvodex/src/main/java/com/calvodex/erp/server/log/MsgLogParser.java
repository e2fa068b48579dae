/*
 * Base class for parsers of message tracking log files gathered for one log server, with `parse()`
 * left to subclasses. Callers are expected to construct it, which loads the internal domain list.
 * They then call `setLogServerDetails`, which sets the server directory and the organisation's
 * recipient and server maps, and then `setLogFileName`, which reads the file's resume point from
 * `GatheredLogFiles`. That resume point is a timestamp and a line count keyed by file name and
 * server ID. `openLogFile` skips the stored number of lines, and `setLastParsedTimeStamp` writes
 * back the open reader's current line number, so it needs an open handle. The remaining helpers
 * classify addresses against the cached recipient maps and the internal domain list.
 */
package com.calvodex.erp.server.log;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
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
import java.text.SimpleDateFormat;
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
     * Null until `openLogFile` runs and set back to null by a successful `closeLogFile`; its line
     * number is the progress that `setLastParsedTimeStamp` stores.
     */
    protected LineNumberReader logFileHandle;
    /**
     * Root under which `setLogServerDetails` builds the per-server log directory.
     */
    protected String currentWorkingDir = System.getProperty("server.dir");


    protected Timestamp lastParsedTimeStamp;
    protected Long lastParsedLine;

    /**
     * These output file names and the counts below are only read in this class, through the
     * getters.
     */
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

    protected final static int MAX_LINE_COUNT = 10000;

    /**
     * Public, non-final statics, so any code can reassign these prefixes.
     */
    public static String rawSentTrafPrefix = "RawSentTraf";
    public static String rawRcvdTrafPrefix = "RawRcvdTraf";
    public static String unknownRcvdTrafPrefix = "UnknownRcvdTraf";
    public static String unknownSentTrafPrefix = "UnknownSentTraf";
    public static String unknownUsersPrefix = "UnkownUsers";
    public static String ndrTrafPrefix = "NdrTraf";

    protected int internal;

    /**
     * Lookups into both maps upper-case the key first, so matching depends on the maps being keyed
     * in upper case.
     */
    protected Map<String, String> recipientsLeagacyDNEmailMap;
    protected Map<String, Recipient> recipientsEmailMap;

    /**
     * Loaded once per instance in the constructor, so `isInternalDomain` and `checkTheDomain`
     * search this in-memory copy rather than the database.
     */
    protected DataObject domainsDO;
    protected Map<String, Long> serversNameIDMap;

    public static Logger logger = Logger.getLogger("GatheringLogger");

    public MsgLogParser() throws Exception {
        logFileHandle = null;
        // A null criteria fetches every `InternalDomainList` row.
        domainsDO = CommonUtil.getCachedPersistence().get("InternalDomainList", (Criteria) null);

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
     * Must run before `setLogFileName`, because the resume-point queries filter on `logServerId`.
     * For example, server `MX1` with `server.dir` `/opt/app` gives the directory
     * `/opt/app/data/MX1/`, with the platform separator and a trailing separator.
     */
    public void setLogServerDetails(String logServerName, Long logServerId, Long orgId) throws Exception {
        this.orgId = orgId;
        this.logServerName = logServerName;
        this.logServerId = logServerId;
        this.logDirectory = new String(this.currentWorkingDir + File.separator + "data" + File.separator + logServerName + File.separator);

        logger.log(Level.INFO, Thread.currentThread() + " The Message Tracking Log Server : " + logServerName);
        logger.log(Level.INFO, Thread.currentThread() + " The Message Tracking Log Server ID: " + logServerId);
        logger.log(Level.INFO, Thread.currentThread() + " The Message Tracking Log Files Directory : " + logDirectory);

        EmpUtil empUtil = EmpUtil.getInstance();
        // The recipient and server maps are taken from the organisation's cached Exchange object
        // maps, so every later lookup works on this snapshot.
        ExchangeObjMaps exchangeObjMaps = empUtil.getExchangeObjMaps(orgId);
        recipientsLeagacyDNEmailMap = exchangeObjMaps.getRecipientDNMap();
        recipientsEmailMap = exchangeObjMaps.getRecipientMailMap();
        serversNameIDMap = exchangeObjMaps.getServersNameIDMap();
    }

    /**
     * The timestamp and line lookups both use `logFileName` and `logServerId`, so the file name is
     * assigned before they run.
     */
    public void setLogFileName(String logFileName) throws Exception {

        this.logFileName = logFileName;
        this.lastParsedTimeStamp = getLastParsedTimeStamp();
        this.lastParsedLine = getLastParsedLineNum();

        logger.log(Level.INFO, Thread.currentThread() + " The Message Tracking Log File Name : " + logFileName);
        logger.log(Level.INFO, Thread.currentThread() + " The Message Tracking Log File lastParsedTimeStamp : " + lastParsedTimeStamp);
    }



    /**
     * Returns the stored line count for this file and server, or 0 when no row exists, in which
     * case `openLogFile` starts from the first line.
     */
    protected Long getLastParsedLineNum() throws Exception {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        Long lineNumber = 0L;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.prepareStatement("select LAST_PARSED_LINE from GatheredLogFiles where GATHERED_LOG_FILE_NAME=? and LOG_GATHERING_SERVER_ID=" + this.logServerId);
            statement.setString(1, this.logFileName);
            rs = statement.executeQuery();
            if (rs.next()) {
                // JDBC `getLong` yields 0 for a SQL NULL, so a null column also means start from
                // the top.
                lineNumber = rs.getLong(1);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Closing happens on both success and failure, so a thrown query error does not leak
            // the connection.
            DBUtil.safeClose(rs, statement, connection);
        }
        return lineNumber;
    }

    /**
     * Opens the file in `logDirectory` with the JVM default encoding and positions the reader
     * after the lines already counted in `lastParsedLine`.
     */
    protected void openLogFile() throws Exception {
        logger.log(Level.INFO, Thread.currentThread() + " Opening The Message Tracking Log  File : " + logFileName);
        try {
            String tempLogFileName = new String(this.logDirectory + "/" + this.logFileName);
            String fileEncoding = System.getProperty("file.encoding");
            this.logFileHandle = new LineNumberReader(new InputStreamReader(new FileInputStream(tempLogFileName), fileEncoding));
            // Skip the lines already handled in an earlier run
            for (int i = 0; i < this.lastParsedLine; i++) {
                this.logFileHandle.readLine();
            }
        } catch (Exception e) {
            // Failures are logged at CONFIG and rethrown, so the caller decides whether the file
            // is skipped.
            logger.log(Level.CONFIG, Thread.currentThread() + " Error Opening File - " + logFileName);
            logger.log(Level.CONFIG, Thread.currentThread() + " Error Message : " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Tolerates an unopened handle. The handle is cleared only after a successful close, since an
     * exception is rethrown before the assignment.
     */
    protected void closeLogFile() throws Exception {
        logger.log(Level.INFO, Thread.currentThread() + " Closing The Message Tracking Log File : " + logFileName);
        try {
            if (this.logFileHandle != null) {
                this.logFileHandle.close();
            }
        } catch (Exception e) {
            logger.log(Level.CONFIG, Thread.currentThread() + " Error Closing File - " + logFileName);
            logger.log(Level.CONFIG, Thread.currentThread() + " Error Message : " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
        this.logFileHandle = null;
    }

    /**
     * Returns the epoch when no row exists. If the row exists but the column is SQL NULL, JDBC
     * `getTimestamp` returns null, and that null is what the caller receives.
     */
    protected Timestamp getLastParsedTimeStamp() throws Exception {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        Timestamp lastParsedTimeStamp = new Timestamp(0);
        try {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.prepareStatement("select LAST_PARSED_TIMESTAMP from GatheredLogFiles where GATHERED_LOG_FILE_NAME=? and LOG_GATHERING_SERVER_ID=" + this.logServerId);
            statement.setString(1, this.logFileName);
            rs = statement.executeQuery();
            if (rs.next()) {
                lastParsedTimeStamp = rs.getTimestamp(1);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtil.safeClose(rs, statement, connection);
        }
        return lastParsedTimeStamp;
    }

    /**
     * Saves both the given timestamp and the reader's current line number in one update, so it
     * must be called while the file is open. If no `GatheredLogFiles` row matches, nothing is
     * stored and only a log line records it; no exception is thrown.
     */
    protected void setLastParsedTimeStamp(Timestamp lastParsedTimeStamp) throws Exception {

        Connection connection = null;
        PreparedStatement statement = null;
        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        try {
            connection = RelationalAPI.getInstance().getConnection();
            // The timestamp is cut to whole seconds here, then turned into a database-specific
            // time literal by the query generator.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String lastParsedTime = dateFormat.format(lastParsedTimeStamp);
            statement = connection.prepareStatement("update GatheredLogFiles set LAST_PARSED_TIMESTAMP = '" + queryGenerator.getTime(lastParsedTime, null) + "', LAST_PARSED_LINE = " + this.logFileHandle.getLineNumber() + " where GATHERED_LOG_FILE_NAME=? and LOG_GATHERING_SERVER_ID=" + this.logServerId);
            statement.setString(1, this.logFileName);
            int numberOfRowsUpdated = statement.executeUpdate();
            if (numberOfRowsUpdated == 0) {
                logger.log(Level.CONFIG, Thread.currentThread() + " Failed To Update The Last Parsed Time Stamp In GatheredLogFiles Table For The Log File : " + this.logFileName + "For Server : " + this.logServerName);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtil.safeClose(statement, connection);
        }
    }

    /**
     * Maps a legacy Exchange DN to an email address through the upper-cased DN map. Null or empty
     * input is returned as is, and a missing key or a blank mapped value falls back to the
     * original DN. Errors are logged, not thrown, and the input is returned.
     */
    protected String convertDNToEmail(String legacyExchangeDN) throws Exception {
        String convertedEmail = legacyExchangeDN;
        try {
            if (legacyExchangeDN == null || legacyExchangeDN.equals("")) {
                return legacyExchangeDN;
            }
            if (recipientsLeagacyDNEmailMap.containsKey(legacyExchangeDN.toUpperCase())) {
                convertedEmail = recipientsLeagacyDNEmailMap.get(legacyExchangeDN.toUpperCase());
                if (convertedEmail == null || convertedEmail.equals("")) {
                    convertedEmail = legacyExchangeDN;
                }
            } else {
                convertedEmail = legacyExchangeDN;
            }
        } catch (Exception e) {
            logger.log(Level.CONFIG, Thread.currentThread() + " Error While Fetching Converting The Legacy Exchange DN To Email : " + e.getMessage());
            e.printStackTrace();
        }
        return convertedEmail;
    }

    /**
     * Null counts as unknown. An address is known only when its upper-cased form is a key of
     * `recipientsEmailMap`.
     */
    protected boolean checkForUnknownUser(String userEmail) {
        if (userEmail == null) {
            return true;
        }
        if (recipientsEmailMap.containsKey(userEmail.toUpperCase())) {
            return false;
        } else {
            return true;
        }
    }

    protected String getDomainName(String emailAddress) {
        String retVal = null;
        if (emailAddress.indexOf('@') > 0) {
            emailAddress = emailAddress.trim();
            retVal = emailAddress.substring(emailAddress.indexOf('@') + 1);
        }

        return retVal;
    }

    /**
     * Returns 1 if the upper-cased domain has a row in the cached `InternalDomainList`, and 0 if
     * not. Because `retVal` starts at 1, any exception during the lookup reports the domain as
     * internal.
     */
    protected int isInternalDomain(String domainName) {
        int retVal = 1;
        try {
            Row domainRow = domainsDO.getRow("InternalDomainList", new Criteria(Column.getColumn("InternalDomainList", "INTERNAL_DOMAIN_NAME"), domainName.toUpperCase(), 0));
            if (domainRow != null) {
                retVal = 1;
            } else {
                retVal = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Addresses without `@` are treated as internal. Unlike `getDomainName`, a leading `@` still
     * gets its domain checked. Any exception, including a null address, reports the address as
     * external.
     */
    protected boolean checkTheDomain(String emailAddress) {
        boolean internalDomain = true;
        boolean externalDomain = false;
        try {
            if (emailAddress.indexOf('@') < 0) {
                return internalDomain;
            }

            emailAddress = emailAddress.trim();
            String domainName = emailAddress.substring(emailAddress.indexOf('@') + 1);
            Row domainRow = domainsDO.getRow("InternalDomainList", new Criteria(Column.getColumn("InternalDomainList", "INTERNAL_DOMAIN_NAME"), domainName.toUpperCase(), 0));
            if (domainRow != null) {
                return internalDomain;
            } else {
                return externalDomain;
            }
        } catch (Exception e) {
            logger.log(Level.CONFIG, Thread.currentThread() + " Error While Checking The For Internal/Extenal Domain Type : " + e.getMessage());
            e.printStackTrace();
            return externalDomain;
        }
    }

    /**
     * Never returns null. It gives the recipient's server only for the types `Mailbox`, `Public
     * Store` and `System Object`, and an empty string for unknown addresses, other types or a
     * missing server name.
     */
    protected String getServerName(String email) {
        if (email == null) {
            return "";
        }
        try {
            Recipient tempRecipient = recipientsEmailMap.get(email.toUpperCase());
            String serverName = null;
            if (tempRecipient == null) {
                return "";
            }
            String tempRecipientType = tempRecipient.getType();
            if (tempRecipientType.equals("Mailbox") || tempRecipientType.equals("Public Store") || tempRecipientType.equals("System Object")) {
                serverName = tempRecipient.getServerName();
                if (serverName != null) {
                    return serverName;
                } else {
                    return "";
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            logger.log(Level.CONFIG, Thread.currentThread() + " Error retrieving server name from user email : " + e.getMessage());
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Encodes the recipient type as a small integer, from 1 for `Mailbox` to 8 for
     * `MonitorMailbox`, and 0 for unknown addresses or unlisted types. Unlike `getServerName`, a
     * null email is not guarded here.
     */
    protected int getEmailType(String email) {
        Recipient tempRecipient = recipientsEmailMap.get(email.toUpperCase());

        if (tempRecipient == null) {
            return 0;
        }

        String type = tempRecipient.getType();
        if (type.equals("Mailbox")) {
            return 1;
        }
        if (type.equals("MailUser")) {
            return 2;
        }
        if (type.equals("Contact")) {
            return 3;
        }
        if (type.equals("Group")) {
            return 4;
        }
        if (type.equals("Public Folder")) {
            return 5;
        }
        if (type.equals("Public Store")) {
            return 6;
        }
        if (type.equals("System Object")) {
            return 7;
        }
        if (type.equals("MonitorMailbox")) {
            return 8;
        } else {
            return 0;
        }

    }

    /**
     * Uses -1 as the not-found value for a null name or a name missing from the upper-cased server
     * map.
     */
    protected long getServerIDFromName(String serverName) {
        if (serverName == null) {
            return -1;
        }
        Long tempServerID = serversNameIDMap.get(serverName.toUpperCase());
        if (tempServerID == null) {
            return -1;
        } else {
            return tempServerID;
        }
    }

    protected String getQuoteRemovedStr(String address) {
        if(address != null) {
            if(address.contains(";")) {
                String newAddress = null;
                StringTokenizer addressTokens = new StringTokenizer(address, ";");
                int tempTokenCount = addressTokens.countTokens();
                for(int tokenCount = 0; tokenCount < tempTokenCount; tokenCount++) {
                    String tempAddress = addressTokens.nextToken();
                    if(tempAddress.endsWith("'")) {
                        tempAddress = tempAddress.substring(1,tempAddress.length()-1);
                    }
                    if(tempAddress.contains("'")) {
                        tempAddress = tempAddress.replace("''","'");
                    }
                    if(newAddress != null) {
                        newAddress = newAddress+";"+tempAddress;
                    } else {
                        newAddress = tempAddress;
                    }
                }
                address = newAddress;
            } else {
                if(address.endsWith("'")) {
                    address = address.substring(1,address.length()-1);
                }
                if(address.contains("'")) {
                    address = address.replace("''","'");
                }
            }
        }

        return address;
    }

    /**
     * Implemented by each log format's parser, using the file handle, resume point and lookup
     * helpers above.
     */
    public abstract void parse() throws Exception;
}
