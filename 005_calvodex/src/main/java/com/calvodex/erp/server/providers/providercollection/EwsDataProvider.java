/*
 * Gathers report data for one organisation through EWS endpoint URLs and records the outcome as
 * dependency status rows. Each gathering method first passes the "checkEWS" dependency action,
 * builds credentials when a user name is given, and lists the endpoint URLs from the
 * organisation's Servers rows. It then tries those URLs in order, and each later URL is sent only
 * the items the previous one left uncollected. The last NativeException seen decides whether an
 * error status or a cleared status is written for the server of the last URL tried. The
 * mailbox-content, public-folder-content and response-time methods hand a file under
 * server.dir/data/ews to the native handler and then call populateDB, mailbox lists go out in
 * batches of 1000, and operations the provider does not serve return false.
 */
package com.calvodex.erp.server.providers.providercollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.datacollection.Ews.EwsNativeHandler;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCommand;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

/**
 * Holds no fields, so calls share state only through the database and the files under the ews data
 * directory. A file path depends only on the table name and the server ID. Two runs with the same
 * category, report configuration and SERVER_ID therefore resolve to the same file, and getFileName
 * deletes any earlier copy before a run starts.
 */
public class EwsDataProvider implements IDataProvider {

    /**
     * Collects room-mailbox usage for the report configuration in REP_CONF_ID. Returns false when
     * the dependency check fails, when no endpoint URL exists or when no room mailbox is found.
     * Returns true when the user's mailbox UPN cannot be resolved, after recording that error.
     * Unlike the other gathering methods it does not call clearExceptions; instead it resets the
     * organisation's error rows itself just before the URL loop.
     */
    @Override
    public boolean getRoomUsage(Hashtable inputParams) {
        boolean retVal = true;
        try {
            EmpUtil.log(Level.INFO, "EwsDataProvider::getRoomUsage begins");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            Long reportconfigid = (Long) inputParams.get("REP_CONF_ID");
            HashMap<String, Object> dependencyInput = new HashMap<String, Object>();
            dependencyInput.put("orgId", orgID);
            // getDependencyType() returns "EWS", so this asks the EWS handler to run its
            // "checkEWS" action for the organisation. A false result ends the call before any
            // query or status write. A DependencyException from this or any later step is caught
            // below and makes the result false.
            boolean ret = DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkEWS", dependencyInput);
            if (!ret) {
                return false;
            }
            ArrayList<String> connectionServerURLList = getConnectionServerURLs(orgID);
            // With no usable endpoint, an error row with status "1" and error code "802" is
            // written against the ID from getdefaultserver, which is 0 when the organisation has
            // no non-deleted server.
            if (connectionServerURLList.isEmpty()) {
                Long defserverid = getdefaultserver(orgID);
                EmpUtil.log(Level.INFO, "No connection servers available");
                String moduleName = "EWS_NO_2007_SERVER";
                String apiName = "EWSno2007server";
                String errorCode = "802";
                HashMap<String, String> inputs = new HashMap<String, String>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", defserverid.toString());
                DependencyChecker.getInstance().getHandler("EWS").updateStatus(inputs);
                return false;
            }
            // The input ID comes from the report configuration. The input data ID, looked up with
            // the constant 3L, keys both the selected mailbox list below and the date range read
            // further down.
            Long inputid = com.calvodex.erp.server.audit.AuditCategoryHandler.getinputid(reportconfigid);
            Long inputdataid = AuditCategoryHandler.getinputdataid(inputid, 3L);
            ArrayList<String> mailboxIDs = new ArrayList<String>();
            ArrayList<String> roomarraylist = new ArrayList<String>();
            mailboxIDs = CustomReport.getmailboxids(inputdataid);
            // A non-empty selection means only the chosen mailboxes are gathered; the else branch
            // falls back to every room mailbox of the organisation.
            if (mailboxIDs.size() != 0) {
                Table mbxtable = Table.getTable("Mailbox");
                SelectQuery sqmbx = new SelectQueryImpl(mbxtable);
                sqmbx.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
                sqmbx.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
                // Reads MAILBOX_ID and MAILBOX_EMAIL for every Mailbox row through the cached
                // persistence, with no organisation filter, and then matches each selected ID in
                // memory. A selected ID with no matching row adds nothing. An ID string that is
                // not a valid long throws and leaves the method through the generic catch.
                DataObject mailboxDO = CommonUtil.getCachedPersistence().get(sqmbx);
                Iterator iterator = mailboxIDs.iterator();
                while (iterator.hasNext()) {
                    Long mbxid = Long.parseLong(iterator.next().toString());
                    // Each selected ID is matched separately, so an ID listed twice in the
                    // selection adds its address twice.
                    Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mbxid, 0);
                    Iterator mbxItr = mailboxDO.getRows("Mailbox", c);
                    while (mbxItr.hasNext()) {
                        Row mbxRow = (Row) mbxItr.next();
                        roomarraylist.add((String) mbxRow.get("MAILBOX_EMAIL"));
                    }
                }
            } else {
                EmpUtil.log(Level.INFO, "EwsDataProvider::no entry in mailboxinputs, so adding all room mbx");
                Table mbxtable = Table.getTable("Mailbox");
                SelectQuery sqmbx = new SelectQueryImpl(mbxtable);
                sqmbx.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
                sqmbx.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
                sqmbx.addSelectColumn(Column.getColumn("Mailbox", "ORG_ID"));
                sqmbx.addSelectColumn(Column.getColumn("Mailbox", "MANAGED"));
                sqmbx.addSelectColumn(Column.getColumn("Mailbox", "DELETED"));
                sqmbx.addSelectColumn(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"));
                // Restricts the fallback to mailboxes of this organisation that are managed, not
                // deleted and whose RECIPIENT_TYPE_DETAILS is 16. This query goes through the
                // uncached persistence, unlike the selected-mailbox branch.
                Criteria c = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgID, 0);
                c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, 0));
                c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0));
                c = c.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), 16, 0)); //RoomMailbox
                sqmbx.setCriteria(c);
                DataObject mailboxDO = CommonUtil.getPersistence().get(sqmbx);
                Iterator iterator = mailboxDO.getRows("Mailbox");
                while (iterator.hasNext()) {
                    Row mbxRow = (Row) iterator.next();
                    // Rows without an address are skipped here, whereas the selected-mailbox
                    // branch above adds whatever MAILBOX_EMAIL holds.
                    if (mbxRow.get("MAILBOX_EMAIL") != null) {
                        roomarraylist.add((String) mbxRow.get("MAILBOX_EMAIL"));
                    }
                }
            }

            if (roomarraylist.isEmpty()) {
                EmpUtil.log(Level.INFO, "EwsDataProvider::No room mailboxes available to gather data. Either mailbox not managed, or deleted");
                return false;
            }
            EmpUtil.log(Level.INFO, "EwsDataProvider::Number of room mailboxes initially:" + roomarraylist.size());
            // roomarray is the working set for the URL loop. It starts with every address and is
            // narrowed to the uncollected ones after a partial result. Example: 10 rooms on the
            // first URL that leave 3 uncollected mean the second URL is asked for those 3 only.
            String roomarray[] = roomarraylist.toArray(new String[roomarraylist.size()]);
            Hashtable<String, String> dates = new Hashtable<String, String>();
            // The range is read for the same input data ID, with "last30days" passed alongside it.
            // START_DATE and END_DATE of the returned table are handed unchanged to every native
            // call.
            dates = CustomReport.getstartenddate(inputdataid, "last30days");
            String startdate = dates.get("START_DATE");
            String enddate = dates.get("END_DATE");
            EmpUtil.log(Level.INFO, "EwsDataProvider::getroomUsage userName->" + userName);
            EmpUtil.log(Level.INFO, "EwsDataProvider::getroomUsage domainName->" + domainName);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            Properties credentials = new Properties();
            // Credentials are filled only when a user name is given; otherwise an empty Properties
            // object reaches the native handler.
            if (userName != null) {
                String mailboxupn = CustomReport.getmailboxupn(userName, orgID, domainName);
                // A user name that resolves to no mailbox UPN is recorded through
                // fillValidMbxError with error code "800". The method then returns true without
                // contacting any endpoint.
                if (mailboxupn == null) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getRoomUsage() - mailboxUPN is null");
                    fillValidMbxError(userName, domainName, orgID);
                    return true;
                }
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
                credentials.put("MAILBOX_UPN", mailboxupn);
            }
            EmpUtil.log(Level.INFO, "Credentials set");
            NativeException ne = null;
            String severity = null;
            // Names the appointment fields requested for each room; the same array goes to the
            // native handler for every URL.
            String[] datarequired = {"freebusystatus", "starttime", "endtime", "subject", "appointmentid", "organizer",
                "requiredattendeescount", "optionalattendeescount", "requiredattendeeslist", "optionalattendeeslist"};
            String fid = "";
            // dbInputs describes a cleared status: status "0" with null module, API name and error
            // code. It is reused for every error row found below, with only serverId replaced
            // before each write. It carries no userName or domainName entries, unlike the maps
            // built later in this method.
            HashMap<String, String> dbInputs = new HashMap<String, String>();
            dbInputs.put("orgId", orgID.toString());
            dbInputs.put("moduleName", null);
            dbInputs.put("apiName", null);
            dbInputs.put("errorCode", null);
            dbInputs.put("status", "0");
            DataObject data = DependencyDBHandler.getDependencyData("EWS");
            // Before gathering, every ServerDependencyStatus row of this organisation whose STATUS
            // is 1 is rewritten as cleared for its own server. An error from an earlier run
            // therefore stays only if this run records it again.
            if (data.size("ServerDependencyStatus") > 0) {
                Criteria crit = new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgID, 0);
                crit = crit.and(new Criteria(Column.getColumn("ServerDependencyStatus", "STATUS"), 1, 0));  //ERROR
                Iterator<Row> rows = data.getRows("ServerDependencyStatus", crit);
                while (rows.hasNext()) {
                    Row r = (Row) rows.next();
                    dbInputs.put("serverId", r.get("SERVER_ID").toString());
                    DependencyChecker.getInstance().getHandler("EWS").updateStatus(dbInputs);
                }
            }
            ArrayList<String> notCollectedmbx = new ArrayList<String>();
            Iterator urlIterator = connectionServerURLList.iterator();
            boolean isPermission = false;
            // Tries each URL in list order. For each URL the server ID is resolved from the URL
            // itself, and the native call returns the room addresses it could not gather. fid
            // tracks the server of the URL last tried, and every status write after the loop names
            // that server.
            while (urlIterator.hasNext()) {
                String ewsUrl = urlIterator.next().toString();
                Long lid = getServerIDfromURL(ewsUrl, orgID);
                String id = lid.toString();
                // A new NativeException per URL keeps the errors of one endpoint from being read
                // as errors of the next.
                ne = new NativeException();
                fid = id;
                // The server version is looked up from the resolved server ID and passed to the
                // native handler together with the URL.
                String serverversion = ExchangeServerUtil.getServerVersion(lid);
                EmpUtil.log(Level.INFO, "EwsDataProvider::getroomUsage ServerVersion:" + serverversion);
                Object notcollobj = EwsNativeHandler.getRoomUsageEws(roomarray, ewsUrl, serverversion, credentials, callBackObject, ne, startdate, enddate, datarequired);
                notCollectedmbx = (ArrayList<String>) notcollobj;
                severity = ne.getSeverityLevel("EWS");
                // There are three outcomes. No severity and nothing left means success, and the
                // loop stops. Leftovers mean the next URL retries only those. A SEVERE error with
                // nothing left stops the loop only for "EWSnotenoughpermission"; otherwise the
                // next URL is tried with the same room set. A null return with no severity matches
                // no branch, so the next URL repeats the full set.
                if (severity == null && notCollectedmbx != null && notCollectedmbx.isEmpty()) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getroomUsage Clean Gathering");
                    break; //Data has been filled successfully
                } else if (notCollectedmbx != null && !notCollectedmbx.isEmpty()) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getroomUsage some mbx not collected. NotCollectedsize:" + notCollectedmbx.size());
                    roomarray = notCollectedmbx.toArray(new String[notCollectedmbx.size()]);
                    if (severity != null) {
                        Hashtable hash = ne.getCriticalError();
                        String apiName = (String) hash.get("API_NAME");
                        // A permission error on a partial result is written at once for this
                        // server. isPermission remembers it, so a later "EWSnotavailable" on
                        // another URL does not overwrite that row.
                        if (apiName.equals("EWSnotenoughpermission")) {
                            String moduleName = (String) hash.get("MODULE_NAME");
                            String errorCode = (String) hash.get("ERROR_CODE");
                            HashMap<String, String> inputs = new HashMap<String, String>();
                            inputs.put("orgId", orgID.toString());
                            inputs.put("moduleName", moduleName);
                            inputs.put("apiName", apiName);
                            inputs.put("errorCode", errorCode);
                            inputs.put("status", "1");
                            inputs.put("userName", userName);
                            inputs.put("domainName", domainName);
                            inputs.put("serverId", fid);
                            DependencyChecker.getInstance().getHandler("EWS").updateStatus(inputs);
                            isPermission = true;
                        }
                    }
                } else if (severity != null && severity.equals("SEVERE")) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getroomUsage only severe error");
                    Hashtable hash = ne.getCriticalError();
                    String moduleName = (String) hash.get("MODULE_NAME");
                    String apiName = (String) hash.get("API_NAME");
                    if (apiName.equals("EWSnotenoughpermission")) {
                        break;
                    }
                }
            }
            // After the loop, severity and ne describe only the last URL tried. If that URL ended
            // SEVERE with "EWSnotavailable" while an earlier URL had recorded a permission error,
            // the method returns true and leaves that error row in place. Any other SEVERE result
            // is written as status "1" for fid, and the method still returns true.
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                if (apiName.equals("EWSnotavailable") && isPermission) {
                    return true;
                }
                String errorCode = (String) hash.get("ERROR_CODE");
                HashMap<String, String> inputs = new HashMap<String, String>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", apiName);
                inputs.put("errorCode", errorCode);
                inputs.put("status", "1");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", fid);
                DependencyChecker.getInstance().getHandler("EWS").updateStatus(inputs);
            } else {
                HashMap<String, String> inputs = new HashMap<String, String>();
                inputs.put("orgId", orgID.toString());
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", null);
                inputs.put("status", "0");
                inputs.put("userName", userName);
                inputs.put("domainName", domainName);
                inputs.put("serverId", fid);
                DependencyChecker.getInstance().getHandler("EWS").updateStatus(inputs);
            }
            EmpUtil.log(Level.INFO, "EwsDataProvider::getRoomUsage ends->" + retVal);
            return retVal;
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Builds the list of EWS endpoint URLs for the organisation from its non-deleted Servers rows
     * whose SERVER_VERSION is compared, with comparator code 10, to the prefixes "14.", "15." and
     * "8.". A qualifying server adds its default URL and, right after it, its EWS_URL when that is
     * set and differs from the default ignoring case. An exception ends the scan and returns
     * whatever was gathered so far. Callers treat an empty list as having no endpoint.
     */
    private ArrayList<String> getConnectionServerURLs(Long orgID) {
        ArrayList<String> retVal = new ArrayList<String>();
        Criteria crit = null;
        try {
            SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_NAME"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ROLE"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "EWS_URL"));
            crit = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14.", 10);
            crit = crit.or(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "15.", 10));
            crit = crit.or(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "8.", 10));
            crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));
            crit = crit.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, 0));
            sqServer.setCriteria(crit);
            Iterator iterator = CommonUtil.getPersistence().get(sqServer).getRows("Servers");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String servername = (String) row.get("SERVER_NAME");
                // SERVER_ROLE is unboxed to int, so a row with a null role throws and stops the
                // scan at that row.
                int serverrole = (Integer) row.get("SERVER_ROLE");
                String serverVersion = (String) row.get("SERVER_VERSION");
                String ewsinternalUrl = (String) row.get("EWS_URL");
                // The default URL is built from SERVER_NAME alone: a server named mx1 gives the
                // https URL with host mx1 and path /EWS/Exchange.asmx. If its EWS_URL equals that
                // string ignoring case, the server contributes one entry; otherwise it contributes
                // two.
                String ewsdefaultUrl = "https://" + servername + "/EWS/Exchange.asmx";
                // Only a version string equal to "15.0" uses the combined role mask. Any other
                // version, including other "15." values, is tested for the single role bit 4.
                if (serverVersion.equalsIgnoreCase("15.0")) {
                    // Exchange 2013: all of the role bits in 0x4001 must be set
                    if ((serverrole & 0x4001) == 0x4001) {
                        EmpUtil.log(Level.INFO, "getConnectionServer: Adding Exchange13 CAS servers:" + servername);
                        Long serverid = (Long) row.get("SERVER_ID");
                        retVal.add(ewsdefaultUrl);
                        if (ewsinternalUrl != null && !ewsdefaultUrl.equalsIgnoreCase(ewsinternalUrl)) {
                            EmpUtil.log(Level.INFO, "getConnectionServer: Adding internal URL for Exchange13 CAS server " + servername + ": " + ewsinternalUrl);
                            retVal.add(ewsinternalUrl);
                        }
                    } else {
                        EmpUtil.log(Level.INFO, "getConnectionServer: Skipping other Exchange13 servers:" + servername);
                    }
                } else if ((serverrole & 4) == 4) {
                    EmpUtil.log(Level.INFO, "getConnectionServer: Adding other Exchange CAS servers:" + servername);
                    Long serverid = (Long) row.get("SERVER_ID");
                    retVal.add(ewsdefaultUrl);
                    if (ewsinternalUrl != null && !ewsdefaultUrl.equalsIgnoreCase(ewsinternalUrl)) {
                        EmpUtil.log(Level.INFO, "getConnectionServer: Adding internal URL for " + servername + ": " + ewsinternalUrl);
                        retVal.add(ewsinternalUrl);
                    }
                } else {
                    EmpUtil.log(Level.INFO, "getConnectionServer: Skipped other servers:" + servername);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Maps an endpoint URL back to a SERVER_ID. It scans the organisation's Servers rows under the
     * same version, DELETED and ORG_ID filter as getConnectionServerURLs and returns the first row
     * whose default URL or EWS_URL equals the given URL ignoring case. With no match, or after an
     * exception, it falls back to getdefaultserver, which gives 0 when nothing is found there
     * either.
     */
    private Long getServerIDfromURL(String ewsUrl, Long orgID) {
        Long retVal = 0L;
        Criteria crit = null;
        try {
            SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "DELETED"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_NAME"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "EWS_URL"));
            crit = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14.", 10);
            crit = crit.or(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "15.", 10));
            crit = crit.or(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "8.", 10));
            crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));
            crit = crit.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, 0));
            sqServer.setCriteria(crit);
            Iterator iterator = CommonUtil.getPersistence().get(sqServer).getRows("Servers");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String servername = (String) row.get("SERVER_NAME");
                String defaultEwsUrl = "https://" + servername + "/EWS/Exchange.asmx";
                String internalUrl = (String) row.get("EWS_URL");
                // A null EWS_URL simply fails the second comparison. A URL built from this row's
                // SERVER_NAME matches the first comparison, so URLs from getConnectionServerURLs
                // resolve as long as the Servers rows do not change between the two queries.
                if (ewsUrl != null && (ewsUrl.equalsIgnoreCase(defaultEwsUrl) || ewsUrl.equalsIgnoreCase(internalUrl))) {
                    EmpUtil.log(Level.INFO, "getServerIDfromURL: URL " + ewsUrl + " matched with servername:" + servername);
                    retVal = (Long) row.get("SERVER_ID");
                    return retVal;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        retVal = getdefaultserver(orgID);
        return retVal;
    }

    /**
     * Returns the SERVER_ID of the first non-deleted Servers row of the organisation. The query
     * sets no sort order, so which row counts as first is left to the persistence layer. When
     * there is no row, or any step fails, the exception is caught and 0 is returned.
     */
    private Long getdefaultserver(Long orgID) {
        Long server = 0L;
        Criteria crit = null;
        try {
            SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "DELETED"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));
            crit = new Criteria(Column.getColumn("Servers", "DELETED"), false, 0);
            crit = crit.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, 0));
            sqServer.setCriteria(crit);
            Row row = CommonUtil.getPersistence().get(sqServer).getFirstRow("Servers");
            server = (Long) row.get("SERVER_ID");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return server;
    }

    /**
     * The operations from here down to getInboxRuleData are not served by this provider; each
     * returns false without touching the database.
     */
    @Override
    public boolean getRoomDetails(Hashtable inputParams, int type) {
        return false;
    }

    @Override
    public boolean getMailboxSize(Hashtable inputParams) {
        return false;
    }

    @Override
    public boolean getArchiveMailboxSize(Hashtable inputParams) {
        return false;
    }

    @Override
    public boolean getPublicFolderSize(Hashtable inputParams) {
        return false;
    }

    @Override
    public boolean getOrphanMailboxesData(Hashtable inputParams) {
        return false;
    }

    @Override
    public boolean getCreationTime(Hashtable inputParams) {
        return false;
    }

    @Override
    public boolean getPFAdminPermission(Hashtable inputParams) {
        return false;
    }

    @Override
    public boolean getPFClientPermission(Hashtable inputParams) {
        return false;
    }

    @Override
    public boolean getInboxRuleData(Hashtable inputParams) {
        return false;
    }

    /**
     * Does nothing with the table passed in; this provider adds no formatting step.
     */
    @Override
    public void formatData(Hashtable data) {
    }

    @Override
    public String getProviderName() {
        return "EWS";
    }

    /**
     * The dependency type, like the provider name, is "EWS". It selects the handler whose
     * "checkEWS" action gates every gathering method here.
     */
    @Override
    public String getDependencyType() {
        return "EWS";
    }

    /**
     * Looks up the Providers row whose PROVIDER_NAME is "EWS" and returns its PROVIDER_ID, taking
     * the first row if several match. Returns 0 when no row exists or the lookup fails.
     */
    @Override
    public Long getProviderID() {
        Long retVal = 0L;
        try {
            Criteria c1 = new Criteria(Column.getColumn("Providers", "PROVIDER_NAME"), "EWS", 0);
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
     * Gathers unread-mail data for the mailboxes named in dataSources. Credentials are resolved
     * first, earlier exceptions for this user are then cleared with clearExceptions, and only
     * after that is the endpoint list checked. The mailbox set is sent whole, not in batches.
     * Mailboxes still uncollected after the last URL are stored as access-denied mailboxes.
     */
    @Override
    public boolean getUnreadMails(Hashtable inputParams) {
        Long orgID = (Long) inputParams.get("ORG_ID");
        Long serverID = (Long) inputParams.get("SERVER_ID");
        String domainName = (String) inputParams.get("DOMAIN_NAME");
        String userName = (String) inputParams.get("USER_NAME");
        String password = (String) inputParams.get("PASSWORD");
        NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
        try {
            EmpUtil.log(Level.INFO, "EwsDataProvider::getUnreadMails() method Begins...");
            EmpUtil.log(Level.INFO, "EwsDataProvider::getUnreadMails() userName -->" + userName);
            EmpUtil.log(Level.INFO, "EwsDataProvider::getUnreadMails() domainName -->" + domainName);
            HashMap<String, Object> dependencyInput = new HashMap<String, Object>();
            dependencyInput.put("orgId", orgID);
            boolean ret = DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkEWS", dependencyInput);
            if (!ret) {
                return false;
            }
            Properties credentials = new Properties();
            if (userName != null) {
                String mailboxUPN = CustomReport.getmailboxupn(userName, orgID, domainName);
                if (mailboxUPN == null) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getUnreadMails() - mailboxUPN is null");
                    fillValidMbxError(userName, domainName, orgID);
                    return true;
                }
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
                credentials.put("MAILBOX_UPN", mailboxUPN);
            }
            EmpUtil.log(Level.INFO, "EwsDataProvider::getUnreadMails() - Credentials set");
            // Clearing happens after the UPN check, so an early return for a missing UPN leaves
            // earlier exceptions in place.
            DependencyDBHandler.clearExceptions("EWS", userName, domainName, orgID, 1);
            NativeException ne = null;
            String severity = null;
            String fid = "";
            ArrayList<String> connectionServerURLList = getConnectionServerURLs(orgID);
            if (connectionServerURLList.isEmpty()) {
                // The static updateStatus receives the same values as the map in getRoomUsage, in
                // that map's key order: organisation, module, API name, error code, status, user,
                // domain and server ID.
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), "EWS_NO_2007_SERVER", "EWSno2007server", "802", "1", userName, domainName, getdefaultserver(orgID).toString());
                return false;
            }
            String dataSources = (String) inputParams.get("dataSources");
            // dataSources is handed to CustomReport, which returns the mailbox addresses. An empty
            // result still runs the URL loop, with an empty array.
            ArrayList<String> mailboxDNArrayList = CustomReport.getMbxEmailfromID(dataSources);
            EmpUtil.log(Level.INFO, "EwsDataProvider::getUnreadMails() - Number of mailboxes initially:" + mailboxDNArrayList.size());
            String[] mailboxUserDNs = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);

            Iterator urlIterator = connectionServerURLList.iterator();
            ArrayList<String> notCollectedmbx = new ArrayList<String>();
            boolean isPermission = false;
            while (urlIterator.hasNext()) {
                String ewsUrl = urlIterator.next().toString();
                Long lid = getServerIDfromURL(ewsUrl, orgID);
                String id = lid.toString();
                ne = new NativeException();
                fid = id;
                String serverVersion = ExchangeServerUtil.getServerVersion(lid);
                Object notcollobj = EwsNativeHandler.getUnreadMailsEws(ewsUrl, serverVersion, credentials, ne, mailboxUserDNs, callBackObject);
                notCollectedmbx = (ArrayList<String>) notcollobj;
                severity = ne.getSeverityLevel("EWS");
                // On each URL, a clean result stops the loop. Leftovers narrow mailboxUserDNs for
                // the next URL, and an "EWSnofullaccess" error is recorded for this server. The
                // SEVERE test below is a separate if rather than an else, so it also runs after a
                // partial result.
                if (severity == null && notCollectedmbx != null && notCollectedmbx.isEmpty()) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getUnreadMails() - Clean Gathering");
                    break; //Data has been filled successfully
                } else if (notCollectedmbx != null && !notCollectedmbx.isEmpty()) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getUnreadMails() - Few mailboxes are not collected... Not Collected Mbx size:" + notCollectedmbx.size());
                    mailboxUserDNs = notCollectedmbx.toArray(new String[notCollectedmbx.size()]);
                    if (severity != null) {
                        EmpUtil.log(Level.INFO, "EwsDataProvider::getUnreadMails() - severity !=null");
                        Hashtable hash = ne.getCriticalError();
                        String apiName = (String) hash.get("API_NAME");
                        if (apiName.equalsIgnoreCase("EWSnofullaccess")) {
                            EmpUtil.log(Level.INFO, "EwsDataProvider::getUnreadMails() - EWSnofullaccess");
                            DependencyDBHandler.updateStatus("EWS", orgID.toString(), (String) hash.get("MODULE_NAME"), apiName, (String) hash.get("ERROR_CODE"), "1", userName, domainName, fid);
                            isPermission = true;
                        }
                    }
                }
                if (severity != null && severity.equals("SEVERE")) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getUnreadMails() - Severe error");
                    Hashtable hash = ne.getCriticalError();
                    String apiName = (String) hash.get("API_NAME");
                    // The loop stops on a SEVERE "EWSnofullaccess" only when nothing is left
                    // uncollected; with leftovers, the next URL still receives them.
                    if (apiName != null && apiName.equalsIgnoreCase("EWSnofullaccess") && notCollectedmbx != null && notCollectedmbx.isEmpty()) {
                        EmpUtil.log(Level.INFO, "EwsDataProvider::getUnreadMails() - Going to break");
                        break;
                    }
                }
            }
            // Mailboxes still uncollected after the last URL are stored as access-denied through
            // ContentUtil, under the SERVER_ID from the input rather than the server of the last
            // URL.
            if (notCollectedmbx != null && notCollectedmbx.size() > 0) {
                ContentUtil.getContentUtilInstance().setAccessDeniedMbxDO(notCollectedmbx, orgID, serverID);
            }
            // Same decision as in getRoomUsage, except that a recorded SEVERE error returns false
            // here. A "EWSnotavailable" after a permission error still returns true and writes
            // nothing.
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String apiName = (String) hash.get("API_NAME");
                if (apiName.equals("EWSnotavailable") && isPermission) {
                    return true;
                }
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), (String) hash.get("MODULE_NAME"), apiName, (String) hash.get("ERROR_CODE"), "1", userName, domainName, fid);
                return false;
            } else {
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), null, null, null, "0", userName, domainName, fid);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                EmpUtil.log(Level.INFO, "EwsDataProvider::getUnreadMails() method Ends...");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reached only when an exception was caught above; the finally block has already logged
        // the end.
        return false;
    }

    /**
     * Gathers mailbox folder data for the mailboxes in dataSources, with the credential, endpoint
     * and retry handling of getUnreadMails. Here the mailbox list is read before the UPN check. A
     * SEVERE result is tested only in an else branch, so it is examined only when the handler
     * returned no leftovers. A SEVERE "EWSnofullaccess" in that case stops the URL loop.
     */
    @Override
    public boolean getMailboxFolder(Hashtable inputParams) {
        Long orgID = (Long) inputParams.get("ORG_ID");
        Long serverID = (Long) inputParams.get("SERVER_ID");
        String domainName = (String) inputParams.get("DOMAIN_NAME");
        String userName = (String) inputParams.get("USER_NAME");
        String password = (String) inputParams.get("PASSWORD");
        NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
        try {
            EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxFolder() method Begins...");
            HashMap<String, Object> dependencyInput = new HashMap<String, Object>();
            dependencyInput.put("orgId", orgID);
            boolean ret = DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkEWS", dependencyInput);
            if (!ret) {
                return false;
            }
            String dataSources = (String) inputParams.get("dataSources");
            ArrayList<String> mailboxDNArrayList = CustomReport.getMbxEmailfromID(dataSources);
            EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxFolder() - Number of mailboxes initially:" + mailboxDNArrayList.size());
            String[] mailboxUserDNs = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
            Properties credentials = new Properties();
            if (userName != null) {
                String mailboxUPN = CustomReport.getmailboxupn(userName, orgID, domainName);
                if (mailboxUPN == null) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxFolder() - mailboxUPN is null");
                    fillValidMbxError(userName, domainName, orgID);
                    return true;
                }
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
                credentials.put("MAILBOX_UPN", mailboxUPN);
            }
            EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxFolder() - Credentials set");
            NativeException ne = null;
            String severity = null;
            String fid = "";
            DependencyDBHandler.clearExceptions("EWS", userName, domainName, orgID, 1);
            ArrayList<String> connectionServerURLList = getConnectionServerURLs(orgID);
            if (connectionServerURLList.isEmpty()) {
                EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxFolder() - No connection servers available");
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), "EWS_NO_2007_SERVER", "EWSno2007server", "802", "1", userName, domainName, getdefaultserver(orgID).toString());
                return false;
            }
            Iterator urlIterator = connectionServerURLList.iterator();
            ArrayList<String> notCollectedmbx = new ArrayList<String>();
            boolean isPermission = false;
            while (urlIterator.hasNext()) {
                String ewsUrl = urlIterator.next().toString();
                Long lid = getServerIDfromURL(ewsUrl, orgID);
                String id = lid.toString();
                ne = new NativeException();
                fid = id;
                String serverversion = ExchangeServerUtil.getServerVersion(lid);
                Object notcollobj = EwsNativeHandler.getMailboxFolderEws(ewsUrl, serverversion, credentials, ne, mailboxUserDNs, callBackObject);
                severity = ne.getSeverityLevel("EWS");
                notCollectedmbx = (ArrayList<String>) notcollobj;
                if (severity == null && notCollectedmbx != null && notCollectedmbx.isEmpty()) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxFolder Clean Gathering");
                    break; //Data has been filled successfully
                } else if (notCollectedmbx != null && !notCollectedmbx.isEmpty()) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxFolder some mbx not collected. NotCollectedsize:" + notCollectedmbx.size());
                    mailboxUserDNs = notCollectedmbx.toArray(new String[notCollectedmbx.size()]);
                    if (severity != null) {
                        Hashtable hash = ne.getCriticalError();
                        String apiName = (String) hash.get("API_NAME");
                        if (apiName.equals("EWSnofullaccess")) {
                            DependencyDBHandler.updateStatus("EWS", orgID.toString(), (String) hash.get("MODULE_NAME"), apiName, (String) hash.get("ERROR_CODE"), "1", userName, domainName, fid);
                            isPermission = true;
                        }
                    }
                } else if (severity != null && severity.equals("SEVERE")) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxFolder only severe error");
                    Hashtable hash = ne.getCriticalError();
                    String apiName = (String) hash.get("API_NAME");
                    if (apiName.equals("EWSnofullaccess")) {
                        break;
                    }
                }
            }
            // As in getUnreadMails, leftovers after the last URL become access-denied rows keyed
            // by the input SERVER_ID.
            if (notCollectedmbx != null && notCollectedmbx.size() > 0) {
                ContentUtil.getContentUtilInstance().setAccessDeniedMbxDO(notCollectedmbx, orgID, serverID);
            }
            if (severity != null && severity.equals("SEVERE")) {
                EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxFolder() going to fill severe error");
                Hashtable hash = ne.getCriticalError();
                String apiName = (String) hash.get("API_NAME");
                if (apiName.equals("EWSnotavailable") && isPermission) {
                    return true;
                }
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), (String) hash.get("MODULE_NAME"), apiName, (String) hash.get("ERROR_CODE"), "1", userName, domainName, fid);
                return false;
            } else {
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), null, null, null, "0", userName, domainName, fid);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxFolder() method Ends...");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Gathers message content for the mailboxes in dataSources, filtered by the keyword rows of
     * INPUT_DATA_ID, the folder list and the date range. Mailboxes go to the native handler in
     * batches of 1000 addresses together with their matching IDs, and each call receives fileName.
     * populateDB then uses and deletes that file. PASSWORD is read straight from the input when
     * credentials are filled.
     */
    @Override
    public boolean getMailboxContent(Hashtable inputParams) {
        Long orgID = (Long) inputParams.get("ORG_ID");
        Long serverID = (Long) inputParams.get("SERVER_ID");
        String domainName = (String) inputParams.get("DOMAIN_NAME");
        String userName = (String) inputParams.get("USER_NAME");
        Long inputdataid = (Long) inputParams.get("INPUT_DATA_ID");
        try {
            EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxContent() method Begins...");
            HashMap<String, Object> dependencyInput = new HashMap<String, Object>();
            dependencyInput.put("orgId", orgID);
            boolean ret = DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkEWS", dependencyInput);
            if (!ret) {
                return false;
            }
            // The table name joins a fixed prefix with CATEGORY_ID and REPORT_CONFIG_ID, with no
            // separator: category 3 and configuration 7 give "MailboxMessage37". String
            // concatenation renders a missing value as "null".
            String tableName = "MailboxMessage" + inputParams.get("CATEGORY_ID") + inputParams.get("REPORT_CONFIG_ID");
            // getFileName appends SERVER_ID and ".txt" and deletes any older file of that name, so
            // each run starts without a previous file. With server 5, the example becomes
            // MailboxMessage375.txt in the ews data directory.
            String fileName = getFileName(tableName, serverID, true);
            EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxContent() : fileName : " + fileName);
            String[] folderArray = inputParams.get("FOLDER_ARRAY") != null ? (String[]) inputParams.get("FOLDER_ARRAY") : null;
            String startdate = inputParams.get("START_DATE") != null ? (String) inputParams.get("START_DATE") : null;
            String enddate = inputParams.get("END_DATE") != null ? (String) inputParams.get("END_DATE") : null;
            String dataSources = (String) inputParams.get("dataSources");
            Hashtable<String, ArrayList> mbxEmailIdMap = CustomReport.getMbxEmailIdList(dataSources);
            // Addresses and IDs are batched separately from the same map. Batch i of one list
            // pairs with batch i of the other only while CustomReport returns both lists in the
            // same order and length.
            ArrayList<String[]> emailBatchArray = convertToBatchArrayString(mbxEmailIdMap.get("EMAIL_LIST"));
            ArrayList<Long[]> mbxIdBatchArray = convertToBatchArrayLong(mbxEmailIdMap.get("MAILBOX_ID_LIST"));
            Properties credentials = new Properties();
            if (userName != null) {
                String mailboxUPN = CustomReport.getmailboxupn(userName, orgID, domainName);
                if (mailboxUPN == null) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxContent() - mailboxUPN is null");
                    fillValidMbxError(userName, domainName, orgID);
                    return true;
                }
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", inputParams.get("PASSWORD"));
                credentials.put("MAILBOX_UPN", mailboxUPN);
            }
            EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxContent() - Credentials set");
            //Message Keywords
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            // The database type decides both the flag passed to the native handler and whether
            // populateDB first writes a UTF-16LE copy of the file.
            boolean isMSSQL = dbServerName.equalsIgnoreCase("mssql");
            // Keyword filters are read only when rows exist for this input data ID; otherwise the
            // subject, body and size filters stay null.
            DataObject contentGatheringKeywordsDataObject = CommonUtil.getPersistence().get("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "INPUT_DATA_ID"), inputdataid, 0));
            String messageSubjectKeywords = null;
            String messageBodyKeywords = null;
            String attachmentFileNameKeywords = null;
            String attachmentFileExtensionKeywords = null;
            String attachmentFileKeywords = "";
            String attachmentFileSizeRelation = null;
            int attachmentFileSizeKeyword = 0;
            if (contentGatheringKeywordsDataObject.size("ContentKeywords") > 0) {
                // getFilterKeys returns one string per filter name. For subject and body, each
                // pair of backslashes is reduced to one, so a stored a\\b becomes a\b. An empty
                // result becomes null, meaning no filter.
                messageSubjectKeywords = ContentUtil.getFilterKeys(contentGatheringKeywordsDataObject, "Message Subject").replace("\\\\", "\\");
                if (messageSubjectKeywords.equals("")) {
                    messageSubjectKeywords = null;
                }
                messageBodyKeywords = ContentUtil.getFilterKeys(contentGatheringKeywordsDataObject, "Message Body").replace("\\\\", "\\");
                if (messageBodyKeywords.equals("")) {
                    messageBodyKeywords = null;
                }
                attachmentFileNameKeywords = ContentUtil.getFilterKeys(contentGatheringKeywordsDataObject, "Attachment File Name");
                if (attachmentFileNameKeywords.equals("")) {
                    attachmentFileNameKeywords = null;
                } else {
                    // File-name and extension keywords are concatenated into one string with no
                    // separator added. The native handler receives this combined value, not the
                    // two parts.
                    attachmentFileKeywords += attachmentFileNameKeywords;
                }
                attachmentFileExtensionKeywords = ContentUtil.getFilterKeys(contentGatheringKeywordsDataObject, "Attachment File Extension");
                if (attachmentFileExtensionKeywords.equals("")) {
                    attachmentFileExtensionKeywords = null;
                } else {
                    attachmentFileKeywords += attachmentFileExtensionKeywords;
                }
                Row r = contentGatheringKeywordsDataObject.getRow("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "FILTER_NAME"), "Attachment File Size", 0));
                if (r != null) {
                    attachmentFileSizeRelation = (String) r.get("FILTER_RELATION");
                    // FILTER_VALUE is read as whole megabytes and turned into bytes: "5" gives 5 ×
                    // 1024 × 1024 = 5242880. The product is computed in int, so it is exact only
                    // for values up to 2047. A value of 0 is raised to 1 byte, and a non-numeric
                    // value throws, so the method returns false.
                    attachmentFileSizeKeyword = Integer.parseInt((String) r.get("FILTER_VALUE")) * 1024 * 1024;
                    if (attachmentFileSizeKeyword == 0) {
                        attachmentFileSizeKeyword = 1;
                    }
                }
                if (attachmentFileKeywords.equals("")) {
                    attachmentFileKeywords = null;
                }
            }
            String[] columns = null;
            // The three attachment columns are added whenever the combined attachment keyword
            // string or a size relation is set. The column list is used only by populateDB for the
            // load statement.
            if (attachmentFileKeywords == null && attachmentFileSizeRelation == null) {
                columns = new String[]{"MSG_ID", "MAILBOX_ID", "FOLDER_NAME", "MESSAGE_ID", "MESSAGE_SUBJECT", "MESSAGE_FROM", "MESSAGE_TO", "MESSAGE_CLASS", "MESSAGE_SIZE", "DELIVERY_TIME"};
            } else {
                columns = new String[]{"MSG_ID", "MAILBOX_ID", "FOLDER_NAME", "MESSAGE_ID", "MESSAGE_SUBJECT", "MESSAGE_FROM", "MESSAGE_TO", "MESSAGE_CLASS", "MESSAGE_SIZE", "DELIVERY_TIME", "FILE_NAME", "FILE_EXTENSION", "SIZE"};
            }
            // Clearing comes after the keyword and credential steps, so an early return for a
            // missing UPN leaves earlier exceptions in place.
            DependencyDBHandler.clearExceptions("EWS", userName, domainName, orgID, 1);
            ArrayList<String> connectionServerURLList = getConnectionServerURLs(orgID);
            if (connectionServerURLList.isEmpty()) {
                Long defaultServerID = getdefaultserver(orgID);
                EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxContent() - No connection servers available");
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), "EWS_NO_2007_SERVER", "EWSno2007server", "802", "1", userName, domainName, defaultServerID.toString());
                return false;
            }
            Iterator<Long[]> mbxIdBatchIter = mbxIdBatchArray.iterator();
            Iterator<String[]> emailBatchIter = emailBatchArray.iterator();
            Iterator<String> urlIterator = connectionServerURLList.iterator();
            ArrayList<String> notCollectedmbx = new ArrayList<String>();
            NativeException ne = null;
            String severity = null;
            String fid = "";
            boolean isPermission = false;
            // The label lets a SEVERE permission error inside a batch end every URL attempt at
            // once.
            urlLoop:
            while (urlIterator.hasNext()) {
                String ewsUrl = urlIterator.next();
                Long lid = getServerIDfromURL(ewsUrl, orgID);
                String id = lid.toString();
                ne = new NativeException();
                // severity is reset per URL, so a URL whose batch list is empty does not inherit
                // the previous URL's result.
                severity = null;
                fid = id;
                String serverversion = ExchangeServerUtil.getServerVersion(lid);
                // From the second URL on, only the mailboxes left over by the previous URL are
                // sent. Their addresses are mapped back to IDs through CustomReport, and both
                // lists are re-batched. Example: 2500 mailboxes that leave 40 after the first URL
                // give one batch of 40 on the second.
                if (!notCollectedmbx.isEmpty()) {
                    mbxIdBatchArray = convertToBatchArrayLong(CustomReport.getMbxIds(notCollectedmbx, orgID));
                    mbxIdBatchIter = mbxIdBatchArray.iterator();
                    emailBatchArray = convertToBatchArrayString(notCollectedmbx);
                    emailBatchIter = emailBatchArray.iterator();
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxContent()::mxbEmailBatchArray not collectedmbx size: " + emailBatchArray.size());
                }
                // A fresh list per URL, so leftovers collect across the batches of this URL only.
                notCollectedmbx = new ArrayList<String>();
                while (emailBatchIter.hasNext() && mbxIdBatchIter.hasNext()) {
                    String[] emailIds = emailBatchIter.next();
                    Long[] mbxIds = mbxIdBatchIter.next();
                    // A new NativeException and a cleared severity for every batch. After the
                    // loop, ne and severity describe the last batch sent, unless an earlier batch
                    // of this URL was severe.
                    NativeException prevNe = ne;
                    String prevSeverity = severity;
                    ne = new NativeException();
                    severity = null;
                    Object notcollobj = EwsNativeHandler.getMailboxContentEws(ewsUrl, serverversion, credentials, ne, emailIds, mbxIds, messageSubjectKeywords, messageBodyKeywords, attachmentFileKeywords, attachmentFileSizeRelation, attachmentFileSizeKeyword, folderArray, startdate, enddate, fileName, isMSSQL);
                    severity = ne.getSeverityLevel("EWS");
                    // Each batch's leftovers are appended, and then the whole list is
                    // de-duplicated through a HashSet, which also drops the original order.
                    // Because the list accumulates, a clean batch after a partial one still takes
                    // the leftover branch below.
                    if (notcollobj != null) {
                        notCollectedmbx.addAll((ArrayList<String>) notcollobj);
                    }
                    if (notCollectedmbx != null) {
                        Set<String> hs = new HashSet();
                        hs.addAll(notCollectedmbx);
                        notCollectedmbx.clear();
                        notCollectedmbx.addAll(hs);
                    }
                    if (severity == null && notCollectedmbx != null && notCollectedmbx.isEmpty()) {
                        EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxContent() - Clean Gathering");
                        //Data has been filled successfully
                    } else if (notCollectedmbx != null && !notCollectedmbx.isEmpty()) {
                        EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxContent() - Few mailboxes are not collected... Not Collected Mbx size:" + notCollectedmbx.size());
                        if (severity != null) {
                            EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxContent() - severity !=null");
                            Hashtable hash = ne.getCriticalError();
                            String apiName = (String) hash.get("API_NAME");
                            if (apiName.equalsIgnoreCase("EWSnofullaccess")) {
                                EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxContent() - EWSnofullaccess");
                                DependencyDBHandler.updateStatus("EWS", orgID.toString(), (String) hash.get("MODULE_NAME"), apiName, (String) hash.get("ERROR_CODE"), "1", userName, domainName, fid);
                                isPermission = true;
                            }
                        }
                    } else if (severity != null && severity.equals("SEVERE")) {
                        EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxContent() - Severe error");
                        Hashtable hash = ne.getCriticalError();
                        String apiName = (String) hash.get("API_NAME");
                        // Breaking out needs SEVERE, "EWSnofullaccess" and no leftovers so far on
                        // this URL. The labelled break ends both loops and skips the remaining
                        // batches.
                        if (apiName != null && apiName.equalsIgnoreCase("EWSnofullaccess") && notCollectedmbx != null && notCollectedmbx.isEmpty()) {
                            EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxContent() - Going to break");
                            break urlLoop;
                        }
                    }
                    if ("SEVERE".equals(prevSeverity) && !"SEVERE".equals(severity)) {
                        ne = prevNe;
                        severity = prevSeverity;
                    }
                }
                // When all batches of this URL finish with nothing left over, the remaining URLs
                // are not tried; otherwise the next URL retries the leftovers.
                if (notCollectedmbx == null || (notCollectedmbx != null && notCollectedmbx.isEmpty())) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxContent Clean Gathering serverId:" + serverID);
                    break; //Data has been filled successfully
                }
            }
            // Leftovers after the last URL are stored as access-denied mailboxes under the input
            // SERVER_ID.
            if (notCollectedmbx != null && notCollectedmbx.size() > 0) {
                ContentUtil.getContentUtilInstance().setAccessDeniedMbxDO(notCollectedmbx, orgID, serverID);
            }
            // populateDB runs before the status write, whatever the outcome, and deletes the
            // gathered file when it is done.
            populateDB(tableName, fileName, columns, isMSSQL, dataSources);
            // ne and severity here are the values the batch loop kept. An earlier SEVERE batch of
            // the last URL therefore decides the status even when a later batch was milder.
            if (severity != null && severity.equals("SEVERE")) {
                EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxContent() going to fill severe error");
                Hashtable hash = ne.getCriticalError();
                String apiName = (String) hash.get("API_NAME");
                if (apiName.equals("EWSnotavailable") && isPermission) {
                    return true;
                }
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), (String) hash.get("MODULE_NAME"), apiName, (String) hash.get("ERROR_CODE"), "1", userName, domainName, fid);
                return false;
            } else {
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), null, null, null, "0", userName, domainName, fid);
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                EmpUtil.log(Level.INFO, "EwsDataProvider::getMailboxContent() method Ends...");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Gathers public-folder message content for the folders in PF_ID_LIST and ENTRY_ID_LIST, using
     * the same keyword filters as getMailboxContent but without batching. Leftovers are entry IDs,
     * and both folder arrays are rebuilt from them before the next URL. populateDB receives null
     * data sources, so every row of the table is deleted, and uncollected folders are not stored
     * as access-denied.
     */
    @Override
    public boolean getPublicFolderContent(Hashtable inputParams) {
        Long orgID = (Long) inputParams.get("ORG_ID");
        Long serverID = (Long) inputParams.get("SERVER_ID");
        String domainName = (String) inputParams.get("DOMAIN_NAME");
        String userName = (String) inputParams.get("USER_NAME");
        String password = (String) inputParams.get("PASSWORD");
        NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
        Long inputdataid = (Long) inputParams.get("INPUT_DATA_ID");
        try {
            EmpUtil.log(Level.INFO, "EwsDataProvider::getPublicFolderContent() method Begins...");
            HashMap<String, Object> dependencyInput = new HashMap<String, Object>();
            dependencyInput.put("orgId", orgID);
            boolean ret = DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkEWS", dependencyInput);
            if (!ret) {
                return false;
            }
            ArrayList<Long> pfIdlist = (ArrayList<Long>) inputParams.get("PF_ID_LIST");
            ArrayList<String> entryIdlist = (ArrayList<String>) inputParams.get("ENTRY_ID_LIST");
            // Both lists must be present; a missing one throws here, and the method returns false.
            Long[] pfIds = pfIdlist.toArray(new Long[pfIdlist.size()]);
            String[] entryIds = entryIdlist.toArray(new String[entryIdlist.size()]);

            //Message Keywords
            DataObject contentGatheringKeywordsDataObject = CommonUtil.getPersistence().get("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "INPUT_DATA_ID"), inputdataid, 0));
            String messageSubjectKeywords = null;
            String messageBodyKeywords = null;
            String attachmentFileNameKeywords = null;
            String attachmentFileExtensionKeywords = null;
            String attachmentFileKeywords = "";
            String attachmentFileSizeRelation = null;
            int attachmentFileSizeKeyword = 0;
            if (contentGatheringKeywordsDataObject.size("ContentKeywords") > 0) {
                messageSubjectKeywords = ContentUtil.getFilterKeys(contentGatheringKeywordsDataObject, "Message Subject").replace("\\\\", "\\");
                if (messageSubjectKeywords.equals("")) {
                    messageSubjectKeywords = null;
                }
                messageBodyKeywords = ContentUtil.getFilterKeys(contentGatheringKeywordsDataObject, "Message Body").replace("\\\\", "\\");
                if (messageBodyKeywords.equals("")) {
                    messageBodyKeywords = null;
                }
                attachmentFileNameKeywords = ContentUtil.getFilterKeys(contentGatheringKeywordsDataObject, "Attachment File Name");
                if (attachmentFileNameKeywords.equals("")) {
                    attachmentFileNameKeywords = null;
                } else {
                    attachmentFileKeywords += attachmentFileNameKeywords;
                }
                attachmentFileExtensionKeywords = ContentUtil.getFilterKeys(contentGatheringKeywordsDataObject, "Attachment File Extension");
                if (attachmentFileExtensionKeywords.equals("")) {
                    attachmentFileExtensionKeywords = null;
                } else {
                    attachmentFileKeywords += attachmentFileExtensionKeywords;
                }
                Row r = contentGatheringKeywordsDataObject.getRow("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "FILTER_NAME"), "Attachment File Size", 0));
                if (r != null) {
                    attachmentFileSizeRelation = (String) r.get("FILTER_RELATION");
                    attachmentFileSizeKeyword = Integer.parseInt((String) r.get("FILTER_VALUE")) * 1024 * 1024;
                    if (attachmentFileSizeKeyword == 0) {
                        attachmentFileSizeKeyword = 1;
                    }
                }
                if (attachmentFileKeywords.equals("")) {
                    attachmentFileKeywords = null;
                }
            }
            String startDate = inputParams.get("START_DATE") != null ? (String) inputParams.get("START_DATE") : null;
            String endDate = inputParams.get("END_DATE") != null ? (String) inputParams.get("END_DATE") : null;
            Properties credentials = new Properties();
            if (userName != null) {
                String mailboxUPN = CustomReport.getmailboxupn(userName, orgID, domainName);
                if (mailboxUPN == null) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getPublicFolderContent() - mailboxUPN is null");
                    fillValidMbxError(userName, domainName, orgID);
                    return true;
                }
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
                credentials.put("MAILBOX_UPN", mailboxUPN);
            }
            EmpUtil.log(Level.INFO, "EwsDataProvider::getPublicFolderContent() - Credentials set");
            // Same naming pattern as the mailbox table: "PublicFolderMessage" followed by
            // CATEGORY_ID and REPORT_CONFIG_ID, then SERVER_ID and ".txt" in the file name.
            String tableName = "PublicFolderMessage" + inputParams.get("CATEGORY_ID") + inputParams.get("REPORT_CONFIG_ID");
            String fileName = getFileName(tableName, serverID, true);
            EmpUtil.log(Level.INFO, "EwsDataProvider::getPublicFolderContent() : fileName : " + fileName);
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            boolean isMSSQL = dbServerName.equalsIgnoreCase("mssql");
            String[] columns = null;
            // The public-folder columns carry PUBLIC_FOLDER_ID in place of MAILBOX_ID and
            // FOLDER_NAME; the attachment columns are added under the same rule as for mailboxes.
            if (attachmentFileKeywords == null && attachmentFileSizeRelation == null) {
                columns = new String[]{"MSG_ID", "PUBLIC_FOLDER_ID", "MESSAGE_ID", "MESSAGE_SUBJECT", "MESSAGE_FROM", "MESSAGE_TO", "MESSAGE_CLASS", "MESSAGE_SIZE", "DELIVERY_TIME"};
            } else {
                columns = new String[]{"MSG_ID", "PUBLIC_FOLDER_ID", "MESSAGE_ID", "MESSAGE_SUBJECT", "MESSAGE_FROM", "MESSAGE_TO", "MESSAGE_CLASS", "MESSAGE_SIZE", "DELIVERY_TIME", "FILE_NAME", "FILE_EXTENSION", "SIZE"};
            }
            NativeException ne = null;
            String severity = null;
            String fid = "";
            DependencyDBHandler.clearExceptions("EWS", userName, domainName, orgID, 1);
            ArrayList<String> connectionServerURLList = getConnectionServerURLs(orgID);
            if (connectionServerURLList.isEmpty()) {
                EmpUtil.log(Level.INFO, "EwsDataProvider::getPublicFolderContent() - No connection servers available");
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), "EWS_NO_2007_SERVER", "EWSno2007server", "802", "1", userName, domainName, getdefaultserver(orgID).toString());
                return false;
            }
            Iterator<String> urlIterator = connectionServerURLList.iterator();
            ArrayList<String> notCollectedpf = new ArrayList<String>();
            boolean isPermission = false;
            while (urlIterator.hasNext()) {
                String ewsUrl = urlIterator.next().toString();
                Long lid = getServerIDfromURL(ewsUrl, orgID);
                String id = lid.toString();
                ne = new NativeException();
                fid = id;
                String serverversion = ExchangeServerUtil.getServerVersion(lid);
                Object notcollobj = EwsNativeHandler.getPublicFolderContentEws(ewsUrl, serverversion, credentials, ne, entryIds, pfIds, messageSubjectKeywords, messageBodyKeywords, attachmentFileKeywords, attachmentFileSizeRelation, attachmentFileSizeKeyword, startDate, endDate, fileName, isMSSQL);
                severity = ne.getSeverityLevel("EWS");
                notCollectedpf = (ArrayList<String>) notcollobj;
                // Leftover entry IDs are de-duplicated, losing their order, before they are reused
                // for the next URL.
                if (notCollectedpf != null) {
                    Set<String> hs = new HashSet();
                    hs.addAll(notCollectedpf);
                    notCollectedpf.clear();
                    notCollectedpf.addAll(hs);
                }
                if (severity == null && notCollectedpf != null && notCollectedpf.isEmpty()) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getPFContent Clean Gathering");
                    break; //Data has been filled successfully
                } else if (notCollectedpf != null && !notCollectedpf.isEmpty()) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getPFContent some mbx not collected. NotCollectedsize:" + notCollectedpf.size());
                    // The leftover entry IDs are looked up through ContentUtil to rebuild matching
                    // folder and entry lists. pfIds is then replaced by CustomReport.getPfIds for
                    // the rebuilt entry IDs, and that last value is what the next URL receives.
                    entryIds = notCollectedpf.toArray(new String[notCollectedpf.size()]);
                    HashMap<String, ArrayList> pfIdEntryMap = ContentUtil.getContentUtilInstance().getPfIdEntyMap(null, orgID, entryIds);
                    pfIdlist = pfIdEntryMap.get("PF_ID_LIST");
                    entryIdlist = pfIdEntryMap.get("ENTRY_ID_LIST");
                    pfIds = pfIdlist.toArray(new Long[pfIdlist.size()]);
                    entryIds = entryIdlist.toArray(new String[entryIdlist.size()]);
                    pfIds = CustomReport.getPfIds(entryIds);
                    if (severity != null) {
                        Hashtable hash = ne.getCriticalError();
                        String apiName = (String) hash.get("API_NAME");
                        // Public folders use the API name "EWSnofullaccesspf" for the permission
                        // case, both when recording it and when deciding to stop the loop.
                        if (apiName.equals("EWSnofullaccesspf")) {
                            DependencyDBHandler.updateStatus("EWS", orgID.toString(), (String) hash.get("MODULE_NAME"), apiName, (String) hash.get("ERROR_CODE"), "1", userName, domainName, fid);
                            isPermission = true;
                        }
                    }
                } else if (severity != null && severity.equals("SEVERE")) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getPFContent only severe error");
                    Hashtable hash = ne.getCriticalError();
                    String apiName = (String) hash.get("API_NAME");
                    if (apiName.equals("EWSnofullaccesspf")) {
                        break;
                    }
                }
            }
            // Runs whatever the outcome. With null data sources, populateDB deletes every row of
            // the table before building the load statement.
            populateDB(tableName, fileName, columns, isMSSQL, null);
            if (severity != null && severity.equals("SEVERE")) {
                EmpUtil.log(Level.INFO, "EwsDataProvider::getPfContent() going to fill severe error");
                Hashtable hash = ne.getCriticalError();
                String apiName = (String) hash.get("API_NAME");
                if (apiName.equals("EWSnotavailable") && isPermission) {
                    return true;
                }
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), (String) hash.get("MODULE_NAME"), apiName, (String) hash.get("ERROR_CODE"), "1", userName, domainName, fid);
                return false;
            } else {
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), null, null, null, "0", userName, domainName, fid);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                EmpUtil.log(Level.INFO, "EwsDataProvider::getPublicFolderContent() method Ends...");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Auto-reply, permission and volume data are not gathered by this provider; each of these
     * methods returns false.
     */
    @Override
    public boolean getMailboxAutoReply(Hashtable inputParams) {
        return false;
    }

    @Override
    public boolean getMailboxPermission(Hashtable inputParams) {
        return false;
    }

    /**
     * Gathers message-age data for the mailboxes in dataSources in batches of 1000, retrying
     * leftovers on later URLs as getMailboxContent does. Credentials come ready-made from
     * CREDENTIALS, with no UPN lookup. The handler receives tableName, columns and a file name
     * without its ".txt" suffix, and this method does not call populateDB.
     */
    @Override
    public boolean getAgeOfMessage(Hashtable inputParams) {

        Long orgID = (Long) inputParams.get("ORG_ID");
        Long serverID = (Long) inputParams.get("SERVER_ID");
        String domainName = (String) inputParams.get("DOMAIN_NAME");
        String userName = (String) inputParams.get("USER_NAME");
        try {
            HashMap<String, Object> dependencyInput = new HashMap<String, Object>();
            dependencyInput.put("orgId", orgID);
            boolean ret = DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkEWS", dependencyInput);
            if (!ret) {
                return false;
            }
            String tableName = "AgeOfMessage" + inputParams.get("CATEGORY_ID") + inputParams.get("REPORT_CONFIG_ID");
            String fileName = getFileName(tableName, serverID, true);
            String[] columns = {"MSG_ID", "MAILBOX_ID", "FOLDER_NAME", "ITEM_SIZE", "DATE_TIME_CREATED"};
            // getFileName always ends the name with ".txt", so the suffix is cut off here: a name
            // ending in AgeOfMessage375.txt becomes AgeOfMessage375. The deletion inside
            // getFileName acted on the suffixed name.
            fileName = fileName.endsWith(".txt") ? fileName.substring(0, fileName.length() - 4) : fileName;
            EmpUtil.log(Level.INFO, "EwsDataProvider::getAgeOfMessage() method Begins... " + fileName);
            String startdate = inputParams.get("START_DATE") != null ? (String) inputParams.get("START_DATE") : null;
            String enddate = inputParams.get("END_DATE") != null ? (String) inputParams.get("END_DATE") : null;
            String[] folderArray = inputParams.get("FOLDER_ARRAY") != null ? (String[]) inputParams.get("FOLDER_ARRAY") : null;

            String dataSources = (String) inputParams.get("dataSources");
            Hashtable<String, ArrayList> mbxEmailIdMap = CustomReport.getMbxEmailIdList(dataSources);
            ArrayList<String[]> emailBatchArray = convertToBatchArrayString(mbxEmailIdMap.get("EMAIL_LIST"));
            ArrayList<Long[]> mbxIdBatchArray = convertToBatchArrayLong(mbxEmailIdMap.get("MAILBOX_ID_LIST"));

            // A missing CREDENTIALS entry gives an empty Properties object; the input user name
            // and domain are used only for clearing and for status rows.
            Properties credentials = inputParams.get("CREDENTIALS") != null ? (Properties) inputParams.get("CREDENTIALS") : new Properties();
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            boolean isMSSQL = dbServerName.equalsIgnoreCase("mssql");
            DependencyDBHandler.clearExceptions("EWS", userName, domainName, orgID, 1);
            ArrayList<String> connectionServerURLList = getConnectionServerURLs(orgID);
            if (connectionServerURLList.isEmpty()) {
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), "EWS_NO_2007_SERVER", "EWSno2007server", "802", "1", userName, domainName, getdefaultserver(orgID).toString());
                return false;
            }
            Iterator<Long[]> mbxIdBatchIter = mbxIdBatchArray.iterator();
            Iterator<String[]> emailBatchIter = emailBatchArray.iterator();
            Iterator urlIterator = connectionServerURLList.iterator();
            ArrayList<String> notCollectedmbx = new ArrayList<String>();
            boolean isPermission = false;
            NativeException ne = null;
            String severity = null;
            String fid = "";
            // The label lets a SEVERE "EWSnofullaccess" batch with no leftovers end all URL
            // attempts from inside the batch loop.
            urlLoop:
            while (urlIterator.hasNext()) {
                String ewsUrl = urlIterator.next().toString();
                Long lid = getServerIDfromURL(ewsUrl, orgID);
                String id = lid.toString();
                fid = id;
                String serverversion = ExchangeServerUtil.getServerVersion(lid);
                if (!notCollectedmbx.isEmpty()) {
                    // From the second URL on, the leftover addresses are mapped back to mailbox
                    // IDs and both lists are re-batched.
                    mbxIdBatchArray = convertToBatchArrayLong(CustomReport.getMbxIds(notCollectedmbx, orgID));
                    mbxIdBatchIter = mbxIdBatchArray.iterator();
                    emailBatchArray = convertToBatchArrayString(notCollectedmbx);
                    emailBatchIter = emailBatchArray.iterator();
                    EmpUtil.log(Level.INFO, "EwsDataProvider::mxbEmailBatchArray not collectedmbx size: " + emailBatchArray.size());
                }
                notCollectedmbx = new ArrayList<String>();
                // Each batch gets a new NativeException and a cleared severity, so after the loop
                // they describe the last batch sent. An earlier SEVERE batch is not carried over
                // as it is in getMailboxContent. With an empty mailbox list no batch runs,
                // severity stays null, and the method ends with a cleared status.
                while (emailBatchIter.hasNext() && mbxIdBatchIter.hasNext()) {
                    String[] emailIds = emailBatchIter.next();
                    Long[] mbxIds = mbxIdBatchIter.next();
                    ne = new NativeException();
                    severity = null;
                    Object notcollobj = EwsNativeHandler.getAgeOfMessageEws(ewsUrl, serverversion, credentials, ne, emailIds, mbxIds, folderArray, startdate, enddate, fileName, isMSSQL, tableName, columns);
                    severity = ne.getSeverityLevel("EWS");
                    if (notcollobj != null) {
                        notCollectedmbx.addAll((ArrayList<String>) notcollobj);
                    }
                    if (notCollectedmbx != null) {
                        Set<String> hs = new HashSet();
                        hs.addAll(notCollectedmbx);
                        notCollectedmbx.clear();
                        notCollectedmbx.addAll(hs);
                    }
                    // There is no separate clean-result branch here: leftovers lead to the
                    // permission check, and only a result without leftovers reaches the SEVERE
                    // test.
                    if (notCollectedmbx != null && !notCollectedmbx.isEmpty()) {
                        EmpUtil.log(Level.INFO, "EwsDataProvider::getAgeOfMessage some mbx not collected. NotCollectedsize:" + notCollectedmbx.size());
                        if (severity != null) {
                            Hashtable hash = ne.getCriticalError();
                            String apiName = (String) hash.get("API_NAME");
                            if (apiName.equals("EWSnofullaccess")) {
                                DependencyDBHandler.updateStatus("EWS", orgID.toString(), (String) hash.get("MODULE_NAME"), apiName, (String) hash.get("ERROR_CODE"), "1", userName, domainName, fid);
                                isPermission = true;
                            }
                        }
                    } else if (severity != null && severity.equals("SEVERE")) {
                        EmpUtil.log(Level.INFO, "EwsDataProvider::getAgeOfMessage only severe error");
                        Hashtable hash = ne.getCriticalError();
                        String apiName = (String) hash.get("API_NAME");
                        if (apiName.equals("EWSnofullaccess")) {
                            EmpUtil.log(Level.INFO, "EwsDataProvider::getAgeOfMessage() breaking from urlLoop");
                            break urlLoop;
                        }
                    }
                }
                // Stops trying URLs once a URL finishes all its batches with nothing left over.
                if (notCollectedmbx == null || (notCollectedmbx != null && notCollectedmbx.isEmpty())) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getAgeOfMessage Clean Gathering serverId:" + serverID);
                    break; //Data has been filled successfully
                }
            }
            if (notCollectedmbx != null && !notCollectedmbx.isEmpty()) {
                ContentUtil.getContentUtilInstance().setAccessDeniedMbxDO(notCollectedmbx, orgID, serverID);
            }
            if (severity != null && severity.equals("SEVERE")) {
                EmpUtil.log(Level.INFO, "EwsDataProvider::getAgeOfMessage() going to fill severe error");
                Hashtable hash = ne.getCriticalError();
                // The null guard turns a missing critical-error table into an empty API name,
                // which fails the "EWSnotavailable" test.
                String apiName = hash != null ? (String) hash.get("API_NAME") : "";
                if (apiName.equals("EWSnotavailable") && isPermission) {
                    return true;
                }
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), (String) hash.get("MODULE_NAME"), apiName, (String) hash.get("ERROR_CODE"), "1", userName, domainName, fid);
                return false;
            } else {
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), null, null, null, "0", userName, domainName, fid);
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                EmpUtil.log(Level.INFO, "EwsDataProvider::getAgeOfMessage() method Ends...");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean getVolume(Hashtable inputParams) {
        return false;
    }

    /**
     * Records status "1" with module "EWS_NO_VALID_MAILBOX", API "EWSnoValidMailbox" and error
     * code "800" for the user, against the organisation's default server, whose ID is 0 when none
     * exists. Any failure is printed and swallowed, so callers carry on with their return of true
     * either way.
     */
    private void fillValidMbxError(String userName, String domainName, Long orgID) {
        try {
            EmpUtil.log(Level.INFO, "EwsDataProvider::fillValidMbxError() Starts...");
            Long defaultServerID = getdefaultserver(orgID);
            String moduleName = "EWS_NO_VALID_MAILBOX";
            String apiName = "EWSnoValidMailbox";
            String errorCode = "800";
            HashMap<String, String> inputs = new HashMap<String, String>();
            inputs.put("orgId", orgID.toString());
            inputs.put("moduleName", moduleName);
            inputs.put("apiName", apiName);
            inputs.put("errorCode", errorCode);
            inputs.put("status", "1");
            inputs.put("userName", userName);
            inputs.put("domainName", domainName);
            inputs.put("serverId", defaultServerID.toString());
            DependencyChecker.getInstance().getHandler("EWS").updateStatus(inputs);
            EmpUtil.log(Level.INFO, "EwsDataProvider::fillValidMbxError() Ends...");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private synchronized void setAccessDeniedMbxDO(ArrayList<String> notCollectedmbx, Criteria cri, Long orgID) {
        try {
            DataObject mbxDO = CommonUtil.getPersistence().get("AccessDeniedMbx", cri);
            if (mbxDO != null) {
                for (int i = 0; i < notCollectedmbx.size(); i++) {
                    Row row = new Row("AccessDeniedMbx");
                    row.set("MAILBOX_NAME", notCollectedmbx.get(i));
                    row.set("ORG_ID", orgID);
                    mbxDO.addRow(row);
                }
                CommonUtil.getPersistence().update(mbxDO);
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gathers mail response-time data for the mailboxes in dataSources, batched by 1000 and
     * retried on later URLs as in getMailboxContent. It uses ready-made credentials from
     * CREDENTIALS and does not carry over an earlier SEVERE batch. The nine columns describe the
     * load for populateDB, which runs whatever the outcome, with the same data sources.
     */
    @Override
    public boolean getMailRespTime(Hashtable inputParams) {
        Long orgID = (Long) inputParams.get("ORG_ID");
        Long serverID = (Long) inputParams.get("SERVER_ID");
        String domainName = (String) inputParams.get("DOMAIN_NAME");
        String userName = (String) inputParams.get("USER_NAME");
        try {
            EmpUtil.log(Level.INFO, "EwsDataProvider::getMailRespTime() method Begins...");
            EmpUtil.log(Level.INFO, "EwsDataProvider::getMailRespTime() userName -->" + userName);
            EmpUtil.log(Level.INFO, "EwsDataProvider::getMailRespTime() domainName -->" + domainName);
            HashMap<String, Object> dependencyInput = new HashMap<String, Object>();
            dependencyInput.put("orgId", orgID);
            boolean ret = DependencyChecker.getInstance().getHandler(getDependencyType()).checkActions("checkEWS", dependencyInput);
            if (!ret) {
                return false;
            }
            // Table and file names follow the pattern of the other content methods:
            // "MailResponseTime", CATEGORY_ID and REPORT_CONFIG_ID, then SERVER_ID and ".txt". The
            // suffix is kept here, unlike in getAgeOfMessage.
            String tableName = "MailResponseTime" + inputParams.get("CATEGORY_ID") + inputParams.get("REPORT_CONFIG_ID");
            String fileName = getFileName(tableName, serverID, true);
            String[] columns = {"MESSAGE_FROM", "MESSAGE_TO", "MESSAGE_SUBJECT", "MESSAGE_ID", "IN_REPLY_TO", "DATE_TIME_RCVD", "DATE_TIME_SENT", "MAILBOX_ID", "IS_RCVD"};
            EmpUtil.log(Level.INFO, "EwsDataProvider::getMailRespTime() : fileName : " + fileName);
            String startdate = inputParams.get("START_DATE") != null ? (String) inputParams.get("START_DATE") : null;
            String enddate = inputParams.get("END_DATE") != null ? (String) inputParams.get("END_DATE") : null;

            String dataSources = (String) inputParams.get("dataSources");
            Hashtable<String, ArrayList> mbxEmailIdMap = CustomReport.getMbxEmailIdList(dataSources);
            ArrayList<String[]> emailBatchArray = convertToBatchArrayString(mbxEmailIdMap.get("EMAIL_LIST"));
            ArrayList<Long[]> mbxIdBatchArray = convertToBatchArrayLong(mbxEmailIdMap.get("MAILBOX_ID_LIST"));
            Properties credentials = inputParams.get("CREDENTIALS") != null ? (Properties) inputParams.get("CREDENTIALS") : new Properties();
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            boolean isMSSQL = dbServerName.equalsIgnoreCase("mssql");
            DependencyDBHandler.clearExceptions("EWS", userName, domainName, orgID, 1);
            ArrayList<String> connectionServerURLList = getConnectionServerURLs(orgID);
            if (connectionServerURLList.isEmpty()) {
                EmpUtil.log(Level.INFO, "EwsDataProvider::getMailRespTime() - No connection servers available");
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), "EWS_NO_2007_SERVER", "EWSno2007server", "802", "1", userName, domainName, getdefaultserver(orgID).toString());
                return false;
            }
            NativeException ne = null;
            String severity = null;
            String fid = "";
            Iterator<Long[]> mbxIdBatchIter = mbxIdBatchArray.iterator();
            Iterator<String[]> emailBatchIter = emailBatchArray.iterator();
            Iterator urlIterator = connectionServerURLList.iterator();
            ArrayList<String> notCollectedmbx = new ArrayList<String>();
            boolean isPermission = false;
            urlLoop:
            while (urlIterator.hasNext()) {
                String ewsUrl = urlIterator.next().toString();
                Long lid = getServerIDfromURL(ewsUrl, orgID);
                String id = lid.toString();
                ne = new NativeException();
                fid = id;
                String serverVersion = ExchangeServerUtil.getServerVersion(lid);
                // From the second URL on, leftover addresses are mapped back to mailbox IDs and
                // both lists are re-batched, so later URLs see only those mailboxes.
                if (!notCollectedmbx.isEmpty()) {
                    mbxIdBatchArray = convertToBatchArrayLong(CustomReport.getMbxIds(notCollectedmbx, orgID));
                    mbxIdBatchIter = mbxIdBatchArray.iterator();
                    emailBatchArray = convertToBatchArrayString(notCollectedmbx);
                    emailBatchIter = emailBatchArray.iterator();
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getMailRespTime()::mxbEmailBatchArray not collectedmbx size: " + emailBatchArray.size());
                }
                notCollectedmbx = new ArrayList<String>();
                while (emailBatchIter.hasNext() && mbxIdBatchIter.hasNext()) {
                    String[] emailIds = emailBatchIter.next();
                    Long[] mbxIds = mbxIdBatchIter.next();
                    ne = new NativeException();
                    severity = null;
                    Object notcollobj = EwsNativeHandler.getMailTrespTimeEws(ewsUrl, serverVersion, credentials, ne, emailIds, mbxIds, startdate, enddate, fileName, isMSSQL);
                    severity = ne.getSeverityLevel("EWS");
                    if (notcollobj != null) {
                        // Leftovers accumulate over the batches of this URL and are de-duplicated
                        // through a HashSet after every batch.
                        notCollectedmbx.addAll((ArrayList<String>) notcollobj);
                    }
                    if (notCollectedmbx != null) {
                        Set<String> hs = new HashSet();
                        hs.addAll(notCollectedmbx);
                        notCollectedmbx.clear();
                        notCollectedmbx.addAll(hs);
                    }
                    if (severity == null && notCollectedmbx != null && notCollectedmbx.isEmpty()) {
                        EmpUtil.log(Level.INFO, "EwsDataProvider::getMailRespTime() - Clean Gathering");
                        //Data has been filled successfully
                    } else if (notCollectedmbx != null && !notCollectedmbx.isEmpty()) {
                        EmpUtil.log(Level.INFO, "EwsDataProvider::getMailRespTime() - Few mailboxes are not collected... Not Collected Mbx size:" + notCollectedmbx.size());
                        if (severity != null) {
                            EmpUtil.log(Level.INFO, "EwsDataProvider::getMailRespTime() - severity !=null");
                            Hashtable hash = ne.getCriticalError();
                            String apiName = (String) hash.get("API_NAME");
                            if (apiName.equalsIgnoreCase("EWSnofullaccess")) {
                                EmpUtil.log(Level.INFO, "EwsDataProvider::getMailRespTime() - EWSnofullaccess");
                                DependencyDBHandler.updateStatus("EWS", orgID.toString(), (String) hash.get("MODULE_NAME"), apiName, (String) hash.get("ERROR_CODE"), "1", userName, domainName, fid);
                                isPermission = true;
                            }
                        }
                    } else if (severity != null && severity.equals("SEVERE")) {
                        EmpUtil.log(Level.INFO, "EwsDataProvider::getMailRespTime() - Severe error");
                        Hashtable hash = ne.getCriticalError();
                        String apiName = (String) hash.get("API_NAME");
                        // The URL loop ends early only on a SEVERE "EWSnofullaccess" with no
                        // leftovers so far on this URL.
                        if (apiName != null && apiName.equalsIgnoreCase("EWSnofullaccess") && notCollectedmbx != null && notCollectedmbx.isEmpty()) {
                            EmpUtil.log(Level.INFO, "EwsDataProvider::getMailRespTime() - Going to break");
                            break urlLoop;
                        }
                    }
                }
                // Stops trying URLs once a URL finishes all its batches with nothing left over.
                if (notCollectedmbx == null || (notCollectedmbx != null && notCollectedmbx.isEmpty())) {
                    EmpUtil.log(Level.INFO, "EwsDataProvider::getAgeOfMessage Clean Gathering serverId:" + serverID);
                    break; //Data has been filled successfully
                }
            }
            if (notCollectedmbx != null && notCollectedmbx.size() > 0) {
                ContentUtil.getContentUtilInstance().setAccessDeniedMbxDO(notCollectedmbx, orgID, serverID);
            }
            // populateDB deletes this table's rows only for the listed mailbox IDs, not the whole
            // table, before building the load statement.
            populateDB(tableName, fileName, columns, isMSSQL, dataSources);
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String apiName = (String) hash.get("API_NAME");
                if (apiName.equals("EWSnotavailable") && isPermission) {
                    return true;
                }
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), (String) hash.get("MODULE_NAME"), apiName, (String) hash.get("ERROR_CODE"), "1", userName, domainName, fid);
                return false;
            } else {
                DependencyDBHandler.updateStatus("EWS", orgID.toString(), null, null, null, "0", userName, domainName, fid);
                EmpUtil.log(Level.INFO, "EwsDataProvider::getMailRespTime() method Ends...");
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                EmpUtil.log(Level.INFO, "EwsDataProvider::getMailRespTime() method Ends...");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Prepares a table to be loaded from a gathered file. When the database is "mssql", it first
     * writes a UTF-16LE copy named fileName plus ".txt" and uses that copy as the load source.
     * Existing rows are deleted for the mailbox IDs in dataSources, or all rows when dataSources
     * is null or empty. The load statement uses tab-separated fields, the platform line separator
     * and double-quote enclosure, and it is built and logged. Both files are deleted in the
     * finally block, whether or not a step failed.
     */
    private void populateDB(String tableName, String fileName, String[] columns, boolean isMSSQL, String dataSources) {
        File file = null;
        File finalFile = null;

        try {
            file = new File(fileName);
            String finalFileName = fileName;
            if (isMSSQL) {
                finalFileName = writeDataToEncodedFile(fileName);
                // finalFile is set only when a copy is made, so the finally block deletes a second
                // file only in that case.
                finalFile = new File(finalFileName);
            }
            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
            if (dataSources != null && !dataSources.isEmpty()) {
                // toMailboxIdList parses the IDs as longs before the statement is built, so a
                // non-numeric token throws and no rows are deleted. A string of only blank tokens
                // gives empty parentheses.
                queryGenerator.executeQuery("DELETE FROM " + tableName + " WHERE MAILBOX_ID IN (" + toMailboxIdList(dataSources) + ")", true);
            } else {
                queryGenerator.executeQuery("DELETE FROM " + tableName, true);
            }
            String lineSeparator = System.getProperty("line.separator");
            // Backslashes in the path are doubled for the statement text, so a path segment
            // separated by one backslash appears with two.
            String sqlQuery = queryGenerator.loadDataQuery(tableName, columns, finalFileName.replace("\\", "\\\\"), "\t", lineSeparator, "\"");
            EmpUtil.log(Level.INFO, "EwsDataProvider::populateDB() sqlQuery: " + sqlQuery);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Deletion runs even after a failure, so the gathered file does not remain for a later
            // run.
            if (file != null) {
                file.delete();
            }
            if (finalFile != null) {
                finalFile.delete();
            }
        }
    }

    /**
     * Turns a comma-separated dataSources string into a list of longs for the IN clause: "12,
     * 7,,030" gives "12,7,30". Blank tokens are skipped. Any other non-numeric token throws
     * NumberFormatException to the caller.
     */
    private String toMailboxIdList(String dataSources) {
        StringBuilder ids = new StringBuilder();
        for (String token : dataSources.split(",")) {
            String value = token.trim();
            if (value.isEmpty()) {
                continue;
            }
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(Long.parseLong(value));
        }
        return ids.toString();
    }

    /**
     * Copies the file line by line into fileName plus ".txt", encoded as UTF-16LE and read with
     * the platform default charset. println ends every line, including the last, with the platform
     * line separator, the terminator populateDB names in the load statement. Example:
     * /data/ews/T5.txt yields /data/ews/T5.txt.txt. On an IOException the error is printed, and
     * the new name is still returned.
     */
    private String writeDataToEncodedFile(String fileName) {
        String retVal = fileName + ".txt";
        BufferedReader br = null;
        OutputStreamWriter outWriter = null;
        PrintWriter writer = null;
        try {
            // The target is opened before the source is read, so a missing source file still
            // leaves an empty target behind, which populateDB then deletes.
            outWriter = new OutputStreamWriter(new FileOutputStream(retVal), "UTF-16LE");
            writer = new PrintWriter(outWriter, false);
            String sCurrentLine;
            br = new BufferedReader(new FileReader(fileName));
            while ((sCurrentLine = br.readLine()) != null) {
                writer.println(sCurrentLine);
            }
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (writer != null) {
                    writer.close();
                }
                if (outWriter != null) {
                    outWriter.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return retVal;
    }

    /**
     * Splits a list into arrays of at most 1000 elements, in the original order: 2500 addresses
     * give batches of 1000, 1000 and 500, and an empty list gives no batch at all. A null list
     * throws inside the try, is printed, and yields an empty result, so callers then send no
     * batches.
     */
    private ArrayList<String[]> convertToBatchArrayString(ArrayList<String> list) {
        ArrayList<String[]> retVal = new ArrayList<String[]>();
        try {
            ArrayList<String> tempList = new ArrayList<String>();
            Iterator<String> iter = list.iterator();
            while (iter.hasNext()) {
                tempList.add(iter.next());
                // tempList is replaced after every full batch, so the remainder test is true
                // exactly when it reaches 1000 elements.
                if (tempList.size() % 1000 == 0) {
                    retVal.add(tempList.toArray(new String[tempList.size()]));
                    tempList = new ArrayList<String>();
                }
            }
            if (tempList.size() > 0) {
                retVal.add(tempList.toArray(new String[tempList.size()]));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Same batching as convertToBatchArrayString, for mailbox IDs. Both methods must use the same
     * batch size for ID batches to stay aligned with address batches.
     */
    private ArrayList<Long[]> convertToBatchArrayLong(ArrayList<Long> list) {
        ArrayList<Long[]> retVal = new ArrayList<Long[]>();
        try {
            ArrayList<Long> tempList = new ArrayList<Long>();
            Iterator<Long> iter = list.iterator();
            while (iter.hasNext()) {
                tempList.add(iter.next());
                if (tempList.size() % 1000 == 0) {
                    retVal.add(tempList.toArray(new Long[tempList.size()]));
                    tempList = new ArrayList<Long>();
                }
            }
            if (tempList.size() > 0) {
                retVal.add(tempList.toArray(new Long[tempList.size()]));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Builds the path server.dir/data/ews/ followed by tableName, serverId and ".txt", creating
     * the ews directory when it is missing. mkdir creates only the last directory, so
     * server.dir/data must already exist, and an unset server.dir gives a path starting with
     * "null". With deleteIfExist true, an earlier file at that path is removed first. Example:
     * MailboxMessage37 with server 5 gives MailboxMessage375.txt.
     */
    private String getFileName(String tableName, Object serverId, boolean deleteIfExist) throws Exception {
        String fileName = null;
        String dataServerPath = new String(System.getProperty("server.dir") + File.separator + "data" + File.separator + "ews" + File.separator);
        File dataServerPathDir = new File(dataServerPath);
        if (!dataServerPathDir.exists()) {
            EmpUtil.log(Level.CONFIG, Thread.currentThread() + " " + dataServerPath + " Directory Does Not Exists. Creating The Directory...");
            dataServerPathDir.mkdir();
        } else {
            EmpUtil.log(Level.CONFIG, Thread.currentThread() + " " + dataServerPath + " Directory Exists.");
        }
        fileName = dataServerPath + tableName + serverId + ".txt";
        if (deleteIfExist) {
            deleteIfExist(fileName);
        }
        return fileName;
    }

    /**
     * Removes the path only when it names a regular file; a directory of that name is left alone,
     * and errors are printed, not thrown.
     */
    private void deleteIfExist(String fileName) {
        try {
            File file = new File(fileName);
            if (file.exists() && file.isFile()) {
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Folder permissions are not gathered by this provider; returns false.
     */
    @Override
    public boolean getMailboxFolderPermission(Hashtable inputParams) {
        return false;
    }
    
     /**
      * CPU usage is not gathered by this provider; the PowerShell command is ignored, and false is
      * returned.
      */
     @Override
    public boolean getCpuUsage(PowerShellCommand psCmd) {
        return false;
    }
}
