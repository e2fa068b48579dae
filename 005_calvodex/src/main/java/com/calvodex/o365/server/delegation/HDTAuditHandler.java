/*
 * Records technician audit and activity entries, and reads them back as paged, localized JSON for
 * display and export. Writes go through updateHDDAudit, which stamps the time, inserts the main
 * row and, for audits, stores the parameter rows under the new AUDIT_ID. Reads go through
 * getHDDAudit, which picks the audit or activity table and builds a criteria tree from the date
 * range, search, filter and technician inputs using getDateTimeCriteria and getCriteria. It then
 * counts, pages and formats the rows, and attaches each audit's parameters from
 * getParameterDetails. The export provider calls getHDDAudit page after page until a page comes
 * back empty.
 */
package com.calvodex.o365.server.delegation;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.reports.ReportsActionHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class HDTAuditHandler {
    
    public static final Long ACCOUNT_VS_ROLE = 1L;
    public static final Long ACCOUNT_VS_DOMAINS = 2L;
    public static final Long IMPERSONATE_ADMIN = 3L;
    
    public static final Long TECHNICIAN = 1L;
    public static final Long ROLE = 2L;
    
    public static final Long MODIFIED = 1L;
    public static final Long CREATED = 2L;
    public static final Long DELETED = 3L;
    public static final Long ACTIVE = 4L;
    public static final Long DISABLED = 5L;
    
    public static final Long ACTIVITY_REPORT = 1L;
    public static final Long ACTIVITY_TASK = 2L;
    public static final Long ACTIVITY_AUDIT = 3L;
    public static final Long ACTIVITY_ALERT = 4L;
    public static final Long ACTIVITY_TENANT = 5L;
    public static final Long ACTIVITY_LOGIN = 6L;
    public static final Long ACTIVITY_SCHEDULED = 7L;
    
    public static final Long EXPORT = 1L;
    public static final Long SEND_MAIL = 2L;
    public static final Long GENERATE = 3L;
    public static final Long ACCESS = 4L;
    public static final Long EXCECUTE = 5L;
    public static final Long ADDED = 6L;
    public static final Long EDITED = 7L;
    public static final Long DELETE_ACTIVITY = 8L;
    public static final Long ENABLE = 9L;
    public static final Long DISABLE = 10L;
    public static final Long SCHEDULE = 11L;
    public static final Long LOGIN = 12L;
    
    /**
     * Table names for the two record kinds; updateHDDAudit and getHDDAudit choose the audit table
     * when their audit flag is true and the activity table otherwise.
     */
    public static final String TECHNICIAN_ACTIVITY= "O365HDTActivityDetails";
    public static final String TECHNICIAN_AUDIT= "ADSHDDAuditDetails";
    
    /**
     * Inserts one audit or activity record built from the given JSON and writes the generated key
     * back into that same object, so the caller sees AUDIT_ID or UNIQUE_ID after the call.
     */
    public static void updateHDDAudit (JSONObject object, Boolean isAudit) throws Exception
    {
    	// Fills in the logged-in user's login name only when the caller did not name a technician.
    	if(!object.has("TECHNICIAN_NAME")) {
    		object.put("TECHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
    	}
        String tableName;
        String pkColumn;
        if(isAudit) {
        	object.put("AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
        	tableName = TECHNICIAN_AUDIT;
        	pkColumn = "AUDIT_ID";
        }
        else {
        	tableName = TECHNICIAN_ACTIVITY;
        	pkColumn = "UNIQUE_ID";
        	object.put("ACTIVITY_TIME", new Timestamp(System.currentTimeMillis()));
        }
        // The parameter rows below read AUDIT_ID from this object, so the insert must come first
        // and its key must be stored here before updateHDDParams runs.
        object.put(pkColumn, CommonUtil.addJSONToTable(tableName, pkColumn, object));
        // Parameters are stored only for audits; AUDIT_PARAMS on an activity record is ignored.
        if(object.has("AUDIT_PARAMS") && isAudit) {
        	updateHDDParams(object);
        }
    }
    
    /**
     * Builds one ADSHDDAuditParameters row per entry of AUDIT_PARAMS and persists them together in
     * a single update; the audit object must already hold AUDIT_ID.
     */
    public static void updateHDDParams(JSONObject audit) throws Exception
    {
        JSONArray auditParams = audit.getJSONArray("AUDIT_PARAMS");
        WritableDataObject writableDo = new WritableDataObject();
        for (int i = 0; i < auditParams.length(); i++) 
        {
            JSONObject auditObject = auditParams.getJSONObject(i);
            Row row = new Row("ADSHDDAuditParameters");
            List<String> columns = row.getColumns();
            for (String col : columns) 
            {
                // Keys that do not match a column of the table are skipped, and columns absent
                // from the entry stay unset. Each value is read as a string and converted to the
                // column's declared type.
                if (auditObject.has(col)) 
                {
                    Object value = MetaDataUtil.convert(auditObject.getString(col), row.getColumnType(col));
                    row.set(col, value);
                }
            }
            // Set after the copy loop, so the parent's AUDIT_ID wins over any AUDIT_ID given
            // inside the entry.
            row.set("AUDIT_ID", audit.get("AUDIT_ID"));
            writableDo.addRow(row);
        }
        CommonUtil.getPersistence().update(writableDo);
    }
    /**
     * Builds a criteria on dateColumn shifted into the user's time zone. With both START_DATE and
     * END_DATE the shifted timestamp is compared against the two dates using constant; with only
     * START_DATE the shifted value is cast to a date and compared with the start date.
     */
    public static Criteria getDateTimeCriteria(JSONObject date, Column dateColumn, int constant) throws Exception
    {
        TimeZone userTimeZone = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId()).getTimeZone();
        final TimeZone serverTimeZone = TimeZone.getDefault();
        int rawOffset = userTimeZone.getRawOffset();
        final int serverRawOffset = serverTimeZone.getRawOffset();
        // Difference between the user's and the server's zone offsets in milliseconds. For a user
        // at +05:30 and a server at UTC this is 19800000, so hour becomes 5 and minute becomes 330
        // mod 60 = 30, then 30 + 300 = 330. Integer division and % both truncate toward zero, so a
        // -03:30 difference gives hour -3 and minute -30 - 180 = -210.
        rawOffset -= serverRawOffset;
        int hour = rawOffset/(3600 * 1000);
        int minute = (rawOffset/(60 * 1000)) % 60;
        minute += hour * 60;
        // DATEADD moves the stored value by that many minutes, so comparisons happen in the user's
        // local time.
        final Function function = Column.createFunction("DATEADD", new Object[]{dateColumn, new Function.ReservedParameter(""+minute), new Function.ReservedParameter("minute")});
        function.setType(Types.TIMESTAMP);
        Criteria c;
        final Date startDate = ReportsActionHandler.getUTCDate(date.getLong("START_DATE"));
		if(date.has("END_DATE")) {
            Date endDate = ReportsActionHandler.getUTCDate(date.getLong("END_DATE"));
            c = new Criteria(function, new Date[]{startDate, endDate}, constant);
        }
        else {
        	// range-type constants make no sense for a single date, compare for equality instead
        	if(constant == Criteria.BETWEEN || constant == Criteria.NOT_BETWEEN || constant == Criteria.IN || constant == Criteria.NOT_IN) {
				constant = Criteria.EQUAL;
        	}
            // Casting to DATE drops the time part, so a single date matches every record on that
            // local day.
            final Function dateFunction = Column.createFunction("CAST", new Object[] {function, new Function.ReservedParameter("DATE")});
            dateFunction.setType(Types.DATE);
			c = new Criteria(dateFunction, startDate, constant);
        }
        return c;
    }
    
    /**
     * Folds the filter entries left to right into one criteria and returns null for an empty
     * array. The first entry starts the tree; each later entry is ANDed when FILTER_CONDITION is
     * absent or 0, and ORed otherwise. Entries A, B (condition 1) and C (condition 0) therefore
     * give (A or B) and C.
     */
    public static Criteria getCriteria(JSONArray filter) throws Exception {
        Criteria c = null;
        for (int i = 0; i < filter.length(); i++) {
            final JSONObject obj = filter.getJSONObject(i);
            Criteria localCrit = null;
            if(obj.has("DATE_TIME")) {
            	final JSONObject dateObj = obj.getJSONObject("DATE_TIME");
            	final Column dateColumn = Column.getColumn(obj.getString("TABLE_NAME"), obj.getString("COLUMN_NAME"));
            	// Date entries always use a range comparison; the DATE_TIME object supplies
            	// START_DATE and, optionally, END_DATE.
            	localCrit = getDateTimeCriteria(dateObj, dateColumn, Criteria.BETWEEN);
            }
	        else {
	            // A missing FILTER_VALUE becomes an empty string; QUERY_CONSTANT is required.
	            localCrit = new Criteria(Column.getColumn(obj.getString("TABLE_NAME"), obj.getString("COLUMN_NAME")), obj.optString("FILTER_VALUE"), obj.getInt("QUERY_CONSTANT"), false);
			}
            if (c == null) {
                c = localCrit;
            }
            else if (obj.optInt("FILTER_CONDITION", 0) == 0) {
                c = c.and(localCrit);
            }
            else {
                c = c.or(localCrit);
            }
        }
        return c;
    }
    
    /**
     * Returns one page of audit or activity records plus navigation counts and column settings.
     * START_DATE, END_DATE and TABLE_NAME are required. Any failure is printed and rethrown, and
     * the connection and dataset are closed either way.
     */
    public static JSONObject getHDDAudit(final JSONObject requestDetails) throws Exception
    {
        JSONObject dataModel = new JSONObject();
        RelationalAPI relationalAPI = null;
        DataSet dataset = null;
        Connection connection = null;
        try
        {
        	final String tableName = requestDetails.getString("TABLE_NAME");
            final Boolean sortType = (requestDetails.has("SORT_FILTER")) ? requestDetails.getJSONObject("SORT_FILTER").getBoolean("SORT_TYPE") : false;
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            Long tableId = TableSetterHandler.getTableIDFromName(tableName);
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONArray columnDetails;
            // Column details supplied by the caller drive this response and, when IS_CUSTOM_COLUMN
            // is true, are also saved as the user's configuration; otherwise the stored
            // configuration is loaded.
            if(requestDetails.has("COLUMN_DETAILS")) {
                if(requestDetails.optBoolean("IS_CUSTOM_COLUMN")) {
					TableSetterHandler.saveColumnConfigurationForUser(userId, tableId, requestDetails.getJSONArray("COLUMN_DETAILS"));
                }
                columnDetails = requestDetails.getJSONArray("COLUMN_DETAILS");
            }
            else {
                columnDetails = TableSetterHandler.getUserColumnDetailsForTableId(tableId, userId, false, true);
            }
            final JSONArray auditArray = new JSONArray();
            // An absent IS_AUDIT selects the audit table.
            final Boolean isAudit = requestDetails.optBoolean("IS_AUDIT",true);
            final SelectQuery query;
            final Column dateColumn;
            if(isAudit) {
                query = new SelectQueryImpl(Table.getTable(TECHNICIAN_AUDIT));
    			// Left joins keep records whose action or category has no lookup row; their name
    			// columns come back null.
    			query.addJoin(new Join(TECHNICIAN_AUDIT,"ADSHDDAuditActions",new String[]{"AUDIT_ACTION_ID"},new String[]{"AUDIT_ACTION_ID"},Join.LEFT_JOIN));
    			query.addJoin(new Join(TECHNICIAN_AUDIT,"ADSHDDCategory",new String[]{"CATEGORY_ID"},new String[]{"CATEGORY_ID"},Join.LEFT_JOIN));
    			dateColumn = Column.getColumn(TECHNICIAN_AUDIT, "AUDIT_TIME");
    			query.addSelectColumn(Column.getColumn(TECHNICIAN_AUDIT, "*"));
    			query.addSelectColumn(Column.getColumn("ADSHDDAuditActions", "AUDIT_ACTION_NAME"));
    			query.addSelectColumn(Column.getColumn("ADSHDDCategory", "CATEGORY_NAME"));
            }
            else {
                query = new SelectQueryImpl(Table.getTable(TECHNICIAN_ACTIVITY));
    			query.addJoin(new Join(TECHNICIAN_ACTIVITY,"O365HDTActivityCategories",new String[]{"CATEGORY_ID"},new String[]{"CATEGORY_ID"},Join.LEFT_JOIN));
    			query.addJoin(new Join(TECHNICIAN_ACTIVITY,"O365HDTActivityTypes",new String[]{"ACTIVITY_TYPE_ID"},new String[]{"ACTIVITY_TYPE_ID"},Join.LEFT_JOIN));
    			dateColumn = Column.getColumn(TECHNICIAN_ACTIVITY, "ACTIVITY_TIME");
    			query.addSelectColumn(Column.getColumn(TECHNICIAN_ACTIVITY, "*"));
    			query.addSelectColumn(Column.getColumn("O365HDTActivityTypes", "ACTIVITY_NAME"));
    			query.addSelectColumn(Column.getColumn("O365HDTActivityCategories", "CATEGORY_NAME"));
            }
			if(requestDetails.has("SORT_FILTER")) {
    			query.addSortColumn(new SortColumn(Column.getColumn(requestDetails.getJSONObject("SORT_FILTER").getString("TABLE_NAME"), requestDetails.getJSONObject("SORT_FILTER").getString("COLUMN_NAME")), sortType));
            }
            else {
    			// Without an explicit sort, records are ordered by their time column with the
    			// ascending flag set to false.
    			query.addSortColumn(new SortColumn(dateColumn, false));
            }
			final JSONObject dateObj = new JSONObject();
			dateObj.put("START_DATE", requestDetails.getLong("START_DATE"));
			dateObj.put("END_DATE", requestDetails.getLong("END_DATE"));
			Criteria criteria = getDateTimeCriteria(dateObj, dateColumn ,Criteria.BETWEEN);
            if(requestDetails.has("SEARCH_ARRAY")) {
                criteria = criteria.and(getCriteria(requestDetails.getJSONArray("SEARCH_ARRAY")));
            }
            if(requestDetails.has("FILTER_ARRAY")) {
                criteria = criteria.and(getCriteria(requestDetails.getJSONArray("FILTER_ARRAY")));
            }
            // SELECTED_TECHNICIANS is a JSON array serialized as a string. Each name is matched
            // with CONTAINS and the matches are ORed, so a record passes if its technician name
            // contains any listed name; an empty array adds no restriction.
            if(requestDetails.has("SELECTED_TECHNICIANS")&&null!=requestDetails.getString("SELECTED_TECHNICIANS")) {
            	final JSONArray selectedTechnicians = new JSONArray(requestDetails.getString("SELECTED_TECHNICIANS"));
                Criteria technicianCriteria = null;
            	for(int i = 0;i<selectedTechnicians.length();i++) {
            		final String technician = selectedTechnicians.getString(i);
                    final Column criteriaColumn = Column.getColumn(isAudit ? TECHNICIAN_AUDIT : TECHNICIAN_ACTIVITY, "TECHNICIAN_NAME");
            		if(technicianCriteria == null) {
                        technicianCriteria = new Criteria(criteriaColumn, technician, QueryConstants.CONTAINS);
            		}
            		else {
                        technicianCriteria = technicianCriteria.or(criteriaColumn, technician, Criteria.CONTAINS);
            		}
            	}
            	if(technicianCriteria != null) {
                	criteria = criteria.and(technicianCriteria);
            	}
            }
            query.setCriteria(criteria);
            int startCount = 0, endCount = 0;
            // Page size and page number are read as text, parsed, and default to 25 and 1.
            int recPerPage = (requestDetails.has("RECORDS_PER_PAGE")) ? Integer.parseInt(requestDetails.getString("RECORDS_PER_PAGE")) : 25;
            int pageNav = (requestDetails.has("PAGE_NAVIGATION")) ? Integer.parseInt(requestDetails.getString("PAGE_NAVIGATION")) : 1;
            int totalCount = DBUtil.getQueryResultCount(query);
            int maxPageNav = totalCount / recPerPage;
            // -1 requests the last page
            if (pageNav == -1) {
                // With 53 rows at 25 per page, maxPageNav is 2 and the remainder is 3, so the last
                // page is 3; with 50 rows the remainder is 0 and the last page is 2.
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                }
                else {
                    pageNav = maxPageNav + 1;
                }
            }
            // 1-based index of the first row on the page: page 3 at 25 per page starts at 51.
            startCount = (recPerPage * pageNav - recPerPage) + 1;
            // For exports the caller sets the window directly: EXPORT_START_COUNT replaces the
            // start index, and EXPORT_END_COUNT is used as the number of rows to fetch.
            if(requestDetails.has("EXPORT_START_COUNT")) {
            	startCount = requestDetails.getInt("EXPORT_START_COUNT");
                recPerPage = requestDetails.getInt("EXPORT_END_COUNT");
            }
            query.setRange(new Range(startCount,recPerPage));
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query, connection);
			SimpleDateFormat userSDF = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
			while (dataset.next()) {
                JSONObject rowObject = new JSONObject();
				// Only columns marked visible appear in the row object, and a null value is shown
				// as "-".
				for (int i = 0; i < columnDetails.length(); i++) {
                    final JSONObject column = columnDetails.getJSONObject(i);
					if (column.getBoolean("IS_VISIBLE")) {
						String columnName = column.getString("COLUMN_NAME");
						if (dataset.getValue(columnName) != null) {
						 // Type 3 columns are read back from the database's text form, parsed in
						 // the server's default zone, then formatted with the user's format and
						 // zone.
						 if (column.getLong("COLUMN_DATA_TYPE") == 3L) {
						     SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
						     Date date = sdf.parse(dataset.getValue(columnName).toString());
						     rowObject.put(columnName, userSDF.format(date));
						 }
						 else if(columnName.equals("EXTENDED_PROPERTIES")){
                             rowObject.put(columnName, dataset.getAsString("EXTENDED_PROPERTIES"));
						 }
						 else {
							 // Any other value is treated as a resource key and replaced by its
							 // localized text.
							 rowObject.put(columnName, rb.getString(dataset.getValue(columnName).toString()));
						 }
						}
						else {
							rowObject.put(columnName, "-");
						}
					}
                }
				// Audit rows carry their parameter list, fetched with one extra query per row
				// using the AUDIT_ID selected through the table's "*" column.
				if(isAudit) {
					rowObject.put("PARAMS", getParameterDetails((Long)dataset.getValue("AUDIT_ID")));
				}
                auditArray.put(rowObject);
                endCount++;
            }
            final JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", (totalCount < 1) ? 0 : startCount);
            // Index of the last row shown: a page starting at 51 with 3 rows ends at 53. Both
            // counts are 0 when nothing matched.
            navigation.put("END_COUNT", (totalCount < 1) ? 0 : ((startCount - 1) + endCount));
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("AUDIT_ARRAY", auditArray);
            dataModel.put("COLUMN_DETAILS", columnDetails);
            dataModel.put("VISIBLE_COLUMN_DETAILS", TableSetterHandler.getUserColumnDetailsForTableId(tableId, userId, true, false));
            dataModel.put("EXPORT_DETAILS", TableSetterHandler.getExportDetails(tableName));
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
			DBUtil.safeClose(connection, dataset);
        }
        return dataModel;
    }
    
    /**
     * Lists the parameters stored for one audit as KEY, VALUE and SETTINGS objects, where SETTINGS
     * is the display name of the parameter's subcategory; returns an empty array when there are
     * none.
     */
    public static JSONArray getParameterDetails(final Long auditId) throws Exception
    {
    	JSONArray params = new JSONArray();
        final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSHDDAuditParameters"));
        // Inner join, so a parameter without a matching subcategory row is not returned.
        query.addJoin(new Join("ADSHDDAuditParameters", "ADSHDDSubCategory", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("ADSHDDAuditParameters", "AUDIT_ID"), auditId, QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn(null, "*"));
        final DataObject dO = CommonUtil.getPersistence().get(query);
        if(!dO.isEmpty()) {
        	Iterator itr = dO.getRows("ADSHDDAuditParameters");
        	while(itr.hasNext()) {
        		final Row row = (Row) itr.next();
        		final Long subCategory = (Long) row.get("SUB_CATEGORY_ID");
        		JSONObject param = new JSONObject();
        		param.put("KEY", row.get("PARAMETER_NAME"));
        		param.put("VALUE", row.get("PARAMETER_VALUE"));
				Row paramRow = dO.getRow("ADSHDDSubCategory", new Criteria(Column.getColumn("ADSHDDSubCategory", "SUB_CATEGORY_ID"), subCategory, QueryConstants.EQUAL));
        		param.put("SETTINGS", paramRow.get("DISPLAY_NAME"));
        		params.put(param);
        	}
        }
        return params;
    }


    /**
     * The returned provider streams the whole result for config to the exporter, page by page.
     * Config must carry the keys getHDDAudit needs, and its PAGE_NAVIGATION is overwritten.
     */
    public static ExportInterface.DataProvider getExportDataProvider(final JSONObject config, final ReportExporter.ExportConfig exportConfig) {
        return new ExportInterface.DataProvider() {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
                ReportExporter reportExporter = exportConfig.getReportExporter();
                // Paging always starts at 1, whatever config held before.
                config.put("PAGE_NAVIGATION", 1);
                JSONObject details = null;
                JSONArray roles = null;
                // fetch page by page until an empty page is returned
                do{
                    details = getHDDAudit(config);
                    if (details.has("AUDIT_ARRAY")) {
                        roles =  details.getJSONArray("AUDIT_ARRAY");

                        for (int i=0;i<roles.length();i++) {
                            JSONObject role =roles.getJSONObject(i);
                            Object[] vals = new Object[exportConfig.exportColumns.size()];
                            for (ReportExporter.ExportColumn exportColumn:exportConfig.exportColumns) {
                                // Each value is taken by name from the formatted row and placed at
                                // its column's position in the output array.
                                vals[exportColumn.columnIndex] = role.get(exportColumn.columnName);
                            }
                            reportExporter.onNext(vals);
                        }
                        // Advances to the next page. The loop ends at the first empty page, or
                        // when a response lacks AUDIT_ARRAY, and onComplete runs only after that.
                        config.put("PAGE_NAVIGATION",config.getInt("PAGE_NAVIGATION")+1);
                    }
                    else {
                        details = null;
                    }
                } while (roles!=null && roles.length()!=0 && details !=null);
                  reportExporter.onComplete();

            }

            @Override
            public void onException(Exception e) {
                // Errors are only printed; nothing is reported to the exporter.
                e.printStackTrace();
            }
        };

    }
}
