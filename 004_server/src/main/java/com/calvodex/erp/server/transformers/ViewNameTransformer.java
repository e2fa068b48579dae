/*
 * Turns a cell value into a hyperlink whose target is a URL template stored in the row's VIEWNAME,
 * for on-screen rendering when links are wanted. renderCell fills the template in stages.
 * constructViewName resolves the linked report id, the CV index and the @{input} placeholders.
 * ${rowValue} then becomes the cell value, and performRowValueSubstitution replaces $#{column}
 * placeholders with values from the current result row. If either helper returns null, the plain
 * value is shown instead; otherwise the final URL and the link text are both HTML-escaped.
 */
package com.calvodex.erp.server.transformers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.reports.InMemoryParams;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ViewNameTransformer implements InMemoryTransformer {
	@Override
	public Object renderCell(Row row, Object value, ReportParams reportObj, InMemoryParams inMemoryObj,
			List<Object> reportResultRow, boolean isForExporting,
			boolean isLinkNeeded) {
		Object viewName = row.get("VIEWNAME");
    	// Exported cells, views that need no link and rows without a template return the value
    	// untouched.
    	if((!isForExporting) && isLinkNeeded && (viewName != null))
    	{
    		viewName = constructViewName(viewName.toString(), row, reportObj.getInputValues());
    		if(viewName == null)
    		{
    			return value;
    		}
    		if(viewName.toString().indexOf("${rowValue}") != -1)
    		{
    			viewName = viewName.toString().replace("${rowValue}", value.toString());
    		}
    		viewName = performRowValueSubstitution(viewName.toString(), inMemoryObj.getDataObject(), inMemoryObj.getCvId(), reportResultRow);
    		if(viewName == null)
    		{
    			return value;
    		}
    		// Both the href and the link text are escaped, so a value such as a<b appears as
    		// a&lt;b.
    		viewName = "<a class='greenlinktxt' href=\""+escapeHtml(viewName.toString())+"\" target='_self' >" + escapeHtml(String.valueOf(value)) + "</a>";
    	}
    	else
    	{
    		return value;
    	}	
	  	return viewName;
	}

	private static String escapeHtml(String text) {
		// Replaces the five HTML-special characters with entities and copies every other character
		// as it is.
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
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

	private String constructViewName(String viewName, Row row,  Map<String, String>inputValues) 
	{
		try 
		{
			// The template is read again from the row, so the content of the viewName argument is
			// not used.
			viewName = row.get("VIEWNAME").toString();
			// Placeholders: ${LINK_REPORT_ID}, ${CV_INDEX} and @{inputName}
			if(viewName.indexOf("${LINK_REPORT_ID}")!= -1)
			{
				DataObject dataObjectGroupBy = null;
				// The linked report id is looked up in ColumnToReportNavigationMap by the row's
				// COLUMN_CONF_ID through cached persistence; if no mapping row exists, reading
				// REPORT_ID throws and the catch returns null.
				SelectQuery columnToReportNavigationSQ = new SelectQueryImpl(Table.getTable("ColumnToReportNavigationMap"));
					columnToReportNavigationSQ.addSelectColumn(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"));
					columnToReportNavigationSQ.addSelectColumn(Column.getColumn("ColumnToReportNavigationMap", "REPORT_ID"));
				Criteria navigationCriteria = new Criteria(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"), row.get("COLUMN_CONF_ID"), QueryConstants.EQUAL);	
					columnToReportNavigationSQ.setCriteria(navigationCriteria);
				dataObjectGroupBy = CommonUtil.getCachedPersistence().get(columnToReportNavigationSQ);
				Row columnToReportNavigationRow = null;
				if(!dataObjectGroupBy.isEmpty())
				{
					columnToReportNavigationRow = dataObjectGroupBy.getFirstRow("ColumnToReportNavigationMap");
				}
				String linkReportId = (columnToReportNavigationRow.get("REPORT_ID").toString());
				viewName = viewName.replace("${LINK_REPORT_ID}", linkReportId);
				
				// ${CV_INDEX} is substituted only when ${LINK_REPORT_ID} was also present.
				if(viewName.indexOf("${CV_INDEX}")!= -1)
				{
					viewName = viewName.replace("${CV_INDEX}", row.get("CV_INDEX").toString());
				}
				

			}
			int atIndex = viewName.indexOf("@{");
			while (atIndex != -1) {
				final int lastIndex = viewName.indexOf("}", atIndex);

				String inputName = viewName.substring(atIndex + 2, lastIndex);
				String replacement;
				// FROM and TO are parsed as JDBC timestamps, shifted by the offset TimeUtil
				// returns for the time zone, and formatted in the JVM default zone as yyyy-MM-dd
				// HH:mm; any other name takes the raw input value.
				if (inputName.equals("FROM") || inputName.equals("TO")) {
					String timeZone = inputValues.get("timeZone");
					int offset = TimeUtil.getOffset(timeZone);
					Timestamp time = Timestamp.valueOf(inputValues.get(inputName));
					Date date = new Date((time.getTime() + offset));
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
					String startTime = simpleDateFormat.format(date);
					replacement = startTime;
				} else
					replacement = inputValues.get(inputName);
				// Scanning resumes after the inserted text, so a replacement that itself contains
				// @{ is not expanded again. For example, a@{x}b with x=y becomes ayb and the
				// search restarts at index 2. A missing input makes the replacement null, and the
				// catch then returns null.
				final int nextIndex = atIndex + replacement.length();
				viewName = viewName.substring(0, atIndex) + replacement + viewName.substring(lastIndex + 1);
				atIndex = viewName.indexOf("@{", nextIndex);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
		return viewName;
	}

	private String performRowValueSubstitution(String viewName, DataObject dataObject, Long cvId, List<Object> orginalRowValues) 
		{
			try 
			{
				// Only ColumnConfiguration rows with this cvId and VISIBLE equal to 1 or 2 are
				// counted, and a placeholder's column index is its position among them, used as
				// the index into the original row values.
				Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvId, QueryConstants.EQUAL);
				Criteria criteria1 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), Integer.valueOf(1), QueryConstants.EQUAL);
				Criteria criteria2 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), Integer.valueOf(2), QueryConstants.EQUAL);
				criteria = criteria1.or(criteria2);

				int atIndex = viewName.indexOf("$#{");
				int columnIndex = -1;
				while (atIndex != -1) {
					final int lastIndex = viewName.indexOf("}", atIndex);
					String inputName = viewName.substring(atIndex + 3, lastIndex);
					columnIndex = -1;
					if (!dataObject.isEmpty()) {
						int index = 0;
						Iterator<Row> iterator = dataObject.getRows("ColumnConfiguration", criteria);
						while (iterator.hasNext()) {
							Row row = iterator.next();
							if (row.get("COLUMNNAME").toString().equalsIgnoreCase(inputName)) {
								columnIndex = index;
								break;
							}
							index++;

						}
					}
					// replace swaps every copy of the placeholder at once; a name with no matching
					// column leaves the index at -1, so get(-1) throws and the method returns
					// null.
					viewName = viewName.replace("$#{" + inputName + "}", orginalRowValues.get(columnIndex).toString());
					atIndex = viewName.indexOf("$#{");
				}
				

			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return null;
			}
			return viewName;
		
	}
}
