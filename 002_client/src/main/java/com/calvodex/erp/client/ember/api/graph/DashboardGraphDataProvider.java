/*
 * Builds the data model for one dashboard graph component. It first copies the graph option maps
 * from HomeUtil into resultObject, then loads the report's DataObject and input parameters and
 * sets the time zone, org id and collected date. Chart rows come from Elasticsearch results when
 * the report is ES-enabled, and otherwise from running the report's generated SQL. Framework
 * dashboard requests get back a new object holding only RAW_DATA with two-value rows; every other
 * request gets resultObject with REPORT_DATA added. isDataAvailable is per-instance state that
 * only getDataModel sets, so it should be read after that call.
 */
package com.calvodex.erp.client.ember.api.graph;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.erp.client.ember.api.home.HomeUtil;
import com.calvodex.erp.client.reports.ReportUtil;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;
import com.calvodex.erp.server.elasticsearch.ESManager;
import com.calvodex.erp.server.graphs.util.ReportChartUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardGraphDataProvider  implements ComponentDataProvider{
	/**
	 * Stays false until a getDataModel call reaches its end without throwing.
	 */
	private boolean isDataAvailable = false;

	@Override
	public boolean isDataAvailable() {
		return isDataAvailable;
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject getDataModel(HttpServletRequest req, JSONObject resultObject) {


		try {
			Long graphId = resultObject.getLong("componentId");
			String componentName = resultObject.getString("componentName");
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(req);
			ArrayList<Hashtable<String, Object>> homeGraphMapList;
			// Pinned reports take their option maps by graph id alone. Otherwise the ES-enabled
			// path also passes componentName.
			if (resultObject.has("dashboardPinnedReport") && resultObject.getBoolean("dashboardPinnedReport")) {
				homeGraphMapList = HomeUtil.getGraphOptionMapList(rb, graphId);
			}else if(ESManager.getInstance().isESEnabled()){
				homeGraphMapList = HomeUtil.getHomeGraphMapList(rb, componentName, graphId);
			} else {
				homeGraphMapList = HomeUtil.getHomeGraphMapList(rb, graphId);
			}
			// Later maps overwrite earlier keys of the same name, and keys from the request itself
			// can be overwritten too.
			for (int i=0; i<homeGraphMapList.size(); i++) { 
				Hashtable graph = homeGraphMapList.get(i);
				Enumeration e = graph.keys();
				while(e.hasMoreElements())
				{
					String key = (String) e.nextElement();
					resultObject.put(key, graph.get(key));
				}
			}
			resultObject.put("resourceBundle",rb);
			resultObject.put("SERVER_NAME", req.getServerName());
			// reportId, graphId and cvId must be present by this point, either in the request or
			// in the merged maps, or getLong throws and the method returns a partly filled
			// resultObject.
			Long repId=resultObject.getLong("reportId"),graphOptId=resultObject.getLong("graphId"),cvId=resultObject.getLong("cvId");
			DataObject dataObject=ReportAPI.getReportDataObject(repId, false, true, false);
			Map<String, String> inputValues=ReportParamsAPI.getInputParams(dataObject);
			Row row=dataObject.getRow("Reports");
			Long loginId=AuthUtil.getUserCredential().getLoginId();
			String timeZone=CommonUtil.getERPUsersPersonal(loginId,"TIMEZONE");
			inputValues.put("timeZone", timeZone);
			String queryTimeZone=CommonUtil.getERPUsersPersonal(loginId,"TIMEZONE");
			if(row!=null) {
				// FROM and TO override the report's period only when both are present, by
				// switching it to a custom period before ReportUtil processes the inputs.
				if(resultObject.has("FROM") && resultObject.has("TO")) {
					inputValues.put("inputDaysWithTime",	"customPeriod");
					inputValues.put("startTime", resultObject.optString("FROM", null));
					inputValues.put("endTime", resultObject.optString("TO", null));
				}
				ReportUtil.getProcessedInputValues(inputValues);
				
				if(resultObject.has("objectId")) {
					inputValues.put("objectId", (String) resultObject.get("objectId"));
				}
				// IS_MULTIPLE_TABLE is unboxed straight from the row, so a null value there
				// throws.
				inputValues.put("isMultipleTable",((Boolean)row.get("IS_MULTIPLE_TABLE")).toString());
			}
			
			Long orgId;
			boolean isFwDashboardRequest = resultObject.optBoolean("isFwDashboardRequest", false);
			// Framework requests pass domainName as a name that DomainUtil resolves. Other
			// requests pass it as a numeric org id, or omit it to use the default org.
			if(isFwDashboardRequest) {
				orgId = DomainUtil.getOrgId(resultObject.getString("domainName"));
			}else {
				orgId = resultObject.has("domainName") ? resultObject.getLong("domainName") : OrgSettingsUtil.getDefaultOrgId();
			}
			String date=ReportAPI.getDataCollectedDate(repId,orgId);
			String dfTime = TimeUtil.getDefaultTime("UTC", "yyyy-MM-dd");
			// When the collected date equals the date string TimeUtil returns for UTC, TimeUtil's
			// current local date is used instead.
			if((date!=null) && date.equals(dfTime))
				date=TimeUtil.getCurrentLocalDate();
			// A user zone of GMT is passed by name, and any other zone as the offset TimeUtil
			// computes for it.
			if(queryTimeZone.equalsIgnoreCase("GMT")) {
				inputValues.put("QUERY_TIME_ZONE", "GMT");
			}else {
				inputValues.put("QUERY_TIME_ZONE", TimeUtil.getOffsetForTimeZone(queryTimeZone));
			}
			if(date!=null)
				inputValues.put("inputDate", date);
			// This replaces the per-user timeZone put earlier, so the query builders see the
			// system TIMEZONE parameter.
			inputValues.put("timeZone", CommonUtil.getSymParameter("TIMEZONE"));
			inputValues.put("orgId",orgId.toString());
			Criteria c = new Criteria(Column.getColumn("GraphOptions", "GRAPH_OPT_ID"), graphOptId,QueryConstants.EQUAL);
			// Reports without GraphOptions rows skip all chart data, and the method returns only
			// the merged option values.
			if ( dataObject.size("GraphOptions") > 0 ) {
				Row graphRow = dataObject.getRow("GraphOptions",c);
				String xLabelStr = (String) graphRow.get("XLABEL");
				String yLabelStr = (String) graphRow.get("YLABEL");
				String xLabel = "",ylabel = "";
				// Label fields hold resource keys, so a key missing from the bundle makes
				// getString throw.
				if(yLabelStr!=null)
					ylabel =rb.getString(yLabelStr);
				if(xLabelStr!=null)
					xLabel =rb.getString(xLabelStr);
				resultObject.put("XLABEL", xLabel);
				resultObject.put("YLABEL", ylabel);
				inputValues.put("businessHoursCri", "1=1");	// always-true business hours condition
				JSONObject repData = new JSONObject();
				JSONArray columns = new JSONArray();
				JSONArray rows = new JSONArray();
				JSONArray chartRows = new JSONArray();

				// ES rows are maps from column name to an object whose "value" field carries the
				// cell.
				if(ESDataHandler.getInstance().isESEnabledReport(repId)){
					String xColumn = (String) graphRow.get("XCOLUMN");
					String yColumn = (String) graphRow.get("YCOLUMN");
					JSONObject ivalues =new JSONObject();
					ivalues.put("orgId",orgId);
					resultObject.put("inputValues", ivalues);
					HashMap<String,Object> resultMap = ReportChartUtil.getInstance().getESGraphResult(resultObject,rb,dataObject, graphRow, inputValues, null, null,true);
					List<JSONObject> resultList=(ArrayList)resultMap.get("resultList");
					for (int pos = 0; pos < resultList.size(); pos++) {
						JSONObject jsonObject = resultList.get(pos);
						JSONObject rowJsonObject = new JSONObject();
						jsonObject.keys();
						// In pie3d graphs, XCOLUMN and XLABEL are comma lists paired by position,
						// and each result row becomes one NAME/VALUE entry per listed column. For
						// example, with XCOLUMN "a,b" and a row where a is 3 and b is null, ROWS
						// gains a's label with 3 and b's label with 0.
						if(((String) graphRow.get("GRAPH_TYPE")).contains("pie3d")) {
							String xCol=graphRow.get("XCOLUMN").toString();
							xLabel=graphRow.get("XLABEL").toString();
							String cols[]=xCol.split(",");
							String labels[]=xLabel.split(",");
							// The header is added only once even though this runs for each result
							// row.
							if(columns.length()==0)
								columns.put("NAME").put("VALUE");
							resultObject.put("XLABEL","Name");
							resultObject.put("YLABEL","Value");
							for(int i=1;i<=cols.length;i++){
								JSONObject arr= new JSONObject();
								arr.put("NAME",rb.getString(labels[i-1]));
								arr.put("VALUE",jsonObject.getJSONObject(cols[i-1]).get("value")!=null?jsonObject.getJSONObject(cols[i-1]).get("value") :0);
								rows.put(arr);
							}
						}else {
							// Non-pie ES charts use exactly two columns, XCOLUMN then YCOLUMN, and
							// each row fills both a keyed object and a positional chart row.
							if(columns.length()==0) {
								columns.put(xColumn);
								columns.put(yColumn);
							}
							JSONArray chartRow = new JSONArray();
							for (int i = 0; i < columns.length(); i++) {
								Object value = jsonObject.getJSONObject(columns.get(i).toString()).get("value");
								rowJsonObject.put(columns.get(i).toString(), value);
								chartRow.put(value);

							}
							chartRows.put(chartRow);
							rows.put(rowJsonObject);

						}
					}
				}else {
					// constructedSQL builds the data query. graphMap is only used here to read
					// graphName.
					String constructedSQL = ReportChartUtil.getInstance().getReportGraphSQLString(dataObject, graphRow, inputValues, null, null);
					Map<String,Object> graphMap=ReportChartUtil.getInstance().getGraphDetails(dataObject,cvId,graphOptId,inputValues,null,null);
					String graphName=(String)graphMap.get("graphName");
					Connection connection =null;
					Statement statement = null;
					ResultSet rs = null;
					try {
						RelationalAPI relAPI = RelationalAPI.getInstance();
						connection = relAPI.getConnection();
						statement = connection.createStatement();
						rs = QueryUtil.executeQuery("Execute Query",connection, constructedSQL,inputValues, statement);
						ResultSetMetaData rsmd = rs.getMetaData();
						int columnCount = rsmd.getColumnCount();
						// Graphs named Mailbox Users Summary skip the pie layout even when their
						// type is pie3d and take the generic column path below.
						if(((String) graphRow.get("GRAPH_TYPE")).contains("pie3d") && !((String) graphRow.get("GRAPH_NAME")).equalsIgnoreCase("Mailbox Users Summary")) {
							String xCol=graphRow.get("XCOLUMN").toString();
							xLabel=graphRow.get("XLABEL").toString();
							String cols[]=xCol.split(",");
							String labels[]=xLabel.split(",");
							columns.put("NAME").put("VALUE");
							resultObject.put("XLABEL","Name");
							resultObject.put("YLABEL","Value");
							while(rs.next()){
								for(int i=1;i<=cols.length;i++){
									JSONObject arr= new JSONObject();
									arr.put("NAME",rb.getString(labels[i-1]));
									// SQL pie values are read by position, 1 to the number of
									// listed columns, not by column name.
									arr.put("VALUE",rs.getObject(i)!=null?rs.getObject(i):0);
									rows.put(arr);
								}
							}
						}else {
							// Column names come from the result set metadata, so COLUMNS follows
							// the SQL select order.
							for (int i = 0; i < columnCount; i++) {
								columns.put(rsmd.getColumnName(i + 1));
							}
							while (rs.next()) {
								JSONObject rowJsonObject = new JSONObject();
								JSONArray chartRow = new JSONArray();
								for (int i = 0; i < columns.length(); i++) {
									chartRow.put(rs.getObject(i + 1));
									rowJsonObject.put(columns.get(i).toString(), rs.getObject(i + 1));
								}
								rows.put(rowJsonObject);
								chartRows.put(chartRow);					
							}
						}
					}
					catch(Exception ex) {
						throw ex;
					} finally{
						// The result set, statement and connection are closed whether or not the
						// query succeeds.
						DBUtil.safeClose(rs,statement,connection);
					}
				}
				if (isFwDashboardRequest) {
					JSONObject rawData = new JSONObject();
					JSONArray rawDataColumns = new JSONArray();
					rawDataColumns.put(resultObject.optString("XLABEL"));
					rawDataColumns.put(resultObject.optString("YLABEL"));
					// Only the first row's width is checked. Each row is then cut to its first two
					// values, so a row of x, y, z becomes x, y, matching the two RAW_DATA column
					// labels.
					if(!chartRows.isEmpty() && chartRows.getJSONArray(0).length() > 2) {
						for(int x=0; x<chartRows.length(); x++) {
							while (chartRows.getJSONArray(x).length() > 2) {
								chartRows.getJSONArray(x).remove(chartRows.getJSONArray(x).length()-1);
							}
						}
					}
					rawData.put("ROWS", chartRows);
					rawData.put("COLUMNS", rawDataColumns);
					return new JSONObject().put("RAW_DATA", rawData);
				} else {
					repData.put("COLUMNS", columns);
					repData.put("ROWS", rows);
					resultObject.put("REPORT_DATA", repData);
				}
			}
			// Exceptions above skip this, so a failed request leaves the flag at its earlier
			// value.
			if(resultObject.length()>0){
				isDataAvailable = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return resultObject;
	}
	
	/**
	 * A string with a space is read as date plus H:mm:ss time, and one without as a bare
	 * yyyy-MM-dd date. Both are read in the JVM default time zone.
	 */
	public static long getMilliseconds(String dateStr) throws Exception {
		String format = "yyyy-MM-dd";
		if (dateStr.indexOf(" ") != -1) {
			format = "yyyy-MM-dd H:mm:ss";
		}
		DateFormat formatter = new SimpleDateFormat(format, Locale.US);
		Date d = formatter.parse(dateStr);
		return d.getTime();
	}
	/**
	 * Same pattern choice as getMilliseconds, but the text is read as GMT, so the result does not
	 * depend on the server's zone.
	 */
	public static long getGMTMilliseconds(String dateStr) throws Exception {
		String format = "yyyy-MM-dd";
			if(dateStr.indexOf(" ")!=-1)
				format="yyyy-MM-dd H:mm:ss";
			DateFormat formatter = new SimpleDateFormat(format,Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date d = formatter.parse(dateStr);
			return d.getTime();
	}

}
