/*
 * Serves mailbox migration runs and the forms used to set a migration up. It reads and writes the
 * migration, mailbox, license and task-engine tables through CommonUtil's persistence handles. A
 * run calls getMigrationMappingDetails, which joins the selected mappings with their source
 * mailbox and user attributes, makes sure each mapping has a status row for the run's audit and
 * then refreshes the audit's mailbox count. The setup methods build SERVER_VALUE/CLIENT_VALUE
 * lists and localize labels through getString, which falls back to the key itself. matchCSV stores
 * the pairs it can resolve from an uploaded file under a random generation id and passes the rest
 * to MigrationSchedulerList.autoMatchObject, while getLicenseToApply asks Microsoft Graph for the
 * target tenant's subscribed SKUs. Most lookups log caught failures and return an empty or default
 * value; the methods declared with throws Exception leave most errors to their caller.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.migration.MigrationConstants;
import com.calvodex.erp.server.migration.MigrationSchedulerList;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.reports.db.DataHandler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lookups of the mailbox migration schedules: the mappings a run migrates (with their status rows),
 * the settings offered when a migration is created (usage locations, excludable folders, licenses,
 * auto-match filters, schedule times) and the task-engine rows of migration runs.
 */
public class MigrationSchedulerUtil {

    /**
     * All logging in this class goes to this named logger, at INFO level even for caught
     * exceptions and skipped licenses.
     */
    private static Logger logger = Logger.getLogger("ERPMigrationLogger");

    /**
     * Source mailbox columns (Mailbox) and the Microsoft Graph user property they are created as,
     * used for a selected attribute whose MigrationTypeVsAttributes row names no TARGET_ATTRIBUTE.
     */
    private static final Map<String, String> MAILBOX_COLUMN_VS_GRAPH_PROPERTY = new HashMap<String, String>();

    static {
        // Keys are upper case because the lookup upper-cases SOURCE_ATTRIBUTE before consulting
        // this map, so a stored "mailbox_city" also resolves to "city". The mailbox value itself
        // is still read with the column name exactly as stored.
        MAILBOX_COLUMN_VS_GRAPH_PROPERTY.put("MAILBOX_CITY", "city");
        MAILBOX_COLUMN_VS_GRAPH_PROPERTY.put("MAILBOX_TITLE", "jobTitle");
        MAILBOX_COLUMN_VS_GRAPH_PROPERTY.put("MAILBOX_COMPANY", "companyName");
        MAILBOX_COLUMN_VS_GRAPH_PROPERTY.put("MAILBOX_MOBILE", "mobilePhone");
        MAILBOX_COLUMN_VS_GRAPH_PROPERTY.put("MAILBOX_TELEPHONE_NUMBER", "businessPhones");
        MAILBOX_COLUMN_VS_GRAPH_PROPERTY.put("MAILBOX_STREET_ADDRESS", "streetAddress");
        MAILBOX_COLUMN_VS_GRAPH_PROPERTY.put("MAILBOX_STATE", "state");
        MAILBOX_COLUMN_VS_GRAPH_PROPERTY.put("MAILBOX_COUNTRY", "country");
        MAILBOX_COLUMN_VS_GRAPH_PROPERTY.put("MAILBOX_POSTAL_CODE", "postalCode");
        MAILBOX_COLUMN_VS_GRAPH_PROPERTY.put("MAILBOX_OFFICE", "officeLocation");
        MAILBOX_COLUMN_VS_GRAPH_PROPERTY.put("MAILBOX_FAX_NUMBER", "faxNumber");
        MAILBOX_COLUMN_VS_GRAPH_PROPERTY.put("MAILBOX_ALIAS_NAME", "mailNickname");
    }

    /**
     * The first row of tableName whose columnName equals value, or null when there is none or the
     * lookup fails.
     */
    public static Row getMailboxDetails(String tableName, String columnName, String value) {
        try {
            Criteria c = new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistenceLite().get(tableName, c);
            // An empty DataObject means no match. Both that case and a caught exception end in
            // null, so a caller cannot tell a missing row from a failed lookup.
            if (dObj != null && !dObj.isEmpty()) {
                return dObj.getFirstRow(tableName);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationSchedulerUtil getMailboxDetails Exception : ", e);
        }
        return null;
    }

    /**
     * The selected mappings of a migration generation that a run migrates, one JSON object each:
     * SOURCE_MBX_ID, ACTION_TYPE, MIGRATION_OBJECT_ID, TARGET_MBX_ID (when set), migMapStatusID,
     * userDetails (UPN, displayName, firstName, lastName, password, forcePasswordReset) and
     * attributesMap (Graph property to source value of the migration's selected attributes).
     * actionTypes limits the ACTION_TYPEs, migMapID a single mapping; null means no limit. A
     * mapping whose source mailbox is gone is left out.
     *
     * Every returned mapping has a MigrationObjectStatus row for auditPK: an existing one is reused,
     * so asking again within the same run never adds a second row. The run's NO_OF_MAILBOXES is the
     * number of those rows.
     */
    public static JSONArray getMigrationMappingDetails(Long migrationID, Long sourceID, Long auditPK, Long generationID, String migrationTypeName, String[] actionTypes, Long migMapID) throws Exception {
        JSONArray mappingDetails = new JSONArray();
        // This one handle is passed on to the status-row and mailbox-count steps, so the reads and
        // writes of the run go through the same persistence.
        Persistence persistence = CommonUtil.getPersistence();

        SelectQuery sq = new SelectQueryImpl(Table.getTable(MigrationConstants.MIGRATION_OBJECT_TABLE));
        // Selecting all columns of the three tables lets each mapping's mailbox row and attribute
        // row be picked out of the single returned DataObject later, without further queries.
        sq.addSelectColumn(Column.getColumn(MigrationConstants.MIGRATION_OBJECT_TABLE, "*"));
        sq.addSelectColumn(Column.getColumn(MigrationConstants.MIGRATION_OBJECT_ATTRIBUTES_TABLE, "*"));
        sq.addSelectColumn(Column.getColumn("Mailbox", "*"));
        // LEFT join: a mapping with no attribute row is still returned, just with an empty
        // userDetails object.
        sq.addJoin(new Join(MigrationConstants.MIGRATION_OBJECT_TABLE, MigrationConstants.MIGRATION_OBJECT_ATTRIBUTES_TABLE, new String[]{"MIGRATION_OBJECT_ID"}, new String[]{"MIGRATION_OBJECT_ID"}, Join.LEFT_JOIN));
        // INNER join: a mapping whose SOURCE_OBJECT_ID has no Mailbox row is dropped here, which
        // is how mappings with vanished source mailboxes are left out.
        sq.addJoin(new Join(MigrationConstants.MIGRATION_OBJECT_TABLE, "Mailbox", new String[]{"SOURCE_OBJECT_ID"}, new String[]{"MAILBOX_ID"}, Join.INNER_JOIN));
        Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_OBJECT_TABLE, MigrationConstants.MIGRATION_ID), migrationID, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn(MigrationConstants.MIGRATION_OBJECT_TABLE, MigrationConstants.MIGRATION_GENERATION_ID), generationID, QueryConstants.EQUAL));
        // Only mappings ticked for this migration and generation are returned.
        c = c.and(new Criteria(Column.getColumn(MigrationConstants.MIGRATION_OBJECT_TABLE, MigrationConstants.IS_SELECTED), Boolean.TRUE, QueryConstants.EQUAL));
        // An empty actionTypes array counts as no limit, the same as null.
        if (actionTypes != null && actionTypes.length > 0) {
            c = c.and(new Criteria(Column.getColumn(MigrationConstants.MIGRATION_OBJECT_TABLE, MigrationConstants.ACTION_TYPE), actionTypes, QueryConstants.IN));
        }
        if (migMapID != null) {
            c = c.and(new Criteria(Column.getColumn(MigrationConstants.MIGRATION_OBJECT_TABLE, MigrationConstants.MIGRATION_OBJECT_ID), migMapID, QueryConstants.EQUAL));
        }
        // The source organization filter applies to the joined Mailbox row, so mappings pointing
        // at mailboxes of another ORG_ID are excluded.
        if (sourceID != null) {
            c = c.and(new Criteria(Column.getColumn("Mailbox", "ORG_ID"), sourceID, QueryConstants.EQUAL));
        }
        sq.setCriteria(c);
        DataObject mappingDO = persistence.get(sq);
        // Returning here, before any status row exists, leaves the audit's NO_OF_MAILBOXES
        // untouched.
        if (mappingDO == null || mappingDO.isEmpty() || mappingDO.size(MigrationConstants.MIGRATION_OBJECT_TABLE) <= 0) {
            logger.log(Level.INFO, "MigrationSchedulerUtil getMigrationMappingDetails: no mappings for migration " + migrationID + " (" + migrationTypeName + ")");
            return mappingDetails;
        }

        // Read once and reused for every mapping. An empty list just yields an empty attributesMap
        // for each mapping.
        List<JSONObject> selectedAttributes = getSelectedAttributeDetails(migrationID);

        // A first pass gathers all mapping ids so the status rows can be looked up and created in
        // one batch rather than with one query per mapping.
        List<Long> objectIDs = new ArrayList<Long>();
        Iterator<Row> mappingRows = mappingDO.getRows(MigrationConstants.MIGRATION_OBJECT_TABLE);
        while (mappingRows.hasNext()) {
            objectIDs.add((Long) mappingRows.next().get(MigrationConstants.MIGRATION_OBJECT_ID));
        }
        Map<Long, Long> statusIDs = getOrCreateObjectStatus(persistence, objectIDs, auditPK);

        // A fresh iterator is needed because the first pass consumed the previous one.
        mappingRows = mappingDO.getRows(MigrationConstants.MIGRATION_OBJECT_TABLE);
        while (mappingRows.hasNext()) {
            Row mappingRow = mappingRows.next();
            Long objectID = (Long) mappingRow.get(MigrationConstants.MIGRATION_OBJECT_ID);
            // Rows are picked from the joined DataObject in memory: the Mailbox row by the
            // mapping's SOURCE_OBJECT_ID and the attribute row by MIGRATION_OBJECT_ID.
            Row sourceRow = mappingDO.getRow("Mailbox", new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mappingRow.get(MigrationConstants.SOURCE_OBJECT_ID), QueryConstants.EQUAL));
            Row attributeRow = mappingDO.getRow(MigrationConstants.MIGRATION_OBJECT_ATTRIBUTES_TABLE, new Criteria(Column.getColumn(MigrationConstants.MIGRATION_OBJECT_ATTRIBUTES_TABLE, MigrationConstants.MIGRATION_OBJECT_ID), objectID, QueryConstants.EQUAL));

            JSONObject mapping = new JSONObject();
            mapping.put("SOURCE_MBX_ID", mappingRow.get(MigrationConstants.SOURCE_OBJECT_ID));
            mapping.put("ACTION_TYPE", mappingRow.get(MigrationConstants.ACTION_TYPE));
            mapping.put("MIGRATION_OBJECT_ID", objectID);
            // migMapStatusID carries the UNIQUE_ID of the status row created or reused for this
            // audit.
            mapping.put("migMapStatusID", statusIDs.get(objectID));
            // TARGET_MBX_ID is sent as a string, and it is left out altogether for a mapping with
            // no target.
            if (mappingRow.get(MigrationConstants.TARGET_OBJECT_ID) != null) {
                mapping.put("TARGET_MBX_ID", String.valueOf(mappingRow.get(MigrationConstants.TARGET_OBJECT_ID)));
            }

            JSONObject userDetails = new JSONObject();
            if (attributeRow != null) {
                userDetails.put("UPN", attributeRow.get(MigrationConstants.USER_PRINCIPAL_NAME));
                userDetails.put("displayName", attributeRow.get(MigrationConstants.DISPLAY_NAME));
                userDetails.put("firstName", attributeRow.get(MigrationConstants.FIRST_NAME));
                userDetails.put("lastName", attributeRow.get(MigrationConstants.LAST_NAME));
                userDetails.put("password", attributeRow.get(MigrationConstants.PASSWORD));
                // Only a stored TRUE turns this on; a null or FALSE value gives false.
                userDetails.put("forcePasswordReset", Boolean.TRUE.equals(attributeRow.get(MigrationConstants.FORCE_RESET_PASSWORD)));
            }
            mapping.put("userDetails", userDetails);

            JSONObject attributesMap = new JSONObject();
            if (sourceRow != null) {
                for (JSONObject attribute : selectedAttributes) {
                    // optString with a null default returns null for a missing key, so an
                    // attribute without SOURCE_ATTRIBUTE or TARGET_ATTRIBUTE is detected here.
                    String sourceColumn = attribute.optString(MigrationConstants.SOURCE_ATTRIBUTE, null);
                    String graphProperty = attribute.optString(MigrationConstants.TARGET_ATTRIBUTE, null);
                    // An explicit TARGET_ATTRIBUTE wins; otherwise the fixed table is tried.
                    // Example: SOURCE_ATTRIBUTE "MAILBOX_TITLE" with no target gives "jobTitle",
                    // while an unknown column gives null and the attribute is skipped.
                    if (graphProperty == null && sourceColumn != null) {
                        graphProperty = MAILBOX_COLUMN_VS_GRAPH_PROPERTY.get(sourceColumn.toUpperCase());
                    }
                    // The source value comes from the Mailbox column named by SOURCE_ATTRIBUTE as
                    // stored, not upper-cased. A value of "-" counts as empty, just like a blank
                    // one.
                    Object value = (sourceColumn != null) ? sourceRow.get(sourceColumn) : null;
                    // Empty values are not sent, Graph rejects blank strings for most properties.
                    if (graphProperty != null && value != null && !value.toString().trim().isEmpty() && !"-".equals(value.toString().trim())) {
                        attributesMap.put(graphProperty, value);
                    }
                }
            }
            mapping.put("attributesMap", attributesMap);
            mappingDetails.put(mapping);
        }
        // Runs after every mapping has its status row. It counts all status rows of the audit, so
        // several calls for different action types in one run add up instead of replacing each
        // other's count.
        updateMailboxCount(persistence, auditPK);
        return mappingDetails;
    }

    /**
     * GENERATION_ID of the migration behind a schedule, 0 when the schedule has no migration.
     */
    public static Long getGenerationID(Long scheduleID) {
        // The result is 0 both when no Migration row has this schedule id and when the lookup
        // throws.
        Long generationID = 0L;
        try {
            Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_TABLE, MigrationConstants.MIGRATION_SCHEDULE_ID), scheduleID, QueryConstants.EQUAL);
            DataObject migrationDO = CommonUtil.getPersistenceLite().get(MigrationConstants.MIGRATION_TABLE, c);
            if (migrationDO != null && !migrationDO.isEmpty()) {
                // Only the first Migration row is read if several share the schedule id.
                Object value = migrationDO.getFirstRow(MigrationConstants.MIGRATION_TABLE).get(MigrationConstants.MIGRATION_GENERATION_ID);
                if (value != null) {
                    // Going through String lets the column come back as any numeric type.
                    generationID = Long.valueOf(String.valueOf(value));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationSchedulerUtil getGenerationID Exception : ", e);
        }
        return generationID;
    }

    /**
     * FOLDER_IDs (MigrationTypeVsFolders ids) a migration excludes, as Integers.
     */
    public static List<Integer> getExcludedFolders(Long migrationID) {
        List<Integer> folderIDs = new ArrayList<Integer>();
        try {
            Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_EXCLUDED_FOLDERS_TABLE, MigrationConstants.MIGRATION_ID), migrationID, QueryConstants.EQUAL);
            DataObject foldersDO = CommonUtil.getPersistenceLite().get(MigrationConstants.MIGRATION_EXCLUDED_FOLDERS_TABLE, c);
            if (foldersDO != null && !foldersDO.isEmpty()) {
                Iterator<Row> rows = foldersDO.getRows(MigrationConstants.MIGRATION_EXCLUDED_FOLDERS_TABLE);
                while (rows.hasNext()) {
                    // Rows with a null EXCLUDED_FOLDERS_ID are skipped.
                    Object folderID = rows.next().get(MigrationConstants.EXCLUDED_FOLDERS_ID);
                    if (folderID != null) {
                        // The value is trimmed and parsed. A value that is not an integer throws,
                        // the catch logs it, and the ids gathered before it are returned.
                        folderIDs.add(Integer.valueOf(String.valueOf(folderID).trim()));
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationSchedulerUtil getExcludedFolders Exception : ", e);
        }
        return folderIDs;
    }

    /**
     * The attributes a migration copies to the users it creates: "selectedAttributes" holds the
     * ATTRIBUTE_IDs (as saved by the schedule), "attributeDetails" one map per attribute with
     * ATTRIBUTE_ID, ATTRIBUTE_DISPLAY_NAME and SOURCE_ATTRIBUTE.
     */
    public static HashMap<String, ArrayList> getSelectedAttributes(Long migrationID) {
        HashMap<String, ArrayList> attributes = new HashMap<String, ArrayList>();
        ArrayList<Long> selectedAttributes = new ArrayList<Long>();
        ArrayList<HashMap<String, Object>> attributeDetails = new ArrayList<HashMap<String, Object>>();
        // Both lists come from the same deduplicated attribute query, so they have the same order
        // and length.
        for (JSONObject attribute : getSelectedAttributeDetails(migrationID)) {
            // getLong would throw on a missing id, but the detail query skips null ids and stores
            // every id it keeps as a Long.
            selectedAttributes.add(attribute.getLong(MigrationConstants.MIGRATION_ATTRIBUTE_ID));
            HashMap<String, Object> details = new HashMap<String, Object>();
            details.put(MigrationConstants.MIGRATION_ATTRIBUTE_ID, attribute.get(MigrationConstants.MIGRATION_ATTRIBUTE_ID));
            details.put(MigrationConstants.ATTRIBUTE_DISPLAY_NAME, attribute.opt(MigrationConstants.ATTRIBUTE_DISPLAY_NAME));
            details.put(MigrationConstants.SOURCE_ATTRIBUTE, attribute.opt(MigrationConstants.SOURCE_ATTRIBUTE));
            attributeDetails.add(details);
        }
        attributes.put("selectedAttributes", selectedAttributes);
        attributes.put("attributeDetails", attributeDetails);
        return attributes;
    }

    /**
     * The licenses of each tenant (JSON objects with SERVER_VALUE) as gathered by the
     * LICENSE_DETAILS report: {"<accountId>": [{SERVER_VALUE: AccountSkuId, CLIENT_VALUE: license
     * name, SERVICES: [{SERVER_VALUE: service, CLIENT_VALUE: service name}]}]}. A tenant without
     * gathered licenses maps to an empty list.
     */
    public static JSONObject getLicenseList(ResourceBundle rb, JSONArray tenants) throws Exception {
        JSONObject licenseList = new JSONObject();
        for (int i = 0; i < tenants.length(); i++) {
            JSONObject tenant = tenants.getJSONObject(i);
            // SERVER_VALUE may be a number or a numeric string. Anything else throws out of the
            // whole method.
            Long accountID = Long.valueOf(String.valueOf(tenant.get("SERVER_VALUE")));
            JSONArray licenses = new JSONArray();
            Criteria c = new Criteria(Column.getColumn("O365ServiceLicenseDetails", "O365_ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
            // One query runs for each tenant in the given list.
            DataObject licenseDO = CommonUtil.getPersistenceLite().get("O365ServiceLicenseDetails", c);
            if (licenseDO != null && !licenseDO.isEmpty()) {
                Iterator<Row> rows = licenseDO.getRows("O365ServiceLicenseDetails");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    String accountSkuID = (String) row.get("OBJECT_ID");
                    // A row without OBJECT_ID (the AccountSkuId) cannot be offered, so it is
                    // skipped.
                    if (accountSkuID == null) {
                        continue;
                    }
                    JSONObject license = new JSONObject();
                    license.put("SERVER_VALUE", accountSkuID);
                    // The label goes through DataHandler's SKU display name and then the resource
                    // bundle. When the bundle lacks that key, the display name itself is shown.
                    license.put("CLIENT_VALUE", getString(rb, DataHandler.getDispNameForAccountSKU(accountSkuID)));
                    JSONArray services = new JSONArray();
                    Object subscriptions = row.get("SUBSCRIPTIONS");
                    // Only text that looks like a JSON object is parsed. Its keys become the
                    // service names and its values are not used. Example: {"SVC_A": ...} yields
                    // one service with SERVER_VALUE "SVC_A".
                    if (subscriptions != null && subscriptions.toString().trim().startsWith("{")) {
                        JSONObject subscriptionObj = new JSONObject(subscriptions.toString());
                        Iterator<String> serviceNames = subscriptionObj.keys();
                        while (serviceNames.hasNext()) {
                            String serviceName = serviceNames.next();
                            JSONObject service = new JSONObject();
                            service.put("SERVER_VALUE", serviceName);
                            service.put("CLIENT_VALUE", getString(rb, DataHandler.getDispNameForAccountSKU(serviceName)));
                            services.put(service);
                        }
                    }
                    license.put("SERVICES", services);
                    licenses.put(license);
                }
            }
            // The key is the parsed account id as text, so a SERVER_VALUE of "0042" is listed
            // under "42".
            licenseList.put(String.valueOf(accountID), licenses);
        }
        return licenseList;
    }

    /**
     * The Graph assignLicense body for the licenses chosen for a migration ({"addLicenses":
     * [{"skuId", "disabledPlans"}], "removeLicenses": []}). selectedLicense holds AccountSkuIds
     * ("tenant:SKU"), as strings or as objects with SERVER_VALUE and optional SERVICES; a service
     * with IS_CHECKED false is added to disabledPlans. The SKU GUIDs and plan ids are read from the
     * tenant's subscribedSkus; a SKU the tenant does not have is left out.
     */
    public static JSONObject getLicenseToApply(JSONArray selectedLicense, Long targetID) throws Exception {
        JSONObject licenseMap = new JSONObject();
        JSONArray addLicenses = new JSONArray();
        licenseMap.put("addLicenses", addLicenses);
        // removeLicenses is always present and empty; this body only adds licenses.
        licenseMap.put("removeLicenses", new JSONArray());
        // When nothing is selected, the empty body is returned without calling Graph.
        if (selectedLicense == null || selectedLicense.length() == 0) {
            return licenseMap;
        }
        // One Graph call is made for each invocation, and its exceptions propagate to the caller.
        JSONArray subscribedSkus = getSubscribedSkus(targetID);
        for (int i = 0; i < selectedLicense.length(); i++) {
            Object selected = selectedLicense.get(i);
            String accountSkuID;
            JSONArray services = null;
            // A plain string entry carries no SERVICES, so no plans are disabled for it.
            if (selected instanceof JSONObject) {
                accountSkuID = ((JSONObject) selected).optString("SERVER_VALUE", null);
                services = ((JSONObject) selected).optJSONArray("SERVICES");
            } else {
                accountSkuID = String.valueOf(selected);
            }
            // Only an object without SERVER_VALUE reaches this branch, and that entry is ignored.
            if (accountSkuID == null) {
                continue;
            }
            // The SKU part is the text after the first ':'. With no colon, indexOf gives -1, so
            // the whole string is used. Example: "tenant:SKU_A" gives "SKU_A".
            String skuPart = accountSkuID.substring(accountSkuID.indexOf(':') + 1);
            JSONObject sku = null;
            // The first subscribed SKU whose skuPartNumber or skuId equals that part, ignoring
            // case, is used.
            for (int j = 0; j < subscribedSkus.length(); j++) {
                JSONObject subscribedSku = subscribedSkus.getJSONObject(j);
                if (skuPart.equalsIgnoreCase(subscribedSku.optString("skuPartNumber")) || skuPart.equalsIgnoreCase(subscribedSku.optString("skuId"))) {
                    sku = subscribedSku;
                    break;
                }
            }
            // A SKU missing from the tenant is logged and skipped; the other selections still go
            // into the body.
            if (sku == null) {
                logger.log(Level.INFO, "MigrationSchedulerUtil getLicenseToApply: license " + accountSkuID + " is not subscribed in tenant " + targetID);
                continue;
            }
            JSONArray disabledPlans = new JSONArray();
            if (services != null) {
                JSONArray servicePlans = sku.optJSONArray("servicePlans");
                for (int k = 0; k < services.length(); k++) {
                    JSONObject service = services.optJSONObject(k);
                    // IS_CHECKED defaults to true, so only a service explicitly marked false is
                    // disabled. If the SKU has no servicePlans, nothing can be matched.
                    if (service == null || service.optBoolean("IS_CHECKED", true) || servicePlans == null) {
                        continue;
                    }
                    String serviceName = service.optString("SERVER_VALUE");
                    // Every plan matching by name or by id, ignoring case, is added, so one
                    // service can disable more than one plan.
                    for (int p = 0; p < servicePlans.length(); p++) {
                        JSONObject plan = servicePlans.getJSONObject(p);
                        if (serviceName.equalsIgnoreCase(plan.optString("servicePlanName")) || serviceName.equalsIgnoreCase(plan.optString("servicePlanId"))) {
                            disabledPlans.put(plan.getString("servicePlanId"));
                        }
                    }
                }
            }
            JSONObject license = new JSONObject();
            // skuId is read with getString, which throws if the matched SKU lacks it.
            license.put("skuId", sku.getString("skuId"));
            license.put("disabledPlans", disabledPlans);
            addLicenses.put(license);
        }
        return licenseMap;
    }

    /**
     * Matches the mailboxes listed in an uploaded CSV file. Each line names a source mailbox
     * e-mail address and, optionally, the target mailbox e-mail address it migrates to; a header
     * line is recognised by having no "@" in its first cell. Pairs whose both mailboxes exist are
     * matched as given; the other listed source mailboxes are matched with the auto-match filters
     * or left unmatched. Returns the temporary generationID with totalMatchedItems,
     * totalUnMatchedItems and invalidEntries (addresses that are no managed source mailbox).
     */
    public static JSONObject matchCSV(JSONObject req, JSONObject fileObject, JSONArray autoMatchFilters) throws Exception {
        JSONObject result = new JSONObject();
        // getLong throws when sourceID or targetID is missing or not numeric, before anything is
        // stored.
        Long sourceID = req.getLong("sourceID");
        Long targetID = req.getLong("targetID");
        // Mappings stored here carry this random id. The same id is passed to the auto-match step
        // and returned as generationID.
        int generationID = RandomNumberGenerator.GetRandomInteger();
        JSONArray totalMatchedItems = new JSONArray();
        JSONArray totalUnMatchedItems = new JSONArray();
        JSONArray invalidEntries = new JSONArray();

        LinkedHashMap<String, String> sourceVsTarget = readCSVMailboxes(fileObject.getString("FILE_PATH"));
        // Holds the target OBJECT_IDs already taken. It is passed to the auto-match step as well,
        // and within this loop each target is claimed at most once.
        ArrayList<String> selectedTargets = new ArrayList<String>();
        List<String> remainingSources = new ArrayList<String>();

        Persistence persistence = CommonUtil.getPersistenceLite();
        // New mapping rows are collected in one DataObject and added in a single call after the
        // loop.
        DataObject mappingDO = persistence.constructDataObject();
        // Entries come in file order. A source listed twice appears once, with the target from its
        // later line.
        for (Map.Entry<String, String> entry : sourceVsTarget.entrySet()) {
            // A source must be a managed, not deleted Mailbox row of the source organization; any
            // other address is reported in invalidEntries.
            Row sourceRow = getManagedMailbox("Mailbox", "ORG_ID", sourceID, entry.getKey());
            if (sourceRow == null) {
                invalidEntries.put(entry.getKey());
                continue;
            }
            // The target is looked up the same way, but in O365Mailboxes by O365_ACCOUNT_ID. A
            // line without a target skips the lookup.
            Row targetRow = (entry.getValue() != null) ? getManagedMailbox("O365Mailboxes", "O365_ACCOUNT_ID", targetID, entry.getValue()) : null;
            String targetObjectID = (targetRow != null) ? (String) targetRow.get("OBJECT_ID") : null;
            if (targetObjectID == null || selectedTargets.contains(targetObjectID)) {
                remainingSources.add(entry.getKey());
                continue;
            }
            selectedTargets.add(targetObjectID);
            Row mappingRow = new Row(MigrationConstants.MIGRATION_OBJECT_TABLE);
            mappingRow.set(MigrationConstants.SOURCE_OBJECT_ID, sourceRow.get("MAILBOX_ID"));
            mappingRow.set(MigrationConstants.TARGET_OBJECT_ID, targetObjectID);
            mappingRow.set(MigrationConstants.MATCHED, Boolean.TRUE);
            // Pairs taken from the CSV are stored with MATCHED true and the AUTO_MATCHED action
            // type.
            mappingRow.set(MigrationConstants.ACTION_TYPE, MigrationConstants.AUTO_MATCHED);
            mappingRow.set(MigrationConstants.MIGRATION_GENERATION_ID, generationID);
            mappingDO.addRow(mappingRow);
            totalMatchedItems.put(sourceRow.get("MAILBOX_ID"));
        }
        // The add is skipped when no pair was resolved.
        if (!mappingDO.isEmpty()) {
            persistence.add(mappingDO);
        }
        if (!remainingSources.isEmpty()) {
            // Only the leftover sources are auto-matched, using the caller's filters and the
            // target tenant's initial domain. The result arrays and selectedTargets are passed
            // along as well.
            MigrationSchedulerList.autoMatchObject(sourceID, targetID, generationID, autoMatchFilters, remainingSources.toArray(new String[remainingSources.size()]), getInitialDomain(targetID), totalMatchedItems, totalUnMatchedItems, selectedTargets, true);
        }
        result.put("generationID", generationID);
        result.put("totalMatchedItems", totalMatchedItems);
        result.put("totalUnMatchedItems", totalUnMatchedItems);
        result.put("invalidEntries", invalidEntries);
        // status is true whenever the method returns; failures surface as exceptions instead.
        result.put("status", true);
        return result;
    }

    /**
     * The countries a created user's usageLocation can be set to: ISO 3166 two-letter code as
     * SERVER_VALUE and the English country name as CLIENT_VALUE, sorted by name.
     */
    public static JSONArray getUsageLocation() {
        List<String[]> countries = new ArrayList<String[]>();
        // Locale.getISOCountries gives two-letter codes, and a Locale with an empty language
        // yields the English country name for each code. Example: "DE" gives "Germany".
        for (String code : Locale.getISOCountries()) {
            countries.add(new String[]{code, new Locale("", code).getDisplayCountry(Locale.ENGLISH)});
        }
        // The list is sorted by country name ignoring case, not by code.
        Collections.sort(countries, (a, b) -> a[1].compareToIgnoreCase(b[1]));
        JSONArray usageLocations = new JSONArray();
        for (String[] country : countries) {
            JSONObject location = new JSONObject();
            location.put("SERVER_VALUE", country[0]);
            location.put("CLIENT_VALUE", country[1]);
            usageLocations.put(location);
        }
        return usageLocations;
    }

    /**
     * The folders a migration of this type can exclude (MigrationTypeVsFolders): the UNIQUE_ID as
     * SERVER_VALUE, which is what the schedule stores, and the localized FOLDER_NAME as
     * CLIENT_VALUE.
     */
    public static JSONArray getExcludelist(ResourceBundle rb, Long migTypeID) {
        JSONArray excludeList = new JSONArray();
        try {
            // Folders come from the rows of the given migration type id.
            Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_FOLDERS_TABLE, MigrationConstants.MIGRATION_TYPE_ID), migTypeID, QueryConstants.EQUAL);
            DataObject foldersDO = CommonUtil.getPersistenceLite().get(MigrationConstants.MIGRATION_FOLDERS_TABLE, c);
            if (foldersDO != null && !foldersDO.isEmpty()) {
                Iterator<Row> rows = foldersDO.getRows(MigrationConstants.MIGRATION_FOLDERS_TABLE);
                while (rows.hasNext()) {
                    Row row = rows.next();
                    JSONObject folder = new JSONObject();
                    // The UNIQUE_ID is sent back as SERVER_VALUE; the name is only a label.
                    folder.put("SERVER_VALUE", row.get(MigrationConstants.FOLDER_UNIQUE_ID));
                    // A FOLDER_NAME missing from the bundle is shown as stored. A null name leaves
                    // CLIENT_VALUE out, because put with null stores nothing.
                    folder.put("CLIENT_VALUE", getString(rb, (String) row.get(MigrationConstants.FOLDER_NAME)));
                    excludeList.put(folder);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationSchedulerUtil getExcludelist Exception : ", e);
        }
        return excludeList;
    }

    /**
     * The schedule choices of a migration, named as ScheduleHandler.populateScheduleTables reads
     * them: scheduleFrequency values, hours, mins, weekDay (1 Sunday .. 7 Saturday) and monthDay.
     */
    public static JSONObject getMigrationTimePeriods() {
        JSONObject timePeriods = new JSONObject();
        JSONArray frequencies = new JSONArray();
        // Frequencies are sent as written and labelled by a resource key. Example: "OnlyOnce"
        // gives "erp.admin.migrationScheduling.frequency.onlyonce".
        for (String frequency : new String[]{"OnlyOnce", "Daily", "Weekly", "Monthly"}) {
            JSONObject value = new JSONObject();
            value.put("SERVER_VALUE", frequency);
            value.put("CLIENT_VALUE", "erp.admin.migrationScheduling.frequency." + frequency.toLowerCase());
            frequencies.put(value);
        }
        timePeriods.put("scheduleFrequency", frequencies);
        // range is inclusive at both ends: hours 0..23 gives 24 values, mins 60, weekDay 7 and
        // monthDay 31.
        timePeriods.put("hours", range(0, 23));
        timePeriods.put("mins", range(0, 59));
        timePeriods.put("weekDay", range(1, 7));
        timePeriods.put("monthDay", range(1, 31));
        return timePeriods;
    }

    /**
     * The auto-match filters, as MigrationSchedulerList.autoMatchObject reads them: which source
     * and target value is compared (0 display name, 1 e-mail address before "@", 2 first name, 3
     * last name, 4 a pattern of the macros FIRST_NAME, LAST_NAME, DISPLAY_NAME and EMAIL between
     * "%"). The first entry, display name to display name, is the default filter.
     */
    public static JSONArray getAutoMatchDetails() {
        JSONArray autoMatchDetails = new JSONArray();
        String[] names = {"display_name", "email", "first_name", "last_name", "custom"};
        // The index is the filter id. It is used as SERVER_VALUE and as both the selected source
        // and target value, so each default filter compares the same field on both sides.
        for (int i = 0; i < names.length; i++) {
            JSONObject filter = new JSONObject();
            filter.put("SERVER_VALUE", String.valueOf(i));
            filter.put("CLIENT_VALUE", "erp.migration.automatch." + names[i]);
            filter.put("selectedSourceValue", String.valueOf(i));
            filter.put("selectedTargetValue", String.valueOf(i));
            // Only the custom filter, index 4, carries macros, with a first-dot-last pattern on
            // both sides as its starting value.
            if (i == 4) {
                filter.put("macros", new JSONArray().put("FIRST_NAME").put("LAST_NAME").put("DISPLAY_NAME").put("EMAIL"));
                filter.put("selectedSourceMacrosValue", "%FIRST_NAME%.%LAST_NAME%");
                filter.put("selectedTargetMacrosValue", "%FIRST_NAME%.%LAST_NAME%");
            }
            autoMatchDetails.put(filter);
        }
        return autoMatchDetails;
    }

    /**
     * The stored MigrationMailboxFolders row of a source folder of a mapping; empty when the folder
     * was not stored yet.
     */
    public static DataObject getFolderDO(String folderId, Long mailboxMapID) throws Exception {
        // Both the folder id and the mapping id must match. This uses the full persistence handle,
        // and errors propagate to the caller.
        Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_MAILBOX_FOLDERS_TABLE, MigrationConstants.MIGRATION_FOLDER_ID), folderId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn(MigrationConstants.MIGRATION_MAILBOX_FOLDERS_TABLE, MigrationConstants.MIGRATION_OBJECT_ID), mailboxMapID, QueryConstants.EQUAL));
        return CommonUtil.getPersistence().get(MigrationConstants.MIGRATION_MAILBOX_FOLDERS_TABLE, c);
    }

    /**
     * Whether a schedule has run and finished: it has an execution that ended (SUCCESS or FAILURE)
     * and none still PROCESSING. No schedule id (0 or null) or a schedule that no longer exists
     * has nothing to wait for.
     */
    public static boolean isScheduleCompleted(Long scheduleId) {
        // With no schedule to wait for, null or 0 counts as completed.
        if (scheduleId == null || scheduleId.longValue() == 0L) {
            return true;
        }
        try {
            Persistence persistence = CommonUtil.getPersistenceLite();
            // Every execution audit row of the schedule is read.
            Criteria c = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject auditDO = persistence.get("Schedule_Audit", c);
            // With no execution yet, the schedule counts as complete only if it no longer exists;
            // an existing schedule that never ran is still pending.
            if (auditDO == null || auditDO.isEmpty()) {
                DataObject scheduleDO = persistence.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
                return scheduleDO == null || scheduleDO.isEmpty();
            }
            boolean hasEnded = false;
            Iterator<Row> rows = auditDO.getRows("Schedule_Audit");
            while (rows.hasNext()) {
                // A null status becomes "null", which counts as neither running nor ended.
                String status = String.valueOf(rows.next().get("TASK_EXECUTION_STATUS"));
                // Any PROCESSING row decides at once. Example: SUCCESS and PROCESSING give false;
                // SUCCESS and FAILURE give true; a lone status of any other kind gives false.
                if (status.equalsIgnoreCase("PROCESSING")) {
                    return false;
                }
                if (status.equalsIgnoreCase("SUCCESS") || status.equalsIgnoreCase("FAILURE")) {
                    hasEnded = true;
                }
            }
            return hasEnded;
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationSchedulerUtil isScheduleCompleted Exception : ", e);
        }
        // A failed lookup is treated as not completed.
        return false;
    }

    /**
     * Sets the finish time of a run to now. Used when a later schedule continued the run, so the
     * history shows when the migration really ended.
     */
    public static void updateFinishTime(Long scheduleId, Long auditId) {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            // Both AUDIT_ID and SCHEDULE_ID must match, so an audit id paired with a different
            // schedule changes nothing.
            Criteria c = new Criteria(Column.getColumn("Schedule_Audit", "AUDIT_ID"), auditId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            DataObject auditDO = persistence.get("Schedule_Audit", c);
            if (auditDO != null && !auditDO.isEmpty()) {
                Row auditRow = auditDO.getFirstRow("Schedule_Audit");
                // The finish time is the server clock at the moment of this call.
                auditRow.set("SCHEDULE_FINISH_TIME", new Timestamp(System.currentTimeMillis()));
                auditDO.updateRow(auditRow);
                persistence.update(auditDO);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationSchedulerUtil updateFinishTime Exception : ", e);
        }
    }

    /**
     * Moves a run of a one-time schedule (a failed items retry) to the migration schedule it
     * belongs to, so it is listed in that schedule's history.
     */
    public static void updateScheduleId(Long scheduleId, Long auditID, Long baseScheduleID) {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            Criteria c = new Criteria(Column.getColumn("Schedule_Audit", "AUDIT_ID"), auditID, QueryConstants.EQUAL);
            // Both ids must match, so only a run still filed under scheduleId is moved. Calling
            // again after the move finds nothing.
            c = c.and(new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            DataObject auditDO = persistence.get("Schedule_Audit", c);
            if (auditDO != null && !auditDO.isEmpty()) {
                Row auditRow = auditDO.getFirstRow("Schedule_Audit");
                // Only SCHEDULE_ID changes; the run's times and status stay as they were.
                auditRow.set("SCHEDULE_ID", baseScheduleID);
                auditDO.updateRow(auditRow);
                persistence.update(auditDO);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationSchedulerUtil updateScheduleId Exception : ", e);
        }
    }

    /**
     * Selected attributes of a migration joined with their definition, one JSON object per
     * attribute with the MigrationTypeVsAttributes columns.
     */
    private static List<JSONObject> getSelectedAttributeDetails(Long migrationID) {
        List<JSONObject> attributes = new ArrayList<JSONObject>();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(MigrationConstants.MIGRATION_SELECTED_ATTRIBUTES_TABLE));
            sq.addSelectColumn(Column.getColumn(MigrationConstants.MIGRATION_SELECTED_ATTRIBUTES_TABLE, "*"));
            sq.addSelectColumn(Column.getColumn(MigrationConstants.MIGRATION_ATTRIBUTES_TABLE, "*"));
            // INNER join: a selection whose SELECTED_ATTRIBUTES_ID has no attribute definition row
            // is dropped.
            sq.addJoin(new Join(MigrationConstants.MIGRATION_SELECTED_ATTRIBUTES_TABLE, MigrationConstants.MIGRATION_ATTRIBUTES_TABLE, new String[]{MigrationConstants.SELECTED_ATTRIBUTES_ID}, new String[]{MigrationConstants.MIGRATION_ATTRIBUTE_ID}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(Column.getColumn(MigrationConstants.MIGRATION_SELECTED_ATTRIBUTES_TABLE, MigrationConstants.MIGRATION_ID), migrationID, QueryConstants.EQUAL));
            DataObject attributesDO = CommonUtil.getPersistenceLite().get(sq);
            if (attributesDO != null && !attributesDO.isEmpty()) {
                // Rows are read from the attribute definitions table, whose columns fill the JSON
                // objects.
                Iterator<Row> rows = attributesDO.getRows(MigrationConstants.MIGRATION_ATTRIBUTES_TABLE);
                Set<Object> seen = new HashSet<Object>();
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Object attributeID = row.get(MigrationConstants.MIGRATION_ATTRIBUTE_ID);
                    // Ids are compared as text, so an attribute is kept once even if its id
                    // arrives as different numeric types; null ids are skipped.
                    if (attributeID == null || !seen.add(String.valueOf(attributeID))) {
                        continue;
                    }
                    JSONObject attribute = new JSONObject();
                    // Ids are stored as Long, which getSelectedAttributes reads with getLong.
                    attribute.put(MigrationConstants.MIGRATION_ATTRIBUTE_ID, Long.valueOf(String.valueOf(attributeID)));
                    attribute.put(MigrationConstants.ATTRIBUTE_DISPLAY_NAME, row.get(MigrationConstants.ATTRIBUTE_DISPLAY_NAME));
                    attribute.put(MigrationConstants.SOURCE_ATTRIBUTE, row.get(MigrationConstants.SOURCE_ATTRIBUTE));
                    attribute.put(MigrationConstants.TARGET_ATTRIBUTE, row.get(MigrationConstants.TARGET_ATTRIBUTE));
                    attributes.add(attribute);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationSchedulerUtil getSelectedAttributeDetails Exception : ", e);
        }
        return attributes;
    }

    /**
     * MIGRATION_OBJECT_ID to the UNIQUE_ID of its MigrationObjectStatus row for the audit; missing
     * rows are added as YET_TO_START with zero counters.
     */
    private static Map<Long, Long> getOrCreateObjectStatus(Persistence persistence, List<Long> objectIDs, Long auditPK) throws Exception {
        Map<Long, Long> statusIDs = new HashMap<Long, Long>();
        Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_OBJECT_STATUS_TABLE, MigrationConstants.MIGRATION_AUDIT_ID), auditPK, QueryConstants.EQUAL);
        // One IN query fetches the audit's existing status rows for all mapping ids. The list is
        // never empty here, because the caller returns early when no mapping matched.
        c = c.and(new Criteria(Column.getColumn(MigrationConstants.MIGRATION_OBJECT_STATUS_TABLE, MigrationConstants.MIGRATION_OBJECT_ID), objectIDs.toArray(new Long[objectIDs.size()]), QueryConstants.IN));
        DataObject statusDO = persistence.get(MigrationConstants.MIGRATION_OBJECT_STATUS_TABLE, c);
        if (statusDO != null && !statusDO.isEmpty()) {
            Iterator<Row> rows = statusDO.getRows(MigrationConstants.MIGRATION_OBJECT_STATUS_TABLE);
            while (rows.hasNext()) {
                Row row = rows.next();
                statusIDs.put((Long) row.get(MigrationConstants.MIGRATION_OBJECT_ID), (Long) row.get(MigrationConstants.MIGRATION_OBJECT_STATUS_ID));
            }
        }
        DataObject newStatusDO = persistence.constructDataObject();
        Map<Long, Row> newRows = new HashMap<Long, Row>();
        for (Long objectID : objectIDs) {
            // Ids that already have a row and ids repeated in the list are skipped, so each
            // mapping gets at most one row per audit.
            if (statusIDs.containsKey(objectID) || newRows.containsKey(objectID)) {
                continue;
            }
            Row statusRow = new Row(MigrationConstants.MIGRATION_OBJECT_STATUS_TABLE);
            statusRow.set(MigrationConstants.MIGRATION_OBJECT_ID, objectID);
            statusRow.set(MigrationConstants.MIGRATION_AUDIT_ID, auditPK);
            // New rows start as YET_TO_START with a message key, no error and all four counters at
            // 0.
            statusRow.set(MigrationConstants.MIGRATION_OBJECT_STATUS, MigrationConstants.YET_TO_START);
            statusRow.set(MigrationConstants.MIGRATION_OBJECT_MESSAGE, "erp.migration.yet_to_start_migration");
            statusRow.set(MigrationConstants.MIGRATION_OBJECT_ERROR_MESSAGE, null);
            statusRow.set(MigrationConstants.MIGRATION_OBJECT_TOTAL_ITEMS, 0L);
            statusRow.set(MigrationConstants.MIGRATION_OBJECT_PROCESSED_ITEM_COUNT, 0L);
            statusRow.set(MigrationConstants.MIGRATION_OBJECT_TOTAL_ITEMS_MIGRATED, 0L);
            statusRow.set(MigrationConstants.MIGRATION_OBJECT_TOTAL_DATA_MIGRATED, 0L);
            newStatusDO.addRow(statusRow);
            newRows.put(objectID, statusRow);
        }
        if (!newRows.isEmpty()) {
            // All new rows are added in one call, and their UNIQUE_IDs are then read back from the
            // same Row objects.
            persistence.add(newStatusDO);
            for (Map.Entry<Long, Row> entry : newRows.entrySet()) {
                statusIDs.put(entry.getKey(), (Long) entry.getValue().get(MigrationConstants.MIGRATION_OBJECT_STATUS_ID));
            }
        }
        return statusIDs;
    }

    private static void updateMailboxCount(Persistence persistence, Long auditPK) {
        try {
            Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_OBJECT_STATUS_TABLE, MigrationConstants.MIGRATION_AUDIT_ID), auditPK, QueryConstants.EQUAL);
            DataObject statusDO = persistence.get(MigrationConstants.MIGRATION_OBJECT_STATUS_TABLE, c);
            // Every status row of the audit is counted, not only the rows of this call; a null
            // result counts as 0.
            long count = (statusDO == null) ? 0 : statusDO.size(MigrationConstants.MIGRATION_OBJECT_STATUS_TABLE);
            DataObject auditDO = persistence.get(MigrationConstants.MIGRATION_AUDIT_TABLE, new Criteria(Column.getColumn(MigrationConstants.MIGRATION_AUDIT_TABLE, MigrationConstants.MIGRATION_AUDIT_ID), auditPK, QueryConstants.EQUAL));
            // Without an audit row for auditPK, the count is computed but not stored.
            if (auditDO != null && !auditDO.isEmpty()) {
                Row auditRow = auditDO.getFirstRow(MigrationConstants.MIGRATION_AUDIT_TABLE);
                auditRow.set(MigrationConstants.MIGRATION_AUDIT_NO_OF_MAILBOXES, Math.max(count, 0L));
                auditDO.updateRow(auditRow);
                persistence.update(auditDO);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationSchedulerUtil updateMailboxCount Exception : ", e);
        }
    }

    /**
     * The tenant's subscribedSkus from Microsoft Graph (skuId, skuPartNumber, servicePlans).
     */
    private static JSONArray getSubscribedSkus(Long accountID) throws Exception {
        // The account's connection details come from the REST API cache. They choose both the app
        // credential and the Azure environment.
        JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountID);
        AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
        // The environment name selects the Graph base address, which is joined directly with
        // "v1.0/subscribedSkus".
        String endPoint = Environment.getEnvironmentName(restApiDetails.optString("AZURE_ENVIRONMENT", null)).msGraph();
        // The token is requested for that same Graph address.
        String token = appCredential.getToken(endPoint);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        HttpResponse response = RequestHandler.makeRequest(endPoint + "v1.0/subscribedSkus", token, "GET", null, new HashMap(), headers);
        int statusCode = response.getStatusLine().getStatusCode();
        String body = EntityUtils.toString(response.getEntity());
        // Any status other than 200 throws with the response body in the message, and
        // getLicenseToApply passes that exception on.
        if (statusCode != 200) {
            throw new Exception("subscribedSkus of tenant " + accountID + " returned " + statusCode + ": " + body);
        }
        // A body without a "value" array gives an empty list, so no SKU can match.
        return new JSONObject(body).optJSONArray("value") != null ? new JSONObject(body).getJSONArray("value") : new JSONArray();
    }

    /**
     * Source e-mail address to target e-mail address (null when the line has none), in file order.
     */
    private static LinkedHashMap<String, String> readCSVMailboxes(String filePath) throws Exception {
        LinkedHashMap<String, String> sourceVsTarget = new LinkedHashMap<String, String>();
        // Cells are parsed by RFC 4180 rules, with cells trimmed and empty lines ignored, so a
        // quoted cell may hold commas.
        CSVFormat format = CSVFormat.RFC4180.withTrim().withIgnoreEmptyLines();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8));
             CSVParser parser = new CSVParser(reader, format)) {
            for (CSVRecord record : parser) {
                if (record.size() == 0) {
                    continue;
                }
                // Strips a byte order mark, which would otherwise stick to the first cell of a
                // UTF-8 file saved with one.
                String source = record.get(0).replace("\uFEFF", "").trim();
                // A first cell without "@" is treated as a header or stray line and skipped.
                if (source.isEmpty() || !source.contains("@")) {
                    continue;
                }
                // A second cell counts as a target only if it contains "@". It keeps its case,
                // unlike the source.
                String target = (record.size() > 1 && record.get(1).trim().contains("@")) ? record.get(1).trim() : null;
                sourceVsTarget.put(source.toLowerCase(), target);
            }
        }
        return sourceVsTarget;
    }

    private static Row getManagedMailbox(String tableName, String accountColumn, Long accountID, String email) throws Exception {
        Criteria c = new Criteria(Column.getColumn(tableName, "MAILBOX_EMAIL"), email, QueryConstants.EQUAL, false);
        // The account column differs by table: ORG_ID for Mailbox and O365_ACCOUNT_ID for
        // O365Mailboxes.
        c = c.and(new Criteria(Column.getColumn(tableName, accountColumn), accountID, QueryConstants.EQUAL));
        // Only managed mailboxes not marked deleted qualify.
        c = c.and(new Criteria(Column.getColumn(tableName, "MANAGED"), Boolean.TRUE, QueryConstants.EQUAL));
        c = c.and(new Criteria(Column.getColumn(tableName, "DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        DataObject dObj = CommonUtil.getPersistenceLite().get(tableName, c);
        // Returns the first matching row, or null when there is none.
        return (dObj != null && !dObj.isEmpty()) ? dObj.getFirstRow(tableName) : null;
    }

    /**
     * The tenant's initial domain (the onmicrosoft.com one); the first domain when none is.
     */
    private static String getInitialDomain(Long accountID) {
        String initialDomain = null;
        try {
            JSONArray domains = Office365Handler.getAccountDomains(accountID);
            // A null domain list is handled as empty, and the result is null.
            for (int i = 0; domains != null && i < domains.length(); i++) {
                String domainName = domains.getJSONObject(i).optString("DOMAIN_NAME", null);
                if (domainName == null) {
                    continue;
                }
                // The first named domain is kept as the fallback.
                if (initialDomain == null) {
                    initialDomain = domainName;
                }
                String lower = domainName.toLowerCase();
                // Returns the first domain ending in .onmicrosoft.com that is not a
                // .mail.onmicrosoft.com one. Example: example.com, t.mail.onmicrosoft.com and
                // t.onmicrosoft.com give t.onmicrosoft.com; example.com alone gives example.com.
                if (lower.endsWith(".onmicrosoft.com") && !lower.endsWith(".mail.onmicrosoft.com")) {
                    return domainName;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationSchedulerUtil getInitialDomain Exception : ", e);
        }
        return initialDomain;
    }

    private static String getString(ResourceBundle rb, String key) {
        // A null key yields a null label.
        if (key == null) {
            return null;
        }
        try {
            // Without a bundle the key is its own label. A key missing from the bundle throws and
            // also falls back to the key.
            return (rb != null) ? rb.getString(key) : key;
        } catch (Exception e) {
            return key;
        }
    }

    private static JSONArray range(int from, int to) {
        JSONArray values = new JSONArray();
        // Both ends are inclusive: range(1, 7) gives 1 through 7, and a from greater than to gives
        // an empty array.
        for (int i = from; i <= to; i++) {
            values.put(i);
        }
        return values;
    }
}
