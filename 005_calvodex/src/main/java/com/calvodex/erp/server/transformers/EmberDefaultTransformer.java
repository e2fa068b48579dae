/*
 * Renders one report cell for the Ember client, and returns a null value untouched. A non-null
 * value is first re-rendered as a date when the column map has DATE_FORMAT. VIEWNAME then picks
 * one outcome. BOOLEAN gives "True" or "False", and htmlentities gives the escaped value. Any
 * other view name becomes a link unless the call is for exporting, links are not wanted or the
 * value is "0". Its template is HTML-escaped and its placeholders are filled in a fixed order:
 * report ids, ${...} columns, filter parsing, @{...} inputs, a day range for dates, $#{...}
 * columns and inputFlag pairs. The result is a JSONObject holding those parts plus the value. If
 * any step of link building throws, the formatted value is returned instead.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class EmberDefaultTransformer implements Transformer {
	/*
	 * Ember variant of the default transformer: hyperlinks are returned
	 * as JSON objects instead of HTML.
	 */
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String,Object> columnMap, Map<String,String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded)
	{
		// A null value skips all formatting and is returned as null, so a null cell never becomes
		// a link.
		if (value != null)
		{

			Object finalValue = value;
			// DATE_FORMAT in the column map marks a date column; its database pattern is turned
			// into a UI pattern and the value is re-rendered in the user's QUERY_TIME_ZONE.
			String dateFormatDB = (String) columnMap.get("DATE_FORMAT");
			String format = null;
			if (dateFormatDB != null) {
				format = DateTimeFormatUtil.getUIFormat(dateFormatDB);
				String userTimeZone = (String) inputValues.get("QUERY_TIME_ZONE");
				Timestamp ts = TimeUtil.getTimeStamp(value.toString(), "yyyy-MM-dd HH:mm:ss");
				// A timestamp whose text equals the default time TimeUtil returns for "GMT" plus
				// the user zone is treated as empty, so the cell comes back as null instead of
				// being formatted.
				if(ts.toString().equalsIgnoreCase(TimeUtil.getDefaultTime("GMT"+userTimeZone))){//No i18N
					return null;
				}else{					
					// From here finalValue is a formatted string, not the original timestamp;
					// later steps that test value, such as the Date range near the end, still see
					// the original object.
					finalValue = CommonUtil.formatDate(ts, format,userTimeZone);
				}
			}
			String viewName = (String) columnMap.get("VIEWNAME");
			
			// Only the exact text "1" counts as true; "true", "t" or any other value gives
			// "False".
			if (viewName != null && viewName.equalsIgnoreCase("BOOLEAN")) {
                if(value.toString().equalsIgnoreCase("1")) {
                  finalValue = "True";
                } else {
                  finalValue = "False";
                }
            }
            else if ( !isForExporting && viewName != null && viewName.equalsIgnoreCase("htmlentities")) {
                finalValue = CommonUtil.htmlEscape(value.toString());
            }
            else if (viewName != null && !isForExporting && isLinkNeeded && !(value.toString()).equals("0")) { // For exporting there shouldn't be hyperlink
            	try{
            		// retVal gathers the parsed link parts; it only replaces finalValue at the
            		// end, after every step has succeeded.
            		JSONObject retVal = new JSONObject();
            		int index = -1;           	
                
                // Escaping happens before substitution, so the template's "&" separators become
                // "&amp;". That is why the parsing below looks for "&amp;". Values substituted
                // afterwards go in unescaped.
                viewName = CommonUtil.htmlEscape(viewName);
            	// LINK_REPORT_ID wins over REPORT_ID: when both appear, only the first is replaced
            	// here and ${REPORT_ID} is left to the column loop below.
            	if (viewName.indexOf("${LINK_REPORT_ID}") != -1){
            		viewName = viewName.replace("${LINK_REPORT_ID}",columnMap.get("LINK_REPORT_ID").toString());
            		retVal.put("reportId", columnMap.get("LINK_REPORT_ID").toString());// No i18N
            		index = viewName.indexOf("&amp;",viewName.indexOf("${LINK_REPORT_ID}"));// No i18N
            		// Only the JSON gets cvId; the ${CV_INDEX} text itself stays and is later
            		// filled from a result-set column of that name, or with "null".
            		if(viewName.indexOf("${CV_INDEX}") != -1){
            			retVal.put("cvId", columnMap.get("CV_INDEX").toString());// No i18N
            		}
            	}else if(viewName.indexOf("${REPORT_ID}") != -1){
            		// Here the report id comes from the user inputs rather than the column map.
            		viewName = viewName.replace("${REPORT_ID}",inputValues.get("reportId").toString());
            		retVal.put("reportId", inputValues.get("reportId").toString());// No i18N
            		index = viewName.indexOf("&amp;",viewName.indexOf("${REPORT_ID}"));// No i18N
            	}
                // A SQLException here is logged and rethrown, so the plain value is returned
                // instead of a link built from a partly substituted view name.
                try{
                // Each pass replaces every copy of the first placeholder found, so the loop ends
                // once none remain. Anything before the first dot is dropped: ${t.STATUS} looks up
                // column STATUS, matched case-insensitively against the result set's names. A
                // found column gives its value, or "null" for SQL NULL; an unknown one gives the
                // literal "null".
                for(int i = viewName.indexOf("${");i!=-1; i = viewName.indexOf("${")){
                    boolean flag = false;
                	int closingTagIndex = viewName.indexOf("}",i);
                	String columnAlias = viewName.substring(i+2,closingTagIndex);
                    ResultSetMetaData rsData = resultSet.getMetaData();
                    int ColCount = rsData.getColumnCount();
                    for(int i1 = 1; i1 < ColCount+1;i1++){
                        int index1 = columnAlias.indexOf(".");// No i18N
                        String columnName = columnAlias.substring(index1+1,columnAlias.length());
                        if(rsData.getColumnName(i1).equalsIgnoreCase(columnName)){
                           flag = true;
                           break;
                        }
                    }
                    if(flag){
                        int index1 = columnAlias.indexOf(".");// No i18N
                        String columnName = columnAlias.substring(index1+1,columnAlias.length());
                        String encodedValueForURLRequest = "null";
			if(resultSet.getObject(columnName)!=null){
                    		encodedValueForURLRequest = resultSet.getObject(columnName).toString();
			}           
                        viewName = viewName.replace("${"+columnAlias+"}", encodedValueForURLRequest);               	
                   }else{
                		viewName = viewName.replace("${"+columnAlias+"}", "null");
                	
                	}
                }
                } catch (SQLException e) {
                    e.printStackTrace();
                    throw e;
                }
                
                // The parameters must appear in the order filterName, relOperator, filterValue,
                // isMultiFilter, with an "&" after isMultiFilter. Otherwise substring or array
                // access throws and no JSON is returned. Split on "&", every piece after the first
                // starts with "amp;", hence the indexOf lookups. For example,
                // "filterName=S&amp;relOperator=eq&amp;filterValue=open&amp;isMultiFilter=false&amp;x"
                // gives {filterName:S, relOperator:eq, filterValue:{open:""},
                // isMultiFilter:false}. This runs before the @{...} step, so @{...} inside these
                // parameters stays literal.
                if(viewName.indexOf("filterName") != -1){
                	int filterNameIndex = viewName.indexOf("filterName");
                	// index marks the "&" that ends the isMultiFilter parameter; everything from
                	// filterName up to it is the filter text.
                	index = viewName.indexOf("&", viewName.indexOf("isMultiFilter"));
                	String filterString = viewName.substring(filterNameIndex, index);
                	String[] keys = filterString.split("&");                	
                	JSONObject filter = new JSONObject();
                	JSONObject filterObj = new JSONObject();
                	filterObj.put("filterName", keys[0].substring(keys[0].indexOf("filterName")+"filterName".length()+1));// No i18N
                	filterObj.put("relOperator", keys[1].substring(keys[1].indexOf("relOperator")+"relOperator".length()+1));// No i18N
                	JSONObject obj2 = new JSONObject();
                	obj2.put(keys[2].substring(keys[2].indexOf("filterValue")+"filterValue".length()+1), "");// No i18N
                	filterObj.put("filterValue", obj2);// No i18N
                	filterObj.put("isMultiFilter", Boolean.valueOf(keys[3].substring(keys[3].indexOf("isMultiFilter")+"isMultiFilter".length()+1)));// No i18N
                	filter.put("0", filterObj);// No i18N
                	retVal.put("filterString", filter);// No i18N
                }
                
                // @{FROM} and @{TO} are replaced by those input timestamps formatted as
                // "yyyy-MM-dd  HH:mm", with two spaces. When timeZone is "Local", the server's
                // zone and daylight offsets, taken at the moment of the call rather than at the
                // input time, are added first; an offset of 19800000 ms moves 10:00 to 15:30.
                for(int i = viewName.indexOf("@{");i!=-1; i = viewName.indexOf("@{")){
                	int closingTagIndex = viewName.indexOf("}",i);
                	String inputIdentifier = viewName.substring(i+2,closingTagIndex);
                    if(inputIdentifier.equals("FROM") || inputIdentifier.equals("TO")){
                        String timeZone = (String)inputValues.get("timeZone");
                        int offset = 0;
                        if(timeZone.equals("Local")){
                            Calendar cal = Calendar.getInstance();
                            offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
                        }
                        Timestamp time = Timestamp.valueOf((String)inputValues.get(inputIdentifier));
                        Date date = new Date(time.getTime()+offset);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
                        String startTime = simpleDateFormat.format(date);
                          viewName = viewName.replace("@{"+inputIdentifier+"}", startTime);
                    }else if(inputIdentifier.equals("startDate")){
                        String timeZone = (String)inputValues.get("timeZone");
                        int offset = 0;
                        if(timeZone.equals("Local")){
                            Calendar cal = Calendar.getInstance();
                            offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
                        }
                        Timestamp time = Timestamp.valueOf((String)inputValues.get("FROM"));
                        Date date = new Date(time.getTime()+offset);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        String startTime = simpleDateFormat.format(date);
                        viewName = viewName.replace("@{"+inputIdentifier+"}", startTime);
                    }else if(inputIdentifier.equals("endDate")){
                        String timeZone = (String)inputValues.get("timeZone");
                        int offset = 0;
                        if(timeZone.equals("Local")){
                            Calendar cal = Calendar.getInstance();
                            offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
                        }
                        Timestamp time = Timestamp.valueOf((String)inputValues.get("TO"));
                        Date date = new Date(time.getTime()+offset);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        String startTime = simpleDateFormat.format(date);
                        viewName = viewName.replace("@{"+inputIdentifier+"}", startTime);
                    }else{
                    	// Any other identifier is filled with its raw input value; an identifier
                    	// missing from inputValues throws, and the outer catch then returns the
                    	// cell without a link.
                    	viewName = viewName.replace("@{"+inputIdentifier+"}", inputValues.get(inputIdentifier).toString());
                    }
            	}
                
                
                // A Date cell, java.sql.Timestamp included as a subclass, adds a whole-day range
                // from 00:00 to 23:59 in both short and seconds forms, plus
                // inputDaysWithTime=customPeriod. Nothing is inserted before startTime, so the
                // template's end must supply the separator.
                if(value instanceof Date){
                	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");// No i18N
                	String date = simpleDateFormat.format(value);
                	String startTime = date.concat("  00:00");// No i18N
					String from = date.concat(" 00:00:00");// No i18N
                	String endTime = date.concat("  23:59");// No i18N
					String to = date.concat(" 23:59:59");// No i18N
                	viewName = viewName.concat("startTime=" + startTime +"&amp;endTime=" + endTime+"&amp;FROM=" +from+"&amp;TO="+to+"&amp;inputDaysWithTime=customPeriod");// No i18N
                }
                // $#{name} is filled from the result-set column of exactly that name, with no
                // alias stripping; it runs after the day range is appended, and a column missing
                // from the result set throws, dropping the link.
                for(int i = viewName.indexOf("$#{");i!=-1; i = viewName.indexOf("$#{")){
                	int closingTagIndex = viewName.indexOf("}",i);
                	String columnName = viewName.substring(i+3,closingTagIndex);
                	viewName = viewName.replace("$#{"+columnName+"}", resultSet.getString(columnName));
                }
                
                if(viewName.indexOf("inputFlag") != -1){
                	int inputFlagIndex = viewName.indexOf("inputFlag");
                	// This skips the name and the next five characters. The rest must be
                	// "&amp;"-separated key=value pairs, for example "a=1&amp;b=2" gives {a:"1",
                	// b:"2"}. A pair without "=" throws, and a value containing "=" keeps only its
                	// first part.
                	String inputStr = viewName.substring(inputFlagIndex+"inputFlag".length()+5);
                	String[] keys = inputStr.split("&amp;");// No i18N
                	JSONObject inputObj = new JSONObject();
                	for(int i=0; i<keys.length; i++){
                		String inputEle = keys[i];
                		String[] keyValue = inputEle.split("=");// No i18N
                		inputObj.put(keyValue[0], keyValue[1]);
                	}
                	// A businessHours input replaces any businessHours pair parsed from the
                	// template, because it is put into the same object afterwards.
                	if(inputValues.get("businessHours") != null) {
                		inputObj.put("businessHours", inputValues.get("businessHours"));
                	}
                	retVal.put("inputObj", inputObj);
                }

            	
            	// The value shown in the link is the date-formatted text when DATE_FORMAT applied;
            	// assigning retVal last means a failure earlier in this block leaves finalValue as
            	// plain text.
            	retVal.put("value", finalValue);// No i18N
            	finalValue = retVal;
            	} catch (Exception e) {
                    e.printStackTrace();
                }
            }
			return finalValue;
		}
		else
		{
			return value;
		}
	}

}
