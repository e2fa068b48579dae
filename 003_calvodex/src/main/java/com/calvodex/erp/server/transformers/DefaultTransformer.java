/*
 * Formats a cell value and, when the column's VIEWNAME is a URL template and linking is wanted
 * outside exports, wraps the value in an HTML anchor. Values with a DATE_FORMAT are formatted in
 * the query time zone. The template is filled in a fixed order: LINK_REPORT_ID and CV_INDEX from
 * columnMap, then ${...} from result-set columns, @{...} from inputValues, and $#{...} from
 * result-set strings. Date values then add a whole-day range to the link. VIEWNAME also works as a
 * display mode: "BOOLEAN" gives True/False, and "htmlentities" escapes the value on screen.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The default cell renderer transformer.
 *
 */
public class DefaultTransformer implements Transformer {

	public Object renderCell(ResourceBundle resourceBundle,ResultSet resultSet, Map<String, Object> columnMap, Map<String,String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {
		if(value!= null)
                {
    		Object finalValue = null;
			finalValue = value;
			// A DATE_FORMAT means value must be a Timestamp; this code is outside the try, so any
			// other type throws to the caller.
			String dateFormatDB = (String) columnMap.get("DATE_FORMAT");
			String format = null;
			if(dateFormatDB != null)
			{
				format = DateTimeFormatUtil.getUIFormat(dateFormatDB);
				String userTimeZone =  (String) inputValues.get("QUERY_TIME_ZONE");
				// Timestamp.toString starts with the year, so any value in 1970 (such as epoch
				// zero) renders as null instead of a date.
				if(((Timestamp)value).toString().toLowerCase().startsWith("1970"))
					return null;
				else
					finalValue = CommonUtil.formatDate((Timestamp)value,format,userTimeZone);
			}
			String viewName = (String) columnMap.get("VIEWNAME");
			// Links are built only for screen output with linking on, and never for the value "0",
			// so a zero count stays plain text.
			if (viewName != null && !isForExporting && isLinkNeeded && !value.toString().equals("0")) {
				// CV_INDEX is substituted only inside this branch, so it needs a LINK_REPORT_ID
				// placeholder in the same template.
				if(viewName.indexOf("${LINK_REPORT_ID}") != -1){
					viewName = viewName.replace("${LINK_REPORT_ID}", columnMap.get("LINK_REPORT_ID").toString());
					if(viewName.indexOf("${CV_INDEX}") != -1){
						viewName = viewName.replace("${CV_INDEX}", columnMap.get("CV_INDEX").toString());
					}
				}  
		       	try{
				// Each pass replaces every copy of one placeholder and then searches again from
				// the start. A "${" with no closing brace makes subSequence throw, and the catch
				// below leaves the value unlinked.
				int index = viewName.indexOf("${");
			    while(index != -1)
			        {
		               boolean flag = false;
		                int lastIndex = viewName.indexOf("}",index);
		                String columnAlias = (String) viewName.subSequence(index+2, lastIndex);
		                ResultSetMetaData rsData = resultSet.getMetaData();
		                int ColCount = rsData.getColumnCount();
		                for(int i=1;i<ColCount+1;i++)
		                {
			                // The part after the first dot is compared with the result-set column
			                // names, e.g. "T.USER_NAME" is checked as "USER_NAME"; an alias with
			                // no dot is used whole.
			                int colindex = columnAlias.indexOf(".");
			                String columnName = (String) columnAlias.substring(colindex + 1, columnAlias.length());
			                if(rsData.getColumnName(i).equalsIgnoreCase(columnName))
			                {
			                	flag = true;
			                	break;
			                }		    			                
		                }
		                if(flag)
		                {
			                int colindex = columnAlias.indexOf(".");
			                String columnName = (String) columnAlias.substring(colindex + 1, columnAlias.length());
		                    // Encoded with the JVM file.encoding; a SQL null becomes the text
		                    // "null" through String.valueOf.
		                    viewName = viewName.replace("${" + columnAlias + "}", URLEncoder.encode(String.valueOf(resultSet.getObject(columnName)), System.getProperty("file.encoding")));
		                }
		                else
		                	viewName = viewName.replace("${" + columnAlias + "}","null");
		                index = viewName.indexOf("${");
			        }
                    index = viewName.indexOf("@{");
		                
			        while(index != -1){
			                int lastIndex = viewName.indexOf("}",index);
			                 String inputName = (String) viewName.subSequence(index+2, lastIndex);
			                // FROM/TO must be in Timestamp.valueOf form. When timeZone is "Local",
			                // the server zone and DST offset is added before formatting with two
			                // spaces before the time, unencoded. At an offset of 19,800,000 ms,
			                // 10:00 becomes 15:30.
			                if(inputName.equals("FROM") || inputName.equals("TO"))
			                {
			                    String timeZone = (String)inputValues.get("timeZone");
			                    int offset=0;
			                    // A missing timeZone input throws here, and the outer catch leaves
			                    // the value unlinked.
			                    if(timeZone.equals("Local"))
			                    {
			                       Calendar cal = Calendar.getInstance();
			                       offset = cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET);
			                    }
                                Timestamp time = Timestamp.valueOf((String) inputValues.get(inputName));
			                    Date date = new Date(time.getTime()+offset);
			                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
			                	String startTime = simpleDateFormat.format(date);
                                viewName = viewName.replace("@{" + inputName + "}", startTime);                                                                        
			                }
			                else if(inputName.equals("startDate"))
			                {
			                    String timeZone = (String)inputValues.get("timeZone");
			                    int offset=0;
			                    if(timeZone.equals("Local"))
			                    {
			                       Calendar cal = Calendar.getInstance();
			                       offset = cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET);
			                    }
                                Timestamp time = Timestamp.valueOf((String) inputValues.get("FROM"));
			                    Date date = new Date(time.getTime()+offset);
			                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			                	String startTime = simpleDateFormat.format(date);
			                	viewName = viewName.replace("@{" + inputName + "}", startTime);
			                }
			                else if(inputName.equals("endDate"))
			                {
			                    String timeZone = (String)inputValues.get("timeZone");
			                    int offset=0;
			                    if(timeZone.equals("Local"))
			                    {
			                       Calendar cal = Calendar.getInstance();
			                       offset = cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET);
			                    }
                                Timestamp time = Timestamp.valueOf((String) inputValues.get("TO"));
			                    Date date = new Date(time.getTime()+offset);
			                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			                	String startTime = simpleDateFormat.format(date);
			                	viewName = viewName.replace("@{" + inputName + "}", startTime);
			                }
                            else
			                {
			                    // Other inputs are URL-encoded; a missing input throws on
			                    // toString, which is caught below.
			                    String inputValue = (String) inputValues.get(inputName);
	 		                    viewName = viewName.replace("@{" + inputName + "}", URLEncoder.encode(inputValue.toString(), System.getProperty("file.encoding")));
			                }
			                index = viewName.indexOf("@{");
			        }
		        	index = viewName.indexOf("$#{");
		                
			        // $#{NAME} reads the column by name with no check that it exists; a null
			        // string makes URLEncoder throw, which is caught below.
			        while(index != -1){
			                int lastIndex = viewName.indexOf("}",index);
					        String inputName = (String) viewName.subSequence(index+3, lastIndex); 
			                String inputValue = (String) resultSet.getString(inputName);
		                    viewName = viewName.replace("$#{" + inputName + "}",URLEncoder.encode(inputValue, System.getProperty("file.encoding")));
			                index = viewName.indexOf("$#{");
			       }
		        	
		        	// Timestamps count as java.util.Date, so a day D adds startTime "D  00:00" and
		        	// endTime "D  23:59". The pair is joined with "&", so the template needs a
		        	// query string already.
		        	if(value instanceof java.util.Date)
		        	{
		        		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		        		String date = simpleDateFormat.format(value);
		        		String startTime = date.concat("  00:00");
		        		String endTime = date.concat("  23:59");
		        		viewName = viewName.concat("&startTime="+startTime+"&endTime="+endTime);
		        	}
			                
                    StringBuffer tempValue = new StringBuffer();
					tempValue.append("<a class='greenlinktxt' href=\"" + viewName + "\" ");
					tempValue = tempValue.append("target='_self' >");
					// Only the display text is HTML-escaped; finalValue may already be a formatted
					// date at this point.
					tempValue = tempValue.append(CommonUtil.htmlEscape(String.valueOf(finalValue)) + "</a>");
					finalValue = tempValue.toString();
	           		}
	           		catch(SQLException e)
	           		{
	           			// On any failure finalValue keeps the unlinked, possibly date-formatted
	           			// value.
	           			e.printStackTrace();
	           		} catch (Exception e) {
	          			e.printStackTrace();
	          		} 
		        }
				// Overrides anything computed above: "1" gives "True" and every other value
				// "False".
				if(viewName != null && viewName.equalsIgnoreCase("BOOLEAN"))
				{
					if(value.toString().equalsIgnoreCase("1"))
						finalValue = "True";
					else
						finalValue = "False";				}
				// Escaping applies only on screen; exports keep the raw text.
				if(!isForExporting && viewName != null && viewName.equalsIgnoreCase("htmlentities"))
				{
					finalValue = CommonUtil.htmlEscape(value.toString());
				}
			return finalValue;
			}
		else
			return value;
	}
}
