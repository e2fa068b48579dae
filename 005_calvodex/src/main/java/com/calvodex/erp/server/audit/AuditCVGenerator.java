/*
 * Copies audit-report view setups (CVConfig, SQLQuery, TableViewConfig, GraphOptions,
 * ColumnConfiguration, ReportCVMapping and related map rows) from per-category template tables
 * into new rows for a report. The template tables are read into the shared static overAllDO, with
 * a per-category view index in categoryDetails; getInstance (or getGroupingViewRow, which reloads)
 * has to run first, since most static methods read overAllDO. Most methods only add rows to a
 * DataObject the caller then persists; createSummaryView, createCyclicView, createPivotView and
 * fillTableName write through persistence themselves. updateView chains those for user-requested
 * extra views, and getNewViewDetails turns the index into JSON choices for requesting them. Each
 * copy points the source row's key (and usually CV_ID) at a fresh Row's values, then copies every
 * value across.
 */
package com.calvodex.erp.server.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from getNewViewDetails, all behaviour is in static members, so the instance serves mainly
 * to trigger the first cache load.
 */
public class AuditCVGenerator {
    
    /**
     * Lazily created singleton; volatile so the double-checked read in getInstance sees a fully
     * built instance.
     */
    private static volatile AuditCVGenerator acvg = null;
    /**
     * Starts null. loadCategoryDetails copies it with new Hashtable(...), which throws on null, so
     * a load before getInstance only prints that error and leaves the caches as they were.
     */
    private static volatile Hashtable categoryDetails = null;
    /**
     * Null until the first load succeeds, then replaced as a whole on each later successful load,
     * never changed in place here.
     */
    private static volatile DataObject overAllDO = null;

    /**
     * Double-checked locking: the second null test inside the lock stops two threads that both saw
     * null from building two instances and loading twice.
     */
    public static AuditCVGenerator getInstance() {
        if(acvg == null) {
            synchronized(AuditCVGenerator.class) {
                if(acvg == null) {
                    // Has to come before the constructor, because the load in the constructor
                    // copies this table as its starting point.
                    categoryDetails = new Hashtable();
                    acvg = new AuditCVGenerator();
                }
            }
        }
        return acvg;
    }
    
    private AuditCVGenerator()
    {
        // A failed load here is only printed, so getInstance still returns an instance whose
        // caches may be empty.
        loadCategoryDetails();
    }
    
    /**
     * Loads the template tables into overAllDO in full and indexes views per category.
     * categoryDetails maps CATEGORY_ID to a Hashtable of VIEW_NAME to that view's ViewColumnMap
     * rows. A second view with the same name in one category replaces the first. The new cache is
     * built aside and published only when complete. Failures are only printed; the previous cache
     * is then kept, or overAllDO left null if the first load fails. Later calls then throw.
     */
    private static void loadCategoryDetails()
    {
        Criteria criteria = null;
        try
        {
            DataObject newDO = CommonUtil.getPersistence().get("ReportDefaultElements", (Criteria)null);
            newDO.append(CommonUtil.getPersistence().get("ReportDefaultFilters", (Criteria)null));
            newDO.append(CommonUtil.getPersistence().get("ReportDefaultViews", (Criteria)null));
            newDO.append(CommonUtil.getPersistence().get("ViewColumnMap", (Criteria)null));
            newDO.append(CommonUtil.getPersistence().get("ColumnConfigMap", (Criteria)null));
            newDO.append(CommonUtil.getPersistence().get("GroupByFieldConfig", (Criteria) null));
            newDO.append(CommonUtil.getPersistence().get("ColumnConfiguration", (Criteria) null));
            newDO.append(CommonUtil.getPersistence().get("ReportDefaultScheduleElements", (Criteria)null));
            // Starts from the current index, so categories with no rows in this load keep their
            // old entries, and view names that no longer exist stay in place.
            Hashtable newDetails = new Hashtable(categoryDetails);
            Iterator iterator = newDO.getRows("ReportDefaultViews");
            while(iterator.hasNext())
            {
                Row row = (Row)iterator.next();
                Long categoryId = (Long)row.get("CATEGORY_ID");
                if(categoryId != null)
                {
                    Hashtable viewDetails = (Hashtable)newDetails.get(categoryId);
                    if(viewDetails == null)
                    {
                        viewDetails = new Hashtable();
                    }
                    else
                    {
                        // A copy, so a category's table that other threads may be reading is never
                        // changed while this load runs.
                        viewDetails = new Hashtable(viewDetails);
                    }
                    Long unique_id = (Long)row.get("UNIQUE_ID");
                    // Each view's columns come from a separate persistence query rather than from
                    // the ViewColumnMap rows already in newDO.
                    criteria = new Criteria(Column.getColumn("ViewColumnMap", "UNIQUE_ID"), unique_id, QueryConstants.EQUAL);
                    viewDetails.put((String)row.get("VIEW_NAME"), CommonUtil.getPersistence().get("ViewColumnMap", criteria));
                    newDetails.put(categoryId, viewDetails);
                }
            }
            // Both caches are assigned only after every query and the whole loop have succeeded,
            // so an exception part way leaves both at their previous values.
            overAllDO = newDO;
            categoryDetails = newDetails;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null for a category with no template views; getNewViewDetails then fails and returns
     * its partly filled result.
     */
    public static Hashtable getCategoryDetails(Long categoryId)
    {
        return (Hashtable)categoryDetails.get(categoryId);
    }
    
    /**
     * Adds one EmberReportElementMap row per template element of the category. PRIORITY_ID goes
     * through String to long, so an Integer 3 is stored as Long 3. A null IS_CVSELECTOR or
     * PRIORITY_ID throws. Nothing is persisted here.
     */
    public static void populateElementMap(Object reportId, Long categoryId, DataObject dataObject) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("ReportDefaultElements", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
        Iterator iterator = overAllDO.getRows("ReportDefaultElements", criteria);
        while(iterator.hasNext())
        {
            Row row = (Row)iterator.next();
            Row reportRow = new Row("EmberReportElementMap");
            reportRow.set("REPORT_ID", reportId);
            reportRow.set("ELEMENT_ID", row.get("ELEMENT_ID"));
            reportRow.set("PRIORITY_ID", Long.parseLong(String.valueOf(row.get("PRIORITY_ID"))));
            reportRow.set("IS_CVSELECTOR", Boolean.valueOf(((Boolean)row.get("IS_CVSELECTOR")).booleanValue()));
            dataObject.addRow(reportRow);
        }
    }
    
    /**
     * Gives the report its own copy of every template filter of the category, each copy linked
     * through a ReportFilterMap row that carries the template's PRIORITY. The whole Filters table
     * is read once per call; a template FILTER_ID with no Filters row gives a null row and throws.
     */
    public static void populateFilterMap(Object reportId, Long categoryId, DataObject dataObject) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("ReportDefaultFilters", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("Filters", (Criteria)null);
        Iterator iterator = overAllDO.getRows("ReportDefaultFilters", criteria);
        while(iterator.hasNext())
        {
            Row row = (Row)iterator.next();
            Criteria filterCriteria = new Criteria(Column.getColumn("Filters", "FILTER_ID"), row.get("FILTER_ID"), QueryConstants.EQUAL);
            Row oldFilterRow = dataObj.getRow("Filters", filterCriteria);
            Row newFilterRow = new Row("Filters");
            // The source row's key is overwritten with the fresh row's key before setAll, so the
            // copy keeps every other column but has its own id. Only the in-memory row in dataObj
            // changes here.
            oldFilterRow.set("FILTER_ID", newFilterRow.get("FILTER_ID"));
            List oldValues = oldFilterRow.getValues();
            newFilterRow.setAll(oldValues);
            Row reportRow = new Row("ReportFilterMap");
            reportRow.set("REPORT_ID", reportId);
            reportRow.set("FILTER_ID", newFilterRow.get("FILTER_ID"));
            reportRow.set("PRIORITY", row.get("PRIORITY"));
            dataObject.addRow(newFilterRow);
            dataObject.addRow(reportRow);
        }
    }
    
    /**
     * The iterator must yield rows with a CV_ID (updateView passes ReportCVMapping rows). For
     * each, that CV's SQLQuery row gets every %TABLE_NAME% replaced by tableName, and the whole
     * SQLQuery DataObject is written in one update after the loop. A CV with no SQLQuery row, or a
     * null COUNT_SQL_STRING, throws before anything is written.
     */
    public static void fillTableName(Object reportId, String tableName, Iterator iterator) throws Exception
    {
        Criteria criteria = null;
        DataObject dataObject = CommonUtil.getPersistence().get("SQLQuery", (Criteria)null);
        while(iterator.hasNext())
        {
            Row row = (Row)iterator.next();
            Long cvId =(Long)row.get("CV_ID");
            criteria = new Criteria(Column.getColumn("SQLQuery", "CV_ID"), cvId, QueryConstants.EQUAL);
            Row sqlRow = dataObject.getRow("SQLQuery", criteria);
            sqlRow.set("SQL_STRING", replaceValue((String)sqlRow.get("SQL_STRING"), "%TABLE_NAME%", tableName));
            sqlRow.set("COUNT_SQL_STRING", replaceValue((String)sqlRow.get("COUNT_SQL_STRING"), "%TABLE_NAME%", tableName));
            // The union strings are optional; UNION_COUNT_SQL_STRING is rewritten only when
            // UNION_SQL_STRING is present, and it then must be non-null too.
            if((String)sqlRow.get("UNION_SQL_STRING") != null) {
                sqlRow.set("UNION_SQL_STRING", replaceValue((String)sqlRow.get("UNION_SQL_STRING"), "%TABLE_NAME%", tableName));
                sqlRow.set("UNION_COUNT_SQL_STRING", replaceValue((String)sqlRow.get("UNION_COUNT_SQL_STRING"), "%TABLE_NAME%", tableName));
            }
            dataObject.updateRow(sqlRow);
        }
        CommonUtil.getPersistence().update(dataObject);
    }
    
    /** As below; the copies are the same whether or not the update manager runs it. */
    public static void duplicateAllCVs(Object reportId, Iterator iterator, DataObject origDO, String tableName, Iterator subReportColIter, Iterator subReportDispColIter, Long categoryId, boolean isFromUpManager) throws Exception
    {
        duplicateAllCVs(reportId, iterator, origDO, tableName, subReportColIter, subReportDispColIter, categoryId);
    }

    /**
     * Each iterated row, which must hold a CV_ID, gets its CV copied under a new CV_ID together
     * with the sub-report rows, SQLQuery, TableViewConfig, optional GraphOptions and
     * ColumnConfiguration rows. All copies are added to origDO, and the iterated row itself is
     * then re-pointed to the new CV. categoryId must be non-null because equals is called on it.
     */
    public static void duplicateAllCVs(Object reportId, Iterator iterator, DataObject origDO, String tableName, Iterator subReportColIter, Iterator subReportDispColIter, Long categoryId) throws Exception
    {
        Criteria crit = null;
        List subReportColRows = null;
        List subReportDispColRows = null;
        // Whole CVConfig and ColumnConfiguration tables are read once before the loop so each CV
        // is looked up in memory. A CV_ID with no CVConfig row throws at the next key swap.
        DataObject dataObject = CommonUtil.getPersistence().get("CVConfig", (Criteria)null);
        DataObject colDobj = CommonUtil.getPersistence().get("ColumnConfiguration", (Criteria)null);   
        while(iterator.hasNext())
        {
            Row r = (Row)iterator.next();
            DBUtil.fillGeneratedValues(r);
            Long oldCVId = (Long)r.get("CV_ID");
            crit = new Criteria(Column.getColumn("CVConfig", "CV_ID"), oldCVId, QueryConstants.EQUAL);
            Row oldCVRow = dataObject.getRow("CVConfig", crit);
            Row newRow = new Row("CVConfig");
            Object newCVId = newRow.get("CV_ID");
            oldCVRow.set("CV_ID", newCVId);
            newRow.setAll(oldCVRow.getValues());
            origDO.addRow(newRow);
            
            // The rows of the two sub-report iterators are read once, on the first CV with
            // HAS_SUB_REPORT set, and reused for every such CV. A null HAS_SUB_REPORT throws on
            // unboxing.
            if((Boolean)oldCVRow.get("HAS_SUB_REPORT"))
            {
                if(subReportColRows == null)
                {
                    subReportColRows = new ArrayList();
                    subReportDispColRows = new ArrayList();
                    while(subReportColIter.hasNext()) { subReportColRows.add(subReportColIter.next()); }
                    while(subReportDispColIter.hasNext()) { subReportDispColRows.add(subReportDispColIter.next()); }
                }
                // The iterator parameters are replaced by fresh iterators over the buffered lists,
                // so each sub-report CV gets a full pass and not an exhausted one.
                subReportColIter = subReportColRows.iterator();
                subReportDispColIter = subReportDispColRows.iterator();
                while(subReportColIter.hasNext())
                {
                    Row subReportColRow = (Row)subReportColIter.next();
                    Row tempNewRow = new Row("SubReportColumns");
                    tempNewRow.set("CV_ID", newCVId);
                    tempNewRow.set("COLUMNNAME", (String)subReportColRow.get("COLUMNNAME"));
                    origDO.addRow(tempNewRow);
                }
                while(subReportDispColIter.hasNext())
                {
                    Row subReportDispColRow = (Row)subReportDispColIter.next();
                    Row tempNewRow = new Row("SubReportDisplayColumns");
                    tempNewRow.set("CV_ID", newCVId);
                    tempNewRow.set("COL_DISP_NAME", (String)subReportDispColRow.get("COLUMN_DISP_NAME"));
                    tempNewRow.set("PRIORITY", (Long)subReportDispColRow.get("PRIORITY"));
                    origDO.addRow(tempNewRow);
                }
            }
            
            // duplicate returns null when the old CV has no SQLQuery row, and the set call right
            // after then throws. Placeholders are filled here with the same rule as fillTableName.
            Row sqlRow = duplicate(oldCVId, newCVId, "SQLQuery", "QUERY_ID");
            sqlRow.set("SQL_STRING", replaceValue((String)sqlRow.get("SQL_STRING"), "%TABLE_NAME%", tableName));
            sqlRow.set("COUNT_SQL_STRING", replaceValue((String)sqlRow.get("COUNT_SQL_STRING"), "%TABLE_NAME%", tableName));
            if((String)sqlRow.get("UNION_SQL_STRING") != null) {
                sqlRow.set("UNION_SQL_STRING", replaceValue((String)sqlRow.get("UNION_SQL_STRING"), "%TABLE_NAME%", tableName));
                sqlRow.set("UNION_COUNT_SQL_STRING", replaceValue((String)sqlRow.get("UNION_COUNT_SQL_STRING"), "%TABLE_NAME%", tableName));
            }
            origDO.addRow(sqlRow);
            
            // Unlike GraphOptions, the TableViewConfig copy is added without a null check.
            origDO.addRow(duplicate(oldCVId, newCVId, "TableViewConfig", "TABLE_VIEW_ID"));
            Row graphRow = duplicate(oldCVId, newCVId, "GraphOptions", "GRAPH_OPT_ID");
            if(graphRow != null) {
                origDO.addRow(graphRow);
            }
            
            crit = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), oldCVId, QueryConstants.EQUAL);
            Iterator colIterator = colDobj.getRows("ColumnConfiguration", crit);
            while(colIterator.hasNext())
            {
                Row oldCol = (Row)colIterator.next();
                Row colRow = new Row("ColumnConfiguration");
                // Same key swap as above, done on the preloaded colDobj rows; every column row of
                // the old CV is copied to the new one.
                oldCol.set("CV_ID", newCVId);
                oldCol.set("COLUMN_CONF_ID", colRow.get("COLUMN_CONF_ID"));
                colRow.setAll(oldCol.getValues());
                origDO.addRow(colRow);
            }
            
            // Runs after all dependent rows are added, so by the end origDO holds the new CV and
            // the row that now points to it.
            r.set("CV_ID", newCVId);
            origDO.addRow(r);
            
            //  add group by view for mailbox folder permission and mailbox content folder          
            Long mailboxFoldercatid=AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_folder_message");
            Long mailboxfolderpermissioncatid=AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_folder_permission_message");
            if(categoryId.equals(mailboxFoldercatid) || categoryId.equals(mailboxfolderpermissioncatid)){    
            Row defRow = new Row("ReportDefaultViews");
            Object newrowId = defRow.get("UNIQUE_ID");
            defRow.set("VIEW_NAME","GROUPING");
            defRow.set("CV_ID",newCVId);
            origDO.addRow(defRow);
 
            // Needs a GROUPING template view for the category, or row is null and the next line
            // throws. Unlike createGroupingView, the GroupByFieldConfig reuses the template's
            // column ids and export CV id as they are, without copying the export CV.
            Row row = getDefaultViewRow(categoryId, "GROUPING");
            Long uniqueId =(Long) row.get("UNIQUE_ID");
            Long oldconfId =getGroupingColumnConfId(uniqueId);
            Long oldgroupingId =getGroupedColumnConfId(uniqueId);
            
            Row groupRow = new Row("GroupByFieldConfig");           
           
            // The fresh UNIQUE_ID of the view row added above links this grouping config to that
            // view.
            groupRow.set("UNIQUE_ID", newrowId);
            groupRow.set("COLUMN_CONF_ID",oldconfId);
            groupRow.set("GROUPING_COLUMN_ID",oldgroupingId);
            groupRow.set("EXPORT_CV_ID",getExportCvId(uniqueId));
            
            origDO.addRow(groupRow);    
            }
         }
        
    }
        
    /**
     * regExp is a regular expression and replace a replacement string for String.replaceAll, so
     * "$" or "\\" in replace is read as a group reference or escape. Example: replaceValue("SELECT
     * * FROM %TABLE_NAME%", "%TABLE_NAME%", "AuditLog") gives "SELECT * FROM AuditLog". A null
     * oldValue throws.
     */
    public static String replaceValue(String oldValue, String regExp, String replace)
    {
        return ((oldValue.replaceAll(regExp, replace)));
    }
    
    /**
     * Looks only in the cached overAllDO, so template views added since the last load are not
     * seen. Returns null when nothing matches.
     */
    public static Row getDefaultViewRow(Long catId, String viewName) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("ReportDefaultViews", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ReportDefaultViews", "VIEW_NAME"), viewName, QueryConstants.EQUAL));
        return (Row)(overAllDO.getRow("ReportDefaultViews", criteria));
    }
    
    /**
     * When the category has a DEFAULT template view, only that view is created, at priority 1.
     * Otherwise every template view of the category is created in iterator order, with priorities
     * 1, 2, 3 and so on; for three views that gives 1, 2, 3.
     */
    public static void createDefaultView(Object reportId, Long categoryId, DataObject updateDO) throws Exception
    {
        int i = 1;
        Iterator<Row> rows = null;
        Row row = getDefaultViewRow(categoryId, "DEFAULT");
        if(row != null) {
            createView(reportId, categoryId, updateDO, row, i);
        } else {
            rows = getAllViewRows(categoryId);
            while(rows.hasNext()) {
                row = rows.next();
                createView(reportId, categoryId, updateDO, row, i);
                ++i;
            }
        }
    }
    
    /**
     * Builds one new CV from a template view row: CVConfig named after the template CV, sub-report
     * rows, SQLQuery and TableViewConfig copies, GraphOptions for type "2" categories, DEFAULT
     * columns and a ReportCVMapping. All rows go to updateDO only. The copied SQL keeps any
     * %TABLE_NAME% placeholder, since nothing here replaces it.
     */
    public static void createView(Object reportId, Long categoryId, DataObject updateDO, Row row, int priority) throws Exception
    {
        Long uniqueId = (Long)row.get("UNIQUE_ID");
        Long cvId = (Long)row.get("CV_ID");
        String cvName = getCvName(cvId);
        
        Row cvRow = new Row("CVConfig");
        Object newCvId = cvRow.get("CV_ID");
        cvRow.set("CV_NAME", cvName);
        // This call also adds the SubReportColumns rows for the new CV when it returns true, so
        // the flag and those rows stay in step.
        boolean hasSubReport = populateSubReportColumns(categoryId, cvId, newCvId, uniqueId, updateDO, "DEFAULT");
        cvRow.set("HAS_SUB_REPORT", hasSubReport);
        updateDO.addRow(cvRow);
        
        updateDO.addRow(duplicate(cvId, newCvId, "SQLQuery", "QUERY_ID"));
        updateDO.addRow(duplicate(cvId, newCvId, "TableViewConfig", "TABLE_VIEW_ID"));
     	
     	// copy the graph options for categories of type "2"
     	Category catObj = (Category)AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
     	String catType = catObj.getCategoryType(); 
     	if (catType.equals("2"))
     	{
     		DataObject dao = null;
     		// The cached lookup is an existence check, so duplicate is called, and its result
     		// added, only when the template CV has graph options.
     		Criteria c = new Criteria(Column.getColumn("GraphOptions", "CV_ID"),cvId,QueryConstants.EQUAL);
     		dao = CommonUtil.getCachedPersistence().get("GraphOptions",c);
     		if (!dao.isEmpty())
     			updateDO.addRow(duplicate(cvId, newCvId, "GraphOptions", "GRAPH_OPT_ID"));
     	}
   
        populateDefaultColumns(newCvId, uniqueId, "DEFAULT", updateDO);
        Row reportCvMap = new Row("ReportCVMapping");
        reportCvMap.set("REPORT_ID", reportId);
        reportCvMap.set("CV_ID", newCvId);
        // Uses the template's VIEW_NAME when set, else the CV name, which getCvName gives as
        // "Default View" when its lookup fails.
        reportCvMap.set("CV_SELECTOR_VALUE", ((String)row.get("VIEW_NAME")) != null ? ((String)row.get("VIEW_NAME")) : cvName);
        reportCvMap.set("PRIORITY", priority);
        updateDO.addRow(reportCvMap);
    }


    /**
     * Needs a GROUPING template view for the category, or row is null and the next line throws.
     * Creates the grouping CV, a separate export CV when the template's export CV differs from its
     * view CV, a ReportCVMapping at priority 1, and a new category-level GROUPING view row with
     * its GroupByFieldConfig.
     */
    public static void createGroupingView(Object reportId, Long categoryId, DataObject updateDO,String reportName) throws Exception
    {
        
        Row row = getDefaultViewRow(categoryId, "GROUPING");
        
        Long uniqueId = (Long)row.get("UNIQUE_ID");
        Long cvId = (Long)row.get("CV_ID");
        
         Long oldconfId =getGroupingColumnConfId(uniqueId);
         Long oldgroupingId =getGroupedColumnConfId(uniqueId); 
        // getExportCvId gives 0 when the template has no GroupByFieldConfig row, and 0 then counts
        // as different from cvId.
        Long exportCV = getExportCvId(uniqueId);
        Object newExportCvId = exportCV;
         // Objects.equals compares the Long values, with nulls allowed, not the object references.
         // When the two are equal, newExportCvId stays the template's own id.
         if(!Objects.equals(exportCV, cvId))
         {
             Row exportCvRow = new Row("CVConfig");
             newExportCvId = exportCvRow.get("CV_ID");
             exportCvRow.set("CV_NAME", getCvName(exportCV));
             // Only the export CV gets CV_DISPLAY_NAME set to the report name; the grouping CV
             // gets just CV_NAME.
             exportCvRow.set("CV_DISPLAY_NAME", reportName);
             boolean hasSubReport = populateSubReportColumns(categoryId, exportCV, newExportCvId, uniqueId, updateDO, "DEFAULT");
             exportCvRow.set("HAS_SUB_REPORT", hasSubReport);
             updateDO.addRow(exportCvRow);
             updateDO.addRow(duplicate(exportCV, newExportCvId, "SQLQuery", "QUERY_ID"));
             updateDO.addRow(duplicate(exportCV, newExportCvId, "TableViewConfig", "TABLE_VIEW_ID"));
         }
         
             Row cvRow = new Row("CVConfig");
        Object newCvId = cvRow.get("CV_ID");
        cvRow.set("CV_NAME", getCvName(cvId));
        boolean hasSubReport = populateSubReportColumns(categoryId, cvId, newCvId, uniqueId, updateDO, "DEFAULT");
        cvRow.set("HAS_SUB_REPORT", hasSubReport);
        updateDO.addRow(cvRow);
        
        updateDO.addRow(duplicate(cvId, newCvId, "SQLQuery", "QUERY_ID"));
        updateDO.addRow(duplicate(cvId, newCvId, "TableViewConfig", "TABLE_VIEW_ID"));
        
        //graph view   
        Category catObj = (Category)AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
     	String catType = catObj.getCategoryType(); 
     	if (catType.equals("2"))
     	{
     		DataObject dao = null;
     		Criteria c = new Criteria(Column.getColumn("GraphOptions", "CV_ID"),cvId,QueryConstants.EQUAL);
     		dao = CommonUtil.getCachedPersistence().get("GraphOptions",c);
     		if (!dao.isEmpty())
     			updateDO.addRow(duplicate(cvId, newCvId, "GraphOptions", "GRAPH_OPT_ID"));
     	}
        // The two overloads differ in source: this one copies DEFAULT columns picked through the
        // template's ViewColumnMap, and the next copies every ColumnConfiguration row of the
        // template export CV to newExportCvId.
        populateDefaultColumns(newCvId, uniqueId, "DEFAULT", updateDO);
         populateDefaultColumns(newExportCvId, exportCV, updateDO);
       
        Row reportCvMap = new Row("ReportCVMapping");
        reportCvMap.set("REPORT_ID", reportId);
        reportCvMap.set("CV_ID", newCvId);
        // Fixed selector text and priority, so a report should get this view in place of
        // createDefaultView's views, not in addition.
        reportCvMap.set("CV_SELECTOR_VALUE", "Default View");
        reportCvMap.set("PRIORITY", 1);
        updateDO.addRow(reportCvMap);
         
         //add the grouping view to the default views              
            Row defRow = new Row("ReportDefaultViews");
            Object newrowId = defRow.get("UNIQUE_ID");
            defRow.set("CATEGORY_ID",categoryId);
            defRow.set("VIEW_NAME","GROUPING");
            defRow.set("CV_ID",newCvId);
            updateDO.addRow(defRow);
         
            // The grouping column ids are taken from the template as they are (0 if it has none),
            // while EXPORT_CV_ID points at the export CV chosen above.
            Row groupRow = new Row("GroupByFieldConfig");      
           
            groupRow.set("UNIQUE_ID",newrowId);
            groupRow.set("COLUMN_CONF_ID",oldconfId);
            groupRow.set("GROUPING_COLUMN_ID",oldgroupingId);            
            groupRow.set("EXPORT_CV_ID",newExportCvId);
            updateDO.addRow(groupRow);
        
    }   
    
    /**
     * For each template ViewColumnMap entry whose COLUMN_TYPE equals colType ("DEFAULT",
     * "ROW_VALUE" or "COLUMN_VALUE" in this file), copies that column's config rows to cvId
     * through populateConfColumn; the alias lists it returns are ignored. A null COLUMN_TYPE
     * throws.
     */
    private static void populateDefaultColumns(Object cvId, Long uniqueId, String colType, DataObject updateDO) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("ViewColumnMap", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
        Iterator iterator = overAllDO.getRows("ViewColumnMap", criteria);
        while(iterator.hasNext())
        {
            Row row = (Row)iterator.next();
            if(((String)row.get("COLUMN_TYPE")).equals(colType))
            {
                populateConfColumn(row.get("COLUMN_ID"), cvId, updateDO);
            }
        }
      }
    
    /**
     * The source rows are picked by CV_ID in the cached ColumnConfiguration table, so a column
     * added since the last load is not copied.
     */
    private static void populateDefaultColumns(Object newExportCvId,Long exportCV, DataObject updateDO) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), exportCV, QueryConstants.EQUAL);
        Iterator iterator = overAllDO.getRows("ColumnConfiguration", criteria);
        while(iterator.hasNext())
        {
            Row row = (Row)iterator.next();            
            populateColumnConfiguration(row.get("COLUMN_CONF_ID"), newExportCvId, updateDO);            
        }
      }
   
    /**
     * Copies the cached ColumnConfiguration rows with this COLUMN_CONF_ID to cvId and returns
     * comma-joined COLUMNALIAS and DISPLAYNAME lists of the copies, in the same form as
     * populateConfColumn.
     */
    private static String[] populateColumnConfiguration(Object colId, Object cvId, DataObject updateDO) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration", "COLUMN_CONF_ID"), colId, QueryConstants.EQUAL);
        // The whole table is read fresh on every call; overAllDO only selects which ids to copy,
        // while the copied values come from this fresh read.
        DataObject dataObj = CommonUtil.getPersistence().get("ColumnConfiguration", (Criteria)null);
        String[] mDetails = new String[2];
        mDetails[0] = "";
        mDetails[1] = "";
        Iterator colIterator = overAllDO.getRows("ColumnConfiguration", criteria);
        while(colIterator.hasNext())
        {
            Row colMapRow = (Row)colIterator.next();
            Row newColRow = populateColumn(colMapRow.get("COLUMN_CONF_ID"), cvId, dataObj);
            // Rows whose VISIBLE is 2 or 4 are still added to updateDO but left out of the
            // returned lists. A null VISIBLE throws on unboxing.
            int visible = (Integer)newColRow.get("VISIBLE");
            if((visible != 2) && (visible != 4))
            {
                // A reference test against the literal assigned above: true only until the first
                // append. Example: visible aliases USER then HOST give "USER,HOST".
                if(mDetails[0] == "")
                {
                    mDetails[0] = (String)newColRow.get("COLUMNALIAS");
                    mDetails[1] = (String)newColRow.get("DISPLAYNAME");
                }
                else
                {
                    mDetails[0] = mDetails[0] + ","+(String)newColRow.get("COLUMNALIAS");
                    mDetails[1] = mDetails[1] + ","+(String)newColRow.get("DISPLAYNAME");
                }
            }
            updateDO.addRow(newColRow);
        }   
        return mDetails;
    }
   
    
    /**
     * Same as populateColumnConfiguration, but the source config ids come from the cached
     * ColumnConfigMap entries of a COLUMN_ID. createPivotView uses the returned lists as MCOLUMN
     * and MLABEL.
     */
    private static String[] populateConfColumn(Object colId, Object cvId, DataObject updateDO) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("ColumnConfigMap", "COLUMN_ID"), colId, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("ColumnConfiguration", (Criteria)null);
        String[] mDetails = new String[2];
        mDetails[0] = "";
        mDetails[1] = "";
        Iterator colIterator = overAllDO.getRows("ColumnConfigMap", criteria);
        while(colIterator.hasNext())
        {
            Row colMapRow = (Row)colIterator.next();
            Row newColRow = populateColumn(colMapRow.get("COLUMN_CONF_ID"), cvId, dataObj);
            int visible = (Integer)newColRow.get("VISIBLE");
            if((visible != 2) && (visible != 4))
            {
                if(mDetails[0] == "")
                {
                    mDetails[0] = (String)newColRow.get("COLUMNALIAS");
                    mDetails[1] = (String)newColRow.get("DISPLAYNAME");
                }
                else
                {
                    mDetails[0] = mDetails[0] + ","+(String)newColRow.get("COLUMNALIAS");
                    mDetails[1] = mDetails[1] + ","+(String)newColRow.get("DISPLAYNAME");
                }
            }
            updateDO.addRow(newColRow);
        }   
        return mDetails;
    }
    
    /**
     * Turns one config row of dataObj into a copy under a fresh COLUMN_CONF_ID and the given CV.
     * The source row in dataObj is changed in place, so calls must each pass a freshly read
     * dataObj if the same id may be copied twice. A missing id gives a null row and throws.
     */
    private static Row populateColumn(Object colId, Object cvId, DataObject dataObj) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration", "COLUMN_CONF_ID"), colId, QueryConstants.EQUAL);
        Row oldColRow = dataObj.getRow("ColumnConfiguration", criteria);
        Row newColRow = new Row("ColumnConfiguration");
        oldColRow.set("COLUMN_CONF_ID", newColRow.get("COLUMN_CONF_ID"));
        oldColRow.set("CV_ID", cvId);
        newColRow.setAll(oldColRow.getValues());
        return newColRow;
    }    
    
    /**
     * Copies one row of tableName that references oldcvId, giving it a fresh keyCol value and
     * CV_ID newcvId. If several rows match, getRow returns just one, and only that row is copied.
     * Returns null when none match, so callers must handle null. Example: the GraphOptions row of
     * CV 10 comes back with a new GRAPH_OPT_ID and CV_ID newcvId.
     */
    private static Row duplicate(Long oldcvId, Object newcvId, String tableName, String keyCol) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn(tableName, "CV_ID"), oldcvId, QueryConstants.EQUAL);
        DataObject dataDO = CommonUtil.getPersistence().get(tableName, criteria);
        Row oldRow = dataDO.getRow(tableName);
        Row newRow = new Row(tableName);
        if(oldRow == null) return null;
        oldRow.set(keyCol, newRow.get(keyCol));
        newRow.setAll(oldRow.getValues());
        // Set after setAll because the source row still carries the old CV_ID.
        newRow.set("CV_ID", newcvId);
        return newRow;
    }
    
    /**
     * rowId is a COLUMN_ID of the cached ColumnConfigMap; its config row is copied under cvId. An
     * unknown id gives a null map row and throws.
     */
    private static Row getColumnRow(Long rowId, Object cvId) throws Exception
    {
        DataObject dataObj = CommonUtil.getPersistence().get("ColumnConfiguration", (Criteria)null);
        Criteria criteria = new Criteria(Column.getColumn("ColumnConfigMap", "COLUMN_ID"), rowId, QueryConstants.EQUAL);
        Row colMapRow = overAllDO.getRow("ColumnConfigMap", criteria);
        return populateColumn(colMapRow.get("COLUMN_CONF_ID"), cvId, dataObj);
    }
    
    /**
     * Builds and persists a one-axis summary CV from the template view. The chosen column goes
     * first (COLUMNINDEX 1) and is the GROUP_BY and graph X column. With range 10 the graph gets "
     * ORDER BY TOTAL_COUNT DESC LIMIT 10" and title key "erp.common.graph_title.top_10_objects".
     * The returned DataObject lets updateView find the new CV.
     */
    private static DataObject createSummaryView(Long reportId, Long rowId, int range, int priority, String viewName, Row defaultView) throws Exception
    {        
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        Long uniqueId = (Long)defaultView.get("UNIQUE_ID");
        Long cvId = (Long)defaultView.get("CV_ID");
        Row cvRow = new Row("CVConfig");
        Object newCvId = cvRow.get("CV_ID");
        cvRow.set("CV_NAME", viewName);
        dataObject.addRow(cvRow);
        populateDefaultColumns(newCvId, uniqueId, "COLUMN_VALUE", dataObject);
        
        Row colRow = getColumnRow(rowId, newCvId);
        colRow.set("COLUMNINDEX", 1);
        dataObject.addRow(colRow);
        Row sqlRow = duplicate(cvId, newCvId, "SQLQuery", "QUERY_ID");
        sqlRow.set("GROUP_BY", colRow.get("COLUMNNAME"));
        dataObject.addRow(sqlRow);
        Row tableRow = duplicate(cvId, newCvId, "TableViewConfig", "TABLE_VIEW_ID");
        dataObject.addRow(tableRow);
        // Needs the template CV to have GraphOptions; duplicate's null would throw on the next
        // line after the earlier rows are already built.
        Row graphRow = duplicate(cvId, newCvId, "GraphOptions", "GRAPH_OPT_ID");
        graphRow.set("XCOLUMN", colRow.get("COLUMNNAME"));
        // DISPLAYNAME holds a resource key that is resolved here; a missing key makes
        // ResourceBundle.getString throw MissingResourceException.
        graphRow.set("XLABEL", rb.getString((String)colRow.get("DISPLAYNAME")));
        graphRow.set("CRITERIA", " ORDER BY TOTAL_COUNT DESC LIMIT "+range);
        graphRow.set("GRAPH_NAME", viewName+" Graph");
        graphRow.set("GRAPH_TITLE", "erp.common.graph_title.top_"+range+"_objects");
        dataObject.addRow(graphRow);
        
        Row reportCvMap = new Row("ReportCVMapping");
        reportCvMap.set("REPORT_ID", reportId);
        reportCvMap.set("CV_ID", newCvId);
        reportCvMap.set("CV_SELECTOR_VALUE", viewName);
        reportCvMap.set("PRIORITY", priority);
        dataObject.addRow(reportCvMap);
        CommonUtil.getPersistence().update(dataObject);        
        return dataObject;
    }
    
    /**
     * granularity indexes disp and title, so only 0 to 3 work: 0 is hours of day, 1 days of week,
     * 2 days of month, 3 months of year. Any other value throws ArrayIndexOutOfBoundsException.
     */
    private static DataObject createCyclicView(Long reportId, int granularity, int priority, String viewName, Row defaultView) throws Exception
    {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        String[] disp = {"erp.report.common.column_heading_hours_of_day", "erp.report.common.column_heading_days_of_week", "erp.report.common.column_heading_days_of_month", "erp.report.common.column_heading_months_of_year"};
        String[] title = {"erp.common.graph_title.hourly", "erp.common.graph_title.weekly", "erp.common.graph_title.daily", "erp.common.graph_title.monthly"};
        Long uniqueId = (Long)defaultView.get("UNIQUE_ID");
        Long cvId = (Long)defaultView.get("CV_ID");
        Row cvRow = new Row("CVConfig");
        Object newCvId = cvRow.get("CV_ID");
        cvRow.set("CV_NAME", viewName);
        dataObject.addRow(cvRow);
        populateDefaultColumns(newCvId, uniqueId, "ROW_VALUE", dataObject);
        // Keeps one ROW_VALUE column row and then deletes every config row of the new CV. This has
        // to happen before the COLUMN_VALUE columns are added, since the same CV_ID criteria would
        // delete them as well.
        Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), newCvId, QueryConstants.EQUAL);
        Row colRow = dataObject.getRow("ColumnConfiguration", criteria);
        dataObject.deleteRows("ColumnConfiguration", criteria);
        populateDefaultColumns(newCvId, uniqueId, "COLUMN_VALUE", dataObject);
        // The kept row gets the heading's resource key as DISPLAYNAME; only the graph XLABEL below
        // stores the resolved text.
        colRow.set("DISPLAYNAME", disp[granularity]);
        dataObject.addRow(colRow);
        Row sqlRow = duplicate(cvId, newCvId, "SQLQuery", "QUERY_ID");
        QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
        // The generator's function for this granularity replaces every %GRANULARITY_FUNC% in both
        // queries, and each result then goes through appendRightFunction with that same function.
        String queryGranularity = qr.getGranularityFunc(granularity);
        String sqlQuery = replaceValue((String)sqlRow.get("SQL_STRING"), "%GRANULARITY_FUNC%", queryGranularity);
        String countSqlQuery = replaceValue((String)sqlRow.get("COUNT_SQL_STRING"), "%GRANULARITY_FUNC%", queryGranularity);
        sqlRow.set("SQL_STRING", qr.appendRightFunction(sqlQuery, queryGranularity));
        sqlRow.set("COUNT_SQL_STRING", qr.appendRightFunction(countSqlQuery, queryGranularity));
        dataObject.addRow(sqlRow);
        Row tableRow = duplicate(cvId, newCvId, "TableViewConfig", "TABLE_VIEW_ID");
        dataObject.addRow(tableRow);
        Row graphRow = duplicate(cvId, newCvId, "GraphOptions", "GRAPH_OPT_ID");
        graphRow.set("XLABEL", rb.getString(disp[granularity]));
        graphRow.set("GRAPH_NAME", viewName+" Graph");
        graphRow.set("GRAPH_TITLE", title[granularity]);
        dataObject.addRow(graphRow);
        
        Row reportCvMap = new Row("ReportCVMapping");
        reportCvMap.set("REPORT_ID", reportId);
        reportCvMap.set("CV_ID", newCvId);
        reportCvMap.set("CV_SELECTOR_VALUE", viewName);
        reportCvMap.set("PRIORITY", priority);
        dataObject.addRow(reportCvMap);
        CommonUtil.getPersistence().update(dataObject);
        return dataObject;
    }
    
    /**
     * Builds and persists a two-axis CV. The rowId column is the first column and the GROUP_BY/X
     * column, and the ColumnConfigMap configs of colId become the measured columns. Their visible
     * aliases and labels, for example "SUCCESS,FAILED", fill MCOLUMN and MLABEL. Range works as in
     * createSummaryView.
     */
    private static DataObject createPivotView(Long reportId, Long rowId, Long colId, int range, int priority, String viewName, Row defaultView) throws Exception
    {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        Long uniqueId = (Long)defaultView.get("UNIQUE_ID");
        Long cvId = (Long)defaultView.get("CV_ID");
        Row cvRow = new Row("CVConfig");
        Object newCvId = cvRow.get("CV_ID");
        cvRow.set("CV_NAME", viewName);
        dataObject.addRow(cvRow);
        
        Row colRow = getColumnRow(rowId, newCvId);
        colRow.set("COLUMNINDEX", 1);
        dataObject.addRow(colRow);
        
        String[] mDetails = populateConfColumn(colId, newCvId, dataObject);
        Row sqlRow = duplicate(cvId, newCvId, "SQLQuery", "QUERY_ID");
        sqlRow.set("GROUP_BY", colRow.get("COLUMNNAME"));
        dataObject.addRow(sqlRow);
        Row tableRow = duplicate(cvId, newCvId, "TableViewConfig", "TABLE_VIEW_ID");
        dataObject.addRow(tableRow);
        Row graphRow = duplicate(cvId, newCvId, "GraphOptions", "GRAPH_OPT_ID");
        graphRow.set("XCOLUMN", colRow.get("COLUMNNAME"));
        graphRow.set("XLABEL", rb.getString((String)colRow.get("DISPLAYNAME")));
        graphRow.set("MCOLUMN", mDetails[0]);
        graphRow.set("MLABEL", mDetails[1]);
        graphRow.set("CRITERIA", " ORDER BY TOTAL_COUNT DESC LIMIT "+range);
        graphRow.set("GRAPH_NAME", viewName+" Graph");
        graphRow.set("GRAPH_TITLE", "erp.common.graph_title.top_"+range+"_objects");
        dataObject.addRow(graphRow);
        
        Row reportCvMap = new Row("ReportCVMapping");
        reportCvMap.set("REPORT_ID", reportId);
        reportCvMap.set("CV_ID", newCvId);
        reportCvMap.set("CV_SELECTOR_VALUE", viewName);
        reportCvMap.set("PRIORITY", priority);
        dataObject.addRow(reportCvMap);
        CommonUtil.getPersistence().update(dataObject);
        return dataObject;
    }
    
    /**
     * Reads the whole AUDReportConfig and ArchivePolicy tables and follows the report's
     * ARCHIVE_POLICY_ID to that policy's TABLENAME. An unknown report or policy gives a null row
     * and throws.
     */
    private static String getReportTableName(Long reportId) throws Exception
    {
        DataObject dataObject = CommonUtil.getPersistence().get("AUDReportConfig", (Criteria)null);
        dataObject.append(CommonUtil.getPersistence().get("ArchivePolicy", (Criteria)null));
        Criteria criteria = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        Row row = (Row)(dataObject.getRow("AUDReportConfig", criteria));
        criteria = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), row.get("ARCHIVE_POLICY_ID"), QueryConstants.EQUAL);
        row = dataObject.getRow("ArchivePolicy", criteria);
        return (String)row.get("TABLENAME");
    }
    
    /**
     * Deletes through persistence, right away, whatever the criteria on CVConfig.CV_ID selects.
     */
    public static void deleteView(Long cvId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("CVConfig", "CV_ID"), cvId, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(criteria);
    }
    
    /**
     * Next free priority for the report: the highest existing PRIORITY plus 1. Priorities 1, 2, 5
     * give 6, and a report with no mappings gives 1. A null PRIORITY throws on unboxing.
     */
    private static int getPriority(Long reportId) throws Exception 
    {
        Criteria criteria = new Criteria(Column.getColumn("ReportCVMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistence().get("ReportCVMapping", criteria);
        int priority = 0;
        Iterator iterator = dataObject.getRows("ReportCVMapping");
        while(iterator.hasNext()) {
            Row row = (Row)iterator.next();
            int oldPriority = (Integer)row.get("PRIORITY");
            if(priority < oldPriority) {
                priority = oldPriority;
            }
        }
        return priority+1;
    }
    
    /**
     * Required keys are viewType, viewName, catId and reportId. SUMMARY also needs rowId and
     * range, PIVOT needs rowId, colId and range, and any other viewType is treated as cyclic and
     * needs granularity. viewType doubles as the template view name, so that view must exist for
     * the category.
     */
    public static void updateView(JSONObject json) throws Exception {
        String viewType = json.getString("viewType");
        String viewName = json.getString("viewName");
        Long catId = json.getLong("catId");
        Long reportId = json.getLong("reportId");
        Long rowId;
        DataObject audDO = null;
                
        // Table name and priority are worked out before anything is written, so an unknown report
        // fails with no rows persisted.
        String tableName = AuditCVGenerator.getReportTableName(reportId);
        int priority = AuditCVGenerator.getPriority(reportId);
        Row row = AuditCVGenerator.getDefaultViewRow(catId, viewType);
        if(viewType.equals("SUMMARY")) {
            rowId = json.getLong("rowId");
            int range = json.getInt("range");
            audDO = AuditCVGenerator.createSummaryView(reportId, rowId, range, priority, viewName, row);
        } else if(viewType.equals("PIVOT")) {
            rowId = json.getLong("rowId");
            Long colId = json.getLong("colId");
            int range = json.getInt("range");
            audDO = AuditCVGenerator.createPivotView(reportId, rowId, colId, range, priority, viewName, row);
        } else {
            int granularity = json.getInt("granularity");
            audDO = AuditCVGenerator.createCyclicView(reportId, granularity, priority, viewName, row);
        }
        // Must follow the create call, because fillTableName reads the SQLQuery rows that call has
        // just persisted; the mapping rows carry the new CV_ID.
        AuditCVGenerator.fillTableName(reportId, tableName, audDO.getRows("ReportCVMapping"));
    }
    
    /**
     * Returns true when any colType column of the template view maps to a config row of template
     * CV cvId whose COLUMNALIAS or COLUMNNAME is in the category's sub-report column list; it then
     * also adds the sub-report rows for newCVId. Exceptions are printed and swallowed, returning
     * retVal as it stood.
     */
    public static boolean populateSubReportColumns(Long categoryId,Long cvId, Object newCVId, Long uniqueId, DataObject updateDO, String colType)
    {
        boolean retVal = false;
        try
        {
            Criteria c1 = new Criteria(Column.getColumn("AUDSubReportColName","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
            Criteria c2 = new Criteria(Column.getColumn("AUDSubReportDisplayCols","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
            DataObject audSubReportColDao = CommonUtil.getPersistence().get("AUDSubReportColName",c1);
            DataObject audSubReportDispColDao = CommonUtil.getPersistence().get("AUDSubReportDisplayCols",c2);
            
            // With no sub-report column names for the category the result is false, and no
            // display-column rows are added even if some exist.
            if(audSubReportColDao.isEmpty())
                return false;
            
            Criteria criteria = new Criteria(Column.getColumn("ViewColumnMap", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
            Criteria colCri = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvId, QueryConstants.EQUAL);
            // Only config rows of the template CV are loaded; a mapped config id belonging to
            // another CV gives a null row, which throws, is caught, and makes the result false.
            DataObject colDao = CommonUtil.getPersistence().get("ColumnConfiguration",colCri);
            
            ArrayList<String> subColNameList = new ArrayList<String>();
            
            
            Iterator iterator = audSubReportColDao.getRows("AUDSubReportColName");
            while(iterator.hasNext())
            {
                Row row = (Row)iterator.next();
                subColNameList.add((String)row.get("COLUMNNAME"));
            }
            
            iterator = overAllDO.getRows("ViewColumnMap", criteria);
            while(iterator.hasNext())
            {
                Row row = (Row)iterator.next();
                if(((String)row.get("COLUMN_TYPE")).equals(colType))
                {
                    Long columnId = (Long)row.get("COLUMN_ID");
                    Criteria cri = new Criteria(Column.getColumn("ColumnConfigMap", "COLUMN_ID"), columnId, QueryConstants.EQUAL);
                    Iterator colIter = overAllDO.getRows("ColumnConfigMap", cri);
                    while(colIter.hasNext())
                    {
                        Row colMapRow = (Row)colIter.next();
                        cri = new Criteria(Column.getColumn("ColumnConfiguration", "COLUMN_CONF_ID"), (Long)colMapRow.get("COLUMN_CONF_ID"), QueryConstants.EQUAL);
                        Row colRow = colDao.getRow("ColumnConfiguration",cri);
                        if(subColNameList.contains((String)colRow.get("COLUMNALIAS")) || subColNameList.contains((String)colRow.get("COLUMNNAME")))
                        {
                            retVal = true;
                            // Leaves only the inner loop; the outer loop keeps going, but retVal
                            // stays true.
                            break;
                        }
                    }
                }
            }
            
            if(retVal)
            {
                Iterator subReportColIter = audSubReportColDao.getRows("AUDSubReportColName");
                while(subReportColIter.hasNext())
                {
                    Row subReportColRow = (Row)subReportColIter.next();
                    Row tempNewRow = new Row("SubReportColumns");
                    tempNewRow.set("CV_ID", newCVId);
                    tempNewRow.set("COLUMNNAME", (String)subReportColRow.get("COLUMNNAME"));
                    updateDO.addRow(tempNewRow);
                }
                
                Iterator subReportDispColIter = audSubReportDispColDao.getRows("AUDSubReportDisplayCols");
                while(subReportDispColIter.hasNext())
                {
                    Row subReportDispColRow = (Row)subReportDispColIter.next();
                    Row tempNewRow = new Row("SubReportDisplayColumns");
                    tempNewRow.set("CV_ID", newCVId);
                    tempNewRow.set("COL_DISP_NAME", (String)subReportDispColRow.get("COLUMN_DISP_NAME"));
                    tempNewRow.set("PRIORITY", (Long)subReportDispColRow.get("PRIORITY"));
                    updateDO.addRow(tempNewRow);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
            
        return retVal;
    }


    /**
     * Reloads both caches before every lookup, then returns the UNIQUE_ID of the template view
     * with this CV_ID and name, or 0 when none matches. The reload only works after getInstance
     * has run.
     */
    public static Long getGroupingViewRow(Long cvId, String viewName) throws Exception 
    {
         loadCategoryDetails();
         Long uniqueID=0L;
        Criteria criteria = new Criteria(Column.getColumn("ReportDefaultViews", "CV_ID"), cvId, QueryConstants.EQUAL);     
       criteria = criteria.and(new Criteria(Column.getColumn("ReportDefaultViews", "VIEW_NAME"), viewName, QueryConstants.EQUAL));     
        Row groupRow = overAllDO.getRow("ReportDefaultViews", criteria);        
       if(groupRow!=null){
            uniqueID=(Long)groupRow.get("UNIQUE_ID");
         
       }
       
        return uniqueID;     
    
    }
     /**
      * Returns 0 when the view has no GroupByFieldConfig row, and null when the row exists but
      * EXPORT_CV_ID is empty.
      */
     public static Long getExportCvId(Long uniqueID) throws Exception 
    {
      Long cvId=0L;
      Criteria criteria = new Criteria(Column.getColumn("GroupByFieldConfig", "UNIQUE_ID"), uniqueID, QueryConstants.EQUAL);
        Row cvidRow = overAllDO.getRow("GroupByFieldConfig", criteria);
        if (cvidRow != null){
            cvId =(Long) cvidRow.get("EXPORT_CV_ID");
        }     
        return cvId;
    }
     
      /**
       * Same lookup as getExportCvId, returning COLUMN_CONF_ID, with 0 for a missing row.
       */
      public static Long getGroupingColumnConfId(Long uniqueID) throws Exception 
    {        
      Long cvId=0L;
      Criteria criteria = new Criteria(Column.getColumn("GroupByFieldConfig", "UNIQUE_ID"), uniqueID, QueryConstants.EQUAL);
        Row cvidRow = overAllDO.getRow("GroupByFieldConfig", criteria);
        if (cvidRow != null){
            cvId =(Long) cvidRow.get("COLUMN_CONF_ID");
        }     
        return cvId;
    }
   
        /**
         * Same lookup again, returning GROUPING_COLUMN_ID, with 0 for a missing row.
         */
        public static Long getGroupedColumnConfId(Long uniqueID) throws Exception 
    {        
      Long cvId=0L;
      Criteria criteria = new Criteria(Column.getColumn("GroupByFieldConfig", "UNIQUE_ID"), uniqueID, QueryConstants.EQUAL);
        Row cvidRow = overAllDO.getRow("GroupByFieldConfig", criteria);
        if (cvidRow != null){
            cvId =(Long) cvidRow.get("GROUPING_COLUMN_ID");
        }     
        return cvId;
    }
    
    /**
     * Iterates the cached template views; createDefaultView gives out priorities in this order.
     */
    private static Iterator<Row> getAllViewRows(Long catId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ReportDefaultViews", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
        return overAllDO.getRows("ReportDefaultViews", criteria);
    }
    
    /**
     * Falls back to "Default View" whenever the lookup throws, which also happens when there is no
     * CVConfig row for cvId and the row read fails.
     */
    public static String getCvName(Long cvId)
    {
        String cvName = "Default View";
        try {
            Criteria c = new Criteria(Column.getColumn("CVConfig","CV_ID"), cvId, QueryConstants.EQUAL);
            DataObject dao = CommonUtil.getPersistence().get("CVConfig", c);
            if(dao != null) {
                Row row = dao.getFirstRow("CVConfig");
                cvName = (String)row.get("CV_NAME");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return cvName;
    }
    
    /**
     * Same as populateElementMap but for ScheduleReportElementMap; IS_MANDATORY is copied as it
     * is, without unboxing.
     */
    public static void populateScheduleElementMap(Object reportId, Long categoryId, DataObject dataObject) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("ReportDefaultScheduleElements", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
        Iterator iterator = overAllDO.getRows("ReportDefaultScheduleElements", criteria);
        while(iterator.hasNext())
        {
            Row row = (Row)iterator.next();
            Row reportRow = new Row("ScheduleReportElementMap");
            reportRow.set("REPORT_ID", reportId);
            reportRow.set("SCHEDULE_ELEMENT_ID", row.get("SCHEDULE_ELEMENT_ID"));
            reportRow.set("PRIORITY_ID", Long.parseLong(String.valueOf(row.get("PRIORITY_ID"))));
            reportRow.set("IS_MANDATORY", row.get("IS_MANDATORY"));
            dataObject.addRow(reportRow);
        }
    }
    
    /**
     * Result shape: "viewNames" holds {CLIENT_VALUE, SERVER_VALUE} pairs for every view except
     * DEFAULT, and each such view name maps to its ROW_VALUE options. PIVOT instead maps to
     * {rowDetails, columnDetails}, where columnDetails holds the COLUMN_VALUE options. An unknown
     * category or a missing resource key is printed, and whatever was built so far is returned.
     */
    public JSONObject getNewViewDetails(Long categoryId) {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject newViewDetials = new JSONObject();
        try {
            JSONArray viewNames = new JSONArray();
            // This local hides the static field and holds only this category's
            // view-name-to-columns table; its key order is not specified.
            Hashtable categoryDetails = getCategoryDetails(categoryId);
            Iterator iterator = categoryDetails.keySet().iterator();
            while(iterator.hasNext()) {
                String viewName = (String)iterator.next();
                if(viewName.equals("DEFAULT")) { continue; }
                JSONObject viewname = new JSONObject();
                // Example: view SUMMARY is labelled with the text for key
                // "erp.monitor.alert.select.view_summary_view".
                viewname.put("CLIENT_VALUE", rb.getString("erp.monitor.alert.select.view_"+viewName.toLowerCase()+"_view"));
                viewname.put("SERVER_VALUE", viewName);
                viewNames.put(viewname);
                JSONArray viewRowDetials = new JSONArray();
                JSONArray viewColumnDetials = new JSONArray();
                DataObject viewDO = (DataObject)categoryDetails.get(viewName);
                if(viewDO != null && !viewDO.isEmpty()) {
                    Iterator<Row> rowIterator = viewDO.getRows("ViewColumnMap");
                    while(rowIterator.hasNext()) {
                        Row row = rowIterator.next();
                        JSONObject viewRowOptions = new JSONObject();
                        JSONObject viewColumnOptions = new JSONObject();
                        // Spaces become underscores before lower-casing, so "Event Type" looks up
                        // "erp.common.createview.popup.text_event_type".
                        String col_name = ((String)row.get("COLUMN_NAME")).replaceAll(" ", "_").toLowerCase();
                        if(((String)row.get("COLUMN_TYPE")).equals("ROW_VALUE")) {
                            viewRowOptions.put("CLIENT_VALUE", rb.getString("erp.common.createview.popup.text_"+col_name));    
                            viewRowOptions.put("SERVER_VALUE", row.get("COLUMN_ID").toString());    
                            viewRowDetials.put(viewRowOptions);
                        }
                        else if(viewName.equals("PIVOT") && ((String)row.get("COLUMN_TYPE")).equals("COLUMN_VALUE")) {
                            viewColumnOptions.put("CLIENT_VALUE", rb.getString("erp.common.createview.popup.text_"+col_name));
                            viewColumnOptions.put("SERVER_VALUE", row.get("COLUMN_ID").toString());    
                            viewColumnDetials.put(viewColumnOptions);
                        }
                    }
                }
                // Only PIVOT exposes both axes; the other views get just the row options, matching
                // what updateView reads for each view type.
                if(viewName.equals("PIVOT")){
                    JSONObject pivotViewDetials = new JSONObject();
                    pivotViewDetials.put("rowDetails", viewRowDetials);
                    pivotViewDetials.put("columnDetails", viewColumnDetials);
                    newViewDetials.put(viewName, pivotViewDetials);    
                }else{
                    newViewDetials.put(viewName, viewRowDetials);
                }
            }
            newViewDetials.put("viewNames", viewNames);
            newViewDetials.put("categoryId", categoryId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return newViewDetials;
    }
}
