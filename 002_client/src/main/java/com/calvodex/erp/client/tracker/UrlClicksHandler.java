/*
 * Counts clicks on report, audit, monitoring dashboard and Skype report pages in memory, and
 * writes the counts to persistence in batches. The single instance loads cached DataObjects for
 * ERPUrlClicks, ERPAuditClicks, ERPDashboardClicks and ERPReportsTracking in its constructor,
 * along with a report-to-category map and a report-id-to-name JSON. updateClicks sends each
 * request, by substrings of its URI and query, to the updater that raises NO_OF_CLICKS or
 * ACCESS_COUNT on a cached row. Each updater keeps its own counter, and when that counter reaches
 * 10 the whole cached DataObject is written back. updateClicks and updateSkypeReportClicks are
 * synchronized on the instance.
 */
package com.calvodex.erp.client.tracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class UrlClicksHandler {

	private static UrlClicksHandler handler = null;
	/**
	 * ERPUrlClicks rows in ascending FEATURE_ID order. Their NO_OF_CLICKS values are raised in
	 * memory and saved by update().
	 */
	private DataObject dataObj =null;
	private DataObject auditDO =null;
	private DataObject dashboardDO =null;

	/**
	 * Each counter holds the in-memory increments made since its DataObject was last written, and
	 * triggers a write at 10.
	 */
	private int noOfClicksReport = 0;
	private int noOfClicksAudit = 0;
	private int noOfClicksCustom = 0;
	private int noOfClicksdashboard = 0;

	/**
	 * UVH maps keyed by the CONF_FILE string, filled on demand by getUVHMap. The map is static and
	 * is created only when the instance is first built.
	 */
	private static HashMap uvhMaps = null;
	/**
	 * Maps REPORT_ID to CATEGORY_ID for AUDReportConfig rows whose DELETED flag is false. It is
	 * used to find the ERPAuditClicks row for a report.
	 */
	private HashMap auditMap=new HashMap();

	private int noOfClicks = 0;
	/**
	 * Maps the report id as a string to its localized name from the SkypeReports table. It stays
	 * null if that table is empty or loading fails.
	 */
	private JSONObject skypeReportsIdVsName = null;
	private DataObject trackingReportsDO = null;

	/**
	 * Each loader catches its own exceptions, so one failed load leaves its field null while the
	 * other loads still run.
	 */
	private UrlClicksHandler(){
		try {
			getURLs();
			getAuditDetails();
			getDashboardDetails();
			getReportDetails("SkypeReports");
			getTrackingReportsDO();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The static method lock makes the null check and the creation one step, and uvhMaps is
	 * created alongside the instance.
	 */
	public static synchronized UrlClicksHandler getInstance() {
		if(handler == null) {
			synchronized(UrlClicksHandler.class) {
				uvhMaps= new HashMap();
				handler = new UrlClicksHandler();
			}
		}
		return handler;
	}

	public synchronized void updateClicks(HttpServletRequest servletrequest)
	{
		// Joins URI, "?" and query, then drops the leading slash: "/exchange/Reports.do" with
		// "a=1" becomes "exchange/Reports.do?a=1". With no query the string ends in "?null".
		String url = servletrequest.getRequestURI()+ "?" + servletrequest.getQueryString();
		url=  url.substring(1);
		// Only the first matching branch runs, so Audit.do and Monitor.do URLs are never treated
		// as report URLs.
		if(url.contains("Audit.do") || url.contains("Monitor.do"))
		{
			updateAuditClicks(url, servletrequest);
		}
		else if (url.contains("Reports.do") || url.contains("exchange/api/json/report/getReportInputParams"))
		{
			updateReportClicks(url, servletrequest);
		}
		else if (url.contains("SkypeAddToMyFavRep.do"))
		{
			updateSkypeReportClicks(servletrequest);
		}
		// This runs after any branch above, so a Reports.do request whose reportId belongs to an
		// audit report counts both on its report row and on its audit category. A non-numeric
		// reportId is printed and ignored.
		String paramValue = servletrequest.getParameter("reportId");
		if (paramValue != null){
			try{
				Long repId=Long.parseLong(paramValue);
				if(auditMap.containsKey(repId) && url.contains("Reports.do") )
				{
					updateCustomClicks(url, servletrequest, repId);
				}
			}
			catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Adds one click to the ERPAuditClicks row of the report's category. This counter is separate
	 * from noOfClicksAudit, but both trigger writes of the same auditDO.
	 */
	private void updateCustomClicks(String url,HttpServletRequest servletrequest,Long repId)
	{
		try{
			Long catId=(Long)auditMap.get(repId);
			Criteria c = new Criteria(Column.getColumn("ERPAuditClicks","CATEGORY_ID"),catId,QueryConstants.EQUAL);
			Row r = auditDO.getRow("ERPAuditClicks",c);
			Long clicks = (Long)r.get("NO_OF_CLICKS");
			r.set("NO_OF_CLICKS", new Long(clicks+1));
			auditDO.updateRow(r);
			noOfClicksCustom++;
			if ( noOfClicksCustom == 10){
				updateAudit();
				noOfClicksCustom = 0;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	private void updateAuditClicks(String url, HttpServletRequest servletrequest)
	{
		try{
			// The prefixes end in "reportId=", so only getReportHeader URLs whose query begins
			// with exactly these parameters, in this order, are counted.
			if(url.startsWith("exchange/Audit.do?methodToCall=getReportHeader&selectedTab=audit&reportId=") || url.startsWith("exchange/Monitor.do?methodToCall=getReportHeader&selectedTab=monitoring&reportId="))
			{
				String paramValue =  servletrequest.getParameter("reportId");
				if ( paramValue!= null){
					Long repId=Long.parseLong(paramValue);
					// An unknown reportId writes back the pending increments, then reloads the map
					// and auditDO.
					if(!auditMap.containsKey(repId)){
						updateAudit();
						getAuditDetails();
					}
					Long catId=(Long)auditMap.get(repId);
					Criteria c = new Criteria(Column.getColumn("ERPAuditClicks","CATEGORY_ID"),catId,QueryConstants.EQUAL);
					Row r = auditDO.getRow("ERPAuditClicks",c);
					Long clicks = (Long)r.get("NO_OF_CLICKS");
					r.set("NO_OF_CLICKS", new Long(clicks+1));
					auditDO.updateRow(r);
					noOfClicksAudit++;
					if ( noOfClicksAudit == 10){
						updateAudit();
						noOfClicksAudit = 0;
					}
				}
			}
			else if ( url.startsWith("exchange/Monitor.do?methodToCall=getDashBoard&selectedTab=monitoring&layoutName="))
			{
				String paramValue =  servletrequest.getParameter("layoutName");
				if ( paramValue != null){
					Criteria c = new Criteria(Column.getColumn("ERPDashboardClicks","LAYOUT_NAME"),paramValue,QueryConstants.EQUAL);
					Row r = dashboardDO.getRow("ERPDashboardClicks",c);
					if(r != null) {
						Long clicks = (Long)r.get("NO_OF_CLICKS");
						r.set("NO_OF_CLICKS", new Long(clicks+1));
						dashboardDO.updateRow(r);
						noOfClicksdashboard++;
						if ( noOfClicksdashboard == 10){
							updateDashboard();
							noOfClicksdashboard = 0;
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Among the rows that match, picks the one with the smallest url.compareTo(urlString). When urlString is a
	 * prefix of url, this is the number of characters left over. Example: for
	 * "exchange/Reports.do?x=1&y=2", the row "exchange/Reports.do" gives 8 and
	 * "exchange/Reports.do?x=1" gives 4, so the longer prefix wins. On a tie the later row wins,
	 * which is the higher FEATURE_ID.
	 */
	private void updateReportClicks (String url, HttpServletRequest servletrequest)
	{
		Row matchRow=null;
		try{
			Iterator rows = dataObj.getRows("ERPUrlClicks");
			int minRemainCount = -1;
			while(rows.hasNext())
			{
				Row r = (Row) rows.next();
				String urlString = (String)r.get("URL_STRING");
				String tableName =(String)r.get("TABLE_NAME");
				// A getReportInputParams URL matches every row whatever its URL_STRING, so only
				// the UVH check below picks the row.
				if(url.startsWith(urlString) || url.startsWith("exchange/api/json/report/getReportInputParams"))
				{
					String parameterName =(String)r.get("PARAMETER_NAME");
					String uvhId = (String)r.get("UVH_VALUE");
					String confFile = (String)r.get("CONF_FILE");
					Map map = getUVHMap(confFile);

					// A missing or malformed JSONString parameter throws here, and the catch ends
					// the call with nothing counted.
					JSONObject params = new JSONObject(servletrequest.getParameter("JSONString"));
					String paramValue = params.optString(parameterName, null);
					// The key is TABLE_NAME, ":report_id:" and the parameter value, for example
					// "T:report_id:5". The row qualifies only if the map gives back this row's
					// UVH_VALUE.
					String value =(String)map.get(tableName+":report_id:"+paramValue);
					if(!uvhId.equals(value))
					{
						continue;
					}

					int remainCount=url.compareTo(urlString);
					// -1 marks that no row has matched yet, so the first match is always taken.
					if(minRemainCount!=-1)
					{
						if(remainCount>minRemainCount)
						{
							continue;
						}
					}
					minRemainCount=remainCount;
					matchRow=r;
				}
			}
			if(matchRow!=null)
			{
				Long val =(Long)matchRow.get("NO_OF_CLICKS");
				matchRow.set("NO_OF_CLICKS", new Long(val+1));
				dataObj.updateRow(matchRow);
				noOfClicksReport++;
			}
			// This check runs on every call, but it only fires on the call that has just raised
			// the counter to 10.
			if ( noOfClicksReport == 10){
				update();
				noOfClicksReport = 0;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Finds the ConfFile row whose URL contains confFile and caches the UVH map for its FILEID. On
	 * failure it prints the trace and returns null without caching, so the next call tries again.
	 */
	public Map getUVHMap(String confFile)
	{
		Map map=null;
		try{
			if(uvhMaps.containsKey(confFile)){
				map=(Map) uvhMaps.get(confFile);
			}
			else{
				Criteria crit= new Criteria(Column.getColumn("ConfFile","URL"),confFile, QueryConstants.CONTAINS);
				DataObject dataObj=CommonUtil.getPersistence().get("ConfFile",crit);
				Row confFileRow= dataObj.getFirstRow("ConfFile");
				Long confFileId=(Long)confFileRow.get("FILEID");
				map=Do2XmlConverter.getUVHMap(confFileId);
				uvhMaps.put(confFile,map);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Writes all pending ERPUrlClicks increments in one persistence update. Callers reset the
	 * counter, not this method.
	 */
	public void update(){
		try{
			CommonUtil.getPersistence().update(dataObj);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	public void updateAudit(){
		try{
			CommonUtil.getPersistence().update(auditDO);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Replaces auditDO, which drops any unsaved increments in the old one. auditMap is reset
	 * before the queries, so a failure leaves the map empty or partly filled.
	 */
	private void getAuditDetails(){
		try{
			auditDO = CommonUtil.getPersistence().get("ERPAuditClicks",(Criteria)null);
			auditMap=new HashMap();
			Criteria cri = new Criteria(Column.getColumn("AUDReportConfig","DELETED"),Boolean.valueOf(false),QueryConstants.EQUAL);
			DataObject reportCategory = CommonUtil.getPersistence().get("AUDReportConfig", cri);
			Iterator ite = reportCategory.getRows("AUDReportConfig");
			while (ite.hasNext()) {
				Row ro = (Row) ite.next();
				auditMap.put(ro.get("REPORT_ID"),ro.get("CATEGORY_ID"));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	private void getURLs (){
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ERPUrlClicks"));
			// Rows with an empty URL_STRING are left out. Ascending FEATURE_ID order is what makes
			// the later, higher-id row win ties in updateReportClicks.
			Criteria criter = new Criteria(Column.getColumn("ERPUrlClicks", "URL_STRING"),"",QueryConstants.NOT_EQUAL);
			query.setCriteria(criter);
			query.addSortColumn(new SortColumn("ERPUrlClicks", "FEATURE_ID", true));
			query.addSelectColumn(Column.getColumn("ERPUrlClicks", "URL_ID"));
			query.addSelectColumn(Column.getColumn("ERPUrlClicks", "FEATURE_ID"));
			query.addSelectColumn(Column.getColumn("ERPUrlClicks", "URL_STRING"));
			query.addSelectColumn(Column.getColumn("ERPUrlClicks", "NO_OF_CLICKS"));
			query.addSelectColumn(Column.getColumn("ERPUrlClicks", "PARAMETER_NAME"));
			query.addSelectColumn(Column.getColumn("ERPUrlClicks", "UVH_VALUE"));
			query.addSelectColumn(Column.getColumn("ERPUrlClicks", "CONF_FILE"));
			query.addSelectColumn(Column.getColumn("ERPUrlClicks", "TABLE_NAME"));
			dataObj = CommonUtil.getPersistence().get(query);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	private void getDashboardDetails(){
		try{
			dashboardDO = CommonUtil.getPersistence().get("ERPDashboardClicks",(Criteria)null);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	public void updateDashboard(){
		try{
			CommonUtil.getPersistence().update(dashboardDO);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Raises ACCESS_COUNT on the ERPReportsTracking row named by the localized report name, and
	 * reloads the names when the id is unknown. If no row exists yet, a new row with count 1 and
	 * module "Skype" is added directly, and the cached object is written and then reloaded so that
	 * it holds the new row.
	 */
	public synchronized void updateSkypeReportClicks(HttpServletRequest servletRequest){
		
		try {
			
			String reportId = servletRequest.getParameter("reportId");
			
			if(skypeReportsIdVsName == null) {
				getReportDetails("SkypeReports");
			}
			
			if(reportId != null) {
				
				if(!skypeReportsIdVsName.has(reportId)) {
					getReportDetails("SkypeReports");
					
				}
				
				// An id that is still unknown after the reload makes getString throw. The catch
				// prints it, and nothing is counted.
				String reportName = skypeReportsIdVsName.getString(reportId);
				
				Criteria crit = new Criteria(Column.getColumn("ERPReportsTracking", "REPORT_NAME"), reportName, QueryConstants.EQUAL);
				
				Row row = trackingReportsDO != null ? trackingReportsDO.getRow("ERPReportsTracking", crit) : null;
				
				if(row != null) {
					Long accessCount = (Long) row.get("ACCESS_COUNT");
					row.set("ACCESS_COUNT", accessCount+1);
					trackingReportsDO.updateRow(row);
					noOfClicks++;
				}
				else {
                    
					row = new Row("ERPReportsTracking");
					row.set("REPORT_NAME", reportName);
					row.set("ACCESS_COUNT", 1);
					row.set("MODULE_NAME", "Skype");
					
					DataObject dObj = CommonUtil.getPersistence().constructDataObject();
					dObj.addRow(row);
					CommonUtil.getPersistence().add(dObj);
					
					// The pending increments are written first because getTrackingReportsDO then
					// replaces the cached object.
					if(trackingReportsDO != null) {
						CommonUtil.getPersistence().update(trackingReportsDO);
						noOfClicks = 0;
					}
					
					getTrackingReportsDO();					
				}
			}
			
			// This check also runs when reportId is null, and it only fires when the counter has
			// just reached 10.
			if ( noOfClicks == 10){
				CommonUtil.getPersistence().update(trackingReportsDO);
				noOfClicks = 0;
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}
    
    private void getTrackingReportsDO() {
        
        try {
            trackingReportsDO = CommonUtil.getPersistence().get("ERPReportsTracking",(Criteria)null);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Each name is looked up in the server bundle with REPORT_NAME as the key, so a missing key
     * throws partway and leaves the JSON partly filled. An empty table keeps the previous JSON.
     */
    private void getReportDetails(String tableName) {
        
        try {
            
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            
            DataObject dObj = CommonUtil.getPersistence().get(tableName, (Criteria)null);
            
            if(!dObj.isEmpty()) {
                
                skypeReportsIdVsName = new JSONObject();
                
                Iterator it = dObj.getRows(tableName);
                
                while(it.hasNext()) {
                    
                    Row row = (Row) it.next();
                    
                    Long reportId = (Long) row.get("REPORT_ID");
                    String reportName = rb.getString((String)row.get("REPORT_NAME"));                    
                    
                    skypeReportsIdVsName.put(reportId.toString(), reportName);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns one Properties for each cached tracking row, holding every non-null column except
     * TRACKING_ID. The counts include increments not yet written. If the cached object is null,
     * the exception is caught and an empty Vector is returned.
     */
    public Vector<Properties> getReportsUsage() {
        
        Vector<Properties> reportsUsage = new Vector();
        
        try {
            
            if(!trackingReportsDO.isEmpty()) {
                
                Iterator it = trackingReportsDO.getRows("ERPReportsTracking");
                
                while(it.hasNext()) {
                    
                    Row row = (Row) it.next();
                    
                    List<String> columns = row.getColumns();
                    
                    Properties reportAccess = new Properties();
                    
                    for(String column : columns) {
                        
                        if(!column.equals("TRACKING_ID") && row.get(column) != null) {
                            reportAccess.put(column, row.get(column));
                        }
                    }
                    
                    reportsUsage.add(reportAccess);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return reportsUsage;
    }
}
