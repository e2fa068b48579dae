/*
 * Builds the quick-link list for one dashboard container and returns it under the container id. It
 * loads the container's ADSQuickLinks rows, left-joined with the product tables, and turns each
 * row into one or more JSON link objects. Rows whose TARGET is "alert" get severity counts and
 * filtered URLs from the recent-alert data. Rows targeting a report category expand into one link
 * per report the session user may see, plus a trailing "more" link. Other rows pass through as
 * their raw columns. getDataModel sets the flag that isDataAvailable reports, so the flag means
 * something only after a call.
 */
package com.calvodex.erp.client.ember.api.home;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.server.audit.alert.AlertProfileManager;
import com.calvodex.erp.server.audit.alert.AlertProfileProcessor;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ReportCategoryHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickLinksDataProvider implements ComponentDataProvider {
    private static Logger out = Logger.getLogger("ERPLogger");
    /**
     * Shared between the two methods: it starts false and becomes true once a call yields at least
     * one link. Nothing resets it, so later calls on the same instance keep reporting true.
     */
    private boolean isDataAvailable = false;
    @Override
    public boolean isDataAvailable() {
        return isDataAvailable;
    }
    @Override
    public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {

        JSONObject dataModel = new JSONObject();
        JSONObject linkDetails = new JSONObject();

        try{
            // Without orgId nothing is built and the empty model is returned. containerId is read
            // with getLong, which throws when the key is absent, so the catch block returns an
            // empty model.
            if(params.has("orgId")) {
                Long containerId = params.getLong("containerId");
                ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
                JSONArray links =new JSONArray();
                Criteria c = new Criteria(Column.getColumn("ADSQuickLinks", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
                List<String> tableList = new ArrayList();
                tableList.add("ADSQuickLinks");
                tableList.add("ADSProducts");
                tableList.add("ADSProductDetails");
                // Every join is a left join, so quick links without matching product rows are
                // still returned.
                boolean isLeftJoins[] = new boolean[tableList.size()];
                Arrays.fill(isLeftJoins, true);
                DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
                Iterator it = dO.getRows("ADSQuickLinks");
                // The user's delegated report and category ids narrow the category map, so only
                // categories and reports visible to this user become links. The session must carry
                // ERP_AUTH_OBJ.
                ERPAuthObject authObject = (ERPAuthObject) request.getSession().getAttribute("ERP_AUTH_OBJ");
                ArrayList<Long> delegatedReports = authObject.getDelgatedReports();
                ArrayList<Long> delegatedCategories = authObject.getDelgatedCategories();
                Map<Long, Map<String, Object>> reportsCategories = ReportCategoryHandler.getDashBoardReports(Long.valueOf(params.get("orgId").toString()), delegatedReports, delegatedCategories);
                // Counts the alert rows seen so far. The n-th alert row, from zero, takes the n-th
                // severity from name, disp and url, so the first is critical, the second trouble
                // and the third attention.
                int i = 0;
                while (it.hasNext()){
                    linkDetails= new JSONObject();
                    Row graphRow = (Row) it.next();
                    List<String> columns = graphRow.getColumns();
                    for(String col : columns) {
                        linkDetails.put(col, graphRow.get(col));
                    }
                    boolean isIntegrated=false;
                    if(linkDetails.has("TARGET") && linkDetails.get("TARGET").equals("alert")){
                        String url[] = new String[3];
                        String disp[] =  new String[3];
            							String name[] = {resourceBundle.getString("erp.audit.alert.severity.critical"), resourceBundle.getString("erp.audit.alert.severity.trouble"), resourceBundle.getString("erp.audit.alert.severity.attention")};
						Long reportId = AlertProfileProcessor.getAlertReportId();
                        AlertProfileManager alm = AlertProfileManager.getInstance("monitor");
                        ArrayList al = alm.getRecentAlerts(new Long(params.get("orgId").toString()));
                        Long[] count = (Long[])al.get(0);
                        String[] from = (String[])al.get(1);
                        String[] to = (String[])al.get(2);
                        // All three severities are built each time, though only index i is used.
                        // For j=1 the filter selects severity 2. If the recent-alert data has a
                        // count and a from/to window for it, that count is shown and the link uses
                        // the window; otherwise the count is 0 and the link falls back to today.
                        for(int j=0; j<3; j++){
                            disp[j] = "0";
                            String filterValue = "%7B%22"+(j+1)+"%22:%22%22%7D";
                            url[j] = "&filterName_0=Severity&relOperator_0=equals&filterValue_0="+filterValue;
                            if(count[j]!=null && from[j]!=null && to[j]!=null){
                                disp[j] = count[j].toString();
                                url[j]=url[j]+"&inputDaysWithTime=customPeriod&startTime="+from[j]+"&endTime="+to[j];
                            } else {
                                url[j]=url[j]+"&inputDaysWithTime=today";
                            }
                        }
                        // The stored URL holds two @arg placeholders that are filled in order: the
                        // first with the alert report id, the second with the severity filter and
                        // time query.
                        String finalUrl = ((String)linkDetails.get("URL")).replaceFirst("@arg", reportId.toString());
                        finalUrl=finalUrl.replaceFirst("@arg",url[i]);
                        linkDetails.put("URL",finalUrl);
                        linkDetails.put("alertCount",disp[i]);
                        linkDetails.put("DISPLAY_NAME",name[i]);
                        links.put(linkDetails);
                        i++;
                    } else if(linkDetails.has("TARGET")) {
                        // A non-alert TARGET holds the report category id as a string. A category
                        // missing from the user's visible map skips the whole row and produces no
                        // links.
                        Long reportCatId = Long.valueOf((String)linkDetails.get("TARGET"));
                        Map<String,Object> categoryDetails = reportsCategories.get(reportCatId);
                        if (categoryDetails == null || categoryDetails.size() == 0) {
                            continue;
                        }
                        Long categoryID = (Long)categoryDetails.get("REPORT_CATEGORY_ID");
                        String categoryType = (String)categoryDetails.get("CATEGORY_TYPE");
                        String categoryDisplayName = (String)categoryDetails.get("DISPLAY_NAME");
                        Map<Long, Map<String, Object>> reports = (Map<Long,Map<String, Object>>)categoryDetails.get("REPORTS");
                        Long firstReportId = -1L;
                        Iterator reportsIterator = reports.values().iterator();
                        String reportLink = null;
                        String displayName = null;
                        // Each report becomes a fresh copy of the row's columns with URL and
                        // DISPLAY_NAME overwritten. Audit and Monitor categories build hash routes
                        // from the report id, other categories use the stored REPORTLINK, and
                        // TITLE is used as a resource bundle key.
                        while (reportsIterator.hasNext()) {
                            Map<String, Object> reportsDetails = (Map<String, Object>)reportsIterator.next();
                            Long reportID = (Long)reportsDetails.get("REPORT_ID");
                            String title = (String)reportsDetails.get("TITLE");
                            if (categoryType.equals("Audit")) {
                                reportLink = "#/audit/" + reportID.toString();
				displayName = resourceBundle.getString(title);
                                if ((categoryID.compareTo(Long.valueOf(9)) == 0) && (firstReportId.compareTo(Long.valueOf(-1)) == 0)) {
                                    firstReportId = reportID;
                                }
                            } else if (categoryType.equals("Monitor")) {
                                reportLink = "#/monitoring/" + reportID.toString();
				displayName = resourceBundle.getString(title);
                            } else {
                                reportLink = (String)reportsDetails.get("REPORTLINK");
                                displayName = resourceBundle.getString(title);
                            }
                            linkDetails= new JSONObject();
                            for(String col : columns) {
                                linkDetails.put(col, graphRow.get(col));
                            }
                            linkDetails.put("URL", reportLink);
                            linkDetails.put("DISPLAY_NAME", displayName);
                            links.put(linkDetails);
                        }
                        // After the per-report links, one extra "more" link leads to the
                        // category's overview. Ids 8, 9 and 12 map to fixed audit, advanced-audit
                        // and monitoring routes; any other id opens the reports index under the
                        // category's localized name.
                        linkDetails= new JSONObject();
                        for(String col : columns) {
                            linkDetails.put(col, graphRow.get(col));
                        }
                        if (categoryID.compareTo(Long.valueOf(8)) == 0) {
                            reportLink = "#/audit?callback=default";
			} else if (categoryID.compareTo(Long.valueOf(9)) == 0) {
                            reportLink = "#/audit?callback=default&advancedAudit=true";
                        } else if (categoryID.compareTo(Long.valueOf(12)) == 0) {
                            reportLink = "#/monitoring";
                        } else {
                            reportLink = "#/reports/index/" + resourceBundle.getString(categoryDisplayName);
                        }
			displayName = resourceBundle.getString("erp.common.text_more");
                        linkDetails.put("URL", reportLink);
                        linkDetails.put("DISPLAY_NAME", displayName);
			links.put(linkDetails);
                    } else {
                        links.put(linkDetails);
                    }
		    // This runs again on each processed row but always stores the same array, so the key
		    // ends up pointing at every link. The key is absent only if no row reached this point.
		    dataModel.put(Long.toString(containerId), links);
                }
		if(links.length()!=0){
		     isDataAvailable = true;
        }
            }
        } catch (Exception e) {
        // Failures are logged and swallowed. The returned model may still hold the links built
        // before the failure, because the array was already stored in it.
        out.log(Level.INFO, " ", e);
        e.printStackTrace();
    }

        return dataModel;
    }
}
