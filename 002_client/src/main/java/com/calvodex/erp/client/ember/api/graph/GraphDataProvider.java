/*
 * Builds the series data for one report graph and writes it, with labels and titles, back into the
 * dataModel passed in. The report's DataObject and filter criteria drive the query. The points
 * come either from the ES path through getESGraphGenerator or from SQL built by ReportChartUtil
 * and run over JDBC. Each result is reshaped by graph type (stack, bar, timeseries, pie3d) into a
 * JSONArray of series objects holding "name" and "data". A role check on the HOME action and a
 * list of report descriptions then decide hidePinDashboard. Failures are printed and swallowed, so
 * the caller gets the dataModel back with whatever keys were set before the error.
 */
package com.calvodex.erp.client.ember.api.graph;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;
import com.calvodex.erp.server.graphs.util.ReportChartUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.util.ReportParamsUtil;
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.FilterUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphDataProvider {

	protected static Logger logger = Logger.getLogger("ERPLogger");

	/**
	 * The dataModel is both input and output. reportId, graphId and inputValues are required,
	 * filterInputs is optional, and keys such as repData, xlabel, ylabel, graphType and graphTitle
	 * are added to it.
	 */
	public JSONObject getDataModel(HttpServletRequest request,JSONObject dataModel) {

		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

		JSONArray repData= new JSONArray();

		try{
			JSONObject filterInputs = new JSONObject();

			// getLong throws when a key is missing or not numeric. The outer catch takes that, and
			// the dataModel comes back with none of the graph keys.
			Long repId = dataModel.getLong("reportId");
			Long cvId = Long.valueOf(dataModel.getLong("cvId"));
			Long graphId = dataModel.getLong("graphId");

			if (dataModel.has("filterInputs")) {
				filterInputs = dataModel.getJSONObject("filterInputs");
			}

			JSONObject inputValues = dataModel.getJSONObject("inputValues");
			Map<String, Map<String, String>> filterInputsMap = ReportParamsUtil.getFilterInputs(filterInputs);
			//get dataobject for the report
			DataObject dataObject = ReportAPI.getReportDataObject(repId,true);
			JSONObject parameterizedTable = new JSONObject();
			// parameterizedTable is filled by getFilterCriteriaStr as a side effect. It is stored
			// as a string in inputValues, so the graph SQL or ES query receives it with the other
			// input values.
			String filterCriteria =
					FilterUtil.getFilterCriteriaStr(dataObject, filterInputsMap, true,parameterizedTable);
			inputValues.put("parameterizedTable", parameterizedTable.toString());

			Criteria c = new Criteria(Column.getColumn("GraphOptions", "GRAPH_OPT_ID"), graphId, QueryConstants.EQUAL);

			// When the report has no GraphOptions rows, nothing below runs and the dataModel is
			// returned with no graph keys added.
			if(dataObject.size("GraphOptions") > 0){
				Row graphRow = dataObject.getRow("GraphOptions", c);

				String graphTableName = inputValues.optString("graphTable",null);
				String graphType = (String)graphRow.get("GRAPH_TYPE");
				String ylabel = rb.getString(graphRow.get("YLABEL").toString());

				// The graph's table name gets the graphId as a suffix. With graphTable "tbl" and
				// graphId 7 it becomes "tbl_7", and with no graphTable it becomes "null_7".
				inputValues.put("graphTable", graphTableName+"_"+graphId);

				String xColumn = (String) graphRow.get("XCOLUMN");
				String yColumn = (String) graphRow.get("YCOLUMN");

				
				
				if(ESDataHandler.getInstance().isESEnabledReport(repId))
				{
					repData = getESGraphGenerator(graphId, rb, dataObject, dataModel, graphRow, inputValues,
							filterCriteria);
				}
				else
				{
				//getting SQL string for the graph along with the query's column inputvalues
				Map inputValuesMap = APIUtil.getInstance().JSONObjectToMap(inputValues);
				// The same inputValuesMap passed to the SQL builder is handed to executeQuery, so
				// values referenced by the built SQL are resolved from it.
				String constructedSQL = ReportChartUtil.getInstance().getReportGraphSQLString(dataObject, graphRow, inputValuesMap, null, filterCriteria);

				Connection connection=null;
				Statement statement= null;
				ResultSet rs = null;
				try
				{
					RelationalAPI relAPI = RelationalAPI.getInstance();
					connection = relAPI.getConnection();
					statement = connection.createStatement();
					rs = QueryUtil.executeQuery("Execute Query", connection,constructedSQL,inputValuesMap, statement);
					ResultSetMetaData rsmd = rs.getMetaData();

					// The branches are tested in order with contains, so a type holding both
					// "stack" and "bar" takes this branch. A type matching none leaves repData
					// empty.
					if(graphType.contains("stack")) {
						// pointWidth is the string "true" until the fifth row is read, then
						// "false". Four rows keep "true" and five or more give "false".
						dataModel.put("pointWidth", "true");
						int count = 0;
						String mlabel = graphRow.get("MLABEL").toString();
						String mcolumn = (String) graphRow.get("MCOLUMN");
						String mcolumns[] =mcolumn.split(",");
						String xcolumn = (String) graphRow.get("XCOLUMN");
						String labelNames [] = mlabel.split(",");
						// One series is made per MLABEL entry, and series i is filled from the
						// i-th MCOLUMN entry. MCOLUMN therefore needs at least as many
						// comma-separated names as MLABEL.
						for(int i = 0;i<labelNames.length; i++) {
							JSONObject obj = new JSONObject();
							obj.put("name", rb.getString(labelNames[i]));
							obj.put("data", new JSONArray());
							repData.put(obj);
						}
						JSONArray categories = new JSONArray();
						while (rs.next())
						{
							count++;
							// Each row adds one category from the XCOLUMN value, so categories
							// line up by index with the points in every series.
							categories.put(rs.getString(xcolumn) );
							for(int i = 0; i<labelNames.length; i++) {
								repData.getJSONObject(i).getJSONArray("data").put(rs.getObject(mcolumns[i]));
							}
							if(count >=5) {
								dataModel.put("pointWidth", "false");
							}
						}
						dataModel.put("categories", categories);
					}
					else if(graphType.contains("bar")){
						dataModel.put("pointWidth", "true");
						int count = 0;
						JSONObject obj = new JSONObject();
						// A bar graph has a single series named by the Y label. Each point is a
						// pair of the first and second result columns.
						obj.put("name", ylabel);
						JSONArray finalArr = new JSONArray();
						while (rs.next())
						{
							count++;
							JSONArray row = new JSONArray();
							row.put(rs.getObject(1));
							row.put(rs.getObject(2));
							finalArr.put(row);
							if(count >=5) {
								dataModel.put("pointWidth", "false");
							}
						}
						obj.put("data", finalArr);
						repData.put(obj);
					}
					else if(graphType.contains("timeseries")) {
						String mcolumn = (String) graphRow.get("MCOLUMN");
						JSONObject resObj = new JSONObject();
						// With MCOLUMN set, rows are grouped into one series per distinct value of
						// result column 4. Each point is the first column turned into epoch
						// milliseconds, paired with the second column.
						if(mcolumn != null) {
							while (rs.next())
							{
								String name = rs.getString(4);
								if(resObj.has(name)) {
									JSONArray arr = resObj.getJSONArray(name);
									JSONArray subarr = new JSONArray();
									subarr.put(getMilliseconds(rs.getObject(1).toString()));
									subarr.put(rs.getObject(2));
									arr.put(subarr);
									resObj.put(name, arr);
								}
								else {
									JSONArray arr = new JSONArray();
									JSONArray subarr = new JSONArray();
									subarr.put(getMilliseconds(rs.getObject(1).toString()));
									subarr.put(rs.getObject(2));
									arr.put(subarr);
									resObj.put(name, arr);
								}
							}
							Iterator it = resObj.keys();
							while(it.hasNext()) {
								JSONObject obj = new JSONObject();
								String key = (String)it.next();
								obj.put("name", key);
								obj.put("data", resObj.getJSONArray(key));
								repData.put(obj);
							}
						}
						else {
							// Without MCOLUMN, two series are built and keyed by the names of
							// result columns 2 and 3. For each row, both series get a point with
							// the same time taken from column 1.
							String col1 = rsmd.getColumnName(1);
							String col2 = rsmd.getColumnName(2);
							String col3 = rsmd.getColumnName(3);
							LinkedHashMap resMap = new LinkedHashMap<String,Object> ();
							while (rs.next())
							{
								String xval = rs.getString(2);
								String yval = rs.getString(3);
								if(resMap.containsKey(col2)) {
									JSONArray arr = (JSONArray)resMap.get(col2);
									JSONArray subarr = new JSONArray();
									subarr.put(getMilliseconds(rs.getObject(1).toString()));
									subarr.put(rs.getObject(2));
									arr.put(subarr);
									resMap.put(col2, arr);
								}
								else {
									JSONArray arr = new JSONArray();
									JSONArray subarr = new JSONArray();
									subarr.put(getMilliseconds(rs.getObject(1).toString()));
									subarr.put(rs.getObject(2));
									arr.put(subarr);
									resMap.put(col2, arr);
								}
								if(resMap.containsKey(col3)) {
									JSONArray arr = (JSONArray)resMap.get(col3);
									JSONArray subarr = new JSONArray();
									subarr.put(getMilliseconds(rs.getObject(1).toString()));
									subarr.put(rs.getObject(3));
									arr.put(subarr);
									resMap.put(col3, arr);
								}
								else {
									JSONArray arr = new JSONArray();
									JSONArray subarr = new JSONArray();
									subarr.put(getMilliseconds(rs.getObject(1).toString()));
									subarr.put(rs.getObject(3));
									arr.put(subarr);
									resMap.put(col3, arr);
								}
							}
							// Series names come from MLABEL in the LinkedHashMap's insertion
							// order, so the first label names the column-2 series and the second
							// names the column-3 series. An empty result adds no series and reads
							// no labels.
							String mlabel = graphRow.get("MLABEL").toString();
							String [] labelNames = mlabel.split(",") ;
							int index= 0 ;
							Iterator it = resMap.keySet().iterator();
							while(it.hasNext()) {
								JSONObject obj = new JSONObject();
								String key = (String)it.next();
								obj.put("name", rb.getString(labelNames[index++]));
								obj.put("data", (JSONArray)resMap.get(key));
								repData.put(obj);
							}
						}
					}
					else if(graphType.contains("pie3d")) {
						String xCol = graphRow.get("XCOLUMN").toString();
						String xLabel = graphRow.get("XLABEL").toString();
						String [] cols = xCol.split(",");
						String [] labels = xLabel.split(",");
						JSONArray dataArr = new JSONArray();
						while (rs.next())
						{
							// Each row adds one slice per XCOLUMN entry. Label i-1 from XLABEL is
							// paired with result column i, which is 1-based. With XCOLUMN "a,b"
							// and one row this gives two slices. A non-numeric value fails the
							// Number cast.
							for(int i=1; i<=cols.length;i++) {			
								JSONArray arr = new JSONArray();
								arr.put(rb.getString(labels[i-1]));
								arr.put((Number)rs.getObject(i));
								dataArr.put(arr);
							}
						}
						JSONObject dataObj = new JSONObject();
						dataObj.put("colorByPoint", true);
						dataObj.put("data", dataArr);
						repData.put(dataObj);
					}

				}catch(Exception ex){
					// The exception is rethrown to the outer catch after the finally block closes
					// the result set, statement and connection.
					ex.printStackTrace();
					throw ex;
				}
				finally
				{
					DBUtil.safeClose(rs, statement, connection);
				}
				}
				// These keys are written only when the data step finished without an exception.
				// The ES path and the SQL path both arrive here.
				dataModel.put("repData", repData);
				dataModel.put("xlabel", rb.getString(graphRow.get("XLABEL").toString()));
				dataModel.put("ylabel",ylabel);
				dataModel.put("GRAPH_COLUMN_NAME", graphRow.get("XCOLUMN"));
				dataModel.put("graphType", graphType);
				dataModel.put("graphTitle", rb.getString(graphRow.get("GRAPH_TITLE").toString()));

				
				
				//checking role permission for pin to dashboard
				HttpSession session = request.getSession();
				// The session must hold ERP_AUTH_OBJ. Without it, the role lookup fails into the
				// outer catch after repData and the labels are already set.
				ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
				Long adsRoleId = authObject.getADSRoleId();
				// The query selects the HOME action linked to the user's role through
				// ADSRoleVsActions. If no such row exists, the pin option is hidden.
				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
				query.addSelectColumn(Column.getColumn(null, "*"));

				Criteria c1 = new Criteria(Column.getColumn("ADSActions", "ACTION_ID"),
						Column.getColumn("ADSRoleVsActions", "ACTION_ID"), QueryConstants.EQUAL);

				Join join1 = new Join("ADSActions", "ADSRoleVsActions", c1, Join.INNER_JOIN);
				query.addJoin(join1);  	

				Criteria roleCriteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), adsRoleId,
						QueryConstants.EQUAL);
				roleCriteria = roleCriteria.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), new String[] { "HOME" },
						QueryConstants.IN));
				query.setCriteria(roleCriteria);
				DataObject roleDataObject = CommonUtil.getPersistence().get(query);
				if(roleDataObject.isEmpty()) {
					dataModel.put("hidePinDashboard", true);
				}
				
				
				// reports whose description is listed here cannot be pinned to the dashboard
				ArrayList<String> notSupportedReportsDesc = new ArrayList<String>();
				notSupportedReportsDesc.add("erp.report.reports.description.compares_the_actual_mailbox_size_with_the_mailbox_quota");

				// A failure in this check is only printed, so the graph data already set is kept.
				try {
					Row report = dataObject.getFirstRow("Reports");
					if (report.get("DESCRIPTION") != null) {
						if(notSupportedReportsDesc.contains(report.get("DESCRIPTION").toString()))
						dataModel.put("hidePinDashboard", true);					
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return dataModel;
	}

	/**
	 * This builds the same series shapes as the SQL path, but from ES results. Each result item is
	 * a JSONObject keyed by column name, and each entry holds a "value". There is no stack branch
	 * here, so a type matching none of bar, timeseries or pie3d returns an empty array.
	 */
	public JSONArray getESGraphGenerator(Long graphId, ResourceBundle rb, DataObject dataObject, JSONObject dataModel,
			Row graphRow, JSONObject inputValues, String filterCriteria) throws Exception {
		JSONArray repData = new JSONArray(); 
		String graphTableName = inputValues.optString("graphTable",null);
		String graphType = (String)graphRow.get("GRAPH_TYPE");
		String ylabel = rb.getString(graphRow.get("YLABEL").toString());

		inputValues.put("graphTable", graphTableName+"_"+graphId);
		String xColumn = (String) graphRow.get("XCOLUMN");
		String yColumn = (String) graphRow.get("YCOLUMN");

		HashMap<String,Object> resultMap= ReportChartUtil.getInstance().getESGraphResult(dataModel,rb, dataObject, graphRow, APIUtil.getInstance().jsonObjToMap(inputValues), null, filterCriteria, true);

		List<JSONObject> resultList = (ArrayList<JSONObject>) resultMap.get("resultList");

		try
		{
			// Every result item becomes a point of the X column value and the Y column value.
			// pointWidth turns to "false" from the fifth item on, as in the SQL path.
			if(graphType.contains("bar")){
				dataModel.put("pointWidth", "true");
				int count = 0;
				JSONObject obj = new JSONObject();
				obj.put("name", ylabel);
				JSONArray finalArr = new JSONArray();

				for(int pos=0;pos< resultList.size();pos++){
					count++;
					JSONObject jsonObject = resultList.get(pos);
					JSONArray row = new JSONArray();
					row.put(jsonObject.getJSONObject(xColumn).get("value"));
					row.put(jsonObject.getJSONObject(yColumn).get("value"));
					finalArr.put(row);
					if(count >=5) {
						dataModel.put("pointWidth", "false");
					}
				}
				obj.put("data", finalArr);
				repData.put(obj);
			}
			else if(graphType.contains("timeseries")) {
				String mcolumn = (String) graphRow.get("MCOLUMN");
				JSONObject resObj = new JSONObject();

				if(mcolumn != null) {
					for(int pos=0; pos< resultList.size();pos++)
					{
						JSONObject jsonObject = resultList.get(pos);
						// Items are grouped by the value of MCOLUMN into one series per distinct
						// name. The X values are used as returned, with no conversion to
						// milliseconds.
						String name = jsonObject.getJSONObject(mcolumn).getString("value");
						if(resObj.has(name)) {
							JSONArray arr = resObj.getJSONArray(name);
							JSONArray subarr = new JSONArray();
							subarr.put(jsonObject.getJSONObject(xColumn).get("value"));
							subarr.put(jsonObject.getJSONObject(yColumn).get("value"));
							arr.put(subarr);
							resObj.put(name, arr);
						}
						else {
							JSONArray arr = new JSONArray();
							JSONArray subarr = new JSONArray();
							subarr.put(jsonObject.getJSONObject(xColumn).get("value"));
							subarr.put(jsonObject.getJSONObject(yColumn).get("value"));
							arr.put(subarr);
							resObj.put(name, arr);
						}
					}
					Iterator it = resObj.keys();
					while(it.hasNext()) {
						JSONObject obj = new JSONObject();
						String key = (String)it.next();
						obj.put("name", key);
						obj.put("data", resObj.getJSONArray(key));
						repData.put(obj);
					}
				}
				else {
					String splitColumns = graphRow.get("YCOLUMN").toString();
					String col = graphRow.get("XCOLUMN").toString();
					
					// the comma separated column list may be stored in XCOLUMN instead of YCOLUMN
					if(!splitColumns.contains(",") && col.contains(","))
					{
						String temp;
						temp = splitColumns;
						splitColumns = col;
						col = temp;
					}
					// Needs at least two column names after the split. Otherwise cols[1] throws,
					// and the catch below passes the exception on to the caller.
					String [] cols = splitColumns.split(",") ;
					String col2 = cols[0];
					String col3 = cols[1];						
					
					LinkedHashMap<String, Object> resMap = new LinkedHashMap<String,Object> ();
					// Each item adds a point to both series: the value of col paired with the
					// value of col2, and the value of col paired with the value of col3.
					for (JSONObject rs : resultList)
					{
						if(resMap.containsKey(col2)) {
							JSONArray arr = (JSONArray)resMap.get(col2);
							JSONArray subarr = new JSONArray();
							subarr.put(rs.getJSONObject(col).get("value"));
							subarr.put(rs.getJSONObject(col2).get("value"));
							arr.put(subarr);
							resMap.put(col2, arr);
						}
						else {
							JSONArray arr = new JSONArray();
							JSONArray subarr = new JSONArray();
							subarr.put(rs.getJSONObject(col).get("value"));
							subarr.put(rs.getJSONObject(col2).get("value"));
							arr.put(subarr);
							resMap.put(col2, arr);
						}
						if(resMap.containsKey(col3)) {
							JSONArray arr = (JSONArray)resMap.get(col3);
							JSONArray subarr = new JSONArray();
							subarr.put(rs.getJSONObject(col).get("value"));
							subarr.put(rs.getJSONObject(col3).get("value"));
							arr.put(subarr);
							resMap.put(col3, arr);
						}
						else {
							JSONArray arr = new JSONArray();
							JSONArray subarr = new JSONArray();
							subarr.put(rs.getJSONObject(col).get("value"));
							subarr.put(rs.getJSONObject(col3).get("value"));
							arr.put(subarr);
							resMap.put(col3, arr);
						}
					}

					String mlabel = graphRow.get("MLABEL").toString();
					String [] labelNames = mlabel.split(",") ;
					int index= 0 ;
					Iterator it = resMap.keySet().iterator();
					while(it.hasNext()) {
						JSONObject obj = new JSONObject();
						String key = (String)it.next();
						// Series are named from MLABEL in insertion order, so MLABEL needs at
						// least as many entries as there are series keys.
						obj.put("name", rb.getString(labelNames[index++]));
						obj.put("data", (JSONArray)resMap.get(key));
						repData.put(obj);
					}
				}
			}
			else if(graphType.contains("pie3d")) {
				String xCol = graphRow.get("XCOLUMN").toString();
				String xLabel = graphRow.get("XLABEL").toString();
				String [] cols = xCol.split(",");
				String [] labels = xLabel.split(",");
				JSONArray dataArr = new JSONArray();

				for(int pos=0;pos< resultList.size();pos++) {
					JSONObject jsonObject = resultList.get(pos);
					// Here the indexes are 0-based. Label i is paired with the ES value of column
					// i, and that value must be a Number.
					for(int i=0; i<cols.length;i++) {			
						JSONArray arr = new JSONArray();
						arr.put(rb.getString(labels[i]));
						arr.put((Number)jsonObject.getJSONObject(cols[i]).get("value"));
						dataArr.put(arr);
					}
				}
				JSONObject dataObj = new JSONObject();
				dataObj.put("colorByPoint", true);
				dataObj.put("data", dataArr);
				repData.put(dataObj);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
		return repData;
	}

	/**
	 * The string is parsed as GMT and returned as epoch milliseconds. It is read as a date with
	 * time when it contains a space, and as a date at midnight otherwise. DateFormat.parse does
	 * not need to use the whole text, so trailing characters after the seconds are ignored. Text
	 * that does not match throws ParseException.
	 */
	public static long getMilliseconds(String str) throws Exception{
		String format = "yyyy-MM-dd";
		if(str.indexOf(" ") != -1) {
			format = "yyyy-MM-dd H:mm:ss";
		}
		// A new formatter is made on each call, so this static method shares no formatter state
		// between callers.
		DateFormat formatter = new SimpleDateFormat(format, Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date d = formatter.parse(str);
		return d.getTime();
	}

}
