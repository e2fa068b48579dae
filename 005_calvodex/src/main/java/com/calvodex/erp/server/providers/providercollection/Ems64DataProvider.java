/*
 * Gathers mailbox, archive, public folder, permission, room and auto-reply data for one Exchange
 * server by running Exchange Management Shell commands through PSNativeHandler. Each collection
 * method reads the server ID, organization ID, credentials, server version and a callback listener
 * from its input Hashtable. It then runs the "isEMSInstalled" dependency check, uses isLVSnapIn to
 * decide whether to skip, and builds the target list, usually LEGACY_EXCHANGE_DN values from the
 * Mailbox table, before handing it to the shell handler. The handler reports rows to the listener
 * and errors into a fresh NativeException, and a SEVERE severity in it decides what updateStatus
 * records. formatData converts one record's raw string fields into typed values in place.
 */
package com.calvodex.erp.server.providers.providercollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCommand;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Declares no fields, so every call works only from its own inputParams plus the database and the
 * dependency handlers it reaches; calls share no state through the instance.
 */
public class Ems64DataProvider extends Provider implements IDataProvider {
    /**
     * Collects mailbox permissions for the mailboxes the caller passes in. Unlike the size and
     * creation-time collectors, it runs no Mailbox query and takes its ID and email arrays
     * directly from inputParams. Returns false when the snap-in check skips the server, when the
     * dependency check throws, or when the shell reports a SEVERE error. Any other exception is
     * printed and the method still returns true.
     */
    @Override
    public boolean getMailboxPermission(Hashtable inputParams) {
        boolean retVal = true;
        try{
            EmpUtil.log(Level.INFO, "Ems64DataProvider::getMailboxPermission starts.."); 
            Long serverID = (Long) inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            // These four keys are what the "EMC" handler receives; getProviderID runs its own
            // Providers lookup each time it is called here and again on failure.
            HashMap dependencyInput = new HashMap();
            dependencyInput.put("orgId",orgID);
            dependencyInput.put("serverID",serverID);
            dependencyInput.put("clientName",(String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            // Runs before any shell work: a DependencyException thrown here jumps straight to the
            // catch below, which returns false without calling updateStatus.
            DependencyChecker.getInstance().getHandler("EMC").checkActions("isEMSInstalled",dependencyInput);
            String emsSnapIn = PowerShellUtil.getEmsSnapIn();
            String serverName = ExchangeServerUtil.getServerName(serverID);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            String tabName = (String) inputParams.get("TAB_NAME");
            EmpUtil.log(Level.INFO, "Ems64DataProvider::getMailboxPermission serverName->"+serverName); 
            EmpUtil.log(Level.INFO, "Ems64DataProvider::getMailboxPermission userName->"+userName); 
            EmpUtil.log(Level.INFO, "Ems64DataProvider::getMailboxPermission domainName->"+domainName); 
            // A true result ends the call with false before credentials are built or any command
            // runs, so no status is recorded for a skipped server.
            if (isLVSnapIn(emsSnapIn, serverVersion)) {
                EmpUtil.log(Level.INFO,
                        "Ems64DataProvider::getMailboxPermission is skipping because, The server which you are going to collect is other Organization server or Exchange Management Shell is lower version than the server");
                EmpUtil.log(Level.INFO, "Ems SnapIn: " + emsSnapIn);               
                return false;
            }
            // The callback is cast to PowerShellNativeListener here, while the other collectors
            // cast it to NativeListener; the caller must supply a matching listener type.
            PowerShellNativeListener callBackObject = (PowerShellNativeListener) inputParams.get("CALLBACK_OBJ");
            Properties credentials = new Properties();
            // Credentials are filled only when a user name is present; with no user name the
            // Properties stay empty and any domain or password in the input is not passed on.
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            // A new NativeException is handed to the shell call so that errors from this run alone
            // decide the severity checked below.
            NativeException ne = new NativeException();
            String severity = null;
            String[] mailboxIdArray = (String[]) inputParams.get("mailboxIdArray");
            String[] mailboxEmailArray = (String[]) inputParams.get("mailboxEmailArray");
            // The second entry is a PowerShell expression evaluated on each pipeline object rather
            // than a plain property name; the others are read as properties.
            String[] columnList = {"User", "$_.AccessRights", "IsInherited", "Deny"};
            PSNativeHandler.getMailboxPermissions(serverName, null,mailboxEmailArray,mailboxIdArray,credentials, callBackObject, ne,columnList,emsSnapIn,tabName);
            // Only the "POWERSHELL" severity is consulted here; a severity under another module
            // name does not mark this run as failed.
            severity = ne.getSeverityLevel("POWERSHELL");
            // On SEVERE, the critical error's module, API and error code are recorded with status
            // "1" and the client and provider IDs. Any other severity, including null, records
            // status "0" with those fields left null.
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                updateStatus(orgID.toString(), moduleName, apiName, errorCode, "1", userName, domainName, serverID.toString(), (String) inputParams.get("CLIENT_NAME"), this.getProviderID().toString());
                retVal = false;
            } else {
                updateStatus(orgID.toString(), null, null, null, "0", userName, domainName, serverID.toString(), null, null);
            }
            EmpUtil.log(Level.INFO, "Ems64DataProvider::getMailboxPermission ends..");
        } catch(DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Measures sizes and statistics for managed, non-deleted mailboxes on this server. Unlike most
     * collectors here, any exception makes it return false. When no mailbox matches, no command
     * runs, severity stays null and status "0" is still recorded.
     */
    @Override
    public boolean getMailboxSize(Hashtable inputParams) {
        boolean retVal = true;
        try {
            EmpUtil.log(Level.INFO, "Ems64DataProvider::getMailboxSize Starts...");
            Long serverID = (Long)inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            String tabName = (String) inputParams.get("TAB_NAME");
            HashMap dependencyInput = new HashMap();
            dependencyInput.put("orgId",orgID);
            dependencyInput.put("serverID",serverID);
            dependencyInput.put("clientName",(String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            // Runs after the input fields are read but before the snap-in comparison, so a missing
            // Exchange Management Shell is reported as a dependency failure rather than as a skip.
            DependencyChecker.getInstance().getHandler("EMC").checkActions("isEMSInstalled",dependencyInput);
            String emsSnapIn = PowerShellUtil.getEmsSnapIn();
            EmpUtil.log(Level.INFO, "Ems64DataProvider::getMailboxSize serverName->"+serverName);
            EmpUtil.log(Level.INFO, "Ems64DataProvider::getMailboxSize userName->"+userName);
            EmpUtil.log(Level.INFO, "Ems64DataProvider::getMailboxSize domainName->"+domainName);
            if (isLVSnapIn(emsSnapIn, serverVersion)) {
                EmpUtil.log(Level.INFO,
                        "Ems64DataProvider::getMailboxSize is skipping because, The server which you are going to collect is other Organization server or Exchange Management Shell is lower version than the server");
                EmpUtil.log(Level.INFO, "Ems SnapIn: " + emsSnapIn);
                // Calls isLVSnapIn a second time only to log its result; the outcome is the same
                // as the test above.
                EmpUtil.log(Level.INFO, "isLVSnapIn: " + isLVSnapIn(emsSnapIn,serverVersion));
                return false;
            }
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            // Column names the statistics command returns for each mailbox; formatData later
            // converts several of them, such as ItemCount, TotalItemSize, DisconnectDate and
            // LastLogonTime.
            String[] columnList = {"LegacyDN", "ItemCount", "TotalItemSize","IsArchiveMailbox","DisplayName","DisconnectDate","DisconnectReason","LastLogonTime","LastLoggedOnUserAccount"};            
            // Selects MAILBOX_ID and LEGACY_EXCHANGE_DN for rows matching SERVER_ID, MANAGED true
            // and DELETED false; only the DN is used to build the command targets.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"));
            Criteria c = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverID, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
            sq.setCriteria(c);
            DataObject mailboxDO = CommonUtil.getPersistence().get(sq);
            ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
            String severity = null;
            NativeException ne = new NativeException();
            // Walks every matching row and keeps its LEGACY_EXCHANGE_DN in query order, so a null
            // DN in a row is passed along as a null array element.
            Iterator<Row> iterator = mailboxDO.getRows("Mailbox");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                mailboxDNArrayList.add((java.lang.String) row.get("LEGACY_EXCHANGE_DN"));
            }
            // Skips the shell call entirely for an empty list, which leaves severity null and lets
            // the else branch record success.
            if (mailboxDNArrayList.size() != 0) {
                String[] mailboxDNCmdArray = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
                // Replaces the NativeException created above so that this shell run starts with an
                // empty error record.
                ne = new NativeException();
                PSNativeHandler.executePSStatisticsCommand(serverName, null, mailboxDNCmdArray, columnList, credentials, callBackObject, ne,emsSnapIn,tabName);
                // Prefers the "PowerShellGathering" severity and falls back to "POWERSHELL" only
                // when the first is null; for example, a null gathering level with a SEVERE
                // POWERSHELL level still marks the run as failed.
                severity = ne.getSeverityLevel("PowerShellGathering")==null?ne.getSeverityLevel("POWERSHELL"):ne.getSeverityLevel("PowerShellGathering");
            } else {
                EmpUtil.log(Level.INFO, "Ems64DataProvider::getMailboxSize - mailboxDNArrayList.size() = 0");
            }            
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String) hash.get("MODULE_NAME");
                String apiName = (String) hash.get("API_NAME");
                String errorCode = (String) hash.get("ERROR_CODE");
                updateStatus(orgID.toString(), moduleName, apiName, errorCode, "1", userName, domainName, serverID.toString(), (String) inputParams.get("CLIENT_NAME"), this.getProviderID().toString());
                retVal = false;
            } else {
                updateStatus(orgID.toString(), null, null, null, "0", userName, domainName, serverID.toString(), null, null);
            }
            EmpUtil.log(Level.INFO, "Ems64DataProvider::getMailboxSize Ends...");
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            // Any other exception also returns false here, unlike getMailboxPermission.
            retVal = false;
            ex.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Collects archive size and state for managed, non-deleted mailboxes on this server that have
     * a non-deleted ArchiveMailbox row. Status "0" is recorded only when at least one archive
     * mailbox was found and no SEVERE error came back, so an empty result records nothing.
     * Non-dependency exceptions are printed and leave the result true.
     */
    @Override
    public boolean getArchiveMailboxSize(Hashtable inputParams) {
        boolean retVal = true;
        try{
            Long serverID = (Long)inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            EmpUtil.log(Level.INFO, "Ems64DataProvider::getArchiveMailboxSize begins for server=> " + serverName);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            String tabName = (String) inputParams.get("TAB_NAME");
            HashMap dependencyInput = new HashMap();
            dependencyInput.put("orgId",orgID);
            dependencyInput.put("serverID",serverID);
            dependencyInput.put("clientName",(String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler("EMC").checkActions("isEMSInstalled",dependencyInput);
            String emsSnapIn = PowerShellUtil.getEmsSnapIn();
            if (isLVSnapIn(emsSnapIn, serverVersion)) {
                EmpUtil.log(Level.INFO,
                        "Ems64DataProvider::getArchiveMailboxSize is skipping because, The server which you are going to collect is other Organization server or Exchange Management Shell is lower version than the server");
                EmpUtil.log(Level.INFO, "Ems SnapIn: " + emsSnapIn);
                return false;
            }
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
            Criteria c = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverID, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
            // This criterion refers to ArchiveMailbox columns, so it relies on the inner join
            // added below being part of the same query.
            c = c.and(new Criteria(Column.getColumn("ArchiveMailbox", "DELETED"),false, QueryConstants.EQUAL));
            sq.setCriteria(c);
            // The variable c is reused for the join condition after the WHERE criteria were
            // already set on the query, so reassigning it does not change those criteria.
            c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"),Column.getColumn("ArchiveMailbox", "MAILBOX_ID"), QueryConstants.EQUAL);
            // An inner join on MAILBOX_ID drops every mailbox without an ArchiveMailbox row, so
            // only mailboxes with archives reach the command.
            Join join1 = new Join("Mailbox", "ArchiveMailbox", c, Join.INNER_JOIN);
            sq.addJoin(join1);
            DataObject mailboxDO = CommonUtil.getPersistence().get(sq);
            ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
            Iterator<Row> iterator = mailboxDO.getRows("Mailbox");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                mailboxDNArrayList.add((java.lang.String) row.get("LEGACY_EXCHANGE_DN"));
            }
            // columnList holds the statistics properties and pipeLinecolList holds properties read
            // from a second pipeline stage; formatData later rewrites ArchiveState and ArchiveGuid
            // from these values.
            String[] columnList = {"TotalItemSize","DisconnectDate","DatabaseName"};
            String[] pipeLinecolList = {"ArchiveState","ArchiveGuid"};
            ne = new NativeException();
            // For an empty list no command runs, but severity is still read from the fresh
            // NativeException below.
            if (mailboxDNArrayList.size() != 0) {
                PSNativeHandler.executePSCommand(serverName, null, mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]), columnList,pipeLinecolList, credentials, callBackObject, ne,emsSnapIn,tabName);
            } else {
                EmpUtil.log(Level.INFO, "PowershellDataProvider::getArchiveMailboxSize mailboxDNArrayList.size()=> 0");
            }
            severity = ne.getSeverityLevel("POWERSHELL");
            if(severity!= null && severity.equals("SEVERE")){
            	Hashtable hash = ne.getCriticalError();
                String moduleName = (String)hash.get("MODULE_NAME");
                String apiName = (String)hash.get("API_NAME");
                String errorCode = (String)hash.get("ERROR_CODE");
                updateStatus(orgID.toString(), moduleName, apiName, errorCode, "1", userName, domainName, serverID.toString(), (String) inputParams.get("CLIENT_NAME"), this.getProviderID().toString());
                retVal = false;
            }else if( mailboxDNArrayList.size() != 0){
                updateStatus(orgID.toString(),null,null,null,"0",userName,domainName,serverID.toString(),null,null);
            }
            EmpUtil.log(Level.INFO, "Ems64DataProvider::getArchiveMailboxSize ends for server=> " + serverName);
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Runs public folder statistics against this server, choosing the command text from the server
     * version. It records status "0" or "1" like the others, and non-dependency exceptions leave
     * the result true.
     */
    @Override
    public boolean getPublicFolderSize(Hashtable inputParams) {
        boolean retVal = true;
        try{
        	EmpUtil.log(Level.INFO, "Ems64DataProvider::getPublicFolderSize begins");
        	Long orgID = (Long)inputParams.get("ORG_ID");
        	String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
        	Long serverID = (Long) inputParams.get("SERVER_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            String tabName = (String) inputParams.get("TAB_NAME");
            HashMap dependencyInput = new HashMap();
            dependencyInput.put("orgId",orgID);
            dependencyInput.put("serverID",serverID);
            dependencyInput.put("clientName",(String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler("EMC").checkActions("isEMSInstalled",dependencyInput);
            String emsSnapIn = PowerShellUtil.getEmsSnapIn();
            EmpUtil.log(Level.INFO, "Ems64DataProvider::getPublicFolderSize serverName->"+serverName);
            EmpUtil.log(Level.INFO, "Ems64DataProvider::getPublicFolderSize userName->"+userName);
            EmpUtil.log(Level.INFO, "Ems64DataProvider::getPublicFolderSize domainName->"+domainName);
            if (isLVSnapIn(emsSnapIn, serverVersion)) {
                EmpUtil.log(Level.INFO,
                        "Ems64DataProvider::getPublicFolderSize is skipping because, The server which you are going to collect is other Organization server or Exchange Management Shell is lower version than the server");
                EmpUtil.log(Level.INFO, "Ems SnapIn: " + emsSnapIn);
                return false;
            }
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            NativeException ne = null;
            String severity = null;
            ne = new NativeException();
            String command = null;
            // getServerVersion is looked up by server name and organization here and up to twice
            // more in the else-if, instead of using the SERVER_VERSION input read above.
            if(ExchangeServerUtil.getServerVersion(serverName,orgID).startsWith("15.")){
                // For a version starting "15." the command omits -Server. For example "15.1.2"
                // gives "Get-PublicFolderStatistics -ResultSize Unlimited".
                command = "Get-PublicFolderStatistics -ResultSize Unlimited";
            } else if(!(ExchangeServerUtil.getServerVersion(serverName,orgID).startsWith("14.0")) && !(ExchangeServerUtil.getServerVersion(serverName,orgID).startsWith("8"))){
                command = "Get-PublicFolderStatistics -Server "+ serverName + " -ResultSize Unlimited";
            }else{
                // Versions starting "14.0" or "8", for example "8.3", get -Server only, with a
                // trailing space and no -ResultSize.
                command = "Get-PublicFolderStatistics -Server "+ serverName + " ";
            }
            // The server name is passed both as the connection server and as the target server
            // argument.
            PSNativeHandler.getPublicFolderSizePS(serverName, null, serverName,command , credentials, callBackObject, ne,emsSnapIn,tabName);
            severity = ne.getSeverityLevel("POWERSHELL");
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String)hash.get("MODULE_NAME");
                String apiName = (String)hash.get("API_NAME");
                String errorCode = (String)hash.get("ERROR_CODE");
                updateStatus(orgID.toString(),moduleName,apiName,errorCode,"1",userName,domainName,serverID.toString(),(String) inputParams.get("CLIENT_NAME"), this.getProviderID().toString());
                retVal = false;
            } else {
                updateStatus(orgID.toString(),null,null,null,"0",userName,domainName,serverID.toString(),null,null);
            }
        	EmpUtil.log(Level.INFO, "Ems64DataProvider::getPublicFolderSize ends->"+retVal);
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }       
        return retVal;
    }

    /**
     * Finds disconnected mailboxes on this server with a single pipeline command rather than a
     * per-mailbox list. It rewrites one error code before recording a SEVERE failure.
     * Non-dependency exceptions leave the result true.
     */
    @Override
    public boolean getOrphanMailboxesData(Hashtable inputParams) {
        boolean retVal = true;
        try{
            Long serverID = (Long)inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            EmpUtil.log(Level.INFO, "Ems64DataProvider::getOrphanMailboxesData begins for server=> " + serverName);
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap dependencyInput = new HashMap();
            dependencyInput.put("orgId",orgID);
            dependencyInput.put("serverID",serverID);
            dependencyInput.put("clientName",(String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler("EMC").checkActions("isEMSInstalled",dependencyInput);
            String emsSnapIn = PowerShellUtil.getEmsSnapIn();
            // The callback and column list are read before the snap-in check, so a skipped server
            // still reaches this point but returns before any command runs.
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            String[] columnList = {"LegacyDN", "ItemCount", "TotalItemSize", "DatabaseName", "DisplayName", "DisconnectDate", "DisconnectReason", "LastLogonTime", "LastLoggedOnUserAccount"};
            if (isLVSnapIn(emsSnapIn, serverVersion)) {
                EmpUtil.log(Level.INFO,
                        "Ems64DataProvider::getOrphanMailboxesData  is skipping because, The server which you are going to collect is other Organization server or Exchange Management Shell is lower version than the server");
                EmpUtil.log(Level.INFO, "Ems SnapIn: " + emsSnapIn);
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
            // The where clause keeps only statistics whose DisconnectDate is not $null, and the
            // select trims each object to the listed properties; the server name is joined into
            // the text as given.
            String command = "Get-MailboxStatistics -server "+serverName+" | where { $_.DisconnectDate -ne $null } "+"| select DisplayName,DatabaseName,DisconnectDate,DisconnectReason,ItemCount,TotalItemSize,LastLoggedOnUserAccount,LegacyDN,LastLogonTime";
            ne = new NativeException();
            // This overload takes a full command string plus columns and no tab name, unlike the
            // DN-array overload used for archives.
            PSNativeHandler.executePSCommand(serverName, null,command, columnList, credentials, callBackObject, ne,emsSnapIn);
            severity = ne.getSeverityLevel("POWERSHELL");
            if(severity!=null && severity.equals("SEVERE")){
            	Hashtable hash = ne.getCriticalError();
				String moduleName = (String)hash.get("MODULE_NAME");
				String apiName = (String)hash.get("API_NAME");
				String errorCode = (String)hash.get("ERROR_CODE");
				// An error code of "402" is stored as "409"; any other code is recorded unchanged.
				// The code must be non-null on a SEVERE error, or equals throws and the catch
				// leaves the result true with no status recorded.
				if( errorCode.equals("402") ){
					errorCode = "409";
				}
				updateStatus(orgID.toString(),moduleName,apiName,errorCode,"1",userName,domainName,serverID.toString(), (String) inputParams.get("CLIENT_NAME"), this.getProviderID().toString());
				retVal=false;
			}else{
				updateStatus(orgID.toString(),null,null,null,"0",userName,domainName,serverID.toString(), null, null);
			}
			EmpUtil.log(Level.INFO, "Ems64DataProvider::getOrphanMailboxesData ends for server=> " + serverName);	
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        }catch (Exception ex) {
            ex.printStackTrace();
        }       
        return retVal;
    }

    /**
     * Fetches creation times only for managed, non-deleted mailboxes on this server whose
     * CREATION_TIME column is compared against null. The shell command is called even when no
     * mailbox matches, with an empty array. Non-dependency exceptions leave the result true.
     */
    @Override
    public boolean getCreationTime(Hashtable inputParams) {
        boolean retVal = true;
        try{
        	EmpUtil.log(Level.INFO, "Ems64DataProvider::getCreationTime starts");
            Long serverID = (Long)inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            EmpUtil.log(Level.FINE, "Ems64DataProvider::getCreationTime begins for server=> " + serverName);        
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            String tabName = (String) inputParams.get("TAB_NAME");
            HashMap dependencyInput = new HashMap();
            dependencyInput.put("orgId",orgID);
            dependencyInput.put("serverID",serverID);
            dependencyInput.put("clientName",(String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler("EMC").checkActions("isEMSInstalled",dependencyInput);
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");

            // The two properties requested per mailbox; formatData turns WhenCreatedUTC from epoch
            // milliseconds into a GMT date string.
            String[] columnList = { "WhenCreatedUTC", "displayName" };
            String emsSnapIn = PowerShellUtil.getEmsSnapIn();
            if (isLVSnapIn(emsSnapIn, serverVersion)) {
                EmpUtil.log(Level.INFO,
                        "Ems64DataProvider::getCreationTime  is skipping because, The server which you are going to collect is other Organization server or Exchange Management Shell is lower version than the server");
                EmpUtil.log(Level.INFO, "Ems SnapIn: " + emsSnapIn);
                return false;
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            sq.addSelectColumn(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"));
            Criteria c = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverID, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
            // The extra criterion compares CREATION_TIME with null, narrowing the set to rows
            // without a stored creation time so that repeated runs ask only for the rest.
            c = c.and(new Criteria(Column.getColumn("Mailbox", "CREATION_TIME"), null, QueryConstants.EQUAL));
            sq.setCriteria(c);
            DataObject mailboxDO = CommonUtil.getPersistence().get(sq);
            ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            String severity = null;
            NativeException ne = null;
            Iterator<Row> iterator = mailboxDO.getRows("Mailbox");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                mailboxDNArrayList.add((java.lang.String) row.get("LEGACY_EXCHANGE_DN"));
            }
            // Built even when the list is empty, so the handler receives a zero-length array
            // rather than being skipped.
            String[] mbxarray = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
            ne = new NativeException();
            PSNativeHandler.executePSCreationCommand(serverName, null,mbxarray, columnList, credentials, callBackObject, ne,emsSnapIn,tabName);
            severity = ne.getSeverityLevel("POWERSHELL");
            if(severity!= null && severity.equals("SEVERE")){
            	Hashtable hash = ne.getCriticalError();
            	String moduleName = (String)hash.get("MODULE_NAME");
            	String apiName = (String)hash.get("API_NAME");
            	String errorCode = (String)hash.get("ERROR_CODE");
                updateStatus(orgID.toString(),moduleName,apiName,errorCode,"1",userName,domainName,serverID.toString(), (String) inputParams.get("CLIENT_NAME"), this.getProviderID().toString());
                retVal = false;
            }else {
                updateStatus(orgID.toString(), null, null, null, "0", userName, domainName, serverID.toString(), null, null);
            }
			EmpUtil.log(Level.FINE, "Ems64DataProvider::getCreationTime ends for server=> " + serverName);	
        } catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }       
        return retVal;
    }
    /**
     * Looks up the PROVIDER_ID of the Providers row named "EMS64" on every call. It returns 0 when
     * no row matches or when the lookup throws. Callers turn it into a string for the dependency
     * and status maps.
     */
    @Override
    public Long getProviderID() {
        Long retVal = 0L;
        try{
            Criteria c1 = new Criteria(Column.getColumn("Providers", "PROVIDER_NAME"), "EMS64", QueryConstants.EQUAL);
            DataObject dao = CommonUtil.getPersistence().get("Providers", c1);
            // getRow returns the first Providers row of the result; a missing row leaves the 0
            // default in place.
            Row row = dao.getRow("Providers");
            if (row != null) {
                retVal = (Long) row.get("PROVIDER_ID");
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
    /**
     * Normalises one result record in place. Each known key present is replaced by a typed or
     * reformatted value, and several keys may be handled in the same call. The steps run in a
     * fixed order inside one try, so the first conversion that throws, such as a non-numeric
     * count, leaves that key and every later key in its raw form. Keys the method does not know
     * pass through untouched.
     */
    @Override
    public void formatData(Hashtable data) {
        try {
            // The literal "unlimited" is left as text; any other size string is converted to a
            // byte count by DataCollectionUtil and stored as a Long.
            if(data.get("TotalItemSize")!= null && !data.get("TotalItemSize").equals("unlimited")){
            	 String pwrSize = (String)data.get("TotalItemSize");
                 Long bytesValue = DataCollectionUtil.getTotalItemSizeInBytes(pwrSize);
                 data.put("TotalItemSize", bytesValue);
            }if(data.get("ArchiveGuid") != null){
                 String pwrGuid = (String)data.get("ArchiveGuid");
                 // The GUID is wrapped in braces and upper-cased; for example "ab12-cd34" becomes
                 // "{AB12-CD34}".
                 String actualValue = "{"+pwrGuid+"}";
                 data.put("ArchiveGuid",actualValue.toUpperCase());
            }if(data.get("ArchiveState") != null){
                 String pwrState = (String)data.get("ArchiveState");
                 // The empty string and "Local" both become "Local", "HostedPending" becomes
                 // "Cloud-based archive pending", "None" in any case yields null, and every other
                 // value becomes "Cloud-based archive".
                 if(pwrState.equals("") || pwrState.equals("Local")){
                     pwrState = "Local";
                     }else if(pwrState.equals("HostedPending")){
                         pwrState = "Cloud-based archive pending";
                     }else if(pwrState.equalsIgnoreCase("None")){
                         pwrState=null;
                     }else
                     pwrState = "Cloud-based archive";
                 data.put("ArchiveState",pwrState);
            }if(data.get("ItemCount") != null){
                String strCount = (String)data.get("ItemCount");
                // ItemCount arrives as text and is stored as a Long; a value with separators or
                // spaces would throw and stop the remaining conversions.
                data.put("ItemCount",Long.parseLong(strCount));
            }if(data.get("ParentPath")!=null) {
                // The folder type label comes from the resource bundle. It defaults to the IPM
                // label and switches to the non-IPM label when ParentPath starts with
                // "\NON_IPM_SUBTREE".
                ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                String folderType = rb.getString("erp.taskScheduling.publicFolderProperties.ipm_folder_type");
                String parentPath = (String)data.get("ParentPath");
                if(parentPath.startsWith("\\NON_IPM_SUBTREE")) {
                    folderType = rb.getString("erp.taskScheduling.publicFolderProperties.non_ipm_folder_type");
                }
                data.put("folderType",folderType);
            }if(data.get("EntryID")!=null){
            	   String pfEntryID = (String)data.get("EntryID");
                   // Stores characters 44 through 87 of EntryID under a new "sourcekey" key and
                   // keeps EntryID as it was; an ID shorter than 88 characters throws here.
                   data.put("sourcekey", pfEntryID.substring(44, 88));
            }if(data.get("messagesize")!=null){
                String pwrSize = (String)data.get("messagesize");
                // Takes the text between the first "(" and the character before "bytes", then
                // strips commas. For example "1.5 MB (1,572,864 bytes)" gives "1,572,864" and then
                // 1572864.
                String actualValue = pwrSize.substring(pwrSize.indexOf("(")+1, pwrSize.indexOf("bytes")-1);
                String bytesValue = actualValue.replaceAll(",", "");
                data.put("messagesize",Long.parseLong(bytesValue));
            }if(data.get("messagecount") != null){
                String strCount = (String)data.get("messagecount");
                data.put("messagecount",Long.parseLong(strCount));
            }if(data.get("DisconnectDate") != null && !data.get("DisconnectDate").toString().isEmpty()){
            	// DisconnectDate is treated as epoch milliseconds and rendered as "yyyy-MM-dd
            	// HH:mm:ss" in GMT; for example "0" becomes "1970-01-01 00:00:00". An empty string
            	// is left as it is.
            	Long logonTime = Long.parseLong((String)data.get("DisconnectDate"));
            	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            	simpleDateFormat.setTimeZone(new java.util.SimpleTimeZone(0, "GMT"));
            	java.util.Date crD = new java.util.Date(logonTime);
            	data.put("DisconnectDate", simpleDateFormat.format(crD));
            }if(data.get("LastLogonTime") != null && (!data.get("LastLogonTime").toString().isEmpty() && !data.get("LastLogonTime").toString().equalsIgnoreCase("0000-00-00 00:00:00")) ){
            	Long logonTime = Long.parseLong((String)data.get("LastLogonTime"));
            	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            	simpleDateFormat.setTimeZone(new java.util.SimpleTimeZone(0, "GMT"));
            	java.util.Date crD = new java.util.Date(logonTime);
            	data.put("LastLogonTime", simpleDateFormat.format(crD));
            }if(data.get("lastmodifiedtime") != null && !data.get("lastmodifiedtime").toString().isEmpty()){
            	Long modTime = Long.parseLong((String)data.get("lastmodifiedtime"));
            	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            	simpleDateFormat.setTimeZone(new java.util.SimpleTimeZone(0, "GMT"));
            	java.util.Date crD = new java.util.Date(modTime);
            	data.put("lastmodifiedtime", simpleDateFormat.format(crD));
            }if(data.get("LastModificationTime") != null && !data.get("LastModificationTime").toString().isEmpty()){
                Long modTime = Long.parseLong((String)data.get("LastModificationTime"));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(new java.util.SimpleTimeZone(0, "GMT"));
                java.util.Date crD = new java.util.Date(modTime);
                data.put("LastModificationTime", simpleDateFormat.format(crD));
            } if(data.get("WhenCreatedUTC") != null && !data.get("WhenCreatedUTC").toString().isEmpty()){
            	Long creationTime = Long.parseLong((String)data.get("WhenCreatedUTC"));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(new java.util.SimpleTimeZone(0, "GMT"));
                java.util.Date crD = new java.util.Date(creationTime);
                data.put("WhenCreatedUTC", simpleDateFormat.format(crD));
            }if(data.get("Replicas") != null){
                ArrayList<Long> replicaserverlist = new ArrayList<Long>();
                String replicaString = (String)data.get("Replicas");
                StringTokenizer  replicaTokens= new StringTokenizer(replicaString,";");
                // ORG_ID must already be present in the record as a Long for the per-organization
                // map lookup below.
                Long orgID = (Long)data.get("ORG_ID");
                // The token count is read once before the loop, so the loop runs exactly that many
                // nextToken calls.
                int count = replicaTokens.countTokens();
                for(int i = 0; i<count;i++){
                    String value = replicaTokens.nextToken().trim();
                    String[] valueArray = value.split("\\\\");
                    String pfDataBase = valueArray[valueArray.length-1];
                    // The map is fetched inside the loop on every token for the same organization.
                    ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgID);
                    Long serverID = (Long)exchObjMap.getPublicStoreNameServerIDMap().get(pfDataBase);
                    replicaserverlist.add(serverID);
                }
                data.put("Replicas",replicaserverlist);
            }if(data.get("BookingWindowInDays") != null)
            {
            	// The four booking limits below are each parsed from text to Long in the same way;
            	// a blank or decimal value would throw and stop the remaining conversions.
            	String bookingwindow=(String)data.get("BookingWindowInDays");
            	data.put("BookingWindowInDays", Long.parseLong(bookingwindow));
            }if(data.get("MaximumDurationInMinutes") != null)
            {
            	String maximumduration=(String)data.get("MaximumDurationInMinutes");
            	data.put("MaximumDurationInMinutes", Long.parseLong(maximumduration));
            }if(data.get("MaximumConflictInstances") != null)
            {
            	String maximumconflictinstances=(String)data.get("MaximumConflictInstances");
            	data.put("MaximumConflictInstances", Long.parseLong(maximumconflictinstances));
            }if(data.get("ConflictPercentageAllowed") != null)
            {
            	String conflictpercentagesallowed=(String)data.get("ConflictPercentageAllowed");
            	data.put("ConflictPercentageAllowed", Long.parseLong(conflictpercentagesallowed));
            }if(data.get("roomcapacity") != null)
            {
            	// The key is lower-case "roomcapacity", so a differently cased key is not
            	// converted.
            	String roomcapacity=(String)data.get("roomcapacity");
            	data.put("roomcapacity", Long.parseLong(roomcapacity));
            }if(data.get("UniqueID") != null)
            {
            	// UniqueID gets the same 44-to-88 slice as EntryID and also writes "sourcekey";
            	// when both keys are present the UniqueID slice is written last and wins.
            	String pfEntryID=(String)data.get("UniqueID");
            	data.put("sourcekey",pfEntryID.substring(44, 88));
            }if(data.get("Deny") != null)
            {
            	String deny = (String)data.get("Deny");
            	// Deny and IsInherited text values are replaced by the IDs
            	// MailboxPermUtil.getBooleanID returns for them.
            	data.put("Deny",MailboxPermUtil.getBooleanID(deny));
            }if(data.get("IsInherited") != null)
            {
            	String isInherited = (String)data.get("IsInherited");
            	data.put("IsInherited",MailboxPermUtil.getBooleanID(isInherited));
            }if(data.get("AccessRights") != null)
            {
                String accessRights = (String)data.get("AccessRights");
                // The trimmed AccessRights text is replaced by its RIGHTS_ID from the
                // PFAdminRights table, looked up through its RIGHTS column.
                data.put("AccessRights",MailboxPermUtil.getPrimaryID("PFAdminRights", "RIGHTS_ID", "RIGHTS", accessRights.trim()));
            }if(data.get("clientAccessRights") != null ){
                    ArrayList accRightsId = new ArrayList();
                    String cAccessRights = (String)data.get("clientAccessRights");
                    ArrayList<String> alAccessRights;
                    // A single "-" means no client rights and yields an empty ID list. Otherwise
                    // the ";"-separated rights are each trimmed and resolved to a RIGHTS_ID in
                    // PFClientRights; for example "ReadItems; CreateItems" gives two lookups.
                    if(cAccessRights.equals("-")) {
                        alAccessRights = new ArrayList<String>();
                    } else {
                        alAccessRights = new ArrayList<String>(Arrays.asList(cAccessRights.split(";")));
                    }
                    for(String right : alAccessRights) {
                        accRightsId.add(MailboxPermUtil.getPrimaryID("PFClientRights", "RIGHTS_ID", "RIGHTS", right.trim()));
                }
                data.put("clientAccessRights",accRightsId);
            }if(data.get("isIPM") != null){
                ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                String folderType = rb.getString("erp.taskScheduling.publicFolderProperties.ipm_folder_type");
                // isIPM must already be a Boolean rather than text, and false selects the non-IPM
                // label. This step runs after the ParentPath step, so when both keys are present
                // its folderType is the one kept.
                Boolean isIPM = (Boolean)data.get("isIPM");
                if(!isIPM){
                    folderType = rb.getString("erp.taskScheduling.publicFolderProperties.non_ipm_folder_type");
                }
                data.put("folderType",folderType);
            }if(data.get("STARTTIME") != null && (!data.get("STARTTIME").toString().isEmpty() || data.get("STARTTIME").toString().equalsIgnoreCase("0000-00-00 00:00:00")) ){
            	Long startTime = Long.parseLong((String)data.get("STARTTIME"));
            	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            	simpleDateFormat.setTimeZone(new java.util.SimpleTimeZone(0, "GMT"));
            	java.util.Date crD = new java.util.Date(startTime);
            	data.put("STARTTIME", simpleDateFormat.format(crD));
            }if(data.get("ENDTIME") != null && (!data.get("ENDTIME").toString().isEmpty() || data.get("ENDTIME").toString().equalsIgnoreCase("0000-00-00 00:00:00")) ){
            	Long endTime = Long.parseLong((String)data.get("ENDTIME"));
            	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            	simpleDateFormat.setTimeZone(new java.util.SimpleTimeZone(0, "GMT"));
            	java.util.Date crD = new java.util.Date(endTime);
            	data.put("ENDTIME", simpleDateFormat.format(crD));
            }
        }
        catch (Exception e) {
		e.printStackTrace();
        }
    }

    /**
     * Returns false without collecting anything; this provider gathers no room usage.
     */
    @Override
    public boolean getRoomUsage(Hashtable inputParams) {
         return false;
    }
    
    /**
     * Collects inbox rules for every managed, non-deleted mailbox in the whole organization, not
     * only on this server. No command runs when the organization has no such mailbox, and then
     * status "0" is recorded. Any exception returns false.
     */
    @Override
    public boolean getInboxRuleData(Hashtable inputParams) {
        boolean retVal = true;
        boolean isCollected = false;
        try{
            Long serverID = (Long)inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);          
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap dependencyInput = new HashMap();
            dependencyInput.put("orgId",orgID);
            dependencyInput.put("serverID",serverID);
            dependencyInput.put("clientName",(String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler("EMC").checkActions("isEMSInstalled",dependencyInput);
            String emsSnapIn = PowerShellUtil.getEmsSnapIn();
            if (isLVSnapIn(emsSnapIn, serverVersion)) {
                EmpUtil.log(Level.INFO,
                        "Ems64DataProvider::getInboxRuleData is skipping because, The server which you are going to collect is other Organization server or Exchange Management Shell is lower version than the server");
                EmpUtil.log(Level.INFO, "Ems SnapIn: " + emsSnapIn);
                return false;
            }
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            String[] columnList = {"Identity", "Enabled", "ForwardTo","RedirectTo"};            
            SelectQuery rq = new SelectQueryImpl(Table.getTable("Mailbox"));
            rq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            rq.addSelectColumn(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"));
            // This query filters on ORG_ID rather than SERVER_ID, so mailboxes hosted on other
            // servers of the organization are included.
            Criteria c = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgID, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
            rq.setCriteria(c);
            DataObject mailboxDO = CommonUtil.getPersistence().get(rq);
            ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
			String severity = null;
			Iterator<Row> inbxIterator = mailboxDO.getRows("Mailbox");
            while (inbxIterator.hasNext()) {
                Row row = inbxIterator.next();
                mailboxDNArrayList.add((java.lang.String) row.get("LEGACY_EXCHANGE_DN"));
            }
            NativeException ne = new NativeException();
            if( mailboxDNArrayList.size() != 0 ){
    			String[] mbxarray = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
    	        Properties credentials = new Properties();
    	        if (userName != null) {
    	            credentials.put("USER_NAME", userName);
    	            credentials.put("DOMAIN_NAME", domainName);
    	            credentials.put("PASSWORD", password);
    	        }
    	        // A return value of 1 sets isCollected, which is used only in the log message
    	        // below; the status recorded depends on severity alone.
    	        int res = PSNativeHandler.getInboxRulesPS(mbxarray, serverName, null, columnList, credentials, callBackObject, ne,emsSnapIn);
    	        isCollected = ((res == 1) ? true:false);
    			severity = ne.getSeverityLevel("POWERSHELL");
    			if(severity==null || isCollected ){
    				EmpUtil.log(Level.INFO,"Data collected for this org. so breaking from loop. isCollected : "+isCollected+" & severity = "+severity);
    			}
    		}            
            if(severity!= null && severity.equals("SEVERE")){
            	Hashtable hash = ne.getCriticalError();
            	String moduleName = (String)hash.get("MODULE_NAME");
            	String apiName = (String)hash.get("API_NAME");
            	String errorCode = (String)hash.get("ERROR_CODE");
                updateStatus(orgID.toString(),moduleName,apiName,errorCode,"1",userName,domainName,serverID.toString(), (String) inputParams.get("CLIENT_NAME"), this.getProviderID().toString());
                retVal = false;
            }else {
                updateStatus(orgID.toString(), null, null, null, "0", userName, domainName, serverID.toString(), null, null);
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
     * Both the provider name and the dependency type are reported as "POWERSHELL", which is also
     * the handler updateStatus reports to.
     */
    @Override
    public String getProviderName() {
        return "POWERSHELL" ;
    }

    @Override
    public String getDependencyType() {
        return "POWERSHELL";
    }

    /**
     * Returns false without collecting anything; mailbox folder listing is not gathered here.
     */
    @Override
    public boolean getMailboxFolder(Hashtable inputParams) {
        return false;
    }

    /**
     * Returns false without collecting anything; public folder content is not gathered here.
     */
    @Override
    public boolean getPublicFolderContent(Hashtable inputParams) {
        return false;
    }

	/**
	 * Returns false without collecting anything; mailbox content is not gathered here.
	 */
	@Override
	public boolean getMailboxContent (Hashtable inputParams) {
		 return false;
	 }

    public boolean getPublicFolderReplicas(Hashtable inputParams) {
        return false;
    }

     /**
      * Returns false without collecting anything; message age data is not gathered here.
      */
     @Override
    public boolean getAgeOfMessage(Hashtable inputParams) {
        return false;
    }

    /**
     * Returns false without collecting anything; volume data is not gathered here.
     */
    @Override
    public boolean getVolume(Hashtable inputParams) {
        return false;
    }

    /**
     * Returns false without collecting anything; mail response time is not gathered here.
     */
    @Override
    public boolean getMailRespTime(Hashtable inputParams) {
        return false;
    }

    /**
     * Returns true, which makes every collector skip the server, only when the snap-in name ends
     * with "Admin" and the first dot-separated part of serverVersion is 14 or more. For example
     * "…Admin" with "14.3.123" gives 14 ≥ 14, so true, while "8.3.0" gives false. A null version
     * or a non-numeric first part throws, and the caller's catch handles it.
     */
    private boolean isLVSnapIn(String psSnapIn,String serverVersion){
    	boolean retVal = false;
    	String[] serverVersionParts = serverVersion.split("\\.");
    	if(psSnapIn.endsWith("Admin")&&Long.parseLong(serverVersionParts[0])>=14){
    		retVal = true;
    	}
    	return retVal;
    }
    
    /**
     * Packs the ten values into a string map and hands it to the "POWERSHELL" dependency handler.
     * Collectors pass status "1" with error details, client name and provider ID on a SEVERE
     * failure. On success they pass "0" with the error, client and provider fields null.
     */
    private void updateStatus(String orgId,String moduleName,String apiName,String errorCode,String status,String userName,String domainName,String serverId,String clientName,String providerId){
    	HashMap<String,String> inputs = new HashMap<String,String>();
    	inputs.put("orgId",orgId);
    	inputs.put("moduleName",moduleName);
    	inputs.put("apiName",apiName);
    	inputs.put("errorCode",errorCode);
    	inputs.put("status",status);
    	inputs.put("userName",userName);
    	inputs.put("domainName",domainName);
    	inputs.put("serverId",serverId);
    	inputs.put("clientName",clientName);
    	inputs.put("providerId",providerId);
    	DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
    }
    
	/**
	 * Reads auto-reply settings by giving the shell handler a table template instead of a mailbox
	 * array, so the handler picks its own targets from the Mailbox table. Non-dependency
	 * exceptions leave the result true.
	 */
	@Override
	public boolean getMailboxAutoReply(Hashtable inputParams) {
		boolean retVal = true;
		try{
			EmpUtil.log(Level.INFO, "Ems64DataProvider - getMailboxAutoReply() Starts..");
			Long serverID = (Long) inputParams.get("SERVER_ID");
            Long orgID = (Long) inputParams.get("ORG_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);           
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap dependencyInput = new HashMap();
            dependencyInput.put("orgId",orgID);
            dependencyInput.put("serverID",serverID);
            dependencyInput.put("clientName",(String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler("EMC").checkActions("isEMSInstalled",dependencyInput);
            String emsSnapIn = PowerShellUtil.getEmsSnapIn();
            if (isLVSnapIn(emsSnapIn, serverVersion)) {
                EmpUtil.log(Level.INFO,
                        "Ems64DataProvider::getMailboxAutoReply is skipping because, The server which you are going to collect is other Organization server or Exchange Management Shell is lower version than the server");
                EmpUtil.log(Level.INFO, "Ems SnapIn: " + emsSnapIn);
                return false;
            }
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            String[] columnList = {"AutoReplyState","EndTime","ExternalAudience","StartTime","Identity"};
            // The template names the table, the column to read, a criteria string and an ordering;
            // the criteria refer to columns through a "tableName." prefix.
            HashMap templateValues = new HashMap();
            templateValues.put("TableName","Mailbox");
            templateValues.put("TableColumn", "LEGACY_EXCHANGE_DN");
            // Boolean literals come from DBUtil.getDBBooleanValue, and the server ID is appended
            // as a number. For example server 5 gives "...MANAGED=<true literal> and
            // tableName.SERVER_ID=5".
            templateValues.put("TableCriteria","tableName.DELETED="+DBUtil.getDBBooleanValue("false")+" and tableName.MANAGED="+DBUtil.getDBBooleanValue("true")+" and tableName.SERVER_ID="+serverID);
            // Ordering by MAILBOX_ID gives the handler a stable target order across runs.
            templateValues.put("OrderByColumns","tableName.MAILBOX_ID");
            String command = "Get-MailboxAutoReplyConfiguration ";
            // A new DataCollectionUtil instance is passed as the source object that
            // executePSArrayCommand works with alongside the template.
            DataCollectionUtil sourceObject = new DataCollectionUtil();
            NativeException ne = null;
            String severity = null;
            ne = new NativeException();			
			EmpUtil.log(Level.INFO, "Ems64DataProvider::getMailboxAutoReply connectionServerName and serverName are same - " + serverName);
			PSNativeHandler.executePSArrayCommand(serverName, null, command, columnList, credentials, callBackObject, ne, templateValues, sourceObject,emsSnapIn);
			severity = ne.getSeverityLevel("POWERSHELL");
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String)hash.get("MODULE_NAME");
                String apiName = (String)hash.get("API_NAME");
                String errorCode = (String)hash.get("ERROR_CODE");
                updateStatus(orgID.toString(), moduleName, apiName, errorCode, "1", userName, domainName, serverID.toString(), (String) inputParams.get("CLIENT_NAME"), this.getProviderID().toString());
                retVal = false;
            } else {
                updateStatus(orgID.toString(), null, null, null, "0", userName, domainName, serverID.toString(), null, null);
            }
            EmpUtil.log(Level.INFO, "Ems64DataProvider - getMailboxAutoReply() ends");
		} catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Collects public folder administrative permissions for this server. The handler receives the
	 * server name twice, as the connection server and as the target, plus the version string.
	 * Non-dependency exceptions leave the result true.
	 */
	@Override
	public boolean getPFAdminPermission (Hashtable inputParams) {
		boolean retVal = true;
		try{
			EmpUtil.log(Level.INFO, "Ems64DataProvider - getPFAdminPermission() begins");
			Long serverID = (Long) inputParams.get("SERVER_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            Long orgID = (Long) inputParams.get("ORG_ID");
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap dependencyInput = new HashMap();
            dependencyInput.put("orgId",orgID);
            dependencyInput.put("serverID",serverID);
            dependencyInput.put("clientName",(String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler("EMC").checkActions("isEMSInstalled",dependencyInput);
            String emsSnapIn = PowerShellUtil.getEmsSnapIn();
            if (isLVSnapIn(emsSnapIn, serverVersion)) {
                EmpUtil.log(Level.INFO,
                        "Ems64DataProvider::getPFAdminPermission is skipping because, The server which you are going to collect is other Organization server or Exchange Management Shell is lower version than the server");
                EmpUtil.log(Level.INFO, "Ems SnapIn: " + emsSnapIn);
                return false;
            }
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            // formatData converts the Deny, IsInherited and AccessRights values of these rows into
            // IDs.
            String[] columnList = {"Identity","User","AccessRights","Deny","IsInherited"};
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            NativeException ne = null;
            String severity = null;
            ne = new NativeException();
            PSNativeHandler.executePFAdminPermissionPS(serverName, null, serverName, serverVersion,columnList, credentials, callBackObject, ne,emsSnapIn);			
            severity = ne.getSeverityLevel("POWERSHELL");
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String)hash.get("MODULE_NAME");
                String apiName = (String)hash.get("API_NAME");
                String errorCode = (String)hash.get("ERROR_CODE");
                updateStatus(orgID.toString(),moduleName,apiName,errorCode,"1",userName,domainName,serverID.toString(),(String) inputParams.get("CLIENT_NAME"), this.getProviderID().toString());
                retVal = false;
            } else {
                updateStatus(orgID.toString(),null,null,null,"0",userName,domainName,serverID.toString(),null,null);
            }
			EmpUtil.log(Level.INFO, "Ems64DataProvider - getPFAdminPermission() - retVal : " + retVal);
			EmpUtil.log(Level.INFO, "Ems64DataProvider - getPFAdminPermission() ends");
		} catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Collects public folder client permissions the same way as the admin permissions, with its
	 * own column names. Non-dependency exceptions leave the result true.
	 */
	@Override
	public boolean getPFClientPermission (Hashtable inputParams) {
		boolean retVal = true;
		try{
			EmpUtil.log(Level.INFO, "Ems64DataProvider - getPFClientPermission() begins");
			Long serverID = (Long) inputParams.get("SERVER_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            Long orgID = (Long) inputParams.get("ORG_ID");
            String domainName = (String) inputParams.get("DOMAIN_NAME");
            String userName = (String) inputParams.get("USER_NAME");
            String password = (String) inputParams.get("PASSWORD");
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap dependencyInput = new HashMap();
            dependencyInput.put("orgId",orgID);
            dependencyInput.put("serverID",serverID);
            dependencyInput.put("clientName",(String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler("EMC").checkActions("isEMSInstalled",dependencyInput);
            String emsSnapIn = PowerShellUtil.getEmsSnapIn();
            if(isLVSnapIn(emsSnapIn,serverVersion)){
            	EmpUtil.log(Level.INFO, "Ems64DataProvider::getPFClientPermission is skipping because, The server which you are going to collect is other Organization server or Exchange Management Shell is lower version than the server");
            	EmpUtil.log(Level.INFO, "Ems SnapIn: "+emsSnapIn);
            	return false;
            }
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            // The "client" prefix keeps these keys apart from the admin permission keys, and
            // formatData splits clientAccessRights into a list of RIGHTS_IDs.
            String[] columnList = {"clientIdentity","clientUser","clientAccessRights"};
            Properties credentials = new Properties();
            if (userName != null) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", domainName);
                credentials.put("PASSWORD", password);
            }
            NativeException ne = null;
            String severity = null;
            ne = new NativeException();
            PSNativeHandler.executePFClientPermissionPS(serverName, null, serverName, serverVersion, columnList, credentials, callBackObject, ne,emsSnapIn);
            severity = ne.getSeverityLevel("POWERSHELL");
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String)hash.get("MODULE_NAME");
                String apiName = (String)hash.get("API_NAME");
                String errorCode = (String)hash.get("ERROR_CODE");
                updateStatus(orgID.toString(),moduleName,apiName,errorCode,"1",userName,domainName,serverID.toString(),(String) inputParams.get("CLIENT_NAME"), this.getProviderID().toString());
                retVal = false;
            } else {
                updateStatus(orgID.toString(),null,null,null,"0",userName,domainName,serverID.toString(),null,null);
            }
            EmpUtil.log(Level.INFO, "Ems64DataProvider - getPFClientPermission() - retVal : " + retVal);
			EmpUtil.log(Level.INFO, "Ems64DataProvider - getPFClientPermission() ends");
		} catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Returns false without collecting anything; unread mail counts are not gathered here.
	 */
	@Override
	public boolean getUnreadMails(Hashtable inputParams) {
        return false;
	}

	/**
	 * Collects room or resource booking settings for managed, non-deleted mailboxes in the whole
	 * organization whose RECIPIENT_TYPE_DETAILS equals the type argument. The shell call runs even
	 * when no mailbox matches. Non-dependency exceptions leave the result true.
	 */
	@Override
	public boolean getRoomDetails(Hashtable inputParams,int type) {
		boolean retVal = true;
		try{
			EmpUtil.log(Level.INFO, "Ems64DataProvider::getRoomDetails begins");
			Long orgID = (Long) inputParams.get("ORG_ID");
			String domainName = (String) inputParams.get("DOMAIN_NAME");
		    String userName = (String) inputParams.get("USER_NAME");
		    String password = (String) inputParams.get("PASSWORD");
			Long serverID = (Long) inputParams.get("SERVER_ID");
            String serverName = ExchangeServerUtil.getServerName(serverID);
            String serverVersion = (String) inputParams.get("SERVER_VERSION");
            HashMap dependencyInput = new HashMap();
            dependencyInput.put("orgId",orgID);
            dependencyInput.put("serverID",serverID);
            dependencyInput.put("clientName",(String) inputParams.get("CLIENT_NAME"));
            dependencyInput.put("providerId",this.getProviderID().toString());
            DependencyChecker.getInstance().getHandler("EMC").checkActions("isEMSInstalled",dependencyInput);
            String emsSnapIn = PowerShellUtil.getEmsSnapIn();
            EmpUtil.log(Level.INFO, "Ems64DataProvider::getroomdetails serverName->"+serverName);
    	    EmpUtil.log(Level.INFO, "Ems64DataProvider::getroomdetails userName->"+userName);
    	    EmpUtil.log(Level.INFO, "Ems64DataProvider::getroomdetails domainName->"+domainName);
			if(isLVSnapIn(emsSnapIn,serverVersion)){
				EmpUtil.log(Level.INFO, "Ems64DataProvider::getroomdetails  is skipping because, The server which you are going to collect is other Organization server or Exchange Management Shell is lower version than the server");
				EmpUtil.log(Level.INFO, "Ems SnapIn: "+emsSnapIn);
				return false;
			}
            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
            SelectQuery rq = new SelectQueryImpl(Table.getTable("Mailbox"));
            rq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            rq.addSelectColumn(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"));
            Criteria c = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgID, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
            // The int type is compared directly with RECIPIENT_TYPE_DETAILS, so the caller chooses
            // which recipient kind is collected.
            c = c.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), type, QueryConstants.EQUAL));
            rq.setCriteria(c);
            DataObject mailboxDO = CommonUtil.getPersistence().get(rq);
            ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
			Iterator<Row> rmiterator = mailboxDO.getRows("Mailbox");
            while (rmiterator.hasNext()) {
                Row row = rmiterator.next();
                mailboxDNArrayList.add((java.lang.String) row.get("LEGACY_EXCHANGE_DN"));
            }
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
            // Several of these settings, such as BookingWindowInDays and MaximumConflictInstances,
            // are later parsed to Long by formatData.
            String[] columnList = {"Identity","BookingWindowInDays","MaximumDurationInMinutes","MaximumConflictInstances","ConflictPercentageAllowed","AutomateProcessing","AllowConflicts","AllowRecurringMeetings","ScheduleOnlyDuringWorkHours","DeleteAttachments","DeleteComments","DeleteSubject","DeleteNonCalendarItems","AddOrganizerToSubject"};
            ne = new NativeException();
            // Passes the mailbox array, the server name as both connection and target, and the
            // version string.
            PSNativeHandler.getRoomdetailsPS(mbxarray,serverName, null, serverName,serverVersion, credentials, callBackObject, ne, columnList,emsSnapIn);
            severity = ne.getSeverityLevel("POWERSHELL");
            if (severity != null && severity.equals("SEVERE")) {
                Hashtable hash = ne.getCriticalError();
                String moduleName = (String)hash.get("MODULE_NAME");
                String apiName = (String)hash.get("API_NAME");
                String errorCode = (String)hash.get("ERROR_CODE");
                updateStatus(orgID.toString(),moduleName,apiName,errorCode,"1",userName,domainName,serverID.toString(),(String) inputParams.get("CLIENT_NAME"), this.getProviderID().toString());
                retVal = false;
            } else {
                updateStatus(orgID.toString(),null,null,null,"0",userName,domainName,serverID.toString(),null,null);
            }
			EmpUtil.log(Level.INFO, "Ems64DataProvider::getRoomDetails ends->"+retVal);
		} catch (DependencyException ex) {
            retVal = false;
            ex.printStackTrace();
        } catch (Exception ex) {
			ex.printStackTrace();
		}	
		return retVal;
	}
/************************************* Cpu Usage ******************************************/
    @Override
    public boolean getCpuUsage(PowerShellCommand psCmd) {
        // Returns false for every command; CPU usage is not gathered by this provider.
        return false;
    }


	/**
	 * Collects folder permissions for the mailboxes listed by ID in the input, limited to the
	 * folders named in the stored text input when one is given. Mailbox IDs are resolved to
	 * addresses before the snap-in check runs. Non-dependency exceptions leave the result true.
	 */
	@Override
	public boolean getMailboxFolderPermission(Hashtable inputParams) {
		 boolean retVal = true;
	        try {
	            EmpUtil.log(Level.INFO, "Ems64DataProvider - getMailboxFolderPermission() begins");
	            Long serverID = (Long) inputParams.get("SERVER_ID");
	            String serverName = ExchangeServerUtil.getServerName(serverID);
	            Long orgID = (Long) inputParams.get("ORG_ID");
	            String domainName = (String) inputParams.get("DOMAIN_NAME");
	            String userName = (String) inputParams.get("USER_NAME");
	            String password = (String) inputParams.get("PASSWORD");
	            String serverVersion = (String) inputParams.get("SERVER_VERSION");
	            Long inputDataId = (Long)inputParams.get("INPUT_DATA_ID");
	            // MAILBOX_ID_LIST must be present; a null list throws at the iterator below and
	            // the catch leaves the result true.
	            ArrayList<Long> mailboxIDs = (ArrayList) inputParams.get("MAILBOX_ID_LIST");
	            HashMap dependencyInput = new HashMap();
	            dependencyInput.put("orgId", orgID);
	            dependencyInput.put("serverID", serverID);
	            // This dependency check receives only orgId and serverID, without client name or
	            // provider ID.
	            DependencyChecker.getInstance().getHandler("EMC").checkActions("isEMSInstalled", dependencyInput);
	            NativeListener callBackObject = (NativeListener) inputParams.get("CALLBACK_OBJ");
	            String[] columnList = {"FolderName", "User", "AccessRights"};
	            ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
	            String dataSources = "";
	            // Joins the IDs with commas and no trailing comma; for example [3, 7, 9] becomes
	            // "3,7,9", and an empty list gives "".
	            for (Iterator<Long> it = mailboxIDs.iterator(); it.hasNext();) {
	                dataSources = dataSources + String.valueOf(it.next());
	                if (it.hasNext()) {
	                    dataSources = dataSources + ",";
	                }
	            }	            
	            // The joined ID string is resolved by CustomReport into the mailbox values used as
	            // command targets, replacing the empty list created above.
	            mailboxDNArrayList = CustomReport.getMbxEmailfromID(dataSources);
	            EmpUtil.log(Level.INFO, "Ems64DataProvider::getMailboxFolderPermission() - Number of mailboxes initially:"+mailboxDNArrayList.size());
	            String[] mailboxUserDNs = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
	            String emsSnapIn = PowerShellUtil.getEmsSnapIn();
	            if (isLVSnapIn(emsSnapIn, serverVersion)) {
	                EmpUtil.log(Level.INFO, "Ems64DataProvider::getMailboxAutoReply is skipping because, The server which you are going to collect is other Organization server or Exchange Management Shell is lower version than the server");
	                EmpUtil.log(Level.INFO, "Ems SnapIn: " + emsSnapIn);
	                return false;
	            }
	            Properties credentials = new Properties();
	            if (userName != null) {
	                credentials.put("USER_NAME", userName);
	                credentials.put("DOMAIN_NAME", domainName);
	                credentials.put("PASSWORD", password);
	            }
	            // Reads the folder selection stored under INPUT_DATA_ID.
	            String folderString = CustomReport.getTextInputs(inputDataId);
	            String[] folderArray = null;
				// folderArray stays null for a null or empty string or for "All Folders Selected"
				// in any case. Otherwise one leading comma is removed and the rest is split on
				// commas; for example ",Inbox,Sent Items" gives ["Inbox", "Sent Items"].
				if(folderString!=null && !(folderString.equals("")) && !(folderString.equalsIgnoreCase("All Folders Selected")))
				{
					if( folderString.startsWith(",") )
					{
						folderString = folderString.substring(1);
					}
					folderArray = folderString.split(",");
				}
	            NativeException ne = null;
	            String severity = null;
	            ne = new NativeException();

	            EmpUtil.log(Level.INFO, "Ems64DataProvider::getMailboxFolderPermission connectionServerName and serverName are same - " + serverName);

	            // Passes the resolved mailbox values together with folderArray, which is null when
	            // every folder is wanted.
	            PSNativeHandler.executeMailboxFolderPermissionPS(serverName, null, serverName, serverVersion, columnList,
	                    mailboxUserDNs, folderArray, credentials, callBackObject, ne, emsSnapIn);
	            severity = ne.getSeverityLevel("POWERSHELL");
	            if (severity != null && severity.equals("SEVERE")) {
	                Hashtable hash = ne.getCriticalError();
	                String moduleName = (String) hash.get("MODULE_NAME");
	                String apiName = (String) hash.get("API_NAME");
	                String errorCode = (String) hash.get("ERROR_CODE");
	                updateStatus(orgID.toString(), moduleName, apiName, errorCode, "1", userName, domainName, serverID.toString(), (String) inputParams.get("CLIENT_NAME"), this.getProviderID().toString());
	                retVal = false;
	            } else {
	                updateStatus(orgID.toString(), null, null, null, "0", userName, domainName, serverID.toString(), null, null);
	            }
	            EmpUtil.log(Level.FINE, "Ems64DataProvider - getMailboxFolderPermission() - retVal : " + retVal);
	            EmpUtil.log(Level.INFO, "Ems64DataProvider - getMailboxFolderPermission() ends");
	        } catch (DependencyException ex) {
	            retVal = false;
	            ex.printStackTrace();
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        return retVal;
	}
}
