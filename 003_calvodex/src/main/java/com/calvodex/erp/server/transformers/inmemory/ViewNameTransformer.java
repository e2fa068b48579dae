/*
 * Turns a report cell into a drill-down link when the report is shown as HTML and a link is asked
 * for, and otherwise returns the value unchanged. The URL starts from the row's VIEWNAME template.
 * constructViewName fills ${LINK_REPORT_ID}, ${CV_INDEX} and @{input} placeholders, renderCell
 * then inserts ${rowValue}, and performRowValueSubstitution replaces $#{column} with other cells
 * of the same result row. The finished URL and the cell text are escaped before they go into the
 * anchor.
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
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ViewNameTransformer implements InMemoryTransformer {

	@Override
	public Object renderCell(Row row, Object value, ReportParams reportObj,
			InMemoryParams inMemoryObj, List<Object> reportResultRow,
			boolean isForExporting, boolean isLinkNeeded) {
		// Exporting, no link request or a missing VIEWNAME all return the value object untouched.
		Object viewName = row.get("VIEWNAME");
		if(!isForExporting && isLinkNeeded && viewName!=null){
			viewName = constructViewName(viewName.toString(),row,reportObj.getInputValues());
			// ${rowValue} is filled after the @{} loop has run, so a cell value containing @{ is
			// not read as an input placeholder.
			if(viewName.toString().indexOf("${rowValue}")!=-1){
				viewName = viewName.toString().replace("${rowValue}", String.valueOf(value));
			}
			viewName = performRowValueSubstitution(viewName.toString(),inMemoryObj.getDataObject(),inMemoryObj.getCvId(), reportResultRow);
			// The anchor text is the escaped cell value, and String.valueOf inside escapeHtml
			// shows a null value as null.
			viewName = "<a class='greenlinktxt' href=\""+escapeHtml(viewName)+"\" target='_self' >"+escapeHtml(value)+"</a>";
			return viewName;
		}
		return value;
	}

	private String constructViewName(String viewName, Row row,
			Map<String, String> inputValues) {
		try
		{
			viewName = row.get("VIEWNAME").toString();
			if(viewName.indexOf("${LINK_REPORT_ID}")!=-1){
				DataObject dataObjectGroupBy = null;                        
	    		SelectQuery columnToReportNavigationSQ = new SelectQueryImpl(new Table("ColumnToReportNavigationMap"));
	    		columnToReportNavigationSQ.addSelectColumn(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"));
	    		columnToReportNavigationSQ.addSelectColumn(Column.getColumn("ColumnToReportNavigationMap", "REPORT_ID"));    		
	    		Criteria navigationCriteria = new Criteria(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"),row.get("COLUMN_CONF_ID"),0);
	    		columnToReportNavigationSQ.setCriteria(navigationCriteria);    		
				dataObjectGroupBy = CommonUtil.getCachedPersistence().get(columnToReportNavigationSQ);
				Row columnToReportNavigationRow = null;
				if(!dataObjectGroupBy.isEmpty()){
				    columnToReportNavigationRow = dataObjectGroupBy.getFirstRow("ColumnToReportNavigationMap");
				}
				// Unlike the mailbox transformer, a missing navigation row keeps ${LINK_REPORT_ID}
				// in the URL and still yields a link.
				if(columnToReportNavigationRow!=null){
					String linkReportId = columnToReportNavigationRow.get("REPORT_ID").toString();
					
					viewName = viewName.replace("${LINK_REPORT_ID}", linkReportId);
				}
				// ${CV_INDEX} is only filled when the template carried ${LINK_REPORT_ID}.
				if(viewName.indexOf("${CV_INDEX}")!=-1){
					viewName = viewName.replace("${CV_INDEX}", row.get("CV_INDEX").toString());
				}
			}
			int atIndex = viewName.indexOf("@{");
			// Each pass replaces every occurrence of the first remaining @{name}, then searches
			// again from the start.
			while(atIndex!=-1){
				int lastIndex = viewName.indexOf("}",atIndex);
				String inputName = viewName.substring(atIndex+2, lastIndex);
				if(inputName.equals("FROM") || inputName.equals("TO")){					
					String timeZone = inputValues.get("timeZone");
					int offset = 0;
					// The server zone's offset is read at the current time, not at the input
					// instant; for UTC+5:30 it adds 19,800,000 ms to the input.
					if(timeZone.equals("Local")) {						
						Calendar cal = Calendar.getInstance();
						offset = cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET);
					}
					Timestamp time = Timestamp.valueOf(inputValues.get(inputName));
					Date date = new Date( time.getTime() +  offset );        									
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
					String startTime = simpleDateFormat.format(date);
					viewName = viewName.replace("@{"+inputName+"}", startTime);				
				}
				else{
					viewName = viewName.replace("@{"+inputName+"}", inputValues.get(inputName));
				}
				atIndex = viewName.indexOf("@{");
			}
		}catch(Exception e){
			// On an exception, the template as filled so far is returned, so renderCell still
			// builds a link from it.
			e.printStackTrace();
		}
		return viewName;
	}
	
	private String performRowValueSubstitution(String viewName, DataObject dataObject, Long cvId, List<Object> orginalRowValues){
		   
	    try
	    {			
	    	// Combines CV_ID with cvId, and VISIBLE with 1 and with 2, ORing the two VISIBLE
	    	// branches, so one filter selects the columns counted below.
	    	Criteria criteria = new Criteria(Column.getColumn(  "ColumnConfiguration",   "CV_ID" ), cvId  , 0 );    		    		
			Criteria criteria1 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"),1,0);
			Criteria criteria2 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"),2,0);
			criteria = criteria1.or(criteria2);						
			
	    	int atIndex = viewName.indexOf("$#{");
	    	int columnIndex = -1;
	    	while(atIndex!=-1){
				int lastIndex = viewName.indexOf("}",atIndex);
				String inputName = viewName.substring(atIndex+3, lastIndex);	
				columnIndex = -1;
				if(!dataObject.isEmpty()) {
					Iterator<?> iterator = null;										
					int index = 0;						
					// The filtered ColumnConfiguration rows are scanned again for every
					// placeholder.
					iterator =dataObject.getRows("ColumnConfiguration",criteria);
					Row row = null;
					// The position among the filtered rows, in iteration order, is taken as the
					// cell's index in reportResultRow. For example, with rows NAME then EMAIL,
					// $#{email} matches case-insensitively at index 1 and takes
					// reportResultRow.get(1).
					while(iterator.hasNext()) {
						row = (Row)iterator.next();
						if(row.get("COLUMNNAME").toString().equalsIgnoreCase(inputName)){
							columnIndex = index;
							break;
						}
						index++;
					}	
				}
				// The row value is substituted in its string form.
				viewName = viewName.replace("$#{"+inputName+"}", String.valueOf(orginalRowValues.get(columnIndex)));
				atIndex = viewName.indexOf("$#{");
			}
	    }catch (Exception e) {
			e.printStackTrace();
		}		
		return viewName;
	}

	/**
	 * Uses the same five-entity escaping as the mailbox transformer.
	 */
	private static String escapeHtml(Object input) {
		String text = String.valueOf(input);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
