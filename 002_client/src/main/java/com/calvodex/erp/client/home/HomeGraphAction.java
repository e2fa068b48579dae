/*
 * Fills a shared JSON data model with graph results for home-page widgets. generateGraph loads a
 * report definition and builds a string map of report inputs: object id, time window, org,
 * data-collection date and timezone. It passes that map to the chart utility, adds size and window
 * to the returned graph map, and writes the rendered graph's location and a generated-time string
 * back into the model. generateOrgTrafficGraph computes yesterday's window as GMT strings and
 * stores a header string and an organization summary map in the model. Both methods catch every
 * exception and only print it, so on failure the model just lacks the output keys.
 */
package com.calvodex.erp.client.home;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.reports.ReportUtil;
import com.calvodex.erp.server.graphs.DefaultGraphGenerator;
import com.calvodex.erp.server.graphs.util.ReportChartUtil;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.OrgTrafficSummaryUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class HomeGraphAction
{
	public static HttpServletRequest request;
	
	public static void generateGraph(JSONObject dataModel)
	{
		try {
			// SERVER_NAME is optional and becomes null when absent. The getLong calls below throw
			// when their keys are missing, which ends the method through the catch.
			String serverName=dataModel.optString("SERVER_NAME", null);
			Long reportId=dataModel.getLong("reportId");
			Long cvId= dataModel.getLong("cvId");
			Long graphId=dataModel.getLong("graphId");
			long height=dataModel.getLong("graphHeight");
			long width=dataModel.getLong("graphWidth");
			// The model carries a live ResourceBundle object, not a JSON value;
			// MonitoringDataProvider puts it there under the same key.
			ResourceBundle rb=(ResourceBundle)dataModel.get("resourceBundle");
		
			DataObject dataObject = ReportAPI.getReportDataObject(reportId, true);
			Map<String,String> inputValues = ReportParamsAPI.getInputParams(dataObject);
			Row row = dataObject.getRow("Reports");
			Timestamp FROM = null;
			Timestamp TO = null;
			// Only the object id, time window and isMultipleTable depend on the report row being
			// present; the org, date and timezone inputs below are added either way.
			if( row !=null)
			{
				if(dataModel.has("objectId")){
					inputValues.put("objectId",(String) dataModel.get("objectId"));
				}
				
				// A named timeduration wins over explicit from/to values and is resolved in GMT.
				if(dataModel.has("timeduration"))
					{
						FROM = TimeUtil.getTimePeriod((String)dataModel.get("timeduration"),"GMT").get("FROM");
						TO = TimeUtil.getTimePeriod((String)dataModel.get("timeduration"),"GMT").get("TO");
					}
					
				else if(dataModel.has("fromduration") && dataModel.has("toduration"))
				{
						// fromduration and toduration are epoch seconds as strings; for example
						// "60" becomes a Timestamp of 60000 ms.
						FROM = new Timestamp(Long.parseLong((String)dataModel.get("fromduration"))*1000);
						TO = new Timestamp(Long.parseLong((String)dataModel.get("toduration"))*1000);
				}
				if( FROM !=null) inputValues.put("FROM", FROM.toString());
				if(TO !=null) inputValues.put("TO", TO.toString());	
				// A null IS_MULTIPLE_TABLE value makes the Boolean unboxing throw, which aborts
				// the whole graph.
				inputValues.put("isMultipleTable",((Boolean) row.get("IS_MULTIPLE_TABLE")).toString());
			}
				Long orgId = dataModel.has("orgId")?dataModel.getLong("orgId") :OrgSettingsUtil.getDefaultOrgId();
				String date = ReportAPI.getDataCollectedDate(reportId, orgId);
				String dfTime = TimeUtil.getDefaultTime("UTC", "yyyy-MM-dd");
				// When the last collection date equals today's UTC date, the local current date is
				// used instead; a null date leaves inputDate out of the map.
				if(date != null && date.equals(dfTime))
					{
						date = TimeUtil.getCurrentLocalDate();
					}
				inputValues.put("orgId", orgId.toString());
				if(date != null)
					{
						inputValues.put("inputDate", date);
					}
				inputValues.put("timeZone", CommonUtil.getSymParameter("TIMEZONE"));
				
				ReportUtil.getProcessedInputValues(inputValues);
				Map<String,Object> graphMap = ReportChartUtil.getInstance().getGraphDetails(dataObject, cvId, graphId, inputValues, null, null);
				
				// Size and window are added after getGraphDetails, so they replace any same-named
				// entries it returned.
				graphMap.put("graphHeight", height);
				graphMap.put("graphWidth",width);
				if(FROM != null)
					{
						graphMap.put("FROM", FROM.toString());
					}
				
				if(TO != null)
					{
						graphMap.put("TO", TO.toString());
					}
				
				if(dataModel.has("objectId")){
					// The graph map uses the key ObjectId, while the input map uses objectId.
					graphMap.put("ObjectId",(String) dataModel.get("objectId"));
				}
				graphMap.put("serverName",serverName);
				dataModel.put("generatedTime",HomeUtil.getGraphDateString(rb,reportId,orgId));
				dataModel.put("graphLocation",DefaultGraphGenerator.generateGraph(rb, graphMap,true,inputValues));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds yesterday's organization traffic summary into the model under organizationSummaryMap,
	 * with a header date string under orgSummaryDateString.
	 */
	public static void generateOrgTrafficGraph(JSONObject dataModel) 
	{
		try {
			String type=dataModel.optString("type", "GRAPH");
			String title=dataModel.optString("graphTitle", null);
			Long graphId=dataModel.getLong("graphId");
			// Height and width arrive as strings here; a missing value makes parseLong throw,
			// which ends the method through the catch.
			long height=Long.parseLong(dataModel.optString("graphHeight", null));
			long width=Long.parseLong(dataModel.optString("graphWidth", null));
			ResourceBundle rb=(ResourceBundle)dataModel.get("resourceBundle");
		
			Long orgId = dataModel.has("orgId")?dataModel.getLong("orgId") :OrgSettingsUtil.getDefaultOrgId();
			String CurrentOrgId=orgId.toString();
			
			String timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
			java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			java.text.SimpleDateFormat df1 = new java.text.SimpleDateFormat("yyyy-MM-dd");
			df.setTimeZone(new SimpleTimeZone(0, "GMT"));
			df1.setTimeZone(new SimpleTimeZone(0, "GMT"));
			java.util.Calendar cal = null;
			
			// A user timezone of GMT uses a GMT calendar; any other value uses the JVM default
			// zone, while both formatters print in GMT.
			if(timeZone.equalsIgnoreCase("GMT"))
			{
				cal = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
				cal.add(java.util.Calendar.DATE, -1);
			}
			else
			{
				cal = java.util.Calendar.getInstance();
				cal.add(java.util.Calendar.DATE, -1);
			}
			// The window runs from 00:00:00 to 23:59:00 of yesterday in the calendar's zone; at
			// GMT+5:30, the start formats as 18:30:00 of the day before in GMT.
			cal.set(Calendar.HOUR_OF_DAY, 00);
			cal.set(Calendar.MINUTE, 00);
			cal.set(Calendar.SECOND, 00);
			String fromValue=df.format(cal.getTime());
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 00);
			String toValue=df.format(cal.getTime());
			
			Map<String,String> inputValues =new HashMap<String, String>();
			// inputDate comes from the 23:59 end time, formatted as a GMT date.
			inputValues.put("inputDate", df1.format(cal.getTime()));
			dataModel.put("orgSummaryDateString",ReportUtil.getHeaderString(rb, inputValues));
			
			// 1=1 is an always-true condition string, so no extra restriction is passed in.
			String where="1=1";
			dataModel.put("organizationSummaryMap", OrgTrafficSummaryUtil.getOrganizationSummaryMap(CurrentOrgId,fromValue,toValue,where,inputValues));
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
