/*
 * Manages the Office 365 tenant accounts kept in the O365AccountConfiguration table and their
 * domains in O365Domains: listing, adding, updating, refreshing, deleting and choosing a default.
 * A shared two-key table, keyed by account id and then user id, caches O365Credential objects
 * built by getCredential. Each credential comes either from a technician's own login, when that
 * login proves to be a global admin, or from the account's stored admin name and password; update,
 * delete and the clear methods evict entries. Connection tests try the REST API first and fall
 * back to PowerShell sessions when an MSRestAPIException carries status code -1. PowerShell errors
 * are turned into message keys by getAccountCustomErrorMsg. Most methods return JSON holding
 * sSTATUS, eSTATUS or ACCOUNT_STATUS message keys.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.delegation.TechnicianCredential;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Office365Handler {

	private static Logger logger = Logger.getLogger("O365Logger");
	private static final String O365_ACCOUNT_CONFIGURATION = "O365AccountConfiguration";
	private static final String O365_ACCOUNT_ID = "O365_ACCOUNT_ID";
	private static final String O365_ACCOUNT = "O365_ACCOUNT";
	private static final String ACCOUNT_NAME = "ACCOUNT_NAME";
	private static final String PASSWORD = "PASSWORD";
	private static final String EXCHANGE_URI = "EXCHANGE_URI";
	private static final String IS_DEFAULT_ACCOUNT = "IS_DEFAULT_ACCOUNT";
	private static final String HOST_NAME = "HOST_NAME";
	private static final String USER_NAME = "USER_NAME";
	/**
	 * Fallback Exchange endpoint, used by getCredential and getURISettings whenever the stored
	 * EXCHANGE_URI is empty or the literal text null.
	 */
	private static final String DEFAULT_EXCHANGE_URI = "https://outlook.office365.com/powershell-liveid/";

    /**
     * Row key is O365_ACCOUNT_ID and column key is the application user id, so one account can
     * hold a separate cached credential for each user who works on it.
     */
    private static O365SessionHandler.Table<Long, Long, O365Credential> credentialTable = new O365SessionHandler.Table<>();
	
	static {
		// Runs once at class load, before any static method uses the table, so every later access
		// goes through the wrapper that synchronizedTable returns; the field is not reassigned
		// anywhere else.
		credentialTable = credentialTable.synchronizedTable();
	}

	/**
	 * Evicts only the account's admin-derived credentials and passes each one to
	 * O365SessionHandler.deleteO365Account; entries flagged IS_TECHNICIAN stay cached. Called
	 * after updateAccount saves new credentials and after deleteAccount, so the next getCredential
	 * rebuilds from the stored row.
	 */
	public static void clearSessionCacheForAccount(Long accountId) {
		Map<Long, O365Credential> row = credentialTable.getRow(accountId);
		if (row != null) {
			for (Map.Entry<Long, O365Credential> O365CredentialEntry : row.entrySet()) {
				// getCredential stores IS_TECHNICIAN as a Boolean; parsing its toString also
				// treats a stored string "true" as set, and a missing flag counts as false.
				if (O365CredentialEntry.getValue().getProperty("IS_TECHNICIAN") != null && Boolean.parseBoolean(O365CredentialEntry.getValue().getProperty("IS_TECHNICIAN").toString())) {
                    continue;
                }
				credentialTable.remove(accountId, O365CredentialEntry.getKey());
				O365SessionHandler.deleteO365Account(O365CredentialEntry.getValue());
			}
		}
	}

	/**
	 * Visits every (account, user) entry and removes every entry for this user from the cache.
	 * Only removed credentials flagged IS_TECHNICIAN are passed to deleteO365Account, so
	 * admin-derived credentials cached for the user are dropped without that call.
	 */
	public static void clearSessionCacheForUser(final Long userId) {
		credentialTable.forEach(new O365SessionHandler.Table.EntryConsumer<Long, Long, O365Credential>()
        {
            @Override
            public void entry(Long accountIdKey, Long userIdKey, O365Credential value) {
                if (userId.equals(userIdKey)) {
                    O365Credential o365Credential = credentialTable.remove(accountIdKey, userIdKey);
                    if (o365Credential != null && o365Credential.getProperty("IS_TECHNICIAN") != null && Boolean.parseBoolean(o365Credential.getProperty("IS_TECHNICIAN").toString())) {
                        O365SessionHandler.deleteO365Account(o365Credential);
                    }
                }
            }
        });
	}

	/**
	 * Returns the first technician-flagged credential cached for the user, in the order the row
	 * iterator yields accounts. Admin-derived entries for the same user are skipped, and the
	 * result is null when no technician credential is cached.
	 */
	public static O365Credential getSessionCacheForUser(Long userId) {
		Iterator<Entry<Long, ConcurrentHashMap<Long, O365Credential>>> accountIdItr = credentialTable.getRowIterator();
        for ( ; accountIdItr.hasNext(); ) {
            Entry<Long, ConcurrentHashMap<Long, O365Credential>> credentialEntry = accountIdItr.next();
            O365Credential cache = credentialTable.get(credentialEntry.getKey(),userId);
            if (cache != null && cache.getProperty("IS_TECHNICIAN") != null && Boolean.parseBoolean(cache.getProperty("IS_TECHNICIAN").toString())) {
                return cache;
            }
        }
		return null;
	}

	/**
	 * True only when a row with this id also has LICENSE_STATUS true; an unknown id gives a count
	 * of zero and so false.
	 */
	public static Boolean isManagedTenant(final Long accountId) {
        Criteria managedTenant = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "LICENSE_STATUS"), Boolean.TRUE, QueryConstants.EQUAL);
        managedTenant = managedTenant.and(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID), accountId, QueryConstants.EQUAL));
		return DBUtil.getCount(O365_ACCOUNT_CONFIGURATION,managedTenant) > 0;
	}
	
	/**
	 * Lists licensed accounts as JSON objects, sorted on O365_ACCOUNT, with PASSWORD and
	 * null-valued columns left out. With a userId whose delegated-account list is non-null, only
	 * those tenant names are listed and each account's domains are limited to the ids delegated to
	 * that user. Returns null, not an empty array, when no row matches; addAccount, deleteAccount,
	 * isAccountAllowedToAdd and getURISettings all test for that null.
	 */
	public static JSONArray getAccounts(Long userId) {
		JSONArray accounts = null;
		JSONObject accountDetails = null;
		try {

            Criteria crit = null;
			if(userId != null) {
                // A null delegated list adds no restriction, so that user sees every licensed
                // account, just as a null userId does.
                JSONArray delegatedAccounts = TechnicianUserHandler.getDelegatedAccounts(userId);
                if (delegatedAccounts != null)
                    crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT), JSONUtil.getStringArray(delegatedAccounts), QueryConstants.IN);
            }

            // LICENSE_STATUS true is always required, whether or not a delegation filter applies,
            // so unlicensed tenants never appear here.
            Criteria managedTenant = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "LICENSE_STATUS"), Boolean.TRUE, QueryConstants.EQUAL);
            if(crit != null){
                crit = crit.and(managedTenant);
            } else {
                crit = managedTenant;
            }

			DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
			SortColumn sortCol = new SortColumn(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT), true);
			// Sorting happens in memory on the fetched DataObject, with the ascending flag set to
			// true.
			dObj.sortRows(O365_ACCOUNT_CONFIGURATION, new SortColumn[] { sortCol });
			if (!dObj.isEmpty()) {
				accounts = new JSONArray();
				Iterator it = dObj.getRows(O365_ACCOUNT_CONFIGURATION);
				while (it.hasNext()) {
					accountDetails = new JSONObject();
					Row accRow = (Row) it.next();
					List<String> columns = accRow.getColumns();
					for (String column : columns) {
						// Handled before the null check, so AZURE_AD_APP_ENABLED is added for
						// every row: true only for a case-insensitive SUCCESS, and false for any
						// other value including null.
						if (column.equalsIgnoreCase("AZURE_AD_APP_STATUS")) {
							if (accRow.get("AZURE_AD_APP_STATUS") != null && ((String) accRow.get("AZURE_AD_APP_STATUS")).equalsIgnoreCase("SUCCESS")) {
								accountDetails.put("AZURE_AD_APP_ENABLED", true);
								accountDetails.put("AZURE_AD_APP_STATUS", accRow.get("AZURE_AD_APP_STATUS"));
							} else {
								accountDetails.put("AZURE_AD_APP_ENABLED", false);
								accountDetails.put("AZURE_AD_APP_STATUS", accRow.get("AZURE_AD_APP_STATUS"));
							}
						} else if (accRow.get(column) == null || column.equals(PASSWORD)) {
						    continue;
                        } else {
							accountDetails.put(column, accRow.get(column));
						}
					}
					
					Long accountId = (Long) accRow.get(O365_ACCOUNT_ID);
                    JSONArray domains = null;
					// With a null userId, domains stays null and getAccountDomains receives no id
					// filter, so all of the account's domains are listed.
					if(userId != null) {
						domains = TechnicianUserHandler.getDelegatedDomainIds(userId, (String)accRow.get(O365_ACCOUNT));
					}
					// The null third argument applies no STATUS filter, so verified and unverified
					// domains both appear, unlike the one-argument overload, which keeps only
					// verified ones.
					domains = getAccountDomains(accountId, domains, null);
					accountDetails.put("DOMAINS",domains);
					// Joins names with a comma only between items: domains a.com and b.com give
					// "a.com, b.com" and DOMAINS_COUNT "2 Domains". With no domains,
					// DISPLAY_DOMAINS is the empty string and DOMAINS_COUNT is not set.
					String domainsToDisplay = "";
					if(domains != null) {
						for(int i=0;i<domains.length();i++) {
							domainsToDisplay = domainsToDisplay + domains.getJSONObject(i).getString("DOMAIN_NAME");
							if(i+1 < domains.length())
								domainsToDisplay = domainsToDisplay +", ";
						}
					}
					accountDetails.put("DISPLAY_DOMAINS",domainsToDisplay);
					if(domains != null)
						accountDetails.put("DOMAINS_COUNT",domains.length()+" Domains");
					accounts.put(accountDetails);
				}
			}
		} catch (Exception e) {
			// Any failure is only printed, and the accounts collected before it are returned, or
			// null if none were added yet.
			e.printStackTrace();
		}
		return accounts;
	}
	
	/**
	 * Uses the logged-in user's id from AuthUtil; without a user credential the list is unfiltered
	 * by delegation.
	 */
	public static JSONArray getAccounts() throws Exception { 
		com.adventnet.authentication.Credential cred = AuthUtil.getUserCredential();
		return getAccounts(cred != null ? cred.getUserId() : null);
	}
	
	/**
	 * Returns every configured row, licensed or not, with all columns including PASSWORD. Returns
	 * an empty array when the table is empty or the read fails.
	 */
	public static JSONArray getAccountDetails() throws Exception {
		JSONArray accountDetails = new JSONArray();
		try {
			DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, (Criteria) null);
			if (!dObj.isEmpty()) {
				Iterator<Row> it = dObj.getRows(O365_ACCOUNT_CONFIGURATION);
				while (it.hasNext()) {
					Row accRow = it.next();
					List<String> columns = accRow.getColumns();
					JSONObject account = new JSONObject();
					for (String column : columns) {
						account.put(column, accRow.get(column));
					}
					accountDetails.put(account);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accountDetails;
	}
	
	/**
	 * Returns every column of the row, including PASSWORD, which getCredential and refreshAccount
	 * rely on. When no row matches, or the read fails, an empty object is returned, never null.
	 */
	public static JSONObject getAccountDetails(Long accountId) throws Exception {
		JSONObject accountDetails = new JSONObject(); 
		try {
	        Criteria crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID), accountId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
			if (!dObj.isEmpty()) {
				accountDetails = new JSONObject();
				Row accRow = dObj.getFirstRow(O365_ACCOUNT_CONFIGURATION);
				List<String> columns = accRow.getColumns();
				for (String column : columns) {
					accountDetails.put(column, accRow.get(column));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accountDetails;
	}

	/** As getAccountDetails(accountId), read afresh; an empty object when that fails. */
	public static JSONObject getAccountsCache(Long accountId) {
		try {
			return getAccountDetails(accountId);
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONObject();
		}
	}

	/** O365_ACCOUNT_ID of the tenant (O365_ACCOUNT, any case), or null. */
	public static Long getAccountId(String tenant) {
		try {
			Criteria crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "O365_ACCOUNT"), tenant, QueryConstants.EQUAL, false);
			DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
			if (!dObj.isEmpty()) {
				return (Long) dObj.getFirstRow(O365_ACCOUNT_CONFIGURATION).get(O365_ACCOUNT_ID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** The account's initial domain (its <tenant>.onmicrosoft.com domain in O365Domains), or null. */
	public static String getAccountInitialDomain(Long accountId) {
		try {
			// the console's domain gathering (O365DomainHandler) files them under APP_CONFIG_ID, the same id
			DataObject dObj = CommonUtil.getPersistence().get("O365Domains", new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("O365Domains", "APP_CONFIG_ID"), accountId, QueryConstants.EQUAL)));
			Iterator<Row> it = dObj.getRows("O365Domains");
			while (it.hasNext()) {
				String name = (String) it.next().get("DOMAIN_NAME");
				// Matches a single label before .onmicrosoft.com, because [^.]+ allows no dots:
				// tenant.onmicrosoft.com matches, while tenant.mail.onmicrosoft.com does not. The
				// first match in row order is returned.
				if (name != null && name.toLowerCase().matches("[^.]+\\.onmicrosoft\\.com")) {
					return name;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the logged-in user's cache slot when a user credential exists; otherwise, for example
	 * on a background thread with no login, it falls back to the default admin user id from
	 * RoleHandler.
	 */
	public static O365Credential getCredential(Long accountId) throws Exception {
	    com.adventnet.authentication.Credential cred = AuthUtil.getUserCredential();
	    if(cred != null) {
	        return getCredential(accountId, cred.getUserId());
        }
        return getCredential(accountId, RoleHandler.getDefaultAdminUserId());
    }

	/**
	 * On a cache miss, first tries the technician's own login: it needs technician credentials
	 * with IMPERSONATE_ADMIN false and an AAALogin row for this user on one of the account's
	 * verified domains. That login is kept only if getAccountStatus reports success. Otherwise the
	 * stored admin name and password are used, with EXCHANGE_URI set on the creds. Both results
	 * are cached under (accountId, userId), and on failure whatever credential was built so far,
	 * possibly null, is returned.
	 */
	public static O365Credential getCredential(Long accountId, Long userId) {
        if(credentialTable.hasValueAt(accountId,userId)) {
            logger.log(Level.INFO, "has value : " + credentialTable.toString());
            return credentialTable.get(accountId, userId);
        }

        logger.log(Level.INFO, "Don't have value for " + accountId + " ::" + userId);

        O365Credential credential = null;
        Properties props = new Properties();
        JSONObject userDetails = null;
        try{
            logger.log(Level.FINE, "First time setting the json object");
            JSONObject techCredentials = TechnicianCredential.getTechnicianCredentials(userId);
            // A missing IMPERSONATE_ADMIN key makes getBoolean throw a JSONException; the catch
            // below then returns null without reaching the admin-credential path.
            if(techCredentials != null && !techCredentials.getBoolean("IMPERSONATE_ADMIN")) {
                // The one-argument overload keeps only verified domains, so a technician login on
                // an unverified domain is never matched.
                JSONArray domains = Office365Handler.getAccountDomains(accountId);
                if(domains != null) {
                    String[] domainsAsString = new String[domains.length()];
                    for(int i=0; i<domains.length(); i++) {
                        domainsAsString[i] = domains.getJSONObject(i).getString("DOMAIN_NAME");
                    }
                    Criteria crit = new Criteria(Column.getColumn("AAALogin", "USER_ID"), userId, QueryConstants.EQUAL);
                    // Finds the user's login row whose DOMAINNAME is one of the account's verified
                    // domain names; only the first matching row is used.
                    crit = crit.and( new Criteria(Column.getColumn("AAALogin", "DOMAINNAME"), domainsAsString, QueryConstants.IN));
                    DataObject dObj = CommonUtil.getPersistence().get("AAALogin", crit);
                    JSONObject techDetails = JSONUtil.getTableFirstRowAsJSON(dObj, "AAALogin");
                    if(techDetails != null) {
                        // Builds the sign-in name as NAME@DOMAINNAME from the login row, paired
                        // with the password from the technician credentials.
                        String accName = techDetails.getString("NAME") + "@" + techDetails.getString("DOMAINNAME");
                        props.put(PASSWORD, techCredentials.getString("PASSWORD"));
                        props.put(USER_NAME, accName);
                        credential = O365CredentialProvider.getO365Credential(props.getProperty("USER_NAME"), props.getProperty("PASSWORD"));
                        String result = Office365Handler.getAccountStatus(credential);
                        // A global admin gets the key "o365.admin.office_365_stgs.success", which
                        // contains "success"; any other outcome, including an empty string from a
                        // failed check, counts as an ordinary technician.
                        if (result.contains("success")) {
                            logger.log(Level.INFO, "Global Admin Technician");
                            credential.setProperty("IS_TECHNICIAN", true);
                            credentialTable.put(accountId, userId, credential);
                            return credential;
                        } else {
                            // The ordinary technician's credential is not cached; control falls
                            // through to admin credentials, which are then cached under this
                            // user's key, so later calls for this user return them without
                            // retrying the technician login.
                            logger.log(Level.INFO, "Normal Technician");
                        }
                    }
                }
            }
            JSONObject accountDetails = Office365Handler.getAccountDetails(accountId);
            if(accountDetails == null) {
                return credential;
            }
            logger.log(Level.INFO, "Using admin credentials");
            credential = O365CredentialProvider.getO365Credential(accountDetails.getString(ACCOUNT_NAME), accountDetails.getString(PASSWORD));
            // A stored URI counts only when it is present, non-empty and not the text null in any
            // case after trimming: "" or " NULL " both fall back to DEFAULT_EXCHANGE_URI.
            if (accountDetails.has(EXCHANGE_URI) && !accountDetails.getString(EXCHANGE_URI).isEmpty() && !accountDetails.getString(EXCHANGE_URI).trim().equalsIgnoreCase("null")) {
                credential.getCreds().setProperty(EXCHANGE_URI, accountDetails.getString(EXCHANGE_URI));
            } else {
                credential.getCreds().setProperty(EXCHANGE_URI, DEFAULT_EXCHANGE_URI);
            }
            credentialTable.put(accountId, userId, credential);
            return credential;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return credential;
    }
	
	/**
	 * First checks PowerShell 3 or later and .NET 4 or later; only when both hold does it run
	 * testConnection. If no eSTATUS results, it saves the account row, registers an Azure AD app
	 * and saves its details, enables auditing, builds PostConfiguration and may rename the account
	 * to its tenant. Any eSTATUS stops all writes, and the status object is returned to the
	 * caller.
	 */
	public static JSONObject addAccount(JSONObject accountDetails) throws Exception {
		JSONObject status = new JSONObject();
		
		JSONObject envDetails = Office365Handler.getEnvironmentDetails();
		// If getEnvironmentDetails returned an object without these keys, getBoolean throws a
		// JSONException out of addAccount, because this method catches nothing here.
		if((envDetails.getBoolean("HAS_REQUIRED_PSVERSION") == false) && (envDetails.getBoolean("HAS_REQUIRED_DOT_NET") == true)) {
			status.put("eSTATUS", "o365.admin.office_365_stgs.win_ps_3_must");
		} else if((envDetails.getBoolean("HAS_REQUIRED_PSVERSION") == true) && (envDetails.getBoolean("HAS_REQUIRED_DOT_NET") == false)) {
			status.put("eSTATUS", "o365.admin.office_365_stgs.requires_dot_version_four");
		} else if((envDetails.getBoolean("HAS_REQUIRED_PSVERSION") == false) && (envDetails.getBoolean("HAS_REQUIRED_DOT_NET") == false)) {
			status.put("eSTATUS", "o365.admin.office_365_stgs.require_dot_net_and_powershell");
		}else{
			 // testConnection's result replaces status, so a failed test's eSTATUS blocks the save
			 // below. Its ACCOUNT_STATUS, which may be not_global_admin, is copied onto the
			 // details so it is stored with the row.
			 status = testConnection(accountDetails);
    		 accountDetails.put("ACCOUNT_STATUS", status.has("ACCOUNT_STATUS") ? status.getString("ACCOUNT_STATUS") : "");
		}
		
		if(!status.has("eSTATUS")){
			Row accRow = null;
			DataObject dObj=null;
			// With an O365_ACCOUNT_ID the existing row is loaded and overwritten; without one a
			// new row is built in an empty DataObject.
			if(accountDetails.has(O365_ACCOUNT_ID)) {
				Criteria crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID), accountDetails.getLong(O365_ACCOUNT_ID), QueryConstants.EQUAL);
				dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
				accRow = dObj.getRow(O365_ACCOUNT_CONFIGURATION);
			} else {
				dObj = CommonUtil.getPersistence().constructDataObject();
				accRow = new Row(O365_ACCOUNT_CONFIGURATION);
				// The new account becomes default only when getAccounts() for the current user
				// returns null, meaning no licensed account is visible yet.
				accountDetails.put(IS_DEFAULT_ACCOUNT, getAccounts() == null);
			}

			// Only keys that match column names are copied. Each value goes through its string
			// form and is converted by MetaDataUtil to the column's type, so for example "true"
			// becomes a boolean for a boolean column.
			List<String> columns = accRow.getColumns();
			for(String column : columns) {
				if(accountDetails.has(column))
					accRow.set(column, MetaDataUtil.convert(accountDetails.get(column).toString(), accRow.getColumnType(column)));
			}
			// An empty DataObject means a new account, so the row is added; after this save the
			// object holds the row, so the later isEmpty checks at the second save go to
			// updateRow.
			if(dObj.isEmpty()){
				dObj.addRow(accRow);
			} else{
				dObj.updateRow(accRow);
			}
			CommonUtil.getPersistence().update(dObj);
			// Runs after the first save, and the app row is linked through accRow's
			// O365_ACCOUNT_ID. Any failure in registration or in saving the app row is only
			// printed: the account stays saved, AZURE_AD_APP_STATUS is left unchanged and no
			// CONSENT_URL is returned.
			try {
				JSONObject napp  = MSRestAPIHandler.registerApp(accountDetails);
				DataObject appObj = new WritableDataObject();
				Row appRow =  new Row("O365RestAPIDetails");
				appRow.set(O365_ACCOUNT_ID, accRow.get(O365_ACCOUNT_ID));
				appRow.set("APPLICATION_NAME", napp.opt("displayName"));
				appRow.set("APPLICATION_OBJECT_ID", napp.getString("objectId"));
				appRow.set("APPLICATION_ID", napp.getString("appId"));
				appRow.set("APPLICATION_SECRET", napp.getString("SECRET"));
				appRow.set("APPLICATION_URI", napp.optString("identifierUris"));
				appRow.set("APPLICATION_REPLY_URLS", napp.optString("replyUrls"));
				appRow.set("APPLICATION_PROPERTIES", napp.toString());
				// The tenant part of the consent address is the text after '@' in USER_NAME, which
				// testConnection copied from ACCOUNT_NAME; for a USER_NAME of x@y, the tenant part
				// is y. The app id and login hint come from the same values.
				status.put("CONSENT_URL","https://login.microsoftonline.com/"+accountDetails.getString("USER_NAME").substring(accountDetails.getString("USER_NAME").indexOf("@")+1)+"/adminconsent?client_id="+napp.getString("appId")+"&state=12345&login_hint="+accountDetails.getString("USER_NAME")+"&redirect_uri="+"http://localhost:8365/webclient/index.html#/admin/o365Settings");
				// Set only after the app row has been saved, and persisted by the second save
				// below.
				accRow.set("AZURE_AD_APP_STATUS","CREATED");
				
				appObj.addRow(appRow);
				CommonUtil.getPersistence().update(appObj);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(dObj.isEmpty()){
				dObj.addRow(accRow);
			} else{
				dObj.updateRow(accRow);
			}
			CommonUtil.getPersistence().update(dObj);
			// Auditing is enabled and PostConfiguration is built on every successful add, whether
			// or not app registration succeeded.
			AuditHandler.enableAuditByDefault(true);
			new PostConfiguration(accountDetails);
			//Update domain name to the Account table
			if(accountDetails.has("TENANT")){
				accRow.set(O365_ACCOUNT,accountDetails.get("TENANT"));
				dObj.updateRow(accRow);
				CommonUtil.getPersistence().update(dObj);
			}
		}
		return status;
	}

	/**
	 * Re-tests the connection with the given details, then copies matching keys onto the stored
	 * row. The row is saved, and the account's admin credentials are evicted from the cache, only
	 * when the test produced no eSTATUS. Duplicate-name checking is skipped only when IS_UPDATE is
	 * true, as refreshAccount sets it.
	 */
	public static JSONObject updateAccount(JSONObject accountDetails) throws Exception {
		JSONObject status = testConnection(accountDetails);
		accountDetails.put("ACCOUNT_STATUS", status.has("ACCOUNT_STATUS") ? status.getString("ACCOUNT_STATUS") : "");

        Criteria crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID), accountDetails.getLong(O365_ACCOUNT_ID), QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
        Row accRow = dObj.getRow(O365_ACCOUNT_CONFIGURATION);

        List<String> columns = accRow.getColumns();
        for(String column : columns) {
            if(accountDetails.has(column))
                accRow.set(column, MetaDataUtil.convert(accountDetails.optString(column), accRow.getColumnType(column)));
        }
        if(!status.has("eSTATUS")) {
            dObj.updateRow(accRow);
            CommonUtil.getPersistence().update(dObj);
            // Eviction makes the next getCredential rebuild from the new stored credentials;
            // technician-flagged entries are kept.
            clearSessionCacheForAccount(accountDetails.getLong(O365_ACCOUNT_ID));
        }
        return status;
	}
	
	/**
	 * Deletes, in order: delegated roles for the tenant name, the application users whose logins
	 * sit on the account's domains, then the account row and its cached admin credentials. After
	 * that it makes sure some licensed account is default and lets the license handler reconcile
	 * tenants. The account row must exist, since getJSONObject(0) fails before anything is deleted
	 * otherwise.
	 */
	public static void deleteAccount(Long accountId) throws Exception {

		//Delete delegated roles
		Criteria accCrit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID), accountId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, accCrit);
		String accountName = JSONUtil.getTableDataAsJSON(dataObject,O365_ACCOUNT_CONFIGURATION).getJSONObject(0).getString(O365_ACCOUNT);
		// Delegated roles are matched by DOMAIN_NAME equal to the account's O365_ACCOUNT value,
		// the tenant name read above.
		Criteria crit = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "DOMAIN_NAME"), accountName, QueryConstants.EQUAL);
       	CommonUtil.getPersistence().delete(crit);

		//Delete Technician user and AAALogin
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		selectQuery.addJoin(new Join("AaaUser","AaaLogin",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
		// The account's domain names are gathered while the account row still exists; they select
		// which login domains count as this tenant's.
		crit = new Criteria(Column.getColumn("O365Domains",O365_ACCOUNT_ID),accountId,QueryConstants.EQUAL);
		dataObject= CommonUtil.getPersistence().get("O365Domains",crit);
		ArrayList<String> domains = new ArrayList<>();
		if(dataObject.size("O365Domains")>0) {
			Iterator<Row> rows = dataObject.getRows("O365Domains");
			while(rows.hasNext()) {
				Row row = rows.next();
				domains.add(row.get("DOMAIN_NAME").toString());
			}
		}
		// The trailing false makes the IN comparison case-insensitive, so login domain names match
		// in any case.
		selectQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"),domains.toArray(),QueryConstants.IN,false));
		DataObject dO = CommonUtil.getPersistence().get(selectQuery);
		// Null criteria marks every AaaUser row fetched by the join for deletion, and the update
		// call below applies those deletions.
		dO.deleteRows("AaaUser",(Criteria) null);
		CommonUtil.getPersistence().update(dO);
		
		//Delete account
		CommonUtil.getPersistence().delete(accCrit);
		clearSessionCacheForAccount(accountId);
		
        // Only licensed accounts are considered. If none is flagged default, the first one in
        // O365_ACCOUNT order becomes default; with no accounts left, nothing is set.
        JSONArray accounts = getAccounts(null);
        //If not default account, set existing first account as default account
		if(accounts != null) {
        	boolean isDefaultAccountAvail = false;
        	for(int i=0;i < accounts.length();i++) {
        		JSONObject account = accounts.getJSONObject(i);
        		
        		if(account.getBoolean("IS_DEFAULT_ACCOUNT")) {
        			isDefaultAccountAvail = true;
        			break;
        		}
        	}
        	if(!isDefaultAccountAvail)
        		setAsDefault(accounts.getJSONObject(0).getLong(O365_ACCOUNT_ID));
        }
		if(LicenseHandler.nonProductLicense){
            ManageLicenseHandler.manageTenants(null);
		}
	}
	
	/**
	 * Loads every row and sets IS_DEFAULT_ACCOUNT true only on the matching id and false on all
	 * others, in one update. An id that matches no row leaves every account non-default.
	 */
	public static void setAsDefault(Long accountId) throws Exception {
		DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, (Criteria) null);
		if (!dObj.isEmpty()) {
			Iterator it = dObj.getRows(O365_ACCOUNT_CONFIGURATION);
			while (it.hasNext()) {
				Row accRow = (Row) it.next();
				Boolean isDefaultAccount = accountId.equals(accRow.get(O365_ACCOUNT_ID));
				accRow.set(IS_DEFAULT_ACCOUNT, isDefaultAccount);
				dObj.updateRow(accRow);
			}
			CommonUtil.getPersistence().update(dObj);
		}
	}
	
	/**
	 * Prefers the row flagged default, even an unlicensed one, since that query has no
	 * LICENSE_STATUS filter. Otherwise it takes the first licensed row, and returns null when
	 * neither exists or the read fails.
	 */
	public static Long getDefaultAccountId() {
		try {
			Criteria crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, IS_DEFAULT_ACCOUNT), Boolean.TRUE, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow(O365_ACCOUNT_CONFIGURATION);
				return (Long) row.get(O365_ACCOUNT_ID);
			} else {
				crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "LICENSE_STATUS"), Boolean.TRUE, QueryConstants.EQUAL);
				dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
				if (dObj.isEmpty()) {
                    return null;
                } else {
					Row row = dObj.getFirstRow(O365_ACCOUNT_CONFIGURATION);
					return (Long) row.get(O365_ACCOUNT_ID);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"",e);
		}
      return null;
    }
	
	/*
	 * Get account domain name, type, status 
	 */
	public static JSONArray getAccountDomains(Long accountId) {
		return getAccountDomains(accountId, null, true);
	}
	
	/**
	 * Filters the account's domains: a non-empty id list restricts to those ids, an empty or null
	 * list does not. onlyVerifiedDomains true keeps STATUS Verified in any case, false keeps every
	 * other status, and null applies no status filter. Returns null when nothing matches or on
	 * error.
	 */
	public static JSONArray getAccountDomains(Long accountId, JSONArray domainIds, Boolean onlyVerifiedDomains) {
		JSONArray domains = null;
		try {
	        Criteria c = new Criteria(Column.getColumn("O365Domains", O365_ACCOUNT_ID), accountId, QueryConstants.EQUAL);
	        if(domainIds != null && domainIds.length() > 0) {
	        	Long[] ids = new Long[domainIds.length()];
	        	for(int i=0;i<domainIds.length();i++) {
	        		ids[i] = domainIds.getLong(i);
	        	}
	        	c = c.and(new Criteria(Column.getColumn("O365Domains", "O365_DOMAIN_ID"), ids, QueryConstants.IN));
	        }
	        if(onlyVerifiedDomains != null) {
	        	if(onlyVerifiedDomains) {
	        		c = c.and(new Criteria(Column.getColumn("O365Domains", "STATUS"), "Verified", QueryConstants.EQUAL, false));
	        	} else {
	        		c = c.and(new Criteria(Column.getColumn("O365Domains", "STATUS"), "Verified", QueryConstants.NOT_EQUAL, false));
	        	}
	        }
	        DataObject domainDO = CommonUtil.getPersistence().get("O365Domains", c);
			if (!domainDO.isEmpty()) {
				domains = new JSONArray();
				Iterator<Row> itr = domainDO.getRows("O365Domains");
				while (itr.hasNext()) {
					Row domainRow = itr.next();
					JSONObject domainDetails = new JSONObject();
					domainDetails.put("O365_DOMAIN_ID", domainRow.get("O365_DOMAIN_ID"));
					domainDetails.put("DOMAIN_NAME", domainRow.get("DOMAIN_NAME"));
					// Name and id are repeated under CLIENT_VALUE and SERVER_VALUE, the same pair
					// of keys getURISettings builds for its account list.
					domainDetails.put("CLIENT_VALUE", domainRow.get("DOMAIN_NAME"));
					domainDetails.put("STATUS", domainRow.get("STATUS"));
					domainDetails.put("AUTHENTICATION", domainRow.get("AUTHENTICATION"));
					domainDetails.put("SERVER_VALUE", domainRow.get("O365_DOMAIN_ID"));
					domains.put(domainDetails);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return domains;
	}
	
	/**
	 * Returns one page of the account's domains, optionally filtered by a case-insensitive
	 * substring of DOMAIN_NAME, along with paging figures. Page -1 or a page past the end is moved
	 * to the last page. With no matching domain, DOMAIN_NAMES is not set, because putting null
	 * removes the key. Any failure, such as a per-page value of 0 dividing by zero, is printed and
	 * the partly built model is returned.
	 */
	public static JSONObject getAccountDomains(JSONObject requestDetails) {
		JSONObject dataModel = new JSONObject();
		JSONArray domains = null;
		try {
			Long accountId = requestDetails.getLong("ACCOUNT_ID");
			Criteria c = new Criteria(Column.getColumn("O365Domains", O365_ACCOUNT_ID), accountId, QueryConstants.EQUAL);
			if (requestDetails.has("SEARCH_VALUE")) {
				c = c.and(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"),requestDetails.getString("SEARCH_VALUE"), QueryConstants.CONTAINS, false));
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365Domains"));
			query.addSelectColumn(Column.getColumn("O365Domains", "*"));
			query.setCriteria(c);
			int recPerPage = 10;
			int pageNav = 1;
			int startCount = 0;
			int endCount = 0;
			recPerPage = requestDetails.has("DOMAIN_RECORDS_PER_PAGE") ? Integer.parseInt(requestDetails.getString("DOMAIN_RECORDS_PER_PAGE")) : 10;
			pageNav = requestDetails.has("DOMAIN_PAGE_NAVIGATION") ? Integer.parseInt(requestDetails.getString("DOMAIN_PAGE_NAVIGATION")) : 1;
			// Counted before the range is applied, so TOTAL_COUNT covers every match and not just
			// the page.
			int totalCount = DBUtil.getQueryResultCount(query);
			int maxPageNav = totalCount / recPerPage;
			// Example: 25 matches, 10 per page, page 3 requested: maxPageNav is 2, so page 3 is
			// past it; 25 % 10 is 5, so the page becomes 3, the last partial page. With 20 matches
			// and page 5, the remainder is 0 and the page becomes 2.
			if (pageNav == -1 || pageNav > maxPageNav) {
				if (totalCount % recPerPage == 0)
					pageNav = maxPageNav;
				else {
					pageNav = maxPageNav + 1;
				}
			}
			// Start is 1-based: page 3 at 10 per page gives 1 + 30 - 10 = 21, so the range fetches
			// up to 10 rows from row 21.
			startCount = 1 + (recPerPage * pageNav) - recPerPage;
			query.setRange(new Range(startCount, recPerPage));
			// Orders pages by O365_DOMAIN_ID with the ascending flag set to false.
			query.addSortColumn(new SortColumn(Column.getColumn("O365Domains", "O365_DOMAIN_ID"), false));
			DataObject domainDO = CommonUtil.getPersistence().get(query);
			if (!domainDO.isEmpty()) {
				domains = new JSONArray();
				Iterator<Row> itr = domainDO.getRows("O365Domains");
				while (itr.hasNext()) {
					Row domainRow = itr.next();
					JSONObject domainDetails = new JSONObject();
					domainDetails.put("O365_DOMAIN_ID", domainRow.get("O365_DOMAIN_ID"));
					domainDetails.put("DOMAIN_NAME", domainRow.get("DOMAIN_NAME"));
					domains.put(domainDetails);
					endCount++;
				}
			}
			JSONObject navigation = new JSONObject();
			navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
			// Continuing the example, 5 rows come back on page 3, so END_COUNT is 30 - 10 + 5 =
			// 25; with zero matches, both start and end are reported as 0.
			navigation.put("END_COUNT", totalCount < 1 ? 0 : (recPerPage * pageNav) - recPerPage + endCount);
			navigation.put("TOTAL_COUNT", totalCount);
			navigation.put("DOMAIN_RECORDS_PER_PAGE", recPerPage);
			navigation.put("DOMAIN_PAGE_NAVIGATION", pageNav);
			dataModel.put("NAVIGATION_DOMAIN", navigation);
			dataModel.put("DOMAIN_NAMES", domains);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataModel;
	}

	/**
	 * Builds PowerShell credentials from ACCOUNT_NAME, PASSWORD and the optional EXCHANGE_URI and
	 * FORCE_EXCHANGE. It checks sign-in with isValidAccount and returns getAccountStatus's message
	 * key for an O365Credential made from the same name and password.
	 */
	public static String testNativeConnection(JSONObject accountDetails) throws Exception{
		String accountStatus = "";

		Properties credentials = new Properties();
		credentials.put("USER_NAME", accountDetails.get(ACCOUNT_NAME));
		credentials.put("PASSWORD", accountDetails.get(PASSWORD));
		if (accountDetails.has(EXCHANGE_URI)) {
			credentials.put("EXCHANGE_URI", accountDetails.get(EXCHANGE_URI));
			logger.log(Level.FINE, "CUSTOM URI : " + accountDetails.get(EXCHANGE_URI));
		}
		// optBoolean gives false when FORCE_EXCHANGE is absent or not a boolean.
		credentials.put("FORCE_EXCHANGE",accountDetails.optBoolean("FORCE_EXCHANGE"));
		O365Credential credential = O365CredentialProvider.getO365Credential(accountDetails.getString(ACCOUNT_NAME), accountDetails.getString(PASSWORD));
		// Only the exception matters here: a SEVERE PowerShell error stops the test with a mapped
		// message key, while a false return without one still proceeds to the global-admin check.
		isValidAccount(credentials);
		accountStatus = getAccountStatus(credential);
		return accountStatus;
	}

	/**
	 * Copies ACCOUNT_NAME into USER_NAME, the key the REST authentication reads. A failed sign-in
	 * surfaces as an exception from authenticateUser; otherwise the result is the success key or
	 * not_global_admin, depending on the global-admin check.
	 */
	public static String testRestAPIConnection(JSONObject accountDetails) throws Exception{
		String accountStatus = "";
		accountDetails.put(USER_NAME,accountDetails.get(ACCOUNT_NAME));
		accountDetails.put(PASSWORD,accountDetails.get(PASSWORD));

		MSRestAPIAuthentication.authenticateUser(accountDetails,null);
		accountStatus = MSRestAPIHandler.isGlobalAdmin(accountDetails) ? "o365.admin.office_365_stgs.success" : "o365.admin.office_365_stgs.not_global_admin";
		return accountStatus;
	}
	
	/**
	 * Checks for a duplicate tenant name unless IS_UPDATE is true. FORCE_EXCHANGE selects the
	 * PowerShell test directly; otherwise the REST test runs and falls back to PowerShell only for
	 * status code -1. Any failure, including the duplicate check, ends up as eSTATUS holding the
	 * exception message. A non-admin result is not an error: it comes back as ACCOUNT_STATUS
	 * not_global_admin.
	 */
	public static JSONObject testConnection(JSONObject accountDetails) throws Exception {
		JSONObject status = new JSONObject();
		try {

			if(!accountDetails.has("IS_UPDATE") || !accountDetails.getBoolean("IS_UPDATE"))
				isAccountAllowedToAdd(accountDetails);
			accountDetails.put(USER_NAME, accountDetails.get(ACCOUNT_NAME));
			accountDetails.put(PASSWORD, accountDetails.get(PASSWORD));

			String accountStatus;
			try {
				accountStatus = accountDetails.optBoolean("FORCE_EXCHANGE") ? testNativeConnection(accountDetails) : testRestAPIConnection(accountDetails);
			}catch (Exception me){
				if (me instanceof MSRestAPIException){
					if(((MSRestAPIException) me).getStatusCode() == -1){
						accountStatus = testNativeConnection(accountDetails);
					}else {
						// Other REST status codes are rethrown with the exception's custom
						// message, which the outer catch turns into eSTATUS.
						throw new Exception(((MSRestAPIException) me).getCustomMessage());
					}
				}else{
					throw me;
				}
			}
			status.put("ACCOUNT_STATUS", accountStatus);

		} catch (Exception e) {
			status.put("eSTATUS", e.getMessage());
		}
		return status;
	}

	public static boolean restApiAuthentication(JSONObject accountDetails)throws MSRestAPIException{
		return MSRestAPIAuthentication.authenticateUser(accountDetails, null);
	}

	/**
	 * PSNativeHandler fills the NativeException it is given; that same object is thrown when
	 * sign-in fails, so a normal return is always true.
	 */
	public static boolean psAuthentication(Properties credentials)throws NativeException{
		NativeException ne = new NativeException();
		boolean isAuthenticated = PSNativeHandler.authenticateOffice365User(credentials, ne);
		if(!isAuthenticated)
			throw ne;
		return isAuthenticated;
	}

	/**
	 * Rewrites accountDetails in place: USER_NAME gains "@" plus HOST_NAME, and DOMAIN is set to
	 * HOST_NAME before REST authentication. Only an MSRestAPIException with status -1 falls back
	 * to PowerShell; other codes are rethrown.
	 */
	public static boolean authenticate(JSONObject accountDetails) throws Exception{
		boolean isAuthenticated = false;
		try{
			accountDetails.put("USER_NAME",accountDetails.get("USER_NAME")+"@"+accountDetails.get("HOST_NAME"));
			accountDetails.put("DOMAIN",accountDetails.get("HOST_NAME"));
			isAuthenticated = restApiAuthentication(accountDetails);
		}
		catch (MSRestAPIException me){
			if(me.getStatusCode() == -1) {
				Properties credentials = new Properties();
				credentials.put("USER_NAME",accountDetails.get("USER_NAME") + "@" + accountDetails.get("HOST_NAME"));
				credentials.put("PASSWORD", accountDetails.get("PASSWORD"));
				isAuthenticated = psAuthentication(credentials);
			}else{
				throw me;
			}
		}
		return isAuthenticated;
	}

	/**
	 * Lists the members of the Company Administrator role through an MSOnline session and checks
	 * whether any EmailAddress equals the credential's USER_NAME, ignoring case. A match returns
	 * the success key and keeps the sessions. Otherwise the key is module_not_found, a mapped
	 * SEVERE error or not_global_admin, and the cached MSOnline and Exchange run spaces for the
	 * credential are removed. Exceptions are only printed, leaving an empty string or the key set
	 * so far.
	 */
	public static String getAccountStatus(O365Credential credentials) throws Exception {
		String accountStatus = "";
		try {
			NativeException nativeExeption = new NativeException();
			String[] columnList = new String[] { "EmailAddress" };
			String command = "$role = Get-MsolRole -RoleName 'Company Administrator';$EmailAdd=@();"
					+ "$EmailAdd=Get-MsolRoleMember -RoleObjectId $role.ObjectId;" + "$EmailAdd|select EmailAddress";
			Long sessionId = PSNativeHandler.checkAndHoldMSOnline(credentials);
			List data = null;
			// A session id of -1 means no MSOnline session is held; the command is skipped and
			// data stays null, which leads to the non-admin branch.
			if (sessionId != -1L) {
				data = PSNativeHandler.execMSOnlineCommandSyncList(command, columnList, credentials, sessionId, nativeExeption);
				logger.log(Level.INFO, "Executing global admin check" + sessionId);
			}

			logger.log(Level.INFO, "Is Valid Account data::" + data);
			
		    boolean isGlobalAdmin = false;
		    if(data !=null && data.isEmpty()==false) {
		    	String accountName = (String)credentials.getCreds().get(USER_NAME);
		    	for(int i=0;i < data.size();i++) {
		    		if(new JSONObject(data.get(i).toString()).getString("EmailAddress").equalsIgnoreCase(accountName.toLowerCase())) {
		    			isGlobalAdmin = true;
		    		}
		    	}
			}
		    if(!isGlobalAdmin) {
		    	String severity = nativeExeption.getSeverityLevel("POWERSHELL");
				// The NoModule category is checked whenever any severity is reported, before the
				// SEVERE test, so a missing module gives module_not_found even at SEVERE.
				if(severity != null && nativeExeption.getErrorMessage().getString("CATEGORY").equalsIgnoreCase("NoModule")) {
					accountStatus = "o365.admin.office_365_stgs.module_not_found";
				} else if (severity != null && severity.equals("SEVERE")){
					accountStatus = getAccountCustomErrorMsg(nativeExeption.getErrorMessage());
				} else {
					accountStatus = "o365.admin.office_365_stgs.not_global_admin";
				}
	    	    PSNativeHandler.removeMSOnlineRunSpaceCache(credentials, sessionId, new NativeException());
				PSNativeHandler.removeExchangeRunSpaceCache(credentials, sessionId, new NativeException());
		    } else {
		    	accountStatus = "o365.admin.office_365_stgs.success";
		    }
		} catch(Exception e) {
			e.printStackTrace();
		}
		return accountStatus;
	}
	
	/**
	 * Returns the sign-in result, but a SEVERE PowerShell error throws instead, carrying the
	 * message key from getAccountCustomErrorMsg; testConnection turns that into eSTATUS.
	 */
	public static boolean isValidAccount(Properties credentials) throws Exception {
		boolean isValidAccount = false;
		NativeException nativeExeption = new NativeException();
		isValidAccount = PSNativeHandler.authenticateOffice365User(credentials, nativeExeption);
		
		String severity = nativeExeption.getSeverityLevel("POWERSHELL");
		if(severity != null && severity.equals("SEVERE")) {
			throw new Exception(getAccountCustomErrorMsg(nativeExeption.getErrorMessage()));
		}
		return isValidAccount;
	}
	
	/**
	 * Compares O365_ACCOUNT case-insensitively with every licensed account; unlicensed rows do not
	 * block a new add. A match throws with the message key account_already_exist, and a missing
	 * O365_ACCOUNT key throws a JSONException; both become eSTATUS in testConnection.
	 */
	public static boolean isAccountAllowedToAdd(JSONObject accountDetails) throws Exception {
		String accountName = accountDetails.getString(O365_ACCOUNT);
		
		// check account already present or not
		JSONArray accounts = getAccounts(null);
		if (accounts != null) {
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject account = accounts.getJSONObject(i);
				if (accountName.equalsIgnoreCase(account.getString(O365_ACCOUNT))) {
					throw new Exception ("o365.admin.office_365_stgs.account_already_exist");
				}
			}
		}
		return true;
	}
	
	
	public static JSONObject getInternetStatus() throws Exception {
		JSONObject status = new JSONObject();
		try {
			status.put("HAS_INTERNET_CONNECTION", PSNativeHandler.hasInternetConnection());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Looks up the report's listener CLASS_NAME and flags which PowerShell module it needs by
	 * substring: a name containing MSOnlineListener needs MSOL, one containing AzureADListener
	 * needs AzureAD. An unknown report, or a failure, returns an empty object.
	 */
	public static JSONObject getMsolModuleStatus(JSONObject module) throws Exception {
		JSONObject status = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), module.getLong("REPORT_ID"), QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("O365Reports", c);
			if(!obj.isEmpty()) {
				Row repRow = obj.getFirstRow("O365Reports");
				String listenerClass = (String)repRow.get("CLASS_NAME");
				Boolean requiresMsolModule = false;
                Boolean requiresAzureADModule = false;
				if(listenerClass.indexOf("MSOnlineListener") != -1)
					requiresMsolModule = true;
                if(listenerClass.indexOf("AzureADListener") != -1)
                    requiresAzureADModule = true;
                status.put("REQUIRES_MSOL_MODULE", requiresMsolModule);
                status.put("REQUIRES_AZUREAD_MODULE", requiresAzureADModule);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Holds the result of the first install-requirements check for the life of the class and is
	 * shared by every caller without locking.
	 */
	private static JSONObject envDetails = null;
	public static JSONObject getEnvironmentDetails() {
		try {
			// Only the first call runs the full check. Later calls just refresh HAS_INTERNET, so
			// an empty result on the first call leaves an object that stays empty apart from
			// HAS_INTERNET.
			if(envDetails == null) {
				envDetails = new JSONObject();
				List data = PSNativeHandler.checkInstallRequirements();
				if(data.isEmpty() == false) {
					String valueString = data.get(0).toString();
					JSONObject obtainedDetails = new JSONObject(valueString);
					// Only the first character of dotNetVersion is parsed: "4.7.2" gives 4, which
					// is at least 4, so the flag is true, while "3.5" gives false. PSVersion is
					// parsed whole, so "5" gives true.
					envDetails.put("HAS_REQUIRED_DOT_NET", Long.parseLong(obtainedDetails.getString("dotNetVersion").substring(0, 1)) >= 4L);
					envDetails.put("HAS_REQUIRED_PSVERSION", Long.parseLong(obtainedDetails.getString("PSVersion")) >= 3L);
					// Module flags default to false when the key is missing; the sign-in assistant
					// and internet keys are read with getBoolean and must be present.
					envDetails.put("HAS_MSOL_MODULE", obtainedDetails.has("hasMsolModule") && obtainedDetails.getBoolean("hasMsolModule") ? true : false);
                    envDetails.put("HAS_AZUREAD_MODULE", obtainedDetails.has("hasAzureADModule") && obtainedDetails.getBoolean("hasAzureADModule") ? true : false);
					envDetails.put("HAS_SIGNIN_ASSISTANT", obtainedDetails.getBoolean("hasSignInAssistant"));
					envDetails.put("HAS_INTERNET", obtainedDetails.getBoolean("hasInternet"));
				}
			} else {
				envDetails.put("HAS_INTERNET", PSNativeHandler.hasInternetConnection());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return envDetails;
	}
	
	/**
	 * Refused while reportsRunning holds any entry for this user and account. Otherwise the stored
	 * row is re-saved with IS_UPDATE set, so the duplicate-name check is skipped. A failed
	 * connection test returns its eSTATUS; otherwise PostConfiguration is then built with
	 * IS_REFRESH_ACCOUNT.
	 */
	public static JSONObject refreshAccount(Long accountId) throws Exception {
		JSONObject status = new JSONObject();
		// Requires a logged-in user; the user's id is the outer key of reportsRunning.
		Long userId = AuthUtil.getUserCredential().getUserId();
		JSONObject reportsRunning = AbstractListener.reportsRunning;
		// reportsRunning maps a user id string to an account id string to the running reports;
		// only a non-empty innermost object blocks the refresh, so an empty entry left behind does
		// not.
		if(reportsRunning.has(userId.toString()) && reportsRunning.getJSONObject(userId.toString()).has(accountId.toString()) && reportsRunning.getJSONObject(userId.toString()).getJSONObject(accountId.toString()).length() > 0) {
			status.put("eSTATUS", "o365.admin.office_365_stgs.acc_refresh_running");
		} else {
			// getAccountDetails includes PASSWORD, so updateAccount re-tests and re-saves with the
			// stored credentials and then evicts the account's cached admin credentials.
			JSONObject accountDetails = Office365Handler.getAccountDetails(accountId).put("IS_UPDATE", true);
			JSONObject updateStatus = Office365Handler.updateAccount(accountDetails);
			if(updateStatus.has("eSTATUS")) {
				return updateStatus;
			}
			accountDetails.put("IS_REFRESH_ACCOUNT", true);
			new PostConfiguration(accountDetails);
			status.put("sSTATUS", "o365.admin.office_365_stgs.acc_refresh_successfully");
		}
		return status;
	}

	/**
	 * Returns true unless the Exchange query reports UnifiedAuditLogIngestionEnabled false. It
	 * also stays true when no session is held, when no row comes back, or when the JSON cannot be
	 * read. A NativeException from the session calls is rethrown as a plain Exception only at
	 * SEVERE severity; any other level is swallowed and true is returned.
	 */
	public static boolean isUnifiedAuditLogEnabled(Long accountId) throws Exception {

		Boolean auditEnabled = true;
		try {
			String command = "Get-AdminAuditLogConfig|select UnifiedAuditLogIngestionEnabled";
			O365Credential credentials = getCredential(accountId);
			Long sessionId = PSNativeHandler.checkAndHoldExchange(credentials);
			if (sessionId != -1L) {
				List data = PSNativeHandler.execExchangeCommandSyncList(command, new String[]{"UnifiedAuditLogIngestionEnabled"}, credentials, sessionId, new NativeException());
				if (data != null && !data.isEmpty()) {
					auditEnabled = new JSONObject(data.get(0).toString()).getBoolean("UnifiedAuditLogIngestionEnabled");
				}
			}

		}catch (NativeException ne){
			String severity = ne.getSeverityLevel("POWERSHELL");
			if(severity!=null &&severity.equals("SEVERE")){
				throw new Exception(ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE"));
			}
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}
		return auditEnabled;
	}

	/**
	 * Starts a new thread that runs the unified audit log step and then the mailbox audit step, in
	 * that order, and returns at once with a "triggered" status. The thread's outcome is not
	 * reported back to the caller.
	 */
	public static JSONObject checkAndEnableUnifiedAuditLog(final Long o365AccountId){
		JSONObject status = new JSONObject();
		try{
			new Thread(new Runnable() {
				@Override
				public void run() {
					Office365Handler.enableUnifiedAuditLog(o365AccountId);
					Office365Handler.enableMailBoxAudit (o365AccountId);
				}
			}).start();
			status.put("sSTATUS", "o365.admin.office_365_stgs.unified_auditlog_enable_triggered");
		}catch (Exception e){
			e.printStackTrace();
		}

		return status;
	}

	/**
	 * The script reads the audit config, turns ingestion on only if it is off, reads it again and
	 * outputs the flag. SEVERE errors and a false flag give eSTATUS enable_failed. Every other
	 * case, including a null or empty result when no session is held, reports sSTATUS enabled.
	 */
	public static JSONObject enableUnifiedAuditLog(Long o365AccountId){
		JSONObject status = new JSONObject();
		try{
			String command ="$aalc=get-AdminAuditLogConfig; if($aalc.UnifiedAuditLogIngestionEnabled -eq $false){Set-AdminAuditLogConfig -UnifiedAuditLogIngestionEnabled:$True; $aalc  = Get-AdminAuditLogConfig; };$aalc|select UnifiedAuditLogIngestionEnabled;";
			NativeException ne = new NativeException();
			O365Credential credentials = getCredential(o365AccountId);
			Long sessionId = PSNativeHandler.checkAndHoldExchange(credentials);
			List result = null;
			if (sessionId != -1L) {
				result = PSNativeHandler.execExchangeCommandSyncList(command, new String[]{"UnifiedAuditLogIngestionEnabled"}, credentials, sessionId, ne);
			}
			String severity = ne.getSeverityLevel("POWERSHELL");
			if(severity != null && severity.equals("SEVERE")) {
				status.put("eSTATUS", "o365.admin.office_365_stgs.unified_auditlog_enable_failed");
				// eSTATUS is set before the throw, and the catch below only prints, so the status
				// returned still carries the failure key.
				throw new Exception(ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE"));
			} else if((result!= null && !result.isEmpty()) && new JSONObject(result.get(0).toString()).getBoolean("UnifiedAuditLogIngestionEnabled")==false){
				status.put("eSTATUS", "o365.admin.office_365_stgs.unified_auditlog_enable_failed");
			} else{
				status.put("sSTATUS", "o365.admin.office_365_stgs.unified_auditlog_enabled");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Re-enables unified ingestion and turns on owner, admin and delegate auditing for every
	 * mailbox, since ResultSize is unlimited. It returns nothing: a missing session or a SEVERE
	 * error is raised only to be printed by the catch.
	 */
	public static void enableMailBoxAudit(Long o365AccountId){
		try{
			String command="Set-AdminAuditLogConfig -UnifiedAuditLogIngestionEnabled:$True;" +
					"Get-Mailbox -ResultSize unlimited |Set-Mailbox -AuditEnabled $true -AuditOwner Create,HardDelete,MailboxLogin,Move,MoveToDeletedItems,SoftDelete,Update -AuditAdmin   Copy, Create, FolderBind, HardDelete, MessageBind, Move, MoveToDeletedItems, SendAs, SendOnBehalf, SoftDelete, Update -AuditDelegate Create, FolderBind, SendAs, SendOnBehalf, SoftDelete, HardDelete, Update, Move, MoveToDeletedItems;";
			NativeException ne = new NativeException();
			O365Credential credentials = getCredential(o365AccountId);
			Long sessionId = PSNativeHandler.checkAndHoldExchange(credentials);
			if(sessionId !=-1L){
				PSNativeHandler.execExchangeCommandSyncHashtable(command,new String[]{}, credentials, sessionId, ne);
			}else{
				throw new Exception("Session unavailable");
			}
			String severity = ne.getSeverityLevel("POWERSHELL");
			if(severity != null && severity.equals("SEVERE")) {
				throw new Exception(ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE"));
			}

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds, for the accounts visible to the current user, a list of CLIENT_VALUE/SERVER_VALUE
	 * pairs and a map from the account id string to its Exchange URI, with DEFAULT_EXCHANGE_URI
	 * used for blank or "null" values. SELECTED_ACCOUNT is set only when a visible account is
	 * flagged default.
	 */
	public static JSONObject getURISettings() throws Exception {
		JSONObject retObj = new JSONObject();
		JSONObject o365AccountURI = new JSONObject();
		JSONArray o365Accounts = new JSONArray();
		JSONArray tempArr = getAccounts();
		if(tempArr == null)
			tempArr = new JSONArray();
		for(int i=0;i<tempArr.length();i++) {
			JSONObject tempObj = tempArr.getJSONObject(i);
			if(tempObj.has(O365_ACCOUNT_ID)) {
				JSONObject account = new JSONObject();
				account.put("CLIENT_VALUE", tempObj.getString(O365_ACCOUNT));
				account.put("SERVER_VALUE", tempObj.getLong(O365_ACCOUNT_ID));
				if (tempObj.has(EXCHANGE_URI) && !tempObj.getString(EXCHANGE_URI).isEmpty() && !tempObj.getString(EXCHANGE_URI).trim().equalsIgnoreCase("null")) {
		    			o365AccountURI.put(tempObj.get(O365_ACCOUNT_ID).toString(), tempObj.getString(EXCHANGE_URI));
					}else{
					o365AccountURI.put(tempObj.get(O365_ACCOUNT_ID).toString(), DEFAULT_EXCHANGE_URI);
				}
				o365Accounts.put(account);
				if(tempObj.getBoolean("IS_DEFAULT_ACCOUNT"))
					retObj.put("SELECTED_ACCOUNT", tempObj.getLong(O365_ACCOUNT_ID));
			}
		}
		retObj.put("O365_ACCOUNTS", o365Accounts);
		retObj.put("O365_ACCOUNT_URI", o365AccountURI);
		return retObj;
	}
	
	/**
	 * Fills every key the caller did not give from the stored row, PASSWORD included, so
	 * updateAccount re-tests and saves a complete record; keys the caller gave win. IS_UPDATE is
	 * not added here, so testConnection's duplicate-name check runs unless the caller supplied it.
	 */
	public static JSONObject updateURISettings(JSONObject accountDetails) throws Exception {
		Criteria crit = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID), accountDetails.getLong(O365_ACCOUNT_ID), QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, crit);
        Row accRow = dObj.getRow(O365_ACCOUNT_CONFIGURATION);
        List<String> columns = accRow.getColumns();
        for(String column : columns) {
            if(!accountDetails.has(column)) {
                accountDetails.put(column, accRow.get(column));
            }
        }
		JSONObject status = Office365Handler.updateAccount(accountDetails);
		return status;
	}

	public static JSONObject getSystemDetails() {
		return ProductHandler.getSystemRequirementStatus();
	}

	/**
	 * Tests the lower-cased message text first, then ERROR_CODE, then CATEGORY, and the first
	 * match wins. For example, CATEGORY OpenError with the message "Access is denied" gives
	 * access_denied, because that test comes before open_error. No match gives "-". A missing or
	 * non-string CATEGORY, ERROR_CODE or UNMODIFIED_ERROR_MSG also gives "-", through the catch.
	 */
	public static String getAccountCustomErrorMsg(JSONObject errorObject){
		try{
			String category= (String)errorObject.get("CATEGORY");
			String fqid= (String)errorObject.get("ERROR_CODE");
			String error= (String)errorObject.get("UNMODIFIED_ERROR_MSG");
			if(error.toLowerCase().contains("incorrect")||fqid.contains("0x80048821")){
				return "o365.admin.office_365_stgs.exception.invalid_username_password";
			}else if(error.toLowerCase().contains("unable to authenticate")){
				return "o365.admin.office_365_stgs.exception.check_username_format";
			}else if(error.toLowerCase().contains("blocked")){
				return "o365.admin.office_365_stgs.exception.account_blocked";
			}else if(error.toLowerCase().contains("password must be changed")){
				return "o365.admin.office_365_stgs.exception.change_password";
			}else if(error.toLowerCase().contains("credentials could not be authenticated")){
			return "o365.admin.office_365_stgs.exception.multi_factor_auth";
		    }else if(fqid.toLowerCase().contains("accessdenied")||error.toLowerCase().contains("access denied")|| error.toLowerCase().contains("access is denied")){
				return "o365.admin.office_365_stgs.exception.access_denied";
			}else if(error.toLowerCase().contains("password expired")){
				return "o365.admin.office_365_stgs.exception.password_expired";
			}else if(error.toLowerCase().contains("logon failure")||error.toLowerCase().contains("unknown username")||error.toLowerCase().contains("bad password")){
				return "o365.admin.office_365_stgs.exception.logon_failure";
			}else if(error.toLowerCase().contains("hostname could not be parsed")||fqid.toLowerCase().contains("computernotfound")||error.toLowerCase().contains("server name cannot be resolved")){
				return "o365.admin.office_365_stgs.exception.account_computer_not_found";
			}else if(fqid.toLowerCase().contains("pssessionopenfailed")||category.toLowerCase().contains("openerror")){
				return "o365.admin.office_365_stgs.exception.open_error";
			}else if(category.toLowerCase().contains("invaliddata")){
				return "o365.admin.office_365_stgs.exception.invalid_data";
			}else if(category.toLowerCase().contains("permissiondenied")){
				return "o365.admin.office_365_stgs.exception.permission_denied";
			}else if(category.toLowerCase().contains("connectionerror")){
				return "o365.admin.office_365_stgs.exception.connection_error";
			}else if(category.toLowerCase().contains("authenticationerror")){
				return "o365.admin.office_365_stgs.exception.authentication_error";
			}else if(category.toLowerCase().contains("invalidargument")){
				return "o365.admin.office_365_stgs.exception.invalid_argument";
			}else if(category.toLowerCase().contains("invalidoperation")){
				return "o365.admin.office_365_stgs.exception.invalid_operation";
			}else if(category.toLowerCase().contains("invalidresult")){
				return "o365.admin.office_365_stgs.exception.invalid_result";
			}else if(category.toLowerCase().contains("invalidtype")){
				return "o365.admin.office_365_stgs.exception.invalid_type";
			}else if(category.toLowerCase().contains("notenabled")){
				return "o365.admin.office_365_stgs.exception.not_enabled";
			}else if(category.toLowerCase().contains("notimplemented")){
				return "o365.admin.office_365_stgs.exception.not_implemented";
			}else if(category.toLowerCase().contains("notinstalled")){
				return "o365.admin.office_365_stgs.exception.not_installed";
			}else if(category.toLowerCase().contains("notspecified")){
				return "o365.admin.office_365_stgs.exception.not_specified";
			}else if(category.toLowerCase().contains("objectnotfound")){
				return "o365.admin.office_365_stgs.exception.object_not_found";
			}else if(category.toLowerCase().contains("operationstopped")){
				return "o365.admin.office_365_stgs.exception.operation_stopped";
			}else if(category.toLowerCase().contains("operationtimeout")){
				return "o365.admin.office_365_stgs.exception.operation_timeout";
			}else if(category.toLowerCase().contains("protocolerror")){
				return "o365.admin.office_365_stgs.exception.protocol_error";
			}else if(category.toLowerCase().contains("readerror")){
				return "o365.admin.office_365_stgs.exception.read_error";
			}else if(category.toLowerCase().contains("resourcebusy")){
				return "o365.admin.office_365_stgs.exception.resource_busy";
			}else if(category.toLowerCase().contains("resourceexists")){
				return "o365.admin.office_365_stgs.exception.resource_exists";
			}else if(category.toLowerCase().contains("resourceunavailable")){
				return "o365.admin.office_365_stgs.exception.resource_unavailable";
			}else if(category.toLowerCase().contains("securityerror")){
				return "o365.admin.office_365_stgs.exception.security_error";
			}else if(category.toLowerCase().contains("syntaxerror")){
				return "o365.admin.office_365_stgs.exception.syntax_error";
			}else if(category.toLowerCase().contains("parsererror")){
				return "o365.admin.office_365_stgs.exception.parser_error";
			}else if(category.toLowerCase().contains("metadataerror")){
				return "o365.admin.office_365_stgs.exception.meta_data_error";
			}else if(category.toLowerCase().contains("limitsexceeded")){
				return "o365.admin.office_365_stgs.exception.limits_exceeded";
			}else if(category.toLowerCase().contains("closeerror")){
				return "o365.admin.office_365_stgs.exception.close_error";
			}else if(category.toLowerCase().contains("deadlockdetected")){
				return "o365.admin.office_365_stgs.exception.dead_lock_detected";
			}else if(category.toLowerCase().contains("deviceerror")){
				return "o365.admin.office_365_stgs.exception.device_error";
			}else if(category.toLowerCase().contains("fromstderr")){
				return "o365.admin.office_365_stgs.exception.from_std_err";
			}else{
				return "-";
			}
		}catch (Exception e){
			e.printStackTrace();
			return "-";
		}
	}

	/**
	 * Reads the tenant's domains through the REST API. For status -1 it runs Get-Msoldomain with
	 * the default admin's cached credential and reshapes each row to the REST field names: id from
	 * Name, authenticationType from Authentication, and isVerified true only for a Status of
	 * Verified in any case. Other status codes are swallowed, and null is returned.
	 */
	public static JSONArray getDomains(JSONObject accountDetails) throws Exception{
		JSONArray domains = null;
		try {
			domains = MSRestAPIHandler.getDomains(accountDetails, false);
		} catch (MSRestAPIException e) {
			if (e.getStatusCode() == -1) {
				NativeException nativeExeption = new NativeException();
				O365Credential credentials = getCredential(Long.valueOf(accountDetails.getLong(O365_ACCOUNT_ID)), RoleHandler.getDefaultAdminUserId());
				String[] columnList = new String[]{"Name", "Status", "Authentication"};
				String command = "Get-Msoldomain";
				Long sessionId = PSNativeHandler.checkAndHoldMSOnline(credentials);
				List data = null;
				if (sessionId != -1L) {
					data = PSNativeHandler.execMSOnlineCommandSyncList(command, columnList, credentials, sessionId, nativeExeption);
				}
				domains = new JSONArray();
				if (data != null && !data.isEmpty()) {
					for (int i = 0; i < data.size(); i++) {
						JSONObject domain = new JSONObject(data.get(i).toString());
						domain.put("id", domain.get("Name"));
						domain.put("authenticationType", domain.get("Authentication"));
						if (domain.optString("Status").equalsIgnoreCase("Verified")) {
							domain.put("isVerified", true);
						} else {
							domain.put("isVerified", false);
						}
						domains.put(domain);
					}
				}
			}
		}
		return domains;
	}

	/**
	 * Syncs domains for every configured row, licensed or not, under the default admin user id.
	 * Each account is handled by the overload below, which catches its own failures, so one
	 * account's error does not stop the rest.
	 */
	public static void updateDomains(){
		try {
			JSONArray accounts = getAccountDetails();
			Long userId = RoleHandler.getDefaultAdminUserId();
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject account = accounts.getJSONObject(i);
				account.put(USER_NAME, account.getString(ACCOUNT_NAME));
				account.put("USER_ID",userId);
				updateDomains(account);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Loads the account's stored domains, fetches the current list, then updates matching rows
	 * found by a case-insensitive name match or adds new ones. It deletes stored rows whose names
	 * are no longer listed, writes everything in one update, and records the tenant name in
	 * TENANT. A null domain list fails before anything is written.
	 */
	public static void updateDomains(JSONObject accountDetails){
		try{
			Long accountId = accountDetails.getLong(O365_ACCOUNT_ID);
			Criteria c = new Criteria(Column.getColumn("O365Domains", O365_ACCOUNT_ID), accountId, QueryConstants.EQUAL);
			DataObject domainsDO = CommonUtil.getPersistenceLite().get("O365Domains", c);
			JSONArray domains =  getDomains(accountDetails);
			List<String> domainList = new ArrayList<String>();
			Row r;
			String tenant = null;
			for (int i = 0;i<domains.length();i++){
				JSONObject domain = domains.getJSONObject(i);
				r=domainsDO.getRow("O365Domains",new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domain.get("id"), QueryConstants.EQUAL, false));
				// Example: tenant.onmicrosoft.com sets the tenant, while
				// tenant.mail.onmicrosoft.com is skipped; if several qualify, the last one in list
				// order wins.
				if(domain.optString("id").contains(".onmicrosoft.com") && !(domain.optString("id").contains(".mail.onmicrosoft.com"))){
					tenant = domain.getString("id");
				}
				if(r != null) {
					r.set("DOMAIN_NAME",domain.get("id"));
					r.set("DOMAIN_DN",domain.get("id"));
					r.set("AUTHENTICATION",domain.get("authenticationType"));
					r.set("STATUS",domain.optBoolean("isVerified")?"Verified":"Unverified");
					r.set(O365_ACCOUNT_ID,accountId);
					domainsDO.updateRow(r);
				}
				else{
					r =  new Row("O365Domains");
					r.set("DOMAIN_NAME",domain.get("id"));
					r.set("DOMAIN_DN",domain.get("id"));
					r.set("AUTHENTICATION",domain.get("authenticationType"));
					r.set("STATUS",domain.optBoolean("isVerified")?"Verified":"Unverified");
					r.set(O365_ACCOUNT_ID,accountId);
					domainsDO.addRow(r);
				}
				domainList.add(domain.getString("id"));
			}
			// With no qualifying domain, tenant is null, and org.json's put(null) removes TENANT,
			// so addAccount keeps the existing account name.
			accountDetails.put("TENANT",tenant);
			// Applied to the loaded DataObject before the single update: rows for this account
			// whose names were not returned this time are removed along with the adds and updates.
			domainsDO.deleteRows("O365Domains", c.and(new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainList.toArray(new String[domainList.size()]), QueryConstants.NOT_IN)));
			CommonUtil.getPersistenceLite().update(domainsDO);
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * True when at least one licensed account has REST_API_AUTH_ENABLED true; read failures give
	 * false.
	 */
	public static boolean isRestAPIAuthEnabled() throws Exception{
		boolean isO365AuthForTechnician = false;
		try{
			Criteria criteria = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "LICENSE_STATUS"), Boolean.TRUE, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION,"REST_API_AUTH_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL, false));
			DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, criteria);
			if(!dObj.isEmpty()){
				isO365AuthForTechnician = true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return isO365AuthForTechnician;
	}

	/**
	 * Sets or clears REST_API_AUTH_ENABLED on one account; an unknown id changes nothing.
	 */
	public static void enableRestAPIAuth(Long accountId,boolean isEnabled) throws Exception{
		Criteria criteria = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, O365_ACCOUNT_ID), accountId, QueryConstants.EQUAL);
		DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, criteria);
		if(!dObj.isEmpty()){
			Row r = dObj.getFirstRow(O365_ACCOUNT_CONFIGURATION);
			r.set("REST_API_AUTH_ENABLED",isEnabled);
			dObj.updateRow(r);
			CommonUtil.getPersistence().update(dObj);
		}
	}

	/**
	 * True when any licensed account's AZURE_AD_APP_STATUS equals SUCCESS in any case; read
	 * failures give false.
	 */
	public static boolean isRestAPIEnabledAnyTenant(){
		boolean isRestAPIEnabledTenant = false;
		try{
			Criteria criteria = new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "LICENSE_STATUS"), Boolean.TRUE, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION,"AZURE_AD_APP_STATUS"), "SUCCESS", QueryConstants.EQUAL, false));
			DataObject dObj = CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, criteria);
			if(!dObj.isEmpty()){
				isRestAPIEnabledTenant = true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return isRestAPIEnabledTenant;
	}
}
