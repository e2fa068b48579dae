/*
 * Reads report and custom-view configuration from DataObjects and turns its rows into maps,
 * ColumnConfiguration beans or JSON for the report layer. View lists start from the first Reports
 * row, pick ReportCVMapping rows by a criteria and look up each view's CVConfig row. Column lists
 * come from ColumnConfiguration rows for one CV_ID, filtered by VISIBLE code and usually ordered
 * by COLUMNINDEX through a TreeMap, with link targets joined in from ColumnToReportNavigationMap.
 * updateColumnList writes a new column order and VISIBLE codes back through persistence, and the
 * lookups by view name or id read persistence directly. The methods that read or write rows catch
 * any exception, print its stack trace and return whatever they had built so far or their default:
 * empty collection, 0, false or null.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.cvselector.CVSelector;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.TechnicianUtil;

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

/**
 * Has only static methods and no fields, so calls share no state beyond the DataObjects and
 * persistence they are given or reach.
 */
public class CustomViewAPI {

	/**
	 * Copies every column of the TableViewConfig row for cvId into a map keyed by column name. An
	 * empty DataObject gives an empty map, and if no row matches, the exception is caught and the
	 * map is still returned empty.
	 */
	public static Map<String, Object> getTableViewConfig(DataObject dataObject, long cvId) {
		Map<String, Object> tableViewConfig = new HashMap<String, Object>();
		try {
			if (!dataObject.isEmpty()) {
				Criteria criteria = new Criteria(Column.getColumn("TableViewConfig", "CV_ID"), cvId, QueryConstants.EQUAL);
				Row row = dataObject.getRow("TableViewConfig", criteria);
				List<String> columnList = row.getColumns();
				for (Object object : columnList) {
					String column = (String) object;
					tableViewConfig.put(column, row.get(column));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tableViewConfig;
	}

	/**
	 * Same as the three-argument form with isEmberAPI false.
	 */
	public static List<Map<String, Object>> getReportCvIdArray(DataObject dataObject, Map<String, String> inputValues) {
		return getReportCvIdArray(dataObject, inputValues, false);
	}
	
	/**
	 * Returns one map per selected view, with keys cvID, Name, Display_Name and Report_Type, in
	 * ascending ReportCVMapping PRIORITY. The caller's inputValues map is changed: reportId is
	 * written into it from the first Reports row.
	 */
	public static List<Map<String, Object>> getReportCvIdArray(DataObject dataObject, Map<String, String> inputValues, boolean isEmberAPI) {
		List<Map<String, Object>> cvList = new ArrayList<Map<String, Object>>();
		Long cvId = 0l;
		try {
			if (!dataObject.isEmpty()) {
				// A TreeMap keyed by PRIORITY gives ascending order; two mappings with the same
				// priority keep only the one read last. For example, rows (priority 2, cv 7) and
				// (priority 1, cv 5) give views 5 then 7.
				Map<Integer, Long> sortedCVMap = new TreeMap<Integer, Long>();
				Row reportRow = dataObject.getFirstRow("Reports");
				String cvSelectorClass = (String) reportRow.get("CV_SELECTOR");
				// Written before the selector runs and before the next branch reads it, so both
				// can see the report id.
				inputValues.put("reportId", reportRow.get("REPORT_ID").toString());
				Criteria crit = null;
				// When the report names a selector class, that class alone decides the criteria.
				// Otherwise a single view is chosen only when selectView or CustomView is present
				// together with cvId. If neither case holds, crit stays null and is passed to
				// getRows as is.
				if (cvSelectorClass != null && !cvSelectorClass.equals("")) {
					// The class must implement CVSelector and have a no-argument constructor that
					// can be called; any failure to load, build or cast it is caught and yields an
					// empty list.
					Class classToInvoke = Class.forName(cvSelectorClass.trim());
					CVSelector cvSelector = (CVSelector) classToInvoke.getDeclaredConstructor().newInstance();
					crit = cvSelector.getCVSelectionCriteria(inputValues, dataObject, isEmberAPI);
				} else if ((inputValues.get("selectView") != null || inputValues.get("CustomView") != null) && inputValues.get("cvId") != null) {
					// A cvId that is not a number throws here, and the result is an empty list.
					// The requested id is also ANDed with the ES criteria for this report.
					crit = new Criteria(Column.getColumn("ReportCVMapping", "CV_ID"), Long.parseLong(inputValues.get("cvId")), QueryConstants.EQUAL);
					crit.and(ESDataHandler.getInstance().getESEnabledCriteria(Long.parseLong(inputValues.get("reportId").toString())));
				}

				Iterator<Row> iterator = dataObject.getRows("ReportCVMapping", crit);
				while (iterator.hasNext()) {
					Row row = iterator.next();
					// Unboxing to int needs a non-null Integer PRIORITY.
					int priority = (int) row.get("PRIORITY");
					sortedCVMap.put(priority, (Long) row.get("CV_ID"));
				}
				Set<Integer> keys = sortedCVMap.keySet();
				Iterator<Integer> itr = keys.iterator();
				while (itr.hasNext()) {
					int index = itr.next();
					cvId = sortedCVMap.get(index);
					Map<String, Object> cvMap = new HashMap();
					Criteria criteria = new Criteria(Column.getColumn("CVConfig", "CV_ID"), cvId, QueryConstants.EQUAL);
					Row cvRow = dataObject.getRow("CVConfig", criteria);
					// Views mapped to the report but with no CVConfig row are left out of the
					// list.
					if (cvRow != null) {
						cvMap.put("cvID", cvId);
						cvMap.put("Name", (String) cvRow.get("CV_NAME"));
						cvMap.put("Display_Name", (String) cvRow.get("CV_DISPLAY_NAME"));
						cvMap.put("Report_Type", (String) cvRow.get("REPORT_TYPE"));
						cvList.add(cvMap);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cvList;
	}

	/**
	 * Builds the same single-view map as getReportCvIdArray, but for the given cvId only and
	 * without any ReportCVMapping lookup. The list is empty when the DataObject is empty or has no
	 * CVConfig row for that id.
	 */
	public static List<Map<String, Object>> getExportCvIdArray(DataObject dataObject, Long cvId) {
		List<Map<String, Object>> cvList = new ArrayList<Map<String, Object>>();
		try {
			if (!dataObject.isEmpty()) {
				Map<String, Object> cvMap = new HashMap<String, Object>();
				Criteria criteria = new Criteria(Column.getColumn("CVConfig", "CV_ID"), cvId, QueryConstants.EQUAL);
				Row cvRow = dataObject.getRow("CVConfig", criteria);
				if (cvRow != null) {
					cvMap.put("cvID", cvId);
					cvMap.put("Name", (String) cvRow.get("CV_NAME"));
					cvMap.put("Display_Name", (String) cvRow.get("CV_DISPLAY_NAME"));
					cvMap.put("Report_Type", (String) cvRow.get("REPORT_TYPE"));
					cvList.add(cvMap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cvList;
	}
	
	
	
	/**
	 * Returns every matching ColumnConfiguration row for the view as a column-name-to-value map.
	 * The list is in the order the DataObject yields the rows, with no COLUMNINDEX sort.
	 * inputValues must be non-null, or the exception leaves the list empty.
	 */
	public static List<Map<String, Object>> getColumnListForSQL(DataObject dataObject, Long cvId, Map<String, String> inputValues) {
		List<Map<String, Object>> columnList = new ArrayList<Map<String, Object>>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvId, QueryConstants.EQUAL);
			// Rows with VISIBLE 3 are dropped unless the request flag equals "true" exactly; the
			// test is case-sensitive, unlike the isExportReport test.
			if (!inputValues.containsKey("Log360Request") || !inputValues.get("Log360Request").equals("true")) {
				criteria = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), 3, QueryConstants.NOT_EQUAL);
			}
			if (!dataObject.isEmpty()) {
				Iterator<Row> iterator = dataObject.getRows("ColumnConfiguration", criteria);
				while (iterator.hasNext()) {
					Row row = iterator.next();
					Map<String, Object> columnDetailsMap = new HashMap<String, Object>();
					List<String> list = row.getColumns();
					Iterator<String> iterator2 = list.iterator();
					while (iterator2.hasNext()) {
						String columnName = iterator2.next();
						columnDetailsMap.put(columnName, row.get(columnName));
					}
					columnList.add(columnDetailsMap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnList;
	}
	
	/**
	 * Maps each matching ColumnConfiguration row into a ColumnConfiguration bean and joins in its
	 * report link. The order is the DataObject's, not COLUMNINDEX.
	 */
	public static List<ColumnConfiguration> getColumnDetails(DataObject dataObject, Long cvId, Map<String, String> inputValues) {
		List<ColumnConfiguration> columnConfigurationList = new ArrayList<ColumnConfiguration>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvId, QueryConstants.EQUAL);
			if (!inputValues.containsKey("Log360Request") || !inputValues.get("Log360Request").equals("true")) {
				criteria = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), 3, QueryConstants.NOT_EQUAL);
			}
			// Export requests keep only VISIBLE 1 or 2, whatever the earlier filter allowed. For
			// example, with the flag "true" and export "TRUE", a VISIBLE 3 row is still excluded.
			if (inputValues.containsKey("isExportReport") && inputValues.get("isExportReport").equalsIgnoreCase("true")) {
				Object[] visibleIds = {1,2};
				criteria = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), visibleIds, QueryConstants.IN);
			}
			if (!dataObject.isEmpty()) {
				Iterator<Row> iterator = dataObject.getRows("ColumnConfiguration", criteria);
				while (iterator.hasNext()) {
					Row row = iterator.next();
					ColumnConfiguration columnConfiguration = new ColumnConfiguration();
					// COLUMN_CONF_ID, CV_ID, COLUMNINDEX and VISIBLE are parsed through toString,
					// so a null in any of them throws. The list then stops at the rows already
					// built.
					columnConfiguration.setColumnConfId(Long.parseLong(row.get("COLUMN_CONF_ID").toString()));
					columnConfiguration.setCvId(Long.parseLong(row.get("CV_ID").toString()));
					columnConfiguration.setColumnIndex(Long.parseLong(row.get("COLUMNINDEX").toString()));
					columnConfiguration.setColumnName(row.get("COLUMNNAME") != null ? row.get("COLUMNNAME").toString() : null);
					columnConfiguration.setColumnAlias(row.get("COLUMNALIAS") != null ? row.get("COLUMNALIAS").toString() : null);
					columnConfiguration.setDisplayName(row.get("DISPLAYNAME") != null ? row.get("DISPLAYNAME").toString() : null);
					columnConfiguration.setVisible(Integer.parseInt(row.get("VISIBLE").toString()));
					columnConfiguration.setSortEnabled((Boolean) row.get("SORTENABLED"));
					columnConfiguration.setTransformer(row.get("TRANSFORMER") != null ? row.get("TRANSFORMER").toString() : null);
					columnConfiguration.setAggregateFunction(row.get("AGGREGATEFUNCTION") != null ? row.get("AGGREGATEFUNCTION").toString() : null);
					columnConfiguration.setActionName(row.get("ACTIONNAME") != null ? row.get("ACTIONNAME").toString() : null);
					columnConfiguration.setSearchEnabled((Boolean) row.get("SEARCHENABLED"));
					columnConfiguration.setDefaultText(row.get("DEFAULT_TEXT") != null ? row.get("DEFAULT_TEXT").toString() : null);
					columnConfiguration.setDateFormat(row.get("DATE_FORMAT") != null ? row.get("DATE_FORMAT").toString() : null);
					// A missing TRIM_LENGTH becomes 0 and a missing ISNULLABLE becomes false. The
					// other optional text columns stay null.
					columnConfiguration.setTrimLength(row.get("TRIM_LENGTH") != null ? Long.parseLong(row.get("TRIM_LENGTH").toString()) : 0L);
					columnConfiguration.setTrimMsgLink(row.get("TRIM_MSG_LINK") != null ? row.get("TRIM_MSG_LINK").toString() : null);
					columnConfiguration.setPrefixText(row.get("PREFIX_TEXT") != null ? row.get("PREFIX_TEXT").toString() : null);
					columnConfiguration.setSuffixText(row.get("SUFFIX_TEXT") != null ? row.get("SUFFIX_TEXT").toString() : null);
					columnConfiguration.setSuffixIcon(row.get("SUFFIX_ICON") != null ? row.get("SUFFIX_ICON").toString() : null);
					columnConfiguration.setIcon(row.get("ICON") != null ? row.get("ICON").toString() : null);
					columnConfiguration.setTableAlias(row.get("TABLEALIAS") != null ? row.get("TABLEALIAS").toString() : null);
					columnConfiguration.setViewName(row.get("VIEWNAME") != null ? row.get("VIEWNAME").toString() : null);
					columnConfiguration.setStaticText(row.get("STATIC_TEXT") != null ? row.get("STATIC_TEXT").toString() : null);
					columnConfiguration.setNullable(row.get("ISNULLABLE") != null ? ((Boolean) row.get("ISNULLABLE")) : false);
					columnConfiguration.setCssClass(row.get("CSSCLASS") != null ? row.get("CSSCLASS").toString() : null);
					columnConfiguration.setMenuId(row.get("MENUID") != null ? row.get("MENUID").toString() : null);
					columnConfiguration.setIsHeaderVisible(((Boolean) row.get("ISHEADERVISIBLE")));
					columnConfiguration.setAutoLink((Boolean) row.get("AUTOLINK"));
					columnConfiguration.setReplaceText(row.get("REPLACE_TEXT") != null ? row.get("REPLACE_TEXT").toString() : null);
					columnConfiguration.setReplaceIcon(row.get("REPLACE_ICON") != null ? row.get("REPLACE_ICON").toString() : null);
					columnConfiguration.setHeaderCss(row.get("HEADERCSS") != null ? row.get("HEADERCSS").toString() : null);
					columnConfiguration.setActionInvokingStyle(row.get("ACTIONINVOKINGSTYLE") != null ? row.get("ACTIONINVOKINGSTYLE").toString() : null);
					columnConfiguration.setHtml((Boolean) row.get("ISHTML"));
					columnConfiguration.setES((Boolean) row.get("IS_ES"));
					columnConfiguration.setTransformerAttribute(row.get("TRANSFORMER_ATTRIBUTE") != null ? row.get("TRANSFORMER_ATTRIBUTE").toString() : null);
					columnConfiguration.setEsScript((String) row.get("ES_SCRIPT"));
					columnConfiguration.setESAgg(((Boolean) row.get("IS_ES_AGG")));
					columnConfiguration.setEsSearchField((String) row.get("ES_SEARCH_FIELD"));
					columnConfiguration.setMultiSearch(row.get("MULTI_SEARCH") != null ? row.get("MULTI_SEARCH").toString() : null);
					columnConfiguration.setAdditionalColumn(row.get("ADDITIONALCOLUMN") != null ? row.get("ADDITIONALCOLUMN").toString() : null);
					columnConfiguration.setAdditionalColumnAlias(row.get("ADDITIONALCOLUMNALIAS") != null ? row.get("ADDITIONALCOLUMNALIAS").toString() : null);
					columnConfiguration.setAdditionalOperation(row.get("ADDITIONALOPERATIONS") != null ? row.get("ADDITIONALOPERATIONS").toString() : null);
					columnConfigurationList.add(columnConfiguration);
					// criteria is reassigned only after the row iterator was built from the
					// earlier object, so the rows visited are not affected.
					criteria = new Criteria(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"), Long.parseLong(row.get("COLUMN_CONF_ID").toString()), QueryConstants.EQUAL);
					Row r = dataObject.getRow("ColumnToReportNavigationMap", criteria);
					if (r != null) {
						// Only one navigation row is read per column. CvIndex is set only when
						// that row has a PRIORITY.
						columnConfiguration.setLinkReportId(Long.parseLong(r.get("REPORT_ID").toString()));
						Integer priority = (Integer) r.get("PRIORITY");
						if (priority != null) {
							columnConfiguration.setCvIndex(priority);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnConfigurationList;
	}
	

	public static List<Map<String, Object>> getColumnList(DataObject dataObject, Long cvId) {
		// No sort column and no isEmberAPI handling, and VISIBLE 5 rather than 3 is included.
		return getColumnList(dataObject, cvId, null, null, false);
	}
	
	public static List<Map<String, Object>> getColumnList(DataObject dataObject, Long cvId, String sortColumn, String sortOrder, boolean isEmberAPI) {
		return getColumnList(dataObject, cvId, sortColumn, sortOrder, isEmberAPI, false);
	}

	/**
	 * Returns the view's columns as maps in ascending COLUMNINDEX order, each with LINK_REPORT_ID
	 * and CV_INDEX added when a navigation row exists.
	 */
	public static List<Map<String, Object>> getColumnList(DataObject dataObject, Long cvId, String sortColumn, String sortOrder, boolean isEmberAPI, boolean isLog360Request) {
		ResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle();
		List<Map<String, Object>> columnList = new ArrayList<Map<String, Object>>();
		Map<Integer, Row> sortedColumnMap = new TreeMap<Integer, Row>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvId, QueryConstants.EQUAL);
			// Each criteriaN is the view filter ANDed with one VISIBLE code. They are then ORed,
			// so VISIBLE 1 and 2 are always kept, plus 3 when isLog360Request is set or 5
			// otherwise.
			Criteria criteria1 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), 1, QueryConstants.EQUAL);
			Criteria criteria2 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), 2, QueryConstants.EQUAL);
			Criteria criteria4 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), 5, QueryConstants.EQUAL);
			if (isLog360Request) {
				Criteria criteria3 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), 3, QueryConstants.EQUAL);
				criteria = criteria1.or(criteria2).or(criteria3);
			} else {
				criteria = criteria1.or(criteria2).or(criteria4);
			}
			if (!dataObject.isEmpty()) {
				Iterator<Row> iterator = dataObject.getRows("ColumnConfiguration", criteria);
				while (iterator.hasNext()) {
					Row row = iterator.next();
					// Rows are keyed by COLUMNINDEX, so a duplicate index keeps only the row read
					// last.
					sortedColumnMap.put((Integer) row.get("COLUMNINDEX"), row);
				}
				Set keys = sortedColumnMap.keySet();
				// With isEmberAPI, display names are localized and sort and search markers are
				// added; the other branch copies raw values.
				if (isEmberAPI) {
					// ember endpoint
					for (Iterator itr = keys.iterator(); itr.hasNext();) {
						int index = (Integer) itr.next();
						Row row = sortedColumnMap.get(index);
						Map<String, Object> columnDetailsMap = new HashMap<String, Object>();
						List<String> list = row.getColumns();
						Iterator<String> iterator2 = list.iterator();
						while (iterator2.hasNext()) {
							String columnName = iterator2.next();
							if (columnName.equals("DISPLAYNAME")) {
								// DISPLAYNAME is used as a resource bundle key. A missing key
								// throws, and the list returned holds only the columns finished
								// before it.
								columnDetailsMap.put(columnName, rb.getString((String) row.get(columnName)));
							} else {
								columnDetailsMap.put(columnName, row.get(columnName));
							}
							
							// A column is marked as sorted when its COLUMNNAME or COLUMNALIAS
							// equals sortColumn. isSortASC is true only for the exact text "ASC",
							// so "asc" gives false.
							if(columnName.equals("COLUMNNAME") || columnName.equals("COLUMNALIAS")) {
								String name = (String) row.get(columnName);
								if(name != null && sortColumn != null && name.equals(sortColumn)) {
									columnDetailsMap.put("isSortedColumn", true);
									if(sortOrder != null && sortOrder.equals("ASC")) {
										columnDetailsMap.put("isSortASC", true);
									} else {
										columnDetailsMap.put("isSortASC", false);
									}
								}
							}else if(columnName.equals("VIEWNAME")) {
								// A column gets a numeric search input when SEARCHENABLED is true
								// and VIEWNAME equals "INTEGER" in any case.
								if(row.get(columnName) != null && (Boolean) row.get("SEARCHENABLED") && row.get(columnName).toString().equalsIgnoreCase("INTEGER")) {
									columnDetailsMap.put("SEARCH_INPUT_TYPE", "number");
								}
							}
						}
						// Joins on the COLUMN_CONF_ID value already copied into the map; the
						// non-Ember branch does the same join.
						criteria = new Criteria(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"), columnDetailsMap.get("COLUMN_CONF_ID"), QueryConstants.EQUAL);
						Row r = dataObject.getRow("ColumnToReportNavigationMap", criteria);
						if (r != null) {
							columnDetailsMap.put("LINK_REPORT_ID", r.get("REPORT_ID"));
							Integer priority = (Integer) r.get("PRIORITY");
							if (priority != null) {
								columnDetailsMap.put("CV_INDEX", priority);
							}
						}
						columnList.add(columnDetailsMap);
					}
				} else {
					for (Iterator itr = keys.iterator(); itr.hasNext();) {
						int index = (Integer) itr.next();
						Row row = sortedColumnMap.get(index);
						Map<String, Object> columnDetailsMap = new HashMap<String, Object>();
						List<String> list = row.getColumns();
						Iterator<String> iterator2 = list.iterator();
						while (iterator2.hasNext()) {
							String columnName = iterator2.next();
							columnDetailsMap.put(columnName, row.get(columnName));
						}
						criteria = new Criteria(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"), columnDetailsMap.get("COLUMN_CONF_ID"), QueryConstants.EQUAL);
						Row r = dataObject.getRow("ColumnToReportNavigationMap", criteria);
						if (r != null) {
							columnDetailsMap.put("LINK_REPORT_ID", r.get("REPORT_ID"));
							Integer priority = (Integer) r.get("PRIORITY");
							if (priority != null) {
								columnDetailsMap.put("CV_INDEX", priority);
							}
						}
						columnList.add(columnDetailsMap);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnList;
	}
	
	/**
	 * Returns the view's columns that have exactly the given VISIBLE code, in ascending
	 * COLUMNINDEX order, with localized display names.
	 */
	public static List<Map<String, Object>> getVisibleColumnList(DataObject dataObject, Long cvId, int visible) {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		List<Map<String, Object>> columnList = new ArrayList<Map<String, Object>>();
		Map<Integer, Row> sortedColumnMap = new TreeMap<Integer, Row>();

		try {
			Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), visible, QueryConstants.EQUAL);
			if (!dataObject.isEmpty()) {
				Iterator<Row> iterator = dataObject.getRows("ColumnConfiguration", criteria);
				while (iterator.hasNext()) {
					Row row = iterator.next();
					sortedColumnMap.put((Integer) row.get("COLUMNINDEX"), row);
				}
				Set keys = sortedColumnMap.keySet();
				for (Iterator itr = keys.iterator(); itr.hasNext();) {
					int index = (Integer) itr.next();
					Row row = sortedColumnMap.get(index);
					Map<String, Object> columnDetailsMap = new HashMap<String, Object>();
					List<String> list = row.getColumns();
					Iterator<String> iterator2 = list.iterator();
					while (iterator2.hasNext()) {
						String columnName = iterator2.next();
						if (columnName.equals("DISPLAYNAME")) {
							columnDetailsMap.put(columnName, rb.getString((String) row.get(columnName)));
						} else {
							columnDetailsMap.put(columnName, row.get(columnName));
						}
						// The check runs inside the per-column loop, so a SELECTED_SERVERS row has
						// its popup built once for each of its columns, and the last build is
						// kept. A null COLUMNNAME throws and ends the list early.
						if (row.get("COLUMNNAME").toString().equalsIgnoreCase("SELECTED_SERVERS")) {
							columnDetailsMap.put("popup", getServersObject());
						}
					}
					columnList.add(columnDetailsMap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnList;
	}

	/**
	 * Lists the servers in the organisations delegated to the current login that are not deleted
	 * and are admin-enabled. They are read through cached persistence.
	 */
	private static Object getServersObject() {
		Map<Long, String> servers = new HashMap<Long, String>();
		try {
			ArrayList<Long> delegatedOrg = TechnicianUtil.getDelegatedOrgIds(AuthUtil.getUserCredential().getLoginId());
			// No delegated organisations means no query is made, and an empty JSON object is
			// returned.
			if(delegatedOrg != null && !delegatedOrg.isEmpty()) {
				Criteria criteria = new Criteria(Column.getColumn("Servers", "ORG_ID"), delegatedOrg.toArray(), QueryConstants.IN);
				Criteria notDeleted = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
				Criteria adminEnabled = new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL);
				criteria = criteria.and(notDeleted).and(adminEnabled);
				DataObject serverDO = CommonUtil.getCachedPersistence().get("Servers", criteria);
				if (serverDO != null && serverDO.containsTable("Servers")) {
					for (Iterator<Row> iterator = serverDO.getRows("Servers"); iterator.hasNext();) {
						Row row = iterator.next();
						Long serverId = (Long) row.get("SERVER_ID");
						String serverName = (String) row.get("SERVER_NAME");
						if (serverId != null) {
							// Rows without a SERVER_ID are skipped, and a null name is stored as
							// an empty string.
							servers.put(serverId, serverName != null ? serverName : "");
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// org.json turns the Long keys into strings, so server 12 named "alpha" becomes
		// {"12":"alpha"}.
		return new JSONObject(servers);
	}

	/**
	 * Renumbers COLUMNINDEX for one view into a single sequence. VISIBLE=1 rows come first and
	 * keep their relative order. Next come the ids in visibleColumns, in caller order, set to
	 * VISIBLE=2. Last come the other VISIBLE 2 or 3 rows, set to VISIBLE=3. For example, two
	 * VISIBLE=1 rows and visibleColumns {12, 10} give indices 0 and 1, then 12→2 and 10→3, then
	 * the rest from 4. Returns true once both sets are written.
	 */
	public static boolean updateColumnList(Long cvId, Long[] visibleColumns) {
		// Stays false unless both DataObjects are written.
		boolean b = false;
		
		// One counter is shared by all three passes, so the new indices run on without gaps from
		// the VISIBLE 1 rows to the last hidden row.
		int size = 0;
		try {
			String[] columnList = { "COLUMN_CONF_ID", "CV_ID", "COLUMNINDEX" };
			SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnConfiguration"));
			query.addSelectColumns(DBUtil.getSelectColumnList("ColumnConfiguration", columnList));
			Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ColumnConfiguration", "VISIBLE"), 1, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			// Ascending order keeps the VISIBLE 1 rows in their current relative order when they
			// are renumbered from 0.
			SortColumn sortcolumn = new SortColumn(Column.getColumn("ColumnConfiguration", "COLUMNINDEX"), true);
			query.addSortColumn(sortcolumn);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			for (Iterator<Row> iterator = dObj.getRows("ColumnConfiguration"); iterator.hasNext();) {
				Row row = iterator.next();
				row.set("COLUMNINDEX", size++);
				dObj.updateRow(row);
			}
			criteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvId, QueryConstants.EQUAL);
			Criteria criteria1 = new Criteria(Column.getColumn("ColumnConfiguration", "VISIBLE"), 2, QueryConstants.EQUAL);
			criteria1 = criteria1.or(new Criteria(Column.getColumn("ColumnConfiguration", "VISIBLE"), 3, QueryConstants.EQUAL));
			// Holds every VISIBLE 2 or 3 row of the view. Each id in visibleColumns must be among
			// them, or getRow finds no row, the loop throws and false is returned.
			DataObject dataObject = CommonUtil.getPersistence().get("ColumnConfiguration", criteria.and(criteria1));
			for (int i = 0; i < visibleColumns.length; i++) {
				Long columnConfId = new Long(visibleColumns[i].longValue());
				Criteria columnCriteria = new Criteria(Column.getColumn("ColumnConfiguration", "COLUMN_CONF_ID"), columnConfId, QueryConstants.EQUAL);
				Row row = dataObject.getRow("ColumnConfiguration", columnCriteria);
				row.set("COLUMNINDEX", size++);
				row.set("VISIBLE", 2);
				dataObject.updateRow(row);
			}
			// Rows just moved to VISIBLE 2 are skipped through isIdPresent. The rest are numbered
			// in the order this DataObject yields them, as this read sets no sort.
			for (Iterator<Row> iterator1 = dataObject.getRows("ColumnConfiguration"); iterator1.hasNext();) {
				Row row = iterator1.next();
				Long columnConfId = (Long) row.get("COLUMN_CONF_ID");
				if (!isIdPresent(columnConfId, visibleColumns)) {
					row.set("COLUMNINDEX", size++);
					row.set("VISIBLE", 3);
					dataObject.updateRow(row);
				}
			}
			// Nothing is written until all renumbering succeeds, so an earlier failure leaves the
			// table unchanged. If the second update fails, the first set is already written and
			// false is returned.
			CommonUtil.getPersistence().update(dObj);
			CommonUtil.getPersistence().update(dataObject);
			b = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Linear scan using equals. id must be non-null, while null entries in ids just never match.
	 */
	private static boolean isIdPresent(Long id, Long[] ids) {
		boolean b = false;
		for (Long candidateId : ids) {
			if (id.equals(candidateId))
				return true;
		}
		return b;
	}

	/**
	 * All columns - Visible + Hidden columns
	 */
	public static JSONArray getAllColumns(DataObject dataObject, Long cvId) {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONArray retVal = new JSONArray();
		Map<Integer, Row> sortedColumnMap = new TreeMap<Integer, Row>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), 4, QueryConstants.NOT_EQUAL);
			if (!dataObject.isEmpty()) {
				Criteria visibleCriteria = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), 2,QueryConstants.EQUAL);
				for (Iterator<Row> iterator = dataObject.getRows("ColumnConfiguration", visibleCriteria); iterator.hasNext();) {
					Row row = iterator.next();
					sortedColumnMap.put((Integer) row.get("COLUMNINDEX"), row);
				}
				Set keys = sortedColumnMap.keySet();
				for (Iterator itr = keys.iterator(); itr.hasNext();) {
					int index = (Integer) itr.next();
					JSONObject obj = new JSONObject();
					Row row = sortedColumnMap.get(index);
					obj.put("DISPLAYNAME", rb.getString((String)row.get("DISPLAYNAME")));
					obj.put("COLUMN_CONF_ID", (Long) row.get("COLUMN_CONF_ID"));
					obj.put("COLUMNNAME", (String) row.get("COLUMNNAME"));
					int visible = (int) row.get("VISIBLE");
					obj.put("VISIBLE", visible);
					retVal.put(obj);
				}

				// A fresh map keeps the first group out of the second listing. Within the second
				// group, a VISIBLE 1 and a VISIBLE 3 row with the same index keep only the one
				// read last.
				sortedColumnMap = new TreeMap<Integer, Row>();
				String[] visibleArray = { "1", "3" };
				visibleCriteria = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), visibleArray,QueryConstants.IN);
				for (Iterator<Row> iterator = dataObject.getRows("ColumnConfiguration", visibleCriteria); iterator.hasNext();) {
					Row row = iterator.next();
					sortedColumnMap.put((Integer) row.get("COLUMNINDEX"), row);
				}
				keys = sortedColumnMap.keySet();
				for (Iterator itr = keys.iterator(); itr.hasNext();) {
					int index = (Integer) itr.next();
					JSONObject obj = new JSONObject();
					Row row = sortedColumnMap.get(index);
					obj.put("DISPLAYNAME", rb.getString((String) row.get("DISPLAYNAME")));
					obj.put("COLUMN_CONF_ID", (Long) row.get("COLUMN_CONF_ID"));
					obj.put("COLUMNNAME", (String) row.get("COLUMNNAME"));
					int visible = (int) row.get("VISIBLE");
					obj.put("VISIBLE", visible);
					retVal.put(obj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Get CV ID from CV NAME from CV Config Table
	 */
	public static long getCvIDfromCvName(String cvName) {
		// Returns 0 when no view has that name, when its CV_ID is null, or on any error.
		long cvId = 0L;
		try {
			Criteria cvNameCriteria = new Criteria(Column.getColumn("CVConfig", "CV_NAME"), cvName, QueryConstants.EQUAL);
			DataObject cvConfigDataObject = CommonUtil.getPersistence().get("CVConfig", cvNameCriteria);
			if(!cvConfigDataObject.isEmpty()) {
				// Only one CVConfig row is read, even when several views share the name.
				Row row = cvConfigDataObject.getRow("CVConfig");
				if(row.get("CV_ID") != null) {
					cvId = (long) row.get("CV_ID");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return cvId;
	}

	/**
	 * Return column config DO for given cv_id
	 */
	public static DataObject getColumnConfDOofCvId(Long cvId) {
		// Stays null if building or running the query throws.
		DataObject dataObject = null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnConfiguration"));
			// Only these nine columns are loaded, so other ColumnConfiguration columns are absent
			// from the returned rows.
			String[] selectcolumn = { "COLUMN_CONF_ID", "CV_ID", "COLUMNINDEX", "COLUMNNAME", "DISPLAYNAME", "VISIBLE", "SEARCHENABLED", "SUFFIX_ICON", "SORTENABLED" };
			sq.addSelectColumns(DBUtil.getSelectColumnList("ColumnConfiguration", selectcolumn));
			Criteria cvIdCriteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvId, QueryConstants.EQUAL);
			sq.setCriteria(cvIdCriteria);
			SortColumn columnConfigSortCol = new SortColumn(Column.getColumn("ColumnConfiguration", "COLUMNINDEX"), true);
			sq.addSortColumn(columnConfigSortCol);
			// Reads through the cached persistence, while updateColumnList writes through
			// getPersistence(). Rows come back in ascending COLUMNINDEX order and cover every
			// VISIBLE code.
			dataObject = CommonUtil.getCachedPersistence().get(sq);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return dataObject;
	}
}
