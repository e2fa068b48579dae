/*
 * Publishes database row changes as sync events, with special handling for the Domains and
 * Credentials tables. Domains rows are mapped column by column through the sync details in
 * DBSyncModulesContainer. They are then enriched by getDomainDetails, which either searches a
 * global catalog over LDAP for domain controllers or reads a stored controller list. Credentials
 * rows are either dropped or fanned out into one DomainConfiguration event per domain that uses
 * them. Each event follows the inherited sequence createRow, then addColumn calls, then
 * addRowtoEvent, and every other table goes straight to PublisherImpl.
 */
package com.calvodex.erp.server.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.PublisherImpl;
import com.calvodex.ads.fw.ldap.LDAPUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ERPPublisherImpl extends PublisherImpl {

	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	/**
	 * Read once when the class loads and shared by all instances; it gives the module name under
	 * which a table's events are created.
	 */
	private static Map<String, String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap(); 

	@Override
	public void addRow(Row row) throws Exception {
		try {

			int operation = row.getOperationIndex();
			String tableName = row.getOriginalTableName();

			// Operation index 3 is checked before the table name, so such rows from Domains and
			// Credentials also go to the parent unchanged.
			if (operation == 3) {
				super.addRow(row);
			}
			else if( tableName.equalsIgnoreCase("Domains") ) {

				String moduleName = tableModuleMap.get(tableName);

				List<Object> columnList = row.getColumns();

				// The event row must be opened here, before any addColumn call below, since
				// addRowtoEvent publishes whatever was added since createRow.
				createRow(moduleName, operation);

				for (Object columnName : columnList) {

					// Columns with no sync details return null and are left out of the event.
					JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());

					if (columnSyncDetails != null) {

						JSONObject column = constructColumn(row, columnSyncDetails);

						// Missing values are stored as JSONObject.NULL by constructColumn, so
						// isNull turns them back into Java nulls before they reach addColumn.
						addColumn(column.getString("NAME"), column.isNull("VALUE") ? null : column.getString("VALUE"), column.isNull("ORIGINAL_VALUE") ? null : column.getString("ORIGINAL_VALUE"));
					}
				}

				// getDomainDetails fills every key read below with at least an empty string, so
				// these getString calls do not fail on a missing key.
				JSONObject domainDetail = getDomainDetails(row);

				addColumn("DomainFunctionalLevel", domainDetail.getString("FUNCTIONAL_LEVEL"), null);
				addColumn("DCList", domainDetail.getString("DCLIST"), null);
				addColumn("UserName", domainDetail.getString("USERNAME"), null);
				addColumn("Password", domainDetail.getString("PASSWORD"), null);
				addColumn("IsDefaultDomain", "false", null);

				// Authentication is flagged only when a username was found; the empty-string
				// default gives "false".
				String authenticationRequired = domainDetail.getString("USERNAME") != null && ! domainDetail.getString("USERNAME").equals("") ? "true" : "false";

				addColumn("IsAuthRequired", authenticationRequired, null);

				addRowtoEvent();
			}
			else if (tableName.equalsIgnoreCase("Credentials")) {
				//ignore credentials table/row
			}
			else {
				super.addRow(row);
			}

		}
		catch (Exception e) {
			// Every failure is logged and rethrown to the caller.
			out.log(Level.SEVERE, "", e);
			throw e;
		}
	}
	@Override
	public void addRow(Row row, List<String> columnList) throws Exception {

		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();


		// This overload publishes only the changed columns named in columnList; Domains and
		// Credentials are handled here and every other table goes to the parent.
		if( tableName.equalsIgnoreCase("Domains") || tableName.equalsIgnoreCase("Credentials") ) {

			if ( tableName.equalsIgnoreCase("Credentials") ) {
				
				try {
					//adding credential row / updating credential for existing row
					
					Long credentialId = (Long) row.get("CREDENTIAL_ID");

					List<String> tableList = new ArrayList<String>();
					tableList.add("Organizations");
					tableList.add("CREDENTIALS");
					tableList.add("Domains");
					
					// One query fetches the organization, credential and domain rows linked to
					// this credential id.
					Criteria criteria = new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID") , credentialId , 0);
					
					DataObject dO = CommonUtil.getPersistence().get(tableList, criteria);
					
					
					// When nothing is linked to the credential, no event is published.
					if( !dO.isEmpty() ) {
						
						Iterator<Row> domainRows = dO.getRows("Domains");
						// One DomainConfiguration event is built per linked domain; domain name,
						// user name and password come from the credential row itself, and only the
						// DC list is looked up from the domain row.
						while(domainRows.hasNext()) {

							Row domainRow = domainRows.next();
							JSONObject domainDetails = getDomainDetails(domainRow);

							createRow("DomainConfiguration", operation);
							addColumn("IsAuthRequired", "true", null);
							addColumn("DomainName", (String)row.get("DOMAIN_NAME"), null);
							addColumn("DCList", domainDetails.getString("DCLIST"), null);

							addColumn("UserName", (String)row.get("USER_NAME"), null);
							addColumn("Password", (String)row.get("PASSWORD"), null);

							addRowtoEvent();
						}
					}
					
				} catch (Exception e) {
					// Failures here are logged and rethrown.
					out.log(Level.SEVERE, "", e);
					throw e;
				}

				
			}
			else {
				String moduleName = tableModuleMap.get(tableName);

				// The module's unique columns are appended to the caller's list so the event
				// always carries the keys that identify the domain; this changes the list passed
				// in. Duplicates are skipped, e.g. [A] with unique columns [A, B] becomes [A, B].
				List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);

				for (String uniqueColumn : uniqueColumns) {
					if(!columnList.contains(uniqueColumn)) {
						columnList.add(uniqueColumn);
					}
				}
				
				createRow(moduleName, operation);

				for (String columnName : columnList) {

					JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);

					if (columnSyncDetails != null) {

						JSONObject column = constructColumn(row, columnSyncDetails);

						addColumn(column.getString("NAME"), column.isNull("VALUE") ? null : column.getString("VALUE"), column.isNull("ORIGINAL_VALUE") ? null : column.getString("ORIGINAL_VALUE"));
					}
				}

				JSONObject domainDetail = getDomainDetails(row);

				addColumn("DomainFunctionalLevel", domainDetail.getString("FUNCTIONAL_LEVEL"), null);
				addColumn("DCList", domainDetail.getString("DCLIST"), null);
				addColumn("UserName", domainDetail.getString("USERNAME"), null);
				addColumn("Password", domainDetail.getString("PASSWORD"), null);
				addColumn("IsDefaultDomain", "false", null);

				String authenticationRequired = domainDetail.getString("USERNAME") != null && ! domainDetail.getString("USERNAME").equals("") ? "true" : "false";

				addColumn("IsAuthRequired", authenticationRequired, null);

				addRowtoEvent();
			}
		}
		else {

			super.addRow(row, columnList);
		}

	}

	/**
	 * Builds a NAME/VALUE/ORIGINAL_VALUE object for one column; both the current and the original
	 * value are converted from their string form by DBSyncModulesContainer.getColumnValue.
	 */
	private JSONObject constructColumn(Row row, JSONObject columnSyncDetails) throws Exception {
		JSONObject result = new JSONObject();

		Object value = null;
		Object originalValue = row.getOriginalValue(columnSyncDetails.getString("COLUMN_NAME"));

		if (columnSyncDetails != null) {

			value = row.get(columnSyncDetails.getString("COLUMN_NAME"));
			// getColumnValue takes a string, so the raw value is converted first; null stays null.
			String stringValue = value == null ? null : value.toString();

			value = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.getString("COLUMN_NAME"), stringValue, columnSyncDetails);

			stringValue = originalValue == null ? null : originalValue.toString();

			originalValue = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(), columnSyncDetails.getString("COLUMN_NAME"), stringValue, columnSyncDetails);
		}

		// NAME is the column's name in the module, not in the table.
		result.put("NAME", columnSyncDetails.getString("MODULE_COLUMN_NAME"));


		if (value != null) {
			result.put("VALUE", value.toString());
		}
		else {
			result.put("VALUE", JSONObject.NULL);
		}

		if (originalValue != null) {
			result.put("ORIGINAL_VALUE", originalValue.toString());
		}
		else {
			result.put("ORIGINAL_VALUE", JSONObject.NULL);
		}

		return result;
	}

	/**
	 * Builds DCLIST, USERNAME and PASSWORD from the organization's settings or, when those have no
	 * usable username, from the stored domain record, then adds empty-string defaults for keys not
	 * set.
	 */
	private static JSONObject getDomainDetails(Row domainRow) throws Exception {

		JSONObject result = new JSONObject();

		Long orgId = (Long) domainRow.get("ORG_ID"); 
		String gc = null;
		JSONArray dcList = null; 
		String dcs = null;
		String domainName = null;
		String domainDN = (String) domainRow.get("DOMAIN_DN");

		Map<String, String> orgDetails = OrgSettingsUtil.getOrganizationDetails(orgId);

		gc = orgDetails.get("GC");

		// A username that is null, empty or "-" counts as unset, so the stored domain record is
		// used instead.
		if (orgDetails.get("UserName") != null && !orgDetails.get("UserName").equals("") && ! orgDetails.get("UserName").equals("-") ) {
			String userNameStr = orgDetails.get("UserName");
			int backSlashindex = userNameStr.indexOf("\\");
			if (backSlashindex != -1) {
				domainName = userNameStr.substring(0, backSlashindex);

				JSONObject domainUtilDetails = DomainUtil.getDomainDetails(domainName);

				userNameStr = domainUtilDetails.getString("DOMAIN_NETBIOS_NAME")+ "\\"
						+ userNameStr.substring(backSlashindex + 1);
			}

			Properties credentials = new Properties();

			credentials.put("PRINCIPAL", userNameStr);
			credentials.put("PASSWORD", orgDetails.get("password"));

			dcList = getDCList(gc, domainDN, credentials);

			if (dcList != null) {
				// Controller names are joined with commas, e.g. DC1 and DC2 give "DC1,DC2"; a null
				// list leaves dcs null, so DCLIST ends up empty.
				for (int i = 0; i < dcList.length(); i++) {
					JSONObject dc = dcList.getJSONObject(i);

					if (dcs == null) {
						dcs = dc.getString("name");
					} else {
						dcs = dcs + "," + dc.getString("name");
					}
				}

			}

			// The username as stored in the settings is reported, not the NetBIOS-rewritten
			// principal used for the search.
			result.put("USERNAME", orgDetails.get("UserName"));
			result.put("PASSWORD", orgDetails.get("password"));
		}
		else if (domainRow.get("DOMAIN_ID") != null) {

			// Without organization credentials, the list comes from the controller DNS names saved
			// for the domain, if there are any.
			Properties props = new Properties();
			props = DomainUtil.getDomainDetails((Long)domainRow.get("DOMAIN_ID"), false, props);
			if(props.get("DOMAIN_CONTROLLER_DNS_NAME_LIST") != null) {

				List<String> dcDnsNameList = (List) props.get("DOMAIN_CONTROLLER_DNS_NAME_LIST");

				for (String dcDnsName : dcDnsNameList) {
					if(dcs == null) {
						dcs = dcDnsName;
					}
					else {
						dcs = dcs+","+dcDnsName;
					}
				}
			}
		}

		// Null is turned into an empty string here so callers can always read DCLIST with
		// getString.
		result.put("DCLIST", dcs != null ? dcs : "");

		if(!result.has("DNS_NAME")) {
			result.put("DNS_NAME", "");
		}

		if(!result.has("FUNCTIONAL_LEVEL")) {
			result.put("FUNCTIONAL_LEVEL", "");
		}

		if(!result.has("USERNAME")) {
			result.put("USERNAME", "");
		}

		if(!result.has("PASSWORD")) {
			result.put("PASSWORD", "");
		}

		return result;
	}

	/**
	 * Searches the global catalog on gc at port 3268, the standard Global Catalog LDAP port, under
	 * the domain DN with a simple bind, asking for name and dnsHostName of each match. The bind
	 * type is written into the credentials passed in.
	 */
	private static JSONArray getDCList(String gc, String domainDistinguishedName, Properties credentials) throws Exception {
		JSONArray result = null;

		// computers with the SERVER_TRUST_ACCOUNT flag, i.e. domain controllers
		String filterCondition = "(&(objectCategory=computer)(userAccountControl:1.2.840.113556.1.4.803:=8192))";
		String[] requiredFields = new String[] {"name", "dnsHostName"};

		credentials.put("SECURITY_AUTHENTICATION", "simple");

		result = LDAPUtil.getLDAPValues( gc, 3268, credentials, domainDistinguishedName, filterCondition, requiredFields, false,  2);
		return result;
	}


	/**
	 * Tries every controller on port 389 first, then on 3268, and returns at the first reply that
	 * carries a behavior version. It writes DNS_NAME and FUNCTIONAL_LEVEL into domainObject.
	 */
	private static void fillDomainDetails(JSONArray dcList, String domainDistinguishedName, Properties credentials, JSONObject domainObject) throws Exception {

		String filterCondition = "(&(objectClass=domain))";
		int[] ports = new int[] {389, 3268};
		String[] requiredFields = new String[] {"canonicalName", "msDS-Behavior-Version", "nTMixedDomain"};

		credentials.put("SECURITY_AUTHENTICATION", "simple");

		if(dcList != null) {
			for(int index=0; index < ports.length; index++) {
				for (int i=0; i<dcList.length(); i++) {
					String dc = dcList.getJSONObject(i).getString("name");
					// A failure on one controller is logged at INFO and the next controller or
					// port is tried.
					try {
						JSONArray domainDetails = LDAPUtil.getLDAPValues(dc, ports[index], credentials, domainDistinguishedName, filterCondition, requiredFields, false, 0);

						if(domainDetails == null) {
							// A null reply moves on to the next controller.
							continue;
						}
						else {
							JSONObject domainData = domainDetails.getJSONObject(0);

							// A domain's canonicalName ends in a slash, e.g. "corp.local/", so
							// removing slashes leaves the DNS name "corp.local".
							String domainDNSName = domainData.getString("canonicalName").replace("/", "");                            
							domainObject.put("DNS_NAME", domainDNSName);
							if(domainData.getString("msDS-Behavior-Version") == null) {
								domainObject.put("FUNCTIONAL_LEVEL", "");
								// With no behavior version the level is left empty, but the search
								// carries on in case another controller reports it.
								continue;
							}
							else {
								int domainBehaviour = domainData.getInt("msDS-Behavior-Version");
								int nTMixedDomain = domainData.getInt("nTMixedDomain");
								domainObject.put("FUNCTIONAL_LEVEL", getDomainFunctionalLevel(domainBehaviour, nTMixedDomain));
							}
							return;
						}
					}
					catch (Exception e) {
						out.log(Level.INFO, "", e);
					}
				}
			}
		}
	}

	/**
	 * Maps msDS-Behavior-Version to a level name, with every value from 4 up reported as 2008 R2.
	 * nTMixedDomain is consulted only below version 1, e.g. (0, 1) gives "Windows 2000 mixed" and
	 * (0, 0) gives "Windows 2000 native".
	 */
	private static String getDomainFunctionalLevel(int domainBehaviorVersion, int ntMixedDomain){
		String domainFunctionalLevel = null;
		if(domainBehaviorVersion >= 4) {
			domainFunctionalLevel = "Windows Server 2008 R2";
		} else if(domainBehaviorVersion == 3) {
			domainFunctionalLevel = "Windows Server 2008";
		} else if(domainBehaviorVersion == 2) {
			domainFunctionalLevel = "Windows Server 2003";
		} else if(domainBehaviorVersion == 1) {
			domainFunctionalLevel = "Windows 2003 Interim";
		} else if(ntMixedDomain == 1) {
			domainFunctionalLevel = "Windows 2000 mixed";
		} else {
			domainFunctionalLevel = "Windows 2000 native";
		}
		return domainFunctionalLevel;
	}




}
