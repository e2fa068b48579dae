/*
 * Collects product usage statistics and uploads them through uploadData, the ZCDataHandler entry
 * point. uploadData gathers seven record sets: one from getUploadedData here and six from
 * METrackHandler. It sends them with METrackHandler's proxy settings, logs the response at FINE
 * and returns the gathered data. getUploadedData fills one Properties record by calling the set*
 * helpers in turn. Each helper catches its own errors, so a failing helper stops at that point
 * while the later helpers still add their keys.
 */
package com.calvodex.o365.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.ServerHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.me.tools.upload.Response;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.METrack;
import com.me.tools.zcutil.ZCDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class METrackScheduler implements ZCDataHandler {

    private static Logger out = Logger.getLogger("O365Logger");

    public Properties getInstallationDetails() {
        return null;
    }

    public ApplicationData uploadData() {
        out.log(Level.INFO, "METrackScheduler started");
        ApplicationData appData = new ApplicationData();
        appData.addRecords("inputload", getUploadedData());
        appData.addRecords("reportsTracking", METrackHandler.getInstance().getReportsUsage());
        appData.addRecords("inputManagementTracking", METrackHandler.getInstance().getMgmtUsage());
        appData.addRecords("inputAuditTracking", METrackHandler.getInstance().getAuditUsage());
        appData.addRecords("inputrumaudit", METrackHandler.rumAudit());
        appData.addRecords("inputDelegationTracking", METrackHandler.getInstance().getDelegationUsage());
        appData.addRecords("inputPwdExpiryTracking", METrackHandler.getInstance().getPENUsage());
        String resp = METrack.updateMultiFormdData(appData, METrackHandler.getInstance().getProxySettings());
        out.log(Level.FINE, "METrack response:\n" + resp);
        return appData;
    }

    /**
     * The build number must be a plain integer string, or parseInt throws NumberFormatException.
     */
    public int getProductVersion() {
        return Integer.parseInt(CommonUtil.getBuildNumber());
    }

    /** The upload above keeps no response. */
    public Response getRecentResponse() {
        return null;
    }

    public void uploadODData(long dataVersion) {
    }

    /**
     * Returns a one-element Vector holding the record, or null if an exception escapes before the
     * Vector is built.
     */
    private static Vector getUploadedData() {
        Properties pro = null;
        Vector<Properties> uploadedData = null;
        try {
            pro = new Properties();
            setBuildDetails(pro);
            setProductSettings(pro);
            setAccountData(pro);
            setSchedulerData(pro);
            setCustomerData(pro);
            uploadedData = new Vector<>();
            uploadedData.add(pro);
        } catch (Exception ex) {
            out.log(Level.INFO, ex.getMessage());
        }
        return uploadedData;
    }

    private static void setBuildDetails(Properties pro) {
        try {
            try {
                // When the properties file exists in METrack's conf directory, its ID entry is
                // recorded as PRO_METRACK_CID. The inner try keeps a read failure from skipping
                // the product name, build and architecture keys below.
                String tempZFile = METrack.getConfDir() + File.separator + "ZohoCreator__.properties";
                if (new File(tempZFile).exists()) {
                    Properties cProp = new Properties();
                    try (FileInputStream fis = new FileInputStream(tempZFile)) {
                        cProp.load(fis);
                    }
                    pro.put("PRO_METRACK_CID", cProp.get("ID"));
                } 
            } catch (Exception e) {
                e.printStackTrace();
            }
            pro.put("PRODUCT_NAME", CommonUtil.getProductName());
            pro.put("BUILD_NO", CommonUtil.getBuildNumber());
            pro.put("PRODUCT_ARCHITECTURE", CommonUtil.getBuildArchitecture());
        } catch (Exception ex) {
            out.log(Level.INFO, ex.getMessage());
        }
    }

    /**
     * Records account and mailbox counts, module flags, and for each tenant a map of domain to
     * active user count. For each account, one query is built with a SELECT per domain joined by
     * union and run on its own connection. The rows fill a domain-to-count object stored under the
     * tenant's key in NO_OF_TDU.
     */
    private static void setAccountData(Properties pro) {
        try {
            JSONArray accounts = Office365Handler.getAccounts(null);
            int noOfAccounts = accounts.length();
            
            // NO_OF_MAILBOXES below is the sum of these two counts. For example, 40 unmanaged and
            // 160 managed users give "200".
            Long unmanagedUsers = ManageLicenseHandler.getUnmanagedUsersCount();
            Long managedUsers = ManageLicenseHandler.getManagedUsersCount();
            int restAPIEnabledCount = 0;
            boolean msonlineAvailable = Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE");
            boolean azureAadAvailable = Office365Handler.getEnvironmentDetails().optBoolean("HAS_AZUREAD_MODULE");
            
            JSONObject NO_OF_TDU = new JSONObject();
            try {
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                Connection connection = null;
                DataSet dataset = null;
                
                // A domain matching this pattern replaces O365_ACCOUNT as that tenant's key in
                // NO_OF_TDU. If several domains match, the last one wins.
                String tenantNameRegex = "^([^.]*?)\\.onmicrosoft.com";
                Pattern tenantNamePattern = Pattern.compile(tenantNameRegex, Pattern.CASE_INSENSITIVE);
                Table usersTable = Table.getTable("O365Users");
                // One COUNT(*) column aliased USER_COUNT is built once and shared by every
                // per-domain SELECT.
                Column countCol = Column.getColumn(null, "*").count();
                countCol.setColumnAlias("USER_COUNT");
                for(int i=0; i<noOfAccounts; i++) {
                    JSONObject account = accounts.getJSONObject(i);
                    String tenant_name = account.getString("O365_ACCOUNT");
                    JSONArray domains = account.getJSONArray("DOMAINS");
                    Query domainsVsUserCountQuery = null;
                    
                    // Counts accounts whose AZURE_AD_APP_STATUS is SUCCESS, ignoring case, for
                    // REST_API_ENABLED_TENANTS.
                    if(account.has("AZURE_AD_APP_STATUS") && account.optString("AZURE_AD_APP_STATUS").equalsIgnoreCase("SUCCESS")) {
                        restAPIEnabledCount++;
                    }
                    
                    for(int j=0; j<domains.length(); j++) {
                        JSONObject domain = domains.getJSONObject(j);
                        String domainName = domain.getString("DOMAIN_NAME");
                        
                        if(tenantNamePattern.matcher(domainName).matches())
                            tenant_name = domainName;
                        
                        SelectQuery domainUserCountQuery = new SelectQueryImpl(usersTable);
                        domainUserCountQuery.addSelectColumn(countCol);
                        
                        // The column aliased DOMAIN_NAME is built from domainName and is what the
                        // result loop reads as the key, so each union row is tied to its domain.
                        Function domainNameDummyCol = Column.createFunction("DUMMY_COL", new Object[]{domainName});
                        domainNameDummyCol.setType(Types.VARCHAR);
                        domainNameDummyCol.setColumnAlias("DOMAIN_NAME");
                        
                        domainUserCountQuery.addSelectColumn(domainNameDummyCol);
                        
                        Criteria domainUsersCrit = new Criteria(Column.getColumn("O365Users", "IS_DELETED"), true, QueryConstants.NOT_EQUAL);  
                        domainUsersCrit = domainUsersCrit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), account.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
                        // user principal name ends with "@" + domain
                        domainUsersCrit = domainUsersCrit.and(new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), "@"+domainName, QueryConstants.ENDS_WITH, false));
                        domainUserCountQuery.setCriteria(domainUsersCrit);
                        
                        // The first domain's SELECT is used as is, the second wraps both in a
                        // UnionQueryImpl, and each later one is appended with union(). An account
                        // with no domains leaves the query null, so executing it fails and that
                        // tenant gets no NO_OF_TDU entry.
                        if(domainsVsUserCountQuery == null) 
                            domainsVsUserCountQuery = domainUserCountQuery;
                        else if(domainsVsUserCountQuery instanceof SelectQuery) 
                            domainsVsUserCountQuery = new UnionQueryImpl(domainsVsUserCountQuery, domainUserCountQuery, true);
                        else if(domainsVsUserCountQuery instanceof UnionQuery)
                            domainsVsUserCountQuery = ((UnionQuery)domainsVsUserCountQuery).union(domainUserCountQuery, true);
                    }
                    
                    // A failure for one tenant is printed and skips only that tenant. The finally
                    // closes the connection and dataset on every round.
                    try {
                        JSONObject domainsVsUserCount = new JSONObject();
                        connection = relationalAPI.getConnection();
                        out.fine("domainsVsUserCountQuery:\n"+relationalAPI.getSelectSQL(domainsVsUserCountQuery));
                        dataset = relationalAPI.executeQuery(domainsVsUserCountQuery, connection);
                        while(dataset.next()) {
                            String key = (String)dataset.getValue("DOMAIN_NAME");
                            // The count is cast to int, so the result value must be an Integer,
                            // which is then widened to Long. For example, 37 active users give the
                            // domain's key the value 37.
                            Long value = new Long((int)dataset.getValue("USER_COUNT"));
                            domainsVsUserCount.put(key, value);
                        }
                        NO_OF_TDU.put(tenant_name, domainsVsUserCount);
                    } catch(Exception e) {
                        e.printStackTrace();
                    } finally {
                        DBUtil.safeClose(connection, dataset); 
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            
            // NO_OF_TDU is stored as JSON text indented four spaces. It is stored even if the
            // per-tenant section failed part way, possibly as {}.
            pro.put("NO_OF_TDU", NO_OF_TDU.toString(4));
            pro.put("NO_OF_ACCOUNTS", Integer.toString(noOfAccounts));
            pro.put("NO_OF_MAILBOXES", new Long(unmanagedUsers + managedUsers).toString());
            pro.put("NO_OF_MANAGED_MAILBOXES", managedUsers.toString());
            pro.put("NO_OF_UNMANAGED_MAILBOXES", unmanagedUsers.toString());
            // Unlike the count keys, these values are stored as Boolean and Integer objects, not
            // strings.
            pro.put("IS_MSOL_ENABLED", msonlineAvailable);
            pro.put("IS_AAD_MOD_ENABLED", azureAadAvailable);
            pro.put("REST_API_ENABLED_TENANTS", restAPIEnabledCount);
            // Boolean.valueOf gives true only when the param text is "true", in any case.
            pro.put("O365_DIRECT_AUTH", Boolean.valueOf(ProductHandler.getParam("REST_API_AUTH_ENABLED", (Long) null, (Long) null, "false")));
        } catch (Exception ex) {
            out.log(Level.INFO, ex.getMessage());
        }
    }

    private static void setSchedulerData(Properties pro) {
        try {
            // The count is made with no criteria, so it is not filtered.
            Long scheduledReportCount = DBUtil.getCount("O365ScheduleReports", (Criteria) null);
            pro.put("NO_OF_SCHEDULERS", scheduledReportCount.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void setProductSettings(Properties pro) {
        try {
            // Properties rejects null values, so a null from any handler throws, and the keys
            // after it are skipped.
            pro.put("IS_SSL_ENABLED", ProductHandler.isSSLEnabled());
            pro.put("IS_DTA_ENABLED", ServerHandler.isDowntimeAlarmEnabled());
            pro.put("IS_LEN_ENABLED", ServerHandler.isLicenseExpiryEnabled());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void setCustomerData(Properties pro) {
        try {
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            // optString keeps a missing LICENSE_MAIL_ID from throwing, so CUSTOMER_EMAIL is set
            // whenever the license details load.
            pro.put("CUSTOMER_EMAIL", licenseDetails.optString("LICENSE_MAIL_ID"));
        } catch (Exception ex) {
            out.log(Level.INFO, ex.getMessage());
        }
    }
}
