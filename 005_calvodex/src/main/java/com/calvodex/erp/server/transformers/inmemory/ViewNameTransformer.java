/*
 * Turns a report cell into drill-down link data when its row carries a VIEWNAME template.
 * renderCell fills the template in three passes. First, constructViewName resolves
 * ${LINK_REPORT_ID}, ${CV_INDEX} and @{input} placeholders from the database and the report
 * inputs. Next, ${rowValue} takes the cell's own value. Last, performRowValueSubstitution swaps
 * $#{COLUMN} for values from the same result row. The finished link is split into a JSON object
 * holding reportId, an inputObj of parameters and the display value, while exports, unlinked cells
 * and rows without VIEWNAME get the plain value back.
 */
package com.calvodex.erp.server.transformers.inmemory;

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

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This transformer is to Generate drill down Report Id,List of Result Node Values and corresponding Input Jsonobject
 * which will be used for navigation referred by parent report.
 */
public class ViewNameTransformer implements InMemoryTransformer{

	/**
	 * Returns a JSONObject only in link mode; otherwise resultValue comes back untouched, so
	 * callers receive one of two types.
	 */
	@Override
	public Object renderCell(Row row, Object resultValue, ReportParams rparam,InMemoryParams reportData, List<Object> reportResultRow, boolean isForExport, boolean isLinkNeeded) {
		Object viewName=row.get("VIEWNAME");
		if(!isForExport && isLinkNeeded && viewName!=null){
			viewName=constructViewName(viewName.toString(),row,rparam.getInputValues());
			// This runs after constructViewName and before the $#{...} pass, so the three
			// substitutions always happen in that order.
			if(viewName.toString().indexOf("${rowValue}")!=-1){
				viewName=viewName.toString().replace("${rowValue}", String.valueOf(resultValue));
			}

			viewName = performRowValueSubstitution(viewName.toString(), reportData.getDataObject(),reportData.getCvId(),reportResultRow);
			String finalViewName=viewName.toString();
			JSONObject retVal=new JSONObject();
			// Any exception is printed and the partly filled retVal is still returned; a null
			// resultValue, for instance, leaves out "value".
			try{
				if(finalViewName.indexOf("reportId")!=-1){
					int reportIdIndex=finalViewName.indexOf("reportId");
					int ampersandIndex=finalViewName.indexOf("&",reportIdIndex);
					if(ampersandIndex==-1){
						ampersandIndex=finalViewName.length();
					}
					// The reportId is the text between "reportId=" and the next "&" (or the end of
					// the link). The +1 skips the "=". For example, "...reportId=42&inputFlag=..."
					// gives "42".
					retVal.put("reportId",finalViewName.substring(reportIdIndex+"reportId".length()+1, ampersandIndex));
				}	
				// Everything after "inputFlag=" is read as &-separated pairs. For
				// "inputFlag=true&a=1&b=2" the pieces are "true", "a=1" and "b=2"; "true" has no
				// "=" and is skipped, giving {a:1, b:2}. Parameters before inputFlag are not read.
				if(finalViewName.indexOf("inputFlag")!=-1){
					int inputFlagIndex=finalViewName.indexOf("inputFlag");
					String inputStr=finalViewName.substring(inputFlagIndex+"inputFlag".length()+1);
					String[] keys = inputStr.split("&");  
					JSONObject inputObj=new JSONObject();
					for (int i = 0; i < keys.length; i++){  
						String inputEle = keys[i];
						String[] keyValue = inputEle.split("=");
						if(keyValue.length<2){
							continue;
						}
						inputObj.put(keyValue[0],keyValue[1]);
					}
					// businessHours comes from the report inputs and overwrites any same-named
					// link parameter.
					if(rparam.getInputValues().get("businessHours")!=null){
						inputObj.put("businessHours", rparam.getInputValues().get("businessHours"));
					}
					retVal.put("inputObj",inputObj);
				}
				retVal.put("value",resultValue.toString());
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			return  retVal;
		}
		return resultValue;
	}


	/**
	 * The view argument is replaced at once by the row's VIEWNAME. Errors are printed and the view
	 * as built so far is returned.
	 */
	private String constructViewName(String view,Row row,Map<String, String> inputValues){

		try{	
			view=row.get("VIEWNAME").toString();
			// The navigation map is read only when the link asks for ${LINK_REPORT_ID}; if no map
			// row exists for the column's COLUMN_CONF_ID, the placeholder stays.
			if(view.indexOf("${LINK_REPORT_ID}")!= -1){
				DataObject columnToReportNavigationDO = null;
				SelectQuery columnToReportNavigationSQ = new SelectQueryImpl(new Table("ColumnToReportNavigationMap"));
				columnToReportNavigationSQ.addSelectColumn(Column.getColumn("ColumnToReportNavigationMap","COLUMN_CONF_ID"));
				columnToReportNavigationSQ.addSelectColumn(Column.getColumn("ColumnToReportNavigationMap","REPORT_ID"));
				Criteria navigationCriteria = new Criteria(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"), row.get("COLUMN_CONF_ID"), QueryConstants.EQUAL);		
				columnToReportNavigationSQ.setCriteria(navigationCriteria);
				columnToReportNavigationDO = CommonUtil.getCachedPersistence().get(columnToReportNavigationSQ);
				Row columnToReportNavigationRow = null;
				if(!columnToReportNavigationDO.isEmpty()){
					columnToReportNavigationRow=columnToReportNavigationDO.getFirstRow("ColumnToReportNavigationMap");
				}
				if(columnToReportNavigationRow!=null){
					String linkReportId=columnToReportNavigationRow.get("REPORT_ID").toString();
					view=view.replace("${LINK_REPORT_ID}",linkReportId);
				}
				// ${CV_INDEX} is filled only inside this branch, so a link without
				// ${LINK_REPORT_ID} keeps it as written.
				if(view.indexOf("${CV_INDEX}")!= -1){
					view=view.replace("${CV_INDEX}",row.get("CV_INDEX").toString());
				}//End of CV Index condition
			}//End of Link_report_id condition validation

			// Each pass replaces every copy of one @{name} and searches again from the start, so
			// the loop ends once none remain. An @{ with no closing brace makes substring throw,
			// ending the loop through the catch.
			int atIndex = view.indexOf("@{");
			while( atIndex != -1 )
			{		
				int lastIndex = view.indexOf("}", atIndex);
				String inputName = view.substring(atIndex + 2, lastIndex);
				// FROM and TO must be in Timestamp.valueOf's yyyy-[m]m-[d]d hh:mm:ss[.f...] form.
				// They are written back at minute precision, with two spaces between date and
				// time.
				if( inputName.equals("FROM") || inputName.equals("TO") ){
					String timeZone=inputValues.get("timeZone");
					int offset=0;
					// For "Local", the default zone's offset plus its DST offset at the stored time
					// is added to the stored time. For example, a +05:30 zone adds 19,800,000 ms. Other timeZone
					// values leave the time as stored.
					if(timeZone.equals("Local")){
						Calendar cal = Calendar.getInstance();
						cal.setTime(Timestamp.valueOf(inputValues.get(inputName)));
						offset = cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET);
					}
					Timestamp time = Timestamp.valueOf(inputValues.get(inputName));
					Date date = new Date(time.getTime()+offset);
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
					SimpleDateFormat secondsDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String startTime=simpleDateFormat.format(date);
					String startTimeActual=secondsDateFormat.format(date);					
					view = view.replace("@{" + inputName + "}", startTime);
				}
				else{
					view = view.replace("@{" + inputName + "}", inputValues.get(inputName));
				}
				atIndex = view.indexOf("@{");
			}	
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return  view;
	}//end of construct view name method
	private String performRowValueSubstitution(String view,DataObject reportData,Long cvId,List<Object> orginalRowValues)
	    {
		try
		{
			// Rows of this cvId whose VISIBLE is 1 or 2 are selected; a row's position in that
			// iteration is taken as its column's index in the result row.
			Criteria criteria=new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvId, QueryConstants.EQUAL);
			Criteria visibleOneCriteria=criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), (int)1 , QueryConstants.EQUAL);  
			Criteria visibleTwoCriteria=criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), (int)2 , QueryConstants.EQUAL); 
			criteria=visibleOneCriteria.or(visibleTwoCriteria);
			
			int atIndex = view.indexOf("$#{");
			int columnIndex = -1; 
			// For $#{b} with filtered rows A, B and C, the case-insensitive name match gives index
			// 1, so orginalRowValues.get(1) is inserted.
			while( atIndex != -1 )
		    	    {		
		        	    int lastIndex = view.indexOf("}", atIndex);
		        	    String inputName = view.substring(atIndex + 3, lastIndex);
		        	    columnIndex = -1;
		        	    if(!reportData.isEmpty())
		        	    {
		        		    int index = 0; 
		        		    Iterator<Row> iterator=	reportData.getRows("ColumnConfiguration", criteria);
		        		    while(iterator.hasNext())
		        		    {
		        			    Row row = iterator.next(); 
		        			    if( row.get("COLUMNNAME").toString().equalsIgnoreCase(inputName))
		        			    {
		        				    columnIndex = index; 
		        				    break; 
		        			    }
		        			    index=index+1; 
		        		    }
		        	    }
		        	    // An unknown name, or an empty reportData, leaves the placeholder as is.
		        	    // The search moves past its closing brace so the loop does not revisit it.
		        	    if(columnIndex == -1)
		        	    {
		        		    atIndex = view.indexOf("$#{", lastIndex);
		        		    continue;
		        	    }
		        	    // The matched row value is substituted in its string form.
		        	    view = view.replace("$#{" + inputName + "}", String.valueOf(orginalRowValues.get(columnIndex)));
		        	    atIndex = view.indexOf("$#{");    
		    	    }
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		}
	        return view;
	    }
}
