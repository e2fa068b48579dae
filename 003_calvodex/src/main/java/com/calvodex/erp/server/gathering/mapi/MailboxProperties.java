/*
 * Collects per-mailbox statistics for one Exchange server and stores them in the database. The
 * constructor looks up the connecting mailbox's legacy Exchange DN by case-insensitive email,
 * derives a profile name, and fixes today's GMT date. setOneUserProps normalises one mailbox's
 * values and appends it to an in-memory list. populateDB then matches each list entry by
 * upper-cased DN against non-deleted Mailbox rows and against SystemObjects rows, writes the
 * matched mailboxes to a temporary CSV that is bulk-loaded into MailboxDaily, upserts mailboxes
 * found in neither table into OrphanMailboxes, and refreshes last-logon data.
 * gatherMailboxProperties hands the connection parameters to a MailboxMapiListener, polls until it
 * completes, prunes this server's stale orphan rows, and rethrows any error the listener reported.
 */
package com.calvodex.erp.server.gathering.mapi;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datalisteners.MailboxMapiListener;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.MapiUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
Gathers the mailbox properties from an MS Exchange Server and saves them to the database.
Mailboxes found neither in the Mailbox nor in the SystemObjects table are kept in the OrphanMailboxes table.
*/

public class MailboxProperties{
    private String mapiConnectServerName, mapiConnectMailboxEmail, mapiConnectProfileName, mapiConnectDomainName, mapiConnectUserName, mapiConnectPassword;
    private int mapiConnectServerVersion;
    private List<String> clientAccessServers;
    private boolean serviceInstalledFlag;
    /**
     * DN of the gathering mailbox, or "" when no Mailbox row has its email.
     */
    private String mapiMailboxLegacyExchangeDN;
    private Long gatheringServerID;
    /**
     * Appended to only by setOneUserProps and read by populateDB. Nothing shown clears it.
     */
    private ArrayList<Mailbox> mailboxes;
    private File tempFile;
    private PrintWriter outFileHandle;
    /**
     * GMT date in yyyy-MM-dd form, fixed once at construction. It becomes the first CSV column of
     * every MailboxDaily line, even if the run crosses midnight GMT.
     */
    private String currentDate;
    private static Logger logger = Logger.getLogger("GatheringLogger");
    
    public MailboxProperties(String mapiConnectServerName, String mapiConnectMailboxEmail, String mapiConnectDomainName, String mapiConnectUserName, String mapiConnectPassword, int mapiConnectServerVersion, List<String> clientAccessServers,boolean serviceInstalledFlag, Long gatheringServerID) throws Exception
    {
        logger.log(Level.CONFIG,Thread.currentThread() + " MailboxProperties - Constructor Begin...");
        this.mapiConnectServerName = mapiConnectServerName;
        this.mapiConnectMailboxEmail   = mapiConnectMailboxEmail;
        Connection connection = null;
	PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.prepareStatement("select LEGACY_EXCHANGE_DN from Mailbox where lower(MAILBOX_EMAIL)=?");
            statement.setString(1, mapiConnectMailboxEmail.toLowerCase());
            rs = statement.executeQuery();
            if(rs.next()){
                mapiMailboxLegacyExchangeDN =rs.getString(1);
            }
            else {
                mapiMailboxLegacyExchangeDN = "";
            }
        }
        catch(Exception e) {
            // Rethrown after the finally block closes the result set, statement and connection, so
            // construction fails before any other field is assigned.
            throw e;
        }
        finally {
            DBUtil.safeClose(rs, statement, connection);
        }
        this.mapiConnectProfileName = MapiUtil.getProfileName(mapiConnectMailboxEmail);
        this.mapiConnectDomainName  = mapiConnectDomainName;
        this.mapiConnectUserName    = mapiConnectUserName;
        this.mapiConnectPassword  = mapiConnectPassword;
        this.mapiConnectServerVersion  = mapiConnectServerVersion;
        this.clientAccessServers      = clientAccessServers;
        this.serviceInstalledFlag = serviceInstalledFlag;
        this.gatheringServerID = gatheringServerID;
        mailboxes = new ArrayList<Mailbox>();
        // The GMT zone makes the stored date independent of the server's local time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        currentDate=dateFormat.format(new Date());
        logger.log(Level.INFO,Thread.currentThread() + " Mailbox Properties Gathering - Server Name : " + mapiConnectServerName);//No I18N
        logger.log(Level.INFO,Thread.currentThread() + " Mailbox Properties Gathering - Server Version : " + mapiConnectServerVersion);//No I18N
        logger.log(Level.INFO,Thread.currentThread() + " Mailbox Properties Gathering - MAPI Profile Email : " + mapiConnectMailboxEmail);//No I18N
        logger.log(Level.INFO,Thread.currentThread() + " Mailbox Properties Gathering - User Name : " + mapiConnectUserName);//No I18N
        logger.log(Level.INFO,Thread.currentThread() + " Mailbox Properties Gathering - Domain Name : " + mapiConnectDomainName);//No I18N
        logger.log(Level.CONFIG,Thread.currentThread() + " Mailbox Properties Gathering - Constructor End...");
    }

    /**
     * Normalises the gathered last-logon values and appends a new Mailbox. For example,
     * "?CORP\bob" becomes "CORP\bob" and "" becomes null. An empty time becomes null only when the
     * user is non-null; when the user is null, the time is stored unchanged.
     */
    public void setOneUserProps(String displayName, String legacyExchangeDN, long mailboxSize,long messageCount,
                                String lastLogonUser, String lastLogonTime)
                        throws Exception
    {
        logger.log(Level.CONFIG,Thread.currentThread() + " MailboxProperties - setOneUserProps Method Begin...");
        if(lastLogonUser != null)
        {
            // strip the leading '?' from the last logon user
            if(lastLogonUser.equals("")) {
                lastLogonUser = null;
            }
            else if(lastLogonUser.charAt(0)=='?')
            {
                lastLogonUser = lastLogonUser.substring(1);
            }
            if( lastLogonTime.equals("")) {
                lastLogonTime = null;
            }
            logger.log(Level.CONFIG,Thread.currentThread() + " MailboxProperties - setOneUserProps Method End...");
        }
        // The long arguments are autoboxed into Mailbox's Long fields.
        mailboxes.add( new Mailbox(displayName, legacyExchangeDN, mailboxSize, messageCount, lastLogonUser, lastLogonTime));
    }

    /**
     * Runs in three phases. First it prepares a per-server temp file. Then it matches every
     * gathered mailbox against in-memory copies of the Mailbox, SystemObjects and OrphanMailboxes
     * tables. Finally it writes the changed tables back and bulk-loads the CSV into MailboxDaily.
     */
    private void populateDB()
        throws Exception 
    {
        logger.log(Level.CONFIG,Thread.currentThread() + " MailboxProperties - populateDB Method Begin...");
        RelationalAPI relapi = null;
        Connection conn = null;
        Statement stmt = null;
        String sqlQuery = null;
        try
        {
            relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            stmt  = conn.createStatement();
            // Builds <server.dir>/data/. This level is created before the per-server folder
            // because File.mkdir creates only the last path element.
            String dataPath = new String(System.getProperty("server.dir") + File.separator + "data" + File.separator);
            File dataPathDir = new File(dataPath);
            if (!(dataPathDir.exists())) {
                logger.log(Level.CONFIG,Thread.currentThread() + " " + dataPath + " Directory Does Not Exists. Creating The Directory...");//No I18N
                dataPathDir.mkdir();
            }
            else {
                logger.log(Level.CONFIG,Thread.currentThread() + " " + dataPath + " Directory Exists.");//No I18N
            }
            
            // Per-server subfolder data/<server name>/, which holds the temporary CSV.
            String dataServerPath = new String(System.getProperty("server.dir") + File.separator + "data" + File.separator + mapiConnectServerName + File.separator);
            File dataServerPathDir = new File(dataServerPath);
            if (!(dataServerPathDir.exists())) {
                logger.log(Level.CONFIG,Thread.currentThread() + " " + dataServerPath + " Directory Does Not Exists. Creating The Directory...");//No I18N
                dataServerPathDir.mkdir();
            }
            else {
                logger.log(Level.CONFIG,Thread.currentThread() + " " + dataServerPath + " Directory Exists.");//No I18N
            }
            // The random UUID in the prefix keeps concurrent runs for the same server from writing
            // into the same file.
            tempFile = File.createTempFile("ERPMailboxProperties"+UUID.randomUUID().toString(), ".tmp",dataServerPathDir);
            outFileHandle = new PrintWriter(tempFile);
            // One GMT timestamp is taken for the whole run. Every orphan row touched is stamped
            // with this same Timestamp object, which the pruning criterion after the loop then
            // compares against.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");
            dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
            String tempTimeStamp = dateFormat.format(new java.util.Date());
            Timestamp currentTimeStamp = Timestamp.valueOf(tempTimeStamp);
            Persistence persistence = CommonUtil.getPersistence();
	    // Each table is read whole, once. The per-mailbox lookups below search these in-memory
	    // objects, and the changes are written back only by persistence.update at the end.
	    DataObject mailboxDO = persistence.get("Mailbox", (Criteria)null);
            DataObject systemObjectsDO = persistence.get("SystemObjects", (Criteria)null);
            DataObject orphanedMailboxDO = persistence.get("OrphanMailboxes", (Criteria)null);
            // Rows flagged DELETED never match, so a deleted mailbox is handled as if it were
            // absent from Mailbox.
            Criteria criteria1 = new Criteria(Column.getColumn("Mailbox", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL);
            for(int i=0;i<mailboxes.size() ;i++)
            {
                try{
                    Mailbox mailboxUser = mailboxes.get(i);
                    String lastLogonUser = mailboxUser.getMailboxLastLogonUser();
                    String legacyExchangeDN =  mailboxUser.getMailboxLegacyExchangeDN();
                    // The DN is upper-cased before it is matched against all three tables.
                    if(legacyExchangeDN!=null){
                        legacyExchangeDN = legacyExchangeDN.toUpperCase();
                    }
                    String lastLogonTime = mailboxUser.getMailboxLastLogonTime();
                    String mailboxDisplayName = mailboxUser.getMailboxDisplayName();
                    // Unboxing a null size or count throws here. The per-mailbox catch then skips
                    // this entry.
                    long mailboxSize = mailboxUser.getMailboxSize();
                    long mailboxMessageCount = mailboxUser.getMailboxMessageCount();
                    String dbLastLogonUser = null;
                    Criteria criteria2 = new Criteria(Column.getColumn("Mailbox","LEGACY_EXCHANGE_DN"), legacyExchangeDN,QueryConstants.EQUAL,false);
                    Row mailboxRow = mailboxDO.getRow("Mailbox", criteria1.and(criteria2));
                    Row systemObjectsRow = systemObjectsDO.getRow("SystemObjects", new Criteria(Column.getColumn("SystemObjects","LEGACY_EXCHANGE_DN"), legacyExchangeDN,QueryConstants.EQUAL,false));
                    // A known mailbox gets one CSV line of the form date,id,count,size. For
                    // mailbox id 42 with 150 messages and size 2048000, the line is
                    // "<currentDate>,42,150,2048000".
                    if(mailboxRow != null){
                        long mailboxID  = (Long)mailboxRow.get("MAILBOX_ID");
                        dbLastLogonUser = (String)mailboxRow.get("LAST_LOGON_USER");
                        outFileHandle.println(currentDate+","+mailboxID+","+mailboxMessageCount+","+mailboxSize);
                    }
                    else {
                        // Mailboxes that match SystemObjects are skipped entirely. Only DNs found
                        // in neither table are tracked as orphans.
                        if(systemObjectsRow==null && mailboxRow==null){
                            // An existing orphan row for this DN is updated in place; otherwise a
                            // new row is added. Either way the row is stamped with this run's
                            // timestamp and server id, which keeps it from being pruned.
                            Row orphanMailbox = orphanedMailboxDO.getRow("OrphanMailboxes",new Criteria(Column.getColumn("OrphanMailboxes","LEGACY_EXCHANGE_DN"), legacyExchangeDN,QueryConstants.EQUAL,false));
                            if(orphanMailbox!=null){
                                orphanMailbox.set("DISPLAY_NAME",mailboxDisplayName);
                                orphanMailbox.set("COUNT",mailboxMessageCount);
                                orphanMailbox.set("SIZE",mailboxSize);
                                orphanMailbox.set("LAST_LOGON_USER",lastLogonUser);
                                orphanMailbox.set("TIMESTAMP",currentTimeStamp);
                                orphanMailbox.set("SERVER_ID",gatheringServerID);
                                if(lastLogonTime!=null)
                                {
                                    // Appending ".0000" turns a "yyyy-MM-dd HH:mm:ss" value into a
                                    // form Timestamp.valueOf accepts. Any other format throws
                                    // IllegalArgumentException, which the per-mailbox catch
                                    // absorbs.
                                    orphanMailbox.set("LAST_LOGON_TIME",java.sql.Timestamp.valueOf(lastLogonTime+".0000"));
                                }
                                orphanedMailboxDO.updateRow(orphanMailbox);
                            }
                            else {
                                Row orphanMailboxNew = new Row("OrphanMailboxes");
                                orphanMailboxNew.set("LEGACY_EXCHANGE_DN",legacyExchangeDN);
                                orphanMailboxNew.set("DISPLAY_NAME",mailboxDisplayName);
                                orphanMailboxNew.set("COUNT",mailboxMessageCount);
                                orphanMailboxNew.set("SIZE",mailboxSize);
                                orphanMailboxNew.set("LAST_LOGON_USER",lastLogonUser);
                                orphanMailboxNew.set("TIMESTAMP",currentTimeStamp);
                                orphanMailboxNew.set("SERVER_ID",gatheringServerID);
                                if(lastLogonTime!=null)
                                {
                                    orphanMailboxNew.set("LAST_LOGON_TIME",java.sql.Timestamp.valueOf(lastLogonTime+".0000"));
                                }
                                orphanedMailboxDO.addRow(orphanMailboxNew);
                            }
                        }
                    }
                    String temp = mapiConnectDomainName + "\\" + mapiConnectUserName;
                    // Updates the stored logon only when the gathered user is non-empty and at
                    // least one of these holds: the user is not the gathering account, no user is
                    // stored yet, or this is the gathering mailbox itself. For example, with
                    // gatherer CORP\svc, a mailbox that reports CORP\svc but already stores
                    // CORP\alice keeps CORP\alice.
                    if(lastLogonUser != null && !lastLogonUser.equals("") && (!(temp.equalsIgnoreCase(lastLogonUser)) || (dbLastLogonUser == null) || (legacyExchangeDN.equalsIgnoreCase(mapiMailboxLegacyExchangeDN)))) {
                        
                        if(mailboxRow!=null) {
                            mailboxRow.set("LAST_LOGON_USER", lastLogonUser);
                            if(lastLogonTime!=null)
                            {
                                mailboxRow.set("LAST_LOGON_TIME",java.sql.Timestamp.valueOf(lastLogonTime+".0000"));
                            }
                            mailboxDO.updateRow(mailboxRow);
                        }
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            // Removes this server's orphan rows that were not stamped with this run's timestamp,
            // meaning the DN was not seen this time.
            criteria1 = new Criteria(Column.getColumn("OrphanMailboxes","TIMESTAMP"), currentTimeStamp,  QueryConstants.NOT_EQUAL);
            Criteria criteria2 = new Criteria(Column.getColumn("OrphanMailboxes","SERVER_ID"), gatheringServerID,QueryConstants.EQUAL);
            orphanedMailboxDO.deleteRows("OrphanMailboxes", criteria1.and(criteria2));
	    // The table updates are persisted before the bulk load. If the load then fails, these
	    // updates are already written and the exception still propagates.
	    persistence.update(mailboxDO);
            persistence.update(orphanedMailboxDO);
            // The writer must be closed so its buffered lines reach the file before LOAD DATA
            // LOCAL INFILE reads it.
            outFileHandle.close();
	    // Separators are doubled because a backslash escapes characters inside the SQL string
	    // literal. REPLACE overwrites existing rows that collide on a unique key instead of adding
	    // duplicates.
	    sqlQuery = new String("load data local infile " + "'" + dataServerPathDir.toString().replace(File.separator, File.separator + File.separator) + File.separator + File.separator + tempFile.getName() + "'" + " replace into table MailboxDaily fields terminated by " + "',' (DATE, MAILBOX_ID, COUNT, SIZE)");
            stmt.executeUpdate(sqlQuery);
        }
        catch(Exception e)
        {
            throw e;
        }
        finally
        {
	    DBUtil.safeClose(stmt, conn);
            // The temp file is deleted whether the load succeeded or failed.
            if(tempFile != null) {
                tempFile.delete();
            }
        }
        logger.log(Level.CONFIG,Thread.currentThread() + " MailboxProperties - populateDB Method End...");
    }



    /**
     * Unlike populateDB, the gathering here is done by MailboxMapiListener. This method waits for
     * it, prunes orphans, and surfaces its error.
     */
    public void gatherMailboxProperties(String serverDN) throws Exception
    {
        logger.log(Level.CONFIG,Thread.currentThread() + " MailboxProperties - gatherMailboxProperties Method Begin...");
        // The same string is given to the listener and parsed below. Orphan rows whose TIMESTAMP
        // equals this value survive the pruning.
        String currentDateTime=TimeUtil.getCurrentGMTDateTime();
        MailboxMapiListener mbMapiListener = new MailboxMapiListener(mapiMailboxLegacyExchangeDN, gatheringServerID,
                                                                    serverDN, mapiConnectServerName,
                                                                    mapiConnectMailboxEmail, mapiConnectProfileName,
                                                                    mapiConnectDomainName, mapiConnectUserName, mapiConnectPassword,
                                                                    mapiConnectServerVersion,serviceInstalledFlag, clientAccessServers,currentDateTime);
        // Polls every 100 ms with no timeout, so the method blocks until the listener reports
        // completion.
        while(!mbMapiListener.isCompleted())
        {
            Thread.sleep(100);
        }
        // Remove this server's orphan mailboxes not refreshed in this run
        Timestamp currentTimeStamp = Timestamp.valueOf(currentDateTime);
        Persistence persistence = CommonUtil.getPersistence();
        Criteria criteria1 = new Criteria(Column.getColumn("OrphanMailboxes","TIMESTAMP"), currentTimeStamp,  QueryConstants.NOT_EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn("OrphanMailboxes","SERVER_ID"), gatheringServerID ,QueryConstants.EQUAL);
        // The whole table is loaded, and deleteRows then filters it in memory.
        DataObject orphanedMailboxDO = persistence.get("OrphanMailboxes", (Criteria)null);
        orphanedMailboxDO.deleteRows("OrphanMailboxes", criteria1.and(criteria2));
        persistence.update(orphanedMailboxDO);
        // Pruning has already run even when the listener failed; the error is rethrown only
        // afterwards.
        if(mbMapiListener.getError() != null)
        {
            logger.log(Level.CONFIG,Thread.currentThread() + " MailboxProperties - throwing error ");
            throw (ModuleException) mbMapiListener.getError();
        }
        logger.log(Level.CONFIG,Thread.currentThread() + " MailboxProperties - gatherMailboxProperties Method End...");
    }
}
