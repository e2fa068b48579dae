/*
 * Renders alert report cells using ALERT_OBJECT_ID and ALERT_OBJECT_TYPE from the current row.
 * When the object id is 0, names are collected from OBJECT_NAME. If OBJECT_NAME contains a colon
 * they come from drive names; otherwise its comma-separated ids are resolved against the
 * organisation's Exchange object maps. The cell then shows the value with a "more" link carrying
 * those names, or the value with the names appended when exporting. For other rows the message is
 * formatted for the caller's QUERY_TIME_ZONE. A null value, or any exception, returns the value
 * unchanged.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class AlertMessageTransformer implements Transformer {

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {


		if(value!=null) {
			try {
				StringBuilder columnBuilder=new StringBuilder();
				StringBuilder retVal=new StringBuilder();

				Object objId=resultSet.getObject("ALERT_OBJECT_ID");
				String objType=resultSet.getString("ALERT_OBJECT_TYPE");
				// orgId must be present and numeric in inputValues; otherwise the parse throws and
				// the raw value is returned after the catch.
				Long orgId=Long.parseLong(inputValues.get("orgId")); // No I18N

				String columnName=(String) columnMap.get("COLUMNNAME"); // NO I18N
				String columnAlias=(String) columnMap.get("COLUMNALIAS");       // NO I18N

				// The object-name column shows "-" for rows whose object id is 0 and its own value
				// otherwise, skipping all the formatting below.
				if(columnAlias!=null && columnAlias.equalsIgnoreCase("ALERT_OBJECT_NAME")) {// No I18N

					if(objId!=null && Long.valueOf(objId.toString())==0L) {
						return "-"; // NO I18N
					}
					return value;
				}

				if(objId!=null && Long.valueOf(objId.toString())==0L) {
					Object colValue=resultSet.getObject("OBJECT_NAME"); // NO I18N
					if(colValue.toString().indexOf(":")!=-1) { // NO I18N				
						ArrayList<String> driveNames=DashboardUtil.getDriveNames(colValue.toString(),orgId,isForExporting);
						for (String name : driveNames) {
							columnBuilder.append(name+";");// No I18N
						}
					}else {

						ExchangeObjMaps exchObjMap=EmpUtil.getInstance().getExchangeObjMaps(orgId);

						// An object type outside the four checked leaves this map empty, so no
						// names are appended.
						Map<Long,String> idNameMap=new HashMap<Long, String>();
						if(objType.equalsIgnoreCase("Mailbox")) { //No I18N
							idNameMap=exchObjMap.getmailboxIdDisplayNameMap();
						}else if(objType.equalsIgnoreCase("Server")) { //No I18N
							idNameMap=exchObjMap.getServersIDNameMap();
						}else if(objType.equalsIgnoreCase("TargetDatabase")) { //No I18N
							idNameMap=exchObjMap.getprivatestoreNameIDMap();
						}else if(objType.equalsIgnoreCase("TargetPFDatabase")) { //No I18N
							idNameMap=exchObjMap.getpublicstoreNameIDMap();
						}

						String splitBy=",";// No I18N
						// For example, OBJECT_NAME "12,15" looks up ids 12 and 15. Ids with no
						// entry are skipped, and each name found has its angle brackets escaped
						// and is followed by ";".
						String[] array=colValue.toString().split(splitBy);

						for(int i=0; i< array.length;i++) {
							String objectName=idNameMap.get(new Long(array[i]));
							if(objectName!=null) {
								objectName = objectName.replaceAll("<", "&lt;");
								objectName = objectName.replaceAll(">", "&gt;");
								columnBuilder.append(objectName);
								columnBuilder.append(";"); //No I18N
							}
						}
					}
					// Export output is the value followed by the joined names, e.g. "text" plus
					// "A;B;".
					if(isForExporting) {
						value=value.toString()+columnBuilder.toString();
						return value;
					}else {
						// The names go inside a single-quoted JavaScript argument within an HTML
						// attribute, so ampersands, double quotes and single quotes are escaped
						// before insertion.
						String temp=columnBuilder.toString().replace("&","&amp;").replace("\"","&quot;").replaceAll("'","\\\\\\'");//No I18N
						String tmp=value.toString();
						retVal.append("<div id=\"id_0\">"); 
						retVal.append(tmp);
						retVal.append("<a class =\"greenlinktxt\" href=\"javascript:void(0)\" onclick=\"javascript:Reports.showAlerts(event,'");
						retVal.append(temp);
						String objTypeText=CommonUtil.escapeString(CommonUtil.htmlEscape(String.valueOf(objType)),new String[]{"'" });//No I18N
						retVal.append("','"+objTypeText+"')\">"+resourceBundle.getString("erp.common.text_more")+"</a>"); 
						retVal.append("</div>"); 
						// The StringBuilder itself is returned rather than a String.
						return retVal;
					}

				}else {
					String userTimeZone = inputValues.get("QUERY_TIME_ZONE"); // NO I18N
					
					return CommonUtil.formatAlertMessage(value.toString(), userTimeZone);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}
}
