/*
 * Renders the optional and required attendee columns of a room-usage report. The name, email and
 * response lists are read from the row as ";"-separated strings. On screen the cell shows a count,
 * or "No attendees" when the names are "-", followed by a "more" popup that sends the escaped
 * lists to getAttendeesResponse. On export it returns name:email:response triples. Other columns
 * render empty on screen and return the raw value on export. Null, "-" and "" give "-".
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class RoomUsagetransformer implements Transformer {

  private static int i;
  
  @Override
  public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object values, boolean isForExporting, boolean isLinkNeeded) {
     StringBuilder columnBuilder = new StringBuilder();
      try {
          String displayName = (String) columnMap.get("COLUMNALIAS");
          // Empty values give "-" both on screen and on export.
          if(values!=null && !values.equals("-") && !values.equals("") && displayName != null) {
            if(displayName.equalsIgnoreCase("OPT_ATTENDEES_LIST")) 
            {
              String paramName =  resultSet.getString("OPT_ATTENDEES_NAME");
            	String paramEmail = resultSet.getString("OPT_ATTENDEES_LIST");
            	String paramValue =  resultSet.getString("OPT_ATTENDEES_RESPONSE");
				// The count comes from the names split on ";", so "a;b;c" gives "3 attendees".
				// Trailing empty names are dropped by split.
				String[] tempParamName = paramName.split(";");
            	String content = tempParamName.length+ " attendees";
				if(paramName.equalsIgnoreCase("-"))
					content ="No attendees";
				if(isForExporting) {	
					String result="-";
					// Names, emails and responses are parallel lists: "n1;n2", "e1;e2" and
					// "Yes;No" give "n1:e1:Yes;n2:e2:No;". Empty trailing responses are kept. An
					// email or response list shorter than the name list throws, and the catch
					// leaves "".
					tempParamName = paramName.split(";");
					String[] valueEmail=paramEmail.split(";");
					String[] valueList=paramValue.split(";", -1);
					if(!paramName.equalsIgnoreCase("-"))
					{
						result = "";
						for(int i=0;i<tempParamName.length;i++)
						{	
							result += tempParamName[i]+":"+valueEmail[i]+":"+valueList[i] +";";
						}
					}	
					return result;
				}
				// Each list is HTML-escaped, then its single quotes are escaped by
				// CommonUtil.escapeString, before it is placed in the single-quoted params
				// attribute.
				paramName= CommonUtil.escapeString(CommonUtil.htmlEscape(paramName), new String[]{"'"});
				paramEmail= CommonUtil.escapeString(CommonUtil.htmlEscape(paramEmail), new String[]{"'"});
				paramValue = CommonUtil.escapeString(CommonUtil.htmlEscape(paramValue), new String[]{"'"});
				// Only the response list has its backslashes doubled, so a\b becomes a\\b.
				if(paramValue.contains("\\")){
					paramValue =paramValue.replaceAll("\\\\","\\\\\\\\");
				} 
				columnBuilder.append(content+"  ");
				if(!paramName.equalsIgnoreCase("-"))
				{
				columnBuilder.append("<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" href=\"javascript:void(0)\" params='{\"paramName\":\"");
					columnBuilder.append(paramName);
					columnBuilder.append("\",\"paramEmail\":\"");
					columnBuilder.append(paramEmail);
					columnBuilder.append("\",\"paramValue\":\"");
					columnBuilder.append(paramValue);
					columnBuilder.append("\",\"methodName\":\"getAttendeesResponse\"}'>"+resourceBundle.getString("erp.common.text_more")+"</a>");
				}
            } else if(displayName.equalsIgnoreCase("REQ_ATTENDEES_LIST")){
            	// Required attendees follow the same steps as optional attendees, using the REQ_
            	// columns.
            	String paramName =  resultSet.getString("REQ_ATTENDEES_NAME");
            	String paramEmail = resultSet.getString("REQ_ATTENDEES_LIST");
            	String paramValue =  resultSet.getString("REQ_ATTENDEES_RESPONSE");
				String[] tempParamName = paramName.split(";");
            	String content = tempParamName.length+ " attendees";
				if(paramName.equalsIgnoreCase("-"))
					content ="No attendees";
				if(isForExporting) {	
					String result="-";
					tempParamName = paramName.split(";");
					String[] valueEmail=paramEmail.split(";");
					String[] valueList=paramValue.split(";", -1);
					if(!paramName.equalsIgnoreCase("-"))
					{
						result = "";
						for(int i=0;i<tempParamName.length;i++)
						{	
							result += tempParamName[i]+":"+valueEmail[i]+":"+valueList[i] +";";
						}
					}	
					return result;
				}
				paramName= CommonUtil.escapeString(CommonUtil.htmlEscape(paramName), new String[]{"'"});
				paramEmail= CommonUtil.escapeString(CommonUtil.htmlEscape(paramEmail), new String[]{"'"});
				paramValue = CommonUtil.escapeString(CommonUtil.htmlEscape(paramValue), new String[]{"'"});
				if(paramValue.contains("\\")){
					paramValue =paramValue.replaceAll("\\\\","\\\\\\\\");
				} 
				columnBuilder.append(content+"  ");
				if(!paramName.equalsIgnoreCase("-"))
				{
				columnBuilder.append("<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" href=\"javascript:void(0)\" params='{\"paramName\":\"");
					columnBuilder.append(paramName);
					columnBuilder.append("\",\"paramEmail\":\"");
					columnBuilder.append(paramEmail);
					columnBuilder.append("\",\"paramValue\":\"");
					columnBuilder.append(paramValue);
					columnBuilder.append("\",\"methodName\":\"getAttendeesResponse\"}'>"+resourceBundle.getString("erp.common.text_more")+"</a>");
				}
            }
            // The two attendee columns have already returned on export. Any other column passes
            // its raw value through unchanged.
            if(isForExporting) {	
				return values;
			}
						
          } else {
            return "-";
          }
      }catch(Exception ex) {
        // Exceptions, such as a null name column reaching split, are printed, and the partial
        // builder content is returned.
        ex.printStackTrace();
		}
        return columnBuilder.toString();
    
  }
  @Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap) {
		return null;
	}
  
}
