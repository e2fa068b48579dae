/*
 * Counts page clicks in memory and writes them to the database in batches. A lazily created
 * singleton loads the ERPUrlClicks rows and a report-id-to-category map when it is constructed.
 * updateClicks is synchronized on that instance and routes each request, by its URL, to a report
 * counter, an audit/monitor counter or a custom-report counter. Each path raises NO_OF_CLICKS on a
 * cached row and, when its own counter reaches ten, writes the whole cached DataObject back.
 * Conf-file maps fetched through getUVHMap stay cached in a static map for the life of the class.
 */
package com.calvodex.erp.client.tracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class UrlClicksHandler  {

    /**
     * Volatile so that the unsynchronized first check in getInstance never sees a partly built
     * handler.
     */
    private static volatile UrlClicksHandler handler = null;
    
    /**
     * Cached ERPUrlClicks rows loaded by getURLs; updateReportClicks edits them in place and
     * update() persists them.
     */
    private DataObject dataObj = null;
    /**
     * Cached ERPAuditClicks rows, looked up by CATEGORY_ID and shared by the audit and custom
     * paths; getAuditDetails replaces the whole object.
     */
    private DataObject auditDO = null;
    
    /**
     * Clicks counted since the last flush, one counter per path; each is reset to 0 once it
     * reaches 10.
     */
    private int noOfClicksReport = 0;
    private int noOfClicksAudit = 0;
    private int noOfClicksCustom = 0;
    
    /**
     * Cache from conf-file URL to UVH map; it is static and is created in getInstance just before
     * the constructor runs.
     */
    private static HashMap uvhMaps = null;
    /**
     * Maps REPORT_ID to CATEGORY_ID for report configs whose DELETED column is false;
     * getAuditDetails rebuilds it as a new map.
     */
    private HashMap auditMap = new HashMap();
    
    /**
     * Loads the URL table and the report-to-category map once. A failure is only printed, and the
     * affected field stays null or empty.
     */
    private UrlClicksHandler() {
        try {
            // Each loader catches its own exceptions, so a failure in getURLs still lets
            // getAuditDetails run.
            getURLs();
            getAuditDetails();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static UrlClicksHandler getInstance(){
        // Double-checked locking: only the first callers take the class lock, and the inner check
        // stops a second construction.
        if(handler == null) {
            synchronized(UrlClicksHandler.class) {
                if(handler == null) {
                    uvhMaps= new HashMap<String, HashMap>();
                    handler = new UrlClicksHandler();
                }
            }
        }
        return handler;
    }
    
    public synchronized void updateClicks(HttpServletRequest servletrequest) {
        
        // The servlet API returns null for a missing query string, so such a URL ends in "?null".
        String url = servletrequest.getRequestURI() + "?" + servletrequest.getQueryString() ;
        // Drops the first character, the leading slash of the URI, so "/exchange/Audit.do?..."
        // becomes "exchange/Audit.do?..." and can match the stored prefixes.
        url = url.substring(1);
        
        // This test runs first, so a URL containing both "Audit.do" and "Reports.do" goes only to
        // the audit path here.
        if(url.contains("Audit.do") || url.contains("Monitor.do")) {
            updateAuditClicks(url,servletrequest);
        }
        else if(url.contains("Reports.do")) {
            updateReportClicks(url,servletrequest);
        }
        
        // This check runs after the branch above, so a Reports.do request whose reportId is in
        // auditMap is counted by both the report path and the custom path.
        String paramValue = servletrequest.getParameter("reportId");
        if(paramValue != null){
            // A non-numeric reportId throws NumberFormatException here, and this method does not
            // catch it.
            Long repId = Long.parseLong(paramValue);
            if(auditMap.containsKey(repId) && url.contains("Reports.do")) {
                updateCustomClicks(url,servletrequest,repId);
            }
        }
        
    }
    
    /**
     * Raises the ERPAuditClicks row for the report's category. Unlike the audit path, it does not
     * reload auditMap, because the caller has already checked that the report id is present. Any
     * exception is printed, and the method returns without flushing.
     */
    private void updateCustomClicks(String url,HttpServletRequest servletrequest,Long repId) {
        
        try{
            Long catId = (Long) auditMap.get(repId);
            Criteria c = new Criteria(Column.getColumn("ERPAuditClicks", "CATEGORY_ID"), catId, 0);
            Row r = auditDO.getRow("ERPAuditClicks", c);
            Long clicks = (Long) r.get("NO_OF_CLICKS");
            r.set("NO_OF_CLICKS", new Long(clicks.longValue() + 1));
            auditDO.updateRow(r);
            noOfClicksCustom++;
            // The audit and custom paths share auditDO, so a flush from either counter also writes
            // the other path's pending increments.
            if(noOfClicksCustom == 10){
                updateAudit();
                noOfClicksCustom = 0;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Counts only the getReportHeader URLs of the audit and monitoring tabs whose next parameter
     * is reportId; other Audit.do or Monitor.do URLs change nothing.
     */
    private void updateAuditClicks(String url,HttpServletRequest servletrequest) {
        try{
            if(url.startsWith("exchange/Audit.do?methodToCall=getReportHeader&selectedTab=audit&reportId=") || url.startsWith("exchange/Monitor.do?methodToCall=getReportHeader&selectedTab=monitoring&reportId=")){
                String paramValue =  servletrequest.getParameter("reportId");
                if(paramValue != null){
                    Long repId = Long.parseLong(paramValue);
                    // An unknown report id writes back pending increments, then reloads auditDO
                    // and auditMap from the database.
                    if(!auditMap.containsKey(repId)){
                        // Flushes first because getAuditDetails replaces auditDO, which would
                        // discard any increments not yet written.
                        updateAudit();
                        getAuditDetails();
                    }
                    Long catId = (Long) auditMap.get(repId);
                    Criteria c = new Criteria(Column.getColumn("ERPAuditClicks", "CATEGORY_ID"), catId, 0);
                    Row r = auditDO.getRow("ERPAuditClicks", c);
                    Long clicks = (Long) r.get("NO_OF_CLICKS");
                    r.set("NO_OF_CLICKS", new Long(clicks.longValue() + 1));
                    auditDO.updateRow(r);
                    noOfClicksAudit++;
                    if(noOfClicksAudit == 10){
                        updateAudit();
                        noOfClicksAudit = 0;
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Among cached rows whose URL_STRING is a prefix of the url and whose UVH_VALUE matches the
     * conf-file map, picks the one with the longest prefix and raises its click count. A URL that
     * matches no row is not counted.
     */
    private void updateReportClicks(String url,HttpServletRequest servletrequest) {
        try{
            Row matchRow = null;
        
        Iterator rows = dataObj.getRows("ERPUrlClicks");
        
        int minRemainCount = -1;
        
        while(rows.hasNext()) {
            
            Row r = (Row)rows.next();
            String s = (String)r.get("URL_STRING");
            String tableName = (String)r.get("TABLE_NAME");
            
            if(url.startsWith(s)) {
                
                String parameterName = (String) r.get("PARAMETER_NAME");
                String uvhId = (String)r.get("UVH_VALUE");
                String confFile = (String)r.get("CONF_FILE");
                
                Map map = getUVHMap(confFile);                
                String paramValue = servletrequest.getParameter(parameterName);
                            
                // The key is TABLE_NAME, then ":report_id:", then the request parameter; for a
                // table named Reports and parameter value 42 it is "Reports:report_id:42".
                String value = (String) map.get(tableName+":report_id:"+paramValue);
                            
                // A missing key gives null, which never equals uvhId, so the row is skipped.
                if(!uvhId.equals(value))
                    continue;
                
                // Example: the url "exchange/Reports.do?reportId=5&x=1" against the prefix
                // "exchange/Reports.do?reportId=5" gives 4, the length of "&x=1".
                int remainCount = url.compareTo(s); //Since the url starts with the stored string, the result is the number of characters left after that prefix
                
                // Because the test is <=, a tie goes to the row seen later in the iteration.
                if((minRemainCount == -1) || (remainCount <= minRemainCount))       //Fetch the row which is having the minimum remainCount
                {
                    minRemainCount = remainCount;
                    matchRow = r;
                }
            }
        }
            
        if(matchRow != null) {
                Long val = (Long)matchRow.get("NO_OF_CLICKS");
                matchRow.set("NO_OF_CLICKS",new Long(val.longValue()+1));       
                dataObj.updateRow(matchRow);
                noOfClicksReport++;
        }
        
        // The counter moves only on a match and is reset here, so it steps through exactly 10
        // before each flush.
        if(noOfClicksReport == 10) {
            update();
            noOfClicksReport = 0;
        }
        }   
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the conf file's FILEID by URL and builds its UVH map once per conf-file string. On any
     * failure it returns null and caches nothing, so the next call retries.
     */
    public synchronized Map getUVHMap(String confFile){
        Map map = null;
        try{
            if(uvhMaps.containsKey(confFile)){
                map = (Map) uvhMaps.get(confFile);
            }
            else
            {
            Criteria crit = new Criteria(Column.getColumn("ConfFile","URL"),confFile,12);
            DataObject dataObj = CommonUtil.getPersistence().get("ConfFile", crit);
            // If several ConfFile rows match, only the first is used.
            Row confFileRow = dataObj.getFirstRow("ConfFile");
            Long confFileId = (Long) confFileRow.get("FILEID");
            map = Do2XmlConverter.getUVHMap(confFileId);
            
            uvhMaps.put(confFile, map);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return map;
    }
    
    /**
     * Writes the whole cached ERPUrlClicks DataObject back; a failure is only printed, and the
     * raised counts stay on the cached rows.
     */
    public void update() {
        try {
            CommonUtil.getPersistence().update(dataObj);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Does the same as update, but for auditDO; the audit and custom paths call it, and it also
     * runs before the audit data is reloaded.
     */
    public void updateAudit(){
        try{
            CommonUtil.getPersistence().update(auditDO);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Loads every ERPAuditClicks row, with no criteria, and rebuilds auditMap from
     * AUDReportConfig.
     */
    private void getAuditDetails(){
        try{
            auditDO = CommonUtil.getPersistence().get("ERPAuditClicks", (Criteria)null);
            // The new map is in place before the AUDReportConfig read, so a failure there leaves
            // auditMap empty rather than stale.
            auditMap = new HashMap();
            Criteria cri = new Criteria(Column.getColumn("AUDReportConfig","DELETED"),false,0);
            DataObject reportCategory = CommonUtil.getPersistence().get("AUDReportConfig", cri);
            Iterator ite = ((DataObject)reportCategory).getRows("AUDReportConfig");
            while(ite.hasNext()){
                Row ro = (Row) ite.next();
                auditMap.put(ro.get("REPORT_ID"),ro.get("CATEGORY_ID"));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Loads the selected ERPUrlClicks columns, sorted on FEATURE_ID, into dataObj.
     * updateReportClicks reads URL_STRING, TABLE_NAME, PARAMETER_NAME, UVH_VALUE, CONF_FILE and
     * NO_OF_CLICKS, so each of these must stay selected.
     */
    private void getURLs() {
        try {
            
            SelectQuery query = new SelectQueryImpl (new Table("ERPUrlClicks"));
            Criteria criter = new Criteria(new Column("ERPUrlClicks","URL_STRING"),"",1);
            query.setCriteria(criter);
            query.addSortColumn(new SortColumn("ERPUrlClicks", "FEATURE_ID", true));
            query.addSelectColumn(new Column("ERPUrlClicks","URL_ID"));
            query.addSelectColumn(new Column("ERPUrlClicks","FEATURE_ID"));
            query.addSelectColumn(new Column("ERPUrlClicks","URL_STRING"));
            query.addSelectColumn(new Column("ERPUrlClicks","NO_OF_CLICKS"));
            query.addSelectColumn(new Column("ERPUrlClicks","PARAMETER_NAME"));
            query.addSelectColumn(new Column("ERPUrlClicks","UVH_VALUE"));
            query.addSelectColumn(new Column("ERPUrlClicks","CONF_FILE"));
            query.addSelectColumn(new Column("ERPUrlClicks","TABLE_NAME"));
            
            dataObj = CommonUtil.getPersistence().get(query);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
