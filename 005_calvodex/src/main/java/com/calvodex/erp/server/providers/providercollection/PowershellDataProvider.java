/*
 * Collects Exchange mailbox, archive, public folder, room, inbox rule and permission data, plus
 * host volume and CPU or memory figures, by running PowerShell work through PSNativeHandler and
 * sending results to the caller's callback, while formatData rewrites one returned record at a
 * time into stored types. Most collectors share one path: read fixed keys from the input table,
 * run the POWERSHELL checkWinRm action, read mailboxes from the database, build credentials, and
 * get candidate servers from getConnectionServer. They try the target server first and move on to
 * other candidates when proceedWithNextServer allows it. The last attempt's NativeException then
 * sets a status in DependencyChecker's POWERSHELL handler. The class has no fields, so all state
 * lives in each call's local maps, the database and the handlers it calls.
 */
package com.calvodex.erp.server.providers.providercollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
 * Implements IDataProvider with no instance fields. Each call works only on its argument table,
 * its local maps and the database, so nothing carries over from one server or organization to the
 * next between calls.
 */
public class PowershellDataProvider implements IDataProvider {

    public PowershellDataProvider() {
    }

    /**
     * Gathers item count, size, archive flag, disconnect and logon details for every managed,
     * undeleted mailbox homed on SERVER_ID. Returns false when the dependency check throws, when
     * no connection server is found, when the last attempt ends SEVERE, or on any other exception.
     * Otherwise it returns true, including when the server has no mailboxes to ask about.
     */
    @Override
    public boolean getMailboxSize(Hashtable inputParams) {
        boolean retVal = true;
        try {
            // Inputs come from the caller's table under fixed keys, and SERVER_ID and ORG_ID must
            // be Long or the cast throws into the generic catch. The server name is resolved from
            // the ID through ExchangeServerUtil rather than read from the table.
            Long serverID = (Long) inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String tabName = (String) inputParams.get("TAB_NAME");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            // The checkWinRm action runs before any query or PowerShell work. A
            // DependencyException from it skips everything else and lands in the first catch, so
            // no status is written and false is returned.
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId", getProviderID().toString());
            DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkWinRm", dependencyInput);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxSize serverName->" + serverName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxSize userName->" + userName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxSize domainName->" + domainName);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            // These are the PowerShell result columns asked for per mailbox. formatData later
            // turns TotalItemSize into bytes and DisconnectDate and LastLogonTime from epoch text
            // into GMT date strings.
            String[] columnList = {"LegacyDN", "ItemCount", "TotalItemSize", "IsArchiveMailbox", "DisplayName", "DisconnectDate", "DisconnectReason", "LastLogonTime", "LastLoggedOnUserAccount"};
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"));
            // A mailbox must match all three conditions: homed on this server, MANAGED true and
            // DELETED false. Only LEGACY_EXCHANGE_DN is read from the result; MAILBOX_ID is
            // selected but never used below.
            Criteria c = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverID, 0);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, 0));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0));
            sq.setCriteria(c);
            DataObject mailboxDO = CommonUtil.getPersistence().get(sq);
            ArrayList<String> mailboxDNArrayList = new ArrayList<>();
            // Credentials stay empty when USER_NAME is absent, so the handler gets an empty
            // Properties object rather than null. Domain and password are added only together with
            // a user name.
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            NativeException ne = null;
            Iterator<Row> iterator = mailboxDO.getRows("Mailbox");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                mailboxDNArrayList.add((String) row.get("LEGACY_EXCHANGE_DN"));
            }
            String severity = null;
            // Candidates are servers of the same version family in the organization, keyed by
            // server name with their connection URI as the value (see getConnectionServer).
            HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
            boolean is2010Above = false;
            boolean triedAllServers = false;
            boolean serverBusy = false;
            String connectionServer = "";
            String connectionUri = "";
            // An empty map, from no matching servers or a failed lookup, ends the call with false
            // before any status update is written.
            if (connectionServerUriMap.size() < 1) {
                return false;
            }
            // With no mailboxes no PowerShell command runs and severity stays null, so the
            // reporting step below still writes a success status and the method returns true.
            if (mailboxDNArrayList.size() != 0) {
                // serverSize is the count the busy bookkeeping must cover. It drops by one when
                // the target server is used and removed, so the "all busy" test is judged against
                // the remaining candidates only.
                int serverSize = connectionServerUriMap.size();//Server Size
                HashMap<String, String> busyServers = new HashMap<>();
                HashMap<String, String> triedServers = new HashMap<>();
                String[] mbxarray = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
                // The mailbox's own server goes first when it is a candidate and not busy. If it
                // is busy it stays in the map and is visited again in the loop below, where it can
                // be parked like any other server.
                if (connectionServerUriMap.containsKey(serverName)) {
                    connectionUri = connectionServerUriMap.get(serverName);
                    // A fresh NativeException gathers the errors of exactly one attempt, and
                    // severity is read back from it under the POWERSHELL module after the command
                    // returns.
                    ne = new NativeException();
                    serverBusy = PSNativeHandler.checkServerBusy(serverName.toLowerCase());
                    if (!serverBusy) {
                        EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxSize connectionServerName and serverName are same -" + serverName);
                        PSNativeHandler.executePSStatisticsCommand(serverName, connectionUri, mbxarray, columnList, credentials, callBackObject, ne, null, tabName);
                        is2010Above = true;
                        connectionServerUriMap.remove(serverName);
                        serverSize--;
                        severity = ne.getSeverityLevel("POWERSHELL");
                    }
                }
                // The fallback loop runs when the first attempt failed with any error code other
                // than 420, or when the target server never ran because it was absent from the map
                // or busy. A clean first run, or one that ended with code 420, skips it. Example:
                // first attempt reports code 402, so proceedWithNextServer returns true and the
                // loop starts; a 420 returns false, and with severity set the loop is skipped.
                if (proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                    Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                    while (mapIterator.hasNext()) {
                        connectionServer = (String) mapIterator.next();
                        connectionUri = connectionServerUriMap.get(connectionServer);
                        serverBusy = PSNativeHandler.checkServerBusy(connectionServer.toLowerCase());
                        EmpUtil.log(Level.FINE, "PowershellDataProvider::getMailboxSize - Server Status of " + connectionServer + " is " + serverBusy);
                        // A busy server is parked instead of used until triedAllServers is set.
                        // Once parked plus tried servers reach serverSize, iteration restarts over
                        // a copy of the parked set with triedAllServers true, so each is then run
                        // even though it is busy. Example: target absent, candidates B and C both
                        // busy; busyServers becomes {B, C}, 2 equals serverSize 2, the loop
                        // restarts over {B, C} and runs B.
                        if (serverBusy && !triedAllServers) {
                            EmpUtil.log(Level.FINE, "PowershellDataProvider::getMailboxSize - going to add - " + connectionServer + " - to busyServers list");
                            busyServers.put(connectionServer, connectionUri);
                            if ((busyServers.size() + triedServers.size()) == serverSize) {
                                EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxSize - All servers are busy so reinitialize mapIterator , set triedAllServers flag and create instant ps-session for next server");
                                // The restart walks a new map built only from busyServers, so
                                // servers already tried in the first pass are not visited again.
                                connectionServerUriMap = new HashMap<>(busyServers);
                                mapIterator = connectionServerUriMap.keySet().iterator();
                                triedAllServers = true;
                            }
                        } else {
                            // Each real attempt records the server as tried and removes it from
                            // the parked set. The loop stops as soon as proceedWithNextServer says
                            // not to continue, which happens on a clean run (severity null) or on
                            // error code 420.
                            ne = new NativeException();
                            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxSize connectionServerName -> " + connectionServer + ", and getting data for server -> " + serverName);
                            PSNativeHandler.executePSStatisticsCommand(connectionServer, connectionUri, mbxarray, columnList, credentials, callBackObject, ne, null, tabName);
                            triedServers.put(connectionServer, connectionUri);
                            busyServers.remove(connectionServer);
                            severity = ne.getSeverityLevel("POWERSHELL");
                            if (!proceedWithNextServer(severity, ne)) {
                                break;
                            }
                        }
                    }
                }
            } else {
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxSize - mailboxDNArrayList.size() = 0");
            }
            // Reporting uses only the last attempt's NativeException. SEVERE writes status 1 with
            // the module, API and error code of its critical error plus client name and provider
            // ID, and forces false. Any other outcome, including a null severity, writes status 0
            // without client or provider.
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
                retVal = false;
            } else {
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
                // The MAPI dependency status is also reset to 0, but only when the organization
                // has no undeleted server whose version starts with 6. or 8.; with such a server
                // present the MAPI status is left untouched.
                if (!getlowestExchange(orgID)) {
                    HashMap<String, String> inputsNew = new HashMap<>();
                    inputsNew.put("orgId", orgID.toString());
                    inputsNew.put("moduleName", null);
                    inputsNew.put("apiName", null);
                    inputsNew.put("errorCode", null);
                    inputsNew.put("status", "0");
                    inputsNew.put("userName", userName);
                    inputsNew.put("domainName", domainName);
                    DependencyChecker.getInstance().getHandler("MAPI").updateStatus(inputsNew);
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
     * Rewrites one result record in place: each known key that is present is converted from
     * PowerShell text to the type or form stored. All steps share one try block, so the first
     * failure (an unparsable number, a short string, a wrong type) stops every later conversion
     * and leaves the record partly converted, with only a stack trace as a sign.
     */
    @Override
    public void formatData(Hashtable data) {
        try {
            // A value of exactly "unlimited" stays as text. Anything else is turned into a byte
            // count by DataCollectionUtil, and the Long replaces the string.
            if (data.get("TotalItemSize") != null && !data.get("TotalItemSize").equals("unlimited")) {
                String pwrSize = (String) data.get("TotalItemSize");
                Long bytesValue = DataCollectionUtil.getTotalItemSizeInBytes(pwrSize);
                data.put("TotalItemSize", bytesValue);
            }
            //Format ArchiveGuid,ArchiveState columns-psh
            if (data.get("ArchiveGuid") != null) {
                // Braces are added and the whole value upper-cased. Example: "a1b2-c3d4" becomes
                // "{A1B2-C3D4}".
                String pwrGuid = (String) data.get("ArchiveGuid");
                String actualValue = "{" + pwrGuid + "}";
                data.put("ArchiveGuid", actualValue.toUpperCase());
            }
            if (data.get("ArchiveState") != null) {
                String pwrState = (String) data.get("ArchiveState");
                // Mapping: empty or "Local" gives "Local"; "HostedPending" gives "Cloud-based
                // archive pending"; "None" in any letter case gives null; every other value gives
                // "Cloud-based archive". Only the "None" test ignores case.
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
            //Format for PublicFolderStats-psh
            if (data.get("ItemCount") != null) {
                // ItemCount must be plain decimal text such as "1532"; separators or spaces make
                // the parse throw and end the rest of the formatting.
                String strCount = (String) data.get("ItemCount");
                data.put("ItemCount", Long.parseLong(strCount));
            }
            if (data.get("ParentPath") != null) {
                // The folder type label comes from the resource bundle. It starts as the IPM label
                // and switches to the non-IPM label only when ParentPath begins with
                // \NON_IPM_SUBTREE, compared case-sensitively.
                ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                String folderType = rb.getString("erp.taskScheduling.publicFolderProperties.ipm_folder_type");
                String parentPath = (String) data.get("ParentPath");
                if (parentPath.startsWith("\\NON_IPM_SUBTREE")) {
                    folderType = rb.getString("erp.taskScheduling.publicFolderProperties.non_ipm_folder_type");
                }
                data.put("folderType", folderType);
            }
            if (data.get("EntryID") != null) {
                // The source key is characters 44 through 87 of the entry ID, 44 characters in
                // all. An entry ID shorter than 88 characters throws here and halts the remaining
                // conversions.
                String pfEntryID = (String) data.get("EntryID");
                data.put("sourcekey", (pfEntryID.substring(44, 88)));
            }
            if (data.get("messagesize") != null) {
                String pwrSize = (String) data.get("messagesize");
                // Takes the text after "(" up to the character before "bytes", then drops the
                // commas. Example: "1.5 MB (1,572,864 bytes)" gives "1,572,864", then 1572864.
                String actualValue = pwrSize.substring((pwrSize.indexOf("(") + 1), ((pwrSize.indexOf("bytes")) - 1));
                String bytesValue = actualValue.replaceAll(",", "");
                data.put("messagesize", Long.parseLong(bytesValue));
            }
            // Message counts arrive as decimal text and are stored as Long, in the same way as
            // ItemCount.
            if (data.get("messagecount") != null) {
                String strCount = (String) data.get("messagecount");
                data.put("messagecount", Long.parseLong(strCount));
            }
            // Dates arrive as epoch milliseconds in text and are rewritten as "yyyy-MM-dd
            // HH:mm:ss" in GMT. Example: "86400000" becomes "1970-01-02 00:00:00". An empty value
            // is left as it is.
            if (data.get("DisconnectDate") != null && !data.get("DisconnectDate").toString().isEmpty()) {
                Long logonTime = Long.parseLong((String) data.get("DisconnectDate"));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // A new formatter is built for each field and pinned to a zero-offset zone, so the
                // output does not depend on the host's default time zone.
                simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                Date crD = new Date(logonTime);
                data.put("DisconnectDate", simpleDateFormat.format(crD));
            }
            // LastLogonTime also skips the literal text "0000-00-00 00:00:00"; any other
            // non-numeric text fails the parse.
            if (data.get("LastLogonTime") != null && (!data.get("LastLogonTime").toString().isEmpty() && !data.get("LastLogonTime").toString().equalsIgnoreCase("0000-00-00 00:00:00"))) {
                Long logonTime = Long.parseLong((String) data.get("LastLogonTime"));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                Date crD = new Date(logonTime);
                data.put("LastLogonTime", simpleDateFormat.format(crD));
            }

            // Same epoch-to-GMT conversion for the folder's last modified time; "0" becomes
            // "1970-01-01 00:00:00".
            if (data.get("lastmodifiedtime") != null && !data.get("lastmodifiedtime").toString().isEmpty()) {
                Long modTime = Long.parseLong((String) data.get("lastmodifiedtime"));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                Date crD = new Date(modTime);
                data.put("lastmodifiedtime", simpleDateFormat.format(crD));
            }
            // LastModificationTime follows the same rule: empty is kept, any other value must be
            // epoch milliseconds.
            if (data.get("LastModificationTime") != null && !data.get("LastModificationTime").toString().isEmpty()) {
                Long modTime = Long.parseLong((String) data.get("LastModificationTime"));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                Date crD = new Date(modTime);
                data.put("LastModificationTime", simpleDateFormat.format(crD));
            }
            // WhenCreatedUTC is one of the columns getCreationTime requests, and it is converted
            // like the other epoch fields.
            if (data.get("WhenCreatedUTC") != null && !data.get("WhenCreatedUTC").toString().isEmpty()) {
                Long creationTime = Long.parseLong((String) data.get("WhenCreatedUTC"));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                Date crD = new Date(creationTime);
                data.put("WhenCreatedUTC", simpleDateFormat.format(crD));
            }
            // Replicas is a ";"-separated list of backslash paths. The last segment of each path
            // names a public store, which is looked up in the organization's store-name-to-server
            // map. Example: "EX1\SG1\PFDB1; EX2\PFDB2" gives stores PFDB1 and PFDB2 and their
            // server IDs. The text is replaced by a list of Long IDs, with null added for a store
            // the map does not know. ORG_ID must be present in the record as a Long.
            if (data.get("Replicas") != null) {
                ArrayList<Long> replicaserverlist = new ArrayList<>();
                String replicaString = (String) data.get("Replicas");
                StringTokenizer replicaTokens = new StringTokenizer(replicaString, ";");
                Long orgID = (Long) data.get("ORG_ID");
                // The token count is taken once, so the loop runs exactly once per token. The
                // check after trim skips tokens that held only spaces.
                int count = replicaTokens.countTokens();
                for (int i = 0; i < count; i++) {
                    String value = replicaTokens.nextToken().trim();
                    if (value != null && !value.isEmpty()) {
                        String valueArray[] = value.split("\\\\");
                        String pfDataBase = valueArray[valueArray.length - 1];
                        ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgID);
                        Long serverID = (Long) exchObjMap.getPublicStoreNameServerIDMap().get(pfDataBase);
                        replicaserverlist.add(serverID);
                    }
                }
                data.put("Replicas", replicaserverlist);
            }
            // Booking settings from getRoomDetails arrive as decimal text and are stored as Long;
            // each key is converted only when present.
            if (data.get("BookingWindowInDays") != null) {
                String bookingwindow = (String) data.get("BookingWindowInDays");
                data.put("BookingWindowInDays", Long.parseLong(bookingwindow));
            }
            if (data.get("MaximumDurationInMinutes") != null) {
                String maximumduration = (String) data.get("MaximumDurationInMinutes");
                data.put("MaximumDurationInMinutes", Long.parseLong(maximumduration));
            }
            if (data.get("MaximumConflictInstances") != null) {
                String maximumconflictinstances = (String) data.get("MaximumConflictInstances");
                data.put("MaximumConflictInstances", Long.parseLong(maximumconflictinstances));
            }
            if (data.get("ConflictPercentageAllowed") != null) {
                String conflictpercentagesallowed = (String) data.get("ConflictPercentageAllowed");
                data.put("ConflictPercentageAllowed", Long.parseLong(conflictpercentagesallowed));
            }
            // Room capacity is converted the same way; a non-numeric value ends formatting through
            // the catch.
            if (data.get("roomcapacity") != null) {
                String roomcapacity = (String) data.get("roomcapacity");
                data.put("roomcapacity", Long.parseLong(roomcapacity));
            }

            // UniqueID feeds the same 44-character sourcekey slice as EntryID. If a record had
            // both, this one wins because it runs later.
            if (data.get("UniqueID") != null) {
                String pfEntryID = (String) data.get("UniqueID");
                data.put("sourcekey", (pfEntryID.substring(44, 88)));
            }
            // Deny and IsInherited text is mapped to stored boolean IDs by MailboxPermUtil, and
            // AccessRights is trimmed and mapped to a primary key in PFAdminRights.
            if (data.get("Deny") != null) {
                String deny = (String) data.get("Deny");
                data.put("Deny", MailboxPermUtil.getBooleanID(deny));
            }
            if (data.get("IsInherited") != null) {
                String isInherited = (String) data.get("IsInherited");
                data.put("IsInherited", MailboxPermUtil.getBooleanID(isInherited));
            }
            if (data.get("AccessRights") != null) {
                String accessRights = (String) data.get("AccessRights");
                data.put("AccessRights", MailboxPermUtil.getPrimaryID("PFAdminRights", "RIGHTS_ID", "RIGHTS", accessRights.trim()));
            }
            if (data.get("clientAccessRights") != null) {
                // "-" means no rights and gives an empty list. Otherwise the ";"-separated names
                // are trimmed and each is mapped to a PFClientRights ID. Example:
                // "ReadItems;CreateItems" gives two IDs in that order.
                ArrayList<Long> accRightsId = new ArrayList<>();
                String cAccessRights = (String) data.get("clientAccessRights"); //no i18n
                ArrayList<String> alAccessRights;
                if ((cAccessRights.equals("-"))) {
                    alAccessRights = new ArrayList<>();
                } else {
                    alAccessRights = new ArrayList<>(Arrays.asList(cAccessRights.split(";")));
                }
                for (String right : alAccessRights) {
                    accRightsId.add(MailboxPermUtil.getPrimaryID("PFClientRights", "RIGHTS_ID", "RIGHTS", right.trim()));
                }
                data.put("clientAccessRights", accRightsId);
            }
            // isIPM must be a Boolean here, unlike the text fields above. False picks the non-IPM
            // label and true keeps the IPM default; either one overwrites any folderType set from
            // ParentPath.
            if (data.get("isIPM") != null) {
                ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                String folderType = rb.getString("erp.taskScheduling.publicFolderProperties.ipm_folder_type");
                Boolean isIPM = (Boolean) data.get("isIPM");
                if (isIPM == false) {
                    folderType = rb.getString("erp.taskScheduling.publicFolderProperties.non_ipm_folder_type");
                }
                data.put("folderType", folderType);
            }
            // Auto-reply StartTime and EndTime use the same epoch-millisecond conversion; an empty
            // value is left as it is.
            if (data.get("StartTime") != null && (!data.get("StartTime").toString().isEmpty() || data.get("StartTime").toString().equalsIgnoreCase("0000-00-00 00:00:00"))) {
                Long startTime = Long.parseLong((String) data.get("StartTime"));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                Date crD = new Date(startTime);
                data.put("StartTime", simpleDateFormat.format(crD));
            }
            if (data.get("EndTime") != null && (!data.get("EndTime").toString().isEmpty() || data.get("EndTime").toString().equalsIgnoreCase("0000-00-00 00:00:00"))) {
                Long endTime = Long.parseLong((String) data.get("EndTime"));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                Date crD = new Date(endTime);
                data.put("EndTime", simpleDateFormat.format(crD));
            }

            // Resolves the mailbox address in MailboxName_mbfp to its MAILBOX_ID by exact match.
            // -1 is stored when no row matches, and when several match, the last row read wins.
            if (data.get("MailboxName_mbfp") != null) {
                Long mailboxId = -1L;
                DataObject dataObject = DataAccess.get("Mailbox", new Criteria(new Column("Mailbox", "MAILBOX_EMAIL"), data.get("MailboxName_mbfp").toString(), 0));
                Iterator it1 = dataObject.getRows("Mailbox");
                while (it1.hasNext()) {
                    Row r = (Row) it1.next();
                    mailboxId = (Long) r.get("MAILBOX_ID");
                }
                data.put("MailboxId_mbfp", mailboxId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Collects public folder statistics for SERVER_ID by running Get-PublicFolderStatistics,
     * trying the target server first and then other candidates. Only a DependencyException or a
     * SEVERE last attempt gives false; any other exception is printed and the method still returns
     * true.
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
            String serverName = ExchangeServerUtil.getServerName(serverID);
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId", getProviderID().toString());
            // The WinRM dependency check runs before the server lookup, so a DependencyException
            // returns false before any candidate is chosen.
            DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkWinRm", dependencyInput);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderSize serverName->" + serverName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderSize userName->" + userName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderSize domainName->" + domainName);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
            if (connectionServerUriMap.size() < 1) {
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
            // Busy bookkeeping counts all candidates at first; the count drops by one when the
            // target server runs and is removed.
            int serverSize = connectionServerUriMap.size();//Server Size
            HashMap<String, String> busyServers = new HashMap<>();
            HashMap<String, String> triedServers = new HashMap<>();
            if (connectionServerUriMap.containsKey(serverName)) {
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                // The cmdlet text depends on the version of the server whose session runs it.
                // Example: "15.1..." gets no -Server switch; "14.3..." gets -Server plus
                // -ResultSize Unlimited; anything starting "14.0" or "8" gets -Server alone.
                if (ExchangeServerUtil.getServerVersion(serverName, orgID).startsWith("15.")) {
                    command = "Get-PublicFolderStatistics -ResultSize Unlimited";
                } else if (!ExchangeServerUtil.getServerVersion(serverName, orgID).startsWith("14.0") && !ExchangeServerUtil.getServerVersion(serverName, orgID).startsWith("8")) {
                    command = "Get-PublicFolderStatistics -Server " + serverName + " -ResultSize Unlimited";
                } else {
                    command = "Get-PublicFolderStatistics -Server " + serverName + " ";
                }
                // The target server runs only when not busy. When it runs it is removed and
                // serverSize is reduced, so the loop accounts only for the others.
                serverBusy = PSNativeHandler.checkServerBusy(serverName.toLowerCase());
                if (!serverBusy) {
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderSize connectionServerName and serverName are same - " + serverName);
                    PSNativeHandler.getPublicFolderSizePS(serverName, connectionUri, serverName, command, credentials, callBackObject, ne, null, tabName);
                    is2010Above = true;
                    connectionServerUriMap.remove(serverName);
                    serverSize--;
                    severity = ne.getSeverityLevel("POWERSHELL");
                }
            }
            // Same entry rule as the mailbox size collector: continue when the first attempt
            // failed with a code other than 420, or when the target never ran.
            if (proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while (mapIterator.hasNext()) {
                    connectionServer = (String) mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);
                    // In the fallback the version check reads the connection server's version, but
                    // -Server still names serverName, so every attempt asks for the statistics of
                    // the original server.
                    if (ExchangeServerUtil.getServerVersion(connectionServer, orgID).startsWith("15.")) {
                        command = "Get-PublicFolderStatistics -ResultSize Unlimited";
                    } else if (!ExchangeServerUtil.getServerVersion(connectionServer, orgID).startsWith("14.0") && !ExchangeServerUtil.getServerVersion(connectionServer, orgID).startsWith("8")) {
                        command = "Get-PublicFolderStatistics -Server " + serverName + " -ResultSize Unlimited";
                    } else {
                        command = "Get-PublicFolderStatistics -Server " + serverName + " ";
                    }
                    serverBusy = PSNativeHandler.checkServerBusy(connectionServer.toLowerCase());
                    EmpUtil.log(Level.FINE, "PowershellDataProvider::getPublicFolderSize - Server Status of " + connectionServer + " is " + serverBusy);
                    // Busy servers are parked until every remaining candidate is either parked or
                    // tried; then iteration restarts over the parked ones with triedAllServers
                    // set, and they run whatever their busy state.
                    if (serverBusy && !triedAllServers) {
                        EmpUtil.log(Level.FINE, "PowershellDataProvider::getPublicFolderSize - going to add - " + connectionServer + " - to busyServers list");
                        busyServers.put(connectionServer, connectionUri);
                        if ((busyServers.size() + triedServers.size()) == serverSize) {
                            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderSize - All servers are busy so reinitialize mapIterator , set triedAllServers flag and create instant ps-session for next server");
                            connectionServerUriMap = new HashMap<>(busyServers);
                            mapIterator = connectionServerUriMap.keySet().iterator();
                            triedAllServers = true;
                        }
                    } else {
                        ne = new NativeException();
                        EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderSize connectionServerName -> " + connectionServer + ", and getting data for server -> " + serverName);
                        PSNativeHandler.getPublicFolderSizePS(connectionServer, connectionUri, serverName, command, credentials, callBackObject, ne, null, tabName);
                        triedServers.put(connectionServer, connectionUri);
                        busyServers.remove(connectionServer);
                        severity = ne.getSeverityLevel("POWERSHELL");
                        // A clean attempt or a code 420 ends the loop; any other error moves on to
                        // the next server in map order.
                        if (!proceedWithNextServer(severity, ne)) {
                            break;
                        }
                    }
                }
            }
            // A SEVERE last attempt is reported as status 1 with the error details, client and
            // provider, and the result becomes false. Otherwise status 0 is written for the
            // organization, user and server.
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
                retVal = false;
            } else {
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
            }
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderSize ends->" + retVal);
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            // Unlike the DependencyException catch, this one leaves retVal as it was, so an
            // unexpected failure still returns true.
            ex.printStackTrace();
        }
        return retVal;
    }

    private HashMap<String, String> getConnectionServer(Long orgID, String serverVersion, String server) {
        HashMap<String, String> retVal = new HashMap<>();
        Criteria crit = null;
        try {
            // A version outside 8., 14. and 15. leaves crit null and the first and() call throws,
            // as does a null serverVersion. Either way the catch below returns an empty map, which
            // each caller treats as no server and answers with false.
            if (serverVersion.startsWith("8.")) {
                crit = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14.", 10);
            } else if (serverVersion.startsWith("14.")) {
                crit = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14.", 10);
            } else if (serverVersion.startsWith("15.")) {
                crit = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "15.", 10);
            }
            SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_NAME"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ROLE"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "CONNECTION_URI"));
            // The deleted and organization filters are chained onto the version test, so all three
            // must hold.
            crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));
            crit = crit.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, 0));
            sqServer.setCriteria(crit);
            Iterator iterator = CommonUtil.getPersistence().get(sqServer).getRows("Servers");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                int serverrole = ((Integer) row.get("SERVER_ROLE")).intValue();
                String name = ((String) row.get("SERVER_NAME"));
                //ignore edge server
                if ((serverrole & 0x40) != 0x40) {
                    // A duplicate SERVER_NAME keeps the URI of the last row read, since put
                    // replaces the earlier entry.
                    String uri = (String) row.get("CONNECTION_URI");
                    retVal.put(name, uri);
                } else {
                    EmpUtil.log(Level.INFO, "getConnectionServer: Skipped edge server" + name);
                }
            }
        } catch (Exception ex) {
            // Entries added before a failure are kept and returned.
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * True when the organization has at least one undeleted server whose SERVER_VERSION starts
     * with 6. or 8.; false otherwise, and also when the count query throws. getMailboxSize uses it
     * to decide whether to clear the MAPI status.
     */
    private boolean getlowestExchange(Long orgID) {
        boolean retVal = false;
        try {
            Criteria crit = new Criteria(new Column("Servers", "SERVER_VERSION"), "6.", 10);
            // The or joins the two version tests before the organization and deleted filters are
            // added, giving (6. or 8.) and this organization and not deleted.
            crit = crit.or(new Criteria(new Column("Servers", "SERVER_VERSION"), "8.", 10));
            crit = crit.and(new Criteria(new Column("Servers", "ORG_ID"), orgID, 0));
            crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));
            int count = CommonUtil.getCount("Servers", crit);
            if (count > 0) {
                retVal = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;

    }

    /**
     * Fetches WhenCreatedUTC and display name for managed, undeleted mailboxes of SERVER_ID that
     * are also filtered on CREATION_TIME against null. Unlike most collectors it writes no
     * dependency status at the end; a SEVERE last attempt only turns the result into false.
     */
    @Override
    public boolean getCreationTime(Hashtable inputParams) {
        boolean retVal = true;
        try {
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getCreationTime starts");
            Long serverID = (Long) inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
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
            dependencyInput.put("providerId", getProviderID().toString());
            DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkWinRm", dependencyInput);

            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");

            // Only two columns are requested; formatData converts WhenCreatedUTC from epoch
            // milliseconds.
            String[] columnList = {"WhenCreatedUTC", "displayName"};
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"));
            Criteria c = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverID, 0);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, 0));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "CREATION_TIME"), null, 0));
            sq.setCriteria(c);
            DataObject mailboxDO = CommonUtil.getPersistence().get(sq);
            ArrayList<String> mailboxDNArrayList = new ArrayList<>();
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            NativeException ne = null;
            String severity = null;
            Iterator<Row> iterator = mailboxDO.getRows("Mailbox");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                mailboxDNArrayList.add((String) row.get("LEGACY_EXCHANGE_DN"));
            }
            // There is no empty-list guard here: with no matching mailboxes an empty array is
            // still sent with the command to whichever server is used.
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

            int serverSize = connectionServerUriMap.size();//Server Size
            HashMap<String, String> busyServers = new HashMap<>();
            HashMap<String, String> triedServers = new HashMap<>();
            // The target server goes first when present and not busy, then it is removed from the
            // candidates and serverSize is reduced.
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
            // Fallback runs when the first attempt failed with a code other than 420, or when it
            // never ran; a clean run or code 420 skips it.
            if (proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while (mapIterator.hasNext()) {
                    connectionServer = (String) mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);
                    serverBusy = PSNativeHandler.checkServerBusy(connectionServer.toLowerCase());
                    EmpUtil.log(Level.FINE, "PowershellDataProvider::getCreationTime - Server Status of " + connectionServer + " is " + serverBusy);
                    // Busy servers are parked and revisited in a second pass once parked plus
                    // tried servers equal serverSize; in that pass they run regardless of their
                    // busy state.
                    if (serverBusy && !triedAllServers) {
                        EmpUtil.log(Level.FINE, "PowershellDataProvider::getCreationTime - going to add - " + connectionServer + " - to busyServers list");
                        busyServers.put(connectionServer, connectionUri);
                        if ((busyServers.size() + triedServers.size()) == serverSize) {
                            EmpUtil.log(Level.INFO, "PowershellDataProvider::getCreationTime - All servers are busy so reinitialize mapIterator , set triedAllServers flag and create instant ps-session for next server");
                            connectionServerUriMap = new HashMap<>(busyServers);
                            mapIterator = connectionServerUriMap.keySet().iterator();
                            triedAllServers = true;
                        }
                    } else {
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
            }

            // Only the result flag reflects a SEVERE outcome; the NativeException details are not
            // passed on anywhere from this method.
            if (severity != null && severity.equals("SEVERE")) {
                retVal = false;
            }
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getCreationTime ends for server=> " + serverName);
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            // Any exception other than DependencyException is printed and the method still returns
            // true.
            ex.printStackTrace();
        }
        return retVal;

    }

    /**
     * Reads PROVIDER_ID of the Providers row named POWERSHELL on every call, with no caching; 0
     * comes back when no such row exists or the query throws. Collectors call it for each
     * dependency check and SEVERE report, so one run can query it several times.
     */
    @Override
    public Long getProviderID() {
        Long retVal = 0L;
        try {
            Criteria c1 = new Criteria(Column.getColumn("Providers", "PROVIDER_NAME"), "POWERSHELL", 0);
            DataObject dao = CommonUtil.getPersistence().get("Providers", c1);
            Row row = dao.getRow("Providers");
            if (row != null) {
                retVal = (Long) row.get("PROVIDER_ID");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Fixed provider name; the same text is used as the Providers row name that getProviderID
     * searches for.
     */
    @Override
    public String getProviderName() {
        return "POWERSHELL";
    }

    /**
     * Selects which DependencyChecker handler runs the checkWinRm action at the start of each
     * collector.
     */
    @Override
    public String getDependencyType() {
        return "POWERSHELL";
    }

    /**
     * Collects archive size, disconnect date and database, plus ArchiveState and ArchiveGuid, for
     * managed, undeleted mailboxes of SERVER_ID that also have an undeleted ArchiveMailbox row
     * joined on MAILBOX_ID. Only DependencyException or a SEVERE last attempt yields false.
     */
    @Override
    public boolean getArchiveMailboxSize(Hashtable inputParams) {
        boolean retVal = true;
        try {
            Long serverID = (Long) inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getArchiveMailboxSize begins for server=> " + serverName);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String tabName = (String) inputParams.get("TAB_NAME");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId", getProviderID().toString());
            DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkWinRm", dependencyInput);

            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");

            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            NativeException ne = null;
            String severity = null;

            SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"));
            Criteria c = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverID, 0);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, 0));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0));
            // This condition refers to the ArchiveMailbox table, which enters the query only
            // through the join added a few lines below.
            c = c.and(new Criteria(Column.getColumn("ArchiveMailbox", "DELETED"), false, 0));
            sq.setCriteria(c);
            // c is reassigned to hold the join condition, Mailbox.MAILBOX_ID equal to
            // ArchiveMailbox.MAILBOX_ID. The filter already given to setCriteria is a separate
            // object and is not changed by the reassignment.
            c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("ArchiveMailbox", "MAILBOX_ID"), 0);
            Join join1 = new Join("Mailbox", "ArchiveMailbox", c, 2);
            sq.addJoin(join1);
            DataObject mailboxDO = CommonUtil.getPersistence().get(sq);
            ArrayList<String> mailboxDNArrayList = new ArrayList<>();
            Iterator<Row> iterator = mailboxDO.getRows("Mailbox");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                mailboxDNArrayList.add((String) row.get("LEGACY_EXCHANGE_DN"));
            }
            // columnList holds per-mailbox statistics columns, while pipeLinecolList goes to
            // executePSCommand separately with ArchiveState and ArchiveGuid, both of which
            // formatData rewrites.
            String[] columnList = {"TotalItemSize", "DisconnectDate", "DatabaseName"};
            String[] pipeLinecolList = {"ArchiveState", "ArchiveGuid"};
            if (mailboxDNArrayList.size() != 0) {
                // The server lookup happens only when there are mailboxes. With none, no
                // candidates are built, no command runs and, because of the size test further
                // down, no status is written either.
                HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
                if (connectionServerUriMap.size() < 1) {
                    return false;
                }
                boolean is2010Above = false;
                boolean triedAllServers = false;
                boolean serverBusy = false;
                String connectionServer = "";
                String connectionUri = "";
                int serverSize = connectionServerUriMap.size();//Server Size
                HashMap<String, String> busyServers = new HashMap<>();
                HashMap<String, String> triedServers = new HashMap<>();
                // The target server goes first when present and not busy; it is then removed and
                // serverSize reduced for the busy accounting.
                if (connectionServerUriMap.containsKey(serverName)) {
                    connectionUri = connectionServerUriMap.get(serverName);
                    ne = new NativeException();
                    serverBusy = PSNativeHandler.checkServerBusy(serverName.toLowerCase());
                    if (!serverBusy) {
                        EmpUtil.log(Level.INFO, "PowershellDataProvider::getArchiveMailboxSize connectionServerName and serverName are same - " + serverName);
                        // The mailbox array is rebuilt from the list for each attempt; the list
                        // itself does not change between attempts.
                        PSNativeHandler.executePSCommand(serverName, connectionUri, mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]), columnList, pipeLinecolList, credentials, callBackObject, ne, null, tabName);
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
                        EmpUtil.log(Level.FINE, "PowershellDataProvider::getArchiveMailboxSize - Server Status of " + connectionServer + " is " + serverBusy);
                        // Busy candidates are parked until parked plus tried servers equal
                        // serverSize, then a second pass runs them with triedAllServers set.
                        if (serverBusy && !triedAllServers) {
                            EmpUtil.log(Level.FINE, "PowershellDataProvider::getArchiveMailboxSize - going to add - " + connectionServer + " - to busyServers list");
                            busyServers.put(connectionServer, connectionUri);
                            if ((busyServers.size() + triedServers.size()) == serverSize) {
                                EmpUtil.log(Level.INFO, "PowershellDataProvider::getArchiveMailboxSize - All servers are busy so reinitialize mapIterator , set triedAllServers flag and create instant ps-session for next server");
                                connectionServerUriMap = new HashMap<>(busyServers);
                                mapIterator = connectionServerUriMap.keySet().iterator();
                                triedAllServers = true;
                            }
                        } else {
                            ne = new NativeException();
                            EmpUtil.log(Level.INFO, "PowershellDataProvider::getArchiveMailboxSize server=> " + serverName + " ps session connectionServer=> " + connectionServer);
                            PSNativeHandler.executePSCommand(connectionServer, connectionUri, mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]), columnList, pipeLinecolList, credentials, callBackObject, ne, null, tabName);
                            triedServers.put(connectionServer, connectionUri);
                            busyServers.remove(connectionServer);
                            severity = ne.getSeverityLevel("POWERSHELL");
                            if (!proceedWithNextServer(severity, ne)) {
                                break;
                            }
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
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
                retVal = false;
            } else if (mailboxDNArrayList.size() != 0) {
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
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
     * Lists disconnected mailboxes on SERVER_ID with one fixed Get-MailboxStatistics pipeline that
     * keeps only entries with a DisconnectDate. There is no busy check: the target server, when it
     * is a candidate, is always used, and fallback servers are tried in map order.
     */
    @Override
    public boolean getOrphanMailboxesData(Hashtable inputParams) {
        boolean retVal = true;
        try {
            Long serverID = (Long) inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getOrphanMailboxesData begins for server=> " + serverName);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId", getProviderID().toString());
            DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkWinRm", dependencyInput);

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

            // The same script text, naming the target server, is sent through whichever server's
            // session is used; its select list matches columnList.
            String command = "Get-MailboxStatistics -server " + serverName + " | where { $_.DisconnectDate -ne $null } | select DisplayName,DatabaseName,DisconnectDate,DisconnectReason,ItemCount,TotalItemSize,LastLoggedOnUserAccount,LegacyDN,LastLogonTime";
            HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
            if (connectionServerUriMap.size() < 1) {
                return false;
            }
            boolean is2010Above = false;
            String connectionServer = "";
            String connectionUri = "";
            // The target server runs unconditionally when it is among the candidates, and it is
            // removed afterwards so the fallback loop does not repeat it.
            if (connectionServerUriMap.containsKey(serverName)) {
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getOrphanMailboxesData connectionServerName and serverName are same - " + serverName);
                PSNativeHandler.executePSCommand(serverName, connectionUri, command, columnList, credentials, callBackObject, ne, null);
                is2010Above = true;
                connectionServerUriMap.remove(serverName);
                severity = ne.getSeverityLevel("POWERSHELL");
            }
            // The fallback runs when the first attempt failed with a code other than 420 or never
            // ran; each try gets a fresh NativeException, and a clean run or code 420 ends it.
            if (proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while (mapIterator.hasNext()) {
                    connectionServer = (String) mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getOrphanMailboxesData server=> " + serverName + " ps session connectionServer=> " + connectionServer);
                    PSNativeHandler.executePSCommand(connectionServer, connectionUri, command, columnList, credentials, callBackObject, ne, null);
                    severity = ne.getSeverityLevel("POWERSHELL");
                    if (!proceedWithNextServer(severity, ne)) {
                        break;
                    }
                }
            }
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap<String, String> inputs = new HashMap<>();
                // Error code 402 is reported as 409 for this collector only; every other code
                // passes through unchanged.
                if (errorCode.equals("402")) {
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
                inputs.put("providerId", getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
                retVal = false;
            } else {
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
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
     * Reads booking settings for mailboxes of the whole organization, not only SERVER_ID, whose
     * RECIPIENT_TYPE_DETAILS equals type, and passes them with the target server name and version
     * to getRoomdetailsPS. formatData later turns the numeric booking fields into Long.
     */
    @Override
    public boolean getRoomDetails(Hashtable inputParams, int type) {
        boolean retVal = true;
        try {
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getRoomDetails begins");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            Long serverID = (Long) inputParams.get("SERVER_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId", getProviderID().toString());
            DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkWinRm", dependencyInput);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getroomdetails serverName->" + serverName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getroomdetails userName->" + userName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getroomdetails domainName->" + domainName);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");

            SelectQuery rq = new SelectQueryImpl(Table.getTable("Mailbox"));
            rq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            rq.addSelectColumn(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"));
            // The filter uses ORG_ID instead of SERVER_ID, so the same room list is sent whichever
            // server in the organization is the target.
            Criteria c = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgID, 0);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, 0));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), type, 0));
            rq.setCriteria(c);
            DataObject mailboxDO = CommonUtil.getPersistence().get(rq);
            ArrayList<String> mailboxDNArrayList = new ArrayList<>();
            Iterator<Row> rmiterator = mailboxDO.getRows("Mailbox");
            while (rmiterator.hasNext()) {
                Row row = rmiterator.next();
                mailboxDNArrayList.add((String) row.get("LEGACY_EXCHANGE_DN"));
            }
            // An empty mailbox list still proceeds; the handler simply receives an empty array.
            String[] mbxarray = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            EmpUtil.log(Level.INFO, "Credentials set");
            NativeException ne = null;

            String severity = null;
            // The first column is the mailbox identity; the other thirteen are booking policy
            // fields, four of which formatData converts to numbers.
            String[] columnList = {"Identity", "BookingWindowInDays", "MaximumDurationInMinutes", "MaximumConflictInstances", "ConflictPercentageAllowed", "AutomateProcessing", "AllowConflicts", "AllowRecurringMeetings", "ScheduleOnlyDuringWorkHours", "DeleteAttachments", "DeleteComments", "DeleteSubject", "DeleteNonCalendarItems", "AddOrganizerToSubject"};
            HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
            if (connectionServerUriMap.size() < 1) {
                return false;
            }
            boolean is2010Above = false;
            String connectionServer = "";
            String connectionUri = "";
            // No busy check here: the target server runs whenever it is a candidate, then is
            // removed from the map.
            if (connectionServerUriMap.containsKey(serverName)) {
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getRoomDetails connectionServerName and serverName are same - " + serverName);
                PSNativeHandler.getRoomdetailsPS(mbxarray, serverName, connectionUri, serverName, serverVersion, credentials, callBackObject, ne, columnList, null);
                is2010Above = true;
                connectionServerUriMap.remove(serverName);
                severity = ne.getSeverityLevel("POWERSHELL");
            }
            // Further servers are tried only after a non-420 error on the first attempt or when
            // the target was not a candidate; each receives the same mailbox array and target
            // server name.
            if (proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while (mapIterator.hasNext()) {
                    connectionServer = (String) mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getRoomDetails server=> " + serverName + " ps session connectionServer=> " + connectionServer);
                    PSNativeHandler.getRoomdetailsPS(mbxarray, connectionServer, connectionUri, serverName, serverVersion, credentials, callBackObject, ne, columnList, null);
                    severity = ne.getSeverityLevel("POWERSHELL");
                    if (!proceedWithNextServer(severity, ne)) {
                        break;
                    }
                }
            }
            // SEVERE on the last attempt writes status 1 with error details, client and provider
            // and returns false; any other result writes status 0.
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
                retVal = false;
            } else {
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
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
     * Collects public folder admin permission entries (Identity, User, AccessRights, Deny,
     * IsInherited) for SERVER_ID. No mailbox query is needed, since the handler receives only the
     * target name and version; formatData later maps AccessRights, Deny and IsInherited to IDs.
     */
    @Override
    public boolean getPFAdminPermission(Hashtable inputParams) {
        boolean retVal = true;
        try {
            EmpUtil.log(Level.INFO, "PowershellDataProvider - getPFAdminPermission() begins");
            Long serverID = (Long) inputParams.get("SERVER_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            Long orgID = (Long) inputParams.get("ORG_ID");
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId", getProviderID().toString());
            DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkWinRm", dependencyInput);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            String[] columnList = {"Identity", "User", "AccessRights", "Deny", "IsInherited"};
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
            // The target server runs without a busy check whenever it is a candidate, and is
            // removed so the loop skips it.
            if (connectionServerUriMap.containsKey(serverName)) {
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getPFAdminPermission connectionServerName and serverName are same - " + serverName);
                PSNativeHandler.executePFAdminPermissionPS(serverName, connectionUri, serverName, serverVersion, columnList, credentials, callBackObject, ne, null);
                is2010Above = true;
                connectionServerUriMap.remove(serverName);
                severity = ne.getSeverityLevel("POWERSHELL");
            }
            // Fallback servers each run the same admin permission request for serverName until one
            // finishes cleanly or reports code 420.
            if (proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while (mapIterator.hasNext()) {
                    connectionServer = (String) mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getPFAdminPermission server=> " + serverName + " ps session connectionServer=> " + connectionServer);
                    PSNativeHandler.executePFAdminPermissionPS(connectionServer, connectionUri, serverName, serverVersion, columnList, credentials, callBackObject, ne, null);
                    severity = ne.getSeverityLevel("POWERSHELL");
                    if (!proceedWithNextServer(severity, ne)) {
                        break;
                    }
                }
            }

            // Status reporting follows the shared pattern: SEVERE gives status 1 with details and
            // false, anything else gives status 0.
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
                retVal = false;
            } else {
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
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
     * Collects public folder client permissions for SERVER_ID under the client-prefixed column
     * names; formatData turns clientAccessRights into a list of PFClientRights IDs. The server
     * selection and status reporting match the admin permission collector.
     */
    @Override
    public boolean getPFClientPermission(Hashtable inputParams) {
        boolean retVal = true;
        try {
            EmpUtil.log(Level.INFO, "PowershellDataProvider - getPFClientPermission() begins");
            Long serverID = (Long) inputParams.get("SERVER_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            Long orgID = (Long) inputParams.get("ORG_ID");
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId", getProviderID().toString());
            DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkWinRm", dependencyInput);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            String[] columnList = {"clientIdentity", "clientUser", "clientAccessRights"};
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
            // The target server runs first whenever it is a candidate, with no busy check.
            if (connectionServerUriMap.containsKey(serverName)) {
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getPFClientPermission connectionServerName and serverName are same - " + serverName);
                PSNativeHandler.executePFClientPermissionPS(serverName, connectionUri, serverName, serverVersion, columnList, credentials, callBackObject, ne, null);
                is2010Above = true;
                connectionServerUriMap.remove(serverName);
                severity = ne.getSeverityLevel("POWERSHELL");
            }
            // Other candidates are tried in map order after a non-420 failure or when the target
            // was absent, stopping at the first clean run or code 420.
            if (proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while (mapIterator.hasNext()) {
                    connectionServer = (String) mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getPFClientPermission server=> " + serverName + " ps session connectionServer=> " + connectionServer);
                    PSNativeHandler.executePFClientPermissionPS(connectionServer, connectionUri, serverName, serverVersion, columnList, credentials, callBackObject, ne, null);
                    severity = ne.getSeverityLevel("POWERSHELL");
                    if (!proceedWithNextServer(severity, ne)) {
                        break;
                    }
                }
            }

            // Only the last attempt decides the status: SEVERE gives status 1 and false, otherwise
            // status 0.
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
                retVal = false;
            } else {
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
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
     * Room usage is not gathered here; the method returns false with no side effects.
     */
    @Override
    public boolean getRoomUsage(Hashtable inputParams) {
        return false;
    }

    /**
     * Reads Identity, Enabled, ForwardTo and RedirectTo inbox rule data for every managed,
     * undeleted mailbox in the organization. Unlike most collectors, both catches force false.
     */
    @Override
    public boolean getInboxRuleData(Hashtable inputParams) {
        boolean retVal = true;
        boolean isCollected = false;
        try {
            Long serverID = (Long) inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId", getProviderID().toString());
            DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkWinRm", dependencyInput);

            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            String[] columnList = {"Identity", "Enabled", "ForwardTo", "RedirectTo"};
            SelectQuery rq = new SelectQueryImpl(Table.getTable("Mailbox"));
            rq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            rq.addSelectColumn(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"));
            // Mailboxes are chosen by organization, not by SERVER_ID, so the full organization's
            // list goes to every attempt.
            Criteria c = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgID, 0);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, 0));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0));
            rq.setCriteria(c);
            DataObject mailboxDO = CommonUtil.getPersistence().get(rq);
            ArrayList<String> mailboxDNArrayList = new ArrayList<>();
            String severity = null;
            Iterator<Row> inbxIterator = mailboxDO.getRows("Mailbox");
            while (inbxIterator.hasNext()) {
                Row row = inbxIterator.next();
                mailboxDNArrayList.add((String) row.get("LEGACY_EXCHANGE_DN"));
            }
            // ne is created up front so the status step below has an object to read even when no
            // command ran; with no mailboxes severity stays null and status 0 is written.
            NativeException ne = new NativeException();
            if (mailboxDNArrayList.size() != 0) {
                String[] mbxarray = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
                Properties credentials = new Properties();
                if (userName != null) {
                    credentials.put("USER_NAME", userName);
                    credentials.put("DOMAIN_NAME", domainName);
                    credentials.put("PASSWORD", password);
                }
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
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getInboxRuleData connectionServerName and serverName are same - " + serverName);
                    // The return value of the first attempt is not read; only its severity decides
                    // whether fallback servers run.
                    PSNativeHandler.getInboxRulesPS(mbxarray, serverName, connectionUri, columnList, credentials, callBackObject, ne, null);
                    is2010Above = true;
                    connectionServerUriMap.remove(serverName);
                    severity = ne.getSeverityLevel("POWERSHELL");
                }
                if (proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                    Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                    while (mapIterator.hasNext()) {
                        connectionServer = (String) mapIterator.next();
                        connectionUri = connectionServerUriMap.get(connectionServer);
                        ne = new NativeException();
                        EmpUtil.log(Level.INFO, "PowershellDataProvider::getInboxRuleData connectionServerName -> " + connectionServer + " ; Mailbox Server name -> " + serverName);
                        int res = PSNativeHandler.getInboxRulesPS(mbxarray, connectionServer, connectionUri, columnList, credentials, callBackObject, ne, null);
                        // A return of 1 marks the organization's data as collected and ends the
                        // loop even when proceedWithNextServer would continue; any other value
                        // leaves the decision to severity. Example: result 1 with code 402 stops;
                        // result 0 with code 402 moves on.
                        isCollected = res == 1 ? true : false;
                        severity = ne.getSeverityLevel("POWERSHELL");
                        if (!proceedWithNextServer(severity, ne) || isCollected) {
                            EmpUtil.log(Level.INFO, "Data collected for this org. so breaking from loop. isCollected : " + isCollected + " & severity = " + severity);
                            break;
                        }
                    }
                }
            }
            // SEVERE on the last attempt writes status 1 with details and returns false; otherwise
            // status 0 is written.
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
                retVal = false;
            } else {
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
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

    /**
     * Unread mail counts are not gathered here; false is returned without side effects.
     */
    @Override
    public boolean getUnreadMails(Hashtable inputParams) {
        return false;
    }

    /**
     * Mailbox content is not gathered here; false is returned without side effects.
     */
    @Override
    public boolean getMailboxContent(Hashtable inputParams) {
        return false;
    }

    /**
     * Mailbox folders are not gathered here; false is returned without side effects.
     */
    @Override
    public boolean getMailboxFolder(Hashtable inputParams) {
        return false;
    }

    /**
     * Public folder content is not gathered here; false is returned without side effects.
     */
    @Override
    public boolean getPublicFolderContent(Hashtable inputParams) {
        return false;
    }

//For PublicFolderReplicas-psh

    public boolean getPublicFolderReplicas(Hashtable inputParams) {
        // Collects public folder replica lists for SERVER_ID with Get-PublicFolder, parking busy
        // servers as the mailbox size collector does. Unlike the other collectors, both the
        // dependency check input and the SEVERE report omit client name and provider ID.
        // formatData later turns the Replicas text into server IDs.
        boolean retVal = true;
        try {
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderReplicas begins");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String tabName = (String) inputParams.get("TAB_NAME");
            Long serverID = (Long) inputParams.get("SERVER_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            // Only orgId and serverID are passed to checkWinRm here.
            DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkWinRm", dependencyInput);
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
            // templateValues describes a table read handed to getPublicFolderReplicasPS with
            // sourceObject: ENTRYID of undeleted PublicFolderProperties rows of this server,
            // ordered by PUBLIC_FOLDER_ID. "tableName" is written literally as the alias. Example
            // for serverID 7: "tableName.DELETED=<database false value> and
            // tableName.SERVER_ID=7".
            HashMap templateValues = new HashMap();
            templateValues.put("TableName", "PublicFolderProperties");
            templateValues.put("TableColumn", "ENTRYID");
            String tableCriteria = "tableName.DELETED=" + DBUtil.getDBBooleanValue("false");
            tableCriteria += " and tableName.SERVER_ID=" + serverID;
            templateValues.put("TableCriteria", tableCriteria);
            templateValues.put("OrderByColumns", "tableName.PUBLIC_FOLDER_ID");
            String command = "Get-PublicFolder ";
            NativeException ne = null;
            String severity = null;
            HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
            if (connectionServerUriMap.size() < 1) {
                return false;
            }
            boolean is2010Above = false;
            boolean triedAllServers = false;
            boolean serverBusy = false;
            String connectionServer = "";
            String connectionUri = "";
            int serverSize = connectionServerUriMap.size();//Server Size
            HashMap<String, String> busyServers = new HashMap<>();
            HashMap<String, String> triedServers = new HashMap<>();
            // The target server goes first when present and not busy; it is then removed and
            // serverSize reduced.
            if (connectionServerUriMap.containsKey(serverName)) {
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                serverBusy = PSNativeHandler.checkServerBusy(serverName.toLowerCase());
                if (!serverBusy) {
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderReplicas connectionServerName and serverName are same - " + serverName);
                    PSNativeHandler.getPublicFolderReplicasPS(serverName, connectionUri, serverName, credentials, callBackObject, ne, templateValues, sourceObject, command, tabName);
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
                    EmpUtil.log(Level.FINE, "PowershellDataProvider::getPublicFolderReplicas - Server Status of " + connectionServer + " is " + serverBusy);
                    // Busy candidates are parked, and once parked plus tried servers reach
                    // serverSize the loop restarts over the parked ones and runs them.
                    if (serverBusy && !triedAllServers) {
                        EmpUtil.log(Level.FINE, "PowershellDataProvider::getPublicFolderReplicas - going to add - " + connectionServer + " - to busyServers list");
                        busyServers.put(connectionServer, connectionUri);
                        if ((busyServers.size() + triedServers.size()) == serverSize) {
                            EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderReplicas - All servers are busy so reinitialize mapIterator , set triedAllServers flag and create instant ps-session for next server");
                            connectionServerUriMap = new HashMap<>(busyServers);
                            mapIterator = connectionServerUriMap.keySet().iterator();
                            triedAllServers = true;
                        }
                    } else {
                        ne = new NativeException();
                        EmpUtil.log(Level.INFO, "PowershellDataProvider::getPublicFolderReplicas connectionServerName -> " + connectionServer + " , Server name -> " + serverName);
                        PSNativeHandler.getPublicFolderReplicasPS(connectionServer, connectionUri, serverName, credentials, callBackObject, ne, templateValues, sourceObject, command, tabName);
                        triedServers.put(connectionServer, connectionUri);
                        busyServers.remove(connectionServer);
                        severity = ne.getSeverityLevel("POWERSHELL");
                        if (!proceedWithNextServer(severity, ne)) {
                            break;
                        }
                    }
                }
            }
            // SEVERE writes status 1 with module, API and code only; otherwise status 0. false is
            // returned only for SEVERE or a DependencyException.
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
                retVal = false;
            } else {
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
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
     * Gathers auto-reply state, audience and schedule for managed, undeleted mailboxes of
     * SERVER_ID. Instead of a mailbox array it hands executePSArrayCommand a table template
     * (Mailbox.LEGACY_EXCHANGE_DN ordered by MAILBOX_ID) and a DataCollectionUtil source object.
     * There is no busy check, and formatData later converts StartTime and EndTime.
     */
    @Override
    public boolean getMailboxAutoReply(Hashtable inputParams) {
        boolean retVal = true;
        try {
            Long serverID = (Long) inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId", getProviderID().toString());
            DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkWinRm", dependencyInput);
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
            String[] columnList = {"AutoReplyState", "EndTime", "ExternalAudience", "StartTime", "Identity"};
            HashMap templateValues = new HashMap();
            templateValues.put("TableName", "Mailbox");
            templateValues.put("TableColumn", "LEGACY_EXCHANGE_DN");
            // Both boolean literals come from DBUtil for the database in use. Example for serverID
            // 7: "tableName.DELETED=<false> and tableName.MANAGED=<true> and
            // tableName.SERVER_ID=7".
            String tableCriteria = "tableName.DELETED=" + DBUtil.getDBBooleanValue("false") + " and tableName.MANAGED=" + DBUtil.getDBBooleanValue("true");
            tableCriteria += " and tableName.SERVER_ID=" + serverID;
            templateValues.put("TableCriteria", tableCriteria);
            templateValues.put("OrderByColumns", "tableName.MAILBOX_ID");
            String command = "Get-MailboxAutoReplyConfiguration ";
            DataCollectionUtil sourceObject = new DataCollectionUtil();
            NativeException ne = null;

            String severity = null;
            HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
            // An empty candidate map is logged and returns false before any status is written.
            if (connectionServerUriMap.size() < 1) {
                EmpUtil.log(Level.INFO, "No connection servers available or server are 2003/2007");
                return false;
            }
            boolean is2010Above = false;
            String connectionServer = "";
            String connectionUri = "";
            if (connectionServerUriMap.containsKey(serverName)) {
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxAutoReply connectionServerName and serverName are same - " + serverName);
                PSNativeHandler.executePSArrayCommand(serverName, connectionUri, command, columnList, credentials, callBackObject, ne, templateValues, sourceObject, null);
                is2010Above = true;
                connectionServerUriMap.remove(serverName);
                severity = ne.getSeverityLevel("POWERSHELL");
            }
            // Fallback servers get the same command and template until one finishes cleanly or
            // reports code 420.
            if (proceedWithNextServer(severity, ne) || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while (mapIterator.hasNext()) {
                    connectionServer = (String) mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxAutoReply connectionServerName -> " + connectionServer + ", and getting data for server - " + serverName);
                    PSNativeHandler.executePSArrayCommand(connectionServer, connectionUri, command, columnList, credentials, callBackObject, ne, templateValues, sourceObject, null);
                    severity = ne.getSeverityLevel("POWERSHELL");
                    if (!proceedWithNextServer(severity, ne)) {
                        break;
                    }
                }
            }
            // SEVERE on the last attempt writes status 1 with details and returns false; any other
            // result writes status 0.
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
                retVal = false;
            } else {
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
            }
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Doubles every single quote so the text can sit inside a PowerShell single-quoted string.
     * Example: it's becomes it''s. A null argument throws; text with no quote is returned as
     * given.
     */
    public String escapeArray(String data) {
        if (data.contains("'")) {
            data = data.replaceAll("'", "''");
        }
        return data;
    }

    /**
     * Collects mailbox permission entries for the mailboxes the caller supplies in mailboxIdArray
     * and mailboxEmailArray. It takes its servers from getOrgBasedConnectionServer, not from the
     * version family of SERVER_ID, and parks busy servers the same way the mailbox size collector
     * does.
     */
    @Override
    public boolean getMailboxPermission(Hashtable inputParams) {
        boolean retVal = true;
        try {
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermission starts..");
            Long serverID = (Long) inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String tabName = (String) inputParams.get("TAB_NAME");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            // The server lookup comes before the WinRM check here, so an organization with no
            // candidates returns false without running checkActions.
            HashMap<String, String> connectionServerUriMap = getOrgBasedConnectionServer(orgID);
            if (connectionServerUriMap.size() < 1) {
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermission there is no Connection servers to get ps session");
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermission Ends..");
                return false;
            }
            HashMap<String, Object> dependencyInput = new HashMap<>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            dependencyInput.put("clientName", (String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId", getProviderID().toString());
            DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkWinRm", dependencyInput);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermission serverName->" + serverName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermission userName->" + userName);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermission domainName->" + domainName);
            // The callback must be a PowerShellNativeListener, or the cast throws.
            PowerShellNativeListener callBackObject = (PowerShellNativeListener) inputParams.get("CALLBACK_OBJ");

            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            NativeException ne = null;
            String severity = null;

            // Both arrays come from the caller as given, with no database query here; they are
            // passed unchanged to every attempt.
            String[] mailboxIdArray = (String[]) inputParams.get("mailboxIdArray");
            String[] mailboxEmailArray = (String[]) inputParams.get("mailboxEmailArray");
            String[] columnList = {"User", "$_.AccessRights", "IsInherited", "Deny"};
            boolean is2010Above = false;
            boolean triedAllServers = false;
            boolean serverBusy = false;
            String connectionServer = "";
            String connectionUri = "";
            int serverSize = connectionServerUriMap.size();//Server Size
            HashMap<String, String> busyServers = new HashMap<>();
            HashMap<String, String> triedServers = new HashMap<>();
            // The target server goes first when present and not busy, then is removed and
            // serverSize reduced.
            if (connectionServerUriMap.containsKey(serverName)) {
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                serverBusy = PSNativeHandler.checkServerBusy(serverName.toLowerCase());
                if (!serverBusy) {
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermissions connectionServerName and serverName are same - " + serverName);
                    PSNativeHandler.getMailboxPermissions(serverName, connectionUri, mailboxEmailArray, mailboxIdArray, credentials, callBackObject, ne, columnList, null, tabName);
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
                    EmpUtil.log(Level.FINE, "PowershellDataProvider::getMailboxPermissions - Server Status of " + connectionServer + " is " + serverBusy);
                    // Busy candidates are parked until parked plus tried equal serverSize, then a
                    // second pass over them runs regardless of busy state.
                    if (serverBusy && !triedAllServers) {
                        EmpUtil.log(Level.FINE, "PowershellDataProvider::getMailboxPermissions - going to add - " + connectionServer + " - to busyServers list");
                        busyServers.put(connectionServer, connectionUri);
                        if ((busyServers.size() + triedServers.size()) == serverSize) {
                            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermissions - All servers are busy so reinitialize mapIterator , set triedAllServers flag and create instant ps-session for next server");
                            connectionServerUriMap = new HashMap<>(busyServers);
                            mapIterator = connectionServerUriMap.keySet().iterator();
                            triedAllServers = true;
                        }
                    } else {
                        ne = new NativeException();
                        EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermissions connectionServerName -> " + connectionServer + ", and getting data for server - " + serverName);
                        PSNativeHandler.getMailboxPermissions(connectionServer, connectionUri, mailboxEmailArray, mailboxIdArray, credentials, callBackObject, ne, columnList, null, tabName);
                        triedServers.put(connectionServer, connectionUri);
                        busyServers.remove(connectionServer);
                        severity = ne.getSeverityLevel("POWERSHELL");
                        if (!proceedWithNextServer(severity, ne)) {
                            break;
                        }
                    }
                }
            }
            // SEVERE on the last attempt writes status 1 with details, client and provider and
            // returns false; otherwise status 0.
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                inputs.put("clientName", (String) inputParams.get("CLIENT_NAME"));
                inputs.put("providerId", getProviderID().toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
                retVal = false;
            } else {
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
            }
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxPermission Ends..");
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Same shape as getConnectionServer, but it ignores the target's version: any undeleted server
     * of the organization whose SERVER_VERSION starts with "14" or "15", minus rows with role bit
     * 0x40. The prefixes have no dot, so any version text beginning with those digits matches.
     */
    private HashMap<String, String> getOrgBasedConnectionServer(Long orgID) {

        HashMap<String, String> retVal = new HashMap<>();
        Criteria crit = null;
        try {
            crit = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14", 10);
            // The or comes first, so the filter is (14 or 15) and not deleted and this
            // organization.
            crit = crit.or(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "15", 10));
            SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_NAME"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ROLE"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "CONNECTION_URI"));
            crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));
            crit = crit.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, 0));
            sqServer.setCriteria(crit);
            Iterator iterator = CommonUtil.getPersistence().get(sqServer).getRows("Servers");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                int serverrole = ((Integer) row.get("SERVER_ROLE")).intValue();
                String name = ((String) row.get("SERVER_NAME"));
                //ignore edge server
                if ((serverrole & 0x40) != 0x40) {
                    String uri = (String) row.get("CONNECTION_URI");
                    // A duplicate server name keeps the last row's URI.
                    retVal.put(name, uri);
                } else {
                    EmpUtil.log(Level.INFO, "getConnectionServer: Skipped edge server" + name);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Message age is not gathered here; false is returned without side effects.
     */
    @Override
    public boolean getAgeOfMessage(Hashtable inputParams) {
        return false;
    }

    /**
     * Writes total and free volume size for SERVER_ID into ServersDaily for DATE, from
     * PSNativeHandler.getVolumeSize run against SERVER_NAME for DRIVE_NAME. It needs PowerShell 2
     * or later and .NET; without them it returns false before touching the database. It does not
     * use the WinRM dependency check.
     */
    @Override
    public boolean getVolume(Hashtable inputParams) {
        boolean retVal = true;

        Persistence per = CommonUtil.getPersistence();
        try {
            Float version = PowerShellUtil.getPowerShellVersion();
            boolean dotNetInstalled = Configurator.isDotNetInstalled();
            // Example: version 1.0 returns false; version 2.0 with .NET installed continues.
            if (version < 2 || !dotNetInstalled) {
                return false;
            }

            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String[] driveName = (String[]) inputParams.get("DRIVE_NAME");
            String serverName = (String) inputParams.get("SERVER_NAME");
            Timestamp date = (Timestamp) inputParams.get("DATE");
            Long serverID = (Long) inputParams.get("SERVER_ID");
            DataObject writableDao = new WritableDataObject();

            // All ServersDaily rows for DATE are loaded, not only this server's, and setRow
            // receives both these rows and the new writable object.
            Criteria c = new Criteria(Column.getColumn("ServersDaily", "DATE"), date, 0);
            DataObject dao = per.get("ServersDaily", c);

            String serverDailyColumns[] = {"SERVER_ID", "DATE", "TOTAL_VOLUME_SIZE", "FREE_SPACE"};
            String columnList[] = {"FreeSpace", "Size", "DeviceID", "VolumeName"};
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }

            EmpUtil.log(Level.INFO, "PowershellDataProvider::getVolume starts for" + serverName);
            Hashtable prop = PSNativeHandler.getVolumeSize(credentials, serverName, driveName, columnList);
            // Failure covers no result, an empty result, Size "0" or FreeSpace "0"; any of them
            // gives false, yet the add and update below still run.
            if (prop == null || prop.isEmpty() || ((String) prop.get("Size")).equals("0") || ((String) prop.get("FreeSpace")).equals("0")) {
                EmpUtil.log(Level.INFO, "Problem in retrieving Volume info");
                retVal = false;
            } else {
                EmpUtil.log(Level.FINE, "PowershellDataProvider::getVolume Volume: " + prop.get("Size"));
                EmpUtil.log(Level.FINE, "PowershellDataProvider::getVolume Free Space: " + prop.get("FreeSpace"));
                // Sizes are parsed from decimal text and placed in the order SERVER_ID, DATE,
                // TOTAL_VOLUME_SIZE, FREE_SPACE to match serverDailyColumns.
                Object serverDailyValues[] = {serverID, date, Long.parseLong((String) prop.get("Size")), Long.parseLong((String) prop.get("FreeSpace"))};
                DefaultGatheringUtil.setRow(writableDao, dao, "ServersDaily", serverDailyColumns, serverDailyValues);
            }
            // add then update run on every path that reaches here, whether or not a row was set.
            per.add(writableDao);
            per.update(dao);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Mail response time is not gathered here; false is returned without side effects.
     */
    @Override
    public boolean getMailRespTime(Hashtable inputParams) {
        return false;
    }

    /**
     * Decides whether to try another server after an attempt: true only when severity is non-null
     * and the critical error code is not "420". Examples: null severity gives false; "SEVERE" with
     * code "402" gives true; any severity with "420" gives false. A missing error table or code
     * throws inside and is caught, giving false.
     */
    private boolean proceedWithNextServer(String severity, NativeException ne) {
        boolean retVal = false;
        try {
            if (severity != null) {
                Hashtable hash = ne.getCriticalError();
                String errorCode420 = (String) hash.get("ERROR_CODE");
                if (!errorCode420.equals("420")) {
                    retVal = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Collects folder-level permissions (FolderName, User, AccessRights) for mailboxes given by ID
     * in MAILBOX_ID_LIST, optionally limited to folders taken from the text input INPUT_DATA_ID.
     * Its fallback rule differs from the other collectors: any severity, including code 420, moves
     * it to the next server, and it stops at the first clean attempt.
     */
    @Override
    public boolean getMailboxFolderPermission(Hashtable inputParams) {
        boolean retVal = true;
        try {
            EmpUtil.log(Level.INFO, "PowershellDataProvider - getMailboxFolderPermission() begins");
            Long serverID = (Long) inputParams.get("SERVER_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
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
            // Only orgId and serverID go to checkWinRm here, and the final status update likewise
            // omits client and provider.
            DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkWinRm", dependencyInput);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            String[] columnList = {"FolderName", "User", "AccessRights"};
            ArrayList<String> mailboxDNArrayList = new ArrayList<>();
            String dataSources = "";
            // IDs are joined with commas: [5, 9, 12] gives "5,9,12", and an empty list gives "".
            for (Iterator<Long> it = mailboxIDs.iterator(); it.hasNext();) {
                dataSources = dataSources + it.next();
                if (it.hasNext()) {
                    dataSources = dataSources + ",";
                }
            }
            // The joined IDs are resolved through CustomReport.getMbxEmailfromID, and that list is
            // what the handler receives as mailboxUserDNs.
            mailboxDNArrayList = CustomReport.getMbxEmailfromID(dataSources);
            EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxFolderPermission() - Number of mailboxes initially:" + mailboxDNArrayList.size());
            String[] mailboxUserDNs = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            String folderString = CustomReport.getTextInputs(inputDataId);
            String[] folderArray = null;
            // folderArray stays null, so no folder limit is sent, when the text is null, empty or
            // "All Folders Selected" in any letter case. Otherwise one leading comma is dropped
            // and the rest split: ",Inbox,Sent Items" gives [Inbox, Sent Items].
            if (folderString != null && !folderString.equals("") && !(folderString.equalsIgnoreCase("All Folders Selected"))) {
                if (folderString.startsWith(",")) {
                    folderString = folderString.substring(1);
                }
                folderArray = folderString.split(",");
            }
            NativeException ne = null;
            String severity = null;
            HashMap<String, String> connectionServerUriMap = getConnectionServer(orgID, serverVersion, serverName);
            if (connectionServerUriMap.size() < 1) {
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxFolderPermission there is no Connection servers to get ps session");
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxFolderPermission Ends..");
                return false;
            }
            boolean is2010Above = false;
            String connectionServer = "";
            String connectionUri = "";
            // The target server runs without a busy check whenever it is a candidate, then is
            // removed.
            if (connectionServerUriMap.containsKey(serverName)) {
                connectionUri = connectionServerUriMap.get(serverName);
                ne = new NativeException();
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxFolderPermission connectionServerName and serverName are same - " + serverName);
                PSNativeHandler.executeMailboxFolderPermissionPS(serverName, connectionUri, serverName, serverVersion, columnList, mailboxUserDNs, folderArray, credentials, callBackObject, ne, null);
                is2010Above = true;
                connectionServerUriMap.remove(serverName);
                severity = ne.getSeverityLevel("POWERSHELL");
            }
            // The test reduces to "severity set, or target not run", so any error on the first
            // attempt, code 420 included, leads on to the remaining servers.
            if (severity != null || (severity == null && !is2010Above)) {
                Iterator mapIterator = connectionServerUriMap.keySet().iterator();
                while (mapIterator.hasNext()) {
                    connectionServer = (String) mapIterator.next();
                    connectionUri = connectionServerUriMap.get(connectionServer);
                    ne = new NativeException();
                    EmpUtil.log(Level.INFO, "PowershellDataProvider::getMailboxFolderPermission server=> " + serverName + " ps session connectionServer=> " + connectionServer);
                    PSNativeHandler.executeMailboxFolderPermissionPS(connectionServer, connectionUri, serverName, serverVersion, columnList, mailboxUserDNs, folderArray, credentials, callBackObject, ne, null);
                    severity = ne.getSeverityLevel("POWERSHELL");
                    // keep trying further servers only while the current one reports a problem
                    if (severity == null) {
                        break;
                    }
                }
            }
            // SEVERE writes status 1 with module, API and code; otherwise status 0. false comes
            // only from SEVERE or a DependencyException.
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
                retVal = false;
            } else {
                HashMap<String, String> inputs = new HashMap<>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", serverID.toString());
                DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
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
     * Runs a CPU or memory sample described by psCmd and reports progress and outcome through
     * psCmd.updateStatus instead of DependencyChecker. Status is sent first as "Running" with code
     * 0, then again as the result map.
     */
    @Override
    public boolean getCpuUsage(PowerShellCommand psCmd) {
        HashMap<String, Object> status = new HashMap<String, Object>();
        boolean retVal = true;
        try {
            Float version = PowerShellUtil.getPowerShellVersion();
            boolean dotNetInstalled = Configurator.isDotNetInstalled();
            // Missing .NET is checked first and gives code 400, even if PowerShell is also too
            // old; PowerShell below 2 with .NET present gives 401. Example: version 1.0 with .NET
            // gives 401.
            if (version < 2 || !dotNetInstalled) {
                if (!dotNetInstalled) {
                    EmpUtil.log(Level.INFO, "PowershellDataProvider.run Dot Net Not Installed...");
                    HashMap<String, Object> errorTable = new HashMap<String, Object>();
                    errorTable.put("STATUS", "DOT NET NOT INSTALLED");
                    errorTable.put("ERROR_CODE", "400");
                    psCmd.updateStatus(errorTable);
                    return false;
                }
                EmpUtil.log(Level.INFO, "PowershellDataProvider.run PowerShell Not Installed...");
                HashMap<String, Object> errorTable = new HashMap<String, Object>();
                errorTable.put("STATUS", "PowerShell NOT INSTALLED");
                errorTable.put("ERROR_CODE", "401");
                psCmd.updateStatus(errorTable);
                return false;
            } else {
                HashMap<String, Object> runStatus = new HashMap<String, Object>();
                runStatus.put("STATUS", "Running");
                runStatus.put("ERROR_CODE", "0");
                psCmd.updateStatus(runStatus);
                String commandLet = psCmd.getcommandLet();
                EmpUtil.log(Level.FINE, "PowershellDataProvider.run can Run...");
                NativeException ne = new NativeException();
                status = new HashMap<String, Object>();
                // ne is created twice, and the second instance is the one passed to the handler
                // and read for severity.
                ne = new NativeException();
                // Commands are chosen by prefix; a commandLet matching neither runs nothing, and
                // an empty status map is sent.
                if (commandLet.startsWith("cpuUtilizationDtls")) {     //No I18N
                    // This default counter script is replaced by the SCRIPT column of the
                    // CultureCpuUtlizationQueryMap row joined on SERVER_CULTURE equal to CULTURE
                    // for the server named OBJECT_NAME, when such a row exists.
                    String script = "(Get-Counter '\\Processor(_Total)\\% Processor Time').CounterSamples";
                    Table baseTable = Table.getTable("Servers");
                    Table joinTable = Table.getTable("CultureCpuUtlizationQueryMap");
                    SelectQuery selectQuery = new SelectQueryImpl(baseTable);
                    String[] columnList = {"SERVER_ID", "SERVER_NAME", "SERVER_CULTURE"};
                    selectQuery.addSelectColumns(DBUtil.getSelectColumnList("Servers", columnList));
                    String[] joinTableColList = {"CULTURE_ID", "CULTURE", "SCRIPT"};

                    selectQuery.addSelectColumns(DBUtil.getSelectColumnList("CultureCpuUtlizationQueryMap", joinTableColList));
                    Join join = new Join(baseTable, joinTable, new String[]{"SERVER_CULTURE"}, new String[]{"CULTURE"}, 2);
                    selectQuery.addJoin(join);
                    Criteria crit = new Criteria(Column.getColumn("Servers", "SERVER_NAME"), (String) psCmd.getSendBackDetails().get("OBJECT_NAME"), 0);
                    selectQuery.setCriteria(crit);
                    DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                    com.adventnet.persistence.Row archiveTableRow = dataObject.getRow("CultureCpuUtlizationQueryMap");
                    if (archiveTableRow != null) {
                        script = (String) archiveTableRow.get("SCRIPT");
                    }
                    PSNativeHandler.getCPUDetails(psCmd.getCredential(), (String) psCmd.getSendBackDetails().get("OBJECT_NAME"), psCmd.getSendBackDetails(), ne, psCmd.getCallBackListener(), script);
                } else if (commandLet.startsWith("memoryUtilizationDtls")) {
                    PSNativeHandler.getMemoryDetails(psCmd.getCredential(), (String) psCmd.getSendBackDetails().get("OBJECT_NAME"), psCmd.getSendBackDetails(), ne, psCmd.getCallBackListener());
                }
                // Errors filed under PowerShellGathering take priority; POWERSHELL is consulted
                // only when that module has no severity.
                String severity = ne.getSeverityLevel("PowerShellGathering") == null ? ne.getSeverityLevel("POWERSHELL") : ne.getSeverityLevel("PowerShellGathering");
                if (severity != null && severity.equals("SEVERE")) {
                    Hashtable hash = ne.getCriticalError();
                    status.put("ERROR_CODE", hash.get("ERROR_CODE"));
                    // STATUS is MODULE_NAME and API_NAME joined with no separator. A null or
                    // non-SEVERE severity leaves the map empty and the result true.
                    status.put("STATUS", (String) hash.get("MODULE_NAME") + (String) hash.get("API_NAME"));
                    EmpUtil.log(Level.INFO, "PowershellDataProvider.run - severe error " + status);
                    retVal = false;
                }
                psCmd.updateStatus(status);
            }
        } catch (Exception ex) {
            // Any exception reports code 515 with a generic status and returns false, overwriting
            // any code already placed in the map.
            status.put("ERROR_CODE", "515");
            status.put("STATUS", "Some Exception");
            psCmd.updateStatus(status);
            retVal = false;
            ex.printStackTrace();
        }
        return retVal;
    }
}
