/*
 * Translates database row changes into sync events for the ERP side: each changed row is routed by
 * table name either to custom handling in this class or back to the inherited PublisherImpl
 * handling. Every custom sync row is built with the same call sequence: createRow, then addColumn
 * calls, then addRowtoEvent. Domain rows are enriched with a controller list, credentials and a
 * functional level that getDomainDetails reads over LDAP through getDCList and fillDomainDetails.
 * Login and user-status rows become technician rows, and updateDelegationDetails republishes
 * forests, tenants and logins through the shared publisher.
 */
package com.calvodex.erp.server.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.Publisher;
import com.calvodex.ads.fw.dbsync.PublisherImpl;
import com.calvodex.ads.fw.ldap.LDAPUtil;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.erp.server.delegation.HDTRoleHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TechnicianUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is used to publish ERP sync details to ERP App side.
 */
public class ERPPublisherImpl extends PublisherImpl {

	/**
	 * addRow(Row) logs and swallows every exception, so a change that fails to sync there shows up
	 * only in this log.
	 */
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	/**
	 * Maps a table name to its sync module name; a table with no entry gives null, and that null
	 * is what createRow receives.
	 */
	private static Map<String, String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap();
	/**
	 * TECHNICIAN_TYPE values: LOCALHDT for logins whose DOMAINNAME is "ERP Authentication"
	 * (case-insensitive), DOMAINHDT for all others.
	 */
	private static final String LOCALHDT = "1";
	private static final String DOMAINHDT = "2";
	
	/**
	 * Routes one changed row by table. An AaaLogin delete becomes a TechnicianSync row with only
	 * NAME, IS_PRODUCT_USER and DOMAINNAME, and other deletes go to the superclass. Domains and
	 * AaaLogin inserts or updates are built column by column from the sync mapping. Any other
	 * table goes to the superclass unless it is Credentials, ADSRoles, SkypeForest or
	 * O365AccountConfiguration and the matching canSync check fails. Credentials never passes here
	 * and is handled only by the column-list overload.
	 */
	@Override
	/**
	 * This method will publish the modifications done in DB
	 */
	public void addRow(Row row) throws Exception {
		try {
			int operation = row.getOperationIndex();
			String tableName = row.getOriginalTableName();
			String moduleName = tableModuleMap.get(tableName);
			// operation 3 is a delete
			if(operation == 3){
				// IS_PRODUCT_USER is "true" only for the "ERP Authentication" domain; a null
				// DOMAINNAME gives "false" because equalsIgnoreCase(null) is false.
				if(tableName.equalsIgnoreCase("AaaLogin")){	// No I18N
					createRow("TechnicianSync", operation);
					String domainName = (String) row.get("DOMAINNAME");	// No I18N
					String isProductUser = "ERP Authentication".equalsIgnoreCase(domainName) ? "true" : "false";
					addColumn("NAME", (String) row.get("NAME"), null); // No I18N
					addColumn("IS_PRODUCT_USER", isProductUser, null); // No I18N
					addColumn("DOMAINNAME", domainName, null); // No I18N
					addRowtoEvent();
				} else {
					super.addRow(row);
				}
			} else if(tableName.equalsIgnoreCase("Domains")){
				List<?> columnList = row.getColumns();
				createRow(moduleName, operation);
				JSONObject columnSyncDetails;
				// Only columns that have sync details in DBSyncModulesContainer are sent; any
				// column without a mapping is skipped.
				for(Object columnName : columnList){
					columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
					if(columnSyncDetails != null){
						JSONObject column = constructColumn(row, columnSyncDetails);
						// A missing DomainDNSName is sent as an empty string. constructColumn
						// marks a missing value with JSONObject.NULL, and optString with a null
						// default turns that into null, which this check catches.
						if("DomainDNSName".equalsIgnoreCase(column.optString("NAME"))){ // No I18N
							if(column.optString("VALUE", null) == null){
								column.put("VALUE", "");
							}
						}
						addColumn(column.optString("NAME", null), column.optString("VALUE", null), column.optString("ORIGINAL_VALUE", null));
					}
				}
				JSONObject domainDetail = getDomainDetails(row);
				addColumn("DomainFunctionalLevel", domainDetail.optString("FUNCTIONAL_LEVEL", null), null); // No I18N
				addColumn("DCList", domainDetail.optString("DCLIST", null), null); // No I18N
				addColumn("UserName", domainDetail.optString("USERNAME", null), null); // No I18N
				addColumn("Password", domainDetail.optString("PASSWORD", null), null); // No I18N
				addColumn("IsDefaultDomain", "false", null); // No I18N
				// IsAuthRequired is "true" only for a non-empty USERNAME; getDomainDetails returns
				// "" when the organization has no usable user name, giving "false".
				String authenticationRequired = domainDetail.optString("USERNAME", null) != null && !domainDetail.optString("USERNAME", null).equals("")? "true" : "false"; // No I18N
				addColumn("IsAuthRequired", authenticationRequired, null); // No I18N
				addRowtoEvent();
			} else if(tableName.equalsIgnoreCase("AaaLogin")){
				List<?> columnList = row.getColumns();
				createRow(moduleName, operation);
				JSONObject columnSyncDetails;
				for(Object columnName : columnList){
					columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
					if(columnSyncDetails != null){
						JSONObject column = constructColumn(row, columnSyncDetails);
						addColumn(column.optString("NAME", null), column.optString("VALUE", null), column.optString("ORIGINAL_VALUE", null));
					}
				}
				// Each login insert or update carries the current product sequence number, added
				// after the mapped columns.
				addColumn("PRODUCT_SEQ_NUMBER", ProductUniqueSeqGenerator.getCurrentSeqNumber(), null); // No I18N
				addColumn("TECHNICIAN_TYPE", "ERP Authentication".equalsIgnoreCase((String) row.get("DOMAINNAME")) ? LOCALHDT : DOMAINHDT, null);  // No I18N
				addRowtoEvent();
				// Runs after addRowtoEvent, so the login row is already queued when TechnicianUtil
				// publishes the technician for the same LOGIN_ID and operation.
				TechnicianUtil.publishTechnician((Long) row.get("LOGIN_ID"), operation);
			} else if(canSyncDelegation(tableName) || canSyncRole(tableName, row) || (!tableName.equalsIgnoreCase("Credentials") && !tableName.equalsIgnoreCase("ADSRoles") && !tableName.equalsIgnoreCase("SkypeForest") && !tableName.equalsIgnoreCase("O365AccountConfiguration"))) {
				super.addRow(row);
			}
			
		} catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
	}
	
	/**
	 * SkypeForest and O365AccountConfiguration rows sync only when the license is not ERP server
	 * based; any other table gives false.
	 */
	private boolean canSyncDelegation(String tableName) {
		return !LicenseUtil.isErpServerBasedLicense() && (tableName.equalsIgnoreCase("SkypeForest") || tableName.equalsIgnoreCase("O365AccountConfiguration")); // No I18N
	}

	/**
	 * True only for an ADSRoles row whose ROLE_NAME is neither "Log360" nor "Log360Cloud",
	 * ignoring case. A null ROLE_NAME throws NullPointerException, which addRow(Row) catches and
	 * logs.
	 */
	private boolean canSyncRole(String tableName, Row row) {
		boolean canSync = false;
		if (tableName.equalsIgnoreCase("ADSRoles")) {// No I18N
			String roleName = (String) row.get("ROLE_NAME");
			canSync = !roleName.equalsIgnoreCase("Log360") && !roleName.equalsIgnoreCase("Log360Cloud") ? true : false;
		}
		return canSync;
	}

	/**
	 * Handles rows where only some columns changed. A Credentials change fans out to one
	 * DomainConfiguration row per linked domain. A Domains row gets its unique columns added
	 * before mapping. An AaaUserStatus row becomes a technician status row, and anything else goes
	 * to the superclass. Unlike addRow(Row), exceptions here reach the caller; the Credentials
	 * branch logs them at SEVERE first.
	 */
	@Override
	/**
	 * This method will publish the modifications done in DB
	 */
	public void addRow(Row row, List<String> columnList) throws Exception {
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		if(tableName.equalsIgnoreCase("Credentials")){
			try{
				Long credentialId = (Long) row.get("CREDENTIAL_ID");
				List<String> tableList = new ArrayList<String>();
				tableList.add("Organizations");
				tableList.add("CREDENTIALS");
				tableList.add("Domains");
				// Reads Organizations, CREDENTIALS and Domains filtered on the changed
				// CREDENTIAL_ID; an empty result publishes nothing.
				Criteria criteria = new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL);
				DataObject dO = CommonUtil.getPersistence().get(tableList, criteria);
				if(!dO.isEmpty()){
					Row domainRow;
					Iterator<Row> domainRows = dO.getRows("Domains");
					while(domainRows.hasNext()){
						domainRow = domainRows.next();
						JSONObject domainDetails = getDomainDetails(domainRow);
						// Each domain gets its own row. DomainName, UserName and Password come
						// from the changed credential row, and only DCList comes from that
						// domain's details. For example, a credential shared by two domains yields
						// two DomainConfiguration rows with the same user name.
						createRow("DomainConfiguration", operation);
						addColumn("IsAuthRequired", "true", null); // No I18N
						addColumn("DomainName", (String) row.get("DOMAIN_NAME"), null); // No I18N
						addColumn("DCList", domainDetails.optString("DCLIST", null), null); // No I18N
						addColumn("UserName", (String) row.get("USER_NAME"), null); // No I18N
						addColumn("Password", (String) row.get("PASSWORD"), null); // No I18N
						addRowtoEvent();
					}
				}
			} catch(Exception e){
				out.log(Level.SEVERE, "", e);
				throw e;
			}
		} else if(tableName.equalsIgnoreCase("Domains")){
			String moduleName = tableModuleMap.get(tableName);
			List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
			// Appends the module's unique columns to the caller's list in place, so identifying
			// columns are sent even when unchanged. The list must therefore be modifiable, and the
			// caller sees it enlarged afterwards.
			for(String uniqueColumn: uniqueColumns){
				if(!columnList.contains(uniqueColumn)){
					columnList.add(uniqueColumn);
				}
			}
			createRow(moduleName, operation);
			JSONObject columnSyncDetails;
			for(String columnName : columnList){
				columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);
				if(columnSyncDetails != null){
					JSONObject column = constructColumn(row, columnSyncDetails);
					if("DomainDNSName".equalsIgnoreCase(column.optString("NAME"))){ // No I18N
						if(column.optString("VALUE", null) == null){
							column.put("VALUE", "");
						}
					}
					addColumn(column.optString("NAME", null), column.optString("VALUE", null), column.optString("ORIGINAL_VALUE", null));
				}
			}
			JSONObject domainDetail = getDomainDetails(row);
			addColumn("DomainFunctionalLevel", domainDetail.optString("FUNCTIONAL_LEVEL", null), null); // No I18N
			addColumn("DCList", domainDetail.optString("DCLIST", null), null); // No I18N
			addColumn("UserName", domainDetail.optString("USERNAME", null), null); // No I18N
			addColumn("Password", domainDetail.optString("PASSWORD", null), null); // No I18N
			addColumn("IsDefaultDomain", "false", null); // No I18N
			String authenticationRequired = domainDetail.optString("USERNAME", null) != null && !domainDetail.optString("USERNAME", null).equals("")? "true" : "false"; // No I18N
			addColumn("IsAuthRequired", authenticationRequired, null); // No I18N
			addRowtoEvent();
		} else if(tableName.equalsIgnoreCase("AaaUserStatus")){
			String moduleName = tableModuleMap.get(tableName);
			createRow(moduleName, operation);
			// TECHNICIAN_STATUS comes from the status row. handleTechnicianStatusSync then adds
			// the login's identity columns while the row is still open, before addRowtoEvent.
			Long userId = (Long) row.get("USER_ID");
			addColumn("TECHNICIAN_STATUS", (String) row.get("STATUS"), null); // No I18N
			handleTechnicianStatusSync(userId);
			addRowtoEvent();
		} else
			super.addRow(row, columnList);
	}

	/**
	 * This method returns the corresponding module column details
	 */
	protected JSONObject constructColumn(Row row, JSONObject columnSyncDetails) throws Exception{
		// Reads the current and original raw values of the mapped COLUMN_NAME and converts both
		// through DBSyncModulesContainer.getColumnValue. Returns NAME set to MODULE_COLUMN_NAME,
		// plus VALUE and ORIGINAL_VALUE, using JSONObject.NULL for a missing value so callers'
		// optString(..., null) yields null.
		JSONObject result = new JSONObject();
		Object value = null;
		Object originalValue = row.getOriginalValue(columnSyncDetails.optString("COLUMN_NAME", null));
		if(columnSyncDetails != null){
			value = row.get(columnSyncDetails.optString("COLUMN_NAME", null));
			String stringValue = value == null ? null : value.toString();
			value = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.optString("COLUMN_NAME", null), stringValue, columnSyncDetails);
			stringValue = originalValue == null ? null : originalValue.toString();
			originalValue = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.optString("COLUMN_NAME", null), stringValue, columnSyncDetails);
		}
		result.put("NAME", columnSyncDetails.optString("MODULE_COLUMN_NAME", null));
		if(value != null){
			result.put("VALUE", value.toString());
		} else{
			result.put("VALUE", JSONObject.NULL);
		}
		if(originalValue != null){
			result.put("ORIGINAL_VALUE", originalValue.toString());
		} else{
			result.put("ORIGINAL_VALUE", JSONObject.NULL);
		}
		return result;
	}
	
	/**
	 * This method handles the Domains table synchronization
	 */
	private static JSONObject getDomainDetails(Row domainRow) throws Exception{
		// Builds DCLIST, DNS_NAME, FUNCTIONAL_LEVEL, USERNAME and PASSWORD for a domain row. If
		// the row's organization has a user name that is neither empty nor "-", it queries LDAP
		// with those credentials. Otherwise, if the row has a DOMAIN_ID, it joins the stored
		// controller DNS names.
		JSONObject result = new JSONObject();
		Long orgId = (Long) domainRow.get("ORG_ID");
		String gc = null;
		JSONArray dcList = null;
		String dcs = null;
		String domainName = null;
		String domainDN = (String) domainRow.get("DOMAIN_DN");
		Map<String, String> orgDetails = OrgSettingsUtil.getOrganizationDetails(orgId);
		gc = orgDetails.get("GC");
		if((orgDetails.get("UserName") != null && !orgDetails.get("UserName").equals("") && !orgDetails.get("UserName").equals("-"))){ // No I18N
			String userNameStr = orgDetails.get("UserName"); // No I18N
			// For a user name of the form prefix\name, the prefix is looked up through DomainUtil
			// and replaced by that domain's DOMAIN_NETBIOS_NAME before binding. A name without a
			// backslash is used unchanged.
			int backSlashindex = userNameStr.indexOf("\\"); // No I18N
			if(backSlashindex != -1){
				domainName = userNameStr.substring(0, backSlashindex);
				JSONObject domainUtilDetails = DomainUtil.getDomainDetails(domainName);
				userNameStr = domainUtilDetails.optString("DOMAIN_NETBIOS_NAME", null)+ "\\" + userNameStr.substring(backSlashindex+1);	// No I18N
			}
			Properties credentials = new Properties();
			credentials.put("PRINCIPAL", userNameStr); // No I18N
			credentials.put("PASSWORD", orgDetails.get("password")); // No I18N
			// The controller list is fetched first because fillDomainDetails queries each listed
			// host. Both calls share the same credentials Properties, and each sets
			// SECURITY_AUTHENTICATION on it.
			dcList = getDCList(gc, domainDN, credentials);
			fillDomainDetails(dcList, domainDN, credentials, result);
			if(dcList != null){
				JSONObject dc;
				// Controller names are joined with commas in result order; for example,
				// controllers DC1 and DC2 give "DC1,DC2".
				for(int i = 0; i < dcList.length(); i++){
					dc = dcList.getJSONObject(i);
					if(dcs == null){
						dcs = dc.optString("name", null);
					} else{
						dcs = dcs + "," + dc.optString("name", null);
					}
				}
			}
			// USERNAME is the organization's stored value, not the NetBIOS-rewritten name used for
			// the LDAP bind.
			result.put("USERNAME", orgDetails.get("UserName"));	// No I18N
			result.put("PASSWORD", orgDetails.get("password"));	// No I18N
		} else if (domainRow.get("DOMAIN_ID") != null) {
			Properties props = new Properties();
			// Without organization credentials, controller names come from the stored
			// DOMAIN_CONTROLLER_DNS_NAME_LIST, and USERNAME and PASSWORD stay unset, so they
			// default to "" below.
			props = DomainUtil.getDomainDetails((Long) domainRow.get("DOMAIN_ID"), false, props);
			if (props.get("DOMAIN_CONTROLLER_DNS_NAME_LIST") != null) {
				List<String> dcDnsNameList = (List<String>) props.get("DOMAIN_CONTROLLER_DNS_NAME_LIST");
				for (String dcDnsName : dcDnsNameList) {
					if (dcs == null) {
						dcs = dcDnsName;
					} else {
						dcs = dcs + "," + dcDnsName;
					}
				}
			}
		}
		// When dcs is null, put leaves DCLIST absent, so callers reading it with optString(...,
		// null) get null rather than "".
		result.put("DCLIST", dcs);	// No I18N
		// DNS_NAME and FUNCTIONAL_LEVEL are set only when org credentials are used and a DC
		// answers; otherwise they come out empty.
		if(!result.has("DNS_NAME")){
			result.put("DNS_NAME", "");	// No I18N
		}
		if(!result.has("FUNCTIONAL_LEVEL")){
			result.put("FUNCTIONAL_LEVEL", "");	// No I18N
		}
		if(!result.has("USERNAME")){
			result.put("USERNAME", "");	// No I18N
		}
		if(!result.has("PASSWORD")){
			result.put("PASSWORD", "");	// No I18N
		}
		return result;
	}
	
	/**
	 * This method retrieves the available domain controllers for the specified domain_dn.
	 */
	private static JSONArray getDCList(String gc, String domainDistinguishedName, Properties credentials) throws Exception{
		// Searches the given host on port 3268 with simple authentication for computer objects
		// matching the filter under the domain DN, requesting name and dnsHostName. A null result
		// makes fillDomainDetails do nothing and leaves DCLIST unset.
		JSONArray result = null;
		String filterCondition = "(&(objectCategory=computer)(userAccountControl:1.2.840.113556.1.4.803:=8192))"; // No I18N
		String[] requiredFields = {"name", "dnsHostName"}; // No I18N
		credentials.put("SECURITY_AUTHENTICATION", "simple");	// No I18N
		result = LDAPUtil.getLDAPValues(gc, 3268, credentials, domainDistinguishedName, filterCondition, requiredFields, false, 2);
		return result;
	}
	
	/**
	 * This method is to fill the domain details such as DNSName and functional level
	 */
	private static void fillDomainDetails(JSONArray dcList, String domainDistinguishedName, Properties credentials, JSONObject domainObject) throws Exception{
		// Fills DNS_NAME and FUNCTIONAL_LEVEL into domainObject from the first controller that
		// returns the domain entry.
		JSONArray domainDetails = null;
		String filterCondition = "(&(objectClass=domain))"; // No I18N
		int ports[] = {389, 3268};
		JSONObject domainData;
		String[] requiredFields = {"canonicalName", "msDS-Behavior-Version", "nTMixedDomain"};	// No I18N
		credentials.put("SECURITY_AUTHENTICATION", "simple");	// No I18N
		// Tries port 389 on every controller, then port 3268 on every controller, stopping both
		// loops at the first entry that has msDS-Behavior-Version. An entry without that attribute
		// still sets DNS_NAME and an empty FUNCTIONAL_LEVEL, but the search goes on, so a later
		// controller can overwrite both. An error from one controller is logged at INFO and the
		// next one is tried.
		if(dcList != null){
			option:
				for(int index = 0; index < ports.length; index++){
					for(int i = 0; i < dcList.length(); i++){
						String dc = dcList.getJSONObject(i).optString("name", null);	// No I18N
						try{
							domainDetails = LDAPUtil.getLDAPValues(dc, ports[index], credentials, domainDistinguishedName, filterCondition, requiredFields, false, 0);
							if(domainDetails != null){
								domainData = domainDetails.getJSONObject(0);
								// Slashes are stripped from canonicalName to form the DNS name;
								// for example, "corp.example.com/" becomes "corp.example.com".
								String domainDNSName = domainData.optString("canonicalName", null).replace("/", "");
								domainObject.put("DNS_NAME",domainDNSName);	// No I18N
								if(domainData.optString("msDS-Behavior-Version", null) == null){
									domainObject.put("FUNCTIONAL_LEVEL", "");	// No I18N
									continue;
								}
								// Both values are read with getInt, so a missing or non-numeric
								// nTMixedDomain throws. The catch below then logs it and moves to
								// the next controller, leaving DNS_NAME already set.
								int domainBehaviour = domainData.getInt("msDS-Behavior-Version");
								int nTMixedDomain = domainData.getInt("nTMixedDomain");
								domainObject.put("FUNCTIONAL_LEVEL",getDomainFunctionalLevel(domainBehaviour, nTMixedDomain));
								break option;
							}
						} catch(Exception e){
							out.log(Level.INFO, "", e);
						}
					}					
				}
		}
	}
	
	
	/**
	 * Maps the behaviour version to a label, checked from highest down; ntMixedDomain matters only
	 * for versions 0 or below. For example, version 7 gives "Windows Server 2008 R2", and version
	 * 0 gives "Windows 2000 mixed" with ntMixedDomain 1 or "Windows 2000 native" with 0.
	 */
	private static String getDomainFunctionalLevel(int domainBehaviorVersion, int ntMixedDomain){
		String domainFunctionalLevel = null;
		if(domainBehaviorVersion >= 4){
			domainFunctionalLevel = "Windows Server 2008 R2";
		} else if(domainBehaviorVersion == 3){
			domainFunctionalLevel = "Windows Server 2008";
		} else if(domainBehaviorVersion == 2){
			domainFunctionalLevel = "Windows Server 2003";
		} else if(domainBehaviorVersion == 1){
			domainFunctionalLevel = "Windows 2003 Interim";
		} else if(ntMixedDomain == 1){
			domainFunctionalLevel = "Windows 2000 mixed";
		} else{
			domainFunctionalLevel = "Windows 2000 native";
		}
		return domainFunctionalLevel;
	}
	
	private void handleTechnicianStatusSync(Long userId) throws Exception{
		// Adds the login's IS_PRODUCT_USER, NAME and DOMAINNAME to the row the caller already
		// opened. It must therefore run between createRow and addRowtoEvent.
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);	// No I18N
		DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);	// No I18N
		Row aaaLoginRow = dataObject.getFirstRow("AaaLogin");	// No I18N
		String domainName = (String) aaaLoginRow.get("DOMAINNAME");	// No I18N
		addColumn("IS_PRODUCT_USER", "ERP Authentication".equalsIgnoreCase(domainName) ? "true" : "false", null); // No I18N
		addColumn("NAME", (String) aaaLoginRow.get("NAME"), null); // No I18N
		addColumn("DOMAINNAME", (String) aaaLoginRow.get("DOMAINNAME"), null);	// No I18N
	}
	
	public static void updateDelegationDetails(int operation) {
		// Republishes forests and tenants under the given operation, then publishes each AaaLogin
		// technician with operation 2 whatever the argument is. The first exception is logged at
		// SEVERE and skips every remaining step.
		try {
			Publisher publisher = DBSyncModulesContainer.getPublisher();
			publishDelegationDetails(HDTRoleHandler.getForests(), publisher, "ForestSync", "FOREST_NAME", "FOREST_NAME", operation);
			publishDelegationDetails(HDTRoleHandler.getTenants(), publisher, "TenantSync", "VIRTUAL_TENANT_NAME", "O365_ACCOUNT", operation);
			Iterator i = CommonUtil.getPersistence().get("AaaLogin", (Criteria) null).getRows("AaaLogin");
            while (i.hasNext()) {
                Row row = (Row) i.next();
                TechnicianUtil.publishTechnician((Long) row.get("LOGIN_ID"), 2);
            }
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
	}

	private static void publishDelegationDetails(JSONArray delegations, Publisher publisher, String moduleName, String syncColumnName, String columnName, int operation) throws Exception {
		// For each delegation, this opens a row, sends the value of columnName under
		// syncColumnName, closes the row and hands the event straight to DBSyncLogHandler, one
		// event per entry. ORIGINAL_VALUE is that same name when operation is 3 and the text
		// "null" otherwise. For tenants, O365_ACCOUNT is sent as VIRTUAL_TENANT_NAME. A null array
		// publishes nothing.
		for (int i = 0; delegations != null && i < delegations.length(); i++) {
			publisher.createRow(moduleName, operation);
			publisher.addColumn(syncColumnName, delegations.getJSONObject(i).getString(columnName), operation == 3 ? delegations.getJSONObject(i).getString(columnName) : "null"); // No I18N
			publisher.addRowtoEvent();
			JSONObject event = publisher.getEventToPublish();
			DBSyncLogHandler.addEvent(event);
		}
	}
}
