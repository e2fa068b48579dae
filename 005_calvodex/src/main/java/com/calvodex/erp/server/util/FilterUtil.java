/*
 * Builds report filter metadata and the SQL condition text that applies the user's filter choices.
 * getFilterDetails and getFilterDetailsEmber read the ReportFilterMap rows of a DataObject and
 * order the matching Filters rows by PRIORITY. For each filter they load its selectable values
 * through getFilterValues or getFilterValuesEmber, which query the filter's table and limit it to
 * the organization unless the table is listed in tableNameList. getFilterCriteriaStr reads the
 * user's selections keyed by filter, looks up each filter's target table and column in the same
 * kind of DataObject, and joins the clauses with AND; the OrganizationalUnits filter builds its
 * clause through getOUFilterCriteria and getChildOUFilterCriteria. All methods share the static
 * tableNameList and queryGenerator.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterUtil {

    /**
     * Lowercase names of tables whose values are not limited by ORG_ID and DELETED. Callers
     * lowercase the table name before calling contains, so every entry must stay lowercase to
     * match.
     */
    public static ArrayList tableNameList = null;

    /**
     * Fetched once at class load and shared by every method. It escapes selected keys before they
     * go inside quoted SQL literals, and it turns LicenseStatus keys into database boolean
     * literals.
     */
    public static QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();

    static {

        // Runs once when the class loads. Because "o365domains" is listed here, the O365Domains
        // table skips organization limiting and is filtered by APP_CONFIG_ID instead.
        tableNameList = new ArrayList();
        tableNameList.add("audalertprofile");
        tableNameList.add("audalertsseverity");
        tableNameList.add("audobjecttype");
        tableNameList.add("mailboxmsgsubjectkeys");
        tableNameList.add("mailboxmsgbodykeys");
        tableNameList.add("mailboxattachfilenamekeys");
        tableNameList.add("mailboxattachfileextnkeys");
        tableNameList.add("publicmsgsubjectkeys");
        tableNameList.add("publicmsgbodykeys");
        tableNameList.add("publicattachfilenamekeys");
        tableNameList.add("nonownerrights");
        tableNameList.add("publicattachfileextnkeys");
        tableNameList.add("mailboxrights");
        tableNameList.add("recipienttype");
        tableNameList.add("mailboxtype");
        tableNameList.add("o365domains");
        tableNameList.add("pfadminrights");
        tableNameList.add("pfclientrights");
        tableNameList.add("httpstatuscodesfilter");

    }

    /**
     * Passes popupFlag false, so a filter with a non-null POPUP_ID gets an empty filterValues
     * list.
     */
    public static List<Map<String, Object>> getFilterDetails(DataObject dataObject, String orgIdStr, Object accountId) {
        return getFilterDetails(dataObject, orgIdStr, accountId, false);
    }

    /**
     * Returns one map per filter, in ascending PRIORITY order, with keys filterName,
     * filterDisplayName, filterValues, filterType and popupId. When popupFlag is true, popup
     * filters also get their values loaded.
     */
    public static List<Map<String, Object>> getFilterDetails(DataObject dataObject, String orgIdStr, Object accountId, boolean popupFlag) {

        List<Map<String, Object>> filterList = new ArrayList();
        // TreeMap keyed by PRIORITY gives the ascending output order. If two mappings share a
        // priority, the later row replaces the earlier one, so only one of those filters is
        // returned.
        Map<Integer, Row> sortedFilterMap = new TreeMap();

        try {

            // With no ReportFilterMap rows, the method returns an empty list.
            if (dataObject.size("ReportFilterMap") > 0) {

                Iterator<Row> iterator = dataObject.getRows("ReportFilterMap");

                while (iterator.hasNext()) {
                    Row reportFilterRow = iterator.next();
                    // Each mapping row is resolved against the Filters rows held in the same
                    // DataObject, so the caller must load both tables into it.
                    Criteria criteria = new Criteria(Column.getColumn("Filters", "FILTER_ID"), reportFilterRow.get("FILTER_ID"), 0);
                    Row filterRow = dataObject.getRow("Filters", criteria);
                    // The PRIORITY column is cast to Integer. A null priority makes TreeMap.put
                    // throw; the outer catch then ends processing before any map has been added.
                    sortedFilterMap.put(((Integer) reportFilterRow.get("PRIORITY")), filterRow);
                }

                Set keys = sortedFilterMap.keySet();
                Iterator itr = keys.iterator();

                while (itr.hasNext()) {

                    Map<String, Object> filterMap = new HashMap();
                    int i = ((Integer) itr.next()).intValue();
                    Row filterRow = sortedFilterMap.get(i);

                    String filterName = (String) filterRow.get("FILTER_NAME");
                    String filterDisplayName = (String) filterRow.get("DISPLAY_NAME");
                    String tableName = (String) filterRow.get("TABLE_NAME");
                    String idColumnName = (String) filterRow.get("ID_COLUMN_NAME");
                    String valueColumnName = (String) filterRow.get("VALUE_COLUMN_NAME");
                    List<Map<String, Object>> filterValues = new ArrayList();

                    Long popupId = (Long) filterRow.get("POPUP_ID");
                    // Popup-driven filters skip the table query unless popupFlag is set, and keep
                    // the empty list created above.
                    if ((popupId == null) || (popupFlag)) {
                        filterValues = getFilterValues(orgIdStr, accountId, tableName, idColumnName, valueColumnName);
                    }

                    filterMap.put("filterName", filterName);
                    filterMap.put("filterDisplayName", filterDisplayName);
                    filterMap.put("filterValues", filterValues);
                    // filterType comes from VALUE_COMPONENT_TYPE, and popupId may be null for
                    // filters that are not popups.
                    filterMap.put("filterType", filterRow.get("VALUE_COMPONENT_TYPE"));
                    filterMap.put("popupId", filterRow.get("POPUP_ID"));

                    filterList.add(filterMap);

                }
            }

        } catch (Exception e) {
            // Any failure stops the loop. Filters already added are still returned.
            e.printStackTrace();
        }

        return filterList;

    }

    /**
     * Produces the selectable entries for one filter as maps with "id" and "name", plus "value"
     * for LicenseStatus. The rows are read from tableName, with idColumnName giving the id and
     * valueColumnName giving the display text.
     */
    public static List<Map<String, Object>> getFilterValues(String orgIdStr, Object accountId, String tableName, String idColumnName, String valueColumnName) {

        ResourceBundle rb = ResourceBundleMgr.getInstance()
                .getBundle();

        List<Map<String, Object>> filterValueList = new ArrayList();

        // The query selects every column of the filter's table. Its criteria are set further down.
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(null, "*"));

        try {
            // LicenseStatus is not queried. It yields three fixed entries: "0" with the localized
            // all label, "true" for managed and "false" for unmanaged. getFilterCriteriaStr relies
            // on these keys.
            if (tableName.equals("LicenseStatus")) {

                String[] name = {"--" + rb.getString("erp.report.common.text_all") + "--", rb.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"), rb.getString("erp.admin.licenseMgmt.status_msg_unmanaged_mailbox")};
                String[] val = {"0", "true", "false"};

                for (int i = 0; i < 3; i++) {
                    Map<String, Object> filterValueMap = new HashMap();
                    filterValueMap.put("id", val[i]);
                    filterValueMap.put("value", val[i]);
                    filterValueMap.put("name", name[i]);
                    filterValueList.add(filterValueMap);
                }
            } else {

                Criteria criteria = null;

                // Tables not in tableNameList are limited to rows where ORG_ID equals orgIdStr and
                // DELETED is false. The name is lowercased first, so "O365Domains" counts as
                // listed.
                if (!tableNameList.contains(tableName.toLowerCase())) {
                    criteria = new Criteria(Column.getColumn(tableName, "ORG_ID"), orgIdStr, 0);
					criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DELETED"), false, 0));
                    // Domains and Servers add one more flag each to the organization criteria:
                    // ADMIN_STATUS and ADMIN_ENABLED respectively.
                    if (tableName.equals("Domains")) {
                        criteria = criteria.and(new Criteria(Column.getColumn("Domains", "ADMIN_STATUS"), true, 0));
                    } else if (tableName.equals("Servers")) {
                        criteria = criteria.and(new Criteria(Column.getColumn(tableName, "ADMIN_ENABLED"), true, 0));
                    } else if (tableName.equals("PrivateStores")) {
                        // For PrivateStores, the organization and DELETED conditions move into the
                        // join condition with Servers, together with the SERVER_ID match. The
                        // WHERE criteria are then replaced by Servers.ADMIN_ENABLED alone.
                        Criteria c = criteria.and(new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), Column.getColumn("Servers", "SERVER_ID"), 0));
                        Join join1 = new Join("PrivateStores", "Servers", c, 2);
                        sq.addJoin(join1);
                        criteria = new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, 0);
                    } else if (tableName.equals("Ndrcodes")) {
                        // Ndrcodes drops all criteria, so every row of that table is listed.
                        criteria = null;
                    }
                } else if (tableName.equals("O365Domains") && accountId != null) {
                    //appConfigId column
                    criteria = new Criteria(Column.getColumn(tableName, "APP_CONFIG_ID"), accountId, 0);
                }

                // Criteria stay null for Ndrcodes and for listed tables other than O365Domains
                // with a non-null accountId. A null criteria leaves the query without a WHERE
                // condition.
                sq.setCriteria(criteria);
                DataObject dao = CommonUtil.getPersistence().get(sq);
                // Only rows of tableName are iterated. For PrivateStores, the joined Servers rows
                // are not read.
                Iterator<Row> it = dao.getRows(tableName);
                while (it.hasNext()) {
                    Map<String, Object> filterValueMap = new HashMap();
                    Row rw = it.next();

                    // Keys are added only for non-null columns, so an entry may lack "id" or
                    // "name".
                    if (rw.get(idColumnName) != null) {
                        filterValueMap.put("id", rw.get(idColumnName));
                    }

                    if (rw.get(valueColumnName) != null) {
                        filterValueMap.put("name", (String) rw.get(valueColumnName));
                    }

                    filterValueList.add(filterValueMap);

                }

            }
        } catch (Exception e) {
            // On failure the entries collected so far are returned.
            e.printStackTrace();
        }

        return filterValueList;
    }

    /**
     * Passes isEmberAPI false, so comma-separated keys are not split for multi-value filters.
     */
    public static String getFilterCriteriaStr(DataObject dataObject, Map<String, Map<String, String>> filterInputs) {
        return getFilterCriteriaStr(dataObject, filterInputs, false);
    }

    /**
     * Crafting of filter criteria for various object types
     *
     * @param dataObject
     * @param filterInputs
     * @return filterCriteria
     */
    public static String getFilterCriteriaStr(DataObject dataObject, Map<String, Map<String, String>> filterInputs, boolean isEmberAPI) {

        // Stays null when filterInputs is null or empty, or when every entry is skipped. Callers
        // must tell null apart from an empty string.
        String filterCriteria = null;

        try {

            if ((filterInputs != null) && (!filterInputs.isEmpty())) {

                // These locals are declared outside the loop and keep their values between
                // filters. If a Filters lookup fails or the DataObject is empty, the previous
                // filter's table, column and type are reused. A "0" selection also leaves
                // airthmaticoperator as it was.
                String columnName = "";
                String tableName = "";
                String operator = "";
                String value = "";
                String airthmaticoperator = "";
                String filtertype = "";

                Iterator<String> iterator = filterInputs.keySet().iterator();

                while (iterator.hasNext()) {

                    Object key = iterator.next();
                    Map<String, String> filterMap = filterInputs.get(key);

                    // filterValue is a JSON object string whose keys are the selected ids; only
                    // the keys are read. For example, {"12":"Sales","15":"HR"} selects ids 12 and
                    // 15.
                    value = (String) filterMap.get("filterValue");
                    JSONObject json = new JSONObject(value);

                    // An entry is processed when its selection is non-empty and contains neither
                    // the "0" all key nor an empty key, or whenever relOperator is not "equals".
                    // So "equals all" adds no clause, while a non-equals choice always adds one.
                    if (((!json.has("0")) && (!json.has("")) && (json.length() != 0)) || (!filterMap.get("relOperator").equals("equals"))) {
                        String filterName = (String) filterMap.get("filterName");

                        Criteria criteria = new Criteria(Column.getColumn("Filters", "FILTER_NAME"), filterName, 0);

                        try {

                            if (!dataObject.isEmpty()) {
                                Row rw = dataObject.getRow("Filters", criteria);
                                // TARGET_TABLE_NAME and TARGET_ID_COLUMN_NAME, when set, point the
                                // condition at a different table or column than the one the values
                                // were listed from.
                                if (rw.get("TARGET_TABLE_NAME") != null) {
                                    tableName = (String) rw.get("TARGET_TABLE_NAME");
                                } else {
                                    tableName = (String) rw.get("TABLE_NAME");
                                }

                                if (rw.get("TARGET_ID_COLUMN_NAME") != null) {
                                    columnName = (String) rw.get("TARGET_ID_COLUMN_NAME");
                                } else {
                                    columnName = (String) rw.get("ID_COLUMN_NAME");
                                }

                                // filtertype changes only when FILTER_TYPE is non-null. Otherwise
                                // the previous filter's type carries over.
                                if (rw.get("FILTER_TYPE") != null) {

                                    filtertype = (String) rw.get("FILTER_TYPE");
                                }
                            }
                        } catch (Exception e) {
                            // Lookup errors are caught here so the clause is still built, using
                            // whatever table and column values are current.
                            e.printStackTrace();
                        }

                        // A "0" key forces "= " whatever relOperator is. Otherwise "equals" gives
                        // IN with arithmetic "= ", and anything else gives NOT IN with "!= ".
                        if (json.has("0")) {
                            operator = "= ";
                        } else if (filterMap.get("relOperator").equals("equals")) {
                            airthmaticoperator = "= ";
                            operator = "IN ";
                        } else {
                            airthmaticoperator = "!= ";
                            operator = "NOT IN ";
                        }

                        // The first processed filter starts from an empty string. Each later one
                        // is prefixed with " AND ", so the clauses form one conjunction.
                        if (filterCriteria == null) {
                            filterCriteria = new String();
                        } else {
                            filterCriteria = filterCriteria.concat(" AND ");
                        }

                        // Only DEFAULT and AIRTHMATIC filter types append a clause.
                        if (filtertype.equals("DEFAULT")) {
                            // Each key of the Error Description filter may hold several
                            // comma-separated ids. Every piece is escaped, quoted and collected
                            // into idList. For example, the key "404,500" gives '404','500'.
                            if (filterName.equalsIgnoreCase("Error Description")) {
                                ArrayList<String> idList = new ArrayList<>();
                                value = "";
                                Iterator keyItr = json.keys();
                                while (keyItr.hasNext()) {
                                    String keyValue = (String) keyItr.next();
                                    String[] temp = keyValue.split(",");
                                    for (int i = 0; i < temp.length; i++) {
                                        value = !value.equalsIgnoreCase("") ? (value + ",") : (value);
                                        value += ("'" + queryGenerator.escapeCharacters(temp[i]) + "'");
                                        idList.add(temp[i]);
                                    }
                                }
                                // Only the first key is checked for "others". If it contains that
                                // text, the listed ids, including the others key, drive a second
                                // lookup in HttpStatusCodesFilter, and the codes that lookup
                                // returns replace the value list.
                                keyItr = json.keys();
                                if (keyItr.hasNext()) {
                                    String keyValue = (String) keyItr.next();
                                    if (keyValue.indexOf("others") != -1) {
                                        value = "";
                                        Criteria crit = new Criteria(Column.getColumn("HttpStatusCodesFilter", "HTTP_STATUS_CODE_ID"), idList.toArray(new String[idList.size()]), 9);
                                        DataObject dao = CommonUtil.getPersistence().get("HttpStatusCodesFilter", crit);
                                        if (!dao.isEmpty()) {
                                            Iterator<Row> iter = dao.getRows("HttpStatusCodesFilter");
                                            while (iter.hasNext()) {
                                                Row row = iter.next();
                                                value = !value.equalsIgnoreCase("") ? (value + ",") : (value);
                                                value += ("'" + (String) row.get("HTTP_STATUS_CODE_ID") + "'");
                                            }
                                        }
                                        // With others chosen, the operator is flipped: equals
                                        // yields NOT IN and not-equals yields IN, applied to the
                                        // codes returned by the second lookup.
                                        operator = filterMap.get("relOperator").equals("equals") ? "NOT IN" : "IN";
                                        // An empty lookup result becomes '' so the IN list still
                                        // holds one literal.
                                        value = value.equals("") ? "''" : value;
                                        filterCriteria += (tableName + "." + columnName + " " + operator + " (" + value + ")");
                                    } else {
                                        filterCriteria += (tableName + "." + columnName + " " + operator + " (" + value + ")");
                                    }
                                }
                            } else if (!filterName.equalsIgnoreCase("OrganizationalUnits")) {
                                // PFUsers and Group PFAdmin match by suffix with LIKE '%key'. For
                                // equals, the parts are joined with OR; otherwise NOT LIKE parts
                                // are joined with AND. For example, keys a and b with equals give
                                // (T.C LIKE '%a' OR T.C LIKE '%b').
                                if ((filterName.equalsIgnoreCase("PFUsers")) || (filterName.equalsIgnoreCase("Group PFAdmin"))) {
                                    operator = filterMap.get("relOperator").equals("equals") ? "LIKE" : "NOT LIKE";
                                    String queryOperator = operator.equalsIgnoreCase("LIKE") ? " OR " : " AND ";
                                    filterCriteria = filterCriteria + "(";
                                    Iterator keyItr = json.keys();
                                    while (keyItr.hasNext()) {
                                        String keyValue = (String) keyItr.next();
                                        // No joiner is placed right after the opening parenthesis,
                                        // whether this clause is the first one, where the text is
                                        // exactly "(", or follows " AND (".
                                        if (!filterCriteria.endsWith(" AND (")) {
                                            filterCriteria = filterCriteria + (filterCriteria.equalsIgnoreCase("(") ? "" : queryOperator);
                                        }
                                        filterCriteria += (tableName + "." + columnName + " " + operator + " '%" + queryGenerator.escapeCharacters(keyValue) + "'");
                                    }
                                    filterCriteria = filterCriteria + ")";
                                } else if (filterName.equalsIgnoreCase("LicenseStatus")) {
                                    Iterator keyItr = json.keys();
                                    while (keyItr.hasNext()) {
                                        String keyValue = (String) keyItr.next();
                                        operator = operator.equals("NOT IN ") ? "!= " : "= ";
                                        if (keyValue.equals("0")) {
                                            filterCriteria += "1 = 0";
                                        } else {
                                            value = queryGenerator.getDBBooleanValue(keyValue);
                                            filterCriteria += (tableName + "." + columnName + " " + operator + " (" + value + ")");
                                        }
                                    }
                                } else {
                                    // The general case builds a quoted, escaped, comma-separated
                                    // list and writes T.C IN (...) or NOT IN (...). For example,
                                    // keys 3 and 9 give T.C IN ('3','9').
                                    value = "";
                                    Iterator keyItr = json.keys();
                                    if (isEmberAPI) {
                                        while (keyItr.hasNext()) {
                                            // Only for isEmberAPI calls whose map has
                                            // isMultiFilter "true" is each key split on commas.
                                            // The keys {"3,7":"","9":""} then give '3','7','9'.
                                            if (filterMap.containsKey("isMultiFilter") && Boolean.parseBoolean(filterMap.get("isMultiFilter"))) {
                                                String keyValue = (String) keyItr.next();
                                                String[] temp = keyValue.split(",");
                                                for (int i = 0; i < temp.length; i++) {
                                                    value = !value.equalsIgnoreCase("") ? (value + ",") : (value);
                                                    value += ("'" + queryGenerator.escapeCharacters(temp[i]) + "'");
                                                }
                                            } else {
                                                String keyValue = (String) keyItr.next();
                                                value = !value.equalsIgnoreCase("") ? (value + ",") : (value);
                                                value += ("'" + queryGenerator.escapeCharacters(keyValue) + "'");
                                            }
                                        }
                                    } else {
                                        while (keyItr.hasNext()) {
                                            String keyValue = (String) keyItr.next();
                                            value = !value.equalsIgnoreCase("") ? (value + ",") : (value);
                                            value += ("'" + queryGenerator.escapeCharacters(keyValue) + "'");
                                        }
                                    }
                                    filterCriteria += (tableName + "." + columnName + " " + operator + " (" + value + ")");
                                }
                            } else {
                                // Keys are OU GUIDs, turned into DNs by OUUtil.getOUDNFromGUID and
                                // matched by suffix. equals maps to LIKE and anything else to NOT
                                // LIKE.
                                operator = filterMap.get("relOperator").equals("equals") ? "LIKE" : "NOT LIKE";
                                ArrayList ouDNList = new ArrayList();
                                Iterator keyItr = json.keys();
                                while (keyItr.hasNext()) {
                                    String keyValue = (String) keyItr.next();
                                    ouDNList.add(OUUtil.getOUDNFromGUID(keyValue));
                                }
                                String parentOUCriteria = getOUFilterCriteria(ouDNList, operator, tableName, columnName);
                                String childOUCriteria = getChildOUFilterCriteria(ouDNList, operator, tableName, columnName);
                                // The map must contain isInheritChild; if it is missing, the call
                                // here throws and the outer catch returns the text built so far.
                                // When it is "true" and a child clause exists, LIKE combines
                                // parent AND child, and NOT LIKE combines parent OR child.
                                if ((filterMap.get("isInheritChild").equalsIgnoreCase("true")) && (!(childOUCriteria.equalsIgnoreCase("")))) {
                                    if (operator.equalsIgnoreCase("LIKE")) {
                                        filterCriteria = filterCriteria + ("(" + parentOUCriteria + ") AND (" + childOUCriteria + ")");
                                    } else {
                                        filterCriteria = filterCriteria + ("(" + parentOUCriteria + " OR " + childOUCriteria + ")");
                                    }
                                } else {
                                    filterCriteria = filterCriteria + ("(" + parentOUCriteria + ")");
                                }
                            }
                        } else if (filtertype.equals("AIRTHMATIC")) {
                            value = "";
                            Iterator keyItr = json.keys();
                            while (keyItr.hasNext()) {
                                String keyValue = (String) keyItr.next();
                                value = !value.equalsIgnoreCase("") ? (value + ",") : (value);
                                value += Long.parseLong(keyValue.trim());

                            }
                            // With the "0" key, a plain comparison is written, for example T.C =
                            // (0).
                            if (json.has("0")) {
                                filterCriteria += (tableName + "." + columnName + " " + operator + " (" + value + ")");
                            } else {
                                // Otherwise a bit test is written. A single key 4 with equals
                                // gives T.C&4= 4; with not-equals it gives T.C&4!= 4.
                                filterCriteria += (tableName + "." + columnName + "&" + value + airthmaticoperator + value);
                            }

                        }

                    }
                }
            }

        } catch (Exception e) {
            // Any error ends the loop, and the text built up to that point is returned.
            e.printStackTrace();
        }

        return (filterCriteria);

    }

    /**
     * Joins one suffix match per DN, using OR for LIKE and AND for NOT LIKE. The N'' prefix marks
     * a national-character literal. For example, [A, B] with LIKE gives T.C LIKE N'%A' OR T.C LIKE
     * N'%B'. An empty list yields "".
     */
    private static String getOUFilterCriteria(ArrayList ouDNList, String operator, String tableName, String columnName) {

        String filterCriteria = "";
        String queryOperator = operator.equalsIgnoreCase("LIKE") ? " OR " : " AND ";
        for (int i = 0; i < ouDNList.size(); i++) {
            filterCriteria = filterCriteria + (filterCriteria.equalsIgnoreCase("") ? "" : queryOperator);
            filterCriteria = filterCriteria + (tableName + "." + columnName + " " + operator + " N'%" + queryGenerator.escapeCharacters((String) ouDNList.get(i)) + "'");
        }
        return filterCriteria;
    }

    /**
     * For each selected parent, OUUtil.getChildOU supplies child DNs. Children that were selected
     * themselves are skipped; the rest get the opposite operator. For example, parent P with an
     * unselected child C under LIKE gives T.C NOT LIKE N'%C'.
     */
    private static String getChildOUFilterCriteria(ArrayList parentOuList, String operator, String tableName, String columnName) {

        String filterCriteria = "";
        String childOperator = operator.equalsIgnoreCase("LIKE") ? "NOT LIKE" : "LIKE";

        // The operator parameter is reused as the joiner: AND when the parents use LIKE, OR
        // otherwise.
        operator = operator.equalsIgnoreCase("LIKE") ? " AND " : " OR ";

        for (int i = 0; i < parentOuList.size(); i++) {
            String parentDN = (String) parentOuList.get(i);
            ArrayList childOuList = OUUtil.getChildOU(parentDN);
            for (int j = 0; j < childOuList.size(); j++) {
                String childDN = (String) childOuList.get(j);
                // Skipping selected children keeps a child that was chosen directly from also
                // being negated.
                if (!parentOuList.contains(childDN)) {
                    filterCriteria = filterCriteria + (filterCriteria.equalsIgnoreCase("") ? "" : operator);
                    filterCriteria = filterCriteria + (tableName + "." + columnName + " " + childOperator + " N'%" + queryGenerator.escapeCharacters(childDN) + "'");
                }

            }
        }
        // Returns "" when no unselected child exists. The caller then writes only the parent
        // clause.
        return filterCriteria;
    }

    /**
     * Returns a JSONArray holding one state object for filter slot 0, built from the
     * highest-priority filter. Its filtersList carries every filter with values always loaded,
     * whether or not the filter is a popup.
     */
    public static JSONArray getFilterDetailsEmber(DataObject dataObject, String orgIdStr, Object accountId) {

        JSONArray retVal = new JSONArray();
        JSONArray filterList = new JSONArray();
        ResourceBundle rb = ResourceBundleMgr.getInstance()
                .getBundle();
        Map<Integer, Row> sortedFilterMap = new TreeMap();

        try {

            if (dataObject.size("ReportFilterMap") > 0) {

                Iterator<Row> iterator = dataObject.getRows("ReportFilterMap");

                while (iterator.hasNext()) {
                    Row reportFilterRow = iterator.next();
                    Criteria criteria = new Criteria(Column.getColumn("Filters", "FILTER_ID"), reportFilterRow.get("FILTER_ID"), 0);
                    Row filterRow = dataObject.getRow("Filters", criteria);
                    sortedFilterMap.put(((Integer) reportFilterRow.get("PRIORITY")), filterRow);
                }

                Set keys = sortedFilterMap.keySet();
                JSONArray filterNames = new JSONArray();
                Iterator itr = keys.iterator();
                while (itr.hasNext()) {

                    JSONObject filterMap = new JSONObject();
                    int i = ((Integer) itr.next()).intValue();
                    Row filterRow = sortedFilterMap.get(i);

                    String filterName = (String) filterRow.get("FILTER_NAME");
                    String filterDisplayName = (String) filterRow.get("DISPLAY_NAME");
                    String tableName = (String) filterRow.get("TABLE_NAME");
                    String idColumnName = (String) filterRow.get("ID_COLUMN_NAME");
                    String valueColumnName = (String) filterRow.get("VALUE_COLUMN_NAME");
                    JSONArray filterValues = getFilterValuesEmber(orgIdStr, accountId, tableName, idColumnName, valueColumnName);
                    filterNames.put(filterName);
                    filterMap.put("filterName", filterName);
                    // objectType is the filter name lowercased with spaces turned into
                    // underscores, so "Error Description" becomes "error_description".
                    filterMap.put("objectType", filterName.replaceAll(" ", "_").toLowerCase());
                    // DISPLAY_NAME is used as a resource bundle key. A missing key throws
                    // MissingResourceException, and the catch then returns an empty array.
                    filterMap.put("name", rb.getString(filterDisplayName));
                    filterMap.put("value", filterName);
                    filterMap.put("filterDisplayName", filterDisplayName);
                    filterMap.put("filterValues", filterValues);
                    filterMap.put("filterType", filterRow.get("VALUE_COMPONENT_TYPE"));
                    filterMap.put("popupId", filterRow.get("POPUP_ID"));
                    filterList.put(filterMap);

                }
                JSONObject obj = new JSONObject();
                // The first entry, which is the lowest PRIORITY, becomes the default selection.
                // Its values are exposed as selectedFilterOptions.
                JSONObject defaultFilter = filterList.getJSONObject(0);
                obj.put("labelName", "filter_0");
                obj.put("filterValueName", "filterValue_0");
                obj.put("filtersList", filterList);
                obj.put("selectedFilterOptions", defaultFilter.getJSONArray("filterValues"));
                obj.put("selectedIds", new JSONArray());
                obj.put("selectedNames", new JSONArray());
                obj.put("equalCls", "active");
                obj.put("rerender", false);
                // VALUE_COMPONENT_TYPE must hold a string, because JSONObject.getString throws
                // when the key is absent or not a string.
                String filterType = defaultFilter.getString("filterType");
                obj.put("filterType", filterType);

                // Only POPUP filters get the extra popup fields. The objectType and objectId
                // values carry the _0 and popup_0 suffixes for slot 0.
                if (filterType.equalsIgnoreCase("POPUP")) {

                    obj.put("prevPopupRemovedFromDOM", true);

                    if (defaultFilter.getString("filterName").equalsIgnoreCase("'OrganizationalUnits'")) {
                        obj.put("methodName", "getOUs");
                        obj.put("isInheritChild", false);
                    } else {
                        obj.put("methodName", "getPopupData");
                        // POPUP_ID must be non-null here. A null value put into a JSONObject
                        // leaves the key out, and getLong would then throw.
                        obj.put("popupId", defaultFilter.getLong("popupId") + "");
                    }

                    obj.put("objectType", defaultFilter.getString("objectType") + "_0");
                    obj.put("objectId", defaultFilter.getString("objectType") + "popup_0");
                }
                retVal.put(obj);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;

    }

    /**
     * Produces the same entries as getFilterValues, but as JSONObjects with "id", "value" and
     * "name". For most tables it also puts an all entry first, and it translates names through the
     * resource bundle.
     */
    public static JSONArray getFilterValuesEmber(String orgIdStr, Object accountId, String tableName, String idColumnName, String valueColumnName) {

        ResourceBundle rb = ResourceBundleMgr.getInstance()
                .getBundle();
		JSONArray filterValueList = new JSONArray();

        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(null, "*"));

        try {
            if (tableName.equals("LicenseStatus")) {

                String[] name = {"--" + rb.getString("erp.report.common.text_all") + "--", rb.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"), rb.getString("erp.admin.licenseMgmt.status_msg_unmanaged_mailbox")};
                String[] val = {"0", "true", "false"};

                for (int i = 0; i < 3; i++) {
					JSONObject filterValueMap = new JSONObject();
                    filterValueMap.put("id", val[i]);
                    filterValueMap.put("value", val[i]);
                    filterValueMap.put("name", name[i]);
                    filterValueList.put(filterValueMap);
                }
            } else {

                Criteria criteria = null;

                // The row criteria follow the same table rules as getFilterValues, so a change to
                // one should be mirrored in the other.
                if (!tableNameList.contains(tableName.toLowerCase())) {
                    criteria = new Criteria(Column.getColumn(tableName, "ORG_ID"), orgIdStr, 0);
					criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DELETED"), false, 0));
                    if (tableName.equals("Domains")) {
                        criteria = criteria.and(new Criteria(Column.getColumn("Domains", "ADMIN_STATUS"), true, 0));
                    } else if (tableName.equals("Servers")) {
                        criteria = criteria.and(new Criteria(Column.getColumn(tableName, "ADMIN_ENABLED"), true, 0));
                    } else if (tableName.equals("PrivateStores")) {
                        Criteria c = criteria.and(new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), Column.getColumn("Servers", "SERVER_ID"), 0));
                        Join join1 = new Join("PrivateStores", "Servers", c, 2);
                        sq.addJoin(join1);
                        criteria = new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, 0);
                    } else if (tableName.equals("Ndrcodes")) {
                        criteria = null;
                    }
                } else if (tableName.equals("O365Domains") && accountId != null) {
                    //appConfigId column
                    criteria = new Criteria(Column.getColumn(tableName, "APP_CONFIG_ID"), accountId, 0);
                }

                sq.setCriteria(criteria);
                DataObject dao = CommonUtil.getPersistence().get(sq);
                Iterator<Row> it = dao.getRows(tableName);
                JSONObject filterValueMap = new JSONObject();

                // The all entry with id "0" is added for every queried table except RecipientType
                // and HttpStatusCodesFilter. getFilterCriteriaStr treats key "0" as "all" under
                // equals.
                if ((!tableName.equalsIgnoreCase("RecipientType")) && (!tableName.equalsIgnoreCase("HttpStatusCodesFilter"))) {
                    filterValueMap.put("id", "0");
                    filterValueMap.put("value", "0");
                    filterValueMap.put("name", "--" + rb.getString("erp.report.common.text_all") + "--");
                    filterValueList.put(filterValueMap);
                }

                while (it.hasNext()) {
                    // A new JSONObject is created for each row, so entries never share the all
                    // entry's object.
                    filterValueMap = new JSONObject();
                    Row rw = it.next();

                    // When the id column is null, putting null into a JSONObject leaves "id" out.
                    filterValueMap.put("id", rw.get(idColumnName));

                    if (rw.get(idColumnName) != null) {
                        filterValueMap.put("value", rw.get(idColumnName));
                    }

                    if (rw.get(valueColumnName) != null) {
                        // Column values are used as resource bundle keys. A missing key throws,
                        // and the entries gathered so far are returned.
                        filterValueMap.put("name", rb.getString((String) rw.get(valueColumnName)));
                    }

                    filterValueList.put(filterValueMap);

                }

            }
        } catch (Exception e) {
            // On failure the partly filled array is returned.
            e.printStackTrace();
        }

        return filterValueList;

    }

}
