/*
 * Renders an alert table cell in one of three ways, chosen from the row's ALERT_OBJECT_ID. The
 * object-name column shows "-" when that id is 0. Other columns with a 0 id expand the row's
 * OBJECT_NAME into a list of names, either drive names or ids resolved through the organization's
 * Exchange object maps, and show it as a dropdown or, when exporting, as appended list markup. All
 * remaining cells are alert text formatted for the query's time zone, and any failure returns the
 * raw value.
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
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value,boolean isForExporting, boolean isLinkNeeded) {

		if(value!=null){
			try {
				StringBuilder columnBuilder = new StringBuilder();
				StringBuilder retVal = new StringBuilder();
				Object objId=resultSet.getObject("ALERT_OBJECT_ID");
				String objType=resultSet.getString("ALERT_OBJECT_TYPE");
				// This is parsed before any branch, so a missing or non-numeric orgId ends in the
				// catch and the raw value is returned.
				Long orgId = Long.parseLong(inputValues.get("orgId"));
				String columnName = (String)columnMap.get("COLUMNNAME");
				String columnAlias = (String)columnMap.get("COLUMNALIAS");

				if(columnAlias != null && columnAlias.equalsIgnoreCase("ALERT_OBJECT_NAME")){
					if(objId !=null && Long.valueOf(objId.toString()) == 0){
						return "-";
					} else {
						return value;
					}
				} else if(objId !=null && Long.valueOf(objId.toString()) == 0){	

					Object colValue = resultSet.getObject("OBJECT_NAME");
					// A value containing a colon goes to DashboardUtil.getDriveNames; anything
					// else is read as comma-separated numeric ids.
					if(colValue.toString().indexOf(":") != -1){
						ArrayList<String> driveNames = DashboardUtil.getDriveNames(colValue.toString(),orgId,isForExporting);
						for(String name:driveNames){
							columnBuilder.append("<li>"+CommonUtil.htmlEscape(name)+"</li>");
						}
					}else{


						ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
						Map<Long, String> idNameMap = new HashMap<Long,String>();

						// An object type outside these four leaves the map empty, so no names are
						// listed.
						if(objType.equalsIgnoreCase("Mailbox"))
							idNameMap = exchObjMap.getmailboxIdDisplayNameMap();

						else if(objType.equalsIgnoreCase("Server"))
							idNameMap = exchObjMap.getServersIDNameMap();

						else if(objType.equalsIgnoreCase("TargetDatabase"))
							idNameMap = exchObjMap.getprivatestoreNameIDMap();

						else if(objType.equalsIgnoreCase("TargetPFDatabase"))
							idNameMap = exchObjMap.getpublicstoreNameIDMap();

						String splitBy=",";

						String[] array = colValue.toString().split(splitBy);

						for(int i = 0; i < array.length; i++){

							// Ids missing from the map are skipped; a non-numeric piece throws,
							// and the catch returns the raw value.
							String objectName=idNameMap.get(new Long(array[i]));
							if(objectName != null){
								objectName=objectName.replaceAll("<", "&lt;");
								objectName=objectName.replaceAll(">", "&gt;");
								columnBuilder.append("<li>"+objectName+"</li>");
							}
						}
					}

					if(isForExporting){
						value = value.toString() + columnBuilder.toString();
						return value;
					}else{
						// Each apostrophe in the list markup gets a backslash in front of it
						// before the markup is handed to getDropdownHTML.
						String moreVal = columnBuilder.toString().replaceAll("'", "\\\\\\'");	
						String val = value.toString();
						retVal.append(TransformerUtil.getDropdownHTML(val, moreVal, resourceBundle));
						return retVal;	
					}
				} else{
					String userTimeZone = inputValues.get("QUERY_TIME_ZONE");
					return CommonUtil.formatAlertMessage(value.toString(), userTimeZone);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				return value;
			}
		}
		return value;
	}
}
