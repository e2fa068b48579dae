/*
 * Static helpers called during upgrade post-processing that adjust report metadata rows through
 * the persistence DataAccess API and rewrite wrapper.conf and web.xml under the product home's
 * conf directory. Most report helpers follow one pattern. They load parent reports and their saved
 * reports into one DataObject. They map each parent COLUMN_ID to the saved report's column of the
 * same RESULT_COLUMN_NAME under a "parentColumnId_savedReportId" key. Then they clone parent rows
 * onto the saved report with both ids swapped. No state is shared between calls besides the static
 * logger, and most public methods catch and log their own exceptions, so failures show only in the
 * log.
 */
package com.calvodex.erp.patchupdate;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.o365.server.db.DBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PPMUtil {

    /**
     * Single static logger shared by every helper here; it takes the ERPDefaultPostProcessor class
     * name, so these records are logged under that name.
     */
    static Logger logger = Logger.getLogger(ERPDefaultPostProcessor.class.getName());
    /**
     * Key column names reused as join keys, criteria columns and row fields across O365Reports,
     * O365ReportColumnDetails and the filter and UI-component tables.
     */
    public static final String REPORT_ID ="REPORT_ID";
    public static final String COLUMN_ID ="COLUMN_ID";
    /**
     * Copies parent reports' O365ReportHiddenFilters rows onto their saved reports as new rows.
     * Each map key is a comma-separated list of report names and each value a comma-separated list
     * of RESULT_COLUMN_NAMEs. So {"A,B" -> "X,Y"} loads columns X and Y of reports A and B, and of
     * every report whose PARENT_REPORT_NAME is A or B. Rows are only added, never checked against
     * filters the saved report already has, and all of them are written by the one DataAccess.add
     * at the end.
     */
    public static void insertSavedReportHiddenFilters(HashMap<String, String> reportNamesVsColumns) {
        try {
            DataObject writableDO = new WritableDataObject();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
            selectQuery.addJoin(new Join("O365Reports", "O365ReportColumnDetails", new String[]{REPORT_ID}, new String[]{REPORT_ID}, Join.INNER_JOIN));
            // The hidden-filter join is a LEFT JOIN so requested columns that carry no filter
            // still load; the saved report's columns may have none yet and must be present for the
            // column-id mapping below.
            selectQuery.addJoin(new Join("O365ReportColumnDetails", "O365ReportHiddenFilters", new String[]{COLUMN_ID}, new String[]{COLUMN_ID}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportHiddenFilters", "*"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", REPORT_ID));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "IS_SAVED_REPORT"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", COLUMN_ID));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", REPORT_ID));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
            Criteria columnCrit = null;
            // Each entry contributes (column name IN values AND (report name IN keys OR parent
            // name IN keys)), and the entries are ORed together through DBUtil.orCriteria,
            // starting from null.
            for (Map.Entry<String, String> entry : reportNamesVsColumns.entrySet()) {
                Criteria reportNameCrit = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), entry.getKey().split(","), QueryConstants.IN);
                reportNameCrit = reportNameCrit.or(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), entry.getKey().split(","), QueryConstants.IN));
                columnCrit = DBUtil.orCriteria(columnCrit, new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), entry.getValue().split(","), QueryConstants.IN).and(reportNameCrit));
            }
            selectQuery.setCriteria(columnCrit);
            DataObject reportFiltersDO = DataAccess.get(selectQuery);
            HashMap parentVsChildColIdMap = new HashMap();
            // First pass: for each saved report, map every loaded column of its parent to the
            // saved report's column with the same RESULT_COLUMN_NAME. Example: parent column 10
            // named "X" and saved report 55 whose "X" column is 70 store "10_55" -> 70.
            Iterator<Row> savedReports = reportFiltersDO.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true,QueryConstants.EQUAL));
            while (savedReports.hasNext()) {
                Row savedReport = savedReports.next();
                Object reportId=savedReport.get(REPORT_ID);
                // The criteria names an O365Reports column while asking for
                // O365ReportColumnDetails rows, so it selects the column rows joined to the report
                // named by this saved report's PARENT_REPORT_NAME.
                Iterator<Row> columnDetails = reportFiltersDO.getRows("O365ReportColumnDetails", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), savedReport.get("PARENT_REPORT_NAME"),QueryConstants.EQUAL));
                while (columnDetails.hasNext()) {
                    Row columnDetail = columnDetails.next();
                    Criteria matchingColCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", REPORT_ID), reportId,QueryConstants.EQUAL);
                    matchingColCrit = matchingColCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), columnDetail.get("RESULT_COLUMN_NAME"),QueryConstants.EQUAL));
                    // Each loaded parent column needs a same-named column on the saved report;
                    // when getRow finds none, the get on the next line throws and the catch logs
                    // it with nothing written.
                    Row matchingColRow = reportFiltersDO.getRow("O365ReportColumnDetails", matchingColCrit);
                    parentVsChildColIdMap.put(columnDetail.get(COLUMN_ID) + "_" + reportId, matchingColRow.get(COLUMN_ID));
                }
            }
            // A fresh iterator is needed because the first pass consumed the previous one.
            savedReports = reportFiltersDO.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true,QueryConstants.EQUAL));
            while (savedReports.hasNext()) {
                Row savedReport = savedReports.next();
                Object reportId=savedReport.get(REPORT_ID);
                Iterator<Row> reportFilterRows = reportFiltersDO.getRows("O365ReportHiddenFilters", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"),savedReport.get("PARENT_REPORT_NAME"),QueryConstants.EQUAL));
                while (reportFilterRows.hasNext()) {
                    // The clone leaves the parent's filter row in reportFiltersDO unchanged. The
                    // copy is re-pointed to the saved report and its matching column: a filter on
                    // column 10 copied to report 55 gets COLUMN_ID from "10_55", which is 70.
                    Row reportFilterRow = (Row) reportFilterRows.next().clone();
                    reportFilterRow.set(REPORT_ID, reportId);
                    reportFilterRow.set(COLUMN_ID, parentVsChildColIdMap.get((reportFilterRow.get(COLUMN_ID)) + "_" + reportId));
                    writableDO.addRow(reportFilterRow);
                }
            }
            DataAccess.add(writableDO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "insertSavedReportHiddenFilters() -> ", e);
        }
    }
    /**
     * For every report whose PARENT_REPORT_NAME is in reports, brings the column detail row named
     * in columns into line with the parent report's row. It adds the row when the saved report
     * lacks it and overwrites its non-key values otherwise. The column filter sits in the LEFT
     * JOIN condition rather than the WHERE clause, so reports without a matching column still load
     * as O365Reports rows, which is what lets a missing column be detected and added.
     */
    public static void addOrUpdateSavedReportColumns(String[] reports, String[] columns) {
        try {
            SelectQuery columnDetsQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
            Criteria joinCrit= new  Criteria(Column.getColumn("O365Reports",REPORT_ID),Column.getColumn("O365ReportColumnDetails",REPORT_ID), QueryConstants.EQUAL);
            joinCrit=joinCrit.and(new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"),columns,QueryConstants.IN).or(new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"),null,QueryConstants.EQUAL)));
            columnDetsQuery.addJoin(new Join("O365Reports","O365ReportColumnDetails",joinCrit,Join.LEFT_JOIN));
            Criteria c=new Criteria(Column.getColumn("O365Reports","REPORT_NAME"), reports, QueryConstants.IN);
            c= c.or(new Criteria(Column.getColumn("O365Reports","PARENT_REPORT_NAME"), reports, QueryConstants.IN));
            columnDetsQuery.setCriteria(c);
            columnDetsQuery.addSelectColumn(Column.getColumn("O365Reports", REPORT_ID));
            columnDetsQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_NAME"));
            columnDetsQuery.addSelectColumn(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"));
            columnDetsQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "*"));
            DataObject colDetDo = DataAccess.get(columnDetsQuery);
            // Saved reports are recognized here by a non-null PARENT_REPORT_NAME, not by
            // IS_SAVED_REPORT.
            Iterator<Row> savedReps = colDetDo.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports","PARENT_REPORT_NAME"),null,QueryConstants.NOT_EQUAL));
            // COLUMN_ID and REPORT_ID are never copied. An updated child keeps its own keys, and a
            // new row gets REPORT_ID set explicitly below with COLUMN_ID left unset.
            List skipCols = new ArrayList();
            skipCols.add(COLUMN_ID);
            skipCols.add(REPORT_ID);
            while (savedReps.hasNext()) {
                Row savedRep =savedReps.next();
                // getRow yields one row, so each saved report is paired with a single parent
                // column row and at most one of its own column rows.
                Row parRepColRow =  colDetDo.getRow("O365ReportColumnDetails",new Criteria(Column.getColumn("O365Reports","REPORT_NAME"), savedRep.get("PARENT_REPORT_NAME"), QueryConstants.EQUAL));
                Row savedRepCol = colDetDo.getRow("O365ReportColumnDetails",new Criteria(Column.getColumn("O365Reports", REPORT_ID),  savedRep.get(REPORT_ID), QueryConstants.EQUAL));
                // Null means the saved report has no such column, so a copy of the parent's row is
                // added to colDetDo; otherwise the existing row's non-key columns are overwritten
                // with the parent's values.
                if(savedRepCol ==null){
                    savedRepCol = getClonedRow(parRepColRow,skipCols);
                    savedRepCol.set(REPORT_ID,savedRep.get(REPORT_ID));
                    colDetDo.addRow(savedRepCol);
                }
                else{
                    updateChildRow(parRepColRow,savedRepCol,skipCols);
                    colDetDo.updateRow(savedRepCol);
                }

            }
            // One DataAccess.update writes both the added and the updated rows held in colDetDo.
            DataAccess.update(colDetDo);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in addOrUpdateSavedReportColumns() -> ", e);
        }
    }

    /**
     * Builds a new row of the same table from r's columns and leaves every column named in
     * skipCols unset, whereas Row.clone would copy the keys too.
     */
    private static Row getClonedRow(Row r,List skipCols){
        Row newRow = new Row(r.getTableName());
        List<String> columns = r.getColumns();
        for(String column : columns){
            if(!skipCols.contains(column)){
                newRow.set(column,r.get(column));
            }
        }
        return newRow;
    }

    /**
     * Overwrites every column of childRow with parentRow's value except those in skipCols, so the
     * child keeps its own COLUMN_ID and REPORT_ID.
     */
    private static void updateChildRow(Row parentRow,Row childRow,List skipCols){
        List<String> columns = parentRow.getColumns();
        for(String column : columns){
            if(!skipCols.contains(column)){
                childRow.set(column,parentRow.get(column));
            }
        }
    }

    /**
     * Changes COLUMN_DATA_TYPE on saved reports' columns. Each map key is a parent report name and
     * each value holds COLUMN_NAME, EXISTING_COL_DATA_TYPE and NEW_COL_DATA_TYPE. For every saved
     * report of that parent, the column whose type equals the existing one and whose
     * RESULT_COLUMN_NAME matches COLUMN_NAME through LIKE gets the new type. Only the first such
     * column per saved report changes, because getRow returns one row.
     */
    public static void updateColumnTypeForSavedReports(HashMap<String, HashMap<String, Object>> reportvsColumnsMapping) {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("O365Reports"));
            sql.addJoin(new Join("O365Reports", "O365ReportColumnDetails", new String[]{REPORT_ID}, new String[]{REPORT_ID}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportvsColumnsMapping.keySet().toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true,QueryConstants.EQUAL));
            sql.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"));
            sql.addSelectColumn(Column.getColumn("O365ReportColumnDetails", COLUMN_ID));
            sql.addSelectColumn(Column.getColumn("O365ReportColumnDetails", REPORT_ID));
            sql.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
            sql.addSelectColumn(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"));
            sql.addSelectColumn(Column.getColumn("O365Reports", REPORT_ID));
            sql.setCriteria(criteria);
            DataObject dob = DataAccess.get(sql);
            // With no rows the per-report loop is skipped, and the update below has nothing to
            // write.
            if (!dob.isEmpty()) {
                reportvsColumnsMapping.forEach((reportName, columnDetails) -> {
                    // A failure for one report is logged and the others go on; all changes are
                    // still written together by the single update after the loop.
                    try {
                        Iterator<Row> reportRows = dob.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportName,QueryConstants.EQUAL));
                        while (reportRows.hasNext()) {
                            Row reportRow = reportRows.next();
                            Criteria columnCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", REPORT_ID), reportRow.get(REPORT_ID),QueryConstants.EQUAL);
                            columnCriteria = columnCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"), columnDetails.get("EXISTING_COL_DATA_TYPE"),QueryConstants.EQUAL));
                            columnCriteria = columnCriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), columnDetails.get("COLUMN_NAME"),QueryConstants.LIKE));
                            Row columnRow = dob.getRow("O365ReportColumnDetails", columnCriteria);
                            if (columnRow != null) {
                                columnRow.set("COLUMN_DATA_TYPE", columnDetails.get("NEW_COL_DATA_TYPE"));
                                dob.updateRow(columnRow);
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception while updating columndatatype for saved reports :: Report Name :: " + reportName, e);
                    }
                });
            }
            DataAccess.update(dob);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while updating columndatatype for saved reports", e);
        }
    }

    /**
     * Returns the product.home system property, falling back to server.home; every wrapper.conf
     * and web.xml path here is built from it, and it is null when neither property is set.
     */
    protected static String getProductHome() {
        String productHome = System.getProperty("product.home");
        if (productHome == null) {
            productHome = System.getProperty("server.home");
        }
        return productHome;
    }
    
    public static void updateAppStatus(JSONObject permissions) {
    	// Uses "UPDATE_CONSENT_BY_LOGIN" as the new status.
    	updateAppStatus(permissions, "UPDATE_CONSENT_BY_LOGIN");
	}

	/**
	 * Loads all rows of O365AccountConfiguration and O365RestAPIDetails. An account row is handled
	 * when permissions has a key equal to its AZURE_ENVIRONMENT, and every row is handled when
	 * newAppStatus is "UPDATE_CERTIFICATE". AZURE_AD_APP_STATUS changes only from SUCCESS or
	 * UPDATE_CONSENT. By default a SUCCESS row becomes UPDATE_CONSENT_BY_LOGIN; a row in another
	 * status keeps it, but its scopes are still updated when permissions has its environment.
	 */
	public static void updateAppStatus(JSONObject permissions, String newAppStatus) {
        try {
        	String accountConfiguration = "O365AccountConfiguration";
        	List<String> tables = new ArrayList();
    		tables.add(accountConfiguration);
    		tables.add("O365RestAPIDetails");
            DataObject dO =DataAccess.get(tables,(Criteria) null);
            Iterator<Row> rows= dO.getRows(accountConfiguration);
            while(rows.hasNext()) {
            	Row r = rows.next();
            	boolean hasPermission = permissions.has((String) r.get("AZURE_ENVIRONMENT"));
            	if(!(hasPermission|| newAppStatus.equals("UPDATE_CERTIFICATE"))) {
            		continue;
            	}
            	// The status read before the change is passed on, so setAADAppScope decides about
            	// merging from the row's previous status.
            	Object appStatus = r.get("AZURE_AD_APP_STATUS");
            	if("SUCCESS".equals(appStatus) || "UPDATE_CONSENT".equals(appStatus)) {
            		r.set("AZURE_AD_APP_STATUS", newAppStatus);
            	}
            	if(hasPermission) {
            		// Scope updates go to the O365RestAPIDetails rows that dO.getDataObject
            		// returns for this account row; setAADAppScope writes them itself.
            		setAADAppScope(permissions, dO.getDataObject(tables, r), appStatus);
            	}
        		// The row is marked updated even when its status stayed the same; the single
        		// DataAccess.update after the loop writes all rows.
        		dO.updateRow(r);
            }
            DataAccess.update(dO);
        } catch (Exception e) {
            logger.log(Level.WARNING, "updateAppStatus() -> ", e);
        }
    }

	/**
	 * For each O365RestAPIDetails row, sets EXTENDED_PROPERTIES.SCOPE to ".default" and
	 * ENV_VS_SCOPE_IDS to the given map of environment to resource arrays. When the previous
	 * status is neither SUCCESS nor UPDATE_CONSENT, scopes already stored are merged in, so
	 * earlier grants survive; otherwise the stored map is replaced. A null EXTENDED_PROPERTIES
	 * starts from an empty object. Only DataAccessException is caught here; JSON errors reach
	 * updateAppStatus's catch.
	 */
	private static void setAADAppScope(JSONObject environmentVsScopeIds, DataObject dataObject, Object appStatus) {
		try {
			Iterator<Row> rows = dataObject.getRows("O365RestAPIDetails");

			while(rows.hasNext())
			{
				// A fresh copy per row, made by a toString round trip, lets combineResource change
				// it without touching the caller's object or the copy used for other rows.
				JSONObject newEnvVsScopes = new JSONObject(environmentVsScopeIds.toString());
				Row row = rows.next();
				String extendedProperties = (String)row.get("EXTENDED_PROPERTIES");
				JSONObject extProps;
				if (extendedProperties != null) {
					extProps = new JSONObject(extendedProperties);
					if (extProps.has("ENV_VS_SCOPE_IDS")) {
						JSONObject existingEnvVsScopes = extProps.getJSONObject("ENV_VS_SCOPE_IDS");
						if(!"SUCCESS".equals(appStatus) && !"UPDATE_CONSENT".equals(appStatus)) {
							combineResource(newEnvVsScopes, existingEnvVsScopes);
						}
					}
				} else {
					extProps = new JSONObject();
				}
				extProps.put("SCOPE", ".default");
				extProps.put("ENV_VS_SCOPE_IDS",newEnvVsScopes);
				row.set("EXTENDED_PROPERTIES", extProps.toString());
				dataObject.updateRow(row);
			}
			DataAccess.update(dataObject);
		} catch (DataAccessException e) {
			logger.log(Level.WARNING,"Error in setAADAppScopes(): " , e);
		}

	}

	/**
	 * Merges source into target in place, keyed by environment. An environment absent from target
	 * takes source's whole array, and one present in both has its arrays merged by
	 * combineResourceAccess.
	 */
	private static void combineResource(JSONObject target, JSONObject source) {
		Iterator<String> keys = source.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (target.has(key)) {
				combineResourceAccess(target.getJSONArray(key), source.getJSONArray(key));
			}
			else {
				target.put(key, source.getJSONArray(key));
			}
		}
	}

	/**
	 * Merges arrays of objects shaped {resourceAppId, resourceAccess: [{id}]} into target. A
	 * resourceAppId that JSONUtil.getJSONObject does not find in target adds the whole source
	 * object; a found one gets only the resourceAccess entries whose id it lacks. Example: target
	 * [{a:[1]}] and source [{a:[1,2]},{b:[3]}] give [{a:[1,2]},{b:[3]}] and return true.
	 */
	private static boolean combineResourceAccess(JSONArray target, JSONArray source) throws JSONException {
		boolean added = false;
		
		for (int i = 0; i < source.length(); i++) {
			JSONObject sourceResourceObject = source.getJSONObject(i);
			String resourceAppId = sourceResourceObject.getString("resourceAppId");
			JSONArray sourceResource = sourceResourceObject.getJSONArray("resourceAccess");
			JSONObject targetResourceObject = JSONUtil.getJSONObject(target,"resourceAppId",resourceAppId);
			if(targetResourceObject == null) {
				target.put(sourceResourceObject);
				added=true;
			}else {
				JSONArray targetResource = targetResourceObject.getJSONArray("resourceAccess");
				added |= appendArrayOfObjects(sourceResource,targetResource,"id");
			}
		}
		return added;
	}

	public static boolean appendArrayOfObjects(JSONArray source, JSONArray target,String key) throws JSONException {
		// append the source objects whose key value is not yet present in target
		boolean added = false;
		// Target grows inside the loop, so two source objects with the same key value are appended
		// only once: the second lookup finds the first. Returns true when anything was appended.
		for (int i = 0; i < source.length(); i++) {
			JSONObject obj = JSONUtil.getJSONObject(target,key,source.getJSONObject(i).get(key));
			if(obj == null) {
				added = true;
				target.put(source.get(i));
			}
		}
		return added;
	}
	
	/**
	 * For each [parentReportName, resultColumnName] pair, finds the columns of that name on
	 * reports whose PARENT_REPORT_NAME is the given name. Each column gets two
	 * O365ReportUIComponents rows of type UPN_GROUP_FILTER: UPN_FILTER with ORDER_ID 1 and
	 * EXCHANGE_GROUPS_UPN_FILTER with ORDER_ID 2. Existing components are not checked, and all
	 * rows go in one DataAccess.add.
	 */
	public static void updateDomainGroupFilter(String[][] reportVsColumn) {
		try {
			logger.info("Inside updateDomainGroupFilter()");
            DataObject dO = new WritableDataObject();
            Criteria c= null;
            for(String[] reportAndColumn : reportVsColumn) {
            	// Pairs are ORed and each is (parent name AND column name), so a column name
            	// applies only to the report it is paired with.
            	c = DBUtil.orCriteria(c,new Criteria(Column.getColumn("O365Reports","PARENT_REPORT_NAME"),reportAndColumn[0],QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"),reportAndColumn[1],QueryConstants.EQUAL)));
            }
            List<String> tables = new ArrayList<String>();
            tables.add("O365Reports");
            tables.add("O365ReportColumnDetails");
            DataObject reportConfig = DataAccess.get(tables,c);
            Iterator<Row> rows =  reportConfig.getRows("O365ReportColumnDetails");
            while(rows.hasNext()) {
            	Row r = rows.next();
            	Object reportId = r.get(REPORT_ID);
            	Object columnId = r.get(COLUMN_ID);
            	dO.addRow(getUPNDomainFilterRow(reportId,columnId));
            	dO.addRow(getUPNGroupFilterRow(reportId,columnId));
            }
            DataAccess.add(dO);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in updateDomainGroupFilter() ", e);
		}
	}

	/**
	 * Builds the UPN_FILTER row, ORDER_ID 1, bound to the given report and column.
	 */
	private static Row getUPNDomainFilterRow(Object reportId, Object columnId) {
        Row r = new Row("O365ReportUIComponents");
        r.set(REPORT_ID, reportId);
        r.set(COLUMN_ID, columnId);
        r.set("COMPONENT_NAME", "UPN_FILTER");
        r.set("ORDER_ID",1);
        r.set("COMPONENT_TYPE", "UPN_GROUP_FILTER");
        r.set("COMPONENT_LABEL_PREFIX", "o365.common.popup_client_value.upn_filter");
        return r;
	}
 /**
  * Builds the EXCHANGE_GROUPS_UPN_FILTER row, ORDER_ID 2, which shares COMPONENT_TYPE
  * UPN_GROUP_FILTER with the row above.
  */
 private static Row getUPNGroupFilterRow(Object reportId, Object columnId) {
    Row r = new Row("O365ReportUIComponents");
    r.set(REPORT_ID, reportId);
    r.set(COLUMN_ID, columnId);
    r.set("COMPONENT_NAME", "EXCHANGE_GROUPS_UPN_FILTER");
    r.set("ORDER_ID",2);
    r.set("COMPONENT_TYPE", "UPN_GROUP_FILTER");
    r.set("COMPONENT_LABEL_PREFIX", "o365.common.popup_client_value.groups");

    
    return r; 
	 
 }
 /**
  * Does what insertSavedReportHiddenFilters does for any table named by tableName that is keyed by
  * COLUMN_ID and has REPORT_ID and COMPONENT_NAME. It uses the same comma-separated map and the
  * same parent-to-saved column mapping. New rows go into reportFiltersDO itself and are written
  * with one DataAccess.update. With hasExistingColumn, a copy whose COMPONENT_NAME the saved
  * report already has among the loaded rows is written as an update instead of an add.
  */
 public static void insertSavedReportHiddenFiltersOrUIComponents(HashMap<String, String> reportNamesVsColumns,String tableName,boolean hasExistingColumn) {
	        try {
	            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
	            selectQuery.addJoin(new Join("O365Reports", "O365ReportColumnDetails", new String[]{REPORT_ID}, new String[]{REPORT_ID}, Join.INNER_JOIN));
	            selectQuery.addJoin(new Join("O365ReportColumnDetails", tableName, new String[]{COLUMN_ID}, new String[]{COLUMN_ID}, Join.LEFT_JOIN));
	            selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
	            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_NAME"));
	            selectQuery.addSelectColumn(Column.getColumn("O365Reports", REPORT_ID));
	            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "IS_SAVED_REPORT"));
	            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"));
	            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", COLUMN_ID));
	            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", REPORT_ID));
	            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
	            Criteria columnCrit = null;
	            for (Map.Entry<String, String> entry : reportNamesVsColumns.entrySet()) {
	                Criteria reportNameCrit = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), entry.getKey().split(","), QueryConstants.IN);
	                reportNameCrit = reportNameCrit.or(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), entry.getKey().split(","), QueryConstants.IN));
	                columnCrit = com.calvodex.erp.server.util.DBUtil.orCriteria(columnCrit, new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), entry.getValue().split(","), QueryConstants.IN).and(reportNameCrit));
	            }
	            selectQuery.setCriteria(columnCrit);
	            DataObject reportFiltersDO = DataAccess.get(selectQuery);
	            HashMap parentVsChildColIdMap = new HashMap();
	            Iterator<Row> savedReports = reportFiltersDO.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true,QueryConstants.EQUAL));
	            while (savedReports.hasNext()) {
	                Row savedReport = savedReports.next();
	                // REPORT_ID must hold a Long here or the cast throws; the key text is the same
	                // either way, so "10_55" built here matches the lookup in the second pass.
	                Long savedReportId=(Long) savedReport.get(REPORT_ID);
	                Iterator<Row> columnDetails = reportFiltersDO.getRows("O365ReportColumnDetails", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), savedReport.get("PARENT_REPORT_NAME"),QueryConstants.EQUAL));
	                while (columnDetails.hasNext()) {
	                    Row columnDetail = columnDetails.next();
	                    Criteria matchingColCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", REPORT_ID), savedReportId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), columnDetail.get("RESULT_COLUMN_NAME"),QueryConstants.EQUAL));
	                    Row matchingColRow = reportFiltersDO.getRow("O365ReportColumnDetails", matchingColCrit);
	                    parentVsChildColIdMap.put(columnDetail.get(COLUMN_ID) + "_" + savedReportId, matchingColRow.get(COLUMN_ID));
	                }
	            }
	            savedReports = reportFiltersDO.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true,QueryConstants.EQUAL));
	            while (savedReports.hasNext()) {
	                Row savedReport = savedReports.next();
	                Object reportId=savedReport.get(REPORT_ID);
	                Iterator<Row> reportFilterRows = reportFiltersDO.getRows(tableName, new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"),savedReport.get("PARENT_REPORT_NAME"),QueryConstants.EQUAL));
	                while (reportFilterRows.hasNext()) {
	                    Row reportFilterRow = (Row) reportFilterRows.next().clone();
	                    reportFilterRow.set(REPORT_ID, reportId);
	                    reportFilterRow.set(COLUMN_ID, parentVsChildColIdMap.get((reportFilterRow.get(COLUMN_ID)) + "_" + reportId));
	                    if(hasExistingColumn) { 
	                    	// Only component rows joined to the requested columns are loaded, so
	                    	// an existing component is seen only if it sits on one of those
	                    	// columns; the match is on the saved REPORT_ID plus COMPONENT_NAME.
	                    	Row existingComponent = reportFiltersDO.getRow(tableName, new Criteria(Column.getColumn(tableName,"REPORT_ID"), reportId,QueryConstants.EQUAL).and(Column.getColumn(tableName, "COMPONENT_NAME"), reportFilterRow.get("COMPONENT_NAME"),QueryConstants.EQUAL));
	                    	if(existingComponent != null ) {
	                    		reportFiltersDO.updateRow(reportFilterRow);
	                    		continue;
	                    	}
	                    }
	                    reportFiltersDO.addRow(reportFilterRow);
	                }
	            }
	            DataAccess.update(reportFiltersDO);
	        } catch (Exception e) {
	            logger.log(Level.SEVERE, "insertSavedReportHiddenFiltersOrUIComponents() -> ", e);
	        }
	    }
 /**
  * Adds one O365ReportUIComponents row, filled from the arguments, for every report whose
  * PARENT_REPORT_NAME is in parentReportNames and that has a column named resultColumnName, and
  * binds it to that column. Example: two such saved reports give two rows with the same name,
  * labels, type, DEFAULT_VALUE and ORDER_ID. Existing components are not checked.
  */
 public static void addReportUIComponent(String[] parentReportNames, String componentName, String componentLabelPrefix, String componentLabelSuffix, String componentType, String resultColumnName,Long defaultValue,Long orderId) {
		try {
			logger.log(Level.INFO,"Going to add reportUIComponent for reports "+ Arrays.toString(parentReportNames));
			SelectQuery sql = new SelectQueryImpl(Table.getTable("O365Reports"));
			sql.addJoin(new Join("O365Reports", "O365ReportColumnDetails", new String[] { REPORT_ID },
					new String[] { REPORT_ID }, Join.INNER_JOIN));
			sql.setCriteria(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), parentReportNames,QueryConstants.IN).and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"),resultColumnName,QueryConstants.EQUAL)));
			sql.addSelectColumn(Column.getColumn("O365Reports", REPORT_ID));
			sql.addSelectColumn(Column.getColumn("O365ReportColumnDetails", COLUMN_ID));
			sql.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
			sql.addSelectColumn(Column.getColumn("O365ReportColumnDetails",REPORT_ID));
			DataObject dob = DataAccess.get(sql);
			DataObject newReportUIComponent = new WritableDataObject();
			if (!dob.isEmpty()) {
				Iterator<Row> reportRows = dob.getRows("O365Reports");
				while (reportRows.hasNext()) {
					Row reportRow = reportRows.next();
					// The query keeps only columns named resultColumnName, and the inner join
					// ensures each loaded report has one, so this lookup finds the report's column
					// row.
					Row columnRow = dob.getRow("O365ReportColumnDetails",new Criteria(Column.getColumn("O365ReportColumnDetails",REPORT_ID), reportRow.get(REPORT_ID), QueryConstants.EQUAL));
					Row newCompRow = new Row("O365ReportUIComponents");
					newCompRow.set(REPORT_ID,reportRow.get(REPORT_ID));
					newCompRow.set("COMPONENT_NAME",componentName);
					newCompRow.set(COLUMN_ID,columnRow.get(COLUMN_ID));
					newCompRow.set("COMPONENT_LABEL_PREFIX",componentLabelPrefix);
					newCompRow.set("COMPONENT_LABEL_SUFFIX",componentLabelSuffix);
					newCompRow.set("COMPONENT_TYPE",componentType);
					newCompRow.set("DEFAULT_VALUE",defaultValue);
					newCompRow.set("ORDER_ID",orderId);
					newReportUIComponent.addRow(newCompRow);
				}
				DataAccess.add(newReportUIComponent);
			}
			// Logged also when no report matched and nothing was added.
			logger.log(Level.INFO,"Successfully added reportUIComponent for reports "+ Arrays.toString(parentReportNames));
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while adding reportUIComponent", e);
		}
	}
	/**
	 * Gives each saved report the RESULT_TABLE_INDEX_NAME of its parent. The load takes saved
	 * reports plus any report with a non-null index name, so a parent without one is absent, its
	 * lookup yields null and the saved report is skipped. Two direct UPDATE statements per saved
	 * report set the value on O365Reports and on its O365ReportTableDetails rows. They run one
	 * report at a time, so a failure part way leaves earlier reports changed.
	 */
	public static void updateSavedReportResultIndex() {
        try {
            logger.info("Going to updateSavedReportResultIndex ");
            Criteria savedReportCriteria = new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"),true, QueryConstants.EQUAL);
            Criteria esReportCriteria = new Criteria(Column.getColumn("O365Reports", "RESULT_TABLE_INDEX_NAME"),null, QueryConstants.NOT_EQUAL);
            DataObject reportsObject = DataAccess.get("O365Reports", savedReportCriteria.or(esReportCriteria));
            Iterator<Row> savedReports = reportsObject.getRows("O365Reports", savedReportCriteria);
            while (savedReports.hasNext()) {
                Row savedReport = savedReports.next();
                Row parentReport = reportsObject.getRow("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"),savedReport.get("PARENT_REPORT_NAME"),QueryConstants.EQUAL));
                Object resultTableIndexName = parentReport == null ? null : parentReport.get("RESULT_TABLE_INDEX_NAME");
                if (resultTableIndexName != null) {
                    Object reportId = savedReport.get(REPORT_ID);
                    UpdateQuery savedReportUpdate = new UpdateQueryImpl("O365Reports");
                    savedReportUpdate.setCriteria(new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
                    savedReportUpdate.setUpdateColumn("RESULT_TABLE_INDEX_NAME", resultTableIndexName);
                    UpdateQuery savedReportTableDetailUpdate = new UpdateQueryImpl("O365ReportTableDetails");
                    savedReportTableDetailUpdate.setCriteria(new Criteria(Column.getColumn("O365ReportTableDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
                    savedReportTableDetailUpdate.setUpdateColumn("RESULT_TABLE_INDEX_NAME", resultTableIndexName);
                    DataAccess.update(savedReportUpdate);
                    DataAccess.update(savedReportTableDetailUpdate);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in O365DefaultPostProcessor::updateSavedReportResultIndex :: ", e);
        }
	}
	/**
	 * Inserts one O365ProductParams row; an existing param of the same name is not checked, and a
	 * failing insert is logged with the name and value.
	 */
	public static void createProductParam(String name, String value) {
		try {
			DataObject dO = new WritableDataObject();
			Row r = new Row("O365ProductParams");
			r.set("PARAM_NAME", name);
			r.set("PARAM_VALUE", value);
			dO.addRow(r);
			DataAccess.add(dO);
		} catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in O365DefaultPostProcessor::createProductParam :: name -> value :: " + name + " -> " + value, e);
		}
	}

    /**
     * Appends value to the JSON array stored in PARAM_VALUE of each row named name, e.g. '["a"]'
     * with "b" becomes '["a","b"]'. Duplicates are appended again and a missing param changes
     * nothing. A value that is not a JSON array makes the parse throw, so nothing is written.
     */
    public static void addProductParamValue(String name,String value) {
        try {
            DataObject dO= DataAccess.get("O365ProductParams",new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), name,QueryConstants.EQUAL));
            if(!dO.isEmpty()){
                Iterator<Row> rows = dO.getRows("O365ProductParams");
                while (rows.hasNext()){
                    Row r = rows.next();
                    JSONArray arr =  new JSONArray((String) r.get("PARAM_VALUE"));
                    arr.put(value);
                    r.set("PARAM_VALUE",arr.toString());
                    dO.updateRow(r);
                }
                DataAccess.update(dO);
            }
        }catch (Exception e){
            logger.log(Level.INFO, "Exception in O365DefaultPostProcessor::addProductParamValue :: ", e);
        }
    }
	public static void updateFilteredReports(String[] reportNames){
		// Runs the full sync including hidden filters.
		updateFilteredReports(reportNames, true);
	}

	/**
	 * Syncs every report whose PARENT_REPORT_NAME is in reportNames with its parent, which must
	 * also be in reportNames. Attributes are added when missing, column details and optionally
	 * hidden filters are added or overwritten, and updateFilteredReportsUtil deletes child rows
	 * that match no parent row. O365ReportHiddenFilters is optional in the load, so reports
	 * without hidden filters still come back.
	 */
	public static void updateFilteredReports(String[] reportNames, boolean isNeedHiddenFilterUpdate){
		try {
			String[] tables = { "O365Reports", "O365ReportVsAttributes", "O365ReportColumnDetails", "O365ReportHiddenFilters" };
			String reportTable = "O365Reports";
			List<String> tablesToUpdate = Arrays.asList(tables);
			List<String> optional = new ArrayList<>();
			optional.add("O365ReportHiddenFilters");
			Criteria criteria = new Criteria(Column.getColumn(reportTable, "PARENT_REPORT_NAME"), reportNames, QueryConstants.IN);
			criteria = criteria.or(new Criteria(Column.getColumn(reportTable, "REPORT_NAME"), reportNames, QueryConstants.IN));
			DataObject filteredReportDo = DataAccess.get(tablesToUpdate, optional, criteria);
			Iterator<Row> reportRows = filteredReportDo.getRows(reportTable, new Criteria(Column.getColumn(reportTable, "PARENT_REPORT_NAME"), null, QueryConstants.NOT_EQUAL));
			while (reportRows.hasNext()) {
				Row reportRow = reportRows.next();
				// The parent must be among the loaded rows; if it is not, parentRow is null, the
				// exception ends the loop, and children handled earlier stay written.
				Row parentRow = filteredReportDo.getRow(reportTable, new Criteria(Column.getColumn(reportTable, "REPORT_NAME"), reportRow.get("PARENT_REPORT_NAME"), QueryConstants.EQUAL));
				Long filterReportId = (Long) reportRow.get("REPORT_ID");
				Long parentReportId = (Long) parentRow.get("REPORT_ID");
				// Match keys per table: attributes by ATTRIB_ID only and never updated, columns by
				// table, column and display name, hidden filters by COMPONENT_NAME.
				updateFilteredReportsUtil(filteredReportDo, "O365ReportVsAttributes", null, new String[] { "ATTRIB_ID" }, parentReportId, filterReportId, false);
				updateFilteredReportsUtil(filteredReportDo, "O365ReportColumnDetails", "COLUMN_ID", new String[] { "RESULT_TABLE_NAME", "RESULT_COLUMN_NAME", "COLUMN_DISPLAY_NAME" }, parentReportId, filterReportId, true);
				if (isNeedHiddenFilterUpdate) {
					updateFilteredReportsUtil(filteredReportDo, "O365ReportHiddenFilters", null, new String[] { "COMPONENT_NAME" }, parentReportId, filterReportId, true);
				}
				// Written after each child, so each child's changes are stored before the next one
				// is processed.
				DataAccess.update(filteredReportDo);
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Exception in O365DefaultPostProcessor::updateFilteredReports :: ", e);
		}
	}

	/**
	 * For every report whose PARENT_REPORT_NAME is in reportNames, copies the parent's
	 * column-bound hidden filters onto the child through updateHiddenFilters. All changes collect
	 * in filteredReportDo and are written once at the end. Unlike updateFilteredReports, it never
	 * deletes child filters.
	 */
	public static void updateFilteredReportHiddenFilters(String[] reportNames){
		try {
			String[] tables = { "O365Reports", "O365ReportHiddenFilters" };
			String reportTable = "O365Reports";
			List<String> tablesToUpdate = Arrays.asList(tables);
			List<String> optional = new ArrayList<>();
			optional.add("O365ReportHiddenFilters");
			Criteria criteria = new Criteria(Column.getColumn(reportTable, "PARENT_REPORT_NAME"), reportNames, QueryConstants.IN);
			criteria = criteria.or(new Criteria(Column.getColumn(reportTable, "REPORT_NAME"), reportNames, QueryConstants.IN));
			DataObject filteredReportDo = DataAccess.get(tablesToUpdate, optional, criteria);
			Iterator<Row> reportRows = filteredReportDo.getRows(reportTable, new Criteria(Column.getColumn(reportTable, "PARENT_REPORT_NAME"), null, QueryConstants.NOT_EQUAL));
			while (reportRows.hasNext()) {
				Row reportRow = reportRows.next();
				Row parentRow = filteredReportDo.getRow(reportTable, new Criteria(Column.getColumn(reportTable, "REPORT_NAME"), reportRow.get("PARENT_REPORT_NAME"), QueryConstants.EQUAL));
				Long filterReportId = (Long) reportRow.get("REPORT_ID");
				Long parentReportId = (Long) parentRow.get("REPORT_ID");
				updateHiddenFilters(parentReportId, filterReportId, filteredReportDo);
			}
			DataAccess.update(filteredReportDo);
		}catch(Exception e){
			logger.log(Level.INFO, "Exception in O365DefaultPostProcessor::updatefilteredReportiddenFilters :: ", e);
		}
	}

	/**
	 * Copies hidden filters from report oldRepId to newRepId and remaps their columns. It first
	 * maps each new column to the old column with equal RESULT_TABLE_NAME, RESULT_COLUMN_NAME and
	 * COLUMN_DISPLAY_NAME, e.g. old 10 -> new 20. Every old filter that has a COLUMN_ID is then
	 * re-pointed to the new report and column and put into dO. It is an update when dO already has
	 * a filter of that COMPONENT_NAME for newRepId, an add otherwise. Only dO changes; the caller
	 * writes it.
	 */
	public static void updateHiddenFilters(Long oldRepId, Long newRepId, DataObject dO) {
		try{
			Criteria c = new  Criteria(Column.getColumn("O365ReportColumnDetails", REPORT_ID), oldRepId, QueryConstants.EQUAL);
			c = c.or(new Criteria(Column.getColumn("O365ReportColumnDetails", REPORT_ID), newRepId, QueryConstants.EQUAL));
			DataObject repObj = DataAccess.get("O365ReportColumnDetails", c);
			Hashtable colMap = new Hashtable();

			Criteria crit = new  Criteria(Column.getColumn("O365ReportColumnDetails", REPORT_ID), newRepId, QueryConstants.EQUAL);
			Iterator it = repObj.getRows("O365ReportColumnDetails", crit);
			while(it.hasNext()) {
				Row newRow = (Row) it.next();
				Criteria criteria =  new Criteria(Column.getColumn("O365ReportColumnDetails", REPORT_ID), oldRepId, QueryConstants.EQUAL);
				criteria = criteria.and(new  Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), newRow.get("RESULT_TABLE_NAME"), QueryConstants.EQUAL, false));
				criteria = criteria.and(new  Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), newRow.get("RESULT_COLUMN_NAME"), QueryConstants.EQUAL));
				criteria = criteria.and(new  Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_DISPLAY_NAME"), newRow.get("COLUMN_DISPLAY_NAME"), QueryConstants.EQUAL, false));
				// Every column of the new report needs a counterpart on the old one; if getRow
				// finds none, the exception is logged and no filters are copied.
				Row oldRow = repObj.getRow("O365ReportColumnDetails", criteria);
				colMap.put(oldRow.get(COLUMN_ID), newRow.get(COLUMN_ID));
			}


			// Filters without a COLUMN_ID are not copied.
			c = new Criteria(Column.getColumn("O365ReportHiddenFilters", REPORT_ID), oldRepId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("O365ReportHiddenFilters", COLUMN_ID), null, QueryConstants.NOT_EQUAL));
			repObj = DataAccess.get("O365ReportHiddenFilters", c);
			if (!repObj.isEmpty()) {
				Iterator<Row> filters = repObj.getRows("O365ReportHiddenFilters");
				while (filters.hasNext()) {
					Row r = filters.next();
					Long oldColId = (Long) r.get(COLUMN_ID);
					// An old column with no counterpart is missing from colMap, so the filter's
					// COLUMN_ID becomes null.
					r.set(COLUMN_ID, colMap.get(oldColId));
					r.set(REPORT_ID, newRepId);
					if (dO.getRow("O365ReportHiddenFilters", new Criteria(Column.getColumn("O365ReportHiddenFilters", REPORT_ID), newRepId, QueryConstants.EQUAL).and(Column.getColumn("O365ReportHiddenFilters", "COMPONENT_NAME"), r.get("COMPONENT_NAME"), QueryConstants.EQUAL)) != null) {
						dO.updateRow(r);
					}else {
						dO.addRow(r);
					}
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Exception in O365DefaultPostProcessor::updateHiddenFilters :: ", e);
		}

	}

	/**
	 * Syncs rows of tableName from parentReportId to filterReportId inside filteredReportDo
	 * without writing them. A parent row matches the child row with equal values in columns; a
	 * missing one is added as a copy, and an existing one is overwritten when isUpdate. Child rows
	 * matching no parent tuple are then deleted. Example with columns {ATTRIB_ID}: parent {1,2}
	 * and child {2,3} give child {1,2}. With no parent rows, c1 stays null and nothing is deleted.
	 * Errors are thrown to the caller.
	 */
	public static void updateFilteredReportsUtil(DataObject filteredReportDo, String tableName, String idColumn, String[] columns, Long parentReportId, Long filterReportId, boolean isUpdate) throws Exception {
		Criteria c1 = null;
		Iterator<Row> parentRows = filteredReportDo.getRows(tableName, new Criteria(Column.getColumn(tableName, REPORT_ID), parentReportId, QueryConstants.EQUAL));
		while (parentRows.hasNext()) {
			Row parentRow = parentRows.next();
			Criteria c = null;
			for (String column : columns) {
				Object value = parentRow.get(column);
				c = DBUtil.andCriteria(c, new Criteria(Column.getColumn(tableName, column), value, QueryConstants.EQUAL));
			}
			// c1 takes c before the REPORT_ID condition is added on the next line, so it holds
			// only the match-column values of every parent row.
			c1 = DBUtil.orCriteria(c, c1);
			c = DBUtil.andCriteria(c, new Criteria(Column.getColumn(tableName, REPORT_ID), filterReportId, QueryConstants.EQUAL));
			Row filterRow = filteredReportDo.getRow(tableName, c);
			List<String> cols = parentRow.getColumns();
			if (filterRow == null) {
				filterRow = new Row(tableName);
				for (String col : cols) {
					// Copies always skip REPORT_ID and COLUMN_ID, plus idColumn when one is given;
					// for the attributes table idColumn is null and only the two fixed keys are
					// skipped.
					if (col.equalsIgnoreCase(idColumn) || col.equalsIgnoreCase(REPORT_ID) || col.equalsIgnoreCase(COLUMN_ID)) {
						continue;
					}
					filterRow.set(col, parentRow.get(col));
				}
				filterRow.set(REPORT_ID, filterReportId);
				filteredReportDo.addRow(filterRow);
			}
			else if (isUpdate){
				for (String col : cols) {
					if (col.equalsIgnoreCase(idColumn) || col.equalsIgnoreCase(REPORT_ID) || col.equalsIgnoreCase(COLUMN_ID)) {
						continue;
					}
					filterRow.set(col, parentRow.get(col));
				}
				filteredReportDo.updateRow(filterRow);
			}
		}
		if (c1 != null) {
			// Deletes the child's rows in this table that satisfy none of the parent match tuples.
			filteredReportDo.deleteRows(tableName, DBUtil.andCriteria(new Criteria(Column.getColumn(tableName, REPORT_ID), filterReportId, QueryConstants.EQUAL), c1.negate()));
		}
	}
    /**
     * Forces a full sync once for the given reports.
     * @param reportNames
     */
	public static void forceFullSyncOnce(List<String> reportNames) {
        // For each (REPORT_ID, O365_ACCOUNT_ID) pair of the named reports, takes the highest
        // REPORT_GENERATION_ID among rows with GENERATION_TYPE 1 and STATUS SUCCESS. It then sets
        // FORCE_FULL_SYNC_ONCE true in that row's DETAILS JSON, and all rows are written with one
        // update.
        try {
            logger.log(Level.INFO, "Inside forceFullSyncOnce method for "+reportNames);
            SelectQuery reportQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
            reportQuery.setCriteria(new Criteria(Column.getColumn("O365Reports","REPORT_NAME"), reportNames.toArray(), QueryConstants.IN));
            reportQuery.addSelectColumn(Column.getColumn("O365Reports", REPORT_ID));
            // The report ids come from a subquery on O365Reports by REPORT_NAME, used as REPORT_ID
            // IN (...), so the names are resolved in the same statement.
            DerivedColumn reportIds = new DerivedColumn("REPORT_IDS", reportQuery);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            // MAX is aliased to the column's own name so the result is read back by
            // "REPORT_GENERATION_ID"; e.g. generations 5 and 9 for report 1 and account 3 yield 9.
            Column maxColumn = Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID").maximum();
            maxColumn.setColumnAlias("REPORT_GENERATION_ID");
            selectQuery.addSelectColumn(maxColumn);
            selectQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", REPORT_ID));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"));
            ArrayList<Column> groupByColumns = new ArrayList();
            groupByColumns.add(Column.getColumn("O365ReportGenerationDetails", REPORT_ID));
            groupByColumns.add(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"));
            GroupByClause groupByClause = new GroupByClause(groupByColumns);
            selectQuery.setGroupByClause(groupByClause);
            Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), 1, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", REPORT_ID), reportIds, QueryConstants.IN));
            selectQuery.setCriteria(criteria);
            List<Long> reportGenerationIds = new ArrayList<Long>();
            Connection connection = null;
            DataSet dataSet = null;
            // The grouped query runs through RelationalAPI on its own connection, which is closed
            // in the finally block. A failure only prints a stack trace, so the list stays empty
            // and the "no report generations" branch runs.
            try {
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(selectQuery, connection);
                while (dataSet.next()) {
                    reportGenerationIds.add(dataSet.getAsLong("REPORT_GENERATION_ID"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                com.calvodex.erp.server.util.DBUtil.safeClose(dataSet, connection);
            }
            if(reportGenerationIds.size() != 0){
                DataObject obj = DataAccess.get("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), reportGenerationIds.toArray(), QueryConstants.IN));
                Iterator<Row> rows = obj.getRows("O365ReportGenerationDetails");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    // A null DETAILS starts from an empty object; other keys already in DETAILS
                    // are kept.
                    JSONObject details = row.get("DETAILS") == null ? new JSONObject() : new JSONObject((String)row.get("DETAILS"));
                    details.put("FORCE_FULL_SYNC_ONCE", true);
                    row.set("DETAILS", details);
                    obj.updateRow(row);
                }
                DataAccess.update(obj);
                logger.log(Level.INFO, "Full Sync Forced for report generation ids -> "+reportGenerationIds.toString());
            }else{
                logger.log(Level.INFO, "No report generations available to set force full sync ");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while forcing full sync", e);
        }
    }
	
	/**
	 * Deletes ADSAdSyncResults rows whose OBJECT_TYPE is one of objectTypes, e.g. ("USER") removes
	 * only rows of that type. Nothing is deleted on a demo license or when no types are given.
	 * Failures only print a stack trace.
	 */
	public static void deleteADSAdSyncResults(String... objectTypes) {
		try {
			logger.log(Level.INFO, "deleteADSAdSyncResults Starts...");
			boolean isDemo = LicenseUtil.isDemo();
			if (!isDemo && objectTypes.length > 0) {
				Criteria criteria = new Criteria(Column.getColumn("ADSAdSyncResults", "OBJECT_TYPE"), objectTypes, QueryConstants.IN);
				DataAccess.delete("ADSAdSyncResults", criteria);
			}
			logger.log(Level.INFO, "deleteADSAdSyncResults ends...");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns false for an IOException from the copy, such as a missing source file;
	 * updateWrapperClassPathParams then stops without changes.
	 */
	public static boolean getFileBackup(String sourceFileLocation) {
        try {
            File file = new File(sourceFileLocation);
            // Backs up "dir/name.ext" to "dir/name_old.ext", for example conf/wrapper.conf to
            // conf/wrapper_old.conf. A backup left by an earlier call is replaced. A name without a
            // dot makes substring(0, -1) throw, which is not an IOException and is not caught here.
            Files.copy(file.toPath(), Paths.get(file.getParent() + File.separator + file.getName().substring(0, file.getName().lastIndexOf('.')) + "_old" + file.getName().substring(file.getName().lastIndexOf('.'))), StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch (IOException ioException) {
            ioException.printStackTrace();
            return false;
        }
    }
	
	/**
	 * Backs up wrapper.conf, then rewrites it so that wrapper.java.classpath.1..n hold classPaths
	 * in order. Matching lines in range are replaced, matching lines beyond n are dropped, and
	 * missing indices are inserted through findInsertIndex. Example: classPaths [a.jar, b.jar] on
	 * a file with classpath.1=x and classpath.3=y gives classpath.1=a.jar, drops classpath.3 and
	 * adds classpath.2=b.jar at the end. Lines starting with "#" never match the anchored pattern
	 * and are kept.
	 */
	public static void updateWrapperClassPathParams(ArrayList<String> classPaths) {
	    try {
	        logger.info("Trying to update the classPaths in the wrapper");
	        String wrapperFilePath = PPMUtil.getProductHome() + File.separator + "conf" + File.separator + "wrapper.conf";
	        if (!PPMUtil.getFileBackup(wrapperFilePath)) {
	            logger.severe("Unable to backup the wrapper file. WrapperClassPathParams are not updated");
	            return;
	        }
	        StringBuilder contents = new StringBuilder();
	        BufferedReader input = new BufferedReader(new FileReader(wrapperFilePath));
	        String line = null;
	        Pattern pattern = Pattern.compile("^wrapper.java.classpath.(\\d+)=");
	        HashMap<Integer, Boolean> usedIndices = new HashMap<>();
	        // usedIndices starts false for 1..n and is set when a line for that index is
	        // rewritten.
	        for (int i = 1; i <= classPaths.size(); i++) {
	            usedIndices.put(i, false);
	        }

	        while ((line = input.readLine()) != null) {
	            Matcher matcher = pattern.matcher(line);
	            if (matcher.find()) {
	                int index = Integer.parseInt(matcher.group(1));
	                if (index >= 1 && index <= classPaths.size()) {
	                    line = "wrapper.java.classpath." + index + "=" + classPaths.get(index - 1);
	                    usedIndices.put(index, true);
	                } else {
	                    line = null;
	                }
	            }
	            if (line != null) {
	                contents.append(line).append(System.lineSeparator());
	            }
	        }
	        input.close();
	        // A missing index goes after a line already containing its exact text, such as a
	        // commented-out entry, and otherwise at the end; indices appended at the end keep
	        // ascending order.
	        for (int i = 1; i <= classPaths.size(); i++) {
	            if (!usedIndices.get(i)) {
	                int insertIndex = findInsertIndex(contents, i);
	                contents.insert(insertIndex, "wrapper.java.classpath." + i + "=" + classPaths.get(i - 1) + System.lineSeparator());
	            }
	        }
	        // The false flag truncates the file before the new contents are written.
	        FileWriter writer = new FileWriter(wrapperFilePath, false);
	        writer.write(contents.toString());
	        writer.close();
	        logger.info("Successfully updated the classPaths in the wrapper");
	    } catch (Exception e) {
	        logger.severe("Exception while trying to update the classPaths in the wrapper");
	    }
	}

	/**
	 * Returns the start of the line after the first occurrence of
	 * "wrapper.java.classpath.<index>=" in contents, or contents.length() when it is absent. Every
	 * line in contents ends with a separator, so the search after a match always finds one.
	 */
	private static int findInsertIndex(StringBuilder contents, int index) {
	    String patternString = "wrapper.java.classpath." + index + "=";
	    int insertIndex = contents.indexOf(patternString);
	    if (insertIndex == -1) {
	        return contents.length();
	    } else {
	        return contents.indexOf(System.lineSeparator(), insertIndex) + System.lineSeparator().length();
	    }
	}
	
	/**
	 * Rewrites wrapper.conf, replacing oldParamValue with newParamValue as plain text in the first
	 * line where the regex eventParam is found anywhere. Later lines are copied unchanged even if
	 * they also match. If that first line lacks oldParamValue it stays as it is and no other line
	 * is tried. No backup is taken.
	 */
	public static void updateWrapperEventParam(String eventParam,String oldParamValue,String newParamValue)
	{
		try {
			logger.log(Level.INFO,"Updating wrapper conf Event param ::" + " "+ eventParam + "-Old Param Value::" + oldParamValue + ", New Param Value::" + newParamValue);
	    	String wrapper_path = getProductHome() + File.separator + "conf" + File.separator + "wrapper.conf";
	    	StringBuilder contents = new StringBuilder();
	        BufferedReader input = new BufferedReader(new FileReader(wrapper_path));
	        String line =  null;
	        // Only two states are used: searching, and done after the first match.
	        final int START_READING = 0, END_OF_PARAMS = 2;
	        int firstState = START_READING;
	        Pattern pattern = Pattern.compile(eventParam);  
	        while ((line = input.readLine()) != null) {
	        	if(firstState != END_OF_PARAMS) {
		        	Matcher matcher = pattern.matcher(line);
		        	if(matcher.find())
		        	{
	        			firstState =END_OF_PARAMS;
	        			line = line.replace(oldParamValue, newParamValue);
		        	}
	        	}
    			contents.append(line);
  	        	contents.append(System.getProperty("line.separator"));
	        }
	        String wrapperContent = contents.toString();
	        File file  =new File(wrapper_path);
	        FileWriter writers = new FileWriter(file, false);
	        writers.write(wrapperContent);
	        writers.flush();
	        if(writers!=null) {
	        	writers.close();
	        }
	        if(input!= null) {
	        	input.close();
	        }	
		}catch(Exception e) {
			logger.log(Level.INFO,"Exception occurred while updating wrapper conf...",e);
		}
	        
	}
    /**
     * Adds or updates a wrapper.java.additional.N entry whose text after '=' starts with
     * paramName, skipping lines that start with "#". In the first run of additional lines, a
     * matching entry has oldParamValue replaced by newParamValue. If none matches, a new entry is
     * inserted before the first non-comment, non-additional line after the run, with N one above
     * the highest seen. Example: entries 1 to 3 followed by a blank line give
     * "wrapper.java.additional.4=name=value" before the blank line.
     */
    public static void updateWrapperAdditionalParams(String paramName, String oldParamValue, String newParamValue) {
        try {
            logger.info(String.format("Trying to add wrapper.additional param (name oldValue newValue) '%s' '%s' '%s'", paramName, oldParamValue, newParamValue));
            String wrapper_path = getProductHome() + File.separator + "conf" + File.separator + "wrapper.conf";
            StringBuilder contents = new StringBuilder();
            BufferedReader input = new BufferedReader(new FileReader(wrapper_path));
            String line = null;
            final int START_READING = 0, FOUND_PARMS = 1, END_OF_PARAMS = 2;
            int state = START_READING;
            Pattern pattern = Pattern.compile("^wrapper.java.additional.(\\d+)=");
            // paramName is joined into the regex as is, so characters such as '.' act as regex
            // symbols.
            Pattern smtp_ssl_pattern = Pattern.compile("^wrapper.java.additional.(\\d+)=" + paramName);
            int maxVal = 0;
            while ((line = input.readLine()) != null) {
                if (state != END_OF_PARAMS && !line.startsWith("#")) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        int value = Integer.parseInt(matcher.group(1));
                        maxVal = (maxVal > value) ? maxVal : value;
                        state = FOUND_PARMS;
                        Matcher smtp_ssl_matcher = smtp_ssl_pattern.matcher(line);
                        if(smtp_ssl_matcher.find()) {
                        	state = END_OF_PARAMS;
                        	line = line.replace(oldParamValue, newParamValue);
                        }
                    } else if (state == FOUND_PARMS) {
                        // Reaching here means the run of additional lines just ended without the
                        // param, so the new entry goes in before the current line, which is
                        // appended after it; when the run ends the file, no such line comes and
                        // nothing is inserted.
                        state = END_OF_PARAMS;
                        maxVal++;
                        contents.append("wrapper.java.additional."+ maxVal +"=" + String.format("%s=%s", paramName, newParamValue));
                        contents.append(System.getProperty("line.separator"));
                    }
                }
                contents.append(line);
                contents.append(System.getProperty("line.separator"));
            }
            String wrapperContent = contents.toString();
            File file = new File(wrapper_path);
            FileWriter writers = new FileWriter(file, false);
            writers.write(wrapperContent);
            writers.flush();
            if (writers != null) {
                writers.close();
            }
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, String.format("Exception while trying to add wrapper.additional param (name oldValue newValue) '%s' '%s' '%s'", paramName, oldParamValue, newParamValue), e);
        }
    }
    /**
     * In the first line beginning with wrapper.event.jvm_prelaunch.command.argv.1=, replaces the
     * text ..\bin\jreCorrector.bat with ..\bin\WrapperPreLaunch.bat. All other lines are copied
     * unchanged, and wrapper.conf is rewritten in full.
     */
    public static void updateWrapperJvmPreLaunch(String oldParamValue,String newParamValue) {
        try {
            logger.info(String.format("Trying to add wrapper.jvm_prelaunch param (oldValue newValue)'%s' '%s'", oldParamValue, newParamValue));
            String wrapper_path = getProductHome() + File.separator + "conf" + File.separator + "wrapper.conf";
            StringBuilder contents = new StringBuilder();
            BufferedReader input = new BufferedReader(new FileReader(wrapper_path));
            String line = null;
            final int START_READING = 0, END_OF_PARAMS = 2;
            int state = START_READING;
            Pattern preLaunch = Pattern.compile("^wrapper.event.jvm_prelaunch.command.argv.1=");
            while ((line = input.readLine()) != null) {
                if (state != END_OF_PARAMS) {
                    Matcher matcher = preLaunch.matcher(line);
                    if(matcher.find()) {
                    	state = END_OF_PARAMS;
                    	line = line.replace("..\\bin\\jreCorrector.bat", "..\\bin\\WrapperPreLaunch.bat");
                    }
                }
                contents.append(line);
                contents.append(System.getProperty("line.separator"));
            }
            String wrapperContent = contents.toString();
            File file = new File(wrapper_path);
            FileWriter writers = new FileWriter(file, false);
            writers.write(wrapperContent);
            writers.flush();
            if (writers != null) {
                writers.close();
            }
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, String.format("Exception while trying to add wrapper.additional param (oldValue newValue) '%s' '%s'",oldParamValue, newParamValue), e);
        }
    }
    /**
     * With oldParam set, replaces the first whole line equal to it, ignoring case, with newParam
     * and rewrites the file; with no such line the file is rewritten with the same lines. With
     * oldParam null, appends a line separator and newParam, so newParam starts a new line but the
     * file then ends without a separator.
     */
    public static void addOrUpdateWrapperParams(String newParam,String oldParam) {
        try {
            logger.info(String.format("Trying to add/update wrapper  params (newParam oldParam) '%s' '%s'", newParam, oldParam));
            Path path = Paths.get(getProductHome()+File.separator+"conf"+File.separator+"wrapper.conf");
            if(oldParam!=null) {
                List<String> fileContent = new ArrayList<>((Files.readAllLines(path)));
                for (int i=0;i<fileContent.size();i++) {
                    if (fileContent.get(i).equalsIgnoreCase(oldParam)) {
                        fileContent.set(i,newParam);
                        break;
                    }
                }
                // Files.write with a list of lines writes each line followed by the platform line
                // separator.
                Files.write(path, fileContent);
                logger.info(String.format("Updated the values in wrapper params"));
            } else {
                String newLine = System.lineSeparator()+ newParam;
                Files.write(path, newLine.getBytes(), StandardOpenOption.APPEND);
                logger.info(String.format("Added the new values in wrapper params"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, String.format("Exception while trying to addOrUpdateWrapperParams param ( newValue oldValue) '%s' '%s'",newParam,oldParam), e);
        }
    }
    /**
     * Edits url-pattern entries under web-resource-collection elements in conf/web.xml. With
     * ifPresentDelete, removes every url-pattern whose text equals one of resources, ignoring
     * case, and always writes the file. Otherwise it finds the first collection whose
     * web-resource-name equals resourceName and appends one url-pattern per resource. Ones already
     * present are skipped only when checkPresentAndUpdate is set. It then writes and returns, and
     * leaves the file untouched when no collection matches. DTD loading and external entities are
     * switched off before parsing.
     */
    public static void addUrlPatterns(List<String> resources,String resourceName,boolean checkPresentAndUpdate,boolean ifPresentDelete) {
        try{
            String  xmlPath = getProductHome() + File.separator + "conf" + File.separator + "web.xml";
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setValidating(false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder documentBuilder = docFactory.newDocumentBuilder();
            Document doc = documentBuilder.parse(new File(xmlPath));
            Element rootElement = doc.getDocumentElement();
            NodeList webRescourceCollection = rootElement.getElementsByTagName("web-resource-collection");
            int webRscLength = webRescourceCollection.getLength();
            for (int itr = 0; itr < webRscLength; itr++){
                // Fetching the element again by index gives the same node as
                // webRescourceCollection.item(itr).
                Node childNode = rootElement.getElementsByTagName("web-resource-collection").item(itr);
                NodeList list = childNode.getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    Node node = list.item(i);
                    if(ifPresentDelete){
                        for(String resource : resources){
                            if(node.getNodeName().equalsIgnoreCase("url-pattern") && node.getTextContent().equalsIgnoreCase(resource)){
                                childNode.removeChild(node);
                            }
                        }
                    }else {
                        // Without checkPresentAndUpdate the set stays empty, so a resource already
                        // listed is added a second time.
                        Set<String> alreadyPresentPatterns = new HashSet<>();
                        if(checkPresentAndUpdate){alreadyPresentPatterns=getTextContents(childNode,"url-pattern");}
                        if(node.getNodeName().equalsIgnoreCase("web-resource-name") && node.getTextContent().equalsIgnoreCase(resourceName)){
                            for(String resource : resources){
                                if(!alreadyPresentPatterns.contains(resource)) {
                                    Element urlpattern = doc.createElement("url-pattern");
                                    urlpattern.setTextContent(resource);
                                    childNode.appendChild(urlpattern);
                                }
                            }
                            writeToFile(rootElement,xmlPath);
                            return;
                        }
                    }
                }
            }
            // In add mode, reaching here means no collection had the name, so the file is left as
            // it was.
            if(!ifPresentDelete){return;}
            writeToFile(rootElement,xmlPath);
        }catch (Exception e){
            logger.log(Level.INFO,"Exception in addingURLPatterns",e);
        }
    }

    /**
     * Collects the text of node's direct children whose name equals nodeName, ignoring case, e.g.
     * the url-pattern values of one collection.
     */
    private static Set<String> getTextContents(Node node, String nodeName) {
        Set<String> result = new HashSet<>();
        NodeList list = node.getChildNodes();
        for(int i=0;i<list.getLength();i++){
            Node node1 = list.item(i);
            if(node1.getNodeName().equalsIgnoreCase(nodeName)){
                result.add(node1.getTextContent());
            }
        }
        return result;
    }
    /**
     * Serializes rootElement with indentation over filePath, replacing the whole file; failures
     * only print a stack trace, so callers cannot tell whether the write happened.
     */
    protected static void writeToFile(Element rootElement,String filePath){
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer trans = factory.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource domSource = new DOMSource(rootElement);
            FileWriter writer = new FileWriter(new File(filePath));
            StreamResult streamResult = new StreamResult(writer);
            trans.transform(domSource, streamResult);
            if (writer != null) {
                writer.flush();
                writer.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Sets IS_MANDATORY on column rows in one UPDATE joined to O365Reports. A row matches when its
     * report's PARENT_REPORT_NAME is in reportNames and its column and table names are each in
     * their lists. The lists are matched independently, not as pairs, so columns [A,B] with tables
     * [T1,T2] also match A in T2. With value false only IS_MANDATORY changes.
     */
    public static void changeMandatoryColumnsForSavedReports(String[] reportNames,String[] columnNames, String[] tableNames, boolean value) {
        try{
            Criteria criteria = new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportNames, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), columnNames, QueryConstants.IN));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableNames, QueryConstants.IN));
            UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportColumnDetails");
            updateQuery.addJoin(new Join("O365ReportColumnDetails", "O365Reports", new String[] {REPORT_ID},new String[] {REPORT_ID},Join.INNER_JOIN));
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("IS_MANDATORY", value);
            // If the saved report columns are mandatory, make them visible and not hidden
            if(value){
            	updateQuery.setUpdateColumn("IS_VISIBLE", true);
            	updateQuery.setUpdateColumn("IS_HIDDEN", false);
            }
            DataAccess.update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected error occurred while executing changeMandatoryColumnsForSavedReports for report "+ reportNames,e);
        }
    }
    /**
     * Hides the matched columns of reports whose PARENT_REPORT_NAME is in reportNames with one
     * joined UPDATE. It sets IS_HIDDEN and clears IS_VISIBLE, SORT_ENABLED, IS_SEARCH_COLUMN and
     * IS_MANDATORY. Column and table names are matched as independent lists, as in
     * changeMandatoryColumnsForSavedReports.
     */
    public static void hideReportColumnsForSavedReport(String[] reportNames,String[] columnNames, String[] tableNames) {
        try{
            Criteria criteria = new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportNames, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), columnNames, QueryConstants.IN));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableNames, QueryConstants.IN));
            UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportColumnDetails");
            updateQuery.addJoin(new Join("O365ReportColumnDetails", "O365Reports", new String[] {REPORT_ID},new String[] {REPORT_ID},Join.INNER_JOIN));
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("IS_HIDDEN", true);
            updateQuery.setUpdateColumn("IS_VISIBLE", false);
            updateQuery.setUpdateColumn("SORT_ENABLED", false);
            updateQuery.setUpdateColumn("IS_SEARCH_COLUMN", false);
            updateQuery.setUpdateColumn("IS_MANDATORY", false);
            DataAccess.update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected error occurred while executing hideReportColumnsForSavedReport for report "+ reportNames,e);
        }
    }
    /**
     * For every O365RestAPIDetails row, appends roleTemplates to the DIRECTORY_ROLES_TO_UPDATE
     * array in EXTENDED_PROPERTIES, or stores roleTemplates as the array when none exists. Entries
     * already present are appended again: existing ["r1"] plus ["r1","r2"] gives ["r1","r1","r2"].
     * A null EXTENDED_PROPERTIES starts from an empty object. Only DataAccessException is caught,
     * so a JSON parse error reaches the caller.
     */
    public static void updateAppRole(JSONArray roleTemplates){
        try{
        	DataObject dataObject = DataAccess.get("O365RestAPIDetails",(Criteria)null);
        	if(!dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("O365RestAPIDetails");
                while(rows.hasNext()) {
                	Row row = rows.next();
                	String extendedProperties = (String) row.get("EXTENDED_PROPERTIES");
                	JSONObject extProps;
                	JSONArray rolesToUpdate = roleTemplates;
                	if (extendedProperties != null) {
                        extProps = new JSONObject(extendedProperties);
                        if(extProps.has("DIRECTORY_ROLES_TO_UPDATE")) {
                        	JSONArray existingRolesToUpdate = extProps.getJSONArray("DIRECTORY_ROLES_TO_UPDATE");
                			for(int itr = 0; itr < roleTemplates.length(); itr++) {
                				existingRolesToUpdate.put(roleTemplates.get(itr));
                			}
                			rolesToUpdate = existingRolesToUpdate;
                        }
                    } else {
                        extProps = new JSONObject();
                    }
                	extProps.put("DIRECTORY_ROLES_TO_UPDATE", rolesToUpdate);

                	row.set("EXTENDED_PROPERTIES", extProps.toString());
                	dataObject.updateRow(row);
                }
                DataAccess.update(dataObject);
        	}
		}catch(DataAccessException e){
			logger.log(Level.WARNING, "Error in updateAppRole: ", e);
		}
    }
    
    public static void updateCustomReportisHTML(String categoryName,Boolean isHTML) // this function is updating the ishtml value in the ColumnConfiguration table for custom reports.
    {
    	try {
    		
    		// The update reaches ColumnConfiguration from AUDCategories through ReportCVMapping
    		// and AUDReportConfig. In one statement it changes only columns of reports with
    		// IS_DEFAULT false in the category named categoryName.
    		UpdateQuery updateQuery = new UpdateQueryImpl("ColumnConfiguration");
    		
    		Join ColJoin = new Join("ColumnConfiguration", "ReportCVMapping", new String[]{"CV_ID"}, new String[]{"CV_ID"}, Join.INNER_JOIN);
    		Join reportJoin = new Join("ReportCVMapping", "AUDReportConfig", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
    		Join categoryJoin = new Join("AUDReportConfig", "AUDCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN);
    		
    		Criteria criteria = new Criteria(Column.getColumn("AUDReportConfig", "IS_DEFAULT"),false,QueryConstants.EQUAL);
    		Criteria criteria1 = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_NAME"),categoryName,QueryConstants.EQUAL);
    		    		    		
    		updateQuery.addJoin(ColJoin);
    		updateQuery.addJoin(reportJoin);
    		updateQuery.addJoin(categoryJoin);
    		updateQuery.setCriteria(criteria.and(criteria1));
    		updateQuery.setUpdateColumn("ISHTML", isHTML);
    		 
    		DataAccess.update(updateQuery);
    		
		} catch (Exception e) {
			logger.log(Level.INFO, "insertSavedReportHiddenFilters() -> ", e);
		}
    	   	    	
    }

    /**
     * Migrates the JRE through JREUpdater when sun.arch.data.model is "64" and
     * JREUpdater.isJREUpdated reports the running java.version against prop's expected_version as
     * not updated. expected_version defaults to the running version. The non-short-circuit & calls
     * isJREUpdated on every architecture. A null architecture property makes equals throw, which
     * the catch logs.
     */
    protected static void upgradeJRE(Properties prop) {
        FileWriter writer = null;
        BufferedReader input = null;

        try {
            String existingVersion = System.getProperty("java.version"); //NO I18N
            logger.log(Level.INFO, "Existing JRE version : {0}", existingVersion); //NO I18N
            String expectedVersion = prop.getProperty("expected_version", existingVersion);
            logger.log(Level.INFO, "Expected JRE version : {0}", expectedVersion); //NO I18N

            String processorArchitecture = System.getProperty("sun.arch.data.model");
            logger.log(Level.INFO, "processorArchitecture : {0}", processorArchitecture); //NO I18N

            logger.log(Level.INFO, "isJREUpdated : {0}", JREUpdater.isJREUpdated(existingVersion, expectedVersion)); //NO I18N

            // Migrate the JRE only on 64 bit architecture when it is older than the expected version
            if((processorArchitecture.equals("64") & !JREUpdater.isJREUpdated(existingVersion, expectedVersion)) ){ //NO I18N
                // prop is the caller's object and is changed in place: ZIP_PATH_64 points at
                // jre_64.zip in the product home, and COPY_SMARTCARD_CACERTS is "true" by the time
                // migrateJRE reads it.
                prop.put("ZIP_PATH_64", getProductHome() + File.separator + "jre_64.zip");

                prop.put("COPY_SMARTCARD_CACERTS", "true");

                JREUpdater.migrateJRE(prop);

              } else if (processorArchitecture.equals("64")) { //NO I18N
                logger.log(Level.INFO, "Skipping JRE upgrade as product is already using expected version");
            } else {
                logger.log(Level.INFO, "Skipping JRE upgrade as product is 32 bit Architecture");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Post processor -> upgradeJRE :: ", e);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Post processor -> upgradeJRE - finally Block :: ", e);
            }
        }

    }

    /**
     * Copies srcFile over destFile with commons-io FileUtils.copyFile and returns false on any
     * exception, logging only the file name without the exception.
     */
    protected static boolean copyFile(File srcFile, File destFile) {
        boolean result = true;
        try {
            FileUtils.copyFile(srcFile, destFile);
        } catch (Exception ex) {
            logger.log(Level.INFO, "File not copied : " + srcFile.getName());
            result = false;
        }
        return result;
    }

    /**
     * Works like insertSavedReportHiddenFilters, but keys and values are arrays used directly, and
     * existing filters are updated instead of duplicated. All hidden filters of the matched saved
     * reports are loaded into dObj. A copied parent filter is updated there when reportFiltersDO
     * already holds a filter with that COMPONENT_NAME for the saved report on a requested column,
     * and added otherwise. dObj is written with one DataAccess.update.
     */
    public static void addOrUpdateSavedReportHiddenFilters(HashMap<String[], String[]> reportNamesVsColumns) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
            selectQuery.addJoin(new Join("O365Reports", "O365ReportColumnDetails", new String[]{REPORT_ID}, new String[]{REPORT_ID}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("O365ReportColumnDetails", "O365ReportHiddenFilters", new String[]{COLUMN_ID}, new String[]{COLUMN_ID}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportHiddenFilters", "*"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", REPORT_ID));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "IS_SAVED_REPORT"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", COLUMN_ID));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", REPORT_ID));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
            Criteria columnCrit = null;
            // Keys are String[] objects, which hash by identity, so the map is only iterated; a
            // lookup with a different array of equal contents would not find an entry.
            for (Map.Entry<String[], String[]> entry : reportNamesVsColumns.entrySet()) {
                Criteria reportNameCrit = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), entry.getKey(), QueryConstants.IN);
                reportNameCrit = reportNameCrit.or(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), entry.getKey(), QueryConstants.IN));
                columnCrit = DBUtil.orCriteria(columnCrit, new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), entry.getValue(), QueryConstants.IN).and(reportNameCrit));
            }
            selectQuery.setCriteria(columnCrit);
            DataObject reportFiltersDO = DataAccess.get(selectQuery);
            HashMap parentVsChildColIdMap = new HashMap();
            Iterator<Row> savedReports = reportFiltersDO.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true,QueryConstants.EQUAL));
            Set<Long> savedReportIDs = new HashSet<>();
            while (savedReports.hasNext()) {
                Row savedReport = savedReports.next();
                Long savedReportId =(Long) savedReport.get(REPORT_ID);
                savedReportIDs.add(savedReportId);
                Iterator<Row> ParentReportColumnDetails = reportFiltersDO.getRows("O365ReportColumnDetails", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), savedReport.get("PARENT_REPORT_NAME"), QueryConstants.EQUAL));
                while (ParentReportColumnDetails.hasNext()) {
                    Row ParentColumnDetail = ParentReportColumnDetails.next();
                    Criteria matchingColCrit = new Criteria(Column.getColumn("O365ReportColumnDetails", REPORT_ID), savedReportId, QueryConstants.EQUAL).and(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"), ParentColumnDetail.get("RESULT_COLUMN_NAME"), QueryConstants.EQUAL);
                    Row matchingColRow = reportFiltersDO.getRow("O365ReportColumnDetails", matchingColCrit);
                    parentVsChildColIdMap.put((ParentColumnDetail.get(COLUMN_ID)) + "_" + savedReportId, matchingColRow.get(COLUMN_ID));
                }
            }
            // Skipped when no saved report matched, so no IN query with an empty list is issued.
            if(!savedReportIDs.isEmpty()) {
            savedReports = reportFiltersDO.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL));
            DataObject dObj = DataAccess.get("O365ReportHiddenFilters", new Criteria(Column.getColumn("O365ReportHiddenFilters",REPORT_ID), savedReportIDs.toArray(), QueryConstants.IN));
            while (savedReports.hasNext()) {
                Row savedReport = savedReports.next();
                Object savedReportId = savedReport.get(REPORT_ID);
                Iterator<Row> ParentReportFilterRows = reportFiltersDO.getRows("O365ReportHiddenFilters", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), savedReport.get("PARENT_REPORT_NAME"), QueryConstants.EQUAL));
                while (ParentReportFilterRows.hasNext()) {
                    Row reportFilterRow = (Row) ParentReportFilterRows.next().clone();
                    reportFilterRow.set(REPORT_ID, savedReportId);
                    reportFilterRow.set(COLUMN_ID, parentVsChildColIdMap.get((reportFilterRow.get(COLUMN_ID)) + "_" + savedReportId));
                    String componentName=(String) reportFilterRow.get("COMPONENT_NAME");
                    Row existingFilter=reportFiltersDO.getRow("O365ReportHiddenFilters",new Criteria(Column.getColumn("O365ReportHiddenFilters",REPORT_ID),savedReportId,QueryConstants.EQUAL).and(Column.getColumn("O365ReportHiddenFilters","COMPONENT_NAME"), componentName, QueryConstants.EQUAL));
                    if(existingFilter == null) {
                    	dObj.addRow(reportFilterRow);
                    } else {	
                    	dObj.updateRow(reportFilterRow);
                    }
                }
            }
                DataAccess.update(dObj);
        }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "addOrUpdateSavedReportHiddenFilters() -> ", e);
        }
    }
	
    /**
     * For each named report that is not saved and has a DEPRECATION_STATUS other than 0, sets the
     * status from EXTENDED_PROPERTIES: 2 when it has ALTERNATE_REPORT_NAME, 3 otherwise. Status
     * and EXTENDED_PROPERTIES are copied onto its saved reports. Reports with HAS_GRAPH are
     * collected, and graph models linked to them through O365GraphModelsVsReports get
     * IS_DEPRECATED in one joined UPDATE. Report rows are written first, and the graph update runs
     * only when the list is non-empty.
     */
    public static void updateDeprecatedReportsAndGraphs(String[] reportNames) {
		logger.log(Level.INFO,"Entering updateDeprecatedReports");
		try {
			ArrayList<String> graphReportList = new ArrayList<String>();
			Criteria reportNameCriteria = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), reportNames, QueryConstants.IN);
			reportNameCriteria = reportNameCriteria.or(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportNames, QueryConstants.IN));
			Criteria deprecationCriteria = new Criteria(Column.getColumn("O365Reports", "DEPRECATION_STATUS"), 0, QueryConstants.NOT_EQUAL);
			DataObject dataObject = DataAccess.get("O365Reports", reportNameCriteria);
			Iterator<Row> rows = dataObject.getRows("O365Reports", deprecationCriteria.and(new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), false, QueryConstants.EQUAL)));
			while (rows.hasNext()) {
				Row row = rows.next();
				// HAS_GRAPH is unboxed, so a null value throws, and since the writes come after
				// the loop nothing is stored.
				if ((Boolean) row.get("HAS_GRAPH")) {
					graphReportList.add((String) row.get("REPORT_NAME"));
				}
				// A null EXTENDED_PROPERTIES leaves the loaded status as it is, and the saved
				// reports still receive that status.
				if (row.get("EXTENDED_PROPERTIES") != null) {
					JSONObject extendedProperties = new JSONObject((String) row.get("EXTENDED_PROPERTIES"));
					row.set("DEPRECATION_STATUS", extendedProperties.has("ALTERNATE_REPORT_NAME") ? 2 : 3);
					dataObject.updateRow(row);
				}
				Iterator<Row> savedReports = dataObject.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), (String) row.get("REPORT_NAME"), QueryConstants.EQUAL));
				while (savedReports.hasNext()) {
					Row r = savedReports.next();
					// The cast unboxes an Integer, so DEPRECATION_STATUS must hold one.
					r.set("DEPRECATION_STATUS", (int) row.get("DEPRECATION_STATUS"));
					r.set("EXTENDED_PROPERTIES", (String) row.get("EXTENDED_PROPERTIES"));
					dataObject.updateRow(r);
				}
			}
			DataAccess.update(dataObject);
			if (graphReportList.size() > 0) {
				UpdateQuery updateQuery = new UpdateQueryImpl("O365GraphModels");
				updateQuery.addJoin(new Join("O365GraphModels", "O365GraphModelsVsReports", new String[] { "GRAPH_MODEL_ID" }, new String[] { "GRAPH_MODEL_ID" }, Join.INNER_JOIN));
				updateQuery.addJoin(new Join("O365GraphModelsVsReports", "O365Reports", new String[] { REPORT_ID }, new String[] { REPORT_ID }, Join.INNER_JOIN));
				Criteria updateCriteria = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), graphReportList.toArray(), QueryConstants.IN);
				updateQuery.setCriteria(updateCriteria);
				updateQuery.setUpdateColumn("IS_DEPRECATED", true);
				DataAccess.update(updateQuery);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Unexpected Error in updateDeprecatedReports ", e);
		}
		logger.log(Level.INFO,"Exiting updateDeprecatedReports");
	}
    /**
     * Replaces saved reports' UI components of componentType with copies of their parent's. The
     * type filter sits in the WHERE clause, so only columns that already carry a component of that
     * type load, on parent and saved report alike. Each saved report's loaded components are
     * deleted, and the parent's are cloned with REPORT_ID and COLUMN_ID remapped through the
     * "parentColumnId_savedReportId" map. Deletions are written before the copies are added, so
     * new rows never meet the old ones.
     */
    public static void addOrUpdateUIComponentForSavedReports(HashMap<String, String> reportNamesVsColumns,String componentType) {
        try {
        	logger.log(Level.INFO,"Going to update UIComponentForSavedReports");
            DataObject writableDO = new WritableDataObject();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
            selectQuery.addJoin(new Join("O365Reports", "O365ReportColumnDetails", new String[]{REPORT_ID}, new String[]{REPORT_ID}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("O365ReportColumnDetails", "O365ReportUIComponents", new String[]{COLUMN_ID}, new String[]{COLUMN_ID}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportUIComponents", "*"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "REPORT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", REPORT_ID));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "IS_SAVED_REPORT"));
            selectQuery.addSelectColumn(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", COLUMN_ID));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", REPORT_ID));
            selectQuery.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
            Criteria componentTypeCriteria = new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_TYPE"),componentType,QueryConstants.EQUAL);
            Criteria criteria = null;
            for (Map.Entry<String, String> entry : reportNamesVsColumns.entrySet()) {
                Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), entry.getKey().split(","), QueryConstants.IN);
                c = c.or(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), entry.getKey().split(","), QueryConstants.IN));
                c = c.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"),entry.getValue().split(","), QueryConstants.IN));
                criteria = DBUtil.orCriteria(criteria, c);
            }
            criteria = DBUtil.andCriteria(criteria, componentTypeCriteria);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = DataAccess.get(selectQuery);
            HashMap parentVsChildColIdMap = new HashMap();
            Iterator<Row> savedReports = dataObject.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true,QueryConstants.EQUAL));
            while (savedReports.hasNext()) {
                Row savedReport = savedReports.next();
                Object savedReportId = savedReport.get(REPORT_ID);
                Iterator<Row> parentReportColumDetails = dataObject.getRows("O365ReportColumnDetails", new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"),savedReport.get("PARENT_REPORT_NAME"), QueryConstants.EQUAL));
                while (parentReportColumDetails.hasNext()) {
                    Row parentReportColumDetail = parentReportColumDetails.next();
                    Criteria savedReportcolumncriteria =new Criteria(Column.getColumn("O365ReportColumnDetails", REPORT_ID), savedReportId, QueryConstants.EQUAL);
                    savedReportcolumncriteria=savedReportcolumncriteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"),parentReportColumDetail.get("RESULT_COLUMN_NAME"),QueryConstants.EQUAL));
                    // Each parent column needs a loaded same-named column on the saved report;
                    // without one the get on the next line throws and the method ends before any
                    // write.
                    Row savedReportColumDetail =dataObject.getRow("O365ReportColumnDetails", savedReportcolumncriteria);
                    parentVsChildColIdMap.put((parentReportColumDetail.get(COLUMN_ID)) + "_" + savedReportId,savedReportColumDetail.get(COLUMN_ID));
                }
            }
            savedReports = dataObject.getRows("O365Reports", new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"),true,QueryConstants.EQUAL));
            while (savedReports.hasNext()) {
                Row savedReport = savedReports.next();
                Object savedReportId = savedReport.get(REPORT_ID);
                // Only components held in dataObject are deleted, those of componentType on the
                // requested columns; the saved report's other components stay.
                Criteria delCrit =new Criteria(Column.getColumn("O365ReportUIComponents",REPORT_ID), savedReportId, QueryConstants.EQUAL);
                dataObject.deleteRows("O365ReportUIComponents",delCrit);
                Iterator<Row>parentReportUIComponents= dataObject.getRows("O365ReportUIComponents",new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"),savedReport.get("PARENT_REPORT_NAME"),QueryConstants.EQUAL));
                while (parentReportUIComponents.hasNext()) {
                    Row parentReportUIComponent = parentReportUIComponents.next();
                    Row savedReportUIComponent = (Row) parentReportUIComponent.clone();
                    savedReportUIComponent.set(REPORT_ID, savedReportId);
                    savedReportUIComponent.set(COLUMN_ID, parentVsChildColIdMap.get((parentReportUIComponent.get(COLUMN_ID)) + "_" + savedReportId));
                    writableDO.addRow(savedReportUIComponent);
                }
            }
                DataAccess.update(dataObject);
                DataAccess.add(writableDO);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while updating UI component for saved report", e);
        }
    }
    /**
     * Deletes every O365ReportHiddenFilters row with that COMPONENT_NAME in one DELETE, whichever
     * report it belongs to, parent or saved.
     */
    public static void removeSavedReportHiddenFilter(String componentName) {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365ReportHiddenFilters");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ReportHiddenFilters", "COMPONENT_NAME"), componentName, QueryConstants.EQUAL));
            DataAccess.delete(deleteQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected error in removeSavedReportHiddenFilter ", e);
        }
    }

    /**
     * Copies column detail rows found through UVHValues onto every saved report of reportName. The
     * columns are those whose COLUMN_ID equals a UVHValues GENVALUES with PATTERN in
     * columnUVHPattern, from whatever report they belong to. Each copy keeps every value except
     * COLUMN_ID and takes the saved report's REPORT_ID. With includeReportVsAttributes, an
     * O365ReportVsAttributes row with the column's ATTRIB_ID is added too. Example: two columns
     * and three saved reports add six column rows. Existing columns are not checked.
     */
    public static void addReportColumnForSavedReport(String reportName, String[] columnUVHPattern, boolean includeReportVsAttributes) {
        try {
            DataObject savedReportDo= DataAccess.get("O365Reports", new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), reportName, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL)));
            String reportColumnTable="O365ReportColumnDetails";
            SelectQuery sql = new SelectQueryImpl(Table.getTable(reportColumnTable));
            sql.addJoin(new Join(reportColumnTable, "UVHValues", new String[] { "COLUMN_ID" }, new String[] { "GENVALUES" },Join.INNER_JOIN));
            sql.setCriteria(new Criteria(Column.getColumn("UVHValues", "PATTERN"), columnUVHPattern, QueryConstants.IN));
            // A null table name with "*" selects every column of both joined tables.
            sql.addSelectColumn(Column.getColumn(null,"*"));
            DataObject object = DataAccess.get(sql);
            Iterator<Row> rows = object.getRows(reportColumnTable);
            WritableDataObject addDO = new WritableDataObject();
            while(rows.hasNext()) {
            	Row row = rows.next();
            	List<String> colNames = row.getColumns();

            	Iterator<Row> savedReportRows = savedReportDo.getRows("O365Reports");
            	while(savedReportRows.hasNext()) {
            		Row savedReportColumn = new Row(reportColumnTable);
            		Row savedReportRow = savedReportRows.next();
            		for(String colName : colNames) {
            			if(!(colName.equalsIgnoreCase(COLUMN_ID)  || colName.equalsIgnoreCase(REPORT_ID))) {
            				savedReportColumn.set(colName, row.get(colName));
            			}
            		}
            		savedReportColumn.set(REPORT_ID, savedReportRow.get(REPORT_ID));
            		addDO.addRow(savedReportColumn);
            		if(includeReportVsAttributes) {
            			Row reportVsAttrRow = new Row("O365ReportVsAttributes");
            			reportVsAttrRow.set(REPORT_ID, savedReportRow.get(REPORT_ID));
            			reportVsAttrRow.set("ATTRIB_ID", row.get("ATTRIB_ID"));
            			addDO.addRow(reportVsAttrRow);
            		}
            	}
            }
            DataAccess.add(addDO);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while adding new columns for saved reports :: Report Name :: " + reportName+ " UVH :: " + columnUVHPattern, e);
        }
    }

}
