/*
 * Turns an in-memory report cell into a link when the column row carries a VIEWNAME template, but
 * only on screen and only when a link is asked for. The template is resolved in stages.
 * constructViewName fills the linked report id, the column index and the @{input} parameters.
 * renderCell then puts the cell value into ${rowValue}, and performRowValueSubstitution fills
 * $#{column} from other values of the same result row. If a stage fails it returns null, and the
 * cell falls back to its plain value.
 */
package com.calvodex.erp.server.transformers;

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

public class ViewNameTransformer implements InMemoryTransformer
{

	@Override
	public Object renderCell(Row row, Object value, ReportParams reportObj,
			InMemoryParams inMemoryObj, List<Object> reportResultRow, boolean isForExporting, boolean isLinkNeeded){
				Object viewName = row.get("VIEWNAME");
				if(!isForExporting && isLinkNeeded){
					if(viewName != null){
						viewName = constructViewName(viewName.toString(),row,reportObj.getInputValues());
						if(viewName == null){
							return value;
						}
					
						if(viewName.toString().indexOf("${rowValue}") != -1){
							viewName = viewName.toString().replace("${rowValue}", value.toString());
						}
						viewName = performRowValueSubstitution(viewName.toString(),inMemoryObj.getDataObject(),inMemoryObj.getCvId(),reportResultRow);
						if(viewName == null){
							return value;
						}
						// Both the resolved URL and the cell text are HTML-escaped; the browser
						// decodes entities in the href back to the original characters.
						viewName = "<a class='greenlinktxt' href=\""+escapeHtml(viewName.toString())+"\" target='_self' >"+escapeHtml(String.valueOf(value))+"</a>";
						return viewName;
					}
				}
				return value;
			}

		private String constructViewName(String viewName, Row row, Map<String, String> inputValues)
		{
			try
			{
				// The viewName argument is overwritten with the row's VIEWNAME, so the caller's
				// value matters only for being non-null.
				viewName = row.get("VIEWNAME").toString();
				if(viewName.indexOf("${LINK_REPORT_ID}") != -1){
					DataObject dataObjectGroupBy = null;
					SelectQuery columnToReportNavigationSQ = new SelectQueryImpl(new Table("ColumnToReportNavigationMap"));
					columnToReportNavigationSQ.addSelectColumn(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"));
					columnToReportNavigationSQ.addSelectColumn(Column.getColumn("ColumnToReportNavigationMap", "REPORT_ID"));
					// Looks up the target report mapped to this column configuration. When no
					// mapping row exists, the dereference below throws and the catch turns that
					// into null, so the cell shows no link.
					Criteria navigationCriteria = new Criteria(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"), row.get("COLUMN_CONF_ID"), 0);
					columnToReportNavigationSQ.setCriteria(navigationCriteria);

					dataObjectGroupBy = CommonUtil.getCachedPersistence().get(columnToReportNavigationSQ);
					Row columnToReportNavigationRow = null;
					if(!dataObjectGroupBy.isEmpty()){
						columnToReportNavigationRow = dataObjectGroupBy.getFirstRow("ColumnToReportNavigationMap");
					}
					String linkReportId = columnToReportNavigationRow.get("REPORT_ID").toString();
					viewName = viewName.replace("${LINK_REPORT_ID}", linkReportId);

					if(viewName.indexOf("${CV_INDEX}") != -1){
						viewName = viewName.replace("${CV_INDEX}", row.get("CV_INDEX").toString());
					}

				}

				//Dynamic Substitution of View Names based on Input Parameters..
				for(int atIndex = viewName.indexOf("@{"); atIndex != -1; atIndex = viewName.indexOf("@{"))
				{
					// Each pass takes the first @{...} token and replaces all its occurrences, so
					// the loop ends once no token remains; a token without a closing brace throws
					// in substring.
					int lastIndex = viewName.indexOf("}", atIndex);
					String inputName = viewName.substring(atIndex+2, lastIndex);
					if((inputName.equals("FROM")) || (inputName.equals("TO"))){
						String timeZone = ((String)inputValues.get("timeZone"));
						int offset=0;
						// For the Local zone the JVM's zone plus daylight offset in milliseconds
						// is added, e.g. 3600000 for a zone one hour ahead; any other timeZone
						// leaves the time unchanged. A missing timeZone input throws.
						if(timeZone.equals("Local")){
							Calendar cal=Calendar.getInstance();
							offset=cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET);
						}
						Timestamp time = Timestamp.valueOf(inputValues.get(inputName));
						Date date=new Date(time.getTime() + offset);
						// The pattern has two spaces between the date and the time.
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
						String startTime = simpleDateFormat.format(date);
						viewName = viewName.replace("@{"+inputName+"}", startTime);

					}else{
						// Other parameters are inserted verbatim; a missing input makes replace
						// throw, which yields null.
						viewName = viewName.replace("@{"+inputName+"}", inputValues.get(inputName));
					}
				}
				
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
			return viewName;	
		}

	private String performRowValueSubstitution(String viewName, DataObject dataObject, Long cvId, List<Object> orginalRowValues){

		try
		{
			// Builds criteria on this view's CV_ID and VISIBLE values 1 and 2, which pick the
			// column configuration rows whose order indexes the result row.
			Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvId, 0);
			Criteria criteria1 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), 1, 0);
			Criteria criteria2 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), 2, 0);
			criteria = criteria1.or(criteria2);

			//Dynamic Substitution of column names from Original Row Values by directly appending $#{<column_name>}
			int atIndex = viewName.indexOf("$#{");
			int columnIndex = -1;
			while(atIndex != -1)
			{
				int lastIndex = viewName.indexOf("}", atIndex);
				String inputName = viewName.substring(atIndex+3, lastIndex);
				columnIndex = -1;
				if(!dataObject.isEmpty())
				{
					int index = 0;
					Iterator<Row> iterator = dataObject.getRows("ColumnConfiguration",criteria); 
					// The match index counts only the rows returned for the criteria, in iteration
					// order, and must line up with the positions in orginalRowValues. Names are
					// compared ignoring case.
					while(iterator.hasNext())
					{
						Row row = iterator.next();
						if(row.get("COLUMNNAME").toString().equalsIgnoreCase(inputName)){
							columnIndex = index;
							break;
						}
						index++;
					}
				}
				// An unknown column name leaves columnIndex at -1, so get throws and null is
				// returned.
				viewName = viewName.replace("$#{"+inputName+"}", orginalRowValues.get(columnIndex).toString());
				atIndex = viewName.indexOf("$#{");
			}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return viewName;			
	}

	private static String escapeHtml(String text)
	{
		StringBuilder escaped = new StringBuilder();
		for (char c : String.valueOf(text).toCharArray())
		{
			switch (c)
			{
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
