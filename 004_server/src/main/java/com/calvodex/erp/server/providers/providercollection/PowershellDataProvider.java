/*
 * Runs PowerShell data collection for one managed server or organization and turns the raw values
 * into the forms stored in the database. Most collection methods share one flow: read the input
 * hashtable and credentials, run the "checkWinRm" dependency action, build a name-to-URI map of
 * candidate connection servers from the Servers table, run the command on the target server itself
 * first, then walk the other candidates until an attempt ends the search. Each attempt gets a
 * fresh NativeException, and the severity it reports steers that search and, in most methods,
 * decides whether a failed or cleared status is written through the POWERSHELL dependency handler.
 * The caller's callback object is only handed on to PSNativeHandler, so the boolean results mainly
 * signal whether a severe error occurred, not what was collected. formatData converts the returned
 * text values, and getVolume, getCpuUsage and getIISVersion run single monitoring queries outside
 * that flow.
 */
package com.calvodex.erp.server.providers.providercollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCommand;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.MailboxPermUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Keeps no instance fields: every method works on its own locals, the database and static helpers,
 * so separate calls share no state through this object. The connection-server search is written
 * out in each collection method rather than shared, so a change to its rules must be made in every
 * copy.
 */
public class PowershellDataProvider extends Provider {
    /**
     * Collects the mailbox statistics of the managed, not deleted mailboxes of the given server
     * through a PowerShell session, trying the other connection servers when needed, and updates
     * the PowerShell dependency status.
     *
     * @param inputParams the hashtable holding the input data
     * @return false if a severe error occurred or no connection server is available, else true
     */
    @Override
    public boolean getMailboxSize(Hashtable inputParams) {
        // Only the two catch blocks and a SEVERE result set this to false; the early return for an
        // empty connection map returns false directly and writes no dependency status.
        boolean retVal = true;
        try {
            // The server name used for matching below is the one ExchangeServerUtil.getServerName
            // returns for SERVER_ID, not a name taken from the hashtable, so it must match the
            // SERVER_FLAT_NAME keys of the connection map exactly.
            Long serverID = (Long) inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID, null);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String tabName = (String) inputParams.get("TAB_NAME");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");

            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            // If checkActions throws a DependencyException, no query or command runs and the first
            // catch returns false. The map it receives carries the org id, server id, client name
            // and provider id.
            DependencyChecker.getInstance().getHandler(this.getDependencyType(), null).checkActions("checkWinRm", dependencyInput, null);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxSize serverName->" + serverName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxSize userName->" + userName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxSize domainName->" + domainName);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");

            // Result property names handed to the statistics command; formatData has branches for
            // TotalItemSize, ItemCount, DisconnectDate and LastLogonTime, so renaming one here
            // means checking the matching branch there.
            String[] columnList = {"MailboxGuid", "LegacyDN", "ItemCount", "TotalItemSize", "IsArchiveMailbox", "DisplayName", "DisconnectDate", "DisconnectReason", "LastLogonTime", "LastLoggedOnUserAccount", "IsMoveDestination"};

            // Mailboxes of this server that are managed and not deleted. The rows only decide at
            // the size check whether any command runs, since the statistics call receives no
            // mailbox list from this query.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"));
            Criteria c = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverID, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), (Boolean.valueOf(true)), QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), (Boolean.valueOf(false)), QueryConstants.EQUAL));
            sq.setCriteria(c);

            DataObject mailboxDO = CommonUtil.getPersistence().get(sq);

            // Stays empty when USER_NAME is missing, and PSNativeHandler then receives empty
            // credentials. With a user name all three values are put, and Properties, being a
            // Hashtable, throws on a null value, so a null domain or password sends control to the
            // generic catch and the method returns false.
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            // ne stays null until an attempt runs, and severity stays null until an attempt
            // reports a problem; a null severity at the end is treated as success.
            NativeException ne = null;
            String severity = null;

            // Connection URIs of the servers usable for this server's version
            HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
            // is2010Above only records that the target server was used as its own connection
            // server. triedAllServers turns on once every remaining candidate has been seen as
            // busy or tried, after which busy servers are used anyway.
            boolean is2010Above = false;
            boolean triedAllServers = false;
            boolean serverBusy = false;
            String connectionServer = "";
            String connectionUri = "";
            // With no candidate servers nothing runs and no dependency status is written; this
            // return comes before the mailbox check, so a server without mailboxes also returns
            // false here.
            if(connectionServerUriMap.size()<1){
                return false;
            }
            // With no matching mailboxes no command runs, severity stays null and the final block
            // still writes status 0 for POWERSHELL.
            if (mailboxDO.size("Mailbox") > 0) {
                // serverSize is the number of candidates the loop may visit; it is compared with
                // busyServers plus triedServers to detect that every candidate has been seen.
                int serverSize = connectionServerUriMap.size();
                HashMap<String, String> busyServers = new HashMap<>();
                HashMap<String, String> triedServers = new HashMap<>();

                // The target server is preferred when it is itself a candidate. The key match is
                // exact and case-sensitive, while the busy check below uses the lowercase name.
                if(connectionServerUriMap.containsKey(serverName)){
                    connectionUri = connectionServerUriMap.get(serverName);
                    ne = new NativeException();
                    // A busy target is skipped without running anything. It stays in the map with
                    // serverSize unchanged, so the loop below can reach it again.
                    serverBusy = PSNativeHandler.checkServerBusy(serverName.toLowerCase());
                    if(!serverBusy){
                        EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxSize connectionServerName and serverName are same -" + serverName);
                        // serverName is passed twice: first as the host the session opens on, last
                        // as the server whose statistics are wanted. In the loop only the first
                        // changes.
                        PSNativeHandler.executePSStatisticsCommand(serverName, connectionUri, columnList, credentials, callBackObject, ne, null, tabName, serverName);
                        is2010Above = true;
                        // Removing the target before the iterator is created keeps the loop from
                        // repeating it, and the decrement keeps serverSize equal to the map size.
                        connectionServerUriMap.remove(serverName);
                        serverSize--;
                        severity = ne.getSeverityLevel("POWERSHELL");
                    }
                }
                // The loop runs in two cases: the target's attempt failed with a code other than
                // 420, or the target was not tried at all (not a candidate, or busy), which leaves
                // severity null and is2010Above false. A clean target run or a code 420 failure
                // skips the loop.
                if(proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                    Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                    while(mapIterator.hasNext()){
                        connectionServer = (String)mapIterator.next();
                        connectionUri = connectionServerUriMap.get(connectionServer);
                        serverBusy = PSNativeHandler.checkServerBusy(connectionServer.toLowerCase());
                        EmpUtil.log(Level.FINE, "PowershellDataProvider::getMailboxSize - Server Status of "+connectionServer+" is " + serverBusy);
                        // Busy servers are set aside until every candidate has been seen. With
                        // candidates A, B and C: A busy gives busy 1; B free runs and fails,
                        // giving tried 1; C busy gives busy 2, and 2 plus 1 equals serverSize 3,
                        // so the iteration restarts over A and C with triedAllServers true and
                        // both are run although busy.
                        if(serverBusy && !triedAllServers){
                            EmpUtil.log(Level.FINE, "PowershellDataProvider::getMailboxSize - going to add - "+connectionServer+" - to busyServers list");
                            busyServers.put(connectionServer, connectionUri);

                            if((busyServers.size() + triedServers.size()) == serverSize){
                                EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxSize - All servers are busy so reinitialize mapIterator , set triedAllServers flag and create instant ps-session for next server");
                                // The copy gives the restarted iteration its own map. Iterating
                                // busyServers directly would let busyServers.remove below change
                                // the collection under the live iterator, and the next call to
                                // next would throw ConcurrentModificationException.
                                connectionServerUriMap = new HashMap(busyServers);
                                mapIterator = connectionServerUriMap.keySet().iterator();
                                triedAllServers = true;
                                continue;
                            }
                            continue;

                        }
                        // A fresh NativeException per attempt means the severity read afterwards
                        // reflects only this connection server, and ne after the loop holds the
                        // last attempt's error.
                        ne = new NativeException();
                        EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxSize connectionServerName -> "+connectionServer+", and getting data for server -> "+serverName);
                        PSNativeHandler.executePSStatisticsCommand(connectionServer, connectionUri, columnList, credentials, callBackObject, ne, null, tabName, serverName);
                        // Recording the server as tried and dropping it from busyServers keeps
                        // busy plus tried from counting one server twice.
                        triedServers.put(connectionServer, connectionUri);
                        busyServers.remove(connectionServer);
                        severity = ne.getSeverityLevel("POWERSHELL");
                        // The search ends when this attempt reports no severity or fails with code
                        // 420; any other failure moves on to the next candidate.
                        if(!proceedWithNextServer(severity, ne)){
                            break;
                        }
                    }
                }
            } else {
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxSize - mailboxDNArrayList.size() = 0");
            }
            // Only the literal SEVERE level is reported as a failure, using the error details of
            // the last attempt; a null or any other severity reaches the else branch and is
            // written as status 0.
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", this.getProviderID().toString());
                // The handler is looked up by the literal POWERSHELL, the same value
                // getDependencyType returns for the check at the start.
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
                retVal = false;
            } else {
                // The cleared status carries no module, API or error code and, unlike the failure
                // branch, no client name or provider id.
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
                // No Exchange 2003/2007 server left in the org, so the MAPI dependency is cleared too
                boolean flag = this.getlowestExchange(orgID);
                if(!flag){
                    HashMap inputsNew = new HashMap();
                    inputsNew.put("orgId", orgID.toString());
                    inputsNew.put("moduleName", null);
                    inputsNew.put("apiName", null);
                    inputsNew.put("errorCode", null);
                    inputsNew.put("status", "0");
                    inputsNew.put("userName", userName);
                    inputsNew.put("domainName", domainName);
                    DependencyChecker.getInstance().getHandler("MAPI", null).updateStatus(inputsNew);
                }

            }
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxSize ends for serverName->" + serverName);
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            retVal = false;
            ex.printStackTrace();
        }

        return retVal;
    }

    /**
     * Converts the raw PowerShell values in the hashtable to the formats stored in the database:
     * sizes and counts to numbers, epoch milliseconds to GMT date strings, folder paths to
     * source keys and rights to their primary ids.
     *
     * @param data the hashtable holding the collected values
     */

    @Override
    public void formatData(Hashtable data) {
        // One try covers every conversion, so the first exception, such as a count that is not
        // plain digits, is printed and every later key stays in its raw form.
        try {
            // The literal unlimited is left as text; any other size string is replaced by the Long
            // byte count that DataCollectionUtil derives from it.
            if (data.get("TotalItemSize") != null && !data.get("TotalItemSize").equals("unlimited")) {
                String pwrSize = (String) data.get("TotalItemSize");

                Long bytesValue = DataCollectionUtil.getTotalItemSizeInBytes(pwrSize);
                data.put("TotalItemSize", bytesValue);
            }
            if (data.get("ArchiveGuid") != null) {
                String pwrGuid = (String) data.get("ArchiveGuid");

                // Wraps and uppercases the GUID, so "a1b2-c3d4" becomes "{A1B2-C3D4}".
                String actualValue = "{" + pwrGuid + "}";
                data.put("ArchiveGuid", actualValue.toUpperCase());
            }
            if (data.get("ArchiveState") != null) {
                String pwrState = (String) data.get("ArchiveState");

                // Empty text or Local gives Local, HostedPending gives the pending text, None
                // gives null and every other value gives the plain cloud text. Local and
                // HostedPending must match exactly, while None is matched ignoring case.
                if (pwrState.equals("") || pwrState.equals("Local")) {
                    pwrState = "Local";
                } else if (pwrState.equals("HostedPending")) {
                    pwrState = "Cloud-based archive pending";
                } else if (pwrState.equalsIgnoreCase("None")) {
                    pwrState = null;
                } else {
                    pwrState = "Cloud-based archive";
                }
                data.put("ArchiveState", pwrState);
            }
            // Long.parseLong accepts only an optional sign and digits, so a count written with
            // separators or spaces throws and ends the conversion of all later keys.
            if (data.get("ItemCount") != null) {
                String strCount = (String) data.get("ItemCount");
                data.put("ItemCount", Long.parseLong(strCount));
            }

            // A parent path under \NON_IPM_SUBTREE gets the non-IPM folder type text from the
            // resource bundle, and any other path gets the IPM text.
            if(data.get("ParentPath")!=null){
                ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                String folderType=rb.getString("erp.taskScheduling.publicFolderProperties.ipm_folder_type");
                String parentPath=(String)data.get("ParentPath");
                if(parentPath.startsWith("\\NON_IPM_SUBTREE")){
                    folderType=rb.getString("erp.taskScheduling.publicFolderProperties.non_ipm_folder_type");
                }
                data.put("folderType",folderType);
            }
            // Runs after the ParentPath check and writes the same folderType key, so when both
            // paths are present FolderPath decides; the isIPM check further down can override
            // both.
            if(data.get("FolderPath")!=null){
                ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                String folderType=rb.getString("erp.taskScheduling.publicFolderProperties.ipm_folder_type");
                String folderPath=(String)data.get("FolderPath");
                if(folderPath.startsWith("\\NON_IPM_SUBTREE")){
                    folderType=rb.getString("erp.taskScheduling.publicFolderProperties.non_ipm_folder_type");
                }
                data.put("folderType",folderType);
            }
            // sourcekey comes from the first present of FolderPath, PFName and Identity, and only
            // when EntryID is present; the UniqueID block below can overwrite it.
            if(data.get("EntryID")!=null)
            {
                if(data.get("FolderPath")!=null)
                {
                    String path=(String)data.get("FolderPath");
                    // Drops one trailing semicolon and turns the remaining separators into
                    // backslashes, so "Top;Sub;" becomes "Top\Sub".
                    char r=path.charAt(path.length()-1);
                    if(r==';')
                        path=path.substring(0,path.length()-1);
                    path=path.replace(";","\\");
                    data.put("sourcekey",path);
                }
                else if(data.get("PFName")!=null)
                {
                    data.put("sourcekey",data.get("PFName"));
                }
                else if(data.get("Identity")!=null)
                {
                    String path=(String)data.get("Identity");
                    // The root identity "\" gets no sourcekey from this branch.
                    if(path!=null && !path.equalsIgnoreCase("\\"))
                    {
                        if(path.startsWith("\\NON_IPM_SUBTREE\\"))
                        {
                            // 17 is the length of the "\NON_IPM_SUBTREE\" prefix, so
                            // "\NON_IPM_SUBTREE\Forms" becomes "Forms", while "\Projects\Q1" only
                            // loses its leading backslash below and becomes "Projects\Q1".
                            path=path.substring(17);
                        }
                        char r=path.charAt(0);
                        if(r=='\\')
                            path=path.substring(1);
                        data.put("sourcekey",path);
                    }
                }
            }

            if(data.get("messagesize")!=null){
                String pwrSize=(String)data.get("messagesize");
                // Takes the text after the opening parenthesis up to the character before "bytes",
                // then strips commas: "1.2 MB (1,234,567 bytes)" gives "1,234,567" and then
                // 1234567.
                String actualValue=pwrSize.substring(pwrSize.indexOf("(")+1,pwrSize.indexOf("bytes")-1);
                String bytesValue=actualValue.replaceAll(",", "");
                data.put("messagesize", Long.parseLong(bytesValue));
            }
            if(data.get("messagecount")!=null){
                String strCount = (String) data.get("messagecount");
                data.put("messagecount", Long.parseLong(strCount));
            }

            // Epoch milliseconds become a GMT "yyyy-MM-dd HH:mm:ss" string: "0" gives "1970-01-01
            // 00:00:00" and "86400000" gives "1970-01-02 00:00:00". Each block builds its own
            // SimpleDateFormat, so no formatter state is shared between calls.
            if(data.get("DisconnectDate")!=null && !data.get("DisconnectDate").toString().isEmpty()){
                Long logonTime;
                logonTime = Long.parseLong((String)data.get("DisconnectDate"));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                Date crD = new Date(logonTime);
                data.put("DisconnectDate", simpleDateFormat.format(crD));
            }

            // The value must be a numeric millisecond string. Empty text and the zero-date
            // placeholder are skipped, and any other non-numeric text throws.
            if(data.get("LastLogonTime")!=null && (!(data.get("LastLogonTime").toString().isEmpty())&& !data.get("LastLogonTime").toString().equalsIgnoreCase("0000-00-00 00:00:00"))){
                Long logonTime;
                logonTime = Long.parseLong((String)data.get("LastLogonTime"));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                Date crD = new Date(logonTime);
                data.put("LastLogonTime", simpleDateFormat.format(crD));
            }

            // Same millisecond-to-GMT conversion for the modification times; an empty string is
            // left as it is.
            if(data.get("lastmodifiedtime")!=null && !data.get("lastmodifiedtime").toString().isEmpty()){
                Long modTime;
                modTime = Long.parseLong((String)data.get("lastmodifiedtime"));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                Date crD = new Date(modTime);
                data.put("lastmodifiedtime", simpleDateFormat.format(crD));
            }

            if(data.get("LastModificationTime")!=null && !data.get("LastModificationTime").toString().isEmpty()){
                Long modTime;
                modTime = Long.parseLong((String)data.get("LastModificationTime"));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                Date crD = new Date(modTime);
                data.put("LastModificationTime", simpleDateFormat.format(crD));
            }

            // Creation time follows the same rule, so "3600000" becomes "1970-01-01 01:00:00".
            if(data.get("WhenCreatedUTC")!=null && !data.get("WhenCreatedUTC").toString().isEmpty()){
                Long creationTime;
                creationTime = Long.parseLong((String)data.get("WhenCreatedUTC"));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                Date crD = new Date(creationTime);
                data.put("WhenCreatedUTC", simpleDateFormat.format(crD));
            }

            // Replaces the semicolon-separated replica list with server ids: each trimmed entry is
            // split on backslashes, its last segment is taken as a public store name and looked up
            // in the org's store-to-server map. For "A\StoreX;B\StoreY" the names are StoreX and
            // StoreY; a name missing from the map adds null to the list.
            if(data.get("Replicas")!= null){
                ArrayList<Long> replicaserverlist=new ArrayList<>();
                String replicaString = (String) data.get("Replicas");
                StringTokenizer replicaTokens = new StringTokenizer(replicaString,";");
                // ORG_ID must be present in the same hashtable, since the store map is fetched for
                // this org inside the loop.
                Long orgID=(Long)data.get("ORG_ID");
                int count = replicaTokens.countTokens();
                for(int i =0 ; i<count;i++){
                    String value= replicaTokens.nextToken().trim();
                     if(value != null && !value.isEmpty()){
                        String[] valueArray = value.split("\\\\");
                          String pfDataBase = valueArray[(valueArray.length -1 )];
                            ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgID);
                            Long serverID =(Long)exchObjMap.getPublicStoreNameServerIDMap().get(pfDataBase);
                            replicaserverlist.add(serverID);
                    }
                }
                data.put("Replicas", replicaserverlist);

            }

            // The four booking limits and the room capacity are stored as Long; each must be plain
            // digits, otherwise conversion stops at that key.
            if(data.get("BookingWindowInDays")!=null){

                String bookingwindow = (String)data.get("BookingWindowInDays");
                data.put("BookingWindowInDays", Long.parseLong(bookingwindow));

            }
            if(data.get("MaximumDurationInMinutes")!=null){

                String maximumduration = (String)data.get("MaximumDurationInMinutes");
                data.put("MaximumDurationInMinutes", Long.parseLong(maximumduration));

            }
            if(data.get("MaximumConflictInstances")!=null){

                String maximumconflictinstances = (String)data.get("MaximumConflictInstances");
                data.put("MaximumConflictInstances", Long.parseLong(maximumconflictinstances));

            }
            if(data.get("ConflictPercentageAllowed")!=null){

                String conflictpercentagesallowed = (String)data.get("ConflictPercentageAllowed");
                data.put("ConflictPercentageAllowed", Long.parseLong(conflictpercentagesallowed));

            }
            if(data.get("roomcapacity")!=null){

                String roomcapacity = (String)data.get("roomcapacity");
                data.put("roomcapacity", Long.parseLong(roomcapacity));

            }

            // Runs after the EntryID block and overwrites sourcekey: an Identity value wins over
            // clientIdentity, one leading backslash is dropped, and only a missing or root "\"
            // identity falls back to the raw UniqueID.
            if(data.get("UniqueID")!=null){
                String pfEntryID = (String)data.get("UniqueID");
                String clientIdentity = (String)data.get("clientIdentity");

                if(data.get("Identity")!=null)
                    clientIdentity = (String)data.get("Identity");
                if(clientIdentity != null && !clientIdentity.equalsIgnoreCase("\\")){
                    char r=clientIdentity.charAt(0);
                    if(r=='\\')
                        clientIdentity=clientIdentity.substring(1);
                    data.put("sourcekey",clientIdentity);
                }
                else {
                    data.put("sourcekey",pfEntryID);
                }
            }
            // Deny and IsInherited text is replaced with the boolean id MailboxPermUtil gives for
            // it.
            if(data.get("Deny")!= null){
                String deny = (String)data.get("Deny");
                data.put("Deny",MailboxPermUtil.getBooleanID(deny));
            }
            if(data.get("IsInherited")!= null){
                String isInherited = (String)data.get("IsInherited");
                data.put("IsInherited",MailboxPermUtil.getBooleanID(isInherited));
            }
            // Admin rights text is trimmed and replaced with the RIGHTS_ID of the matching
            // PFAdminRights row.
            if(data.get("AccessRights")!=null){
                String accessRights = (String)data.get("AccessRights");
                data.put("AccessRights",MailboxPermUtil.getPrimaryID("PFAdminRights",  "RIGHTS_ID", "RIGHTS", accessRights.trim()));
            }

            // A lone "-" means no client rights and gives an empty list; otherwise
            // "ReadItems;CreateItems" yields two PFClientRights ids in the same order, each name
            // trimmed first.
            if(data.get("clientAccessRights")!=null){
                ArrayList<Long> accRightsId = new ArrayList<>();
                String cAccessRights = (String)data.get("clientAccessRights");
                ArrayList<String> alAccessRights = null;
                if(cAccessRights.equals("-")){
                    alAccessRights = new ArrayList<>();
                }
                else{
                    alAccessRights = new ArrayList<>(Arrays.asList(cAccessRights.split(";")));
                }
                for(String right : alAccessRights){
                    accRightsId.add(MailboxPermUtil.getPrimaryID("PFClientRights","RIGHTS_ID","RIGHTS",right.trim()));
                }
                data.put("clientAccessRights",accRightsId);
            }

            // isIPM must already be a Boolean, not text, or the cast throws; false selects the
            // non-IPM folder type, and either value overrides any type set from the path keys.
            if(data.get("isIPM")!=null){
                ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                String folderType=rb.getString("erp.taskScheduling.publicFolderProperties.ipm_folder_type");
                Boolean isIPM=(Boolean)data.get("isIPM");
                if(!isIPM)
                    folderType=rb.getString("erp.taskScheduling.publicFolderProperties.non_ipm_folder_type");
                data.put("folderType",folderType);
            }
            // Start and end times use the same millisecond-to-GMT conversion as the other dates;
            // an empty value is skipped.
            if(data.get("StartTime")!=null && (!data.get("StartTime").toString().isEmpty()|| data.get("StartTime").toString().equalsIgnoreCase("0000-00-00 00:00:00"))){
                    Long startTime = Long.parseLong((String)data.get("StartTime"));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                    Date crD = new Date(startTime);
                data.put("StartTime", simpleDateFormat.format(crD));
            }

            if(data.get("EndTime")!=null && (!data.get("EndTime").toString().isEmpty()|| data.get("EndTime").toString().equalsIgnoreCase("0000-00-00 00:00:00"))) {
                Long endTime = Long.parseLong((String)data.get("EndTime"));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                Date crD = new Date(endTime);
                data.put("EndTime", simpleDateFormat.format(crD));
            }

            // Looks up the mailbox by its email address; if several rows match, the id of the last
            // row read is kept, and -1 marks no match.
            if (data.get("MailboxName_mbfp") != null) {
                Long mailboxId = -1l;
                DataObject dataObject = DataAccess.get("Mailbox", new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), data.get("MailboxName_mbfp").toString(), QueryConstants.EQUAL));
                for (Iterator it1 = dataObject.getRows("Mailbox"); it1.hasNext(); ) {
                    Row r = (Row) it1.next();
                    mailboxId = ((Long) r.get("MAILBOX_ID"));
                }
                data.put("MailboxId_mbfp", mailboxId);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects public folder statistics for the given server through the same busy-aware search as
     * getMailboxSize, with no mailbox pre-check and with a command chosen per connection server
     * version. Stored exceptions for this dependency are cleared before the check. Returns false
     * for an empty candidate map, a DependencyException or a SEVERE result; any other exception is
     * only printed and leaves true.
     */
    @Override
    public boolean getPublicFolderSize(Hashtable inputParams) {
        boolean retVal = true;
        try {
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderSize begins");

            Long orgID = (Long) inputParams.get("ORG_ID");
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String tabName = (String) inputParams.get("TAB_NAME");
            Long serverID = (Long) inputParams.get("SERVER_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID, null);
            String serverVersion = (String) inputParams.get("SERVER_VERSION");

            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            // Clearing runs before checkActions, so stored exceptions for this dependency type,
            // user, domain and org are removed even if the check then throws.
            DependencyDBHandler.clearExceptions(this.getDependencyType(), userName, domainName, orgID, 1);
            DependencyChecker.getInstance().getHandler(this.getDependencyType(), null).checkActions("checkWinRm", dependencyInput, null);

            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderSize serverName->" + serverName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderSize userName->" + userName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderSize domainName->" + domainName);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");

            // The candidate map is checked before credentials are built; an empty map returns
            // false without any status write.
            HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
            if(connectionServerUriMap.size()<1){
                return false;
            }

            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            NativeException ne = null;
            String severity = null;
            boolean is2010Above = false;
            boolean triedAllServers = false;
            boolean serverBusy = false;
            String connectionServer = "";
            String connectionUri = "";
            String command = null;
            int serverSize = connectionServerUriMap.size();
            HashMap<String, String> busyServers = new HashMap<>();
            HashMap<String, String> triedServers = new HashMap<>();
            if(connectionServerUriMap.containsKey(serverName)){
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();

                // The command depends on the version prefix: "15." omits -Server, "14.0" or a
                // leading "8" names the server without -ResultSize, and any other version, such as
                // "14.3", names the server and adds -ResultSize Unlimited. A null version makes
                // startsWith throw into the generic catch.
                if((ExchangeServerUtil.getServerVersion(serverName, orgID)).startsWith("15.")){
                    command = "Get-PublicFolderStatistics -ResultSize Unlimited";
                } else if((ExchangeServerUtil.getServerVersion(serverName, orgID)).startsWith("14.0") || (ExchangeServerUtil.getServerVersion(serverName, orgID)).startsWith("8")){
                    command = "Get-PublicFolderStatistics -Server "+ serverName +" ";
                } else{
                    command = "Get-PublicFolderStatistics -Server "+ serverName +" -ResultSize Unlimited";
                }

                serverBusy = PSNativeHandler.checkServerBusy(serverName.toLowerCase());
                if(!serverBusy){
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderSize connectionServerName and serverName are same - " + serverName);
                    PSNativeHandler.getPublicFolderSizePS(serverName, connectionUri, serverName, command, credentials, callBackObject, ne, null, tabName);
                    is2010Above = true;
                    connectionServerUriMap.remove(serverName);
                    serverSize--;
                    severity = ne.getSeverityLevel("POWERSHELL");
                }
            }
            if(proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while(mapIterator.hasNext()){
                    connectionServer = (String)mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);

                    // Inside the loop the version is read from the connection server, but -Server
                    // still names the target server, so a "15." connection server runs the command
                    // without naming the target.
                    if((ExchangeServerUtil.getServerVersion(connectionServer, orgID)).startsWith("15.")){
                        command = "Get-PublicFolderStatistics -ResultSize Unlimited";
                    } else if((ExchangeServerUtil.getServerVersion(connectionServer, orgID)).startsWith("14.0") || (ExchangeServerUtil.getServerVersion(connectionServer, orgID)).startsWith("8")){
                        command = "Get-PublicFolderStatistics -Server "+ serverName +" ";
                    } else{
                        command = "Get-PublicFolderStatistics -Server "+ serverName +" -ResultSize Unlimited";
                    }

                    serverBusy = PSNativeHandler.checkServerBusy(connectionServer.toLowerCase());
                    EmpUtil.log(Level.FINE, "PowershellDataProvider::getPublicFolderSize - Server Status of "+connectionServer+" is " + serverBusy);
                    if(serverBusy && !triedAllServers){
                        EmpUtil.log(Level.FINE, "PowershellDataProvider::getPublicFolderSize - going to add - "+connectionServer+" - to busyServers list");
                        busyServers.put(connectionServer, connectionUri);

                        if((busyServers.size() + triedServers.size()) == serverSize){
                            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderSize - All servers are busy so reinitialize mapIterator , set triedAllServers flag and create instant ps-session for next server");
                            connectionServerUriMap = new HashMap(busyServers);
                            mapIterator = connectionServerUriMap.keySet().iterator();
                            triedAllServers = true;
                            continue;
                        }
                        continue;

                    }
                    ne = new NativeException();

                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderSize connectionServerName -> "+connectionServer+", and getting data for server -> "+serverName);
                    // The target name is passed separately from the connection server, so the
                    // session host and the server whose folders are collected can differ.
                    PSNativeHandler.getPublicFolderSizePS(connectionServer, connectionUri, serverName, command, credentials, callBackObject, ne, null, tabName);
                    triedServers.put(connectionServer, connectionUri);
                    busyServers.remove(connectionServer);
                    severity = ne.getSeverityLevel("POWERSHELL");
                    if(!proceedWithNextServer(severity, ne)){
                        break;
                    }
                }
            }

            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", this.getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
                retVal = false;
            } else {
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
            }
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderSize ends->" + retVal);
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retVal;
    }

    /**
     * Builds a map from SERVER_FLAT_NAME to CONNECTION_URI for non-deleted servers of the org
     * whose version matches the target's family: "8." and "14." targets both pick "14." servers,
     * and a "15." target picks "15." servers. For any other prefix the criteria stay null and the
     * call on them throws, as does a null version; the catch prints the trace and the empty map
     * makes every caller return false. Servers sharing a flat name keep only the last URI read.
     */
    private HashMap<String, String> getConnectionServer(Long orgID, String serverVersion, String server) {
        HashMap<String, String> retVal = new HashMap();
        Criteria crit = null;
        try {
            if (serverVersion.startsWith("8.")) {
                crit = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14.", QueryConstants.STARTS_WITH);
            } else if (serverVersion.startsWith("14.")) {
                crit = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14.", QueryConstants.STARTS_WITH);
            } else if (serverVersion.startsWith("15.")) {
                crit = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "15.", QueryConstants.STARTS_WITH);
            }
            SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_FLAT_NAME"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_DNS_NAME"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ROLE"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "CONNECTION_URI"));
            crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), ((boolean) false), QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL));

            sqServer.setCriteria(crit);
            Iterator iterator = CommonUtil.getPersistence().get(sqServer).getRows("Servers");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // The role is a bit mask: (role & 0x40) is either 0 or 64, so a role of 0x44 is
                // skipped and a role of 0x24 is kept. The cast expects the column value as an
                // Integer.
                int serverrole = (int) row.get("SERVER_ROLE");
                String name = (String) row.get("SERVER_FLAT_NAME");
                // edge transport servers are skipped
                if ((serverrole & 0x40) != 64) {
                    String uri = (String) row.get("CONNECTION_URI");
                    retVal.put(name, uri);
                    continue;
                }
                EmpUtil.log(Level.INFO, "getConnectionServer: Skipped edge server" + name);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

        // Returns true if the org still has an Exchange 2003 or 2007 server
        private boolean getlowestExchange(Long orgID){
            boolean retVal = false;

            try{
                // Counts non-deleted servers of the org whose version starts with "6." or "8.";
                // the OR of the two prefixes is built first and then ANDed, so the org and deleted
                // filters apply to both. Any error is printed and the result stays false.
                Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), (boolean)false, QueryConstants.EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "6.", QueryConstants.STARTS_WITH).or(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "8.", QueryConstants.STARTS_WITH)));
                int count = CommonUtil.getCount("Servers", crit);
                if(count>0){
                    retVal = true;
                }
            } catch(Exception e){
                e.printStackTrace();
            }


            return retVal;
        }


    /**
     * Fetches creation times for managed, non-deleted mailboxes of the server that still have no
     * CREATION_TIME, passing their legacy DNs with the same busy-aware search as getMailboxSize.
     * Unlike most collection methods it writes no dependency status: a SEVERE result only makes it
     * return false, and a generic exception still returns true.
     */
    @Override
    public boolean getCreationTime(Hashtable inputParams) {
        boolean retVal = true;
        try {
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getCreationTime starts");

            Long serverID = (Long) inputParams.get("SERVER_ID");

            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID, null);
            EmpUtil.log(Level.FINE, "PowershellDataProvider::getCreationTime begins for server=> " + serverName);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String tabName = (String) inputParams.get("TAB_NAME");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler(this.getDependencyType(), null).checkActions("checkWinRm", dependencyInput, null);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            String[] columnList = {"WhenCreatedUTC", "displayName"};

            SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"));
            Criteria c = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverID, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), (boolean) true, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), (boolean) false, QueryConstants.EQUAL));
            // Comparing CREATION_TIME with null selects only mailboxes without a creation time, so
            // mailboxes that already have one are left out of the request.
            c = c.and(new Criteria(Column.getColumn("Mailbox", "CREATION_TIME"), null, QueryConstants.EQUAL));
            sq.setCriteria(c);

            DataObject mailboxDO = CommonUtil.getPersistence().get(sq);
            ArrayList<String> mailboxDNArrayList = new ArrayList();

            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            NativeException ne = null;
            String severity = null;
            // Rows are read in the order the DataObject yields them, and every DN is added as it
            // stands, null included.
            for (Iterator<Row> iterator = mailboxDO.getRows("Mailbox"); iterator.hasNext(); ) {
                Row row = iterator.next();
                mailboxDNArrayList.add((String) row.get("LEGACY_EXCHANGE_DN"));
            }
            // The DN array is built before the candidate check and is passed on even when it is
            // empty.
            String[] mbxarray = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
            HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
            if (connectionServerUriMap.size() < 1) {
                return false;
            }
            boolean is2010Above = false;
            boolean triedAllServers = false;
            boolean serverBusy = false;
            String connectionServer = "";
            String connectionUri = "";
            int serverSize = connectionServerUriMap.size();
            HashMap<String, String> busyServers = new HashMap<>();
            HashMap<String, String> triedServers = new HashMap<>();
            if (connectionServerUriMap.containsKey(serverName)) {
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                serverBusy = PSNativeHandler.checkServerBusy(serverName.toLowerCase());
                if (!serverBusy) {
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getCreationTime connectionServerName and serverName are same - " + serverName);
                    PSNativeHandler.executePSCreationCommand(serverName, connectionUri, mbxarray, columnList, credentials, callBackObject, ne, null, tabName);
                    is2010Above = true;
                    connectionServerUriMap.remove(serverName);
                    serverSize--;
                    severity = ne.getSeverityLevel("POWERSHELL");
                }
            }
            if (proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while (mapIterator.hasNext()) {
                    connectionServer = (String) mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);
                    serverBusy = PSNativeHandler.checkServerBusy(connectionServer.toLowerCase());
                    EmpUtil.log(Level.FINE, "PowershellDataProvider::getCreationTime - Server Status of " + connectionServer + " is " + serverBusy);
                    if (serverBusy && !triedAllServers) {
                        EmpUtil.log(Level.FINE, "PowershellDataProvider::getCreationTime - going to add - " + connectionServer + " - to busyServers list");
                        busyServers.put(connectionServer, connectionUri);

                        if ((busyServers.size() + triedServers.size()) == serverSize) {
                            EmpUtil.log(Level.INFO, "PowershellDataProvider::getCreationTime - All servers are busy so reinitialize mapIterator , set triedAllServers flag and create instant ps-session for next server");
                            connectionServerUriMap = new HashMap(busyServers);
                            mapIterator = connectionServerUriMap.keySet().iterator();
                            triedAllServers = true;
                            continue;
                        }
                        continue;
                    }
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getCreationTime here we are open ps session with connectionServer=> " + connectionServer + " and getting data for server=> " + serverName);
                    PSNativeHandler.executePSCreationCommand(connectionServer, connectionUri, mbxarray, columnList, credentials, callBackObject, ne, null, tabName);
                    triedServers.put(connectionServer, connectionUri);
                    busyServers.remove(connectionServer);
                    severity = ne.getSeverityLevel("POWERSHELL");
                    if (!proceedWithNextServer(severity, ne)) {
                        break;
                    }
                }
            }
            // A null or any other severity keeps true, and no status is written in either case.
            if (severity != null && severity.equals("SEVERE")) {
                retVal = false;
            }
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getCreationTime ends for server=> " + serverName);
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Queries the PROVIDER_ID of the Providers row named POWERSHELL on every call, so methods that
     * call it several times query it each time. 0 is returned when no row exists or the lookup
     * fails, and callers then send "0" as providerId.
     */
    @Override
    public Long getProviderID() {
        Long retVal = 0L;
        try {
            Criteria c1 = new Criteria(Column.getColumn("Providers", "PROVIDER_NAME"), "POWERSHELL", QueryConstants.EQUAL);
            DataObject dao = CommonUtil.getPersistence().get("Providers", c1);
            Row row = dao.getRow("Providers");
            if (row != null)
                retVal = (Long) row.get("PROVIDER_ID");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * The name returned here matches the PROVIDER_NAME that getProviderID looks up.
     */
    @Override
    public String getProviderName() {
        return "POWERSHELL";
    }

    /**
     * The same value names the handler in every hard-coded getHandler("POWERSHELL") call in this
     * class, so changing one without the other splits checks and status writes between two
     * handlers.
     */
    @Override
    public String getDependencyType() {
        return "POWERSHELL";
    }

    /**
     * Collects archive mailbox sizes for a server: archives are found through the database by
     * matching the archive's database link to a private store of this server, and the command then
     * runs with the busy-aware search. The POWERSHELL status is written only when archives exist
     * or a SEVERE error occurred, so a server with no archives leaves the stored status untouched.
     */
    @Override
    public boolean getArchiveMailboxSize(Hashtable inputParams) {
        boolean retVal = true;
        try {
            Long serverID = (Long) inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID, null);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getArchiveMailboxSize begins for server=> " + serverName);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String tabName = (String) inputParams.get("TAB_NAME");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            // ARCHIVE_VALUE is unboxed from the hashtable, so it must be present as a Boolean or
            // the cast throws into the generic catch, which leaves true.
            boolean archiveValue=(boolean)inputParams.get("ARCHIVE_VALUE");
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler(this.getDependencyType(), null).checkActions("checkWinRm", dependencyInput, null);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");

            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            NativeException ne = null;
            String severity = null;

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ArchiveMailbox"));
            sq.addSelectColumn(Column.getColumn("ArchiveMailbox", "MAILBOX_ID"));
            // Selects archives that are not deleted, whose mailbox is not deleted and has MANAGED
            // false, and whose archive database belongs to this server; these criteria name
            // Mailbox and PrivateStores columns, so both joins added below are required.
            Criteria c = new Criteria(Column.getColumn("Mailbox", "DELETED"), (boolean) false, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("ArchiveMailbox", "DELETED"), (boolean) false, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), (boolean) false, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), serverID, QueryConstants.EQUAL));

            sq.setCriteria(c);

            // The joins match archive to mailbox by MAILBOX_ID and the archive's database link to
            // PRIVATE_STORE_DN, so an archive whose link matches no store row is excluded.
            c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("ArchiveMailbox", "MAILBOX_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("ArchiveMailbox", "Mailbox", c, Join.INNER_JOIN);
            c = new Criteria(Column.getColumn("ArchiveMailbox", "ARCHIVE_DATABASE_LINK"), Column.getColumn("PrivateStores", "PRIVATE_STORE_DN"), QueryConstants.EQUAL);
            Join join2 = new Join("ArchiveMailbox", "PrivateStores", c, Join.INNER_JOIN);

            sq.addJoin(join1);
            sq.addJoin(join2);
            DataObject mailboxDO = CommonUtil.getPersistence().get(sq);

            // columnList and the pipeline list are passed separately to executePSCommand along
            // with archiveValue; formatData converts TotalItemSize, DisconnectDate, ArchiveState
            // and ArchiveGuid.
            String[] columnList = {"TotalItemSize", "DisconnectDate", "DatabaseName"};
            String[] pipeLinecolList = {"ArchiveState", "ArchiveGuid"};
            if (mailboxDO.size("ArchiveMailbox") > 0) {
                // The candidate map is built only when archives exist, so a server without
                // archives returns true without any connection server lookup.
                HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
                if (connectionServerUriMap.size() < 1) {
                    return false;
                }
                boolean is2010Above = false;
                boolean triedAllServers = false;
                boolean serverBusy = false;
                String connectionServer = "";
                String connectionUri = "";
                int serverSize = connectionServerUriMap.size();
                HashMap<String, String> busyServers = new HashMap<>();
                HashMap<String, String> triedServers = new HashMap<>();
                if(connectionServerUriMap.containsKey(serverName)){
                    connectionUri = connectionServerUriMap.get(serverName);
                    ne = new NativeException();
                    serverBusy = PSNativeHandler.checkServerBusy(serverName.toLowerCase());
                    if(!serverBusy){
                        EmpUtil.log(Level.INFO, "PowershellDataProvider::getArchiveMailboxSize connectionServerName and serverName are same - " + serverName);
                        // serverName is passed both as the session host and, near the end, as the
                        // server whose archives are collected; the loop changes only the first.
                        PSNativeHandler.executePSCommand(serverName, connectionUri, columnList, pipeLinecolList, credentials, callBackObject, ne, null, tabName, serverName,archiveValue);
                        is2010Above = true;
                        connectionServerUriMap.remove(serverName);
                        serverSize--;
                        severity = ne.getSeverityLevel("POWERSHELL");
                    }
                }
                if(proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                    Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                    while(mapIterator.hasNext()){
                        connectionServer = (String)mapIterator.next();
                        connectionUri = connectionServerUriMap.get(connectionServer);
                        serverBusy = PSNativeHandler.checkServerBusy(connectionServer.toLowerCase());
                        EmpUtil.log(Level.FINE, "PowershellDataProvider::getArchiveMailboxSize - Server Status of "+connectionServer+" is " + serverBusy);
                        if(serverBusy && !triedAllServers){
                            EmpUtil.log(Level.FINE, "PowershellDataProvider::getArchiveMailboxSize - going to add - "+connectionServer+" - to busyServers list");
                            busyServers.put(connectionServer, connectionUri);

                            if((busyServers.size() + triedServers.size()) == serverSize){
                                EmpUtil.log(Level.INFO, "PowershellDataProvider::getArchiveMailboxSize - All servers are busy so reinitialize mapIterator , set triedAllServers flag and create instant ps-session for next server");
                                connectionServerUriMap = new HashMap(busyServers);
                                mapIterator = connectionServerUriMap.keySet().iterator();
                                triedAllServers = true;
                                continue;
                            }
                            continue;

                        }
                        ne = new NativeException();
                        EmpUtil.log(Level.INFO, "PowershellDataProvider::getArchiveMailboxSize server=> "+serverName+" ps session connectionServer=> "+connectionServer);
                        PSNativeHandler.executePSCommand(connectionServer, connectionUri, columnList, pipeLinecolList, credentials, callBackObject, ne, null, tabName, serverName,archiveValue);
                        triedServers.put(connectionServer, connectionUri);
                        busyServers.remove(connectionServer);
                        severity = ne.getSeverityLevel("POWERSHELL");
                        if(!proceedWithNextServer(severity, ne)){
                            break;
                        }
                    }
                }
            } else {
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getArchiveMailboxSize mailboxDNArrayList.size()=> 0");
            }

            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", this.getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
                retVal = false;
            } else if (mailboxDO.size("ArchiveMailbox") > 0) {
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
            }
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getArchiveMailboxSize ends for server=> " + serverName);
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Lists disconnected mailboxes of the server with one fixed command, trying the target server
     * first and then the other candidates, with no busy check. A SEVERE result is written with
     * error code 402 renamed to 409; other exceptions after the dependency check leave true.
     */
    @Override
    public boolean getOrphanMailboxesData(Hashtable inputParams) {
        boolean retVal = true;
        try {
            Long serverID = (Long) inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID, null);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getOrphanMailboxesData begins for server=> " + serverName);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler(this.getDependencyType(), null).checkActions("checkWinRm", dependencyInput, null);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            String[] columnList = {"LegacyDN", "ItemCount", "TotalItemSize", "DatabaseName", "DisplayName", "DisconnectDate", "DisconnectReason", "LastLogonTime", "LastLoggedOnUserAccount"};
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            NativeException ne = null;

            String severity = null;
            // The server name is concatenated unquoted into the pipeline, which keeps only
            // statistics with a DisconnectDate and selects the same fields as columnList, in a
            // different order.
            String command = "Get-MailboxStatistics -server " + serverName + " | where { $_.DisconnectDate -ne $null } | select DisplayName,DatabaseName,DisconnectDate,DisconnectReason,ItemCount,TotalItemSize,LastLoggedOnUserAccount,LegacyDN,LastLogonTime";
            HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
            if(connectionServerUriMap.size()<1){
                return false;
            }
            boolean is2010Above = false;
            String connectionServer = "";
            String connectionUri = "";
            // Without a busy check the target is used whenever it is a candidate.
            if(connectionServerUriMap.containsKey(serverName)){
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getOrphanMailboxesData connectionServerName and serverName are same - "+serverName);
                PSNativeHandler.executePSCommand(serverName, connectionUri, command, columnList, credentials, callBackObject, ne, null);
                is2010Above = true;
                connectionServerUriMap.remove(serverName);
                severity = ne.getSeverityLevel("POWERSHELL");
            }
            // There is no busy or tried bookkeeping here, so candidates are run in HashMap
            // iteration order, which is neither insertion nor name order.
            if(proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while(mapIterator.hasNext()){
                    connectionServer = (String)mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getOrphanMailboxesData server=> "+serverName+" ps session connectionServer=> "+connectionServer);
                    PSNativeHandler.executePSCommand(connectionServer, connectionUri, command, columnList, credentials, callBackObject, ne, null);
                    severity = ne.getSeverityLevel("POWERSHELL");
                    if(!proceedWithNextServer(severity, ne)){
                        break;
                    }
                }
            }

            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap inputs = new HashMap();
                // Only the reported code changes; module and API names stay as the error gave
                // them.
                if(errorCode.equals("402")){
                    errorCode = "409";
                }
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", this.getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
                retVal = false;
            } else {
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
            }
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getOrphanMailboxesData ends for server=> " + serverName);
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Collects booking settings for managed, non-deleted mailboxes of the whole org whose
     * RECIPIENT_TYPE_DETAILS equals type, using the search without busy checks. All their legacy
     * DNs go to getRoomdetailsPS in one array, with the target name and version.
     */
    @Override
    public boolean getRoomDetails(Hashtable inputParams,int type){
        boolean retVal = true;
        try {
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getRoomDetails begins");

            Long orgID = (Long) inputParams.get("ORG_ID");
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            Long serverID = (Long) inputParams.get("SERVER_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID, null);
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler(this.getDependencyType(), null).checkActions("checkWinRm", dependencyInput, null);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getroomdetails serverName->" + serverName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getroomdetails userName->" + userName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getroomdetails domainName->" + domainName);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");

            SelectQuery rq=new SelectQueryImpl(Table.getTable("Mailbox"));
            rq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            rq.addSelectColumn(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"));
            Criteria c = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgID, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), (Boolean.valueOf(true)), QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), (Boolean.valueOf(false)), QueryConstants.EQUAL));
            // type is boxed to Integer to compare with RECIPIENT_TYPE_DETAILS; mailboxes are
            // filtered by org, not by server, so the same list is sent whichever server is
            // collected.
            c = c.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), Integer.valueOf(type), QueryConstants.EQUAL));
            rq.setCriteria(c);
            DataObject mailboxDO = CommonUtil.getPersistence().get(rq);
            ArrayList<String> mailboxDNArrayList = new ArrayList();
            for (Iterator<Row> rmiterator = mailboxDO.getRows("Mailbox"); rmiterator.hasNext(); ) {
                Row row = rmiterator.next();
                mailboxDNArrayList.add((String) row.get("LEGACY_EXCHANGE_DN"));
            }
            // The array is passed even when empty; this method has no mailbox count check.
            String[] mbxarray = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            EmpUtil.log(Level.INFO,"Credentials set");
            NativeException ne = null;
            String severity = null;
            String[] columnList = new String[]{"Identity", "BookingWindowInDays", "MaximumDurationInMinutes", "MaximumConflictInstances", "ConflictPercentageAllowed", "AutomateProcessing", "AllowConflicts", "AllowRecurringMeetings", "ScheduleOnlyDuringWorkHours", "DeleteAttachments", "DeleteComments", "DeleteSubject", "DeleteNonCalendarItems", "AddOrganizerToSubject"};
            HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
            if(connectionServerUriMap.size()<1){
                return false;
            }
            boolean is2010Above = false;
            String connectionServer = "";
            String connectionUri = "";
            if(connectionServerUriMap.containsKey(serverName)){
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getRoomDetails connectionServerName and serverName are same - "+serverName);
                // Argument order is mailbox DNs, session server, its URI, then the target server
                // and its version; the loop below swaps only the session server and URI.
                PSNativeHandler.getRoomdetailsPS(mbxarray , serverName, connectionUri , serverName, serverVersion, credentials ,callBackObject, ne , columnList ,null);
                is2010Above = true;
                connectionServerUriMap.remove(serverName);
                severity = ne.getSeverityLevel("POWERSHELL");
            }
            if(proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while(mapIterator.hasNext()){
                    connectionServer = (String)mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getRoomDetails server=> "+ serverName +" ps session connectionServer=> "+connectionServer);
                    PSNativeHandler.getRoomdetailsPS(mbxarray , connectionServer, connectionUri ,serverName, serverVersion, credentials ,callBackObject, ne , columnList,null);
                    severity = ne.getSeverityLevel("POWERSHELL");
                    if(!proceedWithNextServer(severity, ne)){
                        break;
                    }
                }
            }

            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", this.getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
                retVal = false;
            } else {
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
            }
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getRoomDetails ends->" + retVal);
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retVal;
    }

    /**
     * Gathers free-space details for all managed, admin-enabled, non-deleted servers of the org in
     * one command, opened on the target server or on another candidate. The search and status
     * handling match getRoomDetails.
     */
    @Override
    public boolean getWhiteSpaceDetails(Hashtable inputParams){
            boolean retVal = true;
            try {
                EmpUtil.log(Level.INFO, "PowershellDataProvider::get WhiteSpaceDetails begins");

                Long orgID = (Long) inputParams.get("ORG_ID");
                String domainName = (String) inputParams.get("DOMAIN_NAME");
                String userName = (String) inputParams.get("USER_NAME");
                String password = (String) inputParams.get("PASSWORD");
                Long serverID = (Long) inputParams.get("SERVER_ID");
                String serverName = ExchangeServerUtil.getServerName(serverID, null);
                String serverVersion = (String) inputParams.get("SERVER_VERSION");
                HashMap<String, Object> dependencyInput = new HashMap<>();
                dependencyInput.put("orgId", orgID);
                dependencyInput.put("serverID", serverID);
                dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                dependencyInput.put("providerId",this.getProviderID().toString());
                DependencyChecker.getInstance().getHandler(this.getDependencyType(), null).checkActions("checkWinRm", dependencyInput, null);
                EmpUtil.log(Level.INFO, "PowershellDataProvider::get WhiteSpaceDetails serverName->" + serverName);
                EmpUtil.log(Level.INFO, "PowershellDataProvider::get WhiteSpaceDetails userName->" + userName);
                EmpUtil.log(Level.INFO, "PowershellDataProvider::get WhiteSpaceDetails domainName->" + domainName);
                NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");

                Table servers = Table.getTable("Servers");
                SelectQuery sqservers = new SelectQueryImpl(servers);
                String[] columnLists = {"SERVER_ID", "ORG_ID", "STATUS", "DELETED", "SERVER_NAME", "ADMIN_ENABLED"};
                sqservers.addSelectColumns(DBUtil.getSelectColumnList("Servers", columnLists));
                // The query has no criteria and goes through the cached persistence; the filter is
                // applied afterwards by getRows.
                DataObject serversDO = CommonUtil.getCachedPersistence().get(sqservers);
                Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), (Boolean.valueOf(false)), QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("Servers", "STATUS"), ("Managed"), QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), (Boolean.valueOf(true)), QueryConstants.EQUAL));
                ArrayList<String> serverArrayList = new ArrayList();
                // Only rows of this org that are not deleted, have STATUS Managed and
                // ADMIN_ENABLED true are taken, and their SERVER_NAME values are sent, not flat
                // names.
                for (Iterator<Row> rmiterator = serversDO.getRows("Servers",c); rmiterator.hasNext(); ) {
                    Row row = rmiterator.next();
                    serverArrayList.add((String) row.get("SERVER_NAME"));
                }

                String[] serverarray = serverArrayList.toArray(new String[serverArrayList.size()]);
                Properties credentials = new Properties();
                if (userName != null) {
                    credentials.put("USER_NAME", userName);
                    credentials.put("DOMAIN_NAME", domainName);
                    credentials.put("PASSWORD", password);
                }
                EmpUtil.log(Level.INFO,"Credentials set");
                NativeException ne = null;
                String severity = null;
                // The two property names requested from the command.
                String[] columnList = new String[]{"guid", "availablenewmailboxspace"};

                HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
                if (connectionServerUriMap.size() < 1) {
                    return false;
                }
                boolean is2010Above = false;
                String connectionServer = "";
                String connectionUri = "";
                if (connectionServerUriMap.containsKey(serverName)) {
                    connectionUri = connectionServerUriMap.get(serverName);
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::get WhiteSpaceDetails connectionServerName and serverName are same - "+serverName);
                    PSNativeHandler.getWhitespacePS(serverarray , serverName, connectionUri,  serverName, serverVersion ,credentials,
                            callBackObject, ne, columnList ,null);
                    is2010Above = true;
                    connectionServerUriMap.remove(serverName);
                    severity = ne.getSeverityLevel("POWERSHELL");
                }
                if(proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                    Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                    while(mapIterator.hasNext()){
                        connectionServer = (String)mapIterator.next();
                        connectionUri = connectionServerUriMap.get(connectionServer);
                        ne = new NativeException();
                        EmpUtil.log(Level.INFO, "PowershellDataProvider::get WhiteSpaceDetails server=> "+ serverName +" ps session connectionServer=> "+connectionServer);
                        PSNativeHandler.getWhitespacePS(serverarray , connectionServer, connectionUri,  serverName, serverVersion ,credentials,
                                callBackObject, ne, columnList ,null);
                        severity = ne.getSeverityLevel("POWERSHELL");
                        if(!proceedWithNextServer(severity, ne)){
                            break;
                        }
                    }
                }

                if (severity != null && severity.equals("SEVERE")) {
                    Hashtable hash = ne.getCriticalError();
                    String moduleName = (String) hash.get("MODULE_NAME");
                    String apiName = (String) hash.get("API_NAME");
                    String errorCode = (String) hash.get("ERROR_CODE");
                    HashMap inputs = new HashMap();
                    inputs.put("orgId", orgID.toString());
                    inputs.put("moduleName", moduleName);
                    inputs.put("apiName", apiName);
                    inputs.put("errorCode", errorCode);
                    inputs.put("status", "1");
                    inputs.put("userName", userName);
                    inputs.put("domainName", domainName);
                    inputs.put("serverId", serverID.toString());
                    inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                    inputs.put("providerId", this.getProviderID().toString());
                    DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
                    retVal = false;
                } else {
                    HashMap inputs = new HashMap();
                    inputs.put("orgId", orgID.toString());
                    inputs.put("moduleName", null);
                    inputs.put("apiName", null);
                    inputs.put("errorCode", null);
                    inputs.put("status", "0");
                    inputs.put("userName", userName);
                    inputs.put("domainName", domainName);
                    inputs.put("serverId", serverID.toString());
                    DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
                }
                EmpUtil.log(Level.INFO, "PowershellDataProvider::get WhiteSpaceDetails ends->" + retVal);
            } catch (DependencyException ex) {
                retVal = false;
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return retVal;
    }

    /**
     * Collects public folder admin permissions for the target server: target first, then each
     * other candidate until one attempt returns no severity or code 420. formatData maps the
     * returned AccessRights, Deny and IsInherited values to ids.
     */
    @Override
    public boolean getPFAdminPermission(Hashtable inputParams){
        boolean retVal = true;
        try {
            EmpUtil.log(Level.INFO, "PowershellDataProvider - getPFAdminPermission() begins");

            Long serverID = (Long) inputParams.get("SERVER_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID, null);
            Long orgID = (Long) inputParams.get("ORG_ID");
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");

            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler(this.getDependencyType(), null).checkActions("checkWinRm", dependencyInput, null);

            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            // These names match the keys formatData handles for Identity, AccessRights, Deny and
            // IsInherited.
            String[] columnList = new String[]{"Identity","User","AccessRights","Deny","IsInherited"};
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            NativeException ne = null;
            String severity = null;
            HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
            if (connectionServerUriMap.size() < 1) {
                return false;
            }
            boolean is2010Above = false;
            String connectionServer = "";
            String connectionUri = "";
            if (connectionServerUriMap.containsKey(serverName)) {
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getPFAdminPermission connectionServerName and serverName are same - " + serverName);
                // The target is passed twice, as session host and as the server whose folders are
                // read, with its version; the loop changes only the session host and URI.
                PSNativeHandler.executePFAdminPermissionPS(serverName, connectionUri,serverName,serverVersion, columnList, credentials, callBackObject, ne ,null);
                is2010Above = true;
                connectionServerUriMap.remove(serverName);
                severity = ne.getSeverityLevel("POWERSHELL");
            }
            if(proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while(mapIterator.hasNext()){
                    connectionServer = (String)mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getPFAdminPermission server=> "+serverName+" ps session connectionServer=> "+connectionServer);
                    PSNativeHandler.executePFAdminPermissionPS(connectionServer, connectionUri,serverName,serverVersion, columnList,credentials, callBackObject,ne,null);
                    severity = ne.getSeverityLevel("POWERSHELL");
                    if(!proceedWithNextServer(severity, ne)){
                        break;
                    }
                }
            }
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", this.getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
                retVal = false;
            } else {
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
            }
            EmpUtil.log(Level.INFO, "PowershellDataProvider - getPFAdminPermission() - retVal : " + retVal);
            EmpUtil.log(Level.INFO, "PowershellDataProvider - getPFAdminPermission() ends");
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retVal;
    }

    /**
     * Same flow as getPFAdminPermission for client permissions; the returned clientIdentity and
     * clientAccessRights are the keys formatData turns into a sourcekey and a list of
     * PFClientRights ids.
     */
    @Override
    public boolean getPFClientPermission(Hashtable inputParams){
        boolean retVal = true;
        try {
            EmpUtil.log(Level.INFO, "PowershellDataProvider - getPFClientPermission() begins");

            Long serverID = (Long) inputParams.get("SERVER_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID, null);
            Long orgID = (Long) inputParams.get("ORG_ID");
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler(this.getDependencyType(), null).checkActions("checkWinRm", dependencyInput, null);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            String[] columnList = new String[]{"clientIdentity","clientUser","clientAccessRights"};
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            NativeException ne = null;
            String severity = null;
            HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
            if (connectionServerUriMap.size() < 1) {
                return false;
            }
            boolean is2010Above = false;
            String connectionServer = "";
            String connectionUri = "";
            if (connectionServerUriMap.containsKey(serverName)) {
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getPFClientPermission connectionServerName and serverName are same - " + serverName);
                PSNativeHandler.executePFClientPermissionPS(serverName, connectionUri,serverName,serverVersion, columnList, credentials, callBackObject, ne ,null);
                is2010Above = true;
                connectionServerUriMap.remove(serverName);
                severity = ne.getSeverityLevel("POWERSHELL");
            }
            if(proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while(mapIterator.hasNext()){
                    connectionServer = (String)mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getPFClientPermission server=> "+serverName+" ps session connectionServer=> "+connectionServer);
                    PSNativeHandler.executePFClientPermissionPS(connectionServer, connectionUri,serverName,serverVersion, columnList,credentials, callBackObject,ne,null);
                    severity = ne.getSeverityLevel("POWERSHELL");
                    if(!proceedWithNextServer(severity, ne)){
                        break;
                    }
                }
            }
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", this.getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
                retVal = false;
            } else {
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
            }
            EmpUtil.log(Level.INFO, "PowershellDataProvider - getPFClientPermission() - retVal : " + retVal);
            EmpUtil.log(Level.INFO, "PowershellDataProvider - getPFClientPermission() ends");
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
    /**
     * Returns false without running anything.
     */
    @Override
    public boolean getRoomUsage(Hashtable inputParams) {
        return false;
    }
    /**
     * Collects inbox rules for all managed, non-deleted mailboxes of the org, passing their legacy
     * DNs to getInboxRulesPS. It is the only search that also stops once a loop attempt reports
     * data as collected, and its generic catch returns false.
     */
    @Override
    public boolean getInboxRuleData(Hashtable inputParams){
        boolean retVal = true;
        boolean isCollected=false;
        try{
            Long serverID = (Long) inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID, null);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler(this.getDependencyType(), null).checkActions("checkWinRm", dependencyInput, null);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            String[] columnList = new String[]{"Identity","Enabled","ForwardTo","RedirectTo"};
            SelectQuery rq=new SelectQueryImpl(Table.getTable("Mailbox"));
            rq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            rq.addSelectColumn(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"));
            Criteria c = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgID, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), (Boolean.valueOf(true)), QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), (Boolean.valueOf(false)), QueryConstants.EQUAL));
            rq.setCriteria(c);
            DataObject mailboxDO = CommonUtil.getPersistence().get(rq);
            ArrayList<String> mailboxDNArrayList = new ArrayList();
            String severity = null;
            // DNs are collected before credentials and candidates, because an empty list skips the
            // whole search below.
            for (Iterator<Row> inbxIterator = mailboxDO.getRows("Mailbox"); inbxIterator.hasNext(); ) {
                Row row = inbxIterator.next();
                mailboxDNArrayList.add((String) row.get("LEGACY_EXCHANGE_DN"));
            }
            // ne starts non-null here, so the final block can read it even when no attempt ran.
            NativeException ne = new NativeException();
            // With no mailboxes the search is skipped, severity stays null and status 0 is still
            // written.
            if(mailboxDNArrayList.size()!=0) {

                String[] mbxarray = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
                Properties credentials = new Properties();
                if (userName != null) {
                    credentials.put("USER_NAME", userName);
                    credentials.put("DOMAIN_NAME", domainName);
                    credentials.put("PASSWORD", password);
                }
                HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
                if(connectionServerUriMap.size()<1){
                    return false;
                }
                boolean is2010Above = false;
                String connectionServer = "";
                String connectionUri = "";
                if (connectionServerUriMap.containsKey(serverName)) {
                    connectionUri = connectionServerUriMap.get(serverName);
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getInboxRuleData connectionServerName and serverName are same - " + serverName);
                    // The result code of the target's own attempt is ignored; only severity
                    // decides whether the loop runs.
                    PSNativeHandler.getInboxRulesPS(mbxarray, serverName, connectionUri, columnList, credentials, callBackObject, ne, null);
                    is2010Above = true;
                    connectionServerUriMap.remove(serverName);
                    severity = ne.getSeverityLevel("POWERSHELL");
                }
                if(proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                    Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                    while(mapIterator.hasNext()){
                        connectionServer = (String)mapIterator.next();
                        connectionUri = connectionServerUriMap.get(connectionServer);
                        ne = new NativeException();
                        EmpUtil.log(Level.INFO, "PowershellDataProvider::getInboxRuleData connectionServerName -> "+connectionServer+" ; Mailbox Server name -> "+serverName);
                        int res = PSNativeHandler.getInboxRulesPS(mbxarray, connectionServer, connectionUri, columnList,credentials, callBackObject,ne,null);
                        // A result of 1 counts as collected: a run returning 1 ends the loop even
                        // with a non-null severity, while any other result with a non-420 failure
                        // moves on to the next candidate.
                        isCollected = res==1? true : false;
                        severity = ne.getSeverityLevel("POWERSHELL");
                        if(!proceedWithNextServer(severity, ne) || isCollected){
                            EmpUtil.log(Level.INFO, "Data collected for this org. so breaking from loop. "+"isCollected : " +isCollected+" & severity = " +severity);
                            break;
                        }
                    }
                }
            }
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", this.getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
                retVal = false;
            } else {
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
            }
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            retVal = false;
            ex.printStackTrace();
        }
        return retVal;
    }

    public boolean getPublicFolderReplicas(Hashtable inputParams) {
        boolean retVal = true;
        try {

            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderReplicas begins");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String tabName = (String) inputParams.get("TAB_NAME");
            Long serverID = (Long) inputParams.get("SERVER_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID, null);
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            DependencyChecker.getInstance().getHandler(this.getDependencyType(), null).checkActions("checkWinRm", dependencyInput, null);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderReplicas serverName->" + serverName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderReplicas userName->" + userName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderReplicas domainName->" + domainName);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            DataCollectionUtil sourceObject = new DataCollectionUtil();
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            // Names the PublicFolderProperties ENTRYID column, a criteria string and an ordering
            // for getPublicFolderReplicasPS. The criteria text keeps the literal "tableName."
            // prefix and appends the server id as text, so for server id 12 it ends with
            // "tableName.SERVER_ID=12".
            HashMap templateValues = new HashMap();
            templateValues.put("TableName", "PublicFolderProperties");
            templateValues.put("TableColumn", "ENTRYID");
            templateValues.put("TableCriteria", "tableName.DELETED=" + DBUtil.getDBBooleanValue("false") + " and tableName.SERVER_ID=" + serverID);
            templateValues.put("OrderByColumns", "tableName.PUBLIC_FOLDER_ID");
            // Two commands separated by a semicolon: the first lists every folder with only
            // Replicas, ParentPath, EntryID and Identity, the second lists the \NON_IPM_SUBTREE
            // tree with all its properties.
            String command = "Get-PublicFolder -Recurse -ResultSize Unlimited |select Replicas , ParentPath , EntryID,Identity; Get-PublicFolder -Identity \\NON_IPM_SUBTREE -Recurse -ResultSize Unlimited";
            NativeException ne = null;
            String severity = null;
            HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
            if(connectionServerUriMap.size()<1){
                return false;
            }
            boolean is2010Above = false;
            boolean triedAllServers = false;
            boolean serverBusy = false;
            String connectionServer = "";
            String connectionUri = "";
            int serverSize = connectionServerUriMap.size();
            HashMap<String, String> busyServers = new HashMap<>();
            HashMap<String, String> triedServers = new HashMap<>();
            if(connectionServerUriMap.containsKey(serverName)){
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                serverBusy = PSNativeHandler.checkServerBusy(serverName.toLowerCase());
                if(!serverBusy){
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderReplicas connectionServerName and serverName are same - " + serverName);

                    // The same DataCollectionUtil instance is passed on every attempt, so any
                    // state it gathers is shared by all attempts of this call.
                    PSNativeHandler.getPublicFolderReplicasPS(serverName, connectionUri, serverName, credentials, callBackObject, ne,
                            templateValues, sourceObject, command, tabName);
                    is2010Above = true;
                    connectionServerUriMap.remove(serverName);
                    serverSize--;
                    severity = ne.getSeverityLevel("POWERSHELL");
                }
            }
            if(proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while(mapIterator.hasNext()){
                    connectionServer = (String)mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);
                    serverBusy = PSNativeHandler.checkServerBusy(connectionServer.toLowerCase());
                    EmpUtil.log(Level.FINE, "PowershellDataProvider::getPublicFolderReplicas - Server Status of "+connectionServer+" is " + serverBusy);
                    if(serverBusy && !triedAllServers){
                        EmpUtil.log(Level.FINE, "PowershellDataProvider::getPublicFolderReplicas - going to add - "+connectionServer+" - to busyServers list");
                        busyServers.put(connectionServer, connectionUri);

                        if((busyServers.size() + triedServers.size()) == serverSize){
                            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderReplicas - All servers are busy so reinitialize mapIterator , set triedAllServers flag and create instant ps-session for next server");
                            connectionServerUriMap = new HashMap(busyServers);
                            mapIterator = connectionServerUriMap.keySet().iterator();
                            triedAllServers = true;
                            continue;
                        }
                        continue;

                    }
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderReplicas connectionServerName -> "+connectionServer+" , Server name -> "+serverName);

                    PSNativeHandler.getPublicFolderReplicasPS(connectionServer, connectionUri, serverName, credentials, callBackObject, ne,
                            templateValues, sourceObject, command, tabName);
                    triedServers.put(connectionServer, connectionUri);
                    busyServers.remove(connectionServer);
                    severity = ne.getSeverityLevel("POWERSHELL");
                    if(!proceedWithNextServer(severity, ne)){
                        break;
                    }
                }
            }

            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
                retVal = false;
            } else {
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
            }
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderReplicas ends->" + retVal);
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retVal;
    }

    /**
     * Collects automatic reply settings through executePSArrayCommand with the search without busy
     * checks; the mailboxes are described by templateValues rather than by an array built here.
     * formatData converts the returned StartTime and EndTime.
     */
    @Override
    public boolean getMailboxAutoReply(Hashtable inputParams){
        boolean retVal = true;
        try {
            Long serverID = (Long) inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID, null);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler(this.getDependencyType(), null).checkActions("checkWinRm", dependencyInput, null);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxAutoReply serverName->" + serverName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxAutoReply userName->" + userName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxAutoReply domainName->" + domainName);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");

            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }

            String[] columnList = new String[]{"AutoReplyState", "EndTime", "ExternalAudience", "StartTime", "Identity"};
            // Describes managed, non-deleted mailboxes of this server by table, LEGACY_EXCHANGE_DN
            // column, a criteria string with a literal "tableName." prefix and MAILBOX_ID order.
            HashMap templateValues = new HashMap();
            templateValues.put("TableName", "Mailbox");
            templateValues.put("TableColumn", "LEGACY_EXCHANGE_DN");
            templateValues.put("TableCriteria", "tableName.DELETED=" + DBUtil.getDBBooleanValue("false") + " and tableName.MANAGED=" + DBUtil.getDBBooleanValue("true") + " and tableName.SERVER_ID=" + serverID);
            templateValues.put("OrderByColumns", "tableName.MAILBOX_ID");

            // The command carries no arguments here; executePSArrayCommand receives it together
            // with the template values and the source object.
            String command = "Get-MailboxAutoReplyConfiguration ";
            DataCollectionUtil sourceObject = new DataCollectionUtil();
            NativeException ne = null;
            String severity = null;
            HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
            if (connectionServerUriMap.size() < 1) {
                EmpUtil.log(Level.INFO, "No connection servers available or server are 2003/2007");
                return false;
            }
            boolean is2010Above = false;
            String connectionServer = "";
            String connectionUri = "";
            if(connectionServerUriMap.containsKey(serverName)){
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxAutoReply connectionServerName and serverName are same - " + serverName);
                PSNativeHandler.executePSArrayCommand(serverName, connectionUri, command, columnList, credentials, callBackObject, ne, templateValues, sourceObject, null);
                is2010Above = true;
                connectionServerUriMap.remove(serverName);
                severity = ne.getSeverityLevel("POWERSHELL");
            }

            if(proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while(mapIterator.hasNext()){
                    connectionServer = (String)mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxAutoReply connectionServerName -> "+connectionServer+", and getting data for server - "+serverName);
                    PSNativeHandler.executePSArrayCommand(connectionServer, connectionUri, command, columnList, credentials, callBackObject, ne, templateValues, sourceObject, null);
                    severity = ne.getSeverityLevel("POWERSHELL");
                    if(!proceedWithNextServer(severity, ne)){
                        break;
                    }
                }
            }

            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", this.getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
                retVal = false;
            } else {
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
            }
        }catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Doubles every single quote, so "it's" becomes "it''s"; inside a PowerShell single-quoted
     * string two quotes stand for one. Text without quotes is returned unchanged, and a null
     * argument throws NullPointerException. replaceAll reads the pattern as a regex, where a
     * single quote has no special meaning.
     */
    public String escapeArray(String data) {
        if(data.contains("'")){
            data=data.replaceAll("'", "''");
        }
        return data;
    }

    /**
     * Collects send-as rights for mailboxes whose ids and DNs arrive in inputParams, using the
     * busy-aware search over every non-deleted 14 or 15 server of the org rather than the
     * version-matched list. The candidate map is checked before the dependency check, so an org
     * without such servers returns false with no check and no status write.
     */
    @Override
    public boolean getSendAsProperty(Hashtable inputParams) {
        boolean retVal = true;
        try{
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getSendAsProperty starts..");

            Long serverID = (Long) inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID, null);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String tabName = (String) inputParams.get("TAB_NAME");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            String gatheringType = (String)inputParams.get("GATHERING_TYPE");

            HashMap<String, String> connectionServerUriMap = getOrgBasedConnectionServer(orgID);
            if(connectionServerUriMap.size()==0){
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getSendAsProperty there is no Connection servers to get ps session");
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getSendAsProperty Ends..");
                return false;
            }

            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler(this.getDependencyType(), null).checkActions("checkWinRm", dependencyInput, null);

            EmpUtil.log(Level.INFO, "PowershellDataProvider::getSendAsProperty serverName->" + serverName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getSendAsProperty userName->" + userName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getSendAsProperty domainName->" + domainName);
            // The callback must be a PowerShellNativeListener; a plain NativeListener of another
            // type makes this cast throw into the generic catch.
            PowerShellNativeListener callBackObject = (PowerShellNativeListener) inputParams.get("CALLBACK_OBJ");
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            NativeException ne = null;
            String severity = null;
            // Both arrays come from the caller and are passed on unchanged; the doubled cast acts
            // as a single cast to String[].
            String[] mailboxIdArray = (String[])(String[])inputParams.get("mailboxIdArray");
            String[] mailboxDnArray = (String[])(String[])inputParams.get("mailboxDnArray");

            boolean is2010Above = false;
            boolean triedAllServers = false;
            boolean serverBusy = false;
            String connectionServer = "";
            String connectionUri = "";
            int serverSize = connectionServerUriMap.size();
            HashMap<String, String> busyServers = new HashMap<>();
            HashMap<String, String> triedServers = new HashMap<>();
            if(connectionServerUriMap.containsKey(serverName)){
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                serverBusy = PSNativeHandler.checkServerBusy(serverName.toLowerCase());
                if(!serverBusy)
                {
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getSendAsProperty connectionServerName and serverName are same - " + serverName);
                    // The gathering type and tab name from inputParams are passed along with both
                    // arrays; the loop below repeats the call with only the session server and URI
                    // changed.
                    PSNativeHandler.getSendAsProperty(serverName, connectionUri,mailboxDnArray,mailboxIdArray,gatheringType, credentials, callBackObject, ne ,null,tabName);
                    is2010Above = true;
                    connectionServerUriMap.remove(serverName);
                    serverSize--;
                    severity = ne.getSeverityLevel("POWERSHELL");
                }
            }

            if(proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while(mapIterator.hasNext())
                {
                    connectionServer = (String)mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);
                    serverBusy = PSNativeHandler.checkServerBusy(connectionServer.toLowerCase());
                    EmpUtil.log(Level.FINE, "PowershellDataProvider::getSendAsProperty - Server Status of "+connectionServer+" is " + serverBusy);
                    if(serverBusy && !triedAllServers) {
                        EmpUtil.log(Level.FINE, "PowershellDataProvider::getSendAsProperty - going to add - "+connectionServer+" - to busyServers list");
                        busyServers.put(connectionServer, connectionUri);
                        if((busyServers.size() + triedServers.size()) == serverSize){
                            EmpUtil.log(Level.INFO, "PowershellDataProvider::getSendAsProperty - All servers are busy so reinitialize mapIterator , set triedAllServers flag and create instant ps-session for next server");
                            connectionServerUriMap = new HashMap(busyServers);
                            mapIterator = connectionServerUriMap.keySet().iterator();
                            triedAllServers = true;
                            continue;
                        }
                        continue;
                    }
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getSendAsProperty connectionServerName -> "+connectionServer+", and getting data for server - "+serverName);
                    PSNativeHandler.getSendAsProperty(connectionServer, connectionUri,mailboxDnArray,mailboxIdArray,gatheringType, credentials, callBackObject, ne,null,tabName);
                    triedServers.put(connectionServer, connectionUri);
                    busyServers.remove(connectionServer);
                    severity = ne.getSeverityLevel("POWERSHELL");
                    if(!proceedWithNextServer(severity, ne)){
                        break;
                    }
                }
            }

            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName",(String)inputParams.get("CLIENT_NAME"));
                inputs.put("providerId",this.getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
                retVal = false;
            } else {
                HashMap inputs = new HashMap();
                inputs.put("orgId",orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName",userName);
                inputs.put("domainName",domainName);
                inputs.put("serverId",serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
            }
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getSendAsProperty Ends..");
        }catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Same flow as getSendAsProperty, for permissions of the mailboxes given by the id and email
     * arrays.
     */
    @Override
    public boolean getMailboxPermission(Hashtable inputParams){
        boolean retVal = true;
        try{
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermission starts..");

            Long serverID = (Long) inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID, null);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String tabName = (String) inputParams.get("TAB_NAME");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");

            HashMap<String, String> connectionServerUriMap = getOrgBasedConnectionServer(orgID);
            if(connectionServerUriMap.size()==0){
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermission there is no Connection servers to get ps session");
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermission Ends..");
                return false;
            }

            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler(this.getDependencyType(), null).checkActions("checkWinRm", dependencyInput, null);

            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermission serverName->" + serverName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermission userName->" + userName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermission domainName->" + domainName);
            PowerShellNativeListener callBackObject = (PowerShellNativeListener) inputParams.get("CALLBACK_OBJ");
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            NativeException ne = null;
            String severity = null;
            String[] mailboxIdArray = (String[])(String[])inputParams.get("mailboxIdArray");
            String[] mailboxEmailArray = (String[])(String[])inputParams.get("mailboxEmailArray");
            // "$_.AccessRights" is written as a pipeline expression, unlike the plain property
            // names beside it.
            String[] columnList = {"User", "$_.AccessRights", "IsInherited", "Deny", "Identity"};
            boolean is2010Above = false;
            boolean triedAllServers = false;
            boolean serverBusy = false;
            String connectionServer = "";
            String connectionUri = "";
            int serverSize = connectionServerUriMap.size();
            HashMap<String, String> busyServers = new HashMap<>();
            HashMap<String, String> triedServers = new HashMap<>();
            if(connectionServerUriMap.containsKey(serverName)){
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                serverBusy = PSNativeHandler.checkServerBusy(serverName.toLowerCase());
                if(!serverBusy) {
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermissions connectionServerName and serverName are same - " + serverName);
                    // serverName appears both as the session host and as the last argument naming
                    // the server whose mailboxes are read.
                    PSNativeHandler.getMailboxPermissions(serverName, connectionUri, mailboxEmailArray, mailboxIdArray, credentials, callBackObject, ne, columnList, null, tabName, serverName);
                    is2010Above = true;
                    connectionServerUriMap.remove(serverName);
                    serverSize--;
                    severity = ne.getSeverityLevel("POWERSHELL");
                }
            }
            if(proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while(mapIterator.hasNext()){
                    connectionServer = (String)mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);
                    serverBusy = PSNativeHandler.checkServerBusy(connectionServer.toLowerCase());
                    EmpUtil.log(Level.FINE, "PowershellDataProvider::getMailboxPermissions - Server Status of "+connectionServer+" is " + serverBusy);
                    if(serverBusy && !triedAllServers) {
                        EmpUtil.log(Level.FINE, "PowershellDataProvider::getMailboxPermissions - going to add - "+connectionServer+" - to busyServers list");
                        busyServers.put(connectionServer, connectionUri);
                        if((busyServers.size() + triedServers.size()) == serverSize){
                            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermissions - All servers are busy so reinitialize mapIterator , set triedAllServers flag and create instant ps-session for next server");
                            connectionServerUriMap = new HashMap(busyServers);
                            mapIterator = connectionServerUriMap.keySet().iterator();
                            triedAllServers = true;
                            continue;
                        }
                        continue;
                    }
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermissions connectionServerName -> "+connectionServer+", and getting data for server - "+serverName);
                    PSNativeHandler.getMailboxPermissions(connectionServer, connectionUri, mailboxEmailArray, mailboxIdArray, credentials, callBackObject, ne, columnList, null, tabName, serverName);
                    triedServers.put(connectionServer, connectionUri);
                    busyServers.remove(connectionServer);
                    severity = ne.getSeverityLevel("POWERSHELL");
                    if(!proceedWithNextServer(severity, ne)){
                        break;
                    }
                }
            }

            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap inputs = new HashMap();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName",(String)inputParams.get("CLIENT_NAME"));
                inputs.put("providerId",this.getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
                retVal = false;
            } else {
                HashMap inputs = new HashMap();
                inputs.put("orgId",orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName",userName);
                inputs.put("domainName",domainName);
                inputs.put("serverId",serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
            }
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermission Ends..");
        }catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Builds the same flat-name-to-URI map as getConnectionServer, but for every non-deleted
     * server of the org with version prefix "14" or "15", whatever the target's version.
     */
    private HashMap<String, String> getOrgBasedConnectionServer(Long orgID) {
        HashMap<String, String> retVal = new HashMap();
        Criteria crit = null;
        try {
            // The prefixes have no trailing dot, so "14.3" and "15.1" match, and so would any
            // version text beginning with "140" or "150".
            crit = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14",  QueryConstants.STARTS_WITH);
            crit = crit.or(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "15",  QueryConstants.STARTS_WITH));
            SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_FLAT_NAME"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_DNS_NAME"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ROLE"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "CONNECTION_URI"));
            crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), ((boolean) false), QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL));

            sqServer.setCriteria(crit);
            Iterator iterator = CommonUtil.getPersistence().get(sqServer).getRows("Servers");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // Same role-bit check as in getConnectionServer; the log text here still names
                // getConnectionServer.
                int serverrole = (int) row.get("SERVER_ROLE");
                String name = (String) row.get("SERVER_FLAT_NAME");
                // edge transport servers are skipped
                if ((serverrole & 0x40) != 64) {
                    String uri = (String) row.get("CONNECTION_URI");
                    retVal.put(name, uri);
                    continue;
                }
                EmpUtil.log(Level.INFO, "getConnectionServer: Skipped edge server" + name);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns false without collecting anything.
     */
    @Override
    public boolean getAgeOfMessage(Hashtable inputParams) {
            return false;
    }

    /**
     * Records total and free volume size of one server for a given day in ServersDaily. It returns
     * false at once when the monitor PowerShell version is below 2 or .NET is not installed there,
     * and false when the size query gives nothing usable; an exception elsewhere is only printed
     * and leaves true.
     */
    @Override
    public boolean getVolume(Hashtable inputParams) {
        boolean retVal = true;
        Persistence per = CommonUtil.getPersistence();
        try {

            Float version = PowerShellUtil.getPowerShellVersion("monitor");
            boolean dotNetInstalled = Configurator.isDotNetInstalled("monitor");

            // A reported version of 1.0 fails this check even with .NET present; 2.0 or higher
            // passes.
            if(version.floatValue() < 2F || dotNetInstalled == false){
                return false;
            }

            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String[] driveName = (String[])(String[])inputParams.get("DRIVE_NAME");
            String serverName = (String) inputParams.get("SERVER_NAME");
            // DATE must be a Timestamp; it is used both to read existing rows and as the value
            // written.
            Timestamp date = (Timestamp) inputParams.get("DATE");
            Long serverID = (Long) inputParams.get("SERVER_ID");
            WritableDataObject writableDao = new WritableDataObject();
            // The ServersDaily rows are read by DATE only, for every server, and handed to setRow
            // together with the new values.
            Criteria c = new Criteria(Column.getColumn("ServersDaily", "DATE"), date, QueryConstants.EQUAL);
            DataObject dao = per.get("ServersDaily",c);

            String[] serverDailyColumns = {"SERVER_ID", "DATE", "TOTAL_VOLUME_SIZE", "FREE_SPACE"};
            String[] columnList = new String[]{"FreeSpace", "Size","DeviceID","VolumeName"};
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            EmpUtil.logging(Level.INFO, "PowershellDataProvider::getVolume starts for" + serverName ,"monitor");
            // driveName is the array from DRIVE_NAME and is passed as a whole; the result is one
            // Size and one FreeSpace value for the call.
            Hashtable prop = PSNativeHandler.getVolumeSize(credentials,serverName,driveName,columnList);
            // Size and FreeSpace must both differ from "0" for a row to be set; an empty or null
            // result table is treated as failure.
            if(prop !=null && !prop.isEmpty() && !((String) prop.get("Size")).equals("0")  && !((String) prop.get("FreeSpace")).equals("0")){
                EmpUtil.logging(Level.FINE, "PowershellDataProvider::getVolume Volume: "+(String) prop.get("Size"),"monitor");
                EmpUtil.logging(Level.FINE, "PowershellDataProvider::getVolume Free Space: "+(String) prop.get("FreeSpace"),"monitor");
                // Values follow serverDailyColumns: server id, date, total size, then free space,
                // both sizes parsed from text as Long.
                Object[] serverDailyValues = {serverID,date,Long.parseLong((String) prop.get("Size")),Long.parseLong((String) prop.get("FreeSpace"))};
                DefaultGatheringUtil.setRow(writableDao, dao, "ServersDaily", serverDailyColumns, serverDailyValues);
            }else {
                EmpUtil.logging(Level.INFO, "Problem in retrieving Volume info", "monitor");
                retVal = false;
            }
            // Both writes run after either branch; on failure nothing was staged through setRow.
            per.add(writableDao);
            per.update(dao);

        } catch (Exception ex){
            ex.printStackTrace();
        }
        return retVal;
    }
    /**
     * Returns false without collecting anything.
     */
    @Override
    public boolean getMailRespTime(Hashtable inputParams) {
        return false;
    }

    /*
     * Returns true when a severity was reported and its error code is not 420,
     * i.e. the next connection server should be tried.
     */
    private boolean proceedWithNextServer(String severity, NativeException ne){
        boolean retVal = false;
        try{
            // A null severity gives false; a reported code other than "420", for example "402",
            // gives true; code "420" gives false. A missing error table or code throws inside the
            // try and also gives false, which stops the search.
            if(severity != null){
                Hashtable hash = ne.getCriticalError();
                String errorCode420 = (String) hash.get("ERROR_CODE");
                if(!errorCode420.equals("420")){
                    return true;
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Collects folder permissions for the mailboxes and folders chosen for a custom report:
     * mailbox ids from MAILBOX_ID_LIST become email values through CustomReport, and folder names
     * come from the stored text input. It uses its own stop rule: the loop runs after any non-null
     * target severity and stops at the first attempt without one.
     */
    @Override
    public boolean getMailboxFolderPermission(Hashtable inputParams){
            boolean retVal = true;
            try {
                EmpUtil.log(Level.INFO, "PowershellDataProvider - getMailboxFolderPermission() begins");

                Long serverID = (Long) inputParams.get("SERVER_ID");
                String serverName = ExchangeServerUtil.getServerName(serverID, null);
                Long orgID = (Long) inputParams.get("ORG_ID");
                String domainName = (String) inputParams.get("DOMAIN_NAME");
                String userName = (String) inputParams.get("USER_NAME");
                String password = (String) inputParams.get("PASSWORD");
                String serverVersion = (String) inputParams.get("SERVER_VERSION");
                Long inputDataId = (Long) inputParams.get("INPUT_DATA_ID");
                ArrayList<Long> mailboxIDs = (ArrayList<Long>) inputParams.get("MAILBOX_ID_LIST");

                HashMap<String, Object> dependencyInput = new HashMap<>();
                dependencyInput.put("orgId", orgID);
                dependencyInput.put("serverID", serverID);
                DependencyChecker.getInstance().getHandler(this.getDependencyType(), null).checkActions("checkWinRm", dependencyInput, null);
                NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");

                String[] columnList = new String[]{"FolderName","User","AccessRights"};
                ArrayList<String> mailboxDNArrayList = new ArrayList<>();
                String dataSources = "";

                // Joins the ids with commas: 5, 9 and 12 give "5,9,12", and an empty list gives an
                // empty string.
                for(Iterator<Long> it = mailboxIDs.iterator();it.hasNext();) {
                    dataSources += it.next();
                    if(it.hasNext()) {
                        dataSources += ",";
                    }
                }
                // The list holds what getMbxEmailfromID returns, and the array built from it is
                // passed as the mailbox identities.
                mailboxDNArrayList = CustomReport.getMbxEmailfromID(dataSources);
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxFolderPermission() - Number of mailboxes initially:"+mailboxDNArrayList.size());
                String[] mailboxUserDNs = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
                Properties credentials = new Properties();
                if (userName != null) {
                    credentials.put("USER_NAME", userName);
                    credentials.put("DOMAIN_NAME", domainName);
                    credentials.put("PASSWORD", password);
                }
                String folderString = CustomReport.getTextInputs(inputDataId);
                String[] folderArray = null;
                // No stored text, an empty text or "All Folders Selected" leaves folderArray null;
                // otherwise one leading comma is dropped and the rest split, so ",Inbox,Sent
                // Items" gives Inbox and Sent Items.
                if(!(folderString==null) && !folderString.equals("") && !(folderString.equalsIgnoreCase("All Folders Selected"))){
                    if(folderString.startsWith(",")){
                        folderString = folderString.substring(1);
                    }
                    folderArray = folderString.split(",");
                }

                String severity=null;
                NativeException ne=null;
                HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID,serverVersion,serverName);
                if(connectionServerUriMap.size()==0){
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxFolderPermission there is no Connection servers to get ps session");
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxFolderPermission Ends..");
                    return false;
                }
                boolean is2010Above = false;
                String connectionServer = "";
                String connectionUri = "";
                if(connectionServerUriMap.containsKey(serverName)){
                    connectionUri = connectionServerUriMap.get(serverName);
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxFolderPermission connectionServerName and serverName are same - " + serverName);
                    PSNativeHandler.executeMailboxFolderPermissionPS(serverName, connectionUri,serverName,serverVersion, columnList, mailboxUserDNs , folderArray,credentials, callBackObject, ne ,null);
                    is2010Above = true;
                    connectionServerUriMap.remove(serverName);
                    severity = ne.getSeverityLevel("POWERSHELL");
                }
                // Unlike proceedWithNextServer, any severity of the target, including code 420,
                // sends the search on to the other candidates.
                if(severity != null || (severity == null && !is2010Above)) {
                    Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                    while(mapIterator.hasNext()){
                        connectionServer = (String)mapIterator.next();
                        connectionUri = connectionServerUriMap.get(connectionServer);
                        ne = new NativeException();
                        EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxFolderPermission server=> "+serverName+" ps session connectionServer=> "+connectionServer);
                        PSNativeHandler.executeMailboxFolderPermissionPS(connectionServer, connectionUri,serverName,serverVersion, columnList, mailboxUserDNs,folderArray,credentials, callBackObject, ne ,null);
                        severity = ne.getSeverityLevel("POWERSHELL");
                        // Only an attempt with no severity at all stops the loop, so after a run
                        // of failures the last attempt's error is the one reported.
                        if(severity == null){
                            break;
                        }
                    }
                }
                // The failure status written here carries no client name or provider id.
                if (severity != null && severity.equals("SEVERE")) {
                    Hashtable hash = ne.getCriticalError();
                    String moduleName = (String) hash.get("MODULE_NAME");
                    String apiName = (String) hash.get("API_NAME");
                    String errorCode = (String) hash.get("ERROR_CODE");
                    HashMap inputs = new HashMap();
                    inputs.put("orgId", orgID.toString());
                    inputs.put("moduleName", moduleName);
                    inputs.put("apiName", apiName);
                    inputs.put("errorCode", errorCode);
                    inputs.put("status", "1");
                    inputs.put("userName", userName);
                    inputs.put("domainName", domainName);
                    inputs.put("serverId", serverID.toString());
                    DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
                    retVal = false;
                } else {
                    HashMap inputs = new HashMap();
                    inputs.put("orgId", orgID.toString());
                    inputs.put("moduleName", null);
                    inputs.put("apiName", null);
                    inputs.put("errorCode", null);
                    inputs.put("status", "0");
                    inputs.put("userName", userName);
                    inputs.put("domainName", domainName);
                    inputs.put("serverId", serverID.toString());
                    DependencyChecker.getInstance().getHandler("POWERSHELL", null).updateStatus(inputs);
                }
                EmpUtil.log(Level.INFO, "PowershellDataProvider - getMailboxFolderPermission() - retVal : " + retVal);
                EmpUtil.log(Level.INFO, "PowershellDataProvider - getMailboxFolderPermission() ends");
            } catch (DependencyException ex) {
                retVal = false;
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return retVal;
    }

    /**
     * Runs a CPU or memory query for the server named by OBJECT_NAME in psCmd's send-back details
     * and reports through psCmd.updateStatus. Missing .NET gives status 400 and a PowerShell
     * version below 2 gives 401; otherwise Running with code 0 is sent first, then the SEVERE
     * error details, an empty status when none occurred, or 515 after an exception.
     */
    @Override
    public boolean getCpuUsage(PowerShellCommand psCmd) {
        HashMap status = new HashMap();
        boolean retVal = true;
        try {
            Float version = PowerShellUtil.getPowerShellVersion("monitor");
            boolean dotNetInstalled = Configurator.isDotNetInstalled("monitor");
            if(version.floatValue() < 2F || dotNetInstalled == false){
                // .NET is checked first, so when both prerequisites are missing only the 400
                // status is sent.
                if(dotNetInstalled == false){
                    EmpUtil.logging(Level.INFO, "PowershellDataProvider.run Dot Net Not Installed...", "monitor");
                    HashMap errorTable = new HashMap();
                    errorTable.put("STATUS","DOT NET NOT INSTALLED");
                    errorTable.put("ERROR_CODE","400");
                    psCmd.updateStatus(errorTable);
                    return false;
                }
                EmpUtil.logging(Level.INFO, "PowershellDataProvider.run PowerShell Not Installed...", "monitor");
                HashMap errorTable = new HashMap();
                errorTable.put("STATUS","PowerShell NOT INSTALLED");
                errorTable.put("ERROR_CODE","401");
                psCmd.updateStatus(errorTable);
                return false;
            }
            HashMap runStatus = new HashMap();
            runStatus.put("STATUS","Running");
            runStatus.put("ERROR_CODE", "0");
           psCmd.updateStatus(runStatus);
            String commandLet = psCmd.getcommandLet();
            EmpUtil.logging(Level.FINE, "PowershellDataProvider.run can Run...","monitor");
            NativeException ne = new NativeException();
            status = new HashMap();
            ne = new NativeException();
            // The commandlet name's prefix picks the query; any other prefix runs nothing, leaves
            // ne without errors and ends with an empty status and true.
            if(commandLet.startsWith("cpuUtilizationDtls")){
                // Default counter script, kept when the server's culture has no row in
                // CultureCpuUtlizationQueryMap.
                String script = "(Get-Counter '\\Processor(_Total)\\% Processor Time').CounterSamples";
                Table baseTable = Table.getTable("Servers");
                Table joinTable = Table.getTable("CultureCpuUtlizationQueryMap");
                SelectQuery selectQuery = new SelectQueryImpl(baseTable);
                String [] columnList = {"SERVER_ID","SERVER_NAME","SERVER_CULTURE"};
                selectQuery.addSelectColumns(DBUtil.getSelectColumnList("Servers", columnList));
                String [] joinTableColList = {"CULTURE_ID","CULTURE","SCRIPT"};
                selectQuery.addSelectColumns(DBUtil.getSelectColumnList("CultureCpuUtlizationQueryMap", joinTableColList));
                // The inner join on SERVER_CULTURE = CULTURE means a server whose culture has no
                // script yields no join row, so the default above stays.
                Join join = new Join(baseTable,joinTable,new String[]{"SERVER_CULTURE"},new String[]{"CULTURE"},Join.INNER_JOIN);
                selectQuery.addJoin(join);
                // Servers are matched by SERVER_NAME against OBJECT_NAME; with several matches,
                // getRow returns one row of the mapping table.
                Criteria crit = new Criteria(Column.getColumn("Servers","SERVER_NAME"),(String)psCmd.getSendBackDetails().get("OBJECT_NAME"),QueryConstants.EQUAL);
                selectQuery.setCriteria(crit);
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                Row archiveTableRow = dataObject.getRow("CultureCpuUtlizationQueryMap");
                if(archiveTableRow != null){
                    script = (String)archiveTableRow.get("SCRIPT");
                }
                // The credential, send-back details and callback listener all come from psCmd,
                // with the chosen script last.
                PSNativeHandler.getCPUDetails(psCmd.getCredential(),(String)psCmd.getSendBackDetails().get("OBJECT_NAME"),psCmd.getSendBackDetails() , ne , psCmd.getCallBackListener(),script);
            }else if(commandLet.startsWith("memoryUtilizationDtls")){
                PSNativeHandler.getMemoryDetails(psCmd.getCredential(),(String)psCmd.getSendBackDetails().get("OBJECT_NAME"),psCmd.getSendBackDetails() , ne , psCmd.getCallBackListener());
            }
            // Errors recorded under PowerShellGathering take precedence; the POWERSHELL level is
            // used only when that one is null.
            String severity = ne.getSeverityLevel("PowerShellGathering") == null?ne.getSeverityLevel("POWERSHELL"):ne.getSeverityLevel("PowerShellGathering");

            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();

                    status.put("ERROR_CODE",hash.get("ERROR_CODE"));
                    status.put("STATUS", (String)hash.get("MODULE_NAME") + (String)hash.get("API_NAME"));

                EmpUtil.logging(Level.INFO, "PowershellDataProvider.run - severe error "+status,"monitor");
                retVal =  false;
            }
            // When no severe error occurred status is still the empty map created above, so
            // updateStatus receives no keys.
            psCmd.updateStatus(status);

        } catch (Exception ex) {
            // Whatever status held before the exception is overwritten with code 515 and sent.
            status.put("ERROR_CODE", "515");
            status.put("STATUS", "Some Exception");
            psCmd.updateStatus(status);
            retVal = false;
            ex.printStackTrace(); }
        return retVal;
    }
    /**
     * Returns the IIS_VERSION value that getIISVersionPS reports for SERVER_NAME, or an empty
     * string when nothing comes back or an exception occurs; only the credentials and the server
     * name are used from inputParams.
     */
    @Override
    public String getIISVersion(Hashtable inputParams) {
        String iisversion = "";
        try {
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverName = (String) inputParams.get("SERVER_NAME");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            Long serverID=(Long)inputParams.get("SERVER_ID");
            Long orgID=(Long)inputParams.get("ORG_ID");
            new WritableDataObject();
            Properties credentials = new Properties();
            Hashtable prop=new Hashtable();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getIISVersion starts for" + serverName );
            prop= PSNativeHandler.getIISVersionPS(serverName, credentials);
            // A returned table without IIS_VERSION gives null, not the empty default.
            if(prop !=null && !prop.isEmpty()){
                iisversion=(String)prop.get("IIS_VERSION");
            }else {
                EmpUtil.log(Level.INFO, "Problem in retrieving Custom Header details...");
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }
        return iisversion;
    }

}
