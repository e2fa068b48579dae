/*
 * Builds meeting attendee cells and needs a numeric orgId input first. The optional and required
 * attendee columns pair ";"-separated names with the matching response column. On export they
 * return "name:response;" pairs; in HTML they show a count plus a "more" popup link with the
 * escaped names and responses. Any other non-empty column is returned as-is on export and as an
 * empty string in HTML. Null, "-", "" cells or a missing alias give "-".
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class RoomUsagetransformer implements Transformer{

	private static int i =0;
	@Override
	public Object renderCell(ResourceBundle bundle,ResultSet rs,Map<String, Object> columnProps,
			Map<String, String> inputs, Object columnValue,boolean isForExporting, boolean isLinkNeeded) {

		StringBuilder columnBuilder = new StringBuilder();
		try {
			// fails early when orgId is missing or not numeric
			Long.parseLong(inputs.get("orgId"));
			String displayName = (String) columnProps.get( "COLUMNALIAS" );

			String actualColName = (String) columnProps.get( "COLUMNNAME" );
			Object values = columnValue;

			if(values == null || values.equals("-") || values.equals("") || displayName == null) {
				return "-";
			} 

			if(displayName.equalsIgnoreCase("OPT_ATTENDEES_LIST")){
				String paramName=rs.getString("OPT_ATTENDEES_LIST");
				String paramValue=rs.getString("OPT_ATTENDEES_RESPONSE");
				String[] tempParamName=paramName.split(";");
				String[] tempParamValue=paramValue.split(";");

				// The count comes from split(";"), which drops trailing empties, so "a;b;" shows
				// "2 attendees". A "-" list is relabelled "No attendees".
				String content=tempParamName.length+" "+"attendees";
				if(paramName.equalsIgnoreCase("-")) {
					content="No attendees";
				}
				if(isForExporting){
					String result="-";
					tempParamName=paramName.split(";");
					// Responses are split with limit -1 so empty trailing responses keep their
					// slot: names "a;b" with "Accepted;" give "a:Accepted;b:;". With fewer
					// responses than names the index overruns, and the catch returns an empty
					// string.
					String[] valueList=paramValue.split(";", -1);
					if(!paramName.equalsIgnoreCase("-")){
						result= "";
						for(int i=0;i<tempParamName.length;i++){
							result=result + tempParamName[i]+":"+valueList[i]+";";
						}
					}
					return result;
				}
				paramName= CommonUtil.escapeString(CommonUtil.htmlEscape(paramName),new String[]{"'"});
				paramValue= CommonUtil.escapeString(CommonUtil.htmlEscape(paramValue),new String[]{"'"});
				// Doubles backslashes in responses so they survive inside the quoted params value.
				if(paramValue.contains("\\")){
					paramValue=paramValue.replaceAll("\\\\","\\\\\\\\");
				}
				columnBuilder.append(content+"  ");
				if(!paramName.equalsIgnoreCase("-")){
					columnBuilder.append("<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" href=\"javascript:void(0)\" params='{\"paramName\":\"");
					columnBuilder.append(paramName);
					columnBuilder.append("\",\"paramValue\":\"");
					columnBuilder.append(paramValue);
					columnBuilder.append("\",\"methodName\":\"getAttendeesResponse\"}'>"+bundle.getString("erp.common.text_more")+"</a>");	
				}			

			}else if(displayName.equalsIgnoreCase("REQ_ATTENDEES_LIST")){
				String paramName=rs.getString("REQ_ATTENDEES_LIST");
				String paramValue=rs.getString("REQ_ATTENDEES_RESPONSE");
				String[] tempParamName=paramName.split(";");
				String[] tempParamValue=paramValue.split(";");

				String content=tempParamName.length+" "+"attendees";
				if(paramName.equalsIgnoreCase("-")) {
					content="No attendees";
				}
				if(isForExporting){
					String result="-";
					tempParamName=paramName.split(";");
					String[] valueList=paramValue.split(";", -1);

					if(!paramName.equalsIgnoreCase("-")){
						result= "";
						for(int i=0;i<tempParamName.length;i++){
							result=result + tempParamName[i]+":"+valueList[i]+";";
						}
					}
					return result;
				}
				paramName= CommonUtil.escapeString(CommonUtil.htmlEscape(paramName),new String[]{"'"});
				paramValue= CommonUtil.escapeString(CommonUtil.htmlEscape(paramValue),new String[]{"'"});
				if(paramValue.contains("\\")) {
					paramValue=paramValue.replaceAll("\\\\","\\\\\\\\");
				}
				columnBuilder.append(content+"  ");
				if(!paramName.equalsIgnoreCase("-")){
					columnBuilder.append("<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" href=\"javascript:void(0)\" params='{\"paramName\":\"");
					columnBuilder.append(paramName);
					columnBuilder.append("\",\"paramValue\":\"");
					columnBuilder.append(paramValue);
					columnBuilder.append("\",\"methodName\":\"getAttendeesResponse\"}'>"+bundle.getString("erp.common.text_more")+"</a>");
				}

			}
			// Reached on export only by columns other than the attendee lists, which return the
			// cell object unchanged.
			if(isForExporting) {
				return values;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return columnBuilder.toString( );
	}
}
