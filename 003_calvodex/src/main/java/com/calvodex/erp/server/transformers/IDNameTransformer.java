/*
 * Turns an ID cell into a display name picked by the column's name or alias. Most IDs go through a
 * per-organisation ID-to-name map from EmpUtil's ExchangeObjMaps, and departments go through
 * DepartmentHandler. The result is HTML-escaped unless the report is being exported.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.gathering.DepartmentHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class IDNameTransformer implements Transformer {
	@SuppressWarnings("unchecked")
	public Object renderCell(ResourceBundle messageResourceBundle, ResultSet resultSet, Map<String, Object> columnProperties, Map<String, String> inputValues, Object values, boolean isForExport, boolean isReportNavigationNeeded) {
		String value = null;
		if(values != null){
			Map<Long, String> idNameMap = null;
			// orgId must be present in inputValues and numeric, or Long.parseLong throws.
			Long orgId = Long.parseLong(inputValues.get("orgId"));
			ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
			String columnName = (String) columnProperties.get("COLUMNNAME");
			String columnAlias = (String) columnProperties.get("COLUMNALIAS");
			if(columnAlias == null){
				columnAlias = "";
			}
			// A column matches when either its name or its alias equals the key. An unrecognised
			// column leaves value null, so the cell renders as null.
			if(columnName.equals("ADMIN_ID") || columnAlias.equals("ADMIN_ID")){
				idNameMap = exchObjMap.getAdminGroupIDNameMap();
				}else if(columnName.equals("SERVER_ID") || columnName.equals("DESTINATION_SERVER_ID") || columnAlias.equals("SERVER_ID") || columnAlias.equals("DESTINATION_SERVER_ID")){
					idNameMap = exchObjMap.getServersIDNameMap();
				}else if(columnName.equals("ROUTE_ID") || columnAlias.equals("ROUTE_ID")){
					idNameMap = exchObjMap.getRouteGroupIDNameMap();
				}else if(columnName.equals("STORAGE_ID") || columnAlias.equals("STORAGE_ID")){
					idNameMap = exchObjMap.getStorageGroupIDNameMap();
				}else if(columnName.equals("PRIVATE_STORE_ID") ||  columnAlias.equals("PRIVATE_STORE_ID") ){
					idNameMap = exchObjMap.getprivatestoreNameIDMap();
				}else if(columnName.equals("DEPARTMENT_ID") || columnAlias.equals("DEPARTMENT_ID")){
					value = DepartmentHandler.getInstance().getDepartmentName((Long)values, orgId) ;
				}else if(columnName.equals("DEPARTMENT_NAME")){
					value = values.toString();
				}
				if(idNameMap != null){
					// The lookup uses values as-is, so it hits only when values is a Long equal to
					// a key. A key absent from the map also gives null.
					value = idNameMap.get(values);
				}
			}
		return isForExport?value: CommonUtil.htmlEscape(value);	
	}
	}
