package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;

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
 * This is the Default transformer class which is applied for each column<br>
 * in all the reports. Attributes like Date format ,Hyperlinks are associated<br>
 * with the data using this class
 */
public class DefaultTransformer implements Transformer {


    /**
     * The method does the following checks on the data returned by the query :
     * <li>If the column is a date , it applies the date format on them to get the user specific date format<br>
     * <li>If a mapping exists for the column fetched , say a hyper link is value is in it , it creates the hyperlink by parsing it<br>
     * @note The hyperlink is parsed at runtime by replacing the variables enclosed with "${" and "}" with the values returned by the query<br>
     * @note If variables enclosed within "@{" and "}" , then the same is to be replaced with the input variable values fetched from the user selection<br>
     * @param resourceBundle which is used to render the current locale data <br>
     * @param resultSet object
     * @param columnMap map having the column details based on the column alias name
     * @param inputValues are the input variables derived through the user selection from UI
     * @param value of the data that has to be formatted
     * @param isForExporting is a boolean value which instructs whether the formatting has to be done based on the exporting type
     * @param isLinkNeeded is a boolean value which instructs whether the formatting has to be done base on the link or not
     * @return the formatted value
     */
    @Override
    public Object renderCell(ResourceBundle resourceBundle,ResultSet resultSet,Map<String, Object> columnMap,Map<String, String> inputValues,Object value,boolean isForExporting, boolean isLinkNeeded) {
    	// A null cell is returned as null without any formatting or linking.
    	if (value != null) {
            Object finalValue = value;
			String dateFormatDB=(String) columnMap.get("DATE_FORMAT");
              String format=null;
              if(dateFormatDB!=null)
                  {
            	  format=DateTimeFormatUtil.getUIFormat(dateFormatDB);
            	  String userTimeZone = (String) inputValues.get("QUERY_TIME_ZONE");
                  // Any value whose text begins with 1970 or 1969 renders as an empty cell,
                  // including real dates in those years.
                  if(value.toString().toLowerCase().startsWith("1970")||value.toString().toLowerCase().startsWith("1969")){
                  	return null;
                  }else{
                  	// Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f] form.
                  	// Anything else throws here, outside the try below, so the exception leaves
                  	// renderCell.
                  	finalValue=CommonUtil.formatDate(Timestamp.valueOf(value.toString()), format,userTimeZone);
                  }
                  }
        	String viewName = (String) columnMap.get("VIEWNAME");
            // The "0" test uses the raw value, not the date-formatted one.
            if (viewName!=null && !isForExporting && isLinkNeeded && !(value.toString()).equals("0")) { // For exporting there shouldn't be hyperlink
            	try{
            		// LINK_REPORT_ID is substituted before the generic ${...} loop so it is not
            		// looked up as a result column. CV_INDEX is replaced here only when
            		// LINK_REPORT_ID is present; otherwise the loop treats it as a column.
            		if (viewName.indexOf("${LINK_REPORT_ID}") != -1){
            			viewName = viewName.replace("${LINK_REPORT_ID}",columnMap.get("LINK_REPORT_ID").toString());
            			if(viewName.indexOf("${CV_INDEX}") != -1){
            				viewName = viewName.replace("${CV_INDEX}",columnMap.get("CV_INDEX").toString());
            			}
            		}
                // The search restarts from the beginning each pass. It still ends because every
                // pass replaces all copies of the current placeholder. A "${" with no closing
                // brace throws, and the cell keeps its unlinked value.
                for(int i = viewName.indexOf("${");i!=-1; i = viewName.indexOf("${")){
                    boolean flag = false;
                	int closingTagIndex = viewName.indexOf("}",i);
                	String columnAlias = viewName.substring(i+2,closingTagIndex);
                    ResultSetMetaData rsData = resultSet.getMetaData();
                    int ColCount = rsData.getColumnCount();
                    for(int i1 = 1; i1 < ColCount+1;i1++){
                        // Only the text after the first dot is matched, ignoring case. For
                        // example, ${t.USER_NAME} matches a result column USER_NAME.
                        int index = columnAlias.indexOf(".");
                        String columnName = columnAlias.substring(index+1,columnAlias.length());
                        if(rsData.getColumnName(i1).equalsIgnoreCase(columnName)){
                           flag = true;
                           break;
                        }
                    }
                    if(flag){
                        int index = columnAlias.indexOf(".");
                        String columnName = columnAlias.substring(index+1,columnAlias.length());
                	// A SQL NULL in the matched column throws on toString, so the whole link is
                	// dropped and the plain value is shown.
                	viewName = viewName.replace("${"+columnAlias+"}", CommonUtil.htmlEscape(resultSet.getObject(columnName).toString()));
                    }else{
                        // A placeholder with no matching result column becomes the literal text
                        // "null".
                        viewName = viewName.replace("${"+columnAlias+"}", "null");
                    }
            	}
                // A "$#{" placeholder is never picked up by the "${" loop above, because the '#'
                // separates the two characters.
                for(int i = viewName.indexOf("@{");i!=-1; i = viewName.indexOf("@{")){
                	int closingTagIndex = viewName.indexOf("}",i);
                	String inputIdentifier = viewName.substring(i+2,closingTagIndex);
                    if(inputIdentifier.equals("FROM") || inputIdentifier.equals("TO")){
                        String timeZone = (String)inputValues.get("timeZone");
                        int offset = 0;
                        // When timeZone is "Local", the JVM default zone offset plus DST is added.
                        // A +05:30 zone adds 19,800,000 ms. A missing timeZone throws, and the
                        // cell stays unlinked.
                        if(timeZone.equals("Local")){
                            Calendar cal = Calendar.getInstance();
                            offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
                        }
                        Timestamp time = Timestamp.valueOf((String)inputValues.get(inputIdentifier));
                        Date date = new Date(time.getTime()+offset);
                        // Two spaces between date and time, the same layout as the whole-day range
                        // appended below.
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
                    	// A missing input key throws, and the cell is shown without a link.
                    	viewName = viewName.replace("@{"+inputIdentifier+"}", CommonUtil.htmlEscape(inputValues.get(inputIdentifier).toString()));
                    }
            	}
                for(int i = viewName.indexOf("$#{");i!=-1; i = viewName.indexOf("$#{")){
                	int closingTagIndex = viewName.indexOf("}",i);
                	String columnName = viewName.substring(i+3,closingTagIndex);
                	viewName = viewName.replace("$#{"+columnName+"}", CommonUtil.htmlEscape(resultSet.getString(columnName)));
                	
            	}
                // Tested on the raw value, so a java.sql.Timestamp cell counts too. The link gets
                // a whole-day range, and the leading "&" assumes the template already carries a
                // query string.
                if(value instanceof Date){
                	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                	String date = simpleDateFormat.format(value);
                	String startTime = date.concat("  00:00");
                	String endTime = date.concat("  23:59");                    
                	viewName = viewName.concat("&startTime=" + startTime +"&endTime=" + endTime);
                }
                if(viewName.contains("dropDownWithHeader")){
                	// The header text is taken between "H@" and "@H". If either marker is missing,
                	// substring throws and no link is built.
                	finalValue = TransformerUtil.getDropDownWithHeaderHTML(finalValue.toString(), viewName, (viewName.substring(viewName.indexOf("H@")+2, viewName.indexOf("@H"))));
                }else{
                StringBuffer tempValue=new StringBuffer("<a class='greenlinktxt' href=\"" +viewName+"\" ");
                tempValue=tempValue.append("target='_self' >");
                tempValue=tempValue.append(CommonUtil.htmlEscape(finalValue.toString()) + "</a>");
                finalValue=tempValue.toString();
                }
            	} catch (SQLException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // This runs after the link step and overwrites any anchor built for a "BOOLEAN" view
            // name. Only "1", "true" and "t" (any case) count as true, and it applies when
            // exporting as well.
            if (viewName!=null && viewName.equalsIgnoreCase("BOOLEAN")) {
                boolean hasTrue = value.toString().equalsIgnoreCase("1")||value.toString().equalsIgnoreCase("true")||value.toString().equalsIgnoreCase("t");
                if(hasTrue) {
                  finalValue = "True";
                } else {
                  finalValue = "False";
                }
            }

            // This escapes the raw value, not the date-formatted one, and also replaces any anchor
            // built above.
            if (viewName!=null && !isForExporting && viewName.equalsIgnoreCase("htmlentities")) {
                finalValue = CommonUtil.htmlEscape(value.toString());
            }

            return finalValue;
        } else {
			return value;
        }
    }

}
