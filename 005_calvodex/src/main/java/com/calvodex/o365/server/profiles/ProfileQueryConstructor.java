/*
 * Loads a profile's table chain and column setup from the persistence layer into the caller's
 * profileDetails object, then builds select queries, criteria and sort columns from those keys.
 * Every public builder fills missing keys lazily: fillProfileColumnDetails calls getProfileTables
 * when TABLE_DETAILS is absent, and the builders call fillProfileColumnDetails when COLUMN_DETAILS
 * is absent. profileDetails is the only state, and it is changed in place. Because filled keys are
 * reused, inputs that steer visibility (SUMMARY_VIEW, VIEW_COLUMNS, REPORT_PROFILE_ID, USER_ID)
 * must be set before the first call.
 */
package com.calvodex.o365.server.profiles;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the queries over the data an audit or alert profile gathered. A profile's tables are its
 * O365ProfileVsTables rows (by PRIORITY; the first is the base table, each joined to the previous
 * one on KEY_COLUMN) and its columns the O365ProfileVsColumns rows with their
 * O365ProfileColumnDetails. COLUMN_TYPE 3 marks dates and -1 columns kept out of the views.
 *
 * The methods read and fill keys of the profile details object: TABLE_DETAILS, BASE_TABLE,
 * KEY_COLUMN, COLUMN_DETAILS (every column: COLUMN_ID, COLUMN_NAME, TABLE_NAME, COLUMN_TYPE,
 * COLUMN_DISPLAY_NAME, COLUMN_ALIAS, VISIBLE), COLUMN_INDEX_MAP (column name and id to position),
 * SUMMARY_COLUMNS and SELECTED_COLUMNS (the visible columns in display order),
 * VISIBLE_COLUMN_LIST (their ids), VISIBLE_COLUMNS (their names), VISIBLE_TABLES,
 * EVENT_DATE_COLUMN, CALLER_COLUMN, TARGET_COLUMN, DEFAULT_SORT, CUSTOM_VIEW and GRAPH_COLUMNS.
 */
public class ProfileQueryConstructor {

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Fills TABLE_DETAILS ({TABLE_NAME, KEY_COLUMN, JOIN_TYPE}), BASE_TABLE and KEY_COLUMN.
	 */
	public static void getProfileTables(JSONObject profileDetails) throws Exception {
		// getLong throws a JSONException when PROFILE_ID is missing or not numeric, before any
		// database read.
		Criteria c = new Criteria(Column.getColumn("O365ProfileVsTables", "PROFILE_ID"), profileDetails.getLong("PROFILE_ID"), QueryConstants.EQUAL);
		DataObject dObj = CommonUtil.getPersistence().get("O365ProfileVsTables", c);
		// Ascending PRIORITY puts the base table at index 0, and getBaseQuery joins each entry to
		// the one before it in this order, so the order here is the join chain.
		dObj.sortRows("O365ProfileVsTables", new SortColumn[] { new SortColumn(Column.getColumn("O365ProfileVsTables", "PRIORITY"), true) });
		JSONArray tables = new JSONArray();
		for (Iterator it = dObj.getRows("O365ProfileVsTables"); it.hasNext();) {
			Row row = (Row) it.next();
			// Every table gets LEFT_JOIN, so base rows without a matching joined row still come
			// back, with nulls in the joined columns.
			tables.put(new JSONObject().put("TABLE_NAME", row.get("TABLE_NAME")).put("KEY_COLUMN", row.get("KEY_COLUMN")).put("JOIN_TYPE", Join.LEFT_JOIN));
		}
		// Failing here lets later code read index 0 of TABLE_DETAILS without a check.
		if (tables.length() == 0) {
			throw new Exception("No tables for profile " + profileDetails.get("PROFILE_ID"));
		}
		profileDetails.put("TABLE_DETAILS", tables);
		profileDetails.put("BASE_TABLE", tables.getJSONObject(0).getString("TABLE_NAME"));
		profileDetails.put("KEY_COLUMN", tables.getJSONObject(0).getString("KEY_COLUMN"));
	}

	/**
	 * Fills the column keys. Columns are visible unless their type is -1; a user's customization
	 * of the report profile (O365ReportProfileCustomColumns) decides visibility and order, and a
	 * summary view (VIEW_COLUMNS, ids) shows only its columns.
	 */
	public static void fillProfileColumnDetails(JSONObject profileDetails) throws Exception {
		// BASE_TABLE and KEY_COLUMN come from the table step and are needed later by
		// getProfileCriteria.
		if (!profileDetails.has("TABLE_DETAILS")) {
			getProfileTables(profileDetails);
		}
		List<String> tables = new ArrayList<String>();
		tables.add("O365ProfileVsColumns");
		tables.add("O365ProfileColumnDetails");
		// Both tables are fetched in one DataObject, and each mapping row is matched to its detail
		// row in memory below.
		DataObject dObj = CommonUtil.getPersistence().get(tables, new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileDetails.getLong("PROFILE_ID"), QueryConstants.EQUAL));
		// Maps a column id to {IS_VISIBLE, COLUMN_INDEX}; the map is empty when no customization
		// applies.
		HashMap<Long, Object[]> custom = getCustomColumns(profileDetails);
		// VIEW_COLUMNS counts only while SUMMARY_VIEW is true.
		JSONArray viewColumns = profileDetails.optBoolean("SUMMARY_VIEW") ? profileDetails.optJSONArray("VIEW_COLUMNS") : null;
		List<JSONObject> columns = new ArrayList<JSONObject>();
		HashMap<String, Integer> nameCount = new HashMap<String, Integer>();
		if (dObj.containsTable("O365ProfileVsColumns")) {
			for (Iterator it = dObj.getRows("O365ProfileVsColumns"); it.hasNext();) {
				Row mapRow = (Row) it.next();
				Row r = dObj.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), mapRow.get("COLUMN_ID"), QueryConstants.EQUAL));
				// A mapping row without a detail row is skipped, so that column appears nowhere in
				// the filled keys.
				if (r == null) {
					continue;
				}
				Long columnId = (Long) r.get("COLUMN_ID");
				// A null COLUMN_TYPE counts as 1, which is neither the hidden type -1 nor the date
				// type 3.
				long type = r.get("COLUMN_TYPE") != null ? ((Number) r.get("COLUMN_TYPE")).longValue() : 1L;
				JSONObject column = new JSONObject();
				column.put("COLUMN_ID", columnId);
				column.put("COLUMN_NAME", r.get("COLUMN_NAME"));
				column.put("TABLE_NAME", r.get("TABLE_NAME"));
				column.put("COLUMN_TYPE", type);
				column.put("COLUMN_DISPLAY_NAME", r.get("COLUMN_DISPLAY_NAME"));
				boolean visible = type != -1L;
				// The read order is a provisional position, overridden by a customization or a
				// summary view.
				int index = columns.size();
				if (custom.containsKey(columnId)) {
					// A customization can hide a column but cannot reveal one of type -1, and a
					// null IS_VISIBLE hides it too.
					visible = visible && Boolean.TRUE.equals(custom.get(columnId)[0]);
					// A null COLUMN_INDEX keeps the provisional read-order position.
					index = custom.get(columnId)[1] != null ? ((Number) custom.get(columnId)[1]).intValue() : index;
				}
				// A summary view overrides the customization: the column starts hidden and becomes
				// visible only if its id is listed. Ids are compared as text, so 12 and "12"
				// match. Example: VIEW_COLUMNS [7, 3] gives column 7 index 0 and column 3 index 1.
				// A repeated id takes its last position.
				if (viewColumns != null) {
					visible = false;
					for (int i = 0; i < viewColumns.length(); i++) {
						if (String.valueOf(viewColumns.get(i)).equals(String.valueOf(columnId))) {
							visible = type != -1L;
							index = i;
						}
					}
				}
				column.put("VISIBLE", visible);
				column.put("COLUMN_INDEX", index);
				// When several mapping rows are flagged, the last one read wins. The value is a
				// column name, resolved later through COLUMN_INDEX_MAP.
				if (Boolean.TRUE.equals(mapRow.get("EVENT_DATE_COLUMN"))) {
					profileDetails.put("EVENT_DATE_COLUMN", r.get("COLUMN_NAME"));
				}
				// Names are counted case-insensitively, to detect the same column name in
				// different tables.
				nameCount.merge(String.valueOf(r.get("COLUMN_NAME")).toUpperCase(), 1, Integer::sum);
				columns.add(column);
			}
		}
		// Sorting by COLUMN_ID makes COLUMN_DETAILS and the positions in COLUMN_INDEX_MAP
		// independent of read order. It also decides which column the caller and target detection
		// below picks first.
		columns.sort((a, b) -> Long.compare(a.getLong("COLUMN_ID"), b.getLong("COLUMN_ID")));
		JSONArray allColumns = new JSONArray();
		JSONObject indexMap = new JSONObject();
		List<JSONObject> visibleColumns = new ArrayList<JSONObject>();
		ArrayList<String> visibleTables = new ArrayList<String>();
		for (JSONObject column : columns) {
			String name = column.getString("COLUMN_NAME");
			// A name used more than once, ignoring case, gets its table as prefix. Example:
			// USER_ID in tables A and B gives the aliases A_USER_ID and B_USER_ID, which keeps the
			// selected columns distinct.
			column.put("COLUMN_ALIAS", nameCount.get(name.toUpperCase()) > 1 ? column.getString("TABLE_NAME") + "_" + name : name);
			// Each column is reachable by name and by id text. For a duplicated name the later
			// entry overwrites the earlier one, so a lookup by name finds the column with the
			// higher id.
			indexMap.put(name, allColumns.length());
			indexMap.put(String.valueOf(column.getLong("COLUMN_ID")), allColumns.length());
			allColumns.put(column);
			if (column.getBoolean("VISIBLE")) {
				visibleColumns.add(column);
				if (!visibleTables.contains(column.getString("TABLE_NAME"))) {
					visibleTables.add(column.getString("TABLE_NAME"));
				}
			}
			String upper = name.toUpperCase();
			// A CALLER_COLUMN already in profileDetails is kept. Otherwise the first match in id
			// order is used, hidden columns included. The alias is stored, and findCallerColumn
			// matches on it.
			if (!profileDetails.has("CALLER_COLUMN") && (upper.contains("CALLER") || upper.equals("USER_ID") || upper.equals("USER_PRINCIPAL_NAME"))) {
				profileDetails.put("CALLER_COLUMN", column.getString("COLUMN_ALIAS"));
			}
			// Same rule as the caller column: a preset value is kept, otherwise the first name
			// containing TARGET wins.
			if (!profileDetails.has("TARGET_COLUMN") && upper.contains("TARGET")) {
				profileDetails.put("TARGET_COLUMN", column.getString("COLUMN_ALIAS"));
			}
		}
		// List.sort is stable, so columns with equal COLUMN_INDEX keep their id order.
		visibleColumns.sort((a, b) -> Integer.compare(a.getInt("COLUMN_INDEX"), b.getInt("COLUMN_INDEX")));
		JSONArray summaryColumns = new JSONArray();
		JSONArray visibleIds = new JSONArray();
		ArrayList<String> visibleNames = new ArrayList<String>();
		for (JSONObject column : visibleColumns) {
			summaryColumns.put(column);
			visibleIds.put(column.getLong("COLUMN_ID"));
			visibleNames.add(column.getString("COLUMN_NAME"));
		}
		profileDetails.put("COLUMN_DETAILS", allColumns);
		profileDetails.put("COLUMN_INDEX_MAP", indexMap);
		profileDetails.put("SUMMARY_COLUMNS", summaryColumns);
		// Both keys hold the same JSONArray instance, so a change through one key shows through
		// the other.
		profileDetails.put("SELECTED_COLUMNS", summaryColumns);
		profileDetails.put("VISIBLE_COLUMN_LIST", visibleIds);
		// The cast makes Java choose the put overload that takes an Object instead of the one that
		// takes a Collection.
		profileDetails.put("VISIBLE_COLUMNS", (Object) visibleNames);
		profileDetails.put("VISIBLE_TABLES", (Object) visibleTables);
		profileDetails.put("CUSTOM_VIEW", profileDetails.optBoolean("SUMMARY_VIEW"));
		// DEFAULT_SORT holds the event date column's id, which getSortColumn uses when no
		// SORT_COLUMN is given.
		if (profileDetails.has("EVENT_DATE_COLUMN") && indexMap.has(profileDetails.getString("EVENT_DATE_COLUMN"))) {
			profileDetails.put("DEFAULT_SORT", allColumns.getJSONObject(indexMap.getInt(profileDetails.getString("EVENT_DATE_COLUMN"))).getLong("COLUMN_ID"));
		}
	}

	/**
	 * Both REPORT_PROFILE_ID and USER_ID are required. Any failure, such as a non-numeric id, is
	 * logged at INFO and leaves the map empty, so the columns keep their default visibility and
	 * order.
	 */
	private static HashMap<Long, Object[]> getCustomColumns(JSONObject profileDetails) {
		HashMap<Long, Object[]> custom = new HashMap<Long, Object[]>();
		try {
			if (profileDetails.has("REPORT_PROFILE_ID") && profileDetails.has("USER_ID")) {
				Criteria c = new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
				c = c.and(new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "USER_ID"), profileDetails.getLong("USER_ID"), QueryConstants.EQUAL));
				DataObject dObj = CommonUtil.getPersistence().get("O365ReportProfileCustomColumns", c);
				for (Iterator it = dObj.getRows("O365ReportProfileCustomColumns"); it.hasNext();) {
					Row row = (Row) it.next();
					// When the same COLUMN_ID appears in several rows, the last row read wins.
					custom.put((Long) row.get("COLUMN_ID"), new Object[] { row.get("IS_VISIBLE"), row.get("COLUMN_INDEX") });
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Custom columns not read: " + e.getMessage());
		}
		return custom;
	}

	/**
	 * Either key missing triggers a full refill, which also rebuilds SUMMARY_COLUMNS.
	 */
	private static SelectQuery getBaseQuery(JSONObject profileDetails) throws Exception {
		if (!profileDetails.has("COLUMN_DETAILS") || !profileDetails.has("SUMMARY_COLUMNS")) {
			fillProfileColumnDetails(profileDetails);
		}
		JSONArray tables = profileDetails.getJSONArray("TABLE_DETAILS");
		JSONObject base = tables.getJSONObject(0);
		SelectQuery query = new SelectQueryImpl(Table.getTable(base.getString("TABLE_NAME")));
		String prevTable = base.getString("TABLE_NAME");
		String prevColumn = base.getString("KEY_COLUMN");
		// Each table joins the previous one on previous KEY_COLUMN = own KEY_COLUMN. Example:
		// A(k1), B(k2), C(k3) gives A.k1 = B.k2 and B.k2 = C.k3. The query has no select columns
		// yet.
		for (int i = 1; i < tables.length(); i++) {
			JSONObject table = tables.getJSONObject(i);
			query.addJoin(new Join(prevTable, table.getString("TABLE_NAME"), new String[] { prevColumn }, new String[] { table.getString("KEY_COLUMN") }, table.getInt("JOIN_TYPE")));
			prevTable = table.getString("TABLE_NAME");
			prevColumn = table.getString("KEY_COLUMN");
		}
		return query;
	}

	/**
	 * The aliased form is used for select columns; plainColumn gives the unaliased form used for
	 * grouping and criteria.
	 */
	private static Column toColumn(JSONObject column) {
		return Column.getColumn(column.getString("TABLE_NAME"), column.getString("COLUMN_NAME"), column.getString("COLUMN_ALIAS"));
	}

	/**
	 * The data query: every column with ALL_COLUMNS (those of type -1 only with
	 * INCLUDE_HIDDEN_COLUMNS), otherwise the visible ones. A summary view groups by its columns
	 * and adds COUNT_COLUMN.
	 */
	public static SelectQuery getProfileQuery(JSONObject profileDetails) throws Exception {
		SelectQuery query = getBaseQuery(profileDetails);
		// ALL_COLUMNS selects in id order; otherwise columns are selected in display order.
		JSONArray selected = profileDetails.optBoolean("ALL_COLUMNS") ? profileDetails.getJSONArray("COLUMN_DETAILS") : profileDetails.getJSONArray("SUMMARY_COLUMNS");
		List<Column> groupBy = new ArrayList<Column>();
		for (int i = 0; i < selected.length(); i++) {
			JSONObject column = selected.getJSONObject(i);
			// Visible columns never have type -1, so this check only matters with ALL_COLUMNS.
			if (column.getLong("COLUMN_TYPE") != -1L || profileDetails.optBoolean("INCLUDE_HIDDEN_COLUMNS")) {
				query.addSelectColumn(toColumn(column));
				groupBy.add(Column.getColumn(column.getString("TABLE_NAME"), column.getString("COLUMN_NAME")));
			}
		}
		// Grouping by every selected column makes COUNT_COLUMN the number of rows that share those
		// values.
		if (profileDetails.optBoolean("SUMMARY_VIEW") && !groupBy.isEmpty()) {
			Column count = Column.getColumn(null, "*").count();
			count.setColumnAlias("COUNT_COLUMN");
			query.addSelectColumn(count);
			query.setGroupByClause(new GroupByClause(groupBy));
		}
		return query;
	}

	/**
	 * Counts the rows per value of the graph column (GRAPH_COLUMN by name, else the first visible
	 * text column) and fills GRAPH_COLUMNS with that column and COUNT_COLUMN.
	 */
	public static SelectQuery getGraphQuery(JSONObject profileDetails) throws Exception {
		SelectQuery query = getBaseQuery(profileDetails);
		JSONObject axis = null;
		JSONArray visible = profileDetails.getJSONArray("SUMMARY_COLUMNS");
		// The loop stops at the first match. GRAPH_COLUMN is matched by name, ignoring case, among
		// visible columns only, so a hidden GRAPH_COLUMN ends in the exception below. Without it,
		// the first visible column not of date type 3 is used.
		for (int i = 0; i < visible.length() && axis == null; i++) {
			JSONObject column = visible.getJSONObject(i);
			if (profileDetails.has("GRAPH_COLUMN") ? column.getString("COLUMN_NAME").equalsIgnoreCase(profileDetails.getString("GRAPH_COLUMN")) : column.getLong("COLUMN_TYPE") != 3L) {
				axis = column;
			}
		}
		if (axis == null) {
			throw new Exception("No column to draw for profile " + profileDetails.get("PROFILE_ID"));
		}
		Column axisColumn = toColumn(axis);
		Column count = Column.getColumn(null, "*").count();
		count.setColumnAlias("COUNT_COLUMN");
		query.addSelectColumn(axisColumn);
		query.addSelectColumn(count);
		List<Column> groupBy = new ArrayList<Column>();
		groupBy.add(Column.getColumn(axis.getString("TABLE_NAME"), axis.getString("COLUMN_NAME")));
		query.setGroupByClause(new GroupByClause(groupBy));
		JSONArray graphColumns = new JSONArray();
		// The copy through toString keeps later changes to GRAPH_COLUMNS out of the COLUMN_DETAILS
		// entry.
		graphColumns.put(new JSONObject(axis.toString()));
		// The count descriptor carries a resource key as its display name and type 1, so it is
		// treated as a plain column.
		graphColumns.put(new JSONObject().put("COLUMN_NAME", "COUNT_COLUMN").put("COLUMN_ALIAS", "COUNT_COLUMN").put("COLUMN_DISPLAY_NAME", "o365.common.text.count").put("COLUMN_TYPE", 1L));
		profileDetails.put("GRAPH_COLUMNS", graphColumns);
		return query;
	}

	/**
	 * Ids and names share one lookup, and String.valueOf makes the Long 12 and the text "12" find
	 * the same entry.
	 */
	private static JSONObject findColumn(JSONObject profileDetails, Object idOrName) {
		JSONObject indexMap = profileDetails.optJSONObject("COLUMN_INDEX_MAP");
		String key = String.valueOf(idOrName);
		if (indexMap == null || !indexMap.has(key)) {
			return null;
		}
		return profileDetails.getJSONArray("COLUMN_DETAILS").getJSONObject(indexMap.getInt(key));
	}

	private static Column plainColumn(JSONObject column) {
		return Column.getColumn(column.getString("TABLE_NAME"), column.getString("COLUMN_NAME"));
	}

	/**
	 * The profile's conditions: its UI components, the filters of a filter view (VIEW_FILTER:
	 * COLUMN_ID, FILTER_VALUE, QUERY_CONSTANT) and the technician's delegated domains
	 * (DELEGATED_DOMAINS, names or O365_DOMAIN_IDs; empty means all) on the caller column. Never
	 * null: without conditions it only requires the base table's key.
	 */
	public static Criteria getProfileCriteria(JSONObject profileDetails) throws Exception {
		if (!profileDetails.has("COLUMN_DETAILS")) {
			fillProfileColumnDetails(profileDetails);
		}
		// Requiring a non-null key gives a starting condition that every other condition is ANDed
		// to.
		Criteria criteria = new Criteria(Column.getColumn(profileDetails.getString("BASE_TABLE"), profileDetails.getString("KEY_COLUMN")), null, QueryConstants.NOT_EQUAL);
		Criteria components = getUIComponentCriteria(profileDetails.optJSONArray("UI_COMPONENTS"), profileDetails);
		if (components != null) {
			criteria = criteria.and(components);
		}
		// Filters apply only with FILTER_VIEW. A filter whose column is not found is skipped, and
		// QUERY_CONSTANT defaults to EQUAL.
		JSONArray filters = profileDetails.optBoolean("FILTER_VIEW") ? profileDetails.optJSONArray("VIEW_FILTER") : null;
		for (int i = 0; filters != null && i < filters.length(); i++) {
			JSONObject filter = filters.getJSONObject(i);
			JSONObject column = findColumn(profileDetails, filter.opt("COLUMN_ID"));
			if (column != null) {
				criteria = criteria.and(new Criteria(plainColumn(column), filterValue(filter.opt("FILTER_VALUE")), filter.optInt("QUERY_CONSTANT", QueryConstants.EQUAL), false));
			}
		}
		JSONArray domains = profileDetails.optJSONArray("DELEGATED_DOMAINS");
		// The caller column is stored as an alias, so it is resolved by alias and not through
		// COLUMN_INDEX_MAP.
		JSONObject caller = profileDetails.has("CALLER_COLUMN") ? findCallerColumn(profileDetails) : null;
		// Without domains or without a caller column, no domain condition is added.
		if (domains != null && domains.length() > 0 && caller != null) {
			Criteria domainCriteria = null;
			for (String domain : getDomainNames(domains)) {
				// Each name d gives caller ENDS_WITH "@d", and the names are ORed together.
				Criteria c = new Criteria(plainColumn(caller), "@" + domain, QueryConstants.ENDS_WITH, false);
				domainCriteria = domainCriteria == null ? c : domainCriteria.or(c);
			}
			// When every entry was blank or an unknown id, the caller must be in a list holding
			// only the empty string, so a non-empty delegation does not widen to all rows.
			criteria = criteria.and(domainCriteria != null ? domainCriteria : new Criteria(plainColumn(caller), new String[] { "" }, QueryConstants.IN));
		}
		return criteria;
	}

	private static JSONObject findCallerColumn(JSONObject profileDetails) {
		JSONArray columns = profileDetails.getJSONArray("COLUMN_DETAILS");
		for (int i = 0; i < columns.length(); i++) {
			if (columns.getJSONObject(i).getString("COLUMN_ALIAS").equals(profileDetails.getString("CALLER_COLUMN"))) {
				return columns.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Domain names as given; numeric entries are O365_DOMAIN_IDs and are looked up. Unknown ids
	 * and empty names give no domain.
	 */
	private static List<String> getDomainNames(JSONArray domains) throws Exception {
		List<String> names = new ArrayList<String>();
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < domains.length(); i++) {
			String value = domains.optString(i, "");
			// A JSON number entry comes back from optString as its digits, so it is treated as an
			// id. Names are trimmed before use.
			if (value.matches("-?[0-9]+")) {
				ids.add(Long.parseLong(value));
			} else if (!value.trim().isEmpty()) {
				names.add(value.trim());
			}
		}
		if (!ids.isEmpty()) {
			// One IN lookup covers all ids; ids without a row add no name.
			DataObject dObj = CommonUtil.getPersistence().get("O365Domains", new Criteria(Column.getColumn("O365Domains", "O365_DOMAIN_ID"), ids.toArray(new Long[ids.size()]), QueryConstants.IN));
			for (Iterator it = dObj.getRows("O365Domains"); it.hasNext();) {
				names.add(String.valueOf(((Row) it.next()).get("DOMAIN_NAME")));
			}
		}
		return names;
	}

	/**
	 * An array becomes an Object[] for list-style comparisons, JSONObject.NULL becomes null, and
	 * any other value passes unchanged.
	 */
	private static Object filterValue(Object value) {
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			Object[] values = new Object[array.length()];
			for (int i = 0; i < array.length(); i++) {
				values[i] = array.get(i);
			}
			return values;
		}
		return value == JSONObject.NULL ? null : value;
	}

	/**
	 * Conditions of the UI components: a component with START_TIME and END_TIME (epoch ms; a time
	 * period) bounds the event date column; one naming a COLUMN_NAME (or COLUMN_ID) with a VALUE
	 * compares that column, with COMPARATOR or equality. Null when none applies.
	 */
	public static Criteria getUIComponentCriteria(JSONArray components, JSONObject profileDetails) throws Exception {
		if (components == null) {
			return null;
		}
		if (!profileDetails.has("COLUMN_DETAILS")) {
			fillProfileColumnDetails(profileDetails);
		}
		Criteria criteria = null;
		for (int i = 0; i < components.length(); i++) {
			JSONObject component = components.getJSONObject(i);
			Criteria c = null;
			// The time bounds win over VALUE when both are present. Without EVENT_DATE_COLUMN, the
			// component falls through to the VALUE branch.
			if (component.has("START_TIME") && component.has("END_TIME") && profileDetails.has("EVENT_DATE_COLUMN")) {
				JSONObject column = findColumn(profileDetails, profileDetails.getString("EVENT_DATE_COLUMN"));
				if (column != null) {
					// Both ends are inclusive. Example: START_TIME 1000 and END_TIME 2000 keep
					// dates from 1000 to 2000 ms.
					c = new Criteria(plainColumn(column), new Date(component.getLong("START_TIME")), QueryConstants.GREATER_EQUAL);
					c = c.and(new Criteria(plainColumn(column), new Date(component.getLong("END_TIME")), QueryConstants.LESS_EQUAL));
				}
			} else if (component.has("VALUE") && !component.isNull("VALUE")) {
				// COLUMN_NAME is preferred over COLUMN_ID, and an unknown column adds no
				// condition.
				JSONObject column = findColumn(profileDetails, component.has("COLUMN_NAME") ? component.get("COLUMN_NAME") : component.opt("COLUMN_ID"));
				if (column != null) {
					c = new Criteria(plainColumn(column), filterValue(component.get("VALUE")), component.optInt("COMPARATOR", QueryConstants.EQUAL), false);
				}
			}
			if (c != null) {
				// All applicable components are ANDed.
				criteria = criteria == null ? c : criteria.and(c);
			}
		}
		return criteria;
	}

	/**
	 * searchData maps column ids (or names) to text; each column must contain its text, ignoring
	 * case. Null when nothing applies.
	 */
	public static Criteria getSearchCriteria(JSONObject searchData, JSONObject profileDetails) throws Exception {
		if (searchData == null) {
			return null;
		}
		if (!profileDetails.has("COLUMN_DETAILS")) {
			fillProfileColumnDetails(profileDetails);
		}
		Criteria criteria = null;
		for (Iterator<String> keys = searchData.keys(); keys.hasNext();) {
			String key = keys.next();
			JSONObject column = findColumn(profileDetails, key);
			// Unknown keys and empty texts add no condition.
			String text = searchData.optString(key, "");
			if (column != null && !text.isEmpty()) {
				Criteria c = new Criteria(plainColumn(column), text, QueryConstants.CONTAINS, false);
				criteria = criteria == null ? c : criteria.and(c);
			}
		}
		return criteria;
	}

	/**
	 * SORT_COLUMN (a column id; -1 for none), else DEFAULT_SORT, descending unless
	 * SORT_ASCENDING. Null when there is no such column.
	 */
	public static SortColumn getSortColumn(JSONObject profileDetails) throws Exception {
		if (!profileDetails.has("COLUMN_DETAILS")) {
			fillProfileColumnDetails(profileDetails);
		}
		// A SORT_COLUMN present even as -1 takes precedence, so -1 turns off the default sort.
		Object sort = profileDetails.has("SORT_COLUMN") ? profileDetails.get("SORT_COLUMN") : profileDetails.opt("DEFAULT_SORT");
		if (sort == null || "-1".equals(String.valueOf(sort))) {
			return null;
		}
		JSONObject column = findColumn(profileDetails, sort);
		// In a summary view only visible columns are selected and grouped, so a hidden sort column
		// gives null.
		if (column == null || (profileDetails.optBoolean("SUMMARY_VIEW") && !column.optBoolean("VISIBLE"))) {
			return null;
		}
		return new SortColumn(plainColumn(column), profileDetails.optBoolean("SORT_ASCENDING", false));
	}
}
