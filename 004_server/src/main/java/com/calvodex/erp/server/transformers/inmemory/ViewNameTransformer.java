/*
 * Turns a report cell into a JSON description of a link when links are wanted on screen and the
 * row has a VIEWNAME template; otherwise it returns the cell value unchanged. constructViewName
 * fills the template's ${LINK_REPORT_ID}, ${CV_INDEX} and @{input} placeholders, and renderCell
 * then fills ${rowValue}. renderCell parses the finished link into a reportId, an object of input
 * parameters and the cell value. Exceptions are printed, and each method returns what it had built
 * so far.
 */
package com.calvodex.erp.server.transformers.inmemory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.reports.InMemoryParams;
import com.calvodex.erp.server.reports.InMemoryUtil;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ViewNameTransformer implements InMemoryTransformer {

	@Override
	public Object renderCell(Row row, Object value, ReportParams reportObj, InMemoryParams inMemoryObj, List<Object> reportResultRow, boolean isForExporting, boolean isLinkNeeded) {
		
		// VIEWNAME holds the link template; without it, or when exporting or links are off, the
		// raw value is returned.
		Object viewName = row.get("VIEWNAME");
		if (!isForExporting && isLinkNeeded  && viewName != null) {
			viewName = constructViewName(viewName.toString(), row, reportObj.getInputValues());
			if(viewName.toString().indexOf("${rowValue}") != -1){
				viewName = viewName.toString().replace("${rowValue}", value.toString());		// No I18N
			}		
			
			// valuMap, from InMemoryUtil, is built from the link, the in-memory data object, the
			// cv id and the current result row, and supplies values for $#{key} inputs below.
			HashMap<String, String> valuMap = InMemoryUtil.performRowValueSubstitution(viewName.toString(), inMemoryObj.getDataObject(), inMemoryObj.getCvId(), reportResultRow);
			String finalViewName = viewName.toString();
			JSONObject retVal = new JSONObject();
			try {
			if(finalViewName.indexOf("reportId") != -1) {
				int index = finalViewName.indexOf("reportId");		// No i18N
				int index2  = finalViewName.indexOf("&", index);
				if(index2 == -1) {
					index2 = finalViewName.length();
				}
				// The text between "reportId" plus one separator character and the next '&' (or the
				// end of the link) is taken, so "reportId=42&x=1" gives "42".
				retVal.put("reportId", finalViewName.substring(index + "reportId".length() + 1, index2));
			}
			
			if(finalViewName.indexOf("inputFlag") != -1) {
				int index1 = finalViewName.indexOf("inputFlag");				
				// Everything after "inputFlag" and one separator is parsed:
				// "inputFlag=true&user=$#{USER}" gives "true&user=$#{USER}". "true" has no '=' and
				// is skipped, and user gets valuMap's entry for USER.
				String inputStr = finalViewName.substring(index1 + "inputFlag".length() + 1);
				
				String[] keys = inputStr.split("&");		// No i18N
				JSONObject inputObj = new JSONObject();
				for(int i =0; i<keys.length; i++) {
					String inputEle = keys[i];
					String[] keyValue = inputEle.split("=");	// No i18N			
				
					
					// Only the first two parts count, so "a=b=c" stores b under a.
					if(keyValue.length < 2) {
						continue;
					}
					if(keyValue[1].startsWith("$#{")) {	// No i18N
						String key = keyValue[1].replace("$#{", "").replace("}", "");	// No i18N
						// A key missing from valuMap puts null, which org.json treats as removing
						// that input.
						inputObj.put(keyValue[0], valuMap.get(key));	
					}
					else {
						inputObj.put(keyValue[0], keyValue[1]);
					}
				}
				
				// businessHours from the report inputs is put last, so it replaces any
				// businessHours parsed from the link.
				if(reportObj.getInputValues().get("businessHours") != null) {
					inputObj.put("businessHours", reportObj.getInputValues().get("businessHours"));			
				}
				retVal.put("inputObj", inputObj);
			}
			
			// Put last, so an exception in the parsing above leaves "value" out of the returned
			// object.
			retVal.put("value", value.toString());
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			
			return retVal;
			
		}else {
			return value;
		}
	}

	private String constructViewName(String viewName, Row row, Map<String, String>inputValues) {
		try {
			// The argument is replaced by the row's VIEWNAME, so the passed value only matters if
			// this read throws.
			viewName = row.get("VIEWNAME").toString();				// No I18N
			if(viewName.indexOf("${LINK_REPORT_ID}") != -1)
			{
				DataObject dataObjectGroupBy = null;
				SelectQuery columnToReportNavigationSQ = new SelectQueryImpl( Table.getTable("ColumnToReportNavigationMap"));
				
				columnToReportNavigationSQ.addSelectColumn( Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"));
				columnToReportNavigationSQ.addSelectColumn( Column.getColumn("ColumnToReportNavigationMap", "REPORT_ID"));
				Criteria navigationCriteria = new Criteria( Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"), row.get("COLUMN_CONF_ID"), 0);
				
				columnToReportNavigationSQ.setCriteria(navigationCriteria);
				dataObjectGroupBy = CommonUtil.getCachedPersistence().get(columnToReportNavigationSQ);
				Row columnToReportNavigationRow = null;
				if(!dataObjectGroupBy.isEmpty())
				{
					columnToReportNavigationRow = ((DataObject)dataObjectGroupBy).getFirstRow("ColumnToReportNavigationMap");
				}
				// Without a navigation row, ${LINK_REPORT_ID} stays in the link unreplaced.
				if(columnToReportNavigationRow != null) {
					String linkReportId = columnToReportNavigationRow.get("REPORT_ID").toString();
					viewName = viewName.replace("${LINK_REPORT_ID}", linkReportId);
				}
				
				if(viewName.indexOf("${CV_INDEX}") != -1){
					viewName = viewName.replace("${CV_INDEX}", row.get("CV_INDEX").toString());
				}
			}
			
			// Each pass replaces every occurrence of the first @{name} and searches again from the
			// start. An input missing from inputValues makes replace throw, so the catch returns
			// the link filled so far.
			int atIndex = viewName.indexOf("@{");
			while(atIndex != -1)
			{
				int lastIndex = viewName.indexOf("}", atIndex);
				String inputName = viewName.substring(atIndex+2, lastIndex);
				// FROM and TO are shifted by TimeUtil's offset for the time zone, and only the
				// yyyy-MM-dd, two spaces, HH:mm text goes into the link.
				if(inputName.equals("FROM") || inputName.equals("TO")){
					String timeZone = inputValues.get("timeZone");
					int offset = TimeUtil.getOffset(timeZone);
			    	Timestamp time = Timestamp.valueOf(inputValues.get(inputName));
			    	Date date = new Date(time.getTime()+offset);
			    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");					// No I18N
			    	SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");			// No I18N
			    	String startTime = simpleDateFormat.format(date);
			    	String finalTime = simpleDateFormat1.format(date);
					viewName = viewName.replace("@{"+inputName+"}", startTime);
				}
				else{
					viewName = viewName.replace("@{"+inputName+"}", inputValues.get(inputName));
				}
				atIndex = viewName.indexOf("@{");
			}
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return viewName;
	}

}
